/*
 * Validates and enriches each imported work-in-progress adjustment bill before the batch is saved,
 * and drops any bill that fails. beforeSave sends each bill that has an org key to validateData.
 * validateData runs checkOrg first, then the manufacturing org, cost account, cost center, cost
 * object and entry checks in a fixed order. The org, costAccount and costCenter fields hold the
 * records found for the current bill, and later checks read what earlier ones stored. The checks
 * also write derived ids and dates back into the bill's JSON. clearCache resets this state after
 * every validated bill.
 */
package kd.macc.aca.opplugin.wipadjust;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.aca.common.helper.AcaCostAccountHelper;
import kd.macc.cad.common.constants.DutyIdConstants;
import kd.macc.cad.common.helper.DynamicObjectHelper;
import kd.macc.cad.common.helper.GroupCostHelper;
import kd.macc.cad.common.helper.MatHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

/**
 * aca_wipadjustbill
 * 在产品实际调整单引入插件
 */
public class WipAdjustBillImportEntryOp extends BatchImportPlugin {

    /**
     * Records the stack trace when parsing a bill throws; the import logger only receives a short
     * message.
     */
    private Log log = LogFactory.getLog(WipAdjustBillImportEntryOp.class);

    //核算组织
    private DynamicObject org;
    //成本中心
    private DynamicObject costCenter;
    //成本账簿
    private DynamicObject costAccount;
    //成本对象
    private Set<DynamicObject> costObjectSet = new HashSet<>();
    /**
     * Used both as the key read from each imported reference map and as the field name in lookup
     * filters.
     */
    private final static String NUMBER = "number";

    /**
     * Resets the per-bill lookup state so that one bill's org, cost center or cost account cannot
     * leak into the next bill's checks.
     */
    protected void clearCache() {
        org = null;
        costCenter = null;
        costAccount = null;
        costObjectSet.clear();
    }

    /**
     * Defers entirely to the base plugin's forced-batch setting.
     */
    @Override
    protected boolean isForceBatch() {
        return super.isForceBatch();
    }

    /**
     * Reports a batch size of 5000 bills to the base import plugin.
     */
    protected int getBatchImportSize() {
        return 5000;
    }

    /**
     * Makes "new" the default import type.
     */
    public String getDefaultImportType() {
        return "new";
    }

    /**
     * Builds a new list on each call, holding the single panel key to lock.
     */
    public List<String> getDefaultLockUIs() {
        List<String> lockKeys = new ArrayList<>();
        lockKeys.add("flexpanelap6");//锁定编辑页的顶部区域
        return lockKeys;
    }

    @Override
    protected void beforeSave(List<ImportBillData> billDatas, ImportLogger logger) {
        super.beforeSave(billDatas, logger);
        // An explicit iterator is used so that failing bills can be removed from the list while it
        // is being walked.
        Iterator<ImportBillData> iterator = billDatas.iterator();
        while (iterator.hasNext()) {
            ImportBillData billData = iterator.next();
            // The presence of the org key decides whether a bill is validated at all or rejected
            // straight away as using the wrong template.
            if (billData.getData().get("org") != null) {
                //校验数据
                if (!this.validateData(billData, logger)) {
                    iterator.remove();
                    // Each removed bill adds exactly one to the failure count, however many
                    // messages it logged.
                    logger.setFailed(logger.getFailed() + 1);
                }
                // Runs for valid and invalid bills alike, so every bill that passed through
                // validation starts the next one from empty state.
                clearCache();
            } else {
                // Bills without an org key are logged against row -1, removed and counted as failed.
                logger.log(-1, ResManager.loadKDString("引入模板错误", "WipAdjustBillImportEntryOp_0", "macc-aca-opplugin", new Object[0]));
                iterator.remove();
                logger.setFailed(logger.getFailed() + 1);
            }
        }
    }

