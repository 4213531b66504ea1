/*
 * Hooks the save operation of aca_subelementandmat records: it widens the loaded fields to every
 * header and entryentity property, then registers the uniqueness validator followed by the
 * material-type validator.
 */
package kd.macc.aca.opplugin.subeleandmat;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.macc.cad.common.helper.EntityPropertyHelper;

public class SubElementAndMatSaveOpPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.addAll(EntityPropertyHelper.getPropertys("aca_subelementandmat"));
        // The validators read entry fields such as material and materialgroup, so entry properties
        // are added alongside the header ones.
        fieldKeys.addAll(EntityPropertyHelper.getEntryPropertys("aca_subelementandmat", "entryentity"));
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.getValidators().add(new SubElementAndMatUniqueValidator());
        e.getValidators().add(new SubElementAndMatTypeValidator());
    }
}
