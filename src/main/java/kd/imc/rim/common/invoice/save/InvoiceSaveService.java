/*
 * Stores an invoice given as a JSON object with camelCase keys into two records: the shared
 * rim_invoice row and a row of the detail entity that InputInvoiceTypeEnum maps to the service's
 * invoice type, both keyed by serial number so a repeated save updates rather than duplicates.
 * newInstance checks the type code first; save or saveUncheckInvoice then copy matching keys
 * through fill, stamp fixed fields, add the current user and organization to the collection
 * entries through addRelation, and save both records in one call. deleteRelation removes those
 * entries again.
 */
package kd.imc.rim.common.invoice.save;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.expense.service.ExpenseService;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.StringUtils;
import kd.imc.rim.common.utils.TenantUtils;

/**
 * 发票保存：发票云格式（驼峰键）的发票存入发票主表和发票类型的业务子表，按流水号更新；收票人和组织记入采集关系
 */
public class InvoiceSaveService {
    /**
     * Set only by newInstance after the code was checked against InputInvoiceTypeEnum.
     */
    private Long invoiceType;

    /**
     * 发票类型的保存服务，不支持的类型返回null
     */
    public static InvoiceSaveService newInstance(String invoiceType) {
        // Accepts digits only after trimming: " 10 " becomes 10, while "", "1a" or "-1" give null.
        if (invoiceType == null || !invoiceType.trim().matches("\\d+")) {
            return null;
        }
        Long code = Long.valueOf(invoiceType.trim());
        // A numeric code with no detail entity in InputInvoiceTypeEnum is also rejected with null.
        if (InputInvoiceTypeEnum.getEntity(code) == null) {
            return null;
        }
        InvoiceSaveService service = new InvoiceSaveService();
        service.invoiceType = code;
        return service;
    }

    public Long getInvoiceType() {
        return invoiceType;
    }

    /**
     * 保存已查验的发票
     */
    public DynamicObject save(JSONObject invoice) {
        return save(invoice, "1");
    }

    /**
     * 保存未查验的发票
     */
    public DynamicObject saveUncheckInvoice(JSONObject invoice, String from) {
        return save(invoice, "0");
    }

    private DynamicObject save(JSONObject invoice, String checkStatus) {
        // The JSON serialNo is preferred; without it the key is built from code and number, e.g.
        // "044" and "123" give "044_123".
        String serialNo = invoice.getString("serialNo");
        if (StringUtils.isBlank(serialNo)) {
            serialNo = CommonUtils.getInvoiceCodeNoGroup(invoice.getString("invoiceCode"), invoice.getString("invoiceNo"));
        }
        // Finds the existing row by serial number or starts a new one, so saving the same invoice
        // twice updates one row.
        DynamicObject main = load("rim_invoice", serialNo);
        // createtime and expense_status are set only while createtime reads null, so a later save
        // does not reset them.
        if (main.getDate("createtime") == null) {
            main.set("createtime", new Date());
            main.set("expense_status", ExpenseService.EXPENSE_STATUS_NONE);
        }
        // JSON values go in first so the fixed fields set next, such as check_status and
        // tenant_no, win over same-named keys in the input.
        fill(main, invoice);
        main.set("check_status", checkStatus);
        main.set("delete", "1");
        main.set("tenant_no", TenantUtils.getTenantNo());
        RequestContext context = RequestContext.get();
        // An organization already on the row is kept; only a 0 is replaced by the current one.
        if (main.getLong("org") == 0L) {
            main.set("org", context.getOrgId());
        }
        addRelation(main.getDynamicObjectCollection("collect_user_entry"), "collect_user", context.getCurrUserId());
        addRelation(main.getDynamicObjectCollection("collect_org_entry"), "collect_org", context.getOrgId());
        DynamicObject detail = load(InputInvoiceTypeEnum.getEntity(invoiceType), serialNo);
        fill(detail, invoice);
        // serial_no and invoice_type are set after fill so a serialNo or invoiceType key in the
        // JSON cannot override the computed values.
        main.set("serial_no", serialNo);
        detail.set("serial_no", serialNo);
        main.set("invoice_type", invoiceType);
        SaveServiceHelper.save(new DynamicObject[]{main, detail});
        return main;
    }

    private static DynamicObject load(String entity, String serialNo) {
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(entity, "id", new QFilter("serial_no", "=", serialNo).toArray());
        return obj == null ? BusinessDataServiceHelper.newDynamicObject(entity) : obj;
    }

    /**
     * 驼峰键的值写入同名的下划线字段
     */
    private static void fill(DynamicObject obj, JSONObject invoice) {
        for (String key : invoice.keySet()) {
            // Puts an underscore before each capital and lowercases, e.g. "invoiceCode" becomes
            // "invoice_code" and "taxAmount" becomes "tax_amount".
            String field = key.replaceAll("([A-Z])", "_$1").toLowerCase();
            DynamicProperty property = obj.getDynamicObjectType().getProperty(field);
            // Keys with no matching property are dropped; id and entry collections are never
            // written, so the input cannot replace the primary key or the relation rows.
            if (property != null && !"id".equals(field) && !(property instanceof EntryProp)) {
                obj.set(field, invoice.get(key));
            }
        }
    }

    private static void addRelation(DynamicObjectCollection rows, String field, long id) {
        for (DynamicObject row : rows) {
            // An existing row with the same id ends the call, so duplicates are never added.
            if (row.getLong(field) == id) {
                return;
            }
        }
        rows.addNew().set(field, id);
    }

    /**
     * 删除用户与发票的采集关系，orgId大于0时同时删除组织的采集关系
     */
    public void deleteRelation(Long invoiceId, long userId, long orgId) {
        DynamicObject main = BusinessDataServiceHelper.loadSingle(invoiceId, "rim_invoice");
        if (main == null) {
            return;
        }
        // Removes every row for this user, not just the first.
        main.getDynamicObjectCollection("collect_user_entry").removeIf(row -> row.getLong("collect_user") == userId);
        if (orgId > 0L) {
            main.getDynamicObjectCollection("collect_org_entry").removeIf(row -> row.getLong("collect_org") == orgId);
        }
        SaveServiceHelper.save(new DynamicObject[]{main});
    }
}
