/*
 * Drives an invoice list that shows either one user's or one organisation's invoice folder,
 * narrowed by a date range, expense status, original state and a seller-name search. When the form
 * is created, a one-year date window is seeded between beginInit and endInit, so that seeding does
 * not go through propertyChanged. loadData is then called directly; it builds a QFilter from the
 * model fields and the form's custom params and refreshes the list. Later edits to any of the five
 * filter fields rebuild the filter the same way. The import button returns the selected invoice
 * keys to the parent form. Deletion takes two steps: afterDoOperation shows a confirm dialog, and
 * confirmCallBack removes the invoice relation.
 */
package kd.imc.rim.formplugin.fpzs;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.imc.rim.common.constant.InvoiceSaveConstant;
import kd.imc.rim.common.expense.service.ExpenseService;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.InvoiceConfigUtils;
import kd.imc.rim.formplugin.query.OpenInvoiceDetailService;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description 发票列表业务控制
 */
public class FpzsInvoiceLisNewtPlugin extends AbstractListPlugin {

    /**
     * Key of the bill list control, used both when registering listeners and each time the list is
     * looked up.
     */
    public static final String BILL_LIST_AP = "billlistap";
    /**
     * Also serves as the confirm-dialog callback id that confirmCallBack matches on.
     */
    public static final String DELETE_USER_INVOICE_BUTTON = "bardelete";

    @Override
    public void registerListener(EventObject e) {
        // Toolbar clicks reach itemClick, and double-clicks on a list row reach
        // listRowDoubleClick.
        addItemClickListeners("toolbarap");
        BillList billList = this.getControl(BILL_LIST_AP);
        billList.addListRowDoubleClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        if (!InvoiceConfigUtils.showInvoiceInfo()) {
            this.getView().setVisible(Boolean.FALSE, "invoice_info");
        }

        // Seeds a window running from one year ago to now, so the list is never unbounded on first
        // load.
        this.getModel().beginInit();
        this.getModel().setValue("start_date", DateUtils.addYear(new Date(), -1));
        this.getModel().setValue("end_date", new Date());
        this.getModel().endInit();
        // Must come after endInit, because loadData reads the dates that were just seeded.
        this.loadData();
        initDeleteOperateColumnVisible();
    }

