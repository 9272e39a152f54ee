// The stand-in host's transaction bookkeeping (no host API name). TX opens handles; each thread
// keeps a stack of its open handles. The data layer may register undo work with onRollback: it
// runs (latest first) when the outermost handle of the current transaction closes after any
// handle in it was marked for rollback, and is dropped on a plain close.
package host;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

public final class Transactions {
    /** One transaction: the handles joined to it, its rollback mark and its undo work. */
    public static final class Tx {
        private boolean rollback;
        private int handles;
        private final List<Runnable> undo = new ArrayList<>();

        public boolean isRollback() {
            return rollback;
        }
    }

    private static final ThreadLocal<Deque<Tx>> OPEN = ThreadLocal.withInitial(ArrayDeque::new);

    private Transactions() {
    }

    /** Starts a new transaction (requiresNew) or joins the current one (required). */
    public static Tx begin(boolean requiresNew) {
        Deque<Tx> open = OPEN.get();
        Tx tx = requiresNew || open.isEmpty() ? new Tx() : open.peek();
        if (tx != open.peek()) {
            open.push(tx);
        }
        tx.handles++;
        return tx;
    }

    public static void markRollback(Tx tx) {
        tx.rollback = true;
    }

    /** Ends one handle of tx; the last handle ends the transaction. */
    public static void end(Tx tx) {
        if (tx.handles == 0) {
            return;
        }
        tx.handles--;
        if (tx.handles > 0) {
            return;
        }
        OPEN.get().remove(tx);
        if (tx.rollback) {
            for (int i = tx.undo.size() - 1; i >= 0; i--) {
                tx.undo.get(i).run();
            }
        }
        tx.undo.clear();
    }

    /** The innermost open transaction of this thread, or null outside any. */
    public static Tx current() {
        return OPEN.get().peek();
    }

    /** Registers undo work with the current transaction; outside a transaction nothing is kept. */
    public static void onRollback(Runnable undo) {
        Tx tx = current();
        if (tx != null) {
            tx.undo.add(undo);
        }
    }
}
