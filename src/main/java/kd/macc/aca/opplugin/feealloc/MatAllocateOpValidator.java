/*
 * Validates the material allocation bill operations "op_allocate", "op_confirm" and "op_unconfirm"
 * before they run, reporting failures through addErrorMessage. validate first drops every bill
 * whose period is not the current period of its cost account, caching that period per cost
 * account. For confirm and unconfirm, each remaining bill gets a close-account check (cached per
 * org, cost account, production org and period) followed by status checks. Unconfirm bills from
 * the "eca" app are then checked together against downstream cost carry bills that carry vouchers.
 * For allocate, the surviving bills are allocated in one batch under a mutex keyed by the cost
 * account, and the outcome is turned into per-bill messages.
 */
package kd.macc.aca.opplugin.feealloc;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.aca.algox.alloc.AcaMatAllocHelper;
import kd.macc.aca.algox.alloc.ProcessMatAllocProcessor;
import kd.macc.aca.algox.alloc.output.AllocResult;
import kd.macc.aca.algox.enums.AcaMutexEnum;
import kd.macc.aca.algox.enums.ScaAllocEnum;
import kd.macc.aca.algox.utils.AcaMutexHelper;
import kd.macc.aca.common.helper.AcaCloseAccountHelper;
import kd.macc.cad.common.dto.AllocReport;
import kd.macc.cad.common.helper.AllocReportHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.helper.ProcessCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * description: 领用材料数量分配表操作校验插件
 */
public class MatAllocateOpValidator extends AbstractValidator {

    /**
     * Runs in two passes: a per-bill pass for period, close-account and status checks, then a
     * batch pass that depends on the operate key. Shared caches live only for one call, so each
     * bill set starts with fresh lookups.
     */
    @Override
    public void validate() {
        ExtendedDataEntity[] datas = this.dataEntities;

        // Collects unconfirm bills from the "eca" app that passed the voucher and status checks,
        // so that downstream carry bills can be queried for all of them at once.
        List<ExtendedDataEntity> delBills = new ArrayList<>(16);
        // Keyed by "org@costaccount@manuorg@period" ids, for example "1@2@3@4"; true means not
        // closed. Bills sharing a combination cause only one close-account query.
        Map<String, Boolean> closeAccountMap = new HashMap<>(10);

        // 构造核算体系与当前期间关联缓存
        Map<Long, Long> costaccountPeriodMap = new HashMap<>(10);
        // Bills of the current period, the only ones allocated.
        List<ExtendedDataEntity> curPeriodBills = new ArrayList<>(datas.length);

        // 1.期间校验
        // 卡片级 - 校验
        for (int i = 0; i < datas.length; i++) {
            ExtendedDataEntity dataEntity = datas[i];

            // isCurPeriod records its own error message, so a skipped bill gets no further checks
            // here and is left out of the allocate batch.
            if (!isCurPeriod(dataEntity, getOperateKey(), costaccountPeriodMap)) {
                continue;
            }
            // For "op_allocate" the switch below has no case, so bills are only collected here and
            // checked later in allocate.
            curPeriodBills.add(dataEntity);
            // 3.业务校验
            switch (getOperateKey()) {
                case "op_confirm":
                    // The close-account check comes first; a closed bill gets only the closed
                    // message and no status checks.
                    if (checkCloseAccount(dataEntity, closeAccountMap)) {
                        // validateAll reports every failing check rather than stopping at the
                        // first one; confirm is reached only when all of them pass.
                        if (validateAll(dataEntity)) {
                            confirm(dataEntity);
                        }
                    } else {
                        addErrorMessage(dataEntity, ResManager.LoadKDString(ResManager.loadKDString("不能确认，成本账簿、生产组织已关账。", "MatAllocateOpValidator_0", "macc-aca-opplugin", new Object[0]), "MatAllocateOpValidator_0"));
                    }
                    break;
                case "op_unconfirm":
                    if (checkCloseAccount(dataEntity, closeAccountMap)) {
                        // unconfirm returns null when the bill has a voucher or is not in
                        // confirmed status, having already added the reason, so only bills that
                        // passed are queued for the carry-bill query.
                        DynamicObject res = unconfirm(dataEntity);
                        if (res != null && "eca".equals(dataEntity.getDataEntity().getString("appnum"))) {
                            //当产品成本结转时领用材料数量分配表的来源单据为产品成本结转时，
                            //校验领用材料数量分配表反确认时，结转费用的下游成本结转单是否生成凭证，
                            //如果已经生成凭证终止反确认操作
                            delBills.add(dataEntity);
                        }
                    } else {
                        addErrorMessage(dataEntity, ResManager.LoadKDString(ResManager.loadKDString("不能反确认，成本账簿、生产组织已关账。", "MatAllocateOpValidator_1", "macc-aca-opplugin", new Object[0]), "MatAllocateOpValidator_1"));
                    }
                    break;
            }
        }

        // Starts empty and is replaced only when there are queued bills; the replacement can be
        // null, which the check below allows for.
        Map<Long, String> allocIdCarryNumberMap = new HashMap<>(16);

        if (!delBills.isEmpty()) {
            allocIdCarryNumberMap = checkCarryBillVoucher(delBills);
        }

        // 执行批量操作
        switch (getOperateKey()) {
            case "op_allocate":
                // 2.分配 - 批量
                if (!curPeriodBills.isEmpty()) {
                    // Only bills that passed the period check are sent, and allocate takes org,
                    // cost account, period and app from the first of them.
                    allocate(curPeriodBills.toArray(new ExtendedDataEntity[0]));
                }
                break;
            case "op_unconfirm":
                // 存在下游费用结转单并且生成凭证终止反确认操作
                for (int i = 0; i < datas.length; i++) {
                    // Walks every entity of the operation, including those skipped by the period
                    // check, and flags each "eca" bill whose id appears in the carry-bill map.
                    ExtendedDataEntity dataEntity = datas[i];
                    // The null check covers checkCarryBillVoucher returning null when no carry
                    // bill matched.
                    if ("eca".equals(dataEntity.getDataEntity().getString("appnum")) &&
                            allocIdCarryNumberMap != null && allocIdCarryNumberMap.containsKey(dataEntity.getBillPkId())) {
                        String srcBillNo = allocIdCarryNumberMap.get(dataEntity.getBillPkId());
                        addErrorMessage(dataEntity, String.format(ResManager.loadKDString("单据编号%s下游成本结转单已经生成凭证，不能反确认。", "MatAllocateOpValidator_25", "macc-aca-opplugin", new Object[0]), srcBillNo));
                    }
                }
                break;
        }
    }

