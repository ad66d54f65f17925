package kd.bos.entity.plugin;

/** Stand-in for the platform's import log: the messages an import writes about its rows. */
public class ImportLogger {

    /** One message of an import. */
    public static class ImportLog {
        private final String message;

        public ImportLog(String message) {
            this.message = message;
        }

        public String getMessage() {
            return message;
        }
    }
}
