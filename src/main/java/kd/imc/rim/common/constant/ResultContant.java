/*
 * Builds and checks interface result objects carrying errcode and description keys.
 */
package kd.imc.rim.common.constant;

import com.alibaba.fastjson.JSONObject;

/**
 * 接口返回结果
 */
public class ResultContant {
    public static final String SUCCESS = "0000";

    /**
     * A null result counts as failure; success needs errcode exactly "0000".
     */
    public static boolean isSuccess(JSONObject result) {
        return result != null && SUCCESS.equals(result.getString("errcode"));
    }

    public static JSONObject createJSONObject(ErrorType errorType) {
        return createJSONObject(errorType.getCode(), errorType.getDescription());
    }

    /**
     * InvoiceHisDataSyncService reads both keys back from failed cloud responses.
     */
    public static JSONObject createJSONObject(String code, String description) {
        JSONObject result = new JSONObject();
        result.put("errcode", code);
        result.put("description", description);
        return result;
    }
}