    private Map<Long, String> checkCarryBillVoucher(List<ExtendedDataEntity> delBills) {
        List<Object> ids = new ArrayList<>(delBills.size());
        // Uses each bill's primary key as the source bill id to match against carry bills.
        delBills.forEach(p -> ids.add(p.getDataEntity().getPkValue()));
        // Matches carry bills created from this bill type whose voucher number differs from the
        // compared literal, i.e. those treated here as having a voucher.
        QFilter[] filters = new QFilter[]{new QFilter("srcbillid", "in", ids),
                new QFilter("billtype", "=", "aca_matalloc"),
                new QFilter("vouchernum", "!=", " ")};
        DynamicObjectCollection matAllocs = QueryServiceHelper.query("eca_costcarrybill", "srcbillid,srcbillno", filters);
        if (matAllocs.isEmpty()) {
            // Returns null rather than an empty map, so callers must check for null before lookup.
            return null;
        } else {
            Map<Long, String> allocIdCarryNumberMap = new HashMap<>(matAllocs.size());
            for (DynamicObject matAlloc : matAllocs) {
                // If several carry bills share one source id, the row read last decides the bill
                // number kept for that id.
                allocIdCarryNumberMap.put(matAlloc.getLong("srcbillid"), matAlloc.getString("srcbillno"));
            }
            for (ExtendedDataEntity delBill : delBills) {
                String srcBillNo = allocIdCarryNumberMap.get(delBill.getBillPkId());
                // Bills without a matching carry bill are skipped and keep their unconfirm result.
                if (StringUtils.isEmpty(srcBillNo)) {
                    continue;
                }
                addErrorMessage(delBill, String.format(ResManager.loadKDString("单据编号%s下游成本结转单已经生成凭证，不能反确认。", "MatAllocateOpValidator_25", "macc-aca-opplugin", new Object[0]), srcBillNo));
            }
            return allocIdCarryNumberMap;
        }
    }

