/*
 * Reads the custom show parameters of an open form view by page id into a new map, returning an
 * empty map when the view or its parameters are absent.
 */
package kd.imc.rim.common.invoice.fpzs;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.mvc.FormView;

/**
 * 发票助手主页面
 */
public class FpzsMainService {

    /**
     * 发票助手页面的自定义参数（副本），页面不在会话中时为空
     */
    public static Map<String, Object> getCustomParam(String fpzsPageId) {
        Map<String, Object> params = new HashMap<>(8);
        IFormView view = FormView.getView(fpzsPageId);
        if (view != null && view.getFormShowParameter().getCustomParams() != null) {
            params.putAll(view.getFormShowParameter().getCustomParams());
        }
        return params;
    }
}
