/*
 * Base for invoice list operations. newInstance maps an operation key to its service; each service
 * holds the key as type, along with the plugin it acts on. Subclasses implement operate and may
 * override the two callbacks, which do nothing by default. The type also serves as the permission
 * item that checkPermission tests.
 */
package kd.imc.rim.formplugin.query.operate;

import kd.bos.context.RequestContext;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.imc.rim.formplugin.recorded.TaxRecordedOperateService;

/**
 * 发票列表的操作服务，操作标识即权限项
 */
public abstract class InvoiceOperateService {
    /**
     * The operation key, which checkPermission sends as the permission item.
     */
    protected String type;
    protected AbstractFormPlugin plugin;

    /**
     * 按操作标识创建服务，不认识的标识返回null
     */
    public static InvoiceOperateService newInstance(String type, AbstractFormPlugin plugin) {
        // A null key is treated as empty and falls through to default, so it gives null instead of
        // throwing.
        switch (type == null ? "" : type) {
            case "download":
                return new DownloadOperateService(type, plugin);
            case "download_electric":
                return new DownloadElectricOperateService(type, plugin);
            case "down_tax_file":
                return new DownTaxFileOperateService(type, plugin);
            case "recorded_commit":
            case "recorded_revoke":
            case "maintain_recorded_time":
            case "maintain_recorded_purpose":
                // All four recording keys create the same service class, and each instance carries
                // its own key as type.
                return new TaxRecordedOperateService(type, plugin);
            default:
                return null;
        }
    }

    public abstract void operate();

    /**
     * 当前用户在当前组织是否有“发票主表”的该操作权限
     */
    public boolean checkPermission() {
        RequestContext context = RequestContext.get();
        // Only a result of exactly 1 counts as granted; the user and organisation come from the
        // request context.
        return PermissionServiceHelper.checkPermission(context.getCurrUserId(), context.getOrgId(), "rim", "rim_invoice", type) == 1;
    }

    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
    }

    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
    }
}
