/*
 * Looks up the client id and secret for an organization: first an enabled rim_fpzs_config scheme
 * whose entry rows list the organization, then the scheme numbered DEFAULT_SCHEME, and otherwise
 * an error. Instances come only from newInstance, which returns an empty private subclass, so
 * every caller gets this base behavior.
 */
package kd.imc.rim.common.multitenant.service;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 发票助手配置服务
 */
public abstract class AbstractFpzsPluginService {
    /**
     * schema_number of the fallback scheme used when no enabled scheme lists the organization.
     */
    public static final String DEFAULT_SCHEME = "FPYZS_DEFAULT";

    public static AbstractFpzsPluginService newInstance() {
        return new FpzsPluginService();
    }

    /**
     * 组织所在的已启用配置方案，没有则为默认方案；组织小于1时取当前组织。结果含aws_config{client_id, client_secret}
     */
    public JSONObject getFpzsConfig(Long orgId) {
        if (orgId == null || orgId < 1L) {
            orgId = RequestContext.get().getOrgId();
        }
        String fields = "client_id,client_secret";
        // If several enabled schemes list the organization, queryOne returns just one of them.
        DynamicObject scheme = QueryServiceHelper.queryOne("rim_fpzs_config", fields, new QFilter("status", "=", "1")
                .and("rim_fpzs_config_entry.org", "=", orgId).toArray());
        if (scheme == null) {
            // The fallback is matched by number only, whatever its status.
            scheme = QueryServiceHelper.queryOne("rim_fpzs_config", fields, new QFilter("schema_number", "=", DEFAULT_SCHEME).toArray());
        }
        if (scheme == null) {
            throw new KDBizException(ResManager.loadKDString("发票助手默认配置方案不存在", "AbstractFpzsPluginService_0", "imc-rim-common"));
        }
        // Only the two credentials are copied, nested as
        // {"aws_config":{"client_id":...,"client_secret":...}}.
        JSONObject awsConfig = new JSONObject();
        awsConfig.put("client_id", scheme.getString("client_id"));
        awsConfig.put("client_secret", scheme.getString("client_secret"));
        JSONObject config = new JSONObject();
        config.put("aws_config", awsConfig);
        return config;
    }

    private static class FpzsPluginService extends AbstractFpzsPluginService {
    }
}
