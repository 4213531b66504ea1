package kd.macc.cad.common.enums;

/**
 * Bill status values stored in billstatus.
 */
public enum BillBaseEnum {

    // 暂存
    BILL_STATUS_STAGED("A"),
    // 已审核
    BILL_STATUS_AUDITED("C");

    private final String value;

    BillBaseEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
