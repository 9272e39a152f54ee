// The stand-in host's in-memory outbox (no host API name): where the base module's message senders and
// change events leave their messages, in order, for the start to print.
package host;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Outbox {

    private static final List<String> MESSAGES = Collections.synchronizedList(new ArrayList<String>());

    private Outbox() {
    }

    /** Appends one message "topic: text". */
    public static void append(String topic, String text) {
        MESSAGES.add(topic + ": " + text);
    }

    /** The messages sent so far, oldest first. */
    public static List<String> messages() {
        synchronized (MESSAGES) {
            return new ArrayList<>(MESSAGES);
        }
    }

    /** Forgets every message. */
    public static void clear() {
        MESSAGES.clear();
    }
}