    @Override
    public void filterColumnSetFilter(SetFilterEvent args) {
        super.filterColumnSetFilter(args);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // Handles the import button: it collects the primary keys of the selected rows and hands
        // them back to the calling form.
        if (StringUtils.equals("baritemap1", evt.getItemKey())) {
            BillList billList = (BillList) this.getView().getControl(BILL_LIST_AP);
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            Map<String, Object> customParams = new HashMap<>(8);

            if (CollectionUtils.isEmpty(selectedRows)) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择至少一条数据再执行导入操作", "FpzsInvoiceLisNewtPlugin_0", "imc-rim-formplugin", new Object[0]));
                return;
            }

            List<Long> primaryKeys = new ArrayList<>(8);
            for (ListSelectedRow selectedRow : selectedRows) {
                // Empty selection entries are skipped, so primaryKeys can still end up empty even
                // though selectedRows was not.
                if (ObjectUtils.isEmpty(selectedRow)) {
                    continue;
                }
                // Assumes the list's primary keys are Long values.
                primaryKeys.add((Long) selectedRow.getPrimaryKeyValue());
            }
            if (!CollectionUtils.isEmpty(primaryKeys)) {
                customParams.put("invoiceIds", primaryKeys);
                Map<String, Object> preCustomParams = this.getView().getFormShowParameter().getCustomParams();
                // Passes the caller's isPerson flag back unchanged, so the parent can tell which
                // folder the ids came from.
                customParams.put("isPerson", preCustomParams.get("isPerson"));
            }
            // Runs even when no keys were collected; in that case the parent receives an empty map
            // and the view still closes.
            this.getView().returnDataToParent(customParams);
            this.getView().close();
        }
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // Only these five filter fields trigger a reload; changes to other fields leave the list
        // as it is.
        if ("status".equals(name) || "start_date".equals(name) || "end_date".equals(name) || "search_text".equals(name) || "original_state".equals(name)) {
            loadData();
        }
    }

    private void loadData() {
        Date start = (Date) this.getModel().getValue("start_date");
        Date end = (Date) this.getModel().getValue("end_date");
        String status = (String) this.getModel().getValue("status");
        String originalState = (String) this.getModel().getValue("original_state");
        String searchText = (String) this.getModel().getValue("search_text");

        // Every query starts from the condition delete = "1"; the other conditions are ANDed onto
        // it.
        QFilter filter = new QFilter("delete", "=", "1");

        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // A user id passed by the caller takes precedence; a value of zero or less falls back to
        // the logged-in user.
        Long userId = BigDecimalUtil.transDecimal(customParams.get(InvoiceSaveConstant.OPERATE_USER_ID)).longValue();
        if (userId <= 0) {
            userId = Long.valueOf(RequestContext.get().getUserId());
        }

        //过滤用户或者单位
        if ("operate_company_invoice".equals(customParams.get("listType"))) {
            // In company mode, the list is restricted to the collecting organisation, and an orgId
            // below 1 falls back to the current org. Any other listType restricts by collecting
            // user, and also by rim_user when the caller supplied one.
            long orgId = BigDecimalUtil.transDecimal(customParams.get("orgId")).longValue();
            if (orgId < 1L) {
                orgId = RequestContext.get().getOrgId();
            }
            filter = filter.and(new QFilter("collect_org_entry.collect_org", "=", orgId));
        } else {
            filter = filter.and(new QFilter("collect_user_entry.collect_user", "=", userId));

            Object rimUser = customParams.get("rim_user");
            if (rimUser != null) {
                filter = filter.and(new QFilter("collect_user_entry.rim_user", "=", rimUser));
            }
        }


        if (StringUtils.isNotEmpty(originalState)) {
            filter = filter.and(new QFilter("original_state", "=", originalState));
        }

        // A status of "0" keeps only invoices whose expense status equals EXPENSE_STATUS_RELATED.
        // Any other non-empty status keeps every invoice except those. An empty status adds no
        // condition.
        if ("0".equals(status)) {
            filter = filter.and(new QFilter("expense_status", "=", ExpenseService.EXPENSE_STATUS_RELATED));
        } else if (!StringUtils.isEmpty(status)) {
            filter = filter.and(new QFilter("expense_status", "!=", ExpenseService.EXPENSE_STATUS_RELATED));
        }
        if (start != null) {
            filter = filter.and(new QFilter("createtime", ">=", DateUtils.trunc(start)));
        }
        if (end != null) {
            // The upper bound is the truncated start of the day after end, so invoices created at
            // any time on the end day still match. For example, an end value on day D at 15:00
            // becomes midnight starting D+1.
            filter = filter.and(new QFilter("createtime", "<=", DateUtils.trunc(DateUtils.addDay(end, 1))));
        }

        if (!StringUtils.isEmpty(searchText)) {
            // Substring match: a search for "abc" becomes "%abc%", which matches seller names
            // containing abc anywhere.
            filter = filter.and(new QFilter("saler_name", "like", "%" + searchText + "%"));
        }

        BillList billList = (BillList) this.getView().getControl(BILL_LIST_AP);
        FilterParameter fp = new FilterParameter();
        fp.setFilter(filter);
        // Newest invoices are listed first.
        fp.setOrderBy("createtime desc");
        billList.setFilterParameter(fp);
        billList.refresh();
    }

    public void listRowDoubleClick(ListRowClickEvent evt) {
        ListSelectedRow currentListSelectedRow = evt.getCurrentListSelectedRow();
        // Opens the invoice detail for the double-clicked row, using its primary key as the main
        // id.
        OpenInvoiceDetailService.openEditViewByMainId(this, (Long) currentListSelectedRow.getPrimaryKeyValue());
    }


    /**
     * 根据请求参数动态设置操作列删除的可见性，仅在个人发票夹时显示
     */
    private void initDeleteOperateColumnVisible() {
        this.getView().setVisible(isPersonInvoice(), "listdeletenap");
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        // The "donothing" operation is what triggers deletion here. In company mode it is refused
        // outright, and no dialog is shown.
        if ("donothing".equals(afterDoOperationEventArgs.getOperateKey())) {
            if (!isPersonInvoice()) {
                getView().showTipNotification(ResManager.loadKDString("企业票夹列表不支持删除发票", "FpzsInvoiceLisNewtPlugin_1", "imc-rim-formplugin", new Object[0]));
                return;
            }
            BillList billList = (BillList) this.getView().getControl(BILL_LIST_AP);
            // Uses the list's current (focused) row rather than the checkbox selection, so only
            // one invoice is deleted at a time.
            ListSelectedRow currentListSelectedRow = billList.getCurrentSelectedRowInfo();
            if (currentListSelectedRow == null) {
                getView().showTipNotification(ResManager.loadKDString("请先选择发票", "FpzsInvoiceLisNewtPlugin_2", "imc-rim-formplugin", new Object[0]), 2000);
                return;
            }
            // Relabels the Yes and No buttons, keyed by the MessageBoxResult values the callback
            // later compares against.
            Map<Integer, String> btnNameMaps = new HashMap<>(2);
            btnNameMaps.put(MessageBoxResult.No.getValue(), ResManager.loadKDString("取消", "FpzsInvoiceLisNewtPlugin_3", "imc-rim-formplugin", new Object[0]));
            btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确认", "FpzsInvoiceLisNewtPlugin_4", "imc-rim-formplugin", new Object[0]));
            getView().showConfirm(ResManager.loadKDString("删除后数据无法查看，是否确认删除？", "FpzsInvoiceLisNewtPlugin_5", "imc-rim-formplugin", new Object[0]),
                    "", MessageBoxOptions.YesNo, ConfirmTypes.Delete, new ConfirmCallBackListener(DELETE_USER_INVOICE_BUTTON, this), btnNameMaps);
        }
    }

    private boolean isPersonInvoice() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // String.valueOf turns a missing listType into "null", which does not match, so the form
        // counts as company mode unless the caller passed operate_person_invoice.
        String listType = String.valueOf(customParams.get("listType"));
        return "operate_person_invoice".equals(listType);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        String callBackId = messageBoxClosedEvent.getCallBackId();

        if (DELETE_USER_INVOICE_BUTTON.equals(callBackId)) {
            // Only a Yes answer deletes. The current row is read again here, so it must still be
            // focused when the dialog closes.
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {

                BillList billlistap = (BillList) this.getView().getControl(BILL_LIST_AP);

                Long primaryKeyValue = (Long) billlistap.getCurrentSelectedRowInfo().getPrimaryKeyValue();

                InvoiceSaveService invoiceSaveService = new InvoiceSaveService();

                // Removes the relation between the invoice and the current request user.
                invoiceSaveService.deleteRelation(primaryKeyValue, RequestContext.get().getCurrUserId(), 0L);

                // Selection is cleared before the refresh so the removed row is no longer the
                // current row; refresh reuses the filter parameter set by loadData.
                billlistap.clearSelection();
                billlistap.refresh();

                this.getView().showSuccessNotification(ResManager.loadKDString("删除成功", "FpzsInvoiceLisNewtPlugin_6", "imc-rim-formplugin", new Object[0]),  2000);
            }
        }
    }
}
