/*
 * Registers MatAllocateCreateVoucherValidator for the material allocation voucher operation and
 * lists the header and srcmergeentry fields the validator reads, so they are loaded on the bills
 * it receives.
 */
package kd.macc.aca.opplugin.cal;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

/**
 * 材料分配生成凭证
 */
public class MatAllocateCreateVoucherOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("id");
        fieldKeys.add("org");
        fieldKeys.add("billno");
        fieldKeys.add("period");
        fieldKeys.add("costaccount");
        fieldKeys.add("vouchernum");
        fieldKeys.add("allocstatus");
        fieldKeys.add("sourcebillid");

        // The merge entry id and its material collection entry id let the validator trace merged
        // bills back to their business bills.
        fieldKeys.add("srcmergeentry");
        fieldKeys.add("srcmergeentry.srcmermatcollid");
        fieldKeys.add("srcmergeentry.srcmerbizentryid");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.getValidators().add(new MatAllocateCreateVoucherValidator());
    }

}
