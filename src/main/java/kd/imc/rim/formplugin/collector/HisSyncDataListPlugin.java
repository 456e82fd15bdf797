/*
 * Imports a JSON array of history-sync requests as rows of rim_his_sync_data, then works through
 * those rows, syncing expense bills and invoice serial numbers through InvoiceHisDataSyncService.
 * The upload handler creates rows with status "0" (unprocessed). The toolbar start action holds a
 * distributed lock and repeatedly fetches batches of unprocessed rows, first bill rows and then
 * invoice rows, recording each outcome in the row's status. A stop flag in the shared cache is
 * checked before each bill and before each invoice batch, and a second cache entry holds a
 * timestamped progress message that showMsg displays.
 */
package kd.imc.rim.formplugin.collector;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.InvoiceSaveConstant;
import kd.imc.rim.common.expense.service.ExpenseService;
import kd.imc.rim.common.invoice.collector.InvoiceHisDataSyncService;
import kd.imc.rim.common.invoice.recognitionnew.task.handle.FileHandleService;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.FileUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 历史单据处理插件
 *
 */
public class HisSyncDataListPlugin extends AbstractListPlugin implements UploadListener {

    private static final Log logger = LogFactory.getLog(HisSyncDataListPlugin.class);

    /**
     * 单据号
     */
    private String type_bill = "1";

    /**
     * 发票
     */
    private String type_invoice = "2";

    /**
     * 未处理
     */
    private String status0 = "0";

    /**
     * 处理成功
     */
    private String status1 = "1";

    /**
     * 处理失败
     */
    private String status2 = "2";

    @Override
    public void afterCreateNewData(EventObject e) {
        // Shows any progress message still in the cache when the list opens, so a user who returns
        // to the page sees the last state of a run.
        showMsg();
    }

    @Override
    public void registerListener(EventObject e) {
        // The upload and the item clicks both come from this toolbar; afterUpload and itemClick
        // are the handlers registered here.
        Toolbar functionToolBarLeft = this.getControl("toolbarap");
        functionToolBarLeft.addUploadListener(this);
        functionToolBarLeft.addItemClickListener(this);
    }

    @Override
    public void afterUpload(UploadEvent evt) {
        Object[] urls = evt.getUrls();
        // Only the first uploaded URL is read; its content is parsed as UTF-8 JSON, an array of
        // objects with clientId, expenseId and serialNo.
        byte[] byt = FileUtils.getAttachmentByte(urls[0].toString());
        String json = null;
        try {
            json = new String(byt, "utf-8");
        } catch (UnsupportedEncodingException e) {
        }
        JSONArray array = JSONArray.parseArray(json);
        List<DynamicObject> list = new ArrayList<>(1000);
        for (int i = 0; i < array.size(); i++) {
            JSONObject obj = array.getJSONObject(i);
            String expenseid = obj.getString("expenseId");
            String clientid = obj.getString("clientId");
            String serialNo = obj.getString("serialNo");

            // Entries without a client id are skipped, as are entries with neither an expense id
            // nor a serial number.
            if (StringUtils.isEmpty(clientid)) {
                continue;
            }

            if (StringUtils.isEmpty(expenseid) && StringUtils.isEmpty(serialNo)) {
                continue;
            }

            DynamicObject dobject = BusinessDataServiceHelper.newDynamicObject("rim_his_sync_data");
            dobject.set("clientid", clientid);
            dobject.set("expenseid", expenseid);
            dobject.set("serialno", serialNo);
            dobject.set("status", status0);
            // An expense id makes a bill row (type "1") even when a serial number is also given; a
            // serial number alone makes an invoice row (type "2"). For example, {clientId:"c1",
            // serialNo:"s9"} becomes a type "2" row with status "0".
            if (StringUtils.isEmpty(expenseid)) {
                dobject.set("type", type_invoice);
            } else {
                dobject.set("type", type_bill);
            }
            // modifydatefield is also the sort key that getData uses to fetch batches.
            dobject.set("modifydatefield", new Date());
            list.add(dobject);
        }

        // All rows are saved in one call, and the uploaded file is then deleted from the
        // attachment store.
        SaveServiceHelper.save(list.toArray(new DynamicObject[0]));
        FileService service = FileServiceFactory.getAttachmentFileService();
        service.delete(urls[0].toString());

        getView().showTipNotification(ResManager.loadKDString("成功", "HisSyncDataListPlugin_0", "imc-rim-formplugin"));
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        if ("start".startsWith(evt.getItemKey())) {
            // The lock stops a second run from starting while one is active; when tryLock fails,
            // nothing is synced but the list is still refreshed.
            try (DLock lock = DLock.create("HisSyncDataListPlugin", "HisSyncDataListPlugin")) {
                if (lock.tryLock()) {
                    // Clears a stop flag left by an earlier stop, so this run is not halted at its
                    // first check.
                    CacheHelper.remove("HisSyncDataListPlugin");
                    int times = 0;
                    int count = 1;
                    // 先处理单据同步
                    while (times < 1000 && count > 0) {
                        // Each call handles up to 300 unprocessed rows of the type and returns how
                        // many it fetched. Handled rows are saved with status "1" or "2", so the
                        // next pass gets a new batch, and the loop ends when a fetch comes back
                        // empty.
                        count = sync(type_bill);
                    }

                    // Bill rows are drained before any invoice row is handled.
                    times = 0;
                    count = 1;
                    while (times < 1000 && count > 0) {
                        count = sync(type_invoice);
                    }
                    // Only reached when both loops finish; a stop throws from sync, which releases
                    // the lock through try-with-resources and skips this message and the refresh.
                    setMsg(ResManager.loadKDString("处理完成", "HisSyncDataListPlugin_1", "imc-rim-formplugin"));
                }
            }
            refresh();
        }
        if ("stop".startsWith(evt.getItemKey())) {
            setMsg(ResManager.loadKDString("停止操作", "HisSyncDataListPlugin_2", "imc-rim-formplugin"));
            // The flag is read before each bill and each invoice batch, so the running loop ends
            // with an exception at its next check.
            CacheHelper.put("HisSyncDataListPlugin", "stop", 600);
        }
        if ("showmsg".equals(evt.getItemKey())) {
            showMsg();
            refresh();
        }
        if ("reset".equals(evt.getItemKey())) {
            ListSelectedRowCollection selectCollection = ((IListView)getView()).getSelectedRows();

            // With no rows selected, reset does nothing.
            if (selectCollection.size() > 0) {
                DynamicObject[] dataList = BusinessDataServiceHelper.load(selectCollection.getPrimaryKeyValues(),
                    EntityMetadataCache.getDataEntityType("rim_his_sync_data"));

                for (DynamicObject obj : dataList) {
                    // Rows already at status "0" are left untouched, keeping their
                    // modifydatefield; changed rows get a new date and so a new place in the fetch
                    // order.
                    if (!status0.equals(obj.get("status"))) {
                        obj.set("status", status0);
                        obj.set("modifydatefield", new Date());
                    }
                }
                SaveServiceHelper.save(dataList);
                refresh();
            }
        }
    }

