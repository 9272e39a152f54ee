// Stand-in for the host's PreparePropertysEventArgs: only what the project calls, written from its callers.
// The field keys a plugin asks to have loaded. The stand-in passes whole objects to the operation,
// so the list is kept but loads nothing more.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

public class PreparePropertysEventArgs {

    private final List<String> fieldKeys = new ArrayList<>();

    public List<String> getFieldKeys() {
        return fieldKeys;
    }
}
