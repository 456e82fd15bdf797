/*
 * Small HTTP client that posts a JSON string with HttpURLConnection and parses the reply with
 * fastjson; getUrl builds endpoint addresses from the url key of the rim_aws config group.
 * MultiTenantService sends every main-tenant call through postAppJson.
 */
package kd.imc.rim.common.utils;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * 发票云接口客户端，地址取参数配置 rim_aws.url
 */
public class AwsFpyService {
    public static final String CONFIG_GROUP = "rim_aws";

    public static AwsFpyService newInstance() {
        return new AwsFpyService();
    }

    public String getUrl(String key) {
        // The key is appended directly, so the configured url must carry any separator; a missing
        // url gives "null" plus the key.
        return ImcConfigUtil.getValue(CONFIG_GROUP).get("url") + key;
    }

    /**
     * 以JSON提交，返回接口的JSON结果
     */
    public JSONObject postAppJson(String url, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        // Waits up to 10 seconds to connect and 60 seconds for each read.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(60000);
        connection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
        // The body is sent in UTF-8 and the stream is closed before the response code is read.
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        int status = connection.getResponseCode();
        // Codes below 400 read the normal stream, others the error stream, which may be null, in
        // which case the text is empty.
        try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            String text = in == null ? "" : new String(FileUtils.readAll(in), StandardCharsets.UTF_8);
            if (status >= 400) {
                // HTTP errors become IOException carrying the status and response text, e.g. "HTTP
                // 500 ...".
                throw new IOException("HTTP " + status + " " + text);
            }
            return JSONObject.parseObject(text);
        } finally {
            // The connection is released whether parsing succeeds or throws.
            connection.disconnect();
        }
    }
}
