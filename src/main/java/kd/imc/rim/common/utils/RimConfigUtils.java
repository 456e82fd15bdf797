/*
 * Reads one key from the rim_config settings group through ImcConfigUtil.
 */
package kd.imc.rim.common.utils;

/**
 * 收票参数配置
 */
public class RimConfigUtils {
    public static final String CONFIG_GROUP = "rim_config";

    public static String getConfig(String key) {
        return ImcConfigUtil.getValue(CONFIG_GROUP).get(key);
    }
}
