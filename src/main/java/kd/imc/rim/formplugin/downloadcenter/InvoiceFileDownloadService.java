/*
 * Collects invoice files or tax bureau source files for the selected invoices from the attachment
 * file service and zips them in memory. It then uploads the zip, records it in the download center
 * for the current user and asks whether to open the download center. downloadFile builds the field
 * list, gathers the existing files keyed by zip entry name, and stops with a tip when there are
 * none. zip then reads each file's bytes into one archive. The confirm callback id is the type
 * passed in, so the answer reaches the plugin's confirmCallBack under that id.
 */
package kd.imc.rim.formplugin.downloadcenter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.StringUtils;
import kd.imc.rim.common.utils.UUID;

/**
 * 发票文件打包下载到下载中心。发票文件在 rim_invoice.file_path，税局源文件按类型在
 * tax_file_1（PDF）、tax_file_2（OFD）、tax_file_3（XML）
 */
public class InvoiceFileDownloadService {

    /**
     * 打包所选发票的文件（downOriginalTypes如“1,3”时为这些类型的税局源文件），记入下载中心，
     * 再以type为回调标识询问是否打开下载中心
     */
    public static void downloadFile(AbstractFormPlugin plugin, String type, Object[] pks, String downOriginalTypes) {
        boolean original = StringUtils.isNotBlank(downOriginalTypes);
        // Maps the type list to field names: "1,3" becomes "tax_file_1,tax_file_3", and with no
        // types the single field file_path is read.
        String fields = original ? "tax_file_" + downOriginalTypes.replace(",", ",tax_file_") : "file_path";
        FileService fileService = FileServiceFactory.getAttachmentFileService();
        Map<String, String> files = new LinkedHashMap<>();
        // One query loads all selected invoices with their code, number and every chosen field.
        for (DynamicObject invoice : QueryServiceHelper.query("rim_invoice", "invoice_code,invoice_no," + fields, new QFilter("id", "in", pks).toArray())) {
            for (String field : fields.split(",")) {
                String url = invoice.getString(field);
                // Blank paths, and paths the file service does not report as existing, are skipped
                // without notice.
                if (StringUtils.isNotBlank(url) && fileService.exists(url)) {
                    String codeGroup = CommonUtils.getInvoiceCodeNoGroup(invoice.getString("invoice_code"), invoice.getString("invoice_no"));
                    // The entry name is the code/number group plus the last path segment, so
                    // /a/b/x.pdf gives group_x.pdf. A later file with the same name keeps the
                    // first entry's position but replaces its url, and insertion order sets the
                    // order of entries in the zip.
                    files.put(codeGroup + "_" + url.substring(url.lastIndexOf('/') + 1), url);
                }
            }
        }
        // When no file qualifies, nothing is uploaded or recorded.
        if (files.isEmpty()) {
            plugin.getView().showTipNotification(ResManager.loadKDString("所选发票没有可下载的文件", "InvoiceFileDownloadService_0", "imc-rim-formplugin"));
            return;
        }
        // The whole archive is held in memory as one byte array.
        byte[] zip = zip(files);
        String title = original ? ResManager.loadKDString("税局源文件", "InvoiceFileDownloadService_1", "imc-rim-formplugin")
                : ResManager.loadKDString("发票文件", "InvoiceFileDownloadService_2", "imc-rim-formplugin");
        String name = title + "_" + DateUtils.format(new Date(), "yyyyMMddHHmmss") + ".zip";
        // The stored path uses a random 32-character id, so two zips made in the same second get
        // different paths, while name carries the readable title.
        String url = fileService.upload(new FileItem(name, "/downloadcenter/" + UUID.randomUUID() + ".zip", new ByteArrayInputStream(zip)));

        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("bdm_download_center_v1");
        record.set("name", name);
        record.set("file_url", url);
        // file_size is the zip length in bytes.
        record.set("file_size", zip.length);
        record.set("user_id", RequestContext.get().getCurrUserId());
        record.set("create_time", new Date());
        SaveServiceHelper.save(new DynamicObject[]{record});

        // The count is of files packed, not of invoices.
        String message = String.format(ResManager.loadKDString("已将%1$s个文件打包到下载中心，是否打开下载中心？", "InvoiceFileDownloadService_3", "imc-rim-formplugin"), files.size());
        plugin.getView().showConfirm(message, "", MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener(type, plugin), null);
    }

    /**
     * 文件服务器中的文件按名称打成zip
     */
    private static byte[] zip(Map<String, String> files) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The stream must be closed before toByteArray, because closing writes the zip's central
        // directory; reading the bytes any earlier would give an incomplete archive.
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, String> file : files.entrySet()) {
                zip.putNextEntry(new ZipEntry(file.getKey()));
                zip.write(FileUtils.getAttachmentByte(file.getValue()));
                zip.closeEntry();
            }
        } catch (IOException e) {
            // An IOException from writing the zip is rethrown unchecked, so the caller never gets
            // a partial archive.
            throw new UncheckedIOException(e);
        }
        return bytes.toByteArray();
    }
}
