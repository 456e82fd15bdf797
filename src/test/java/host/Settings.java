package host;

import com.alibaba.fastjson.JSONObject;

/**
 * Test helper: stores settings as imc_config rows, as a runner's data file would.
 */
public final class Settings {

    private Settings() {
    }

    public static void put(String group, String key, String value) {
        JSONObject row = new JSONObject();
        row.put("config_group", group);
        row.put("config_key", key);
        row.put("config_value", value);
        // Each call loads a one-row imc_config table built from the three values.
        Runner.load(JSONObject.parseObject("{\"imc_config\": [" + row.toJSONString() + "]}"));
    }

    /** Multi-tenant mode on, with the main tenant at baseUrl. */
    public static void mainTenant(String baseUrl, String clientSecret) {
        // "1" turns multi-tenant mode on. The client id is fixed; only the secret varies between
        // tests.
        put("rim_multitenant", "enable", "1");
        put("rim_multitenant", "base_url", baseUrl);
        put("rim_multitenant", "client_id", "mt-client");
        put("rim_multitenant", "client_secret", clientSecret);
    }
}
