package kd.macc.aca.algox.utils;

import java.math.BigDecimal;

/**
 * Small decimal helpers for amounts that may be null.
 */
public class BigDecimalUtil {

    /** The value, or zero when it is null. */
    public static BigDecimal getOrZero(BigDecimal v) {
        return v == null ? BigDecimal.ZERO : v;
    }
}
