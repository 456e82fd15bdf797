/*
 * Deletes one rim_attach record together with the file it points to in the attachment file
 * service, looked up by the record's id.
 */
package kd.imc.rim.common.invoice.query;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.imc.rim.common.utils.StringUtils;

/**
 * 附件保存
 */
public class AttachSaveService {

    /**
     * 删除附件及其在文件服务中的文件
     */
    public static void deleteAttach(Long attachId) {
        DynamicObject attach = BusinessDataServiceHelper.loadSingle(attachId, "rim_attach");
        // An unknown id is not an error: nothing is deleted and the call returns quietly.
        if (attach == null) {
            return;
        }
        String url = attach.getString("attach_url");
        if (StringUtils.isNotBlank(url)) {
            // The stored file is deleted first; if this call throws, the record is left in place
            // and still points at its file.
            FileServiceFactory.getAttachmentFileService().delete(url);
        }
        DeleteServiceHelper.delete(attach.getDataEntityType(), new Object[]{attachId});
    }
}
