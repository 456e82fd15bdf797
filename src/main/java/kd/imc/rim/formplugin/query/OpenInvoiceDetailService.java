package kd.imc.rim.formplugin.query;

import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 打开发票详情
 */
public class OpenInvoiceDetailService {

    public static void openEditViewByMainId(AbstractFormPlugin plugin, Long mainId) {
        throw new UnsupportedOperationException("issue 4");
    }

    public static void openEditViewByMultitenantMainId(AbstractFormPlugin plugin, Long mainId) {
        throw new UnsupportedOperationException("issue 4");
    }
}
