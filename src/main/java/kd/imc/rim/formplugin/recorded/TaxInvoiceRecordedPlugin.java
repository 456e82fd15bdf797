/*
 * When the form's data is created, builds a list view for the chosen bill form (rim_invoice unless
 * the caller passes mainformid) and opens it inside the data_flex container, passing on the
 * caller's custom parameters and caption. The list is filtered by invoice type, tenant and the
 * delete field; unless the show_uncheck config allows it, it is also filtered by check status.
 * When that embedded list closes and returns "close", this host view closes as well.
 */
package kd.imc.rim.formplugin.recorded;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.license.LicenseFormPlugin;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.TenantUtils;

/**
 * 在容器中打开税局入账发票列表的表单插件
 */
public class TaxInvoiceRecordedPlugin extends LicenseFormPlugin {

    /**
     * Key of the container control that hosts the embedded list; it must match a control on this
     * form's layout.
     */
    private static final String KEY_DATA_FLEX = "data_flex";

    @Override
    public void afterCreateNewData(EventObject e) {

        ListShowParameter showParameter = new ListShowParameter();
        ListFilterParameter listFilterParameter = new ListFilterParameter();
        // 动态创建list
        showParameter.setFormId("bos_list");
        // All of the caller's custom parameters are copied first, so the list sees everything this
        // form was opened with.
        Map<String, Object> customParams = new HashMap<>();
        Map<String, Object> parameter = this.getView().getFormShowParameter().getCustomParams();
        // 传递自定义参数到列表
        customParams.putAll(parameter);

        String formId = "rim_invoice";
        Object mainformid = parameter.get("mainformid");
        // 动态指定列表单据
        if (StringUtils.isNotBlank(mainformid)) {
            formId = mainformid.toString();
        }
        showParameter.setBillFormId(formId);

        Object queryType = parameter.get("querytype");
        Object invoiceType = parameter.get("invoicetype");
        customParams.put("querytype", queryType);

        // Invoice type falls back to the all-invoice code; a non-blank value must be numeric, or
        // Long.parseLong throws NumberFormatException.
        Long invoiceTypeLong = InputInvoiceTypeEnum.ALL_INVOICE.getCode();
        if (StringUtils.isNotBlank(invoiceType)) {
            invoiceTypeLong = Long.parseLong(invoiceType.toString());
        }
        customParams.put("invoicetype", invoiceTypeLong);

        List<QFilter> filters = new ArrayList<>(4);
        // 根据参数过滤发票类型
        QFilter invoiceTypeFilter = new QFilter("invoice_type", "in", InputInvoiceTypeEnum.getTaxRecordedTypes());
        // The all-invoice code selects every tax-recorded type through an "in" filter; any other
        // code narrows the list to that single type.
        if (!InputInvoiceTypeEnum.ALL_INVOICE.getCode().equals(invoiceTypeLong)) {
            // 不等于全票种增加过滤
            invoiceTypeFilter = new QFilter("invoice_type", "=", invoiceTypeLong);
        }
        filters.add(invoiceTypeFilter);

        QFilter tenantFilter = new QFilter("tenant_no", "=", TenantUtils.getTenantNo());

        QFilter delFilter = new QFilter("delete", "=", "1");
        String showUncheckConfig = RimConfigUtils.getConfig("show_uncheck");
        Boolean needShow = true;
        // Only a blank config or "0" hides invoices outside check status "1" and "4"; any other
        // value shows them all.
        if (StringUtils.isBlank(showUncheckConfig) || "0".equals(showUncheckConfig)) {
            needShow = false;
        }
        // 只显示已勾选和部分勾选的
        if (!needShow) {
            QFilter checkFilter = new QFilter("check_status", "in", new String[]{"1", "4"});
            filters.add(checkFilter);
        }

        filters.add(tenantFilter);
        filters.add(delFilter);

        listFilterParameter.setQFilters(filters);

        showParameter.setShowTitle(false);
        showParameter.setCustomParams(customParams);
        // 名称通过参数传递
        String caption = this.getView().getFormShowParameter().getCaption();
        showParameter.setCaption(caption);
        showParameter.setListFilterParameter(listFilterParameter);
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey(KEY_DATA_FLEX);
        // 回调
        CloseCallBack closeCallBack = new CloseCallBack(this, "bos_list");
        showParameter.setCloseCallBack(closeCallBack);

        this.getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Return data other than the string "close", including null, leaves the host open;
        // non-String data would fail the cast.
        String returnData = (String) closedCallBackEvent.getReturnData();
        if ("close".equals(returnData)) {
            this.getView().close();
        }
    }

}
