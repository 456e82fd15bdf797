// Stand-in for the platform's query service: flat rows of the named fields; a base data field gives its id.
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.LongProp;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return query(entityName, selectFields, filters, orderBys, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys, int top) {
        DynamicObjectType source = EntityMetadataCache.getDataEntityType(entityName);
        DynamicObjectType flat = new DynamicObjectType(entityName);
        String[] fields = selectFields.split(",");
        for (int i = 0; i < fields.length; i++) {
            fields[i] = fields[i].trim();
            // Only plain field names of the entity itself are accepted here, and a dotted path to
            // a base data field's sub-field throws, whereas the platform's query accepts such
            // paths.
            DynamicProperty property = source.getProperty(fields[i]);
            if (property == null) {
                throw new IllegalArgumentException(entityName + " has no field " + fields[i]);
            }
            flat.addProperty(property instanceof BasedataProp ? new LongProp(fields[i]) : property);
        }
        DynamicObjectCollection result = new DynamicObjectCollection(flat);
        List<DynamicObject> rows = DataStore.find(entityName, filters, orderBys, top);
        for (DynamicObject row : rows) {
            DynamicObject item = new DynamicObject(flat);
            for (String field : fields) {
                item.set(field, row.get(field));
            }
            result.add(item);
        }
        return result;
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }
}
