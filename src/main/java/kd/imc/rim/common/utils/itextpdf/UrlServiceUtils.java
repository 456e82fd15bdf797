package kd.imc.rim.common.utils.itextpdf;

/**
 * 地址服务
 */
public class UrlServiceUtils {

    public static String getCsrfToken(String sessionId) {
        throw new UnsupportedOperationException("issue 5");
    }
}
