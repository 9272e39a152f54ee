// Stand-in for the host's DLock: a lock by key, held within this process (one JVM is the whole
// host here). The same thread may take a key it holds again; each take needs one unlock.
package kd.bos.dlock;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.locks.ReentrantLock;

public class DLock {
    private static final ConcurrentMap<String, ReentrantLock> LOCKS = new ConcurrentHashMap<>();

    private final ReentrantLock lock;

    private DLock(String key) {
        this.lock = LOCKS.computeIfAbsent(key, k -> new ReentrantLock());
    }

    public static DLock create(String key) {
        if (key == null) {
            throw new IllegalArgumentException("DLock key is null");
        }
        return new DLock(key);
    }

    /** Takes the lock when free (or held by this thread); never waits. */
    public boolean tryLock() {
        return lock.tryLock();
    }

    public void unlock() {
        if (lock.isHeldByCurrentThread()) {
            lock.unlock();
        }
    }
}
