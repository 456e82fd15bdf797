/*
 * Batch job that finds rim_invoice rows in a given file state with a non-empty download_url,
 * copies each remote file into the attachment file service through
 * FileUtils.downLoadAndUploadTemp, and records the new path and the outcome on the row. The three
 * FILE_STATE constants are the values written to file_state, so passing FILE_STATE_FAIL retries
 * earlier failures and FILE_STATE_WAIT picks up pending ones.
 */
package kd.imc.rim.common.invoice.recognitionnew.task.handle;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.utils.FileUtils;

/**
 * 发票文件下载：发票云文件（download_url）存入文件服务器，地址记入file_path
 */
public class FileHandleService {
    private static final Log LOGGER = LogFactory.getLog(FileHandleService.class);
    /**
     * 待下载
     */
    public static final String FILE_STATE_WAIT = "0";
    /**
     * 已下载
     */
    public static final String FILE_STATE_DONE = "1";
    /**
     * 下载失败
     */
    public static final String FILE_STATE_FAIL = "2";

    /**
     * 下载该文件状态下有下载地址的发票文件，成功的置为已下载，失败的置为下载失败
     */
    public static void startDownAwsFile(String fileState) {
        // Rows with an empty download_url are skipped, since there is nothing to fetch.
        QFilter filter = new QFilter("file_state", "=", fileState).and("download_url", "!=", "");
        DynamicObject[] invoices = BusinessDataServiceHelper.load("rim_invoice", "id,serial_no,download_url,file_path,file_state", filter.toArray());
        for (DynamicObject invoice : invoices) {
            try {
                invoice.set("file_path", FileUtils.downLoadAndUploadTemp(invoice.getString("download_url"), invoice.getString("serial_no")));
                invoice.set("file_state", FILE_STATE_DONE);
            } catch (RuntimeException e) {
                LOGGER.error("发票文件下载失败" + invoice.getString("serial_no"), e);
                invoice.set("file_state", FILE_STATE_FAIL);
            }
        }
        // State changes are stored only by this single save of all rows after the loop.
        SaveServiceHelper.save(invoices);
    }
}
