/*
 * Changes the status of selected rim_fpzs_config rows after the list's enable or disable operation
 * finishes. Disable loads the full records and sets status 0 on each one. The exception is a
 * record whose schema_number equals FPYZS_DEFAULT, ignoring case, which only raises an error
 * notification. Disable then saves all loaded records and reloads. Enable loads id, status and
 * modifydate through an id filter, sets status 1 and the current time, saves and reloads.
 */
package kd.imc.rim.formplugin.verify;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class FpzsConfigListPlugin extends AbstractListPlugin {
    private static final String FPZS_CONFIG_ENTITY = "rim_fpzs_config";
    private static final String FPZS_CONFIG_ENTRY = "rim_fpzs_config_entry";
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String key = afterDoOperationEventArgs.getOperateKey();
        if ("enable".equals(key)) {
            enableStatus();
        } else if("disable".equals(key)){
            DynamicObject[] fpzsconfig = BusinessDataServiceHelper.load(getSelectedRows().getPrimaryKeyValues(), EntityMetadataCache.getDataEntityType(FPZS_CONFIG_ENTITY));
            // An empty load shows a tip and returns before any save.
            if(fpzsconfig==null || fpzsconfig.length == 0){
                getView().showTipNotification(ResManager.loadKDString("找不到选中的数据", "FpzsConfigListPlugin_0", "imc-rim-formplugin"));
                return ;
            }
            // Records whether the default scheme was among the selected rows.
            Boolean isDefault = Boolean.FALSE;
            for(DynamicObject config : fpzsconfig){
                String schemaNumber = config.getString("schema_number");
                if("FPYZS_DEFAULT".equalsIgnoreCase(schemaNumber)){
                    getView().showErrorNotification(ResManager.loadKDString("发票助手默认配置方案不允许禁用", "FpzsConfigListPlugin_1", "imc-rim-formplugin"));
                    isDefault = Boolean.TRUE;
                }else{
                    config.set("status",  "0");
                }
            }
            // The whole array is saved, including a default record left unchanged.
            SaveServiceHelper.save(fpzsconfig);
            // Success is suppressed only when the single selected row was the default scheme. For
            // example, selecting it with one other row shows both the error and the success
            // notice.
            if(!isDefault || fpzsconfig.length!=1) {
                getView().showSuccessNotification(ResManager.loadKDString("禁用成功", "FpzsConfigListPlugin_2", "imc-rim-formplugin"));
            }
            reload();
        }
    }

    private void enableStatus(){
        // Unlike disable, enable loads only three fields and also refreshes modifydate.
        QFilter filter = new QFilter("id", "in", getSelectedRows().getPrimaryKeyValues());
        DynamicObject[] fpzsconfig = BusinessDataServiceHelper.load(FPZS_CONFIG_ENTITY, "id,status,modifydate", filter.toArray());
        for(DynamicObject config : fpzsconfig){
            config.set("status",  "1");
            config.set("modifydate",new Date());
        }
        SaveServiceHelper.save(fpzsconfig);
        // This notice is shown whether or not any rows were loaded.
        getView().showSuccessNotification(ResManager.loadKDString("启用成功", "FpzsConfigListPlugin_4", "imc-rim-formplugin"));
        reload();
    }
}