    /**
     * 单据级校验
     * @param billData 单据数据
     * @param logger 错误日志
     * @return
     */
    private boolean validateData(ImportBillData billData, ImportLogger logger) {
        // Collects failures rather than stopping at the first, so one bill can report several
        // problems in a single pass.
        boolean checkFlag = true;
        int index = billData.getStartIndex();
        JSONObject rowData = billData.getData();
        // The source marker is written before any check, so it is set even on bills that are later
        // removed.
        rowData.put("source", "import");
        // Any exception in the checks is caught here. This includes a reference map without a
        // number or billno, whose toString call then fails. The bill is logged as a parse failure
        // and rejected.
        try {
            //校验组织、成本账簿、成本中心、成本对象、成本项目
            if (!this.checkOrg(index, rowData, logger)) {
                // Returns at once because checkManuOrg and checkOrgCostAccount dereference the org
                // field without a null check.
                return false;
            }
            /** 校验生产组织 **/
            if (!this.checkManuOrg(index, rowData, logger)) {
                checkFlag = false;
            }
            /** 校验成本账簿 **/
            if (!this.checkOrgCostAccount(index, rowData, logger)) {
                // If this fails because the account is not found, costAccount stays null. The cost
                // center check below then falls back to comparing accounting orgs directly.
                checkFlag = false;
            }
            /** 校验成本中心 **/
            if (!this.checkOrgCostCenter(index, rowData, logger)) {
                // Must run after the cost account check, because the group-cost branch inside it
                // reads costAccount.
                checkFlag = false;
            }
            /** 校验产品 **/
            if (!this.checkOrgCostObject(index, rowData, logger)) {
                // Runs after the cost center check so the costCenter field is available to compare
                // against.
                checkFlag = false;
            }
            if (!this.checkEntryMatProp(index, rowData, logger)) {
                checkFlag = false;
            }
        } catch (Exception e) {
            logger.log(index, ResManager.loadKDString("引入失败，数据解析异常。", "WipAdjustBillImportEntryOp_59", "macc-aca-opplugin", new Object[0]));
            log.error("引入失败。数据解析异常", e);
            checkFlag = false;
        }
        return checkFlag;
    }

    /**
     * 校验分录属性
     * @param index
     * @param rowData
     * @param logger
     * @return
     */
    private boolean checkEntryMatProp(int index, JSONObject rowData, ImportLogger logger) {
        // 校验成本项目信息
        JSONArray entryEntity = rowData.getJSONArray("entryentity");
        // A bill with no entry rows, or an empty array, is rejected outright.
        if (entryEntity == null || entryEntity.isEmpty()) {
            logger.log(index, ResManager.loadKDString("请输入“成本信息”。", "WipAdjustBillImportEntryOp_2", "macc-aca-opplugin", new Object[0]));
            return false;
        } else {
            // Tracks the sub-element numbers already seen in this bill, to catch duplicates across
            // its entry rows.
            List<String> existsSubElement = new ArrayList<>(16);
            for (int i = 0; i < entryEntity.size(); i++) {
                JSONObject jsonObject = entryEntity.getJSONObject(i);
                // If an entry has no subelement map, this is null and the next line throws, which
                // validateData reports as a parse failure.
                Map<String, Object> subelementMap = (Map<String, Object>) jsonObject.get("subelement");
                String subElementNum = (String) subelementMap.get(NUMBER);

                QFilter subElementNumFilter = new QFilter(NUMBER, "=", subElementNum);
                DynamicObject subElement = BusinessDataServiceHelper.loadSingleFromCache("cad_subelement",
                        "id,type", new QFilter[]{subElementNumFilter});
                // Validation stops at the first bad entry, so later entries are not checked or
                // enriched.
                if (null == subElement) {
                    logger.log(index, String.format(ResManager.loadKDString("根据成本子要素编码【%s】未找到对应的成本子要素",
                            "WipAdjustBillImportEntryOp_54", "macc-aca-opplugin", new Object[0]), subElementNum));
                    return false;
                } else {
                    // For example, with two entries both using sub-element "A", the first is added
                    // to the list and the second is rejected here.
                    if (existsSubElement.contains(subElementNum)) {
                        logger.log(index, String.format(ResManager.loadKDString("存在重复的成本子要素“%s”。",
                                "WipAdjustBillImportEntryOp_63", "macc-aca-opplugin", new Object[0]), subElementNum));
                        return false;
                    }

                    existsSubElement.add(subElementNum);
                }

                long subElementId = subElement.getLong("id");
                QFilter qfSubElement = new QFilter("subelement", "=", subElementId);
                // Finds the cost element for this sub-element through the element-detail records,
                // querying by sub-element id.
                DynamicObject dySubElement = QueryServiceHelper.queryOne("cad_elementdetail",
                        "element", new QFilter[]{qfSubElement});
                if (dySubElement == null) {
                    logger.log(index, String.format(ResManager.loadKDString("成本子要素【%s】未找到对应的成本要素。",
                            "WipAdjustBillImportEntryOp_67", "macc-aca-opplugin", new Object[0]), subElementNum));
                    return false;
                }
                // Stores the resolved element id on the entry row itself so it is saved with the
                // bill.
                entryEntity.getJSONObject(i).put("element_id", dySubElement.getLong("element"));
            }
        }

        return true;

    }



