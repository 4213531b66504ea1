package kd.macc.aca.algox.enums;

/**
 * Values of the material allocation bill's allocstatus, alloctype and usetype fields.
 */
public enum ScaAllocEnum {

    /** 分配状态：已分配 */
    ALLOCSTATUS_ALLOC("1"),
    /** 分配状态：已确认 */
    ALLOCSTATUS_CONFIRM("2"),
    /** 分配方式：手动分配 */
    ALLOCTYPE_MANUAL("manual"),
    /** 耗用类型：直接耗用 */
    USETYPE_DRIECT("direct"),
    /** 耗用类型：公共耗用 */
    USETYPE_PUBLIC("public");

    private final String value;

    ScaAllocEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
