// Stand-in for the base module's LowTimer: only what the project calls, written from its callers.
// A stopwatch: it starts when created; msValue() is the milliseconds since creation or the last reset().
package kd.taxc.bdtaxr.common.utils;

public class LowTimer {
    private long start = System.nanoTime();

    public void reset() {
        start = System.nanoTime();
    }

    public long msValue() {
        return (System.nanoTime() - start) / 1000000L;
    }
}
