// The stand-in host's one id sequence (no host API name): DB.genLongId draws from it, and the
// store should give ids from it too, so an id asked for in advance never meets a stored one.
package host;

import java.util.concurrent.atomic.AtomicLong;

public final class IdSequence {
    private static final AtomicLong LAST = new AtomicLong();

    private IdSequence() {
    }

    public static long next() {
        return LAST.incrementAndGet();
    }

    /** Makes sure later ids are above id (for rows that come in with ids of their own). */
    public static void seen(long id) {
        LAST.accumulateAndGet(id, Math::max);
    }
}
