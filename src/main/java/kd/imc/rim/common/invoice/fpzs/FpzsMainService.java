package kd.imc.rim.common.invoice.fpzs;

import java.util.Map;

/**
 * 发票助手主页面
 */
public class FpzsMainService {

    public static Map<String, Object> getCustomParam(String fpzsPageId) {
        throw new UnsupportedOperationException("issue 5");
    }
}
