/*
 * Shows attachment records from the rim_attach entity in an editable entry grid, filtered by
 * category, name and date range. loadData writes those filters into the form's own custom params
 * and fetches the records. In multi-tenant mode the fetch is a remote post whose string result is
 * deserialized; otherwise a local helper is called. The records are then rebuilt into grid rows in
 * a single batch laid out by FIELDS. afterDoOperation reacts to successful delete, import and
 * view_detail operations. Delete finishes in confirmCallBack, which removes the record and reloads
 * the grid, and a row double-click opens the same detail dialog as view_detail. Both loadData and
 * the delete path write into the shared custom params map.
 */
package kd.imc.rim.formplugin.fpzs;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;
import kd.imc.rim.common.invoice.query.AttachSaveService;
import kd.imc.rim.common.multitenant.helper.RimAttachListHelper;
import kd.imc.rim.common.multitenant.service.MultiTenantService;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.ViewUtil;

/**
 * 类型：服务端插件
 * 功能点：发票夹云附件列表插件
 **/
public class FpzsMultiTenantAttachListPlugin extends AbstractFormPlugin implements RowClickEventListener {

    /**
     * Key of the entry grid, despite the constant's name; both the control and the entry entity
     * use it.
     */
    public static final String BILL_LIST_AP = "entryentity";
    /**
     * Serves both as the operation key and as the confirm-dialog callback id.
     */
    private static final String DELETE_BUTTON = "delete";

