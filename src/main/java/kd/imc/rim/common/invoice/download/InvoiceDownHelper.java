package kd.imc.rim.common.invoice.download;

import java.util.Set;

/**
 * 发票下载帮助类
 */
public class InvoiceDownHelper {

    public static Set<String> getDownloadedTaxFileNos(Object[] serialNos) {
        throw new UnsupportedOperationException("issue 6");
    }
}
