package kd.macc.aca.common.vo;

import java.math.BigDecimal;
import java.util.Date;

/**
 * An actual count (实盘数量) entered by a user on the WIP cost check report, kept until it is saved
 * as an aca_wipcostchecksave record.
 */
public class WipCostCheckSave {

    private final BigDecimal finAdjustQty;
    private final BigDecimal checkQty;
    private final Long operatorId;
    private final Date operateTime;

    public WipCostCheckSave(BigDecimal finAdjustQty, BigDecimal checkQty, Long operatorId, Date operateTime) {
        this.finAdjustQty = finAdjustQty;
        this.checkQty = checkQty;
        this.operatorId = operatorId;
        this.operateTime = operateTime;
    }

    public BigDecimal getFinAdjustQty() {
        return finAdjustQty;
    }

    public BigDecimal getCheckQty() {
        return checkQty;
    }

    public Long getOperatorId() {
        return operatorId;
    }

    public Date getOperateTime() {
        return operateTime;
    }
}
