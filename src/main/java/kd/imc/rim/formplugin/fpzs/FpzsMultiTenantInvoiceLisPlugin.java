/*
 * Shows the invoice list inside a picker form, lets the user return the selected invoices to the
 * calling form, and removes a personal-folder invoice after confirmation. Data flows one way
 * through loadData: the filter fields are read from the model and copied into the form's own
 * custom-parameter map. The list is then fetched either through the multi-tenant OpenAPI or from
 * the local helper, and rebuilt into the entryentity grid. Property changes, form creation and a
 * confirmed delete all end in loadData. Deletion takes two steps: afterDoOperation validates and
 * asks for confirmation, and confirmCallBack does the work when the answer is Yes.
 */
package kd.imc.rim.formplugin.fpzs;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;
import kd.imc.rim.common.multitenant.helper.RimInvoiceHelper;
import kd.imc.rim.common.multitenant.service.MultiTenantService;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.InvoiceConfigUtils;
import kd.imc.rim.formplugin.query.OpenInvoiceDetailService;

import org.apache.commons.lang3.StringUtils;

/**
 * 多租户模式下发票列表插件
 */
public class FpzsMultiTenantInvoiceLisPlugin extends AbstractFormPlugin implements RowClickEventListener{

    /**
     * 电子发票列表
     */
    public static final String BILL_LIST_AP = "entryentity";
    /**
     * Used as the callback id of the delete confirmation, so confirmCallBack can tell this
     * dialog's result apart from others.
     */
    public static final String DELETE_USER_INVOICE_BUTTON = "bardelete";

    /**
     * Column keys for the batch grid insert; their order must match the value[0] to value[6]
     * indices filled in loadData, or values land in the wrong columns.
     */
    private static final String[] FIELDS = new String[] {
            "id", "invoice_info", "saler_name", "invoice_no",
            "total_amount", "total_tax_amount", "invoice_date"};


    /**
     * Hooks toolbar item clicks (the import button) and row double-clicks on the invoice grid to
     * this plugin.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // 为本地按钮添加事件
        this.addItemClickListeners("toolbarap");
        EntryGrid entryGrid = this.getControl("entryentity");
        entryGrid.addRowClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        if (!InvoiceConfigUtils.showInvoiceInfo()) {
            getView().setVisible(Boolean.FALSE, "entryentity.invoice_info");
        }

        // Both date writes sit inside beginInit/endInit as initialisation. The default range runs
        // from one year before now up to now, and loadData is then called once explicitly.
        getModel().beginInit();
        getModel().setValue("start_date", DateUtils.addYear(new Date(), -1));
        getModel().setValue("end_date", new Date());
        getModel().endInit();

        // 刷新列表数据
        this.loadData();
        // 个人票夹显示删除电子发票操作
        initDeleteOperateColumnVisible();
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // Import button: sends the primary keys of the selected rows back to the parent form and
        // closes this one. Example: selecting grid rows 0 and 2 returns invoiceIds [pk of row 0,
        // pk of row 2].
        if (StringUtils.equals("baritemap1", evt.getItemKey())) {
            EntryGrid entryGrid = this.getControl("entryentity");
            int[] selectRows = entryGrid.getSelectRows();
            Map<String, Object> customParams = new HashMap<>(8);
            // Without a selection the form stays open and nothing is returned.
            if (selectRows.length < 1) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择至少一条数据再执行导入操作",
                        "FpzsMultiTenantAttachListPlugin_4", "imc-rim-formplugin"));
                return;
            }

            List<Long> primaryKeys = new ArrayList<>(8);
            DynamicObjectCollection dynamicCollection = getModel().getEntryEntity("entryentity");
            for (int selectedRow : selectRows) {
                DynamicObject rimInfo = dynamicCollection.get(selectedRow);
                primaryKeys.add((Long) rimInfo.getPkValue());
            }
            if (!CollectionUtils.isEmpty(primaryKeys)) {
                customParams.put("invoiceIds", primaryKeys);
                Map<String, Object> preCustomParams = this.getView().getFormShowParameter().getCustomParams();
                // isPerson is passed through unchanged from the parameters this form was opened
                // with.
                customParams.put("isPerson", preCustomParams.get("isPerson"));
            }
            this.getView().returnDataToParent(customParams);
            this.getView().close();
        }
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
    }

    /**
     * change事件中根据过滤表单数值控制list数据加载
     * @param e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // Any change to one of these five filter fields re-runs the query, so the grid always
        // reflects the current filters.
        if("status".equals(name) || "start_date".equals(name) || "end_date".equals(name)
                || "search_text".equals(name) || "original_state".equals(name)){
            //启用属性改变后，重新过滤
            this.loadData();
        }
    }


    /**
     * 加载数据
     */
    private void loadData(){
        // The dates are read without a null check and passed on as they are, including when the
        // user has cleared them.
        Date start = (Date) getModel().getValue("start_date");
        Date end = (Date) getModel().getValue("end_date");
        String status=(String)getModel().getValue("status");
        String originalState=(String)getModel().getValue("original_state");
        String searchText=(String)getModel().getValue("search_text");
        // The filters are written into the show parameter's own map rather than a copy. Later
        // readers of that map, such as the deleteRelation request, therefore also carry the last
        // used filters.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        customParams.put("entity","rim_invoice");
        customParams.put("start_date",start);
        customParams.put("end_date",end);
        customParams.put("status",status);
        customParams.put("original_state",originalState);
        customParams.put("search_text",searchText);
        Object[] invoiceList = null;
        // 多租户
        MultiTenantService service = new MultiTenantService();
        // In multi-tenant mode the remote service returns the list as a serialized string. It is
        // deserialized against the rim_invoice entity metadata so both branches yield
        // DynamicObject arrays.
        if (service.isMultiTenant()) {
            // 发送OpenApi请求
            String result = (String) service.doPost("RimInvoiceListServiceOpenApiImpl", "queryFpzsInvoiceList", customParams);
            MainEntityType type = EntityMetadataCache.getDataEntityType("rim_invoice");
            invoiceList = DynamicObjectSerializeUtil.deserialize(result, type);
        } else {
            invoiceList = RimInvoiceHelper.getRimInvoiceList("rim_invoice", customParams);
        }

        IDataModel model = this.getModel();
        // The grid is cleared before the null or empty check, so an empty or null result leaves an
        // empty grid rather than stale rows.
        model.deleteEntryData("entryentity");
        model.beginInit();
        if(invoiceList != null && invoiceList.length>0){
            TableValueSetter vs = new TableValueSetter(FIELDS);
            for (int i = 0; i < invoiceList.length; i++) {
                DynamicObject rimInfo = (DynamicObject) invoiceList[i];
                Object[] value = new Object[FIELDS.length];

                value[0] = rimInfo.getString("id");
                value[1] = rimInfo.getString("invoice_info");
                value[2] = rimInfo.getString("saler_name");
                value[3] = rimInfo.getString("invoice_no");
                value[4] = rimInfo.getBigDecimal("total_amount");
                value[5] = rimInfo.getBigDecimal("total_tax_amount");
                value[6] = rimInfo.getDate("invoice_date");
                vs.addRow(value);
            }
            AbstractFormDataModel dataModel = (AbstractFormDataModel) model;
            // A single batch insert of all collected rows replaces per-row creation; the cast
            // relies on the model being an AbstractFormDataModel.
            dataModel.batchCreateNewEntryRow("entryentity", vs);
        }
        model.endInit();
        // Clears the modified flag so that filling the grid does not count as a user edit of the
        // form.
        model.setDataChanged(false);
        
        this.getView().updateView("entryentity");
    }

