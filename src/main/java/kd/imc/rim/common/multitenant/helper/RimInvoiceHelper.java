/*
 * Builds the rim_invoice list query from a params map: always rows whose delete field is "1", then
 * either the company view by collecting organization or the personal view by collecting user, then
 * optional original state, expense status, date range and seller name filters, loading ids newest
 * first. addDateRange is shared with RimAttachListHelper.
 */
package kd.imc.rim.common.multitenant.helper;

import com.alibaba.fastjson.util.TypeUtils;

import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.rim.common.constant.InvoiceSaveConstant;
import kd.imc.rim.common.expense.service.ExpenseService;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.DateUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 发票夹发票查询
 */
public class RimInvoiceHelper {

    /**
     * 按发票夹的过滤条件（日期、状态、原件状态、销方名称、个人或企业票夹）查询发票，新的在前
     */
    public static DynamicObject[] getRimInvoiceList(String entity, Map<String, Object> params) {
        // "1" is the value InvoiceSaveService writes to delete on every save.
        QFilter filter = new QFilter("delete", "=", "1");
        RequestContext context = RequestContext.get();
        // listType "operate_company_invoice" selects the company view; any other value, including
        // none, gives the personal view.
        if ("operate_company_invoice".equals(params.get("listType"))) {
            long orgId = BigDecimalUtil.transDecimal(params.get("orgId")).longValue();
            // An orgId below 1, including a missing one, falls back to the current organization.
            filter.and("collect_org_entry.collect_org", "=", orgId < 1L ? context.getOrgId() : orgId);
        } else {
            long userId = BigDecimalUtil.transDecimal(params.get(InvoiceSaveConstant.OPERATE_USER_ID)).longValue();
            // A user id of 0 or less, including a missing one, falls back to the current user.
            filter.and("collect_user_entry.collect_user", "=", userId <= 0L ? context.getCurrUserId() : userId);
            if (params.get("rim_user") != null) {
                // rim_user narrows the personal view further only when the key is present.
                filter.and("collect_user_entry.rim_user", "=", params.get("rim_user"));
            }
        }
        String originalState = TypeUtils.castToString(params.get("original_state"));
        if (StringUtils.isNotEmpty(originalState)) {
            filter.and("original_state", "=", originalState);
        }
        String status = TypeUtils.castToString(params.get("status"));
        // status "0" keeps invoices with the related expense status; any other non-empty value,
        // e.g. "1", keeps all the others; an empty status adds nothing.
        if ("0".equals(status)) {
            filter.and("expense_status", "=", ExpenseService.EXPENSE_STATUS_RELATED);
        } else if (StringUtils.isNotEmpty(status)) {
            filter.and("expense_status", "!=", ExpenseService.EXPENSE_STATUS_RELATED);
        }
        addDateRange(filter, "createtime", params);
        String searchText = TypeUtils.castToString(params.get("search_text"));
        if (StringUtils.isNotEmpty(searchText)) {
            // Free text matches any part of the seller name only.
            filter.and("saler_name", "like", "%" + searchText + "%");
        }
        return BusinessDataServiceHelper.load(entity, "id", filter.toArray(), "createtime desc");
    }

    /**
     * start_date当天起，到end_date次日零点止（日期可以是毫秒数）
     */
    static void addDateRange(QFilter filter, String field, Map<String, Object> params) {
        Date start = TypeUtils.castToDate(params.get("start_date"));
        Date end = TypeUtils.castToDate(params.get("end_date"));
        // A null or absent key adds no bound on that side.
        if (start != null) {
            // Example: a start at 15:30 becomes 00:00 of the same day.
            filter.and(field, ">=", DateUtils.trunc(start));
        }
        if (end != null) {
            // The end day D becomes 00:00 of day D+1, so everything on D is included, and because
            // of <= a record stamped exactly at that midnight is too.
            filter.and(field, "<=", DateUtils.trunc(DateUtils.addDay(end, 1)));
        }
    }
}
