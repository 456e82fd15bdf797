/*
 * Form helpers for plugins: they open a form as a modal dialog whose closing calls back into the
 * plugin under an action id, and they show a localized count summary with details.
 */
package kd.imc.rim.common.utils;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 界面工具
 */
public class ViewUtil {
    public static final String LINE_SEPARATOR = "\n";

    public static void openDialog(AbstractFormPlugin plugin, Map<String, Object> customParams, String formId, String actionId) {
        // Same as the captioned variant, with a null caption.
        openDialog(plugin, null, customParams, formId, actionId);
    }

    /**
     * 模态打开表单，关闭时以actionId回调
     */
    public static void openDialog(AbstractFormPlugin plugin, String caption, Map<String, Object> customParams, String formId, String actionId) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(formId);
        showParameter.setCaption(caption);
        // Without custom params, the parameter keeps its own defaults.
        if (customParams != null) {
            showParameter.setCustomParams(customParams);
        }
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The plugin's closedCallBack later receives actionId, which is how the plugin tells which
        // dialog closed.
        showParameter.setCloseCallBack(new CloseCallBack(plugin, actionId));
        plugin.getView().showForm(showParameter);
    }

    /**
     * 显示处理结果：成功、失败条数和明细
     */
    public static void showMessage(AbstractFormPlugin plugin, String title, String detail, int success, int fail) {
        // Example: title "Import" with 3 successes and 1 failure formats to "Import：成功3条，失败1条";
        // the pattern is loaded by key ViewUtil_0, so a translated pattern can read differently.
        String message = String.format(ResManager.loadKDString("%1$s：成功%2$s条，失败%3$s条", "ViewUtil_0", "imc-rim-common"), title, success, fail);
        plugin.getView().showMessage(message, detail, MessageTypes.Default);
    }
}
