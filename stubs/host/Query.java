// The stand-in host's in-memory query engine (no host API name): paths, filters, flat rows.
package host;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QFilter;

/**
 * Evaluates QFilters on DynamicObjects and builds query rows.
 * <ul>
 * <li>A path "a.b.c" follows references; through an entry it yields one value per row (a
 * filter matches when any row matches; an empty entry yields null). The last step gives plain
 * values: a reference gives its id, a multi-language text its zh_CN text. An entry field may be
 * named without its entry when the metadata declares it in exactly one entry ("subentry.f").
 * "x" and "x.id" of a free-form row read the id it holds as "x_id".</li>
 * <li>Query rows: selecting entry fields gives one row per entry row (several entries: every
 * combination; an empty entry: one row of nulls), and filters on those entries then look at the
 * current row only. Rows are keyed by the selected strings; "x as y" and "x y" key by y.</li>
 * <li>Compare: numbers by value (numeric text too, so "5" = 5L), dates with dates or date
 * text, booleans with true/false/1/0, the rest as text; "like" takes % and _; ftlike takes
 * "f1,f2#text" (any field containing text); null matches only "is null" and "= null" (and "!=" a value);
 * "=" with a collection of values acts as "in".</li>
 * </ul>
 */
public final class Query {
    private Query() {
    }

    // ---------------------------------------------------------------- queries

