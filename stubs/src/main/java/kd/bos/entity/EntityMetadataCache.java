// Stand-in for the platform's metadata cache: builds entity types from src/main/resources/metadata.json.
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LongProp;

public class EntityMetadataCache {
    private static JSONObject metadata;
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    /** The whole metadata file: {"entities": {...}, "forms": {...}}. */
    public static synchronized JSONObject metadata() {
        if (metadata == null) {
            try (InputStream in = EntityMetadataCache.class.getResourceAsStream("/metadata.json")) {
                byte[] bytes = new byte[in.available()];
                int read = 0;
                while (read < bytes.length) {
                    read += in.read(bytes, read, bytes.length - read);
                }
                metadata = JSON.parseObject(new String(bytes, StandardCharsets.UTF_8), Feature.OrderedField);
            } catch (IOException e) {
                throw new IllegalStateException("metadata.json cannot be read", e);
            }
        }
        return metadata;
    }

    /** The type of an entity, or the model type of a form. */
    public static MainEntityType getDataEntityType(String name) {
        return TYPES.computeIfAbsent(name, key -> {
            JSONObject def = metadata().getJSONObject("entities").getJSONObject(key);
            if (def == null) {
                def = metadata().getJSONObject("forms").getJSONObject(key);
            }
            if (def == null) {
                throw new IllegalArgumentException("no metadata for " + key);
            }
            MainEntityType type = new MainEntityType(key, def.getString("caption"));
            fill(type, def.getJSONObject("fields"));
            JSONObject entries = def.getJSONObject("entries");
            if (entries != null) {
                for (String entry : entries.keySet()) {
                    DynamicObjectType itemType = new DynamicObjectType(entry);
                    fill(itemType, entries.getJSONObject(entry));
                    type.addProperty(new EntryProp(entry, itemType));
                }
            }
            return type;
        });
    }

    private static void fill(DynamicObjectType type, JSONObject fields) {
        type.addProperty(new LongProp("id"));
        if (fields == null) {
            return;
        }
        for (String field : fields.keySet()) {
            String kind = fields.getString(field);
            DynamicProperty property;
            if ("date".equals(kind)) {
                property = new DateTimeProp(field);
            } else if ("decimal".equals(kind)) {
                property = new DecimalProp(field);
            } else if ("long".equals(kind)) {
                property = new LongProp(field);
            } else if (kind.startsWith("basedata:")) {
                property = new BasedataProp(field, kind.substring("basedata:".length()));
            } else {
                property = new DynamicProperty(field);
            }
            type.addProperty(property);
        }
    }
}
