package kd.imc.rim.common.multitenant.helper;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 发票夹发票查询
 */
public class RimInvoiceHelper {

    public static DynamicObject[] getRimInvoiceList(String entity, Map<String, Object> params) {
        throw new UnsupportedOperationException("issue 4");
    }
}
