// Stand-in for the host's TXHandle: one handle on a transaction. markRollback marks the whole
// transaction; close ends the handle (closing twice does nothing more).
package kd.bos.db.tx;

import host.Transactions;

public class TXHandle implements AutoCloseable {
    private final Transactions.Tx tx;
    private boolean closed;

    TXHandle(Transactions.Tx tx) {
        this.tx = tx;
    }

    public void markRollback() {
        Transactions.markRollback(tx);
    }

    @Override
    public void close() {
        if (!closed) {
            closed = true;
            Transactions.end(tx);
        }
    }
}
