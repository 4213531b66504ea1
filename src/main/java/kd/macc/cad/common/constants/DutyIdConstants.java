package kd.macc.cad.common.constants;

/**
 * Ids of org duty (bos_orgduty) records.
 */
public class DutyIdConstants {

    private DutyIdConstants() {
    }

    /** 基本生产（简单生产） */
    public static final long BASIC_PRODUCT_ID = 1010L;
}
