package kd.imc.rim.common.multitenant.helper;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 发票夹附件查询
 */
public class RimAttachListHelper {

    public static DynamicObject[] getRimAttachList(String entity, Map<String, Object> params) {
        throw new UnsupportedOperationException("issue 4");
    }
}
