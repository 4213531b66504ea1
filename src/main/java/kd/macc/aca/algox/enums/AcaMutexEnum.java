package kd.macc.aca.algox.enums;

/**
 * Kinds of per-cost-account mutex taken by the cost-accounting actions (see AcaMutexHelper).
 */
public enum AcaMutexEnum {

    /** 材料耗用分配 - 分配 */
    MATALLOC_ALLOCATE
}