    private boolean checkCloseAccount(ExtendedDataEntity dataEntity,
                                      Map<String, Boolean> closeAccountMap) {
        DynamicObject matAlloc = dataEntity.getDataEntity();

        // 核算组织
        DynamicObject org = matAlloc.getDynamicObject("org");
        // 成本账簿
        DynamicObject costAccount = matAlloc.getDynamicObject("costaccount");
        // 生产组织
        DynamicObject manuOrg = matAlloc.getDynamicObject("manuorg");
        // 期间
        DynamicObject period = matAlloc.getDynamicObject("period");

        // Without a production org there is nothing to match in the close-account lookup, so the
        // bill is treated as open and nothing is cached.
        if (manuOrg == null) {
            return true;
        }

        // 关账缓存键值
        String key = String.format("%s@%s@%s@%s", org.getLong("id"),
                costAccount.getLong("id"),
                manuOrg.getLong("id"),
                period.getLong("id"));

        if (closeAccountMap.containsKey(key)) {
            return closeAccountMap.get(key);
        }

        List<Long> closeAccountList = AcaCloseAccountHelper
                .isCloseAccount(org.getLong("id"), costAccount.getLong("id"),
                        manuOrg.getLong("id"), period.getLong("id"),
                        "aca_matalloc");

        // Stores true when the helper returns null or an empty list; any returned id marks the
        // combination as closed.
        closeAccountMap.put(key, closeAccountList == null || closeAccountList.size() == 0);

        return closeAccountMap.get(key);
    }

    /**
     * 确认前 综合校验
     */
    private boolean validateAll(ExtendedDataEntity dataEntity) {
        DynamicObject mainData = dataEntity.getDataEntity();
        // 校验是否存在非对公物料分配成对公物料
        String tips = null;
        boolean isPass = true;

        // Quantity mismatch sets the message first; a same-material failure below overwrites it,
        // so at most one of these two is shown.
        if (!validateQty(mainData)) {
            tips = ResManager.loadKDString("不能确认。数量合计≠领用数量。", "MatAllocateOpValidator_2", "macc-aca-opplugin", new Object[0]);
        }

        // Only non-return bills are checked for the same material. If both checks fail, the
        // same-material message replaces the quantity one.
        boolean isReturnItem = mainData.getBoolean("isreturnitem");
        if (!isReturnItem) {
            // A non-null result is the 1-based row whose product material equals the header
            // material.
            Integer sameRow = validateIsSameMaterial(mainData);
            if (sameRow != null) {
                tips = String.format(ResManager.loadKDString("分配确认失败。分配明细的第%s行所属产品与物料信息.物料名称相同。", "MatAllocateOpValidator_3", "macc-aca-opplugin", new Object[0]), sameRow);
            }
        }
        if (StringUtils.isNotEmpty(tips)) {
            addErrorMessage(dataEntity, tips);
            isPass = false;
        }

        // The entry checks run even when the header checks failed, so every row problem is
        // reported in one pass.
        boolean notExistEntryQtyIsZero = validateEntryQty(dataEntity);

        boolean notSubelementIsNull = validateEntrySubElement(dataEntity);

        return isPass && notExistEntryQtyIsZero && notSubelementIsNull;
    }

    /**
     * 校验分配数量
     */
    private boolean validateEntryQty(ExtendedDataEntity dataEntity) {
        DynamicObject mainData = dataEntity.getDataEntity();
        DynamicObjectCollection rows = mainData.getDynamicObjectCollection("entryentity");
        boolean notExistEntryQtyIsZero = true;

        // Read once, because the source bill type decides whether rows with zero quantity and zero
        // value are allowed.
        String srcbilltype = mainData.getString("srcbilltype.number");

        for (DynamicObject row : rows) {
            BigDecimal entryQty = row.getBigDecimal("qty");
            BigDecimal entryValue = row.getBigDecimal("allocvalue");

            // A row fails only when both quantity and allocation value are zero, and never for
            // bills whose source type number is "cal_costadjust_subentity"; a row with either
            // value non-zero passes.
            if (BigDecimal.ZERO.compareTo(entryQty) == 0 && BigDecimal.ZERO.compareTo(entryValue) == 0
                    && !"cal_costadjust_subentity".equals(srcbilltype)) {
                // The message uses the row's own seq field rather than its position in the
                // collection.
                String tips = String.format(ResManager.loadKDString("分配确认失败，分配明细的第%s行分配数量或分配标准值不能为空。", "MatAllocateOpValidator_27", "macc-aca-opplugin", new Object[0]), row.getInt("seq"));
                addErrorMessage(dataEntity, tips);
                notExistEntryQtyIsZero = false;
            }
        }

        return notExistEntryQtyIsZero;
    }

