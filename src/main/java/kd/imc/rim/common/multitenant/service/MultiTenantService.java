/*
 * Client for the main tenant's open API, used when the rim_multitenant config group has enable set
 * to "1". doPost reads the config through getMultiTenantConfig, logs in through TokenService for a
 * token, adds the current user's and organization's numbers, and sends the call through the shared
 * post method, which TokenService also uses, so both turn every failure into KDBizException.
 */
package kd.imc.rim.common.multitenant.service;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.multitenant.model.MultiTenantConfig;
import kd.imc.rim.common.utils.AwsFpyService;
import kd.imc.rim.common.utils.ImcConfigUtil;

/**
 * 多租户模式：发票数据在主租户，经主租户的开放接口读写
 */
public class MultiTenantService {
    public static final String CONFIG_GROUP = "rim_multitenant";

    public boolean isMultiTenant() {
        // Only the exact string "1" enables it; a missing key reads as null and gives false.
        return "1".equals(ImcConfigUtil.getValue(CONFIG_GROUP).get("enable"));
    }

    public MultiTenantConfig getMultiTenantConfig() {
        // The config table is read again on every call; nothing is cached here.
        Map<String, String> values = ImcConfigUtil.getValue(CONFIG_GROUP);
        MultiTenantConfig config = new MultiTenantConfig();
        config.setBaseUrl(values.get("base_url"));
        config.setClientId(values.get("client_id"));
        config.setClientSecret(values.get("client_secret"));
        return config;
    }

    /**
     * 调用主租户的开放接口，以当前用户和组织的编码表明身份，返回接口的data
     */
    public Object doPost(String service, String method, Map<String, Object> params) {
        MultiTenantConfig config = getMultiTenantConfig();
        RequestContext context = RequestContext.get();
        JSONObject body = new JSONObject();
        // A new login is made for every call, so each request costs two HTTP round trips.
        body.put("access_token", new TokenService().login(config));
        body.put("service", service);
        body.put("method", method);
        // The user and organization are sent as numbers, which are null when no bos_user or
        // bos_org row matches.
        body.put("userNumber", getUserNumber(context.getCurrUserId()));
        body.put("orgNumber", getOrgNumber(context.getOrgId()));
        body.put("params", params);
        // Only the data part of a successful reply is returned.
        return post(config, "kapi/openapi", body,
                ResManager.loadKDString("主租户接口调用失败:%1$s", "MultiTenantService_0", "imc-rim-common")).get("data");
    }

    /**
     * 提交到主租户，请求失败或结果不成功时按message（%1$s为原因）报错
     */
    static JSONObject post(MultiTenantConfig config, String path, JSONObject body, String message) {
        JSONObject result;
        try {
            // postAppJson also throws IOException for HTTP 400 and above, so those land here with
            // status and response text as the reason.
            result = AwsFpyService.newInstance().postAppJson(config.getBaseUrl() + path, body.toJSONString());
        } catch (IOException e) {
            throw new KDBizException(String.format(message, e.getMessage()));
        }
        // A null or unsuccessful result is reported with its description, or with null when the
        // result itself is null.
        if (!ResultContant.isSuccess(result)) {
            throw new KDBizException(String.format(message, result == null ? null : result.getString("description")));
        }
        return result;
    }

    public String getOrgNumber(Long orgId) {
        DynamicObject org = QueryServiceHelper.queryOne("bos_org", "number", new QFilter("id", "=", orgId).toArray());
        return org == null ? null : org.getString("number");
    }

    public String getUserNumber(Long userId) {
        DynamicObject user = QueryServiceHelper.queryOne("bos_user", "number", new QFilter("id", "=", userId).toArray());
        return user == null ? null : user.getString("number");
    }
}