    /**
     * 刷新列表
     */
    private void refresh() {
        BillList billlist = this.getControl("billlistap");
        // The selection is cleared before reloading, so keys of rows shown before the refresh stay
        // out of the next reset.
        billlist.clearSelection();
        billlist.refresh();
    }

    /**
     * 历史数据同步
     * 
     * @param type
     * @return
     */
    private int sync(String type) {
        DynamicObjectCollection collect = getData(type);
        if (collect == null || collect.isEmpty()) {
            return 0;
        }
        // Bill rows are synced one at a time, each in its own transaction, and startDownAwsFile is
        // then called with the waiting state; invoice rows are sent together through syncSerial.
        if (type_bill.equals(type)) {
            for (DynamicObject obj : collect) {
                syncBill(obj.getLong("id"));
            }
            FileHandleService.startDownAwsFile(FileHandleService.FILE_STATE_WAIT);
        } else {
            List<Long> idList = new ArrayList<>(10);
            for (DynamicObject obj : collect) {
                idList.add(obj.getLong("id"));
            }

            syncSerial(idList);
        }

        // Returns the number fetched, not the number that succeeded; a value of 300 means more
        // rows may remain.
        return collect.size();
    }

    /**
     * 通过单据号同步
     * 
     * @param id
     */
    private void syncBill(Long id) {
        // Checked for each bill, so a stop takes effect before the next bill is started.
        if ("stop".equals(CacheHelper.get("HisSyncDataListPlugin"))) {
            setMsg(ResManager.loadKDString("强制停止", "HisSyncDataListPlugin_3", "imc-rim-formplugin"));
            throw new KDException(new ErrorCode("1001", ResManager.loadKDString("强制停止", "HisSyncDataListPlugin_3", "imc-rim-formplugin")));
        }

        // Reloaded by id so the status check sees the stored value rather than the batch query's
        // snapshot.
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(id, "rim_his_sync_data");
        if (!isContinue(obj)) {
            return;
        }

        // requiresNew makes each row's result commit on its own, so one failing bill does not undo
        // the others.
        try (TXHandle h = TX.requiresNew()) {
            try {
                setMsg(String.format(ResManager.loadKDString("正在处理单据%s", "HisSyncDataListPlugin_4", "imc-rim-formplugin"), obj.getString("expenseid")));
                // The count returned by the service is stored on the row with status "1".
                int count = InvoiceHisDataSyncService.syncExpenseInfo(null, obj.getString("clientid"), obj.getString("expenseid"), null);
                obj.set("count", count);
                obj.set("status", status1);
            } catch (KDBizException e1) {
                // Error code "9996" counts as success with count 0, after the expense's relations
                // are removed by deleteExpense.
                if ("9996".equals(e1.getErrorCode())) {
                    deleteExpense(obj.getString("expenseid"));
                    obj.set("count", 0);
                    obj.set("status", status1);
                } else {
                    obj.set("status", status2);
                }
            } catch (Throwable e1) {
                logger.info("单据同步处理失败{}", obj.getString("expenseid"));
                // Any other failure marks the row "2", so it is not fetched again until a reset.
                obj.set("status", status2);
            }

            obj.set("modifydatefield", new Date());
            SaveServiceHelper.save(new DynamicObject[] {obj});
        }
    }

