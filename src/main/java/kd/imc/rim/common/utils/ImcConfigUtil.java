/*
 * Reads all key and value pairs of one config group from imc_config into a new map on every call.
 */
package kd.imc.rim.common.utils;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 参数配置（imc_config），按分组取值
 */
public class ImcConfigUtil {

    public static Map<String, String> getValue(String group) {
        // A fresh map per call, so callers may change it; an unknown group gives an empty map.
        Map<String, String> values = new HashMap<>(8);
        for (DynamicObject config : QueryServiceHelper.query("imc_config", "config_key,config_value",
                new QFilter("config_group", "=", group).toArray())) {
            // If a key appears twice in the group, the last row read wins.
            values.put(config.getString("config_key"), config.getString("config_value"));
        }
        return values;
    }
}
