// Stand-in for the platform's base data field property: the value is the referenced entity's object.
package kd.bos.entity.property;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BasedataProp extends DynamicProperty {
    private final String baseEntityId;

    public BasedataProp(String name, String baseEntityId) {
        super(name);
        this.baseEntityId = baseEntityId;
    }

    @Override
    public Object convert(Object value) {
        if (value == null || value instanceof DynamicObject) {
            return value;
        }
        if (value instanceof Map) {
            DynamicObject obj = new DynamicObject(EntityMetadataCache.getDataEntityType(baseEntityId));
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                if (obj.getDynamicObjectType().getProperty(entry.getKey().toString()) != null) {
                    obj.set(entry.getKey().toString(), entry.getValue());
                }
            }
            return obj;
        }
        Long id = (Long) new LongProp("id").convert(value);
        if (id == 0L) {
            return null;
        }
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(id, baseEntityId);
        if (obj == null) {
            obj = new DynamicObject(EntityMetadataCache.getDataEntityType(baseEntityId));
            obj.set("id", id);
        }
        return obj;
    }

    @Override
    public Object getDefaultValue() {
        return null;
    }
}
