/*
 * Operation plugin that asks for the listed header, allocation-row and subelement-detail fields to
 * be loaded for the operation, then registers ProAllocStdSaveOpValidator to check the entities.
 */
package kd.macc.aca.opplugin.feealloc;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

public class ProAllocStdSaveOp extends AbstractOperationServicePlugIn {
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Dotted keys reach fields inside nested entries; a field that validation reads should be
        // listed here so that it is loaded.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("org");
        fieldKeys.add("costaccount");
        fieldKeys.add("allocentry");
        fieldKeys.add("processsettings");
        fieldKeys.add("costcenter");
        fieldKeys.add("oproperation");
        fieldKeys.add("oprdescription");
        fieldKeys.add("workstation");
        fieldKeys.add("costdriver");
        fieldKeys.add("calmethod");
        fieldKeys.add("allocentry.productsubentry");
        fieldKeys.add("allocentry.productsubentry.costdriverdetail");
        fieldKeys.add("allocentry.productsubentry.subelement");
    }

    public void onAddValidators(AddValidatorsEventArgs e) {
        e.getValidators().add(new ProAllocStdSaveOpValidator());
    }
}
