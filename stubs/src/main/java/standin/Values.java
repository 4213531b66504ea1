// Stand-in for the host platform: value conversions and comparisons as the platform's database makes them.
package standin;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

public final class Values {

    private Values() {
    }

    public static Long toLong(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof DynamicObject) {
            return toLong(((DynamicObject) v).getPkValue());
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1L : 0L;
        }
        BigDecimal d = toDecimal(v);
        return d == null ? null : d.longValue();
    }

    public static BigDecimal toDecimal(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof DynamicObject) {
            return toDecimal(((DynamicObject) v).getPkValue());
        }
        String s = v.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        try {
            return new BigDecimal(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static Boolean toBoolean(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).doubleValue() != 0;
        }
        String s = v.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    public static Date toDate(Object v) {
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        String s = v.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        try {
            return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
        } catch (ParseException e) {
            throw new IllegalArgumentException("Not a date: " + s);
        }
    }

    public static String format(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
    }

    /** Null, "" and blank text are one blank value. */
    public static boolean isBlank(Object v) {
        return v == null || (v instanceof String && ((String) v).trim().isEmpty());
    }

    /** Compares a stored value with a filter value by the operator, as the database would. */
    public static boolean test(Object left, String op, Object right) {
        String cp = op.trim().toLowerCase();
        if (right instanceof DynamicObject) {
            right = ((DynamicObject) right).getPkValue();
        }
        switch (cp) {
            case "is null":
                return isBlank(left);
            case "in":
                return in(left, right);
            case "not in":
                return left != null && !in(left, right);
            case "=":
                return right == null ? isBlank(left) || isZero(left) : left != null && equal(left, right);
            case "!=":
                return right == null ? !isBlank(left) && !isZero(left) : left != null && !equal(left, right);
            default:
                if (left == null || right == null) {
                    return false;
                }
                int c = compare(left, right);
                switch (cp) {
                    case "<":
                        return c < 0;
                    case "<=":
                        return c <= 0;
                    case ">":
                        return c > 0;
                    case ">=":
                        return c >= 0;
                    // Only is null, in, not in, =, !=, <, <=, > and >= are handled, and any other
                    // operator, such as like, throws here, whereas the database's SQL supports
                    // like.
                    default:
                        throw new IllegalArgumentException("Unknown operator: " + op);
                }
        }
    }

    private static boolean isZero(Object v) {
        return v instanceof Number && toDecimal(v).signum() == 0;
    }

    private static boolean in(Object left, Object right) {
        Iterable<?> items;
        if (right instanceof Collection) {
            items = (Collection<?>) right;
        } else if (right instanceof Object[]) {
            items = java.util.Arrays.asList((Object[]) right);
        } else {
            items = java.util.Collections.singletonList(right);
        }
        for (Object item : items) {
            if (item instanceof DynamicObject) {
                item = ((DynamicObject) item).getPkValue();
            }
            if (item == null ? isBlank(left) : left != null && equal(left, item)) {
                return true;
            }
        }
        return false;
    }

    /** Equality across the stored and given types: numbers by value, text trimmed, '1' as true. */
    public static boolean equal(Object left, Object right) {
        if (right instanceof Character) {
            right = right.toString();
        }
        if (left instanceof Character) {
            left = left.toString();
        }
        if (left instanceof Boolean || right instanceof Boolean) {
            Boolean l = toBoolean(left);
            Boolean r = toBoolean(right);
            return l != null && l.equals(r);
        }
        if (left instanceof Date || right instanceof Date) {
            Date l = toDate(left);
            Date r = toDate(right);
            return l != null && r != null && l.getTime() == r.getTime();
        }
        if (left instanceof Number || right instanceof Number) {
            BigDecimal l = isBlank(left) ? BigDecimal.ZERO : toDecimal(left);
            BigDecimal r = isBlank(right) ? BigDecimal.ZERO : toDecimal(right);
            if (l != null && r != null) {
                return l.compareTo(r) == 0;
            }
        }
        return left.toString().trim().equals(right.toString().trim());
    }

    /** Ordering of two non-null values: numbers by value, dates by time, text trimmed. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static int compare(Object left, Object right) {
        if (left instanceof Date || right instanceof Date) {
            return Long.compare(toDate(left).getTime(), toDate(right).getTime());
        }
        if (left instanceof Number || right instanceof Number) {
            BigDecimal l = toDecimal(left);
            BigDecimal r = toDecimal(right);
            if (l != null && r != null) {
                return l.compareTo(r);
            }
        }
        if (left instanceof Boolean && right instanceof Boolean) {
            return ((Comparable) left).compareTo(right);
        }
        return left.toString().trim().compareTo(right.toString().trim());
    }

    /** Ordering for sorting, with nulls first. */
    public static int sortCompare(Object left, Object right) {
        if (left == null || right == null) {
            return left == null ? (right == null ? 0 : -1) : 1;
        }
        return compare(left, right);
    }
}