    /** Whole objects of the entity that pass all filters, ordered by orderBy (may be null). */
    public static List<DynamicObject> load(String entity, QFilter[] filters, String orderBy) {
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject obj : Store.rows(entity)) {
            if (matchesAll(filters, obj, null)) {
                out.add(obj);
            }
        }
        final List<String[]> order = parseOrder(orderBy);
        if (!order.isEmpty()) {
            out.sort(new Comparator<DynamicObject>() {
                @Override
                public int compare(DynamicObject a, DynamicObject b) {
                    for (String[] o : order) {
                        int c = compareNullable(first(a, o[0], null), first(b, o[0], null));
                        if (c != 0) {
                            return "desc".equals(o[1]) ? -c : c;
                        }
                    }
                    return 0;
                }
            });
        }
        return out;
    }

    /** Flat rows of the entity: one per object (per entry row when entry fields are selected). */
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy) {
        final List<String[]> select = parseSelect(selectFields);
        DynamicObjectType rowType = new DynamicObjectType(entity);
        for (String[] s : select) {
            rowType.addProperty(new DynamicProperty(s[1], Object.class, null));
        }
        List<Object[]> combos = new ArrayList<>(); // {object, context}
        for (DynamicObject obj : Store.rows(entity)) {
            Set<String> entries = new LinkedHashSet<>();
            for (String[] s : select) {
                collect(obj, s[0].split("\\."), 0, "", null, new ArrayList<Object>(), entries);
            }
            List<Map<String, DynamicObject>> contexts = new ArrayList<>();
            expand(obj, new ArrayList<>(entries), 0, new HashMap<String, DynamicObject>(), contexts);
            for (Map<String, DynamicObject> ctx : contexts) {
                if (matchesAll(filters, obj, ctx)) {
                    combos.add(new Object[] {obj, ctx});
                }
            }
        }
        final List<String[]> order = parseOrder(orderBy);
        if (!order.isEmpty()) {
            final Map<String, String> aliasToPath = new HashMap<>();
            for (String[] s : select) {
                aliasToPath.put(s[1], s[0]);
            }
            combos.sort(new Comparator<Object[]>() {
                @Override
                @SuppressWarnings("unchecked")
                public int compare(Object[] a, Object[] b) {
                    for (String[] o : order) {
                        String path = aliasToPath.containsKey(o[0]) ? aliasToPath.get(o[0]) : o[0];
                        int c = compareNullable(first((DynamicObject) a[0], path, (Map<String, DynamicObject>) a[1]),
                                first((DynamicObject) b[0], path, (Map<String, DynamicObject>) b[1]));
                        if (c != 0) {
                            return "desc".equals(o[1]) ? -c : c;
                        }
                    }
                    return 0;
                }
            });
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType, null);
        for (Object[] combo : combos) {
            @SuppressWarnings("unchecked")
            Map<String, DynamicObject> ctx = (Map<String, DynamicObject>) combo[1];
            DynamicObject row = new DynamicObject(rowType);
            for (String[] s : select) {
                row.set(s[1], first((DynamicObject) combo[0], s[0], ctx));
            }
            rows.add(row);
        }
        return rows;
    }

    /** {path, key} per selected item: "a.b" -> {a.b, a.b}; "a.b as x" and "a.b x" -> {a.b, x}. */
    public static List<String[]> parseSelect(String selectFields) {
        List<String[]> out = new ArrayList<>();
        if (selectFields == null) {
            return out;
        }
        for (String item : selectFields.split(",")) {
            String t = item.trim();
            if (t.isEmpty()) {
                continue;
            }
            String[] w = t.split("\\s+");
            if (w.length >= 3 && "as".equalsIgnoreCase(w[w.length - 2])) {
                out.add(new String[] {w[0], w[w.length - 1]});
            } else if (w.length == 2) {
                out.add(new String[] {w[0], w[1]});
            } else {
                out.add(new String[] {w[0], w[0]});
            }
        }
        return out;
    }

    /** {path, "asc"|"desc"} per item of "a, b desc". */
    public static List<String[]> parseOrder(String orderBy) {
        List<String[]> out = new ArrayList<>();
        if (orderBy == null) {
            return out;
        }
        for (String item : orderBy.split(",")) {
            String[] w = item.trim().split("\\s+");
            if (w[0].isEmpty()) {
                continue;
            }
            out.add(new String[] {w[0], w.length > 1 ? w[1].toLowerCase(Locale.ROOT) : "asc"});
        }
        return out;
    }

    private static void expand(DynamicObject obj, List<String> entries, int i, Map<String, DynamicObject> ctx,
            List<Map<String, DynamicObject>> out) {
        if (i == entries.size()) {
            out.add(new HashMap<>(ctx));
            return;
        }
        String key = entries.get(i);
        DynamicObjectCollection rows = collectionAt(obj, key, ctx);
        if (rows == null || rows.isEmpty()) {
            ctx.put(key, null);
            expand(obj, entries, i + 1, ctx, out);
        } else {
            for (DynamicObject row : rows) {
                ctx.put(key, row);
                expand(obj, entries, i + 1, ctx, out);
            }
        }
        ctx.remove(key);
    }

    private static DynamicObjectCollection collectionAt(DynamicObject obj, String key, Map<String, DynamicObject> ctx) {
        String[] segs = key.split("\\.");
        Object cur = obj;
        String prefix = "";
        for (String seg : segs) {
            if (cur instanceof DynamicObjectCollection) {
                cur = ctx.get(prefix);
            }
            if (!(cur instanceof DynamicObject)) {
                return null;
            }
            cur = ((DynamicObject) cur).get(seg);
            prefix = prefix.isEmpty() ? seg : prefix + "." + seg;
        }
        return cur instanceof DynamicObjectCollection ? (DynamicObjectCollection) cur : null;
    }

    // ---------------------------------------------------------------- paths

    /** The plain values at the path (one per entry row passed through; [null] when nothing). */
    public static List<Object> values(DynamicObject obj, String path, Map<String, DynamicObject> ctx) {
        List<Object> out = new ArrayList<>();
        collect(obj, path.split("\\."), 0, "", ctx, out, null);
        if (out.isEmpty()) {
            out.add(null);
        }
        return out;
    }

    /** The first plain value at the path. */
    public static Object first(DynamicObject obj, String path, Map<String, DynamicObject> ctx) {
        return values(obj, path, ctx).get(0);
    }

    private static void collect(Object cur, String[] segs, int i, String prefix, Map<String, DynamicObject> ctx,
            List<Object> out, Set<String> entriesSeen) {
        if (cur instanceof DynamicObjectCollection) {
            if (entriesSeen != null) {
                entriesSeen.add(prefix);
            }
            List<DynamicObject> rows = (DynamicObjectCollection) cur;
            if (ctx != null && ctx.containsKey(prefix)) {
                rows = new ArrayList<>();
                rows.add(ctx.get(prefix)); // the current row of an expanded entry (null: empty entry)
            }
            if (rows.isEmpty()) {
                out.add(null);
            }
            for (DynamicObject row : rows) {
                if (row == null) {
                    out.add(null);
                    continue;
                }
                if (i == segs.length) {
                    Object base = row.getValues().get("fbasedataid");
                    out.add(plain(base != null ? base : row));
                } else {
                    collect(row, segs, i, prefix, ctx, out, entriesSeen);
                }
            }
            return;
        }
        if (i == segs.length) {
            out.add(plain(cur));
            return;
        }
        if (!(cur instanceof DynamicObject)) {
            // a reference held by its id: ".id" is the id
            out.add(cur != null && i == segs.length - 1 && "id".equals(segs[i]) ? cur : null);
            return;
        }
        DynamicObject obj = (DynamicObject) cur;
        String rest = join(segs, i);
        if (i > 0 || segs.length > 1) {
            if (obj.getValues().containsKey(rest)) { // flat rows keep "a.b" as the key
                out.add(plain(obj.getValues().get(rest)));
                return;
            }
        }
        String seg = segs[i];
        String next = prefix.isEmpty() ? seg : prefix + "." + seg;
        if (obj.containsProperty(seg)) {
            Object v = obj.get(seg);
            IDataEntityProperty p = obj.getDynamicObjectType().getProperties().get(seg);
            if (v != null && !(v instanceof DynamicObject) && p instanceof BasedataProp
                    && i + 1 < segs.length && !"id".equals(segs[i + 1])) {
                v = obj.getDynamicObject(seg); // a reference held by its id, followed
            }
            collect(v, segs, i + 1, next, ctx, out, entriesSeen);
            return;
        }
        if (seg.endsWith("_id")) {
            out.add(obj.get(seg));
            return;
        }
        if (obj.getValues().containsKey(seg + "_id") && (i + 1 == segs.length || "id".equals(join(segs, i + 1)))) {
            out.add(obj.getValues().get(seg + "_id")); // a free-form row's reference set as "x_id" by its id
            return;
        }
        String entry = entryDeclaring(obj.getDynamicObjectType(), seg);
        if (entry != null) {
            String[] longer = new String[segs.length + 1];
            System.arraycopy(segs, 0, longer, 0, i);
            longer[i] = entry;
            System.arraycopy(segs, i, longer, i + 1, segs.length - i);
            collect(obj, longer, i, prefix, ctx, out, entriesSeen);
            return;
        }
        out.add(null);
    }

    /** The one entry of the type that declares the property, or null. */
    private static String entryDeclaring(DynamicObjectType type, String name) {
        String found = null;
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof DynamicCollectionProperty
                    && ((DynamicCollectionProperty) p).getItemType().getProperties().containsKey(name)) {
                if (found != null) {
                    return null;
                }
                found = p.getName();
            }
        }
        return found;
    }

    private static String join(String[] segs, int from) {
        StringBuilder sb = new StringBuilder();
        for (int k = from; k < segs.length; k++) {
            if (k > from) {
                sb.append('.');
            }
            sb.append(segs[k]);
        }
        return sb.toString();
    }

    /** The plain form of a value: a reference's id, multi-language text's zh_CN text. */
    public static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof LocaleString) {
            return ((LocaleString) v).getLocaleValue();
        }
        return v;
    }

    // ---------------------------------------------------------------- filters

    /** True when every non-null filter matches. */
    public static boolean matchesAll(QFilter[] filters, DynamicObject obj, Map<String, DynamicObject> ctx) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !matches(f, obj, ctx)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** The filter and its and/or'ed filters, left to right. */
    public static boolean matches(QFilter f, DynamicObject obj, Map<String, DynamicObject> ctx) {
        boolean result = matchesOne(f, obj, ctx);
        for (QFilter.QFilterNest n : f.getNests()) {
            if ("OR".equals(n.getOp())) {
                result = result || matches(n.getFilter(), obj, ctx);
            } else {
                result = result && matches(n.getFilter(), obj, ctx);
            }
        }
        return result;
    }

    private static boolean matchesOne(QFilter f, DynamicObject obj, Map<String, DynamicObject> ctx) {
        String cp = f.getCP();
        String prop = f.getProperty() == null ? "" : f.getProperty().trim();
        if ("ftlike".equals(cp)) {
            return fullText(String.valueOf(f.getValue()), obj, ctx);
        }
        List<Object> left;
        if (prop.matches("-?\\d+(\\.\\d+)?")) {
            left = new ArrayList<>();
            left.add(new BigDecimal(prop));
        } else {
            left = values(obj, prop, ctx);
        }
        for (Object v : left) {
            if (compare(v, cp, f.getValue())) {
                return true;
            }
        }
        return false;
    }

    private static boolean fullText(String spec, DynamicObject obj, Map<String, DynamicObject> ctx) {
        int hash = spec.indexOf('#');
        String fields = hash < 0 ? "" : spec.substring(0, hash);
        String text = (hash < 0 ? spec : spec.substring(hash + 1)).toLowerCase(Locale.ROOT);
        for (String field : fields.split(",")) {
            if (field.trim().isEmpty()) {
                continue;
            }
            for (Object v : values(obj, field.trim(), ctx)) {
                String s = DynamicObject.toStr(v);
                if (s != null && s.toLowerCase(Locale.ROOT).contains(text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** One value against the compare word and the filter's value. */
    public static boolean compare(Object v, String cp, Object target) {
        switch (cp) {
            case "=":
                // "=" with a collection of values acts as "in" (MultiSheetDao's sheet-id lists)
                if (target instanceof java.util.Collection) {
                    return v != null && in(v, target);
                }
                return target == null ? isNull(v) : v != null && equal(v, target); // "= null" is a null test
            case "!=":
            case "<>":
                return target == null ? v != null : v != null && !equal(v, target);
            case ">":
            case ">=":
            case "<":
            case "<=":
                return ordered(v, cp, target);
            case "in":
                return v != null && in(v, target);
            case "not in":
                return v != null && !in(v, target);
            case "like":
                return v != null && target != null && like(DynamicObject.toStr(v), DynamicObject.toStr(target));
            case "not like":
                return v != null && target != null && !like(DynamicObject.toStr(v), DynamicObject.toStr(target));
            case "is null":
                return isNull(v);
            case "is not null":
                return !isNull(v);
            default:
                throw new IllegalArgumentException("compare word not known to the stand-in: " + cp);
        }
    }

    private static boolean ordered(Object v, String cp, Object target) {
        int o = order(v, target);
        if (o == Integer.MIN_VALUE) {
            return false;
        }
        switch (cp) {
            case ">":
                return o > 0;
            case ">=":
                return o >= 0;
            case "<":
                return o < 0;
            default:
                return o <= 0;
        }
    }

    private static boolean isNull(Object v) {
        return v == null;
    }

    private static boolean in(Object v, Object target) {
        for (Object t : items(target)) {
            if (t != null && equal(v, t)) {
                return true;
            }
        }
        return false;
    }

    private static List<Object> items(Object target) {
        List<Object> out = new ArrayList<>();
        if (target instanceof Collection) {
            out.addAll((Collection<?>) target);
        } else if (target != null && target.getClass().isArray()) {
            for (int k = 0; k < Array.getLength(target); k++) {
                out.add(Array.get(target, k));
            }
        } else if (target != null) {
            out.add(target);
        }
        return out;
    }

    private static boolean like(String s, String pattern) {
        StringBuilder re = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            if (c == '%') {
                re.append(".*");
            } else if (c == '_') {
                re.append('.');
            } else {
                re.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return Pattern.compile(re.toString(), Pattern.DOTALL).matcher(s).matches();
    }

    /** Equality across the value kinds (see the class comment). */
    public static boolean equal(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            return a == b;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            String other = DynamicObject.toStr(a instanceof Boolean ? b : a).trim();
            boolean known = "1".equals(other) || "0".equals(other) || "true".equalsIgnoreCase(other)
                    || "false".equalsIgnoreCase(other);
            return known && DynamicObject.toBoolean(a) == DynamicObject.toBoolean(b);
        }
        BigDecimal na = number(a);
        BigDecimal nb = number(b);
        if (na != null && nb != null && (a instanceof Number || b instanceof Number)) {
            return na.compareTo(nb) == 0;
        }
        if (a instanceof Date || b instanceof Date) {
            Long ta = time(a);
            Long tb = time(b);
            return ta != null && ta.equals(tb);
        }
        return DynamicObject.toStr(a).equals(DynamicObject.toStr(b));
    }

    /** Order of a against b; Integer.MIN_VALUE when either is null (no order). */
    private static int order(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            return Integer.MIN_VALUE;
        }
        int c = compareNullable(a, b);
        return Integer.signum(c);
    }

    /** Sort order: nulls first, then numbers, dates or text as in equal(). */
    public static int compareNullable(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Date || b instanceof Date) {
            Long ta = time(a);
            Long tb = time(b);
            if (ta != null && tb != null) {
                return ta.compareTo(tb);
            }
        }
        BigDecimal na = number(a);
        BigDecimal nb = number(b);
        if (na != null && nb != null && (a instanceof Number || b instanceof Number)) {
            return na.compareTo(nb);
        }
        if (a instanceof Boolean && b instanceof Boolean) {
            return ((Boolean) a).compareTo((Boolean) b);
        }
        return DynamicObject.toStr(a).compareTo(DynamicObject.toStr(b));
    }

    private static BigDecimal number(Object v) {
        if (v instanceof Number) {
            return DynamicObject.toBigDecimal(v);
        }
        if (v instanceof String || v instanceof Character) {
            String s = v.toString().trim();
            if (s.matches("[-+]?\\d+(\\.\\d+)?")) {
                return new BigDecimal(s);
            }
        }
        return null;
    }

    private static Long time(Object v) {
        if (v instanceof Date) {
            return ((Date) v).getTime();
        }
        try {
            Date d = DynamicObject.toDate(v);
            return d == null ? null : d.getTime();
        } catch (RuntimeException e) {
            return null;
        }
    }
}
