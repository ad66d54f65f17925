package kd.bos.message;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the platform's message center: messages sent are kept here and the runner prints them. */
public class Outbox {
    private static final List<String> SENT = new ArrayList<>();

    public static synchronized void send(List<Long> userIds, String title, String text) {
        SENT.add("message to users " + userIds + ": " + (title == null ? "" : title + ": ") + text);
    }

    /** The messages sent since the last call, removed from the outbox. */
    public static synchronized List<String> drain() {
        List<String> sent = new ArrayList<>(SENT);
        SENT.clear();
        return sent;
    }
}
