// Stand-in for the host's DataEntityPropertyCollection: only what the project calls, written from its callers.
package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/** The properties of a type, in declaration order, also found by name. */
public class DataEntityPropertyCollection extends ArrayList<IDataEntityProperty> {
    private static final long serialVersionUID = 1L;

    private final Map<String, IDataEntityProperty> byName = new HashMap<>();

    @Override
    public boolean add(IDataEntityProperty property) {
        IDataEntityProperty old = byName.put(property.getName(), property);
        if (old != null) {
            set(indexOf(old), property);
            return true;
        }
        return super.add(property);
    }

    /** The property of that name, or null. */
    public IDataEntityProperty get(String name) {
        return name == null ? null : byName.get(name);
    }

    public boolean containsKey(String name) {
        return name != null && byName.containsKey(name);
    }
}
