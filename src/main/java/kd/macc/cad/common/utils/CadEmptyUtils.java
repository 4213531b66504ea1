package kd.macc.cad.common.utils;

import java.math.BigDecimal;
import java.util.Collection;

/**
 * Empty checks shared by the plug-ins: blank text, null or 0 ids, null or zero amounts, empty
 * collections and arrays.
 */
public class CadEmptyUtils {

    private CadEmptyUtils() {
    }

    /** null, "" and whitespace-only text are empty. */
    public static boolean isEmpty(String value) {
        return value == null || value.trim().isEmpty();
    }

    /** null and 0 are empty (an id that is not set). */
    public static boolean isEmpty(Long value) {
        return value == null || value == 0L;
    }

    /** null and zero of any scale are empty. */
    public static boolean isEmpty(BigDecimal value) {
        return value == null || value.signum() == 0;
    }

    public static boolean isEmpty(Collection<?> values) {
        return values == null || values.isEmpty();
    }

    public static boolean isEmpty(Object[] values) {
        return values == null || values.length == 0;
    }
}
