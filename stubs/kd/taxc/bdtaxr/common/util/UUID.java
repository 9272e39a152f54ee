// Stand-in for the base module's UUID: only what the project calls, written from its callers.
// Random unique ids for new records. The project stores one as the primary key of a detail row
// (MultiDataService), so the id is the decimal text of a positive long taken from a random
// java.util.UUID: it fits a text key and converts to a long key alike.
package kd.taxc.bdtaxr.common.util;

public final class UUID {
    private UUID() {
    }

    public static String randomUUID() {
        java.util.UUID uuid = java.util.UUID.randomUUID();
        long value = (uuid.getMostSignificantBits() ^ uuid.getLeastSignificantBits()) & Long.MAX_VALUE;
        if (value == 0L) {
            value = 1L;
        }
        return String.valueOf(value);
    }
}
