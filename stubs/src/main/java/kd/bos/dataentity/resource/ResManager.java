package kd.bos.dataentity.resource;

/** Stand-in for the platform's resource texts: every text is returned as given. */
public class ResManager {

    public static String loadKDString(String text, String resourceId, String project, Object... params) {
        return params == null || params.length == 0 ? text : String.format(text, params);
    }

    public static String LoadKDString(String text, String resourceId) {
        return text;
    }
}