    /**
     * 校验要素、子要素
     */
    private boolean validateEntrySubElement(ExtendedDataEntity dataEntity) {
        DynamicObject mainData = dataEntity.getDataEntity();
        DynamicObjectCollection rows = mainData.getDynamicObjectCollection("entryentity");
        boolean flag = true;
        for (DynamicObject row : rows) {
            // The element and sub-element checks are independent, so one row can add two messages.
            if (row.getDynamicObject("elemententry") == null) {
                String tips = String.format(ResManager.loadKDString("分配确认失败。分配明细的第%s行要素不能为空。", "MatAllocateOpValidator_5", "macc-aca-opplugin", new Object[0]), row.getInt("seq"));
                addErrorMessage(dataEntity, tips);
                flag = false;
            }
            if (row.getDynamicObject("subelemententry") == null) {
                String tips = String.format(ResManager.loadKDString("分配确认失败。分配明细的第%s行子要素不能为空。", "MatAllocateOpValidator_6", "macc-aca-opplugin", new Object[0]), row.getInt("seq"));
                addErrorMessage(dataEntity, tips);
                flag = false;
            }
        }
        return flag;
    }

    /**
     * 校验领用材料数量与分配明细数量合计是否一致
     */
    private boolean validateQty(DynamicObject mainData) {
        DynamicObjectCollection rows = mainData.getDynamicObjectCollection("entryentity");
        BigDecimal useQty = mainData.getBigDecimal("useqty");
        BigDecimal entryQtyTotal = BigDecimal.ZERO;

        // With no rows, the total stays zero and the bill passes only when the issued quantity is
        // also zero.
        if (CadEmptyUtils.isEmpty(rows)) {
            return useQty.compareTo(entryQtyTotal) == 0;
        }

        // Sums row quantities; for example an issued quantity of 10 with rows 4 and 6 passes,
        // while rows 4 and 5 fail.
        for (DynamicObject row : rows) {
            BigDecimal entryQty = row.getBigDecimal("qty");
            entryQtyTotal = entryQtyTotal.add(entryQty);
        }
        return useQty.compareTo(entryQtyTotal) == 0;
    }

