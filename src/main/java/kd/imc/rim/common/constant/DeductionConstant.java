/*
 * Holds the receipt-channel code for the new electronic invoice service platform and looks up an
 * enterprise's configured channel by tax number; DeductServiceFactory compares the looked-up value
 * with that code.
 */
package kd.imc.rim.common.constant;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 抵扣常量
 */
public class DeductionConstant {
    /**
     * 收票通道：新电子发票服务平台
     */
    public static final String DK_TYPE_NEW_ETAX = "4";

    /**
     * 企业信息中配置的收票通道，未配置返回null
     */
    public static String getDkType(String taxNo) {
        DynamicObject enterprise = QueryServiceHelper.queryOne("bdm_enterprise", "dk_type", new QFilter("tax_no", "=", taxNo).toArray());
        return enterprise == null ? null : enterprise.getString("dk_type");
    }
}
