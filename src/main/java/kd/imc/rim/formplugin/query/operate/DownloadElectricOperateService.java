/*
 * Exports the tax-bureau source files of digital invoices in two steps. operate checks permission
 * and requires between 1 and 2000 selected rows. It rejects the whole export if any selected
 * invoice is not a digital special or ordinary invoice, listing every such invoice; when all pass,
 * it opens the rim_filetype_selected dialog under the action id type. closedCallBack then takes
 * the chosen file types and starts the download through the same InvoiceFileDownloadService call
 * the parent class makes, this time passing those types.
 */
package kd.imc.rim.formplugin.query.operate;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.MessageTypes;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.ViewUtil;
import kd.imc.rim.formplugin.downloadcenter.InvoiceFileDownloadService;

import org.apache.commons.collections.CollectionUtils;

/**
 * 导出数电发票的税局源文件，先选择文件类型再下载
 */
public class DownloadElectricOperateService extends DownloadOperateService {
    private static Log LOGGER = LogFactory.getLog(DownloadElectricOperateService.class);

    /**
     * Delegates to DownloadOperateService, which stores type and plugin.
     */
    public DownloadElectricOperateService(String type, AbstractFormPlugin plugin) {
        super(type, plugin);
    }

    @Override
    public void operate() {
        if (checkPermission()) {
            AbstractListPlugin listPlugin = (AbstractListPlugin) plugin;
            ListSelectedRowCollection selectCollection = ((IListView) listPlugin.getView()).getSelectedRows();
            if(CollectionUtils.isEmpty(selectCollection)){
                plugin.getView().showTipNotification(ResManager.loadKDString("请先选择发票",
                        "DownloadElectricOperateService_0",
                        "imc-rim-formplugin", new Object[0]), 2000);
                return;
            }
            int size = selectCollection.size();
            // The limit is inclusive: 2000 rows pass, while 2001 stop with a tip.
            if(size > 2000){
                plugin.getView().showTipNotification(ResManager.loadKDString("选择超过2000",
                        "DownloadElectricOperateService_1",
                        "imc-rim-formplugin", new Object[0]));
                return;
            }

            QFilter qFilter = new QFilter("id", "in", selectCollection.getPrimaryKeyValues());
            DynamicObjectCollection collection = QueryServiceHelper.query("rim_invoice","invoice_code,billno,invoice_no,invoice_type",
                    new QFilter[]{qFilter});
            StringBuilder message = new StringBuilder();
            // Nothing is skipped or counted here; every invalid invoice adds a line, and a single
            // line is enough to cancel the whole export.
            for(DynamicObject invoice : collection) {
                long invoiceType = DynamicObjectUtil.getDynamicObjectLongValue(invoice.get("invoice_type"));
                String invoiceCode = invoice.getString("invoice_code");
                String invoiceNo = invoice.getString("invoice_no");
                String codeGroup = CommonUtils.getInvoiceCodeNoGroup(invoiceCode, invoiceNo);
                if (!InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode().equals(invoiceType) && !InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(invoiceType)) {
                    String msg = String.format(ResManager.loadKDString("发票：%1$s非数电普票或者数电专票，只支持导出数电发票文件。","DownloadElectricOperateService_2", "imc-rim-formplugin", new Object[0]), codeGroup);
                    message.append(msg);
                    message.append(ViewUtil.LINE_SEPARATOR);
                }
            }
            if (StringUtils.isNotEmpty(message.toString())) {
                plugin.getView().showMessage(ResManager.loadKDString("导出税局数电源文件失败", "DownloadElectricOperateService_3", "imc-rim-formplugin", new Object[0]), message.toString(), MessageTypes.Default);
                return;
            }
            // The dialog is opened under the action id type, which closedCallBack compares
            // against; the download itself only happens after the dialog closes.
            ViewUtil.openDialog(plugin, null, "rim_filetype_selected", type);
        }else{
            plugin.getView().showErrorNotification(ResManager.loadKDString("无“发票主表”的“发票下载”权限，请联系管理员。",
                    "DownloadElectricOperateService_4", "imc-rim-formplugin", new Object[0]));
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        // Acts only on this operation's dialog and only when it returned data; any other close is
        // ignored.
        if (type.equals(actionId) && closedCallBackEvent.getReturnData() != null) {
            Map<String, Object> data = (Map<String, Object>) closedCallBackEvent.getReturnData();
            String downOriginalTypes = (String) data.get("downOriginalTypes");
            AbstractListPlugin listPlugin = (AbstractListPlugin) plugin;
            // The selection is read again from the list view at callback time, so it is whatever
            // is selected when the dialog closes, not necessarily the rows checked in operate.
            ListSelectedRowCollection selectCollection = ((IListView) listPlugin.getView()).getSelectedRows();
            // downOriginalTypes is passed on as the dialog returned it; the parent's plain
            // download passes null in this position.
            InvoiceFileDownloadService.downloadFile(plugin, type, selectCollection.getPrimaryKeyValues(), downOriginalTypes);
        }
    }
}
