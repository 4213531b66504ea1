/*
 * Prepares imported terminal work-in-process material check bills before they are saved. Each row
 * is checked for an accounting org and a cost account. Rejected rows are logged as failures and
 * removed from the batch. The remaining rows are filled with period, book date, users, timestamps,
 * currency and an import source on every entry. All rows must share one org number: the first
 * non-empty number fixes it, and a different one aborts the whole import. The current period, end
 * date and currency are looked up once per run of consecutive rows with the same cost account and
 * reused for the rows that follow.
 */
package kd.macc.aca.opplugin.wipcostcheck;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.macc.aca.algox.enums.TerminalWipMatEnum;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class TerminalWipMatCheckImportOp extends BatchImportPlugin {

    /**
     * Nothing is processed unless the import context carries options. Rows are edited in place
     * through their data JSON, and rows removed through the iterator are dropped from the list
     * that was passed in.
     */
    @Override
    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
        super.beforeSave(billdatas, logger);
        Map<String, Object> option = this.ctx.getOption();

        String orgNumber = null; // 相同核算组织的数据才能导入
        String costaccountNumber = null; // 上一次处理的成本账簿编码
        DynamicObject currPeriodEndDate = null; // 该成本账簿的当前期间和期末
        DynamicObject result = null; // 该成本账簿的本位币
        // One user id and one timestamp are shared by every row of the batch, so all rows get
        // identical create, modify and audit values.
        long currUserId = RequestContext.get().getCurrUserId();
        Date date = new Date();
        // 具有权限的组织
        List<Long> allOrg = OrgUnitServiceHelper.getAllOrg("10");
        if (option != null) {
            Iterator<ImportBillData> iterator = billdatas.iterator();
            while (iterator.hasNext()) {
                ImportBillData billdata = iterator.next();
                JSONObject data = billdata.getData();
                JSONObject org = data.getJSONObject("org");
                // Rows lacking an org or cost account object are skipped silently. They stay in
                // the batch, are not logged, and get none of the fields or the entry source set
                // below.
                if (org == null) {
                    continue;
                }
                JSONObject costaccount = data.getJSONObject("costaccount"); // 成本账簿
                if (costaccount == null) {
                    continue;
                }
                String excelOrgNum = org.getString("number");
                if (StringUtils.isEmpty(excelOrgNum)) {
                    logger.log(billdata.getStartIndex(),
                            ResManager.loadKDString("请填写核算组织编号。",
                                            "TerminalWipMatCheckImportOp_0", "macc-aca-opplugin")).fail();
                    iterator.remove();
                    continue;
                } else {
                    // The first non-empty org number becomes the batch org. For example, rows with
                    // 1001, 1001 and 1002 pass the first two and throw on the third, which fails
                    // the whole import rather than one row.
                    if (orgNumber == null) {
                        orgNumber = excelOrgNum;
                    } else if (!orgNumber.equals(excelOrgNum)) {
                        throw new KDBizException(
                                ResManager.loadKDString("数据的核算组织不是同一个，无法进行引入，请检查。",
                                        "TerminalWipMatCheckImportOp_1", "macc-aca-opplugin"));
                    }
                }
                // Permission is checked again for every row, and each check queries the org by
                // number.
                boolean checkResult = checkOrgPermt(allOrg, orgNumber);
                if (checkResult) { // 当前用户没有该核算组织权限
                    logger.log(billdata.getStartIndex(),
                            String.format(ResManager.loadKDString("您没有核算组织编号%s的权限，请检查。",
                                    "TerminalWipMatCheckImportOp_2", "macc-aca-opplugin"),
                                    orgNumber)).fail();
                    iterator.remove();
                    continue;
                }
                String costaccNumberExcl = costaccount.getString("number");
                if (StringUtils.isEmpty(costaccNumberExcl)) {
                    logger.log(billdata.getStartIndex(),
                            ResManager.loadKDString("请填写成本账簿编码。",
                                            "TerminalWipMatCheckImportOp_6", "macc-aca-opplugin")).fail();
                    iterator.remove();
                    continue;
                } else {
                    // 如果成本账簿变化，则需要查询新的当前期和期末、本位币；每一行都填写以下字段
                    if (costaccountNumber == null || !costaccountNumber.equals(costaccNumberExcl)) {
                        costaccountNumber = costaccNumberExcl;
                        // The cache only compares with the previous row's account, so accounts A,
                        // B, A trigger three lookups. The org is already fixed by the check above,
                        // so keying on the account number alone picks the right period.
                        currPeriodEndDate = getCurrPeriodEndDate(orgNumber, costaccountNumber);
                        result = QueryServiceHelper.queryOne("cal_bd_costaccount", "calpolicy.currency AS currency",
                                new QFilter[]{new QFilter("number", "=", costaccountNumber)});
                    }
                    // A missing period also covers an account that is not enabled for the org,
                    // because the lookup filters on enabled entries.
                    if (currPeriodEndDate == null) {
                        logger.log(billdata.getStartIndex(),
                                String.format(ResManager.loadKDString("成本账簿%s的当前期间未维护。",
                                        "TerminalWipMatCheckImportOp_7", "macc-aca-opplugin"),
                                        costaccountNumber)).fail();
                        iterator.remove();
                        continue;
                    }

                    // Reference fields are set as objects holding importprop id and the key value,
                    // the same shape used for the users and the currency below.
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("importprop", "id");
                    jsonObject.put("id", currPeriodEndDate.getLong("currentperiod")); // 当前会计期间
                    data.put("period", jsonObject);

                    data.put("bookdate", currPeriodEndDate.get("enddate")); // 期末日期
                    JSONObject userJsonObject = new JSONObject();
                    userJsonObject.put("importprop", "id");
                    userJsonObject.put("id", currUserId);
                    data.put("creator", userJsonObject); // 创建人
                    data.put("modifier", userJsonObject); // 修改人
                    String billstatus = data.getString("billstatus");
                    // Only bills imported with status C get an auditor and an audit date.
                    if ("C".equals(billstatus)) {
                        data.put("auditor", userJsonObject); // 审核人
                        data.put("auditdate", date); // 审核日期
                    }
                    data.put("createtime", date); // 创建日期
                    data.put("modifytime", date); // 修改日期

                    // This check runs after the other fields are written. A failing row is still
                    // removed, so those writes leave with it.
                    if (result == null || result.getLong("currency") == 0L) {
                        logger.log(billdata.getStartIndex(),
                                String.format(ResManager.loadKDString("成本账簿%s，未维护本位币。",
                                        "TerminalWipMatCheckImportOp_8", "macc-aca-opplugin"),
                                        costaccountNumber)).fail();
                        iterator.remove();
                        continue;
                    }
                    JSONObject currencyJsonObject = new JSONObject();
                    currencyJsonObject.put("importprop", "id");
                    currencyJsonObject.put("id", result.getLong("currency"));
                    data.put("currency", currencyJsonObject); // 币别
                }
                // Only rows that pass every check reach this point, and each of their entries is
                // stamped with the import source value.
                JSONArray entryentity = data.getJSONArray("entryentity");
                for (int i = 0; i < entryentity.size(); i++) {
                    JSONObject jsonObject = entryentity.getJSONObject(i);
                    jsonObject.put("source", TerminalWipMatEnum.SOURCE_IMPORT.getValue());
                }
            }
        }
    }

    /**
     * 判断用户是否有该核算组织编码的权限
     *
     * @return 没有权限返回true，有权限则返回false
     */
    private boolean checkOrgPermt(List<Long> permOrgIds, String number) {
        // At most one org id is fetched by number. Returns true when no org has this number, or
        // when the permitted list is non-empty and lacks that id. An empty permitted list lets any
        // existing org pass.
        List<Object> objects = QueryServiceHelper.queryPrimaryKeys("bos_org",
                new QFilter[]{new QFilter("number", "=", number)}, null, 1);
        // 查不到组织 或 查到了但无权限
        if (CadEmptyUtils.isEmpty(objects) || (!CadEmptyUtils.isEmpty(permOrgIds)
                && !permOrgIds.contains(objects.get(0)))) {
            return true;
        }
        return false;
    }

    /**
     * 获取期间当前期间期末日期
     */
    private DynamicObject getCurrPeriodEndDate(String orgNumber, String costAccountNumber) {
        // Reads the enabled system control entry of the org for this cost account. queryOne gives
        // one row with the current period id and its end date, or null when nothing matches, which
        // the caller reports as an unmaintained period.
        QFilter qfOrg = new QFilter("org.number", QCP.equals, orgNumber);
        QFilter qfCostAccount = new QFilter("entry.costaccount.number", QCP.equals, costAccountNumber);
        QFilter isInitFilter = new QFilter("entry.isenabled", QCP.equals, '1'); // 判断是否启用
        return QueryServiceHelper.queryOne("cal_sysctrlentity",
                "entry.currentperiod as currentperiod,entry.currentperiod.enddate enddate",
                new QFilter[]{qfOrg, qfCostAccount, isInitFilter});
    }

}