    /**
     * 校验产品信息
     * @param index
     * @param rowData
     * @param logger
     * @return
     */
    private boolean checkOrgCostObject(int index, JSONObject rowData, ImportLogger logger) {
        if (rowData.get("costobject") == null) {
            logger.log(index, ResManager.loadKDString("请输入“成本核算对象编码”。",
                    "WipAdjustBillImportEntryOp_6", "macc-aca-opplugin", new Object[0]));
            return false;
        } else {
            Map<String, Object> costObjectMap = (Map<String, Object>) rowData.get("costobject");
            // Cost objects are matched by their bill number rather than by the number key used for
            // the other references.
            String costObjectNum = costObjectMap.get("billno").toString();

            QFilter costObjectFilter = new QFilter("billno", "=", costObjectNum);
            // Loads the full cost object, because its org, cost center, product type, material and
            // aux property are all read below.
            DynamicObject costObject = BusinessDataServiceHelper.loadSingleFromCache("cad_costobject", new QFilter[]{costObjectFilter});
            if (costObject == null) {
                logger.log(index, String.format(ResManager.loadKDString("成本核算对象“%s”未找到对应数据。",
                        "WipAdjustBillImportEntryOp_41", "macc-aca-opplugin", new Object[0]), costObjectNum));
                return false;
            } else if (this.costObjectSet.contains(costObject)) {
                logger.log(index, String.format(ResManager.loadKDString("成本核算对象“%s”已存在。",
                        "WipAdjustBillImportEntryOp_42", "macc-aca-opplugin", new Object[0]), costObjectNum));
                return false;
            } else {
                // The org link is enforced only when an org is set and the account is not an
                // elimin-price account. A missing cost account is passed to that test as id 0.
                if (org != null && !GroupCostHelper.isEliminPrice(costAccount == null ? 0L : costAccount.getLong("id"))){
                //校验组织
                    DynamicObject costObjectOrg = costObject.getDynamicObject("org");
                    if (costObjectOrg == null || costObjectOrg.getLong("id") != org.getLong("id")) {
                        logger.log(index, String.format(ResManager.loadKDString("成本核算对象编码【%1$s】与核算组织编号【%2$s】不存在关联关系",
                                "WipAdjustBillImportEntryOp_56", "macc-aca-opplugin", new Object[0]), costObjectNum, org.getString(NUMBER)));
                        return false;
                    }
                }
                // 检查成本中心
                if (costCenter != null) {
                    DynamicObject costObjectCostCenter = costObject.getDynamicObject("costcenter");
                    if (costObjectCostCenter == null || costObjectCostCenter.getLong("id") != costCenter.getLong("id")) {
                        logger.log(index, String.format(ResManager.loadKDString("成本核算对象“%1$s”与成本中心“%2$s”不存在关联关系。",
                                "WipAdjustBillImportEntryOp_64", "macc-aca-opplugin", new Object[0]),
                                costObjectNum,costCenter.getString(NUMBER)));
                        return false;
                    }
                }
                // Only cost objects whose product type is exactly "C" can be imported; any other
                // value, including null, is rejected.
                if (!"C".equals(costObject.getString("producttype"))) {
                    logger.log(index, String.format(ResManager.loadKDString("成本核算对象“%1$s”产品类型为联副产品时，不支持引入。",
                            "WipAdjustBillImportEntryOp_65", "macc-aca-opplugin", new Object[0]), costObjectNum));
                    return false;
                }
                DynamicObject material = costObject.getDynamicObject("material");
                if (material == null) {
                    logger.log(index, String.format(ResManager.loadKDString("成本核算对象“%s”缺少物料信息。",
                            "WipAdjustBillImportEntryOp_66", "macc-aca-opplugin", new Object[0]), costObjectNum));
                    return false;
                }

                // Looks up the base unit for this one material id. If the helper returns nothing,
                // unit_id is left unset and the row is still accepted.
                Map<Long, Long> matBaseUnit = MatHelper.getMatBaseUnit(Collections.singleton((Long) material.getPkValue()));
                if (matBaseUnit != null && !matBaseUnit.isEmpty()) {
                    rowData.put("unit_id", matBaseUnit.get(material.getLong("id")));
                }
                // 辅助属性
                rowData.put("matauxpty_id", costObject.getLong("auxpty.id"));
                // 物料
                rowData.put("material_id", material.getLong("id"));
                return true;
            }
        }

    }


