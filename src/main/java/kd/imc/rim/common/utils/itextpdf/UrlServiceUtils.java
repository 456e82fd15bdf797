/*
 * A given session id always yields the same token, because the token is the MD5 hex of a fixed
 * prefix joined to the id.
 */
package kd.imc.rim.common.utils.itextpdf;

import kd.imc.rim.common.utils.MD5;

/**
 * 地址服务
 */
public class UrlServiceUtils {

    /**
     * 由会话派生的防跨站请求凭证，会话为空时为null
     */
    public static String getCsrfToken(String sessionId) {
        return sessionId == null ? null : MD5.md5Hex("kd_cs_ticket:" + sessionId);
    }
}
