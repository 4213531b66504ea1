/*
 * Saves a user's manual physical-count quantities for work-in-process cost checking, as an
 * operation plugin that runs inside the operation transaction. Processing happens only when
 * exactly one entity is submitted and the org, cost account and period options are set. From that
 * entity it takes only the entry rows last modified by the current user, and it stops before any
 * write if one of those rows has a null or negative count. Rows are keyed by manufacturing org,
 * cost center and cost object. Keys already stored in aca_wipcostchecksave are overwritten, and
 * new keys are inserted only when a script-computed count exists and differs from the entered one.
 * Outcomes are reported through the operation result message.
 */
package kd.macc.aca.opplugin.wipcostcheck;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.login.actions.SerializationUtils;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.aca.business.wipcostcheck.WipCostCheckService;
import kd.macc.aca.common.vo.WipCostCheckSave;
import kd.macc.cad.common.helper.EntityPropertyHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * 在产品成本核算保存插件
 */
public class WipCostCheckSaveOp extends AbstractOperationServicePlugIn {
    /**
     * Adds the property list that EntityPropertyHelper returns for aca_wipcostcheck, so the entry
     * fields read in the transaction (user, optime, quantities, manuorg, costcenter, costobject)
     * are loaded.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        //主要字段
        fieldKeys.addAll(EntityPropertyHelper.getPropertys("aca_wipcostcheck"));
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        final DynamicObject[] dataEntities = e.getDataEntities();
        //只接受单条数据处理
        if (dataEntities.length != 1) {
            // With zero or several entities the method returns without a message and saves
            // nothing.
            return;
        }
        DynamicObject dataEntity = dataEntities[0];
        DynamicObjectCollection entryentity = dataEntity.getDynamicObjectCollection("entryentity");
        // 当前组织id
        String org = getOption().getVariableValue("org", "");
        // 当前成本账簿id
        String costaccount = getOption().getVariableValue("costaccount", "");
        //生产组织
        String manuorgf = getOption().getVariableValue("manuorgf", "");
        // 成本中心
        String costcenterf = getOption().getVariableValue("costcenterf", "");
        //核算期间
        String period = getOption().getVariableValue("period", "");
        // Org, cost account and period are required. Manufacturing org and cost center are
        // optional filters. An empty entry collection also returns silently.
        if (StringUtils.isEmpty(org) || StringUtils.isEmpty(costaccount) ||
                StringUtils.isEmpty(period) || entryentity.size() < 1) {
            return;
        }
        Set<Long> costcenterfIds = new HashSet<>();
        if (!StringUtils.isEmpty(costcenterf)) {
            //转换成idSet集合
            costcenterfIds = SerializationUtils.fromJsonString(costcenterf, Set.class);
        }
        // Both maps use the key "manuorg@costcenter@costobject". The index map keeps the row
        // number used in tips. If two rows share a key, the later row wins in both maps.
        Map<String, WipCostCheckSave> needSaveDataMap = new HashMap<>(entryentity.size());
        Map<String, Integer> needSaveDataIndexMap = new HashMap<>(entryentity.size());
        WipCostCheckService wipCostCheckService = new WipCostCheckService();
        //组织ids
        Long orgId = Long.parseLong(org);
        Long costAccountId = Long.parseLong(costaccount);
        // An empty manufacturing org option is passed to the service as 0L.
        Long manuorgId = StringUtils.isEmpty(manuorgf) ? 0L : Long.parseLong(manuorgf);
        // May be null when no system control record matches, and it is passed to the service
        // unchanged.
        DynamicObject sysCtrlPeriod = getSysCtrlPeriod(orgId, costAccountId);
        //根据页面填入条件获取对应的脚本dataset数据
        DataSet fullDataSet = wipCostCheckService.loadDataByCondition(orgId, manuorgId, costAccountId, costcenterfIds, sysCtrlPeriod);
        //脚本计算检查数量, unique => manuOrgId + costCenter + costObject, value => checkNum
        Map<String, BigDecimal> checkNumMap = wipCostCheckService.loadDataDataSetConvertMap(fullDataSet);
        //收集当前操作人修改的实盘数量数据
        int i = 0;
        // Collects comma-separated row numbers whose entry is not inserted because the computed
        // count is missing or equal. getTipStr turns it into the tip text.
        StringBuilder tipsBuilder = new StringBuilder();
        for (DynamicObject entry : entryentity) {
            // Incremented before the filters, so i is the 1-based position among all rows,
            // including skipped ones; the third row reports 3 even if the first two were skipped.
            i++;
            Long modifier = entry.getLong("user.id");
            Date opTime = entry.getDate("optime");
            BigDecimal finAdjustQty = entry.getBigDecimal("finadjustqty");
            BigDecimal fincheckQty = entry.getBigDecimal("fincheckqty");
            BigDecimal checknum = entry.getBigDecimal("checknum");
            //存在修改人为当前操作人
            if (!CadEmptyUtils.isEmpty(modifier)) {
                // Rows with an empty modifier or modified by another user are skipped, so only the
                // current user's edits are saved.
                if (Long.compare(modifier, RequestContext.get().getCurrUserId()) != 0) {
                    continue;
                }
            } else {
                continue;
            }
            //检查校验实盘数量范围
            if (checknum == null || (BigDecimal.ZERO.compareTo(checknum) > 0)) {
                // A single null or negative count fails the whole operation. Because nothing has
                // been written yet, no partial save occurs.
                getOperationResult().setSuccess(false);
                getOperationResult().setMessage(ResManager.loadKDString("手工填写的“实盘数量”范围应大于等于0，请检查。", "WipCostCheckSaveOp_0", "macc-aca-opplugin"));
                return;
            }
            // For manuorg 10, costcenter 20 and costobject 30 the key is "10@20@30". This matches
            // the keys built for saved records below and the checkNumMap keys described above.
            String key = entry.getLong("manuorg.id") + "@" + entry.getLong("costcenter.id") + "@" + entry.getLong("costobject.id");
            needSaveDataMap.put(key, new WipCostCheckSave(finAdjustQty, checknum, modifier, opTime));
            needSaveDataIndexMap.put(key, i);
        }
        /*
         * 分析需要保存的用户修改的数据,对比达到条件脚本计算的实盘数量,如果是未修改则提示不做处理,修改且准确不需要填写的提示
         * 不需要填写表示脚本计算的实盘数量= 用户填写的实盘数量,不做处理
         */
        if (needSaveDataMap.size() < 1) {
            // Reached when no row passed the modifier filter. A message is set but success is not
            // set to false.
            String tipStr = getTipStr(tipsBuilder);
            getOperationResult().setMessage(String.format(ResManager.loadKDString("没有需要保存的用户修改数据。%s", "WipCostCheckSaveOp_1", "macc-aca-opplugin"), tipStr));
            return;
        }
        QFilter orgQf = new QFilter("org", QCP.equals, Long.parseLong(org));
        QFilter periodQf = new QFilter("period", QCP.equals, Long.parseLong(period));
        QFilter costaccountQf = new QFilter("costaccount", QCP.equals, Long.parseLong(costaccount));
        // Optional conditions stay null when their option is empty, and they are passed in the
        // same filter array as the required ones.
        QFilter manuorgfQf = StringUtils.isEmpty(manuorgf) ? null :
                new QFilter("manuorg", QCP.equals, Long.parseLong(manuorgf));
        QFilter costcenterQf = null;
        if (!CadEmptyUtils.isEmpty(costcenterfIds)) {
            costcenterQf = new QFilter("costcenter", QCP.in, costcenterfIds);
        }
        // Results are ordered by modifytime. When two saved records share a key, the toMap merge
        // keeps the later one in that order, which is the most recently modified record.
        DynamicObject[] aca_wipcostchecksaves = BusinessDataServiceHelper.load("aca_wipcostchecksave",
                "org,manuorg,costcenter,costaccount,period,costobject,checknum,finadjustqty,modifier,modifytime",
                new QFilter[]{orgQf, costaccountQf, periodQf, costcenterQf, manuorgfQf}, "modifytime"
        );
        //根据脚本计算实盘数量，和报表变更填写实盘数量需要处理的数据 根据核算范围获取核算维度对象id,查询存在的实盘数量数据获取结果  对比需要更新操作的实盘方案和新增实盘方案
        //unique => manuorg+costcenter+costobject
        //已保存实盘情况
        Map<String, DynamicObject> costObjectIdMap = Arrays.stream(aca_wipcostchecksaves)
                .collect(Collectors.toMap(o -> o.getLong("manuorg.id") + "@" + o.getLong("costcenter.id") + "@" + o.getLong("costobject.id"), o -> o, (o1, o2) -> o2));
        ArrayList<DynamicObject> saveDataList = new ArrayList<>(costObjectIdMap.size());
        ArrayList<DynamicObject> updDataList = new ArrayList<>(costObjectIdMap.size());
        for (Map.Entry<String, WipCostCheckSave> entry : needSaveDataMap.entrySet()) {
            String keyStr = entry.getKey();
            WipCostCheckSave wipCostCheckSave = entry.getValue();
            DynamicObject updateData = costObjectIdMap.get(keyStr);
            // An existing saved record is overwritten with the user's values without comparing
            // them to the computed count.
            if (updateData != null) {
                updateData.set("finadjustqty", wipCostCheckSave.getFinAdjustQty());
                updateData.set("checknum", wipCostCheckSave.getCheckQty());
                updateData.set("modifier", wipCostCheckSave.getOperatorId());
                updateData.set("modifytime", wipCostCheckSave.getOperateTime());
                updDataList.add(updateData);
            } else {
                BigDecimal calCheckNum = checkNumMap.get(keyStr);
                // A new record is created only when a computed count exists and differs from the
                // entered one. With computed 5, entering 7 inserts a record, while entering 5 only
                // adds the row number to the tip. A missing computed count also leads to the tip.
                if (calCheckNum != null && calCheckNum.compareTo(wipCostCheckSave.getCheckQty()) != 0) {
                    // Splitting the key yields exactly three ids, in the order manuorg,
                    // costcenter, costobject, because the ids are longs joined by "@".
                    String[] split = keyStr.split("@");
                    updateData = BusinessDataServiceHelper.newDynamicObject("aca_wipcostchecksave");
                    updateData.set("org", Long.parseLong(org));
                    updateData.set("costaccount", Long.parseLong(costaccount));
                    updateData.set("period", Long.parseLong(period));
                    updateData.set("manuorg", Long.valueOf(split[0]));
                    updateData.set("costcenter", Long.valueOf(split[1]));
                    updateData.set("costobject", Long.valueOf(split[2]));
                    updateData.set("finadjustqty", wipCostCheckSave.getFinAdjustQty());
                    updateData.set("checknum", wipCostCheckSave.getCheckQty());
                    updateData.set("modifier", wipCostCheckSave.getOperatorId());
                    updateData.set("modifytime", wipCostCheckSave.getOperateTime());
                    saveDataList.add(updateData);
                } else {
                    tipsBuilder.append(needSaveDataIndexMap.get(keyStr)).append(',');
                }
            }
        }
        // Every qualifying row ended in the tip, so nothing is written.
        if (saveDataList.isEmpty() && updDataList.isEmpty()) {
            String tipStr = getTipStr(tipsBuilder);
            getOperationResult().setMessage(
                    String.format(ResManager.loadKDString("用户未修改数据，没有需要保存的用户数据。%s", "WipCostCheckSaveOp_2", "macc-aca-opplugin"), tipStr)
            );
            return;
        }
        // Inserts and updates are written in separate save calls, and each call is skipped when
        // its list is empty.
        if (!saveDataList.isEmpty()) {
            //进行数据保存
            SaveServiceHelper.save(saveDataList.toArray(new DynamicObject[0]));
        }
        if (!updDataList.isEmpty()) {
            //进行数据更新
            SaveServiceHelper.save(updDataList.toArray(new DynamicObject[0]));
        }
        // The reported count is inserts plus updates, followed by any tip about rows matching the
        // computation.
        getOperationResult().setMessage(
                String.format(ResManager.loadKDString("保存成功，成功修改数据 %1$s 条。%2$s", "WipCostCheckSaveOp_3", "macc-aca-opplugin")
                        , saveDataList.size() + updDataList.size(), getTipStr(tipsBuilder)));
    }

    //获取核算期间和核算范围信息
    private DynamicObject getSysCtrlPeriod(Long orgId, Long costaccountId) {
        // Looks up cal_sysctrlentity by org and by cost account within its entries. It returns the
        // first row, with the current period id, begin date and end date, or null if there are no
        // rows.
        QFilter periodfilter = new QFilter("org", QCP.equals, orgId);
        periodfilter.and(new QFilter("entry.costaccount", QCP.equals, costaccountId));
        DynamicObjectCollection cal_sysctrlentity = QueryServiceHelper.query("cal_sysctrlentity",
                "id,entry.currentperiod.id currentperiod,entry.currentperiod.begindate as begindate,entry.currentperiod.enddate as enddate",
                periodfilter.toArray());
        if (cal_sysctrlentity.size() > 0) {
            return cal_sysctrlentity.get(0);
        }
        return null;
    }

    /**
     * 获取填写实盘数量与脚本计算一致的信息
     */
    private String getTipStr(StringBuilder tipsBuilder) {
        String tipStr = "";
        // Removes the trailing comma by shortening the builder itself, and each return path of the
        // transaction calls this once. With rows 2 and 5 collected, "2,5," becomes "2,5".
        if (tipsBuilder.length() > 0) {
            //去除最后一个分隔符
            tipsBuilder.setLength(tipsBuilder.length() - 1);
            tipStr = String.format(ResManager.loadKDString("第%s行数据，您录入的实盘数量与计算一致，无需手工录入。",
                    "WipCostCheckSaveOp_4", "macc-aca-opplugin")
                    , tipsBuilder.toString());
        }
        return tipStr;
    }
}
