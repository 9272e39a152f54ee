// Stand-in for the host's CodeRuleServiceHelper: numbers from an entity's code rule.
// A code rule is a row of the store's entity "bos_coderule" with the fields
//   bizobject  (text: the entity number it numbers), prefix (text), seqlength (int: digits of the
//   sequence, zero-padded; 0 = no padding).
// A number is prefix + the next sequence value; values whose number the entity already holds in
// "number" are skipped. The sequence is kept per entity for the run. An entity without a rule gets
// no number: readNumber returns null and injectNumbers leaves the objects as they are.
package kd.bos.servicehelper.coderule;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class CodeRuleServiceHelper {
    private static final Map<String, AtomicLong> SEQUENCES = new ConcurrentHashMap<>();

    private CodeRuleServiceHelper() {
    }

    /** The next number of the entity's code rule (orgId is not used by these plain rules). */
    public static String readNumber(String entityNumber, DynamicObject dataEntity, String orgId) {
        DynamicObject rule = findRule(entityNumber);
        return rule == null ? null : nextNumber(entityNumber, rule);
    }

    /** Gives each object whose "number" is blank the next number of the entity's code rule. */
    public static void injectNumbers(String entityNumber, List<DynamicObject> dataEntities) {
        DynamicObject rule = findRule(entityNumber);
        if (rule == null) {
            return;
        }
        for (DynamicObject obj : dataEntities) {
            String number = obj.getString("number");
            if (number == null || number.trim().isEmpty()) {
                obj.set("number", nextNumber(entityNumber, rule));
            }
        }
    }

    private static DynamicObject findRule(String entityNumber) {
        return QueryServiceHelper.queryOne("bos_coderule", "bizobject,prefix,seqlength",
                new QFilter[]{new QFilter("bizobject", "=", entityNumber)});
    }

    private static String nextNumber(String entityNumber, DynamicObject rule) {
        String prefix = rule.getString("prefix") == null ? "" : rule.getString("prefix");
        int length = rule.getInt("seqlength");
        AtomicLong seq = SEQUENCES.computeIfAbsent(entityNumber, k -> new AtomicLong());
        while (true) {
            String digits = String.valueOf(seq.incrementAndGet());
            StringBuilder number = new StringBuilder(prefix);
            for (int i = digits.length(); i < length; i++) {
                number.append('0');
            }
            number.append(digits);
            String candidate = number.toString();
            if (QueryServiceHelper.queryOne(entityNumber, "id", new QFilter[]{new QFilter("number", "=", candidate)}) == null) {
                return candidate;
            }
        }
    }
}
