// Stand-in for the host's QFilter: only what the project calls, written from its callers.
package kd.bos.orm.query;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * A filter: "property compare value", then any number of and/or'ed filters, applied left to
 * right: a.and(b).or(c) is ((a and b) or c). and/or change this filter and return it. The
 * property "1" (any number) stands for that number, so new QFilter("1","=",1) is always true.
 * The stand-in evaluates filters in memory (host.Query).
 *
 * toString() writes the filter as text, e.g. {@code number = 'a' AND (enable in ('1', '2'))};
 * fromSerializedString and DataSet.filter read that text back.
 */
public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilterNest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp == null ? "=" : cp.trim().toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
        this.value = value;
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, "is null", null);
    }

    public static QFilter isNotNull(String property) {
        return new QFilter(property, "is not null", null);
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    /** The filters and/or'ed to this one, in order. */
    public List<QFilterNest> getNests() {
        return Collections.unmodifiableList(nests);
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new QFilterNest("AND", filter));
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(new QFilterNest("OR", filter));
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    /** A copy whose later and/or leave this filter alone. */
    public QFilter copy() {
        QFilter c = new QFilter(property, cp, value);
        for (QFilterNest n : nests) {
            c.nests.add(new QFilterNest(n.getOp(), n.getFilter().copy()));
        }
        return c;
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /** Reads the text that toString() writes. */
    public static QFilter fromSerializedString(String text) {
        return new Parser(text).parseAll();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(property).append(' ').append(cp);
        if (!cp.startsWith("is ")) {
            sb.append(' ');
            literal(sb, value);
        }
        for (QFilterNest n : nests) {
            sb.append(' ').append(n.getOp()).append(" (").append(n.getFilter()).append(')');
        }
        return sb.toString();
    }

    private static void literal(StringBuilder sb, Object v) {
        if (v == null) {
            sb.append("null");
        } else if (v instanceof Collection || v.getClass().isArray()) {
            List<Object> items = new ArrayList<>();
            if (v instanceof Collection) {
                items.addAll((Collection<?>) v);
            } else {
                for (int i = 0; i < Array.getLength(v); i++) {
                    items.add(Array.get(v, i));
                }
            }
            sb.append('(');
            for (int i = 0; i < items.size(); i++) {
                if (i > 0) {
                    sb.append(", ");
                }
                literal(sb, items.get(i));
            }
            sb.append(')');
        } else if (v instanceof Number || v instanceof Boolean) {
            sb.append(v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString());
        } else if (v instanceof Date) {
            sb.append('\'').append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v)).append('\'');
        } else {
            String s = v instanceof DynamicObject ? DynamicObject.toStr(v) : String.valueOf(v);
            sb.append('\'').append(s.replace("'", "''")).append('\'');
        }
    }

    /** One filter and/or'ed to another. */
    public static class QFilterNest implements Serializable {
        private static final long serialVersionUID = 1L;

        private final String op;
        private final QFilter filter;

        public QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        /** "AND" or "OR". */
        public String getOp() {
            return op;
        }

        public QFilter getFilter() {
            return filter;
        }
    }

    /** Reads the text form written by toString(). */
    private static final class Parser {
        private final String s;
        private int i;

        Parser(String s) {
            this.s = s == null ? "" : s;
        }

        QFilter parseAll() {
            QFilter f = parseChain();
            skip();
            if (i < s.length()) {
                throw error("unexpected text");
            }
            return f;
        }

        private QFilter parseChain() {
            QFilter first = parseTerm();
            while (true) {
                skip();
                String op = word();
                if ("AND".equalsIgnoreCase(op)) {
                    first.and(parseTerm());
                } else if ("OR".equalsIgnoreCase(op)) {
                    first.or(parseTerm());
                } else {
                    i -= op.length();
                    return first;
                }
            }
        }

        private QFilter parseTerm() {
            skip();
            if (peek() == '(') {
                i++;
                QFilter f = parseChain();
                expect(')');
                return f;
            }
            skip();
            int start = i;
            while (i < s.length() && !Character.isWhitespace(s.charAt(i)) && "=<>!(".indexOf(s.charAt(i)) < 0) {
                i++;
            }
            String prop = s.substring(start, i);
            if (prop.isEmpty()) {
                throw error("property expected");
            }
            String cmp = compare();
            if (cmp.startsWith("is ")) {
                return new QFilter(prop, cmp, null);
            }
            return new QFilter(prop, cmp, value());
        }

        private String compare() {
            skip();
            for (String op : new String[] {"<>", "!=", ">=", "<=", "=", ">", "<"}) {
                if (s.startsWith(op, i)) {
                    i += op.length();
                    return op;
                }
            }
            String w = word().toLowerCase(Locale.ROOT);
            if ("not".equals(w) || "is".equals(w)) {
                skip();
                String w2 = word().toLowerCase(Locale.ROOT);
                if ("is".equals(w) && "not".equals(w2)) {
                    skip();
                    return "is not " + word().toLowerCase(Locale.ROOT);
                }
                return w + " " + w2;
            }
            if (w.isEmpty()) {
                throw error("compare word expected");
            }
            return w;
        }

        private Object value() {
            skip();
            char c = peek();
            if (c == '(') {
                i++;
                List<Object> items = new ArrayList<>();
                skip();
                if (peek() == ')') {
                    i++;
                    return items;
                }
                while (true) {
                    items.add(value());
                    skip();
                    if (peek() == ',') {
                        i++;
                    } else {
                        expect(')');
                        return items;
                    }
                }
            }
            if (c == '\'') {
                StringBuilder sb = new StringBuilder();
                i++;
                while (i < s.length()) {
                    char ch = s.charAt(i++);
                    if (ch == '\'') {
                        if (peek() == '\'') {
                            sb.append('\'');
                            i++;
                        } else {
                            return sb.toString();
                        }
                    } else {
                        sb.append(ch);
                    }
                }
                throw error("unclosed text");
            }
            String w = word();
            if ("null".equalsIgnoreCase(w)) {
                return null;
            }
            if ("true".equalsIgnoreCase(w) || "false".equalsIgnoreCase(w)) {
                return Boolean.valueOf(w);
            }
            if (w.matches("-?\\d+")) {
                return w.length() < 19 ? (Object) Long.valueOf(w) : new BigDecimal(w);
            }
            try {
                return new BigDecimal(w);
            } catch (NumberFormatException e) {
                throw error("value expected");
            }
        }

        private String word() {
            skip();
            int start = i;
            while (i < s.length() && !Character.isWhitespace(s.charAt(i)) && ",()'".indexOf(s.charAt(i)) < 0) {
                i++;
            }
            return s.substring(start, i);
        }

        private void skip() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
                i++;
            }
        }

        private char peek() {
            return i < s.length() ? s.charAt(i) : '\0';
        }

        private void expect(char c) {
            skip();
            if (peek() != c) {
                throw error("'" + c + "' expected");
            }
            i++;
        }

        private IllegalArgumentException error(String what) {
            return new IllegalArgumentException(what + " at " + i + " in filter: " + s);
        }
    }
}