    /**
     * 校验成本中心
     *
     * @param index
     * @param rowData
     * @param logger
     * @return
     */
    private boolean checkOrgCostCenter(int index, JSONObject rowData, ImportLogger logger) {
        if (rowData.get("costcenter") == null) {
            logger.log(index, ResManager.loadKDString("请输入“成本中心编码”。",
                    "WipAdjustBillImportEntryOp_8", "macc-aca-opplugin", new Object[0]));
            return false;
        } else {
            // 初始化成本中心信息
            Map<String, Object> costCenterMap = (Map<String, Object>) rowData.get("costcenter");
            String costCenterNumber = costCenterMap.get(NUMBER).toString();

            QFilter costCenterFilter = new QFilter(NUMBER, "=", costCenterNumber);
            // This local variable shadows the field, which is only set once the lookup succeeds.
            DynamicObject costCenter = BusinessDataServiceHelper.loadSingleFromCache("bos_costcenter", new QFilter[]{costCenterFilter});
            if (costCenter == null) {
                logger.log(index, String.format(ResManager.loadKDString("成本中心“%s”未找到对应数据。",
                        "WipAdjustBillImportEntryOp_45", "macc-aca-opplugin", new Object[0]), costCenterNumber));
                return false;
            } else {
                this.costCenter = costCenter;
            }
            // 这里的成本中心是属于“简单生产”
            long orgDuty = costCenter.getLong("orgduty.id");
            // The cost center's org duty must equal the basic-production duty id; any other duty
            // rejects the bill.
            if (orgDuty != DutyIdConstants.BASIC_PRODUCT_ID) {
                logger.log(index, ResManager.loadKDString("成本中心类型不为“简单生产”。",
                        "WipAdjustBillImportEntryOp_10", "macc-aca-opplugin", new Object[0]));
                return false;
            }
            // 检查成本中心和核算组织的关联
            DynamicObject accountOrg = costCenter.getDynamicObject("accountorg");
            // org cannot be null here, because this check only runs after checkOrg has succeeded.
            if (accountOrg == null ) {
                logger.log(index, String.format(ResManager.loadKDString("成本中心“%1$s”与核算组织“%2$s”不存在关联关系。",
                        "WipAdjustBillImportEntryOp_46", "macc-aca-opplugin", new Object[0]),
                        costCenterNumber, org.getString(NUMBER)));
                return false;
            } else if (org != null) {
                // For elimin-price accounts, membership in the set of cost centers that
                // GroupCostHelper filters for this org and account replaces the direct
                // accounting-org comparison.
                if (costAccount != null && GroupCostHelper.isEliminPrice(costAccount.getLong("id"))){
                    QFilter grpFilter = GroupCostHelper.getCostCenterFilter(org.getLong("id"), costAccount.getLong("id"),null, null);
                    DynamicObjectCollection costCenters = QueryServiceHelper.query("bos_costcenter", "id", new QFilter[]{grpFilter});
                    Set<Long> ids = DynamicObjectHelper.getIdSet(costCenters, "id");
                    // For example, if the group filter yields centers {10, 11} and this center's
                    // id is 12, the bill is rejected even when its accounting org matches.
                    if (!ids.contains(costCenter.getLong("id"))) {
                        logger.log(index, String.format(ResManager.loadKDString("成本中心“%1$s”与核算组织“%2$s”不存在关联关系。",
                                "WipAdjustBillImportEntryOp_46", "macc-aca-opplugin", new Object[0]),
                                costCenterNumber, org.getString(NUMBER)));
                        return false;
                    }
                }else {
                    // For ordinary accounts, the center's accounting org id must equal the bill's
                    // org id.
                    if (accountOrg.getLong("id") != org.getLong("id")) {
                        logger.log(index, String.format(ResManager.loadKDString("成本中心“%1$s”与核算组织“%2$s”不存在关联关系。",
                                "WipAdjustBillImportEntryOp_46", "macc-aca-opplugin", new Object[0]),
                                costCenterNumber, org.getString(NUMBER)));
                        return false;
                    }
                }
            }
        }

        return true;
    }


