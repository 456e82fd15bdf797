/*
 * Gets the current tenant id from the request context and looks up organisations in bos_org by id,
 * by number or by tax number.
 */
package kd.imc.rim.common.utils;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 租户和组织
 */
public class TenantUtils {

    public static String getTenantNo() {
        return RequestContext.get().getTenantId();
    }

    public static String getTaxNoByOrgId(Long orgId) {
        DynamicObject org = QueryServiceHelper.queryOne("bos_org", "tax_no", new QFilter("id", "=", orgId).toArray());
        // Gives null when no organisation has that id.
        return org == null ? null : org.getString("tax_no");
    }

    /**
     * 按组织编码或者税号找组织，找不到为0
     */
    public static Long getOrgByNumberOrTaxNo(String number, String taxNo) {
        // A non-blank number takes priority; taxNo is used only when number is blank, even if
        // taxNo is blank or null as well.
        QFilter filter = StringUtils.isNotBlank(number) ? new QFilter("number", "=", number) : new QFilter("tax_no", "=", taxNo);
        DynamicObject org = QueryServiceHelper.queryOne("bos_org", "id", filter.toArray());
        // A missing organisation comes back as 0 rather than null.
        return org == null ? 0L : org.getLong("id");
    }
}
