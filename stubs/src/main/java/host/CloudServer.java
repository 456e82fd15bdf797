// Stand-in for the outside servers: the invoice cloud API and the main tenant's open API, on one loopback HTTP server.
package host;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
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

import javax.imageio.ImageIO;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.query.AttachSaveService;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;
import kd.imc.rim.common.multitenant.helper.RimAttachListHelper;
import kd.imc.rim.common.multitenant.helper.RimInvoiceHelper;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.UUID;
import kd.imc.rim.common.utils.MD5;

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

    /**
     * The data file's "fpzs" section: "clients" maps client ids to secrets. A userKey is issued for the linkKey when
     * sign = md5(client_id + client_secret + timestamp), and kept under "userKeys" (userKey: linkKey).
     */
    private Object userKey(JSONObject body) {
        if (!signed(body)) {
            return result("1001", "sign not valid for client " + body.getString("client_id"), null);
        }
        String userKey = MD5.md5Hex(body.getString("client_id") + body.getString("linkKey") + body.getString("timestamp"));
        section("fpzs", "userKeys").put(userKey, body.getString("linkKey"));
        JSONObject answer = new JSONObject();
        answer.put("userKey", userKey);
        return result(ResultContant.SUCCESS, "success", answer);
    }

    /** The part of a data file section, created empty when missing. */
    private JSONObject section(String area, String part) {
        JSONObject section = data.getJSONObject(area);
        if (section == null) {
            section = new JSONObject();
            data.put(area, section);
        }
        if (section.getJSONObject(part) == null) {
            section.put(part, new JSONObject());
        }
        return section.getJSONObject(part);
    }

    private boolean signed(JSONObject body) {
        String secret = section("fpzs", "clients").getString(body.getString("client_id"));
        return secret != null && MD5.md5Hex(body.getString("client_id") + secret + body.getString("timestamp")).equals(body.getString("sign"));
    }

    /** A PNG QR image of the scan link for the linkKey, when the userKey was issued for that linkKey. */
    private Object qrcode(JSONObject body) {
        String linkKey = body.getString("linkKey");
        if (linkKey == null || !linkKey.equals(section("fpzs", "userKeys").getString(body.getString("userKey")))) {
            return result("1002", "userKey not issued for linkKey " + linkKey, null);
        }
        String link = getUrl() + "aws/scan?linkKey=" + linkKey + "&socketVersion=" + body.getString("socketVersion")
                + "&userKey=" + body.getString("userKey");
        try {
            BitMatrix matrix = new QRCodeWriter().encode(link, BarcodeFormat.QR_CODE, 200, 200);
            BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_INT_RGB);
            for (int x = 0; x < matrix.getWidth(); x++) {
                for (int y = 0; y < matrix.getHeight(); y++) {
                    image.setRGB(x, y, matrix.get(x, y) ? 0 : 0xFFFFFF);
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "png", out);
            return out.toByteArray();
        } catch (WriterException | IOException e) {
            return result("9999", String.valueOf(e), null);
        }
    }

    /** The scan message the "fpzs" "scans" section holds for the channel, answered once (data null when none). */
    private Object poll(JSONObject body) {
        if (!signed(body)) {
            return result("1001", "sign not valid for client " + body.getString("client_id"), null);
        }
        return result(ResultContant.SUCCESS, "success", section("fpzs", "scans").remove(body.getString("channel")));
    }

    /**
     * Data section "hisSync": {"clients": [clientId], "expenses": {expenseId: {expenseNum, entityId, serialNos}},
     * "invoices": [{serialNo, invoiceType, ..., file}]}: the invoices of the expense (unknown: 9996) or of the serials.
     */
    private Object syncExpenseInfo(JSONObject body) {
        JSONObject his = data.getJSONObject("hisSync");
        if (!his.getJSONArray("clients").contains(body.getString("clientId"))) {
            return result("1001", "unknown client " + body.getString("clientId"), null);
        }
        String expenseId = body.getString("expenseId");
        JSONArray serials = body.getJSONArray("serialNos");
        if (expenseId != null) {
            JSONObject expense = his.getJSONObject("expenses").getJSONObject(expenseId);
            if (expense == null) {
                return result("9996", "expense " + expenseId + " not found", null);
            }
            serials = expense.getJSONArray("serialNos");
        }
        JSONArray invoices = new JSONArray();
        for (Object item : his.getJSONArray("invoices")) {
            JSONObject invoice = ((JSONObject) item).clone();
            String serialNo = invoice.getString("serialNo");
            if (serials == null || !serials.contains(serialNo)) {
                continue;
            }
            for (String id : his.getJSONObject("expenses").keySet()) {
                JSONObject expense = his.getJSONObject("expenses").getJSONObject(id);
                if ((expenseId == null || expenseId.equals(id)) && expense.getJSONArray("serialNos").contains(serialNo)) {
                    invoice.put("expenseId", id);
                    invoice.put("expenseNum", expense.getString("expenseNum"));
                    invoice.put("entityId", expense.getString("entityId"));
                }
            }
            if (invoice.remove("file") != null) {
                invoice.put("downloadUrl", getUrl() + "aws/download_file?serialNo=" + serialNo);
            }
            invoices.add(invoice);
        }
        return result(ResultContant.SUCCESS, "success", invoices);
    }

    /** The file text of the history-sync invoice of that serial number; none: 404. */
    private Object downloadFile(JSONObject body) {
        for (Object item : data.getJSONObject("hisSync").getJSONArray("invoices")) {
            JSONObject invoice = (JSONObject) item;
            if (invoice.getString("file") != null && invoice.getString("serialNo").equals(body.getString("serialNo"))) {
                return invoice.getString("file").getBytes(StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    /** Data section "taxFile": {"accounts": {taxNo: eaccount}}; a known account gets a batch number. */
    private Object applyInvoiceFile(JSONObject body) {
        String taxNo = body.getString("taxNo");
        if (taxNo == null || taxNo.isEmpty() || body.getJSONArray("invoices") == null || body.getJSONArray("invoices").isEmpty()) {
            return result(ErrorType.PARAM_NULL.getCode(), ErrorType.PARAM_NULL.getDescription(), null);
        }
        JSONObject section = data.getJSONObject("taxFile");
        JSONObject accounts = section == null ? null : section.getJSONObject("accounts");
        String eaccount = body.getString("eaccount");
        if (accounts == null || eaccount == null || !eaccount.equals(accounts.getString(taxNo))) {
            return result(ErrorType.NEED_LOGIN.getCode(), ErrorType.NEED_LOGIN.getDescription(), null);
        }
        JSONObject batch = new JSONObject();
        batch.put("batchNo", UUID.getBatchNo("TF"));
        return result(ResultContant.SUCCESS, "", batch);
    }

    /**
     * Recording of invoices for a tax no: the data file's "recorded" section maps each tax no to its e-account
     * and the invoice numbers the tax service holds. An unknown e-account needs a login; invoices not held are refused.
     */
    private Object recordedCommit(JSONObject body) {
        JSONObject accounts = data.getJSONObject("recorded");
        JSONObject account = accounts == null ? null : accounts.getJSONObject(body.getString("taxNo"));
        if (account == null || !account.getString("eaccount").equals(body.getString("eaccount"))) {
            return result(ErrorType.NEED_LOGIN.getCode(), ErrorType.NEED_LOGIN.getDescription(), null);
        }
        StringBuilder numbers = new StringBuilder();
        StringBuilder missing = new StringBuilder();
        for (Object item : body.getJSONArray("invoices")) {
            String invoiceNo = ((JSONObject) item).getString("invoiceNo");
            numbers.append(invoiceNo).append(',');
            if (!account.getJSONArray("invoices").contains(invoiceNo)) {
                missing.append(invoiceNo).append(' ');
            }
        }
        JSONObject batch = new JSONObject();
        batch.put("batchNo", "RC" + MD5.md5Hex(body.getString("taxNo") + body.getString("nextEntryMarkStatus") + numbers).substring(0, 16));
        return missing.length() > 0 ? result("1003", "not held by the tax service: " + missing.toString().trim(), batch)
                : result(ResultContant.SUCCESS, "accepted", batch);
    }

    /** The data file's "openapi" section: "clients" maps client ids to secrets; issued tokens are kept under "tokens". */
    private Object token(JSONObject body) {
        String secret = section("openapi", "clients").getString(body.getString("client_id"));
        if (secret == null || !secret.equals(body.getString("client_secret"))) {
            return result("9401", "client_id or client_secret not valid", null);
        }
        String token = UUID.randomUUID();
        section("openapi", "tokens").put(token, body.getString("client_id"));
        JSONObject answer = new JSONObject();
        answer.put("access_token", token);
        return result(ResultContant.SUCCESS, "success", answer);
    }

    /**
     * The main tenant's open API, run as the caller's user and org found by their numbers; lists are answered serialized.
     * The caller's local ids (operate_user_id, orgId) mean nothing here and are dropped.
     */
    private Object openApi(JSONObject body) {
        if (!section("openapi", "tokens").containsKey(body.getString("access_token"))) {
            return result("9401", "access_token not valid", null);
        }
        String call = body.getString("service") + "." + body.getString("method");
        if ("FpzsServiceOpenApiImpl.eventCode".equals(call)) {
            return eventCode(body);
        }
        JSONObject params = body.getJSONObject("params") == null ? new JSONObject() : body.getJSONObject("params");
        params.remove("operate_user_id");
        params.remove("orgId");
        Long id = params.getLong("primaryKeyValue");
        return runAs(body.getString("userNumber"), body.getString("orgNumber"), () -> {
            switch (call) {
                case "RimInvoiceListServiceOpenApiImpl.queryFpzsInvoiceList":
                    return serialized(RimInvoiceHelper.getRimInvoiceList("rim_invoice", params), "rim_invoice");
                case "RimInvoiceListServiceOpenApiImpl.queryInvoiceDetail":
                    DynamicObject invoice = BusinessDataServiceHelper.loadSingle(params.get("invoiceId"), "rim_invoice");
                    return serialized(invoice == null ? new DynamicObject[0] : new DynamicObject[]{invoice}, "rim_invoice");
                case "RimInvoiceListServiceOpenApiImpl.deleteRelation":
                    new InvoiceSaveService().deleteRelation(id, RequestContext.get().getCurrUserId(), 0L);
                    return result(ResultContant.SUCCESS, "success", null);
                case "RimAttachListServiceOpenApiImpl.queryFpzsAttachList":
                    return serialized(RimAttachListHelper.getRimAttachList("rim_attach", params), "rim_attach");
                case "RimAttachListServiceOpenApiImpl.deleteAttach":
                    AttachSaveService.deleteAttach(id);
                    return result(ResultContant.SUCCESS, "success", null);
                default:
                    return result("9404", "unknown open API " + call, null);
            }
        });
    }

    private static JSONObject serialized(DynamicObject[] rows, String entity) {
        return result(ResultContant.SUCCESS, "success", DynamicObjectSerializeUtil.serialize(rows, EntityMetadataCache.getDataEntityType(entity)));
    }

    /** An event code for the open-API request's params, remembered with them under "fpzs" "events". */
    private Object eventCode(JSONObject body) {
        JSONObject params = body.getJSONObject("params");
        String code = MD5.md5Hex(String.valueOf(params));
        section("fpzs", "events").put(code, params);
        return result(ResultContant.SUCCESS, "success", code);
    }
}