    /**
     * Allocates the whole batch in one algorithm call; org, cost account, period and app are read
     * from the first bill and applied to all of them.
     */
    private void allocate(ExtendedDataEntity[] datas) {
        // 目标单id - 编号
        Map<Long, String> commonMap = new HashMap<>();
        // 组织
        DynamicObject org0 = datas[0].getDataEntity().getDynamicObject("org");
        Long calOrgId = org0.getLong("id");
        // 成本账簿
        DynamicObject costAccount = datas[0].getDataEntity().getDynamicObject("costaccount");
        Long costAccountId = costAccount.getLong("id");
        String costAccountName = costAccount.getString("name");
        DynamicObject period = datas[0].getDataEntity().getDynamicObject("period");
        Long periodId = period.getLong("id");

        String appNum = datas[0].getDataEntity().getString("appnum");

        boolean returnFlag = false;
        // 生产组织
        Set<Long> manuOrgIdSet = new HashSet<>();
        // 勾选了“启用多生产组织”后，关账校验时需要按照单据上的生产组织校验。
        boolean orgEnableMultiFactory = OrgHelper.isOrgEnableMultiFactory(calOrgId);

        // checkAlloc adds a message for each rejected bill; accepted bills go into commonMap by id
        // and bill number, and their ids form the allocation set.
        for (ExtendedDataEntity dataEntity : datas) {
            DynamicObject item = dataEntity.getDataEntity();
            if (checkAlloc(dataEntity) && item.get("costobject") == null && !ScaAllocEnum.USETYPE_DRIECT.getValue().equals(item.getString("usetype"))) {
                commonMap.put(item.getLong("id"), item.getString("billno"));
                // Production orgs are gathered only for non-"eca" bills when the org has multiple
                // factories enabled; otherwise the set stays empty for the close check.
                if (!"eca".equals(appNum) && orgEnableMultiFactory) {
                    DynamicObject manuorg = item.getDynamicObject("manuorg");
                    // One bill without a production org stops the whole batch, so later bills are
                    // neither checked nor allocated.
                    if (manuorg == null) {
                        addErrorMessage(dataEntity, ResManager.loadKDString("生产组织为空", "MatAllocateOpValidator_7", "macc-aca-opplugin", new Object[0]));
                        returnFlag = true;
                        break;
                    }
                    manuOrgIdSet.add(manuorg.getLong("id"));
                }
            }
        }

        if (returnFlag) {
            return;
        }

        // 关账校验（成本账簿、生产组织、核算期间）
        if (!"eca".equals(appNum)) {
            String manuOrgNameTip = null;
            // Returns the ids of production orgs that are closed for this cost account and period;
            // their names are then looked up for the message.
            List<Long> manuOrgIds = AcaCloseAccountHelper.isCloseAccount(calOrgId, costAccountId, manuOrgIdSet, periodId);
            if (CollectionUtils.isNotEmpty(manuOrgIds)) {
                QFilter qfId = new QFilter("id", "in", manuOrgIds);
                DynamicObjectCollection manuOrgNames = QueryServiceHelper.query("bos_org", "name", new QFilter[]{qfId});
                if (CollectionUtils.isNotEmpty(manuOrgNames)) {
                    List<String> names = manuOrgNames.stream().map(manuOrgName -> manuOrgName.getString("name")).collect(Collectors.toList());
                    manuOrgNameTip = StringUtils.join(names, ";");
                    // The closed message, listing org names joined by ";", is attached to the
                    // first bill only, and no bill in the batch is allocated.
                    addErrorMessage(datas[0], ResManager.LoadKDString(
                            String.format(ResManager.loadKDString("分配失败：成本账簿“%1$s”和生产组织“%2$s”组合下“当前期间”已关账。",
                                    "MatAllocateOpValidator_24",
                                    "macc-aca-opplugin", new Object[0]), costAccountName, manuOrgNameTip),
                            "MatAllocateOpValidator_0"));
                    return;
                }
            }
        }

        // A non-empty string means the mutex for this cost account was not obtained; the string is
        // used as a format taking the cost account name.
        String lockErrStr = AcaMutexHelper.requireMutex(AcaMutexEnum.MATALLOC_ALLOCATE, costAccountId);
        if (StringUtils.isNotEmpty(lockErrStr)) {
            addErrorMessage(datas[0], String.format(lockErrStr, costAccountName));
            return;
        }

        AllocReport allocReport = null;
        AllocResult allocResult = null;
        try {
            // With process costing enabled, one report is created and shared by the ordinary
            // allocation and the process allocation, both run over the same bill ids.
            if (!CadEmptyUtils.isEmpty(costAccountId) && ProcessCostHelper.isEnableProcessCost(costAccountId)) {
                allocReport = AllocReportHelper.initReport(0L, 0L, 0L, 0L, "8", appNum);
                allocResult = AcaMatAllocHelper.doAlloc(commonMap.keySet(), "0", allocReport);
                ProcessMatAllocProcessor.doProcessAlloc(commonMap.keySet(), "2", allocReport, appNum);
            } else {
                // Without process costing no report is created, so the report-error flag is not
                // set on the result here.
                allocResult = AcaMatAllocHelper.doAlloc(commonMap.keySet());
            }
        } finally {
            // Runs even if allocation throws: the report is saved, a status other than "1" marks
            // the result as containing errors, and the mutex is released.
            if (allocReport != null) {
                AllocReportHelper.saveReport(allocReport);
                if (allocResult != null && allocReport.getStatus() != null) {
                    allocResult.setReportContainError(!"1".equals(allocReport.getStatus()));
                }
            }
            // Messages are derived only when a result exists, so an exception before doAlloc
            // returns yields no allocation messages.
            if (allocResult != null) {
                showAfterAlgoxTips4Alloc(datas, allocResult);
            }
            AcaMutexHelper.releaseMutex(AcaMutexEnum.MATALLOC_ALLOCATE, costAccountId);
        }
    }

