package kd.macc.aca.common.constants;

import java.math.BigDecimal;

/**
 * One sub-item (分项) of a WIP adjustment sub row: element, sub-element, WIP amount and adjustment
 * amount. Parsed from and written back to the row's subitemjson_tag JSON.
 */
public class WipAdjustSubItem {

    // 成本要素
    private Long selement;
    // 成本子要素
    private Long ssubelement;
    // 在产金额
    private BigDecimal swipamt;
    // 调整金额
    private BigDecimal sadjustamt;

    public WipAdjustSubItem() {
    }

    public Long getSelement() {
        return selement;
    }

    public void setSelement(Long selement) {
        this.selement = selement;
    }

    public Long getSsubelement() {
        return ssubelement;
    }

    public void setSsubelement(Long ssubelement) {
        this.ssubelement = ssubelement;
    }

    public BigDecimal getSwipamt() {
        return swipamt;
    }

    public void setSwipamt(BigDecimal swipamt) {
        this.swipamt = swipamt;
    }

    public BigDecimal getSadjustamt() {
        return sadjustamt;
    }

    public void setSadjustamt(BigDecimal sadjustamt) {
        this.sadjustamt = sadjustamt;
    }
}
