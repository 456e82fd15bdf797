package kd.imc.rim.common.multitenant.service;

import com.alibaba.fastjson.JSONObject;

/**
 * 发票助手配置服务
 */
public abstract class AbstractFpzsPluginService {

    public static AbstractFpzsPluginService newInstance() {
        throw new UnsupportedOperationException("issue 5");
    }

    public JSONObject getFpzsConfig(Long orgId) {
        throw new UnsupportedOperationException("issue 5");
    }
}
