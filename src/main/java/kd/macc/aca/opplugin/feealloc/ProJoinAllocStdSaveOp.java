/*
 * Configures the shared CommonEfOpPlugin for bill "aca_projoinallocstd" and registers
 * ProJoinAllocStdSaveOpValidator for the save operation. The overrides give the base class the
 * header, "allocentry" and "productsubentry" keys and the field sets it compares at each level.
 */
package kd.macc.aca.opplugin.feealloc;

import com.google.common.collect.Sets;

import java.util.HashSet;
import java.util.Set;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.macc.aca.opplugin.effect.CommonEfOpPlugin;
import kd.macc.cad.common.helper.EntityPropertyHelper;

public class ProJoinAllocStdSaveOp extends CommonEfOpPlugin {
    /**
     * Only delegates to the base class; the extra fields come from getAddFieldKeys().
     */
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
    }

    protected Set<String> getHeaderDiffList() {
        return Sets.newHashSet(this.getBillNoKey(), this.getOrgKey(), "costaccount");
    }

    protected Set<String> getEntryDiffList() {
        return Sets.newHashSet("costcenter", "costagent");
    }

    protected String getEntryEntityKey() {
        return "allocentry";
    }

    protected String getBillNoKey() {
        return "billno";
    }

    protected String getOrgKey() {
        return "org";
    }

    protected String getBillEntityId() {
        return "aca_projoinallocstd";
    }

    protected Set<String> getSubEntryDiffList() {
        return Sets.newHashSet("subelement", "costagentdetail");
    }

    protected String getSubEntryEntityKey() {
        return "productsubentry";
    }

    /**
     * Union of header, entry and son-entry properties of the bill, so every field at all three
     * levels is included.
     */
    protected Set<String> getAddFieldKeys() {
        HashSet<String> fieldKeys = new HashSet<>();
        Set<String> headerPropertys = EntityPropertyHelper.getPropertys("aca_projoinallocstd");
        Set<String> entryPropertys = EntityPropertyHelper.getEntryPropertys("aca_projoinallocstd", "allocentry", "productsubentry");
        Set<String> sonEntryPropertys = EntityPropertyHelper.getSonEntryPropertys("aca_projoinallocstd", "allocentry", "productsubentry");
        fieldKeys.addAll(headerPropertys);
        fieldKeys.addAll(entryPropertys);
        fieldKeys.addAll(sonEntryPropertys);
        return fieldKeys;
    }

    /**
     * Every save then runs the duplicate and fixed-value checks on each bill.
     */
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.getValidators().add(new ProJoinAllocStdSaveOpValidator());
    }
}