    private DynamicObject confirm(ExtendedDataEntity dataEntity) {
        DynamicObject item = dataEntity.getDataEntity();
        DynamicObjectCollection entrys = item.getDynamicObjectCollection("entryentity");
        // Confirm needs at least one entry row and the allocated status; either missing gives the
        // same non-allocated message.
        if (CadEmptyUtils.isEmpty(entrys) || !ScaAllocEnum.ALLOCSTATUS_ALLOC.getValue().equalsIgnoreCase(item.getString("allocstatus"))) {
            String aTips = ResManager.loadKDString("不能确认。非分配状态。", "MatAllocateOpValidator_9", "macc-aca-opplugin", new Object[0]);
            addErrorMessage(dataEntity, aTips);
            return null;
        }
        return item;
    }

    //反确认
    private DynamicObject unconfirm(ExtendedDataEntity dataEntity) {
        DynamicObject item = dataEntity.getDataEntity();
        // checkVoucher returns true when there is no voucher number, so the negation marks a bill
        // that has one. This check runs first, so such a bill reports only the voucher message.
        boolean hasVoucher = !checkVoucher(dataEntity);
        if (hasVoucher) {
            String aTips = ResManager.loadKDString("不能反确认。已经生成了凭证。", "MatAllocateOpValidator_10", "macc-aca-opplugin", new Object[0]);
            addErrorMessage(dataEntity, aTips);
            return null;
        }

        // Reached only by bills without a voucher number; a bill not in confirmed status is
        // rejected here.
        if (!ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue().equalsIgnoreCase(item.getString("allocstatus"))) {
            String aTips = ResManager.loadKDString("不能反确认。非已确认状态。", "MatAllocateOpValidator_11", "macc-aca-opplugin", new Object[0]);
            addErrorMessage(dataEntity, aTips);
            return null;
        }
        return item;
    }

    private boolean checkVoucher(ExtendedDataEntity dataEntity) {
        DynamicObject matAlloc = dataEntity.getDataEntity();
        String voucherNum = matAlloc.getString("vouchernum");
        // 有凭证号
        if (!StringUtils.isEmpty(voucherNum)) {
            return false;
        }
        return true;
    }

    /*
     * description: 单据期间是否为成本账簿的当前期间
     */
    private boolean isCurPeriod(ExtendedDataEntity dataEntity, String operateKey, Map<Long, Long> costaccountPeriodMap) {
        // The operation label is only used inside the error message; any other operate key returns
        // false without a message.
        String operateKeyStr = "";
        boolean flag = true;
        switch (operateKey) {
            case "op_allocate":
                operateKeyStr = ResManager.loadKDString("分配", "MatAllocateOpValidator_13", "macc-aca-opplugin", new Object[0]);
                break;
            case "op_confirm":
                operateKeyStr = ResManager.loadKDString("确认", "MatAllocateOpValidator_14", "macc-aca-opplugin", new Object[0]);
                break;
            case "op_unconfirm":
                operateKeyStr = ResManager.loadKDString("反确认", "MatAllocateOpValidator_15", "macc-aca-opplugin", new Object[0]);
                break;
            default:
                return false;
        }

        String atips;
        DynamicObject item = dataEntity.getDataEntity();
        DynamicObject costaccount = item.getDynamicObject("costaccount");
        DynamicObject period = item.getDynamicObject("period");
        // Current periods are cached per cost account id; when the helper finds none, nothing is
        // cached and each later bill of that account queries again.
        Long curPeriodId = costaccountPeriodMap.get(costaccount.getLong("id"));
        if (curPeriodId == null) {
            DynamicObject dyn = PeriodHelper.getCurrentPeriod(costaccount.getLong("id"));
            if (dyn != null) {
                curPeriodId = dyn.getLong("id");
                costaccountPeriodMap.put(costaccount.getLong("id"), curPeriodId);
            }
        }
        // A bill fails when its cost account has no current period or its own period id differs
        // from it.
        if (curPeriodId == null || period.getLong("id") != curPeriodId) {
            flag = false;
            atips = String.format(ResManager.loadKDString("“%s”失败：不允许对以前期间的数据进行操作。", "MatAllocateOpValidator_23", "macc-aca-opplugin", new Object[0]), operateKeyStr);
            addErrorMessage(dataEntity, atips);
        }
        return flag;
    }

