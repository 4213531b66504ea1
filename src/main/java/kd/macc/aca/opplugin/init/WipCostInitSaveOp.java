/*
 * Checks work-in-process cost opening records before they are saved, and cancels the save when a
 * record duplicates an existing one or lacks operation data. onPreparePropertys loads the fields
 * the checks need, and onAddValidators adds WipCostInitOpValidator.
 * beforeExecuteOperationTransaction then checks each record against aca_wipcostinit by
 * organization, cost account, cost center and cost object. Depending on the cost account's process
 * cost mode, it also matches on the operation entry or the operation cost center. It can fill
 * those values in on the record from cad_processstructure before the save transaction.
 */
package kd.macc.aca.opplugin.init;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.enums.ProcessCostModeEnum;
import kd.macc.cad.common.helper.ProcessCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 在制成本期初-保存插件
 */
public class WipCostInitSaveOp extends AbstractOperationServicePlugIn {

    /**
     * These fields are requested so they are loaded on the entities that reach the later events.
     * beforeExecuteOperationTransaction reads org, manuorg, costaccount, costcenter, costobject,
     * source, processseq, oprno, processentryid and processcostcenter, and writes the last two, so
     * dropping any of them breaks those checks.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        //核算组织
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("org");
        fieldKeys.add("manuorg");
        fieldKeys.add("costaccount");
        fieldKeys.add("costcenter");
        fieldKeys.add("costobject");
        fieldKeys.add("outsourcetype");
        fieldKeys.add("element");
        fieldKeys.add("subelement");
        fieldKeys.add("source");
        fieldKeys.add("importtype");
        fieldKeys.add("submateriel");
        fieldKeys.add("submatversion");
        fieldKeys.add("subauxpty");
        fieldKeys.add("subqty");
        fieldKeys.add("subamount");
        fieldKeys.add("subitemjson");
        fieldKeys.add("subitemjson_tag");
        fieldKeys.add("yearinputqty");
        fieldKeys.add("yearinputamt");
        fieldKeys.add("yearfinishqty");
        fieldKeys.add("yearfinishamt");
        fieldKeys.add("matyearinputqty");
        fieldKeys.add("matyearinputamt");
        fieldKeys.add("matyearfinishqty");
        fieldKeys.add("matyearfinishamt");
        fieldKeys.add("amount");
        fieldKeys.add("initamt");
        fieldKeys.add("processseq");
        fieldKeys.add("oprno");
        fieldKeys.add("processentryid");
        fieldKeys.add("processcostcenter");
        fieldKeys.add("entryentity.seq");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {

        e.addValidator(new WipCostInitOpValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {

        DynamicObject[] dataEntities = e.getDataEntities();

        // Each record is checked on its own. A cancel does not stop the loop, so later records are
        // still checked and may also call setCancelMessage.
        for (DynamicObject dataEntity : dataEntities) {
            // manuorg is added to the filter only when the record has one. Without it, existing
            // records are matched on org alone, whatever their manuorg.
            QFilter orgQf = new QFilter("org", "=", dataEntity.getLong("org.id"));
            if (dataEntity.getDynamicObject("manuorg") != null) {
                orgQf.and("manuorg", "=", dataEntity.getLong("manuorg.id"));
            }
            Long costAccountId = dataEntity.getLong("costaccount.id");
            // The mode decides which duplicate rule applies. In process and costcenter modes the
            // coarse match below is allowed and the finer checks in the switch decide; any other
            // mode cancels on the coarse match.
            ProcessCostModeEnum processCostType = ProcessCostHelper.getProcessCostType(costAccountId);
            QFilter costAccountQf = new QFilter("costaccount", "=", costAccountId);
            QFilter costCenterQf = new QFilter("costcenter", "=", dataEntity.getLong("costcenter.id"));
            QFilter costObjectQf = new QFilter("costobject", "=", dataEntity.getLong("costobject.id"));
            // Records whose source is importmftstock are never counted as duplicates. Only
            // existing records with billstatus C or B count, and the or joins both into one
            // filter.
            QFilter sourceQf = new QFilter("source", "!=", "importmftstock");
            QFilter statusQf = new QFilter("billstatus", "=", "C");
            statusQf.or("billstatus", "=", "B");
            boolean flag = QueryServiceHelper.exists("aca_wipcostinit", new QFilter[]{orgQf, costAccountQf, costCenterQf, costObjectQf, statusQf, sourceQf});
            // Example: an existing record with status C for the same org, cost account, cost
            // center and cost object cancels this save in any mode except process or costcenter.
            // In process mode the same match passes here and fails only if it also shares the
            // operation entry.
            if (flag &&
                    (!ProcessCostModeEnum.process.equals(processCostType)
                            && !ProcessCostModeEnum.costcenter.equals(processCostType)
                    )) {
                e.setCancelMessage(ResManager.loadKDString("系统中已存在相同的“核算组织+生产组织+成本账簿+成本中心+成本核算”对象组合。", "WipCostInitSaveOp_0", "macc-aca-opplugin", new Object[0]));
                e.setCancel(true);
            }
            //是否存在该生产订单分录的车间工序结构
            boolean existProcessStructure = QueryServiceHelper.exists("cad_processstructure",
                    new QFilter("mftorderentryid", "=", dataEntity.getLong("costobject.probill")).toArray());
            if (!existProcessStructure) {
                continue;
            }
            // 只有产品级别的话，可以不考虑工序与成本中心的填写情况
            switch (processCostType) {
                case process:
                    // In process mode both sequence and operation number are required, because
                    // they are the key used to find the structure row.
                    if (CadEmptyUtils.isEmpty(dataEntity.getString("processseq")) ||
                            CadEmptyUtils.isEmpty(dataEntity.getString("oprno"))) {
                        // 工序信息不能为空
                        e.setCancelMessage(ResManager.loadKDString("序列号和工序号不能为空。", "WipCostInitSaveOp_1", "macc-aca-opplugin", new Object[0]));
                        e.setCancel(true);
                        break;
                    }
                    DynamicObject processEntry = dataEntity.getDynamicObject("processentryid");
                    DynamicObject processCostCenter = dataEntity.getDynamicObject("processcostcenter");
                    // If processentryid is already set, the record is accepted as is; only a
                    // missing processcostcenter is filled from that entry's cost center. These
                    // early exits also skip the per-entry duplicate check further down.
                    if (processEntry != null && processCostCenter != null) {
                        break;
                    } else if (processEntry != null && processCostCenter == null ) {
                        dataEntity.set("processcostcenter", processEntry.getLong("costcenter.id"));
                        break;
                    }
                    // Otherwise the entry is resolved from the structure by order entry, sequence
                    // and operation number. Its id and cost center are written onto the record, so
                    // they are saved with it.
                    DynamicObject processStructure = QueryServiceHelper.queryOne("cad_processstructure",
                            "id, costcenter", new QFilter("mftorderentryid", "=",
                                    dataEntity.getLong("costobject.probill"))
                                    .and("processseq", "=", dataEntity.getString("processseq"))
                                    .and("oprno", "=", dataEntity.getString("oprno")).toArray());
                    if (processStructure == null) {
                        e.setCancelMessage(String.format(ResManager.loadKDString("成本核算对象%1$s、序列号%2$s、工序号%3$s不存在。", "WipCostInitSaveOp_3", "macc-aca-opplugin", new Object[0]), dataEntity.getString("costobject.billno"), dataEntity.getString("processseq"), dataEntity.getString("oprno")));
                        e.setCancel(true);
                        break;
                    }
                    Long processEntryId = processStructure.getLong("id");
                    Long processCostCenterId = processStructure.getLong("costcenter");
                    dataEntity.set("processentryid", processEntryId);
                    dataEntity.set("processcostcenter", processCostCenterId);
                    // 按工序分录去重
                    QFilter processEntryIdFilter = new QFilter("processentryid", "=", processEntryId);
                    // The same coarse filters plus the resolved entry id are used here. Two
                    // records for one cost object are therefore allowed only when they point at
                    // different operation entries.
                    flag = QueryServiceHelper.exists("aca_wipcostinit", new QFilter[]{orgQf, costAccountQf, costCenterQf,
                            costObjectQf, statusQf, sourceQf, processEntryIdFilter});
                    if (flag) {
                        e.setCancelMessage(ResManager.loadKDString("系统中已存在相同的“核算组织、生产组织、成本账簿、成本中心、成本核算、序列号、工序号”对象组合。",
                                "WipCostInitSaveOp_5", "macc-aca-opplugin", new Object[0]));
                        e.setCancel(true);
                    }
                    break;
                case costcenter:
                    // In costcenter mode the operation cost center must be filled; an empty id
                    // cancels the save.
                    Long processCostCenterId2 = dataEntity.getLong("processcostcenter.id");
                    if (CadEmptyUtils.isEmpty(processCostCenterId2)) {
                        e.setCancelMessage(ResManager.loadKDString("工序成本中心不能为空。", "WipCostInitSaveOp_2", "macc-aca-opplugin", new Object[0]));
                        e.setCancel(true);
                        break;
                    }
                    // The cost center must appear on at least one structure row of the same order
                    // entry. Only existence is checked; the returned id is not used.
                    DynamicObject processStructure2 = QueryServiceHelper.queryOne("cad_processstructure", "id",
                            new QFilter("mftorderentryid", "=", dataEntity.getLong("costobject.probill"))
                                    .and("costcenter", "=", processCostCenterId2).toArray());

                    if (processStructure2 == null) {
                        e.setCancelMessage(String.format(ResManager.loadKDString("成本核算对象%1$s工序成本中心%2$s在“车间工序结构单”不存在。", "WipCostInitSaveOp_4", "macc-aca-opplugin", new Object[0]), dataEntity.getString("costobject.billno"), dataEntity.getString("processcostcenter.number")));
                        e.setCancel(true);
                        break;
                    }
                    // Here duplicates are keyed by operation cost center, so each cost object can
                    // have one record per operation cost center.
                    QFilter processCostCenterIdFilter = new QFilter("processcostcenter", "=", processCostCenterId2);
                    flag = QueryServiceHelper.exists("aca_wipcostinit", new QFilter[]{orgQf, costAccountQf, costCenterQf,
                                                 costObjectQf, statusQf, sourceQf, processCostCenterIdFilter});
                    if (flag) {
                        e.setCancelMessage(ResManager.loadKDString("系统中已存在相同的“核算组织、生产组织、成本账簿、成本中心、成本核算、工序成本中心”对象组合。",
                                "WipCostInitSaveOp_6", "macc-aca-opplugin", new Object[0]));
                        e.setCancel(true);
                    }
                    break;
                // Any other mode, such as the product-level case in the comment above, adds no
                // checks beyond the coarse one.
                default:
                    break;
            }
        }

    }
}
