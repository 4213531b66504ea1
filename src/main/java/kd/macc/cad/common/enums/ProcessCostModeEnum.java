package kd.macc.cad.common.enums;

/**
 * Process-cost mode of a cost account (cal_bd_costaccount.processcostmode): product level,
 * process, or process cost center.
 */
public enum ProcessCostModeEnum {
    // 产品级别
    product,
    // 工序
    process,
    // 工序成本中心
    costcenter
}