    /**
     * 删除已经不存在的发票
     * 
     * @param expenseId
     */
    private void deleteExpense(String expenseId) {
        logger.info("单据同步发票不存在，删除单据{}", expenseId);
        // Only relations with resource "aws" for this expense id are deleted; their serial numbers
        // are then passed to updateInvoiceMain with a null second argument.
        QFilter resourceFilter = new QFilter("resource", "=", "aws");
        QFilter expenseFilter = new QFilter("expense_id", "=", expenseId);
        DynamicObjectCollection collect = QueryServiceHelper.query("rim_expense_relation", "id,serial_no",
            new QFilter[] {resourceFilter, expenseFilter});
        // With no matching relations, delete and updateInvoiceMain are called with empty lists.
        List<Object> deletList = new ArrayList<>(collect.size());
        List<String> serialList = new ArrayList<>(collect.size());
        for (DynamicObject object : collect) {
            deletList.add(object.get("id"));
            serialList.add(object.getString("serial_no"));
        }

        DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("rim_expense_relation"), deletList.toArray());
        ExpenseService expenseService = new ExpenseService();
        expenseService.updateInvoiceMain(serialList, null, InvoiceSaveConstant.INVOICE_SAVE_FROM_VALUE);
    }

    /**
     * 通过发票号同步
     * 
     * @param idList
     */
    private void syncSerial(List<Long> idList) {
        // Checked once per batch, unlike syncBill, which checks per row.
        if ("stop".equals(CacheHelper.get("HisSyncDataListPlugin"))) {
            setMsg(ResManager.loadKDString("强制停止", "HisSyncDataListPlugin_3", "imc-rim-formplugin"));
            throw new KDException(new ErrorCode("1001", ResManager.loadKDString("强制停止", "HisSyncDataListPlugin_3", "imc-rim-formplugin")));
        }
        try (TXHandle h = TX.requiresNew()) {
            DynamicObject[] dataList = BusinessDataServiceHelper.load(idList.toArray(),
                EntityMetadataCache.getDataEntityType("rim_his_sync_data"));
            // The serial numbers are sent grouped under the client id of their own rows.
            Map<String, JSONArray> arrays = new LinkedHashMap<>();
            for (DynamicObject obj : dataList) {
                // The LinkedHashMap keeps client ids in first-seen order: rows (c1,s1), (c2,s2),
                // (c1,s3) give two calls, c1 with [s1,s3] and then c2 with [s2].
                arrays.computeIfAbsent(obj.getString("clientid"), clientId -> new JSONArray()).add(obj.get("serialno"));
                // Rows are marked successful with count 1 before the remote calls. They are saved
                // only if every call returns without throwing.
                obj.set("status", status1);
                obj.set("count", 1);
                obj.set("modifydatefield", new Date());
            }

            setMsg(ResManager.loadKDString("正在同步发票", "HisSyncDataListPlugin_5", "imc-rim-formplugin"));
            for (Map.Entry<String, JSONArray> clientSerials : arrays.entrySet()) {
                // If any call throws, the save below is skipped and the exception leaves
                // itemClick, so the whole batch keeps status "0".
                InvoiceHisDataSyncService.syncExpenseInfo(null, clientSerials.getKey(), null, clientSerials.getValue());
            }
            SaveServiceHelper.save(dataList);
        }
    }

    private boolean isContinue(DynamicObject obj) {
        // True only for status "0"; rows already handled are skipped.
        return status0.equals(obj.get("status"));
    }

    /**
     * 获取未处理的数据
     * 
     * @param type
     * @return
     */
    private DynamicObjectCollection getData(String type) {
        // 同步类型
        QFilter filter1 = new QFilter("type", "=", type);
        // 未处理
        QFilter filter2 = new QFilter("status", "=", status0);

        // At most 300 rows, ordered by modifydatefield, with the id and the other columns the sync
        // methods read.
        return QueryServiceHelper.query("rim_his_sync_data", "clientid,expenseid,serialno,id,status,type",
            new QFilter[] {filter1, filter2}, "modifydatefield", 300);
    }

    private void setMsg(String msg) {
        // The message is prefixed with the current time and kept under a fixed key, so any later
        // request can read it through showMsg.
        CacheHelper.put("HisSyncDataListPlugin-msg", DateUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss") + msg, 100);
    }

    private void showMsg() {
        // Nothing is shown when the cache holds no message, for example after it has expired.
        String msg = CacheHelper.get("HisSyncDataListPlugin-msg");
        if (!StringUtils.isEmpty(msg)) {
            getView().showTipNotification(msg, 10000);
        }
    }
}
