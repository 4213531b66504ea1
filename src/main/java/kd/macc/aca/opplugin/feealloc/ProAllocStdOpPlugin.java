/*
 * Operation plugin for product allocation standard bills (aca_proallocstd), built on
 * CommonEfOpPlugin. Its overrides give the base class the entity id, bill number and org keys, the
 * entry key allocentry and sub-entry key productsubentry, and the header, entry and sub-entry
 * field sets behind its diff hooks. getAddFieldKeys collects every header, entry and sub-entry
 * property of the entity. Before the transaction, after the base class runs, it clears each
 * entry's process fields that processsettings does not select.
 */
package kd.macc.aca.opplugin.feealloc;

import com.google.common.collect.Sets;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.macc.aca.opplugin.effect.CommonEfOpPlugin;
import kd.macc.cad.common.helper.EntityPropertyHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 产品分配标准操作插件
 * 
 */
public class ProAllocStdOpPlugin extends CommonEfOpPlugin {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
    }

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // The validator is added after those registered by the base class.
        e.getValidators().add(new ProAllocStdOpValidator());
	}


    @Override
    protected Set<String> getHeaderDiffList() {
        // Header-level set: bill number, org and cost account.
        return Sets.newHashSet(
                this.getBillNoKey(),
                this.getOrgKey(), 
                "costaccount");
    }

    @Override
    protected Set<String> getEntryDiffList() {
        // Entry-level set, read from allocentry rows.
        return Sets.newHashSet("costcenter", "costdriver");
    }
    
    @Override
    protected String getEntryEntityKey() {
        return "allocentry";
    }

    @Override
    protected String getBillNoKey() {
        return "billno";
    }

    @Override
    protected String getOrgKey() {
        return "org";
    }

    @Override
    protected String getBillEntityId() {
        return "aca_proallocstd";
    }

    @Override
    protected Set<String> getSubEntryDiffList() {
        return Sets.newHashSet("subelement", "costdriverdetail");
    }

    @Override
    protected String getSubEntryEntityKey() {
        return "productsubentry";
    }

    @Override
    protected Set<String> getAddFieldKeys() {
        Set<String> fieldKeys = new HashSet<>();
        // All three property sets come from the same entity and entry keys; because they are
        // merged into a HashSet, a key that appears more than once is kept only once.
        Set<String> headerPropertys = EntityPropertyHelper.getPropertys("aca_proallocstd");
        Set<String> entryPropertys = EntityPropertyHelper.getEntryPropertys("aca_proallocstd", "allocentry","productsubentry");
        Set<String> sonEntryPropertys = EntityPropertyHelper.getSonEntryPropertys("aca_proallocstd", "allocentry","productsubentry");
        fieldKeys.addAll(headerPropertys);
        fieldKeys.addAll(entryPropertys);
        fieldKeys.addAll(sonEntryPropertys);
        return fieldKeys;
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        //判断实体是否存在工序属性
        if(dataEntities.length > 0){
            MainEntityType entityType = MetadataServiceHelper.getDataEntityType(dataEntities[0].getDataEntityType().getName());
            if(entityType.findProperty("processsettings") == null){
                return;
            }
        }
        //处理工序相关字段
        for (DynamicObject dataEntity : dataEntities) {
            String processsettings = dataEntity.getString("processsettings");
            boolean oproperation = false;
            boolean workstation = false;
            boolean oprdescription = false;
            // At most one flag becomes true. Any other value, including null, leaves all three
            // false, so all three fields get cleared. For example, WORKSTATION keeps workstation
            // and clears oproperation and oprdescription.
            if("OPROPERATION".equals(processsettings)){
                oproperation = true;
            }else if("WORKSTATION".equals(processsettings)){
                workstation = true;
            }else if("OPRDESCRIPTION".equals(processsettings)){
                oprdescription = true;
            }
            for (DynamicObject entry : dataEntity.getDynamicObjectCollection("allocentry")) {
                if(!oproperation && entry.getDynamicObject("oproperation") != null){
                    entry.set("oproperation",null);
                }
                if(!workstation && entry.getDynamicObject("workstation") != null){
                    entry.set("workstation",null);
                }
                // oprdescription is text, so it is reset to an empty string instead of null, and
                // only when it is not already empty.
                if(!oprdescription && StringUtils.isNotEmpty(entry.getString("oprdescription"))){
                    entry.set("oprdescription","");
                }
            }

        }

    }

}