    /**
     * Column order of grid rows: loadData fills value[0] to value[5] by position, so this array
     * and those assignments must change together.
     */
    private static final String[] FIELDS = new String[]{
            //ID
            "id",
            //文件类型
            "attach_category",
            //文件名称
            "attach_name",
            //上传时间
            "create_time",
            //文件格式
            "file_extension",
            //备注
            "remark"};

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("toolbarap");
        // Row clicks are routed to this plugin, and entryRowDoubleClick handles double-clicks.
        EntryGrid entryGrid = getControl(BILL_LIST_AP);
        entryGrid.addRowClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Seeds a one-year window without triggering propertyChanged; loadData is then called
        // explicitly.
        this.getModel().beginInit();
        this.getModel().setValue("start_date", DateUtils.addYear(new Date(), -1));
        this.getModel().setValue("end_date", new Date());
        this.getModel().endInit();
        this.loadData();
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // Each of these four filter fields reloads the grid when it changes.
        if ("search_category".equals(name) || "search_name".equals(name) || "end_date".equals(name) || "start_date".equals(name)) {
            loadData();
        }
    }

    private void loadData() {
        Date start = (Date) this.getModel().getValue("start_date");
        Date end = (Date) this.getModel().getValue("end_date");
        DynamicObject searchCategory = (DynamicObject) this.getModel().getValue("search_category");
        String searchName = (String) this.getModel().getValue("search_name");

        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // The filters are written into the form's own custom params map, so they stay there
        // between loads and are also sent along by the delete post.
        customParams.put("entity", "rim_attach");
        customParams.put("start_date", start);
        customParams.put("end_date", end);
        // Removed first so that clearing the category drops the previous category filter instead
        // of keeping it.
        customParams.remove("attach_category_id");
        if (searchCategory != null) {
            //附件类型
            customParams.put("attach_category_id", searchCategory.getPkValue());
        }
        // Put even when null or empty; how that is handled is up to the query service.
        customParams.put("attach_name", searchName);
        Object[] dynamicObjectCollection = null;
        MultiTenantService service = new MultiTenantService();
        // Multi-tenant mode posts the params to the remote list service and rebuilds entities from
        // the returned string using rim_attach metadata; otherwise the helper queries locally.
        if (service.isMultiTenant()) {
            String result = (String) service.doPost("RimAttachListServiceOpenApiImpl", "queryFpzsAttachList", customParams);
            MainEntityType type = EntityMetadataCache.getDataEntityType("rim_attach");
            dynamicObjectCollection = DynamicObjectSerializeUtil.deserialize(result, type);
        } else {
            dynamicObjectCollection = RimAttachListHelper.getRimAttachList("rim_attach", customParams);
        }

        IDataModel model = this.getModel();
        // Existing rows are cleared first so that a reload replaces the grid contents rather than
        // appending to them.
        model.deleteEntryData(BILL_LIST_AP);
        model.beginInit();
        if (dynamicObjectCollection != null && dynamicObjectCollection.length > 0) {
            TableValueSetter vs = new TableValueSetter(FIELDS);
            for (int i = 0; i < dynamicObjectCollection.length; i++) {
                DynamicObject rimInfo = (DynamicObject) dynamicObjectCollection[i];
                Object[] value = new Object[FIELDS.length];
                value[0] = rimInfo.getString("id");
                // The category is optional; without it, value[1] stays null.
                if (rimInfo.get("attach_category") != null) {
                    DynamicObject dynamicObject = (DynamicObject) (rimInfo.get("attach_category"));
                    value[1] = dynamicObject.getPkValue();
                }
                value[2] = rimInfo.getString("attach_name");
                value[3] = rimInfo.getDate("create_time");
                value[4] = rimInfo.getString("file_extension");
                value[5] = rimInfo.getString("remark");
                vs.addRow(value);
            }
            AbstractFormDataModel dataModel = (AbstractFormDataModel) model;
            // All rows are created in one batch call instead of one call per row.
            dataModel.batchCreateNewEntryRow("entryentity", vs);
        }
        model.endInit();
        // Marks the model as unchanged so that the rows loaded here do not count as edits.
        model.setDataChanged(false);
        this.getView().updateView(BILL_LIST_AP);
    }

    public void entryRowDoubleClick(RowClickEvent evt) {
        // The row index is used directly as an index into the entry collection.
        int row = evt.getRow();
        DynamicObjectCollection entity = this.getModel().getEntryEntity("entryentity");
        //查看详情
        viewDetail(entity.get(row).getPkValue());
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);

        OperationResult result = afterDoOperationEventArgs.getOperationResult();
        // Nothing is done unless the operation reported success.
        if (result != null && result.isSuccess()) {
            String operateKey = afterDoOperationEventArgs.getOperateKey();
            if (DELETE_BUTTON.equals(operateKey)) {
                EntryGrid entryGrid = this.getControl(BILL_LIST_AP);
                int[] selectRows = entryGrid.getSelectRows();
                // Requires a checked row before asking for confirmation, because the callback
                // reads the selection.
                if (selectRows.length < 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择附件", "FpzsMultiTenantAttachListPlugin_0", "imc-rim-formplugin", new Object[0]), 2000);
                    return;
                }
                Map<Integer, String> btnNameMaps = new HashMap<>(2);
                btnNameMaps.put(MessageBoxResult.No.getValue(), ResManager.loadKDString("取消", "FpzsMultiTenantAttachListPlugin_1", "imc-rim-formplugin", new Object[0]));
                btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确认", "FpzsMultiTenantAttachListPlugin_2", "imc-rim-formplugin", new Object[0]));
                this.getView().showConfirm(ResManager.loadKDString("删除后数据无法查看，是否确认删除？", "FpzsMultiTenantAttachListPlugin_3", "imc-rim-formplugin", new Object[0]),
                        "", MessageBoxOptions.YesNo, ConfirmTypes.Delete, new ConfirmCallBackListener(DELETE_BUTTON, this), btnNameMaps);
            } else if ("import".equals(operateKey)) {
                EntryGrid entryGrid = this.getControl(BILL_LIST_AP);
                int[] selectRows = entryGrid.getSelectRows();
                if (selectRows.length < 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择至少一条数据再执行导入操作", "FpzsMultiTenantAttachListPlugin_4", "imc-rim-formplugin", new Object[0]));
                    return;
                }
                Map<String, Object> returnData = new HashMap<>(8);
                DynamicObjectCollection entity = this.getModel().getEntryEntity("entryentity");
                // Ids are returned in the order of the selected row indices.
                Object[] ids = new Object[selectRows.length];
                for (int i = 0; i < selectRows.length; i++) {
                    ids[i] = entity.get(selectRows[i]).getPkValue();
                }
                returnData.put("attachIds", ids);
                this.getView().returnDataToParent(returnData);
                this.getView().close();
            } else if ("view_detail".equals(operateKey)) {
                EntryGrid entryGrid = this.getControl(BILL_LIST_AP);
                int[] selectRows = entryGrid.getSelectRows();
                // With no selection, the operation does nothing; otherwise only the first selected
                // row is shown.
                if (selectRows.length < 1) {
                    return;
                }
                DynamicObjectCollection entity = this.getModel().getEntryEntity("entryentity");

                //查看详情
                viewDetail(entity.get(selectRows[0]).getPkValue());
            }

        }
    }

    /**
     * Opens rim_fpzs_attach_edit as a dialog with editFlag "0", passing the attachment key as
     * attachid.
     */
    private void viewDetail(Object attachId) {
        Map<String, Object> customParams = new HashMap<>(8);
        customParams.put("attachid", attachId);
        customParams.put("editFlag", "0");
        //查看详情
        ViewUtil.openDialog(this, customParams, "rim_fpzs_attach_edit", "rim_fpzs_attach_edit");
    }


    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);

        if (DELETE_BUTTON.equals(messageBoxClosedEvent.getCallBackId())) {
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                EntryGrid entryGrid = this.getControl(BILL_LIST_AP);
                // Only the first selected row is deleted, even when several are checked; its key
                // is cast to Long.
                int[] selectRows = entryGrid.getSelectRows();
                DynamicObjectCollection entity = this.getModel().getEntryEntity("entryentity");
                Long primaryKeyValue = (Long) entity.get(selectRows[0]).getPkValue();
                MultiTenantService service = new MultiTenantService();
                // In multi-tenant mode, the key is added to the form's custom params and posted to
                // the remote delete; otherwise the local service deletes the attachment.
                if (service.isMultiTenant()) {
                    Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
                    customParams.put("primaryKeyValue", primaryKeyValue);
                    service.doPost("RimAttachListServiceOpenApiImpl", "deleteAttach", customParams);
                } else {
                    AttachSaveService.deleteAttach(primaryKeyValue);
                }

                // The grid is reloaded with the current filters so the deleted row disappears.
                this.loadData();

                this.getView().showSuccessNotification(ResManager.loadKDString("删除成功", "FpzsMultiTenantAttachListPlugin_5", "imc-rim-formplugin", new Object[0]), 2000);
            }
        }

    }
}
