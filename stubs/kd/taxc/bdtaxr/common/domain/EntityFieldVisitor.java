// Stand-in for the base module's EntityFieldVisitor: only what the project calls, written from its callers.
// The cell types of a big-data template as a map that answers for expanded dynamic-row cells
// without a copy per row: a key "row#index#col" that the types do not hold is answered by the
// template cell's type "row#col" (the same EntityField, as MultiDataService.getAllFieldsType shares
// it). Writes go to the types given.
package kd.taxc.bdtaxr.common.domain;

import java.util.AbstractMap;
import java.util.Map;
import java.util.Set;

import kd.taxc.bdtaxr.common.util.metadata.domain.EntityField;

public class EntityFieldVisitor extends AbstractMap<String, EntityField> {
    private final Map<String, EntityField> fields;

    public EntityFieldVisitor(Map<String, EntityField> fields) {
        this.fields = fields;
    }

    @Override
    public EntityField get(Object key) {
        EntityField field = fields.get(key);
        if (field != null || !(key instanceof String)) {
            return field;
        }
        String templateKey = DynamicRowKeys.templateKey((String) key);
        return templateKey == null ? null : fields.get(templateKey);
    }

    @Override
    public boolean containsKey(Object key) {
        return get(key) != null || fields.containsKey(key);
    }

    @Override
    public EntityField put(String key, EntityField value) {
        return fields.put(key, value);
    }

    @Override
    public EntityField remove(Object key) {
        return fields.remove(key);
    }

    @Override
    public Set<Map.Entry<String, EntityField>> entrySet() {
        return fields.entrySet();
    }
}
