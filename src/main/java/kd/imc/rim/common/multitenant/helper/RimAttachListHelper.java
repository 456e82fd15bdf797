/*
 * Builds the query for the current user's attachment list: the creator is always the current user,
 * and optional date range, category and name filters from the params map are added before loading
 * ids newest first.
 */
package kd.imc.rim.common.multitenant.helper;

import com.alibaba.fastjson.util.TypeUtils;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.rim.common.utils.BigDecimalUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 发票夹附件查询
 */
public class RimAttachListHelper {

    /**
     * 当前用户的附件，按上传日期、附件类型和名称过滤，新的在前
     */
    public static DynamicObject[] getRimAttachList(String entity, Map<String, Object> params) {
        QFilter filter = new QFilter("creator", "=", RequestContext.get().getCurrUserId());
        // Uses the same start_date and end_date rule as the invoice list, applied to create_time.
        RimInvoiceHelper.addDateRange(filter, "create_time", params);
        // A missing or blank category gives 0 and adds no filter; a non-numeric value makes
        // BigDecimal throw NumberFormatException.
        long categoryId = BigDecimalUtil.transDecimal(params.get("attach_category_id")).longValue();
        if (categoryId > 0L) {
            filter.and("attach_category", "=", categoryId);
        }
        String name = TypeUtils.castToString(params.get("attach_name"));
        if (StringUtils.isNotEmpty(name)) {
            // Wrapped in % on both sides, so any part of the name matches.
            filter.and("attach_name", "like", "%" + name + "%");
        }
        // Only the id field is selected for each match.
        return BusinessDataServiceHelper.load(entity, "id", filter.toArray(), "create_time desc");
    }
}
