// Stand-in for the platform's dynamic property: a text field unless a subclass says otherwise.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {
    private final String name;

    public DynamicProperty(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    /** Converts a value to the field's type. */
    public Object convert(Object value) {
        return value == null ? null : value.toString();
    }

    /** The value a new object holds. */
    public Object getDefaultValue() {
        return "";
    }
}