    /**
     * Checks run in a fixed order, and only the first failure is reported for a bill.
     */
    private boolean checkAlloc(ExtendedDataEntity dataEntity) {
        DynamicObject item = dataEntity.getDataEntity();
        // A bill already tied to a cost object, or with the direct use type, counts as fully
        // allocated.
        if (item.getDynamicObject("costobject") != null || ScaAllocEnum.USETYPE_DRIECT.getValue().equals(item.getString("usetype"))) {
            // 已完成分配
            String aTips = String.format(ResManager.loadKDString("不能分配。%s单据已完成分配。", "MatAllocateOpValidator_18", "macc-aca-opplugin", new Object[0]), item.getString("billno"));
            addErrorMessage(dataEntity, aTips);
            return false;
        }

        if (ScaAllocEnum.ALLOCSTATUS_CONFIRM.getValue().equalsIgnoreCase(item.getString("allocstatus"))) {
            // 已确认
            String aTips = ResManager.loadKDString("不能分配。当前记录已经确认分配结果。", "MatAllocateOpValidator_19", "macc-aca-opplugin", new Object[0]);
            addErrorMessage(dataEntity, aTips);
            return false;
        }
        // Only a null cost driver is rejected here.
        if (item.getString("costdriver") == null) {
            // 【分配标准】为空
            String aTips = ResManager.loadKDString("不能分配。“分配标准”为空。", "MatAllocateOpValidator_20", "macc-aca-opplugin", new Object[0]);
            addErrorMessage(dataEntity, aTips);
            return false;
        }
        // Bills allocated by hand are not reallocated automatically.
        if (ScaAllocEnum.ALLOCTYPE_MANUAL.getValue().equalsIgnoreCase(item.getString("alloctype"))) {
            // 已手动分配
            String aTips = ResManager.loadKDString("不能分配。当前记录已经进行过手动分配。", "MatAllocateOpValidator_21", "macc-aca-opplugin", new Object[0]);
            addErrorMessage(dataEntity, aTips);
            return false;
        }
        return true;
    }

    private void showAfterAlgoxTips4Alloc(ExtendedDataEntity[] datas, AllocResult result) {
        for (ExtendedDataEntity dataEntity : datas) {
            DynamicObject item = dataEntity.getDataEntity();
            // A report error marks every bill in the batch as failed with a pointer to the report,
            // including bills not sent to the algorithm.
            if (result.isReportContainError()) {
                String aTips = ResManager.loadKDString("分配失败，请查看分配报告。", "MatAllocateOpValidator_26", "macc-aca-opplugin", new Object[0]);
                addErrorMessage(dataEntity, aTips);
            } else {
                // Otherwise the reason map is keyed by bill id as a string; a bill fails only when
                // its entry holds a non-empty reason.
                for (String number : result.getReasonMap().keySet()) {
                    if (StringUtils.equals(number, item.getString("id")) && StringUtils.isNotEmpty(result.getReasonMap().get(number))) {
                        String aTips = ResManager.loadKDString("分配失败。", "MatAllocateOpValidator_22", "macc-aca-opplugin", new Object[0]);
                        addErrorMessage(dataEntity, aTips);
                    }
                }
            }
        }
    }

    //校验是否存在非对公物料分配成对公物料
    private Integer validateIsSameMaterial(DynamicObject mainData) {
        // Only bills of the public use type are checked; for other types the result is always
        // null.
        if (ScaAllocEnum.USETYPE_PUBLIC.getValue().equals(mainData.getString("usetype"))) {
            Long materialId = mainData.getLong("material.id");
            DynamicObjectCollection allocDetails = mainData.getDynamicObjectCollection("entryentity");
            for (int i = 0; i < allocDetails.size(); i++) {
                DynamicObject allocDetail = allocDetails.get(i);
                // Compares the header material with each row's product material; the first match
                // at index i returns i + 1, so a match at index 2 reports row 3.
                Long subMaterial = allocDetail.getLong("costobejctentry.material.id");
                if (materialId.longValue() == subMaterial.longValue()) {
                    return i + 1;
                }
            }
        }
        return null;
    }

}
