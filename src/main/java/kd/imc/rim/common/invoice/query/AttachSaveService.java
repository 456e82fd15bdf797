package kd.imc.rim.common.invoice.query;

/**
 * 附件保存
 */
public class AttachSaveService {

    public static void deleteAttach(Long attachId) {
        throw new UnsupportedOperationException("issue 4");
    }
}
