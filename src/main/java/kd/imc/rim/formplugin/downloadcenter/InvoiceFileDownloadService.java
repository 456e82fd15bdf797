package kd.imc.rim.formplugin.downloadcenter;

import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 发票文件打包下载到下载中心
 */
public class InvoiceFileDownloadService {

    public static void downloadFile(AbstractFormPlugin plugin, String type, Object[] pks, String downOriginalTypes) {
        throw new UnsupportedOperationException("issue 6");
    }
}
