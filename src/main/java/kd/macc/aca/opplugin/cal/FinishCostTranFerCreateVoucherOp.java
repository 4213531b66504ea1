/*
 * Registers FinishCostTranFerCreateVoucherValidator for the finish-cost transfer voucher operation
 * and lists the fields the validator reads, so they are loaded on the bills it receives.
 */
package kd.macc.aca.opplugin.cal;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

/**
 * 完工产品成本转出执行插件
 */
public class FinishCostTranFerCreateVoucherOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("org");
        fieldKeys.add("billno");
        fieldKeys.add("period");
        fieldKeys.add("costaccount");
        fieldKeys.add("sourcevoucher");
        fieldKeys.add("vouchernum");
        fieldKeys.add("sourcebill");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.getValidators().add(new FinishCostTranFerCreateVoucherValidator());
    }

}
