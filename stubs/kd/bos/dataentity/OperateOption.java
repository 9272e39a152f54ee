// Stand-in for the host's OperateOption: only what the project calls, written from its callers.
package kd.bos.dataentity;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** Named text variables passed with an operation to its plugins. */
public class OperateOption {
    private final Map<String, String> variables = new LinkedHashMap<>();

    public static OperateOption create() {
        return new OperateOption();
    }

    public void setVariableValue(String name, String value) {
        variables.put(name, value);
    }

    /** The value, or null when the variable was not set. */
    public String getVariableValue(String name) {
        return variables.get(name);
    }

    public Map<String, String> getVariables() {
        return Collections.unmodifiableMap(variables);
    }
}
