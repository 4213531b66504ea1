// Stand-in for the host platform: a reference (basedata) field; its value is a DynamicObject or a bare Long id.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;

public class BasedataProp extends FieldProp {

    public BasedataProp(String name, String baseEntityId) {
        super(name, baseEntityId);
    }

    /** The referenced entity's name. */
    public String getBaseEntityId() {
        return getTypeName();
    }

    @Override
    public Class<?> getPropertyType() {
        return DynamicObject.class;
    }
}
