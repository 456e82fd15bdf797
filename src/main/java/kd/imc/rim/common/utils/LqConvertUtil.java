package kd.imc.rim.common.utils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * 乐企平台数据转换
 */
public class LqConvertUtil {

    public static JSONArray getPeriodInvoices(Long invoiceType, JSONObject data) {
        throw new UnsupportedOperationException("issue 8");
    }

    public static JSONArray convertPeriodInvoice(JSONArray periodInvoices, Long invoiceType) {
        throw new UnsupportedOperationException("issue 8");
    }
}
