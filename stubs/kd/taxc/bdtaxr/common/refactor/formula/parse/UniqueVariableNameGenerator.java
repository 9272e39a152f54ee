// Stand-in for the base module's UniqueVariableNameGenerator: only what the project calls, written from its callers.
// Names for drill-down nodes and formula variables, unique within the process: "var_" and a counter.
package kd.taxc.bdtaxr.common.refactor.formula.parse;

import java.util.concurrent.atomic.AtomicLong;

public final class UniqueVariableNameGenerator {
    private static final AtomicLong COUNTER = new AtomicLong();

    private UniqueVariableNameGenerator() {
    }

    public static String generateUniqueVariableName() {
        return "var_" + COUNTER.incrementAndGet();
    }
}
