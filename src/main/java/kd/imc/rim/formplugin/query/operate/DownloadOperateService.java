/*
 * Base download action for the invoice list. After the permission check it requires 1 to 2000
 * selected rows, then passes their primary keys and the operation type to
 * InvoiceFileDownloadService with no file-type filter. confirmCallBack opens the
 * bdm_download_center_v1 list in a new main tab when a message box is answered Yes.
 */
package kd.imc.rim.formplugin.query.operate;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.formplugin.downloadcenter.InvoiceFileDownloadService;

import org.apache.commons.collections.CollectionUtils;

public class DownloadOperateService extends InvoiceOperateService {
    private static Log LOGGER = LogFactory.getLog(DownloadOperateService.class);

    /**
     * Sets the inherited type and plugin fields; subclasses such as DownloadElectricOperateService
     * reuse this constructor.
     */
    public DownloadOperateService(String type, AbstractFormPlugin plugin) {
        this.plugin = plugin;
        this.type = type;
    }

    @Override
    public void operate() {
        if (checkPermission()){
            AbstractListPlugin listPlugin = (AbstractListPlugin) plugin;
            ListSelectedRowCollection selectCollection = ((IListView) listPlugin.getView()).getSelectedRows();
            if(CollectionUtils.isEmpty(selectCollection)){
                plugin.getView().showTipNotification(ResManager.loadKDString("请先选择发票",
                        "DownloadOperateService_0",
                        "imc-rim-formplugin", new Object[0]), 2000);
                return;
            }
            int size = selectCollection.size();
            // 2000 rows are accepted; 2001 or more stop with a tip, and nothing is downloaded.
            if(size > 2000){
                plugin.getView().showTipNotification(ResManager.loadKDString("选择超过2000",
                        "DownloadOperateService_1",
                        "imc-rim-formplugin", new Object[0]));
                return;
            }

            // null means no file-type selection; DownloadElectricOperateService passes the user's
            // choice in this position instead.
            InvoiceFileDownloadService.downloadFile(plugin, type, selectCollection.getPrimaryKeyValues(), null);
        }else{
            plugin.getView().showErrorNotification(ResManager.loadKDString("无“发票主表”的“发票下载”权限，请联系管理员。",
                    "DownloadOperateService_3", "imc-rim-formplugin", new Object[0]));
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Any answer other than Yes leaves the view as it is.
        if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            ListShowParameter showParameter = new ListShowParameter();
            showParameter.setBillFormId("bdm_download_center_v1");
            showParameter.setFormId("bos_list");
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            plugin.getView().showForm(showParameter);
        }
    }
}
