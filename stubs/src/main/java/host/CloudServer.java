// Stand-in for the outside servers: the invoice cloud API and the main tenant's open API, on one loopback HTTP server.
package host;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.Supplier;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.utils.FileUtils;

/**
 * Answers what the project's own clients send, computed from the request and the server's JSON data file.
 * Cloud API: POST or GET /aws/KEY. Main tenant: POST /kapi/oauth/token and /kapi/openapi.
 */
public class CloudServer {
    /** The tenant id under which the main tenant's data ("tenant" in the data file) is stored. */
    public static final String MAIN_TENANT = "main";
    private final HttpServer server;
    private final JSONObject data;

    private CloudServer(int port, JSONObject data) throws IOException {
        this.data = data;
        if (data.getJSONObject("tenant") != null) {
            runAs(null, null, () -> {
                Runner.load(data.getJSONObject("tenant"));
                return null;
            });
        }
        this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts on the port (0: a free one) with the data of the file. */
    public static CloudServer start(int port, Path dataFile) throws IOException {
        return new CloudServer(port, JSON.parseObject(new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8)));
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: java host.CloudServer PORT DATAFILE");
            System.exit(2);
        }
        CloudServer server = start(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("cloud stand-in on " + server.getUrl());
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The base URL, ending with "/". */
    public String getUrl() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    public JSONObject getData() {
        return data;
    }

    public void stop() {
        server.stop(0);
    }

    /** Runs the work in the main tenant, as the user and org of these numbers there (null: the defaults). */
    <T> T runAs(String userNumber, String orgNumber, Supplier<T> work) {
        RequestContext context = new RequestContext();
        context.setTenantId(MAIN_TENANT);
        RequestContext.setThreadContext(context);
        try {
            if (userNumber != null) {
                DynamicObject user = QueryServiceHelper.queryOne("bos_user", "id", new QFilter("number", "=", userNumber).toArray());
                context.setUserId(user == null ? "0" : user.getString("id"));
            }
            if (orgNumber != null) {
                DynamicObject org = QueryServiceHelper.queryOne("bos_org", "id", new QFilter("number", "=", orgNumber).toArray());
                context.setOrgId(org == null ? 0L : org.getLong("id"));
            }
            return work.get();
        } finally {
            RequestContext.setThreadContext(null);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        Object answer;
        try (InputStream in = exchange.getRequestBody()) {
            String text = new String(FileUtils.readAll(in), StandardCharsets.UTF_8);
            JSONObject body = text.trim().isEmpty() ? new JSONObject() : JSON.parseObject(text);
            String query = exchange.getRequestURI().getRawQuery();
            for (String pair : query == null ? new String[0] : query.split("&")) {
                String[] kv = pair.split("=", 2);
                body.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
            answer = answer(exchange.getRequestURI().getPath(), body);
        } catch (RuntimeException e) {
            answer = result("9999", String.valueOf(e), null);
        }
        byte[] bytes = answer instanceof byte[] ? (byte[]) answer : JSON.toJSONString(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", answer instanceof byte[] ? "application/octet-stream" : "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(answer == null ? 404 : 200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Object answer(String path, JSONObject body) {
        switch (path) {
            case "/aws/get_user_key":
                return userKey(body);
            case "/aws/get_qrcode":
                return qrcode(body);
            case "/aws/poll":
                return poll(body);
            case "/aws/sync_expense_info":
                return syncExpenseInfo(body);
            case "/aws/download_file":
                return downloadFile(body);
            case "/aws/applyInvoiceFile":
                return applyInvoiceFile(body);
            case "/aws/recordedCommit":
                return recordedCommit(body);
            case "/kapi/oauth/token":
                return token(body);
            case "/kapi/openapi":
                return openApi(body);
            default:
                return result("9404", "unknown path " + path, null);
        }
    }

    static JSONObject result(String errcode, String description, Object resultData) {
        JSONObject result = new JSONObject();
        result.put("errcode", errcode);
        result.put("description", description);
        result.put("data", resultData);
        return result;
    }

    private Object userKey(JSONObject body) {
        return result("9501", "not served yet", null);
    }

    private Object qrcode(JSONObject body) {
        return result("9501", "not served yet", null);
    }

    private Object poll(JSONObject body) {
        return result("9501", "not served yet", null);
    }

    private Object syncExpenseInfo(JSONObject body) {
        return result("9501", "not served yet", null);
    }

    private Object downloadFile(JSONObject body) {
        return result("9501", "not served yet", null);
    }

    private Object applyInvoiceFile(JSONObject body) {
        return result("9501", "not served yet", null);
    }

    private Object recordedCommit(JSONObject body) {
        return result("9501", "not served yet", null);
    }

    private Object token(JSONObject body) {
        return result("9501", "not served yet", null);
    }

    private Object openApi(JSONObject body) {
        return result("9501", "not served yet", null);
    }

    private Object eventCode(JSONObject params) {
        return result("9501", "not served yet", null);
    }
}
