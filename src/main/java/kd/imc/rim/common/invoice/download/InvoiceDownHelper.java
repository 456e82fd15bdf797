/*
 * Finds which invoices already have a tax-bureau file application by going from serial numbers to
 * invoice numbers and checking the download account table.
 */
package kd.imc.rim.common.invoice.download;

import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.utils.StringUtils;

/**
 * 发票下载帮助类
 */
public class InvoiceDownHelper {

    /**
     * 已申请过税局源文件的发票流水号：申请台账（inout为7）按发票号码记录
     */
    public static Set<String> getDownloadedTaxFileNos(Object[] serialNos) {
        // Null and blank serial numbers are dropped before querying.
        Set<Object> nos = Stream.of(serialNos).filter(s -> s != null && StringUtils.isNotBlank(s.toString())).collect(Collectors.toSet());
        DynamicObjectCollection invoices = QueryServiceHelper.query("rim_invoice", "serial_no,invoice_no", new QFilter("serial_no", "in", nos).toArray());
        Set<String> invoiceNos = invoices.stream().map(s -> s.getString("invoice_no")).collect(Collectors.toSet());
        Set<String> applied = QueryServiceHelper.query("rim_down_account", "invoice_no",
                new QFilter("invoice_no", "in", invoiceNos).and("inout", "=", "7").toArray())
                .stream().map(s -> s.getString("invoice_no")).collect(Collectors.toSet());
        // Matching is by invoice number alone, so every serial sharing an applied number is
        // returned; for example S1 (no 111) and S2 (no 222) with only 111 applied give {S1}.
        return invoices.stream().filter(s -> applied.contains(s.getString("invoice_no")))
                .map(s -> s.getString("serial_no")).collect(Collectors.toSet());
    }
}
