// Stand-in for the host's TX: opens transaction handles (see host.Transactions).
package kd.bos.db.tx;

import host.Transactions;

public class TX {
    private TX() {
    }

    /** A handle on the current transaction, or on a new one when none is open. */
    public static TXHandle required() {
        return new TXHandle(Transactions.begin(false));
    }

    /** A handle on a new transaction of its own. */
    public static TXHandle requiresNew() {
        return new TXHandle(Transactions.begin(true));
    }
}
