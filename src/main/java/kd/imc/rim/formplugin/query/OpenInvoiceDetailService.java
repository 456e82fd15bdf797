/*
 * Opens the invoice view form in a new main tab and fills one custom parameter for each property
 * of that form. The values come from a rim_invoice object, either loaded locally by id or fetched
 * from the main tenant. Both entry points end in openView, which shows a tip instead when the
 * invoice is missing.
 */
package kd.imc.rim.formplugin.query;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;
import kd.imc.rim.common.multitenant.service.MultiTenantService;
import kd.imc.rim.common.utils.DateUtils;

/**
 * 打开发票详情：发票详情表单显示发票在其字段上的值
 */
public class OpenInvoiceDetailService {
    public static final String VIEW_FORM = "rim_invoice_view";

    public static void openEditViewByMainId(AbstractFormPlugin plugin, Long mainId) {
        openView(plugin, BusinessDataServiceHelper.loadSingle(mainId, "rim_invoice"));
    }

    /**
     * 打开主租户的发票
     */
    public static void openEditViewByMultitenantMainId(AbstractFormPlugin plugin, Long mainId) {
        Map<String, Object> params = new HashMap<>(2);
        params.put("invoiceId", mainId);
        // The main tenant answers with a serialized rim_invoice array as text, which is read using
        // the local rim_invoice metadata.
        String result = (String) new MultiTenantService().doPost("RimInvoiceListServiceOpenApiImpl", "queryInvoiceDetail", params);
        DynamicObject[] invoices = DynamicObjectSerializeUtil.deserialize(result, EntityMetadataCache.getDataEntityType("rim_invoice"));
        // An empty array leads to the not-found tip rather than an index error.
        openView(plugin, invoices.length == 0 ? null : invoices[0]);
    }

    private static void openView(AbstractFormPlugin plugin, DynamicObject invoice) {
        if (invoice == null) {
            plugin.getView().showTipNotification(ResManager.loadKDString("发票不存在", "OpenInvoiceDetailService_0", "imc-rim-formplugin"));
            return;
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(VIEW_FORM);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // Properties are taken from the view form's metadata, so only names that the view declares
        // are copied, each read from the invoice under the same name.
        for (DynamicProperty property : EntityMetadataCache.getDataEntityType(VIEW_FORM).getProperties()) {
            Object value = invoice.get(property.getName());
            // Dates are passed as yyyy-MM-dd text, and all other values pass unchanged.
            parameter.setCustomParam(property.getName(), value instanceof Date ? DateUtils.format((Date) value, "yyyy-MM-dd") : value);
        }
        plugin.getView().showForm(parameter);
    }
}