    /**
     * 校验成本账簿
     *
     * @param index
     * @param rowData
     * @param logger
     * @return
     */
    private boolean checkOrgCostAccount(int index, JSONObject rowData, ImportLogger logger) {
        if (rowData.get("costaccount") == null) {
            logger.log(index, ResManager.loadKDString("请输入“成本账簿编码”。",
                    "WipAdjustBillImportEntryOp_11", "macc-aca-opplugin", new Object[0]));
            return false;
        } else {
            // 初始化成本账簿
            Map<String, Object> costAccountMap = (Map<String, Object>) rowData.get("costaccount");
            String costAccountNumber = costAccountMap.get(NUMBER).toString();

            QFilter costAccountFilter = new QFilter(NUMBER, "=", costAccountNumber);
            // Only the id and the calculation policy currency are loaded, as those are all this
            // method and the cost center check need.
            DynamicObject costAccount = BusinessDataServiceHelper.loadSingleFromCache("cal_bd_costaccount", "id,calpolicy.currency", new QFilter[]{costAccountFilter});
            if (costAccount == null) {
                logger.log(index, String.format(ResManager.loadKDString("成本账簿“%s”下未找到对应数据。",
                        "WipAdjustBillImportEntryOp_47", "macc-aca-opplugin", new Object[0]), costAccountNumber));
                return false;
            } else {
                // The field is set before the org-link check, so later checks see this account
                // even when the link check fails.
                this.costAccount = costAccount;
                
                Long costAccountId = costAccount.getLong("id");

                // 核算组织下已结束初始化的成本账簿
                DynamicObjectCollection costAccountCollection = AcaCostAccountHelper.getEndInitCostAccountCollection(org.getLong("id"));

                if (costAccountCollection == null || costAccountCollection.isEmpty()) {
                    logger.log(index, String.format(ResManager.loadKDString("核算组织“%s”未找到成本账簿。",
                            "WipAdjustBillImportEntryOp_48", "macc-aca-opplugin", new Object[0]), org.getString(NUMBER)));
                    return false;
                } else {
                    if (costAccountCollection != null ) {
                        // Counts matches by id. Exactly one match is required: zero means the
                        // account is not linked to this org, and duplicates are rejected too.
                        Long count = costAccountCollection.stream()
                                .filter(dynamicObject -> costAccountId.equals(dynamicObject.getLong("id")))
                                .count();
                        if (!count.equals(1L)){
                            logger.log(index, String.format(ResManager.loadKDString("核算组织编号:【%1$s】与成本账簿编码:【%2$s】不存在关联关系",
                                    "WipAdjustBillImportEntryOp_58", "macc-aca-opplugin", new Object[0]), org.getString(NUMBER), costAccountNumber));
                            return false;
                        }
                    }

                    JSONObject currencyJson = new JSONObject();
                    // The bill's currency is taken from the account's calculation policy, not from
                    // the import file.
                    currencyJson.put("id", costAccount.getLong("calpolicy.currency.id"));
                    // 币别
                    rowData.put("currency", currencyJson);

                    // 核算期间
                    JSONObject periodJson = new JSONObject();
                    DynamicObject curPeriod = PeriodHelper.getCurrentPeriod(costAccountId);
                    // If the account has no current period, the period id is written as 0 and is
                    // not reported as an error.
                    periodJson.put("id", curPeriod == null ? 0L : curPeriod.getLong("id"));
                    rowData.put("period", periodJson);

                    // 核算日期
                    Date date = PeriodHelper.getCurrentPeriodenddate(costAccountId);
                    rowData.put("bookdate", date);
                    rowData.put("bizdate", date);
                }
            }
        }
        return true;
    }


