package kd.imc.rim.common.multitenant.service;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.multitenant.model.MultiTenantConfig;
import kd.imc.rim.common.utils.AwsFpyService;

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
        JSONObject result;
        try {
            result = AwsFpyService.newInstance().postAppJson(config.getBaseUrl() + "kapi/oauth/token", body.toJSONString());
        } catch (IOException e) {
            throw new KDBizException(String.format(ResManager.loadKDString("主租户登录失败:%1$s", "TokenService_0", "imc-rim-common"), e.getMessage()));
        }
        if (!ResultContant.isSuccess(result)) {
            throw new KDBizException(String.format(ResManager.loadKDString("主租户登录失败:%1$s", "TokenService_0", "imc-rim-common"),
                    result == null ? null : result.getString("description")));
        }
        return result.getJSONObject("data").getString("access_token");
    }
}
