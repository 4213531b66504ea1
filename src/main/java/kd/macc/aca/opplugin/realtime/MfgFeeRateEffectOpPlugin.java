/*
 * Puts manufacturing fee rate estimate bills into effect. A validator checks each bill, closes or
 * blocks any other effective bill with the same dimensions, and saves the new effect fields
 * itself. The dimensions are built in getQFilter and shared by getMaxExpDateBill and
 * existsEffectData. Which of the two is used depends on the org-level parameter read by
 * isEnableEffectByOrg. With it on, the latest-expiring effective bill is expired and superseded;
 * with it off, an existing effective bill makes the effect fail.
 */
package kd.macc.aca.opplugin.realtime;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.macc.cad.common.helper.SysParamHelper;
import kd.macc.cad.common.utils.DateUtils;

/**
 * 制造费用预估分配-生效插件
 */
public class MfgFeeRateEffectOpPlugin extends AbstractOperationServicePlugIn {

    /**
     * These fields are loaded because the validator and getQFilter read them, and the validator
     * writes effectdate, expdate and effectstatus back.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("billno");
        fieldKeys.add("org");
        fieldKeys.add("costaccount");
        fieldKeys.add("costcenter");
        fieldKeys.add("effectdate");
        fieldKeys.add("expdate");
        fieldKeys.add("effectstatus");
        fieldKeys.add("calctype");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] dataEntities = this.getDataEntities();
                for (ExtendedDataEntity entity : dataEntities) {
                    DynamicObject dataEntity = entity.getDataEntity();
                    // A missing effect date falls back to DateUtils' default. The expiry date is
                    // always replaced by the default, whatever the bill holds.
                    Date effectDate = dataEntity.getDate("effectdate");
                    if (effectDate == null) {
                        effectDate = DateUtils.getDefaultEffectDate();
                    }
                    Date expDate = DateUtils.getDeFaultExpDate();
                    String effectStatus = "E";
                    DynamicObject accountOrg = (DynamicObject) dataEntity.get("org");
                    DynamicObject costAccount = (DynamicObject) dataEntity.get("costaccount");
                    // Bills without an org or cost account are skipped with no error and are not
                    // updated. This also ensures getQFilter returns non-null filters for
                    // getMaxExpDateBill, which does not check for null.
                    if (accountOrg == null || costAccount == null) {
                        continue;
                    }
                    String status = dataEntity.getString("effectstatus");
                    // Only status A can take effect. Any other status gets a fatal error, and
                    // nothing is saved for that bill.
                    if (!"A".equals(status)) {
                        addFatalErrorMessage(entity, ResManager.loadKDString("生效失败，单据状态不为“未生效”。", "MfgFeeRateEffectOpPlugin_0", "macc-aca-opplugin", new Object[0]));
                    } else {
                        if (isEnableEffectByOrg(accountOrg.getLong("id"))) {
                            // 查询相同维度已生效的数据，将截止日期最大的单据截止日期改为当前日期并失效，
                            // 当前单据的生效日期取当前日期
                            DynamicObject maxExpDateBill = getMaxExpDateBill(dataEntity);
                            if (null != maxExpDateBill) {
                                Date nowDate = new Date();
                                // The chained assignment gives the old bill's expiry and the new
                                // bill's effect date the same current time, so the old period ends
                                // where the new one starts. Only this one bill is expired; other
                                // matches keep status E.
                                maxExpDateBill.set("expdate", effectDate = nowDate);
                                maxExpDateBill.set("effectstatus", "F");
                                SaveServiceHelper.update(maxExpDateBill);
                            }
                        }
                        // 是否存在同核算组织、成本账簿、成本中心、已生效、同计算类型的数据
                        else if (existsEffectData(dataEntity)) {
                            DynamicObject costCenter = dataEntity.getDynamicObject("costcenter");
                            StringBuilder sbTip = new StringBuilder();
                            sbTip.append(String.format(ResManager.loadKDString("核算组织“%1$s”与成本账簿“%2$s”下",
                                    "MfgFeeRateEffectOpPlugin_6", "macc-aca-opplugin", new Object[0]),
                                    accountOrg.getString("name"), costAccount.getString("name")));
                            if (costCenter != null) {
                                sbTip.append(String.format(ResManager.loadKDString("成本中心【%s】",
                                        "MfgFeeRateEffectOpPlugin_7", "macc-aca-opplugin", new Object[0]),
                                        costCenter.getString("name")));
                            }
                            String calcType = dataEntity.getString("calctype");
                            // Only F and R have display names; any other calctype leaves the name
                            // empty in the message.
                            String calcTypeName = "";
                            if ("F".equals(calcType)) {
                                calcTypeName = ResManager.loadKDString("按产量计算", "MfgFeeRateEffectOpPlugin_3", "macc-aca-opplugin", new Object[0]);
                            } else if ("R".equals(calcType)) {
                                calcTypeName = ResManager.loadKDString("按资源工时计算", "MfgFeeRateEffectOpPlugin_4", "macc-aca-opplugin", new Object[0]);
                            }
                            sbTip.append(String.format(ResManager.loadKDString("已存在【%s】的生效数据，当前单据不能生效。",
                                    "MfgFeeRateEffectOpPlugin_8", "macc-aca-opplugin", new Object[0]),
                                    calcTypeName));
                            addFatalErrorMessage(entity, sbTip.toString());
                            continue;
                        }

                        // Status E marks the bill effective. The validator stores these values
                        // directly through SaveServiceHelper rather than leaving them to the
                        // operation.
                        dataEntity.set("effectdate", effectDate);
                        dataEntity.set("expdate", expDate);
                        dataEntity.set("effectstatus", effectStatus);
                        SaveServiceHelper.update(dataEntity);
                    }
                }
            }
        });
    }

    //查询核算组织、成本账簿、成本中心、计算类型相同的已生效数据，返回截止日期最大的单据
    private DynamicObject getMaxExpDateBill(DynamicObject dataEntity) {
        QFilter[] qFilter = getQFilter(dataEntity);
        DynamicObject[] sourceDataArr = BusinessDataServiceHelper.load("aca_mfgplanfeerate",
                "id,effectdate,expdate,effectstatus",
                qFilter);
        DynamicObject maxExpDateBill = null;
        // Bills with a null expdate are ignored, and on equal dates the first loaded bill is kept,
        // since only a strictly later date replaces it. Example: for loaded expiries T1, null, T2
        // with T2 later than T1, the loop keeps T1, skips null, then switches to T2.
        for (DynamicObject source : sourceDataArr) {
            Date expDate = source.getDate("expdate");
            if (expDate != null) {
                if (null == maxExpDateBill) {
                    maxExpDateBill = source;
                } else {
                    Date maxExpDate = maxExpDateBill.getDate("expdate");
                    if (expDate.compareTo(maxExpDate) > 0) {
                        maxExpDateBill = source;
                    }
                }
            }
        }
        return maxExpDateBill;
    }

    private boolean existsEffectData(DynamicObject dataEntity) {
        QFilter[] filters = getQFilter(dataEntity);
        // Null comes back only when org or cost account is missing, and that is reported as no
        // existing data.
        if (filters == null) {
            return false;
        }
        return QueryServiceHelper.exists("aca_mfgplanfeerate", filters);
    }

    private QFilter[] getQFilter(DynamicObject dataEntity) {
        DynamicObject org = dataEntity.getDynamicObject("org");
        DynamicObject costAccount = dataEntity.getDynamicObject("costaccount");
        DynamicObject costCenter = dataEntity.getDynamicObject("costcenter");
        if (org == null || costAccount == null) {
            return null;
        }
        String calcType = dataEntity.getString("calctype");
        // Excluding the bill's own id stops it from matching itself. A missing cost center is
        // matched as 0L, so such a bill is compared only with bills whose costcenter equals 0.
        QFilter[] filters = new QFilter[]{
                new QFilter("id", "!=", dataEntity.getPkValue()),
                new QFilter("org", "=", org.getPkValue()),
                new QFilter("costaccount", "=", costAccount.getPkValue()),
                new QFilter("costcenter", "=", costCenter == null ? 0L: costCenter.getPkValue()),
                new QFilter("calctype", "=", calcType),
                new QFilter("effectstatus", "=", "E")
        };

        return filters;
    }

    /**
     * 判断是否按照核算组织生效
     */
    private boolean isEnableEffectByOrg(Long orgId) {
        // Reads the aca parameter for the aca_mfgplanfeerate entity at the given organization.
        return SysParamHelper.getEnableEffectByOrg(orgId, "aca", "aca_mfgplanfeerate");
    }
}
