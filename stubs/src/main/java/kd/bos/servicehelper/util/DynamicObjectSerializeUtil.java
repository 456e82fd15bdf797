// Stand-in for the platform's data object serializer: a JSON array of the objects' values.
package kd.bos.servicehelper.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;

public class DynamicObjectSerializeUtil {

    public static String serialize(Object[] objs, DynamicObjectType type) {
        // The type argument is ignored in this stub, which hands the objects to fastjson as they
        // are, whereas the platform serializes them by the entity's metadata.
        return JSON.toJSONString(objs);
    }

    public static DynamicObject[] deserialize(String text, DynamicObjectType type) {
        JSONArray array = JSON.parseArray(text);
        if (array == null) {
            return new DynamicObject[0];
        }
        DynamicObject[] objs = new DynamicObject[array.size()];
        for (int i = 0; i < objs.length; i++) {
            objs[i] = toObject(array.getJSONObject(i), type);
        }
        return objs;
    }

    private static DynamicObject toObject(JSONObject json, DynamicObjectType type) {
        DynamicObject obj = new DynamicObject(type);
        for (String key : json.keySet()) {
            if (type.getProperty(key) instanceof EntryProp) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(key);
                JSONArray items = json.getJSONArray(key);
                for (int i = 0; items != null && i < items.size(); i++) {
                    rows.add(toObject(items.getJSONObject(i), rows.getDynamicObjectType()));
                }
            } else if (type.getProperty(key) != null) {
                obj.set(key, json.get(key));
            }
        }
        return obj;
    }
}