    /**
     * 校验生产组织
     *
     * @param index
     * @param rowData
     * @param logger
     * @return
     */
    private boolean checkManuOrg(int index, JSONObject rowData, ImportLogger logger) {
        // Relies on checkOrg having set org, since validateData returns before reaching here
        // otherwise.
        long orgId = org.getLong("id");
        // A manufacturing org is required only when the org has multiple factories enabled. Only
        // its presence is checked here, not its value.
        if (OrgHelper.isOrgEnableMultiFactory(orgId) && rowData.get("manuorg") == null) {
            logger.log(index, String.format(ResManager.loadKDString("核算组织“%s”开启多工厂，请录入生产组织。",
                    "WipAdjustBillImportEntryOp_50", "macc-aca-opplugin", new Object[0]), org.getString(NUMBER)));
            return false;
        }
        return true;
    }

    /**
     * 校验组织
     *
     * @param index
     * @param rowData
     * @param logger
     * @return
     */
    private boolean checkOrg(int index, JSONObject rowData, ImportLogger logger) {
        if (rowData.get("org") == null) {
            logger.log(index, ResManager.loadKDString("请输入“核算组织编码”。",
                    "WipAdjustBillImportEntryOp_15", "macc-aca-opplugin", new Object[0]));
            return false;
        } else {
            // 初始化组织数据，并检查权限
            Map<String, Object> orgMap = (Map<String, Object>) rowData.get("org");
            String orgNumber = orgMap.get(NUMBER).toString();

            QFilter orgFisAccountingFilter = new QFilter(NUMBER, "=", orgNumber);
            // Looks up the accounting org by number and keeps it in the org field for all later
            // checks.
            DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache("bos_org", "id,fisaccounting", new QFilter[]{orgFisAccountingFilter});
            if (org == null) {
                logger.log(index, String.format(ResManager.loadKDString("核算组织“%s”未找到对应数据。",
                        "WipAdjustBillImportEntryOp_51", "macc-aca-opplugin", new Object[0]), orgNumber));
                return false;
            } else {
                this.org = org;
            }

            Long orgId = org.getLong("id");
            // Permission is checked against the accounting orgs this user may use for the wip
            // adjust bill in the aca application.
            List<Long> acctOrgs = OrgHelper.getHasPermAccountOrgIds( "aca_wipadjustbill", "aca");
            // An empty permission list gives a general message; an org missing from a non-empty
            // list gives a message naming that org.
            if (CadEmptyUtils.isEmpty(acctOrgs)) {
                logger.log(index, ResManager.loadKDString("当前账户没有核算组织权限。",
                        "WipAdjustBillImportEntryOp_16", "macc-aca-opplugin", new Object[0]));
                return false;
            }
            if (!acctOrgs.contains(orgId)) {
                logger.log(index, String.format(ResManager.loadKDString("当前账户没有核算组织“%s”的权限。",
                        "WipAdjustBillImportEntryOp_52", "macc-aca-opplugin", new Object[0]), orgNumber));
                return false;
            }
        }
        return true;
    }


}