    @Override
    public void entryRowDoubleClick(RowClickEvent evt) {
        int row = evt.getRow();
        DynamicObjectCollection dynamicCollection = getModel().getEntryEntity("entryentity");
        if (new MultiTenantService().isMultiTenant()) {
            OpenInvoiceDetailService.openEditViewByMultitenantMainId(this, (Long) dynamicCollection.get(row).getPkValue());
        } else {
            OpenInvoiceDetailService.openEditViewByMainId(this, (Long) dynamicCollection.get(row).getPkValue());
        }
    }

    /**
     * 初始化删除电子发票操作的显示、隐藏
     */
    private void initDeleteOperateColumnVisible() {
        // The delete column is shown only when the list was opened as the personal invoice folder.
        this.getView().setVisible(isPersonInvoice(), "listdeletenap");
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);

        if ("donothing".equals(afterDoOperationEventArgs.getOperateKey())) {
            if (!isPersonInvoice()) {
                this.getView().showTipNotification(ResManager.loadKDString("企业票夹列表不支持删除发票",
                        "FpzsMultiTenantInvoiceLisPlugin_1", "imc-rim-formplugin"));
                return;
            }
            EntryGrid entryGrid = this.getControl("entryentity");
            int[] selectRows = entryGrid.getSelectRows();
            if (selectRows.length < 1) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择发票",
                        "DownloadElectricOperateService_0", "imc-rim-formplugin"), 2000);
                return;
            }
            Map<Integer, String> btnNameMaps = new HashMap<>(2);
            btnNameMaps.put(MessageBoxResult.No.getValue(), ResManager.loadKDString("取消", "FpzsMultiTenantAttachListPlugin_1", "imc-rim-formplugin"));
            btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确认", "FpzsMultiTenantAttachListPlugin_2", "imc-rim-formplugin"));
            this.getView().showConfirm(ResManager.loadKDString("删除后数据无法查看，是否确认删除？",
                    "FpzsMultiTenantAttachListPlugin_3", "imc-rim-formplugin"), "", MessageBoxOptions.YesNo,
                    ConfirmTypes.Delete, new ConfirmCallBackListener(DELETE_USER_INVOICE_BUTTON, this), btnNameMaps);
        }
    }

    /**
     * 判断是否为个人发票
     */
    private boolean isPersonInvoice() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // String.valueOf turns a missing listType into the text "null", so a missing entry counts
        // as not personal.
        String listType = String.valueOf(customParams.get("listType"));
        return "operate_person_invoice".equals(listType);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if (DELETE_USER_INVOICE_BUTTON.equals(callBackId)) {
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                EntryGrid entryGrid = this.getControl("entryentity");
                int[] selectRows = entryGrid.getSelectRows();
                DynamicObjectCollection dynamicCollection = getModel().getEntryEntity("entryentity");
                Long primaryKeyValue = (Long) dynamicCollection.get(selectRows[0]).getPkValue();

                MultiTenantService service = new MultiTenantService();
                if (service.isMultiTenant()) {
                    // The key is added to the form's shared custom-parameter map, which at this
                    // point also holds the filter values written by loadData, and the whole map is
                    // posted.
                    Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
                    customParams.put("primaryKeyValue", primaryKeyValue);

                    service.doPost("RimInvoiceListServiceOpenApiImpl", "deleteRelation", customParams);
                } else {
                    InvoiceSaveService invoiceSaveService = new InvoiceSaveService();
                    // Locally the relation is removed for the current user; the third argument is
                    // passed as 0.
                    invoiceSaveService.deleteRelation(primaryKeyValue, RequestContext.get().getCurrUserId(), 0L);
                }

                this.loadData();

                this.getView().showSuccessNotification(ResManager.loadKDString("删除成功",
                        "FpzsMultiTenantAttachListPlugin_5", "imc-rim-formplugin"), 2000);
            }
        }
    }
}
