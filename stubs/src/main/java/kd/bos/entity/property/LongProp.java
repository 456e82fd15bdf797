// Stand-in for the platform's long integer field property.
package kd.bos.entity.property;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class LongProp extends DynamicProperty {
    public LongProp(String name) {
        super(name);
    }

    @Override
    public Object convert(Object value) {
        if (value == null || value instanceof Long) {
            return value == null ? 0L : value;
        }
        if (value instanceof DynamicObject) {
            return convert(((DynamicObject) value).getPkValue());
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        String text = value.toString().trim();
        return text.isEmpty() ? 0L : new BigDecimal(text).longValue();
    }

    @Override
    public Object getDefaultValue() {
        return 0L;
    }
}
