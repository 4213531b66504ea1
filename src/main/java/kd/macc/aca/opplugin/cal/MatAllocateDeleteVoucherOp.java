/*
 * Prepares the delete-voucher operation on material allocation bills. It makes the loader fetch
 * the header and merge-entry fields that the validation reads, and registers a validator that can
 * block the deletion per bill.
 */
package kd.macc.aca.opplugin.cal;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class MatAllocateDeleteVoucherOp extends AbstractOperationServicePlugIn {
    private static final Log logger = LogFactory.getLog(MatAllocateDeleteVoucherOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("id");
        fieldKeys.add("org");
        fieldKeys.add("billno");
        fieldKeys.add("period");
        fieldKeys.add("costaccount");
        fieldKeys.add("vouchernum");
        fieldKeys.add("sourcebillid");

        // The merge entries and their material-use-collection entry ids are loaded so the
        // validator can trace merged bills back to their source bills.
        fieldKeys.add("srcmergeentry");
        fieldKeys.add("srcmergeentry.srcmermatcollid");
        fieldKeys.add("srcmergeentry.srcmerbizentryid");

    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.getValidators().add(new MatAllocateDeleteVoucherValidator());
    }
}
