/*
 * Implements both deduction calls by posting to invoice cloud endpoints named after the operation,
 * adding the tax number's e-account, the tenant number and this service's organization to the
 * request.
 */
package kd.imc.rim.common.invoice.deduction.impl;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;

import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.common.utils.AllEleAuthUtil;
import kd.imc.rim.common.utils.AwsFpyService;
import kd.imc.rim.common.utils.TenantUtils;

/**
 * 新电子发票服务平台通道，经发票云调用税局
 */
public class NewEtaxDeductService implements DeductService {
    /**
     * Organization fixed at construction; the factory passes the current request's org.
     */
    private final Long orgId;

    public NewEtaxDeductService(Long orgId) {
        this.orgId = orgId;
    }

    @Override
    public JSONObject applyInvoiceFile(JSONObject param) {
        return post("applyInvoiceFile", param);
    }

    @Override
    public JSONObject recordedCommit(JSONObject param) {
        return post("recordedCommit", param);
    }

    private JSONObject post(String key, JSONObject param) {
        // Extra keys go on the clone, not on the caller's param.
        JSONObject body = param.clone();
        body.put("eaccount", AllEleAuthUtil.getAllEaccount(param.getString("taxNo")));
        body.put("tenantNo", TenantUtils.getTenantNo());
        body.put("orgId", orgId);
        AwsFpyService service = AwsFpyService.newInstance();
        try {
            return service.postAppJson(service.getUrl(key), body.toJSONString());
        } catch (IOException e) {
            // An IOException becomes an error result instead of a throw, so
            // ResultContant.isSuccess reports it as failure.
            return ResultContant.createJSONObject("9999", e.getMessage());
        }
    }
}
