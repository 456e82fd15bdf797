/*
 * Returns the eaccount configured on the bdm_enterprise row with the given tax number, or null
 * when there is none.
 */
package kd.imc.rim.common.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 数电账号
 */
public class AllEleAuthUtil {

    /**
     * 税号配置的数电账号，未配置返回null
     */
    public static String getAllEaccount(String taxNo) {
        // If several rows share the tax number, queryOne returns one of them.
        DynamicObject enterprise = QueryServiceHelper.queryOne("bdm_enterprise", "eaccount", new QFilter("tax_no", "=", taxNo).toArray());
        return enterprise == null ? null : enterprise.getString("eaccount");
    }
}
