/*
 * Obtains an access token from the main tenant by posting the client id and secret from
 * MultiTenantConfig to kapi/oauth/token through MultiTenantService.post.
 */
package kd.imc.rim.common.multitenant.service;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.imc.rim.common.multitenant.model.MultiTenantConfig;

/**
 * 主租户登录
 */
public class TokenService {

    /**
     * 以第三方应用身份登录主租户，返回访问令牌
     */
    public String login(MultiTenantConfig config) {
        JSONObject body = new JSONObject();
        body.put("client_id", config.getClientId());
        body.put("client_secret", config.getClientSecret());
        // Going through post makes a failed request or an unsuccessful reply throw KDBizException
        // with the login message.
        JSONObject result = MultiTenantService.post(config, "kapi/oauth/token", body,
                ResManager.loadKDString("主租户登录失败:%1$s", "TokenService_0", "imc-rim-common"));
        return result.getJSONObject("data").getString("access_token");
    }
}
