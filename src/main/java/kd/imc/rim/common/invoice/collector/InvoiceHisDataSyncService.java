/*
 * Pulls invoices of an expense, or of given serial numbers, from the invoice cloud and mirrors
 * them locally. syncExpenseInfo sends the request through ask, saves each supported invoice with
 * its type-specific InvoiceSaveService, records an aws relation via saveRelation, prunes aws
 * relations the cloud no longer lists via deleteOtherRelations, and finally lets ExpenseService
 * recompute expense status for every touched serial number.
 */
package kd.imc.rim.common.invoice.collector;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.InvoiceSaveConstant;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.expense.service.ExpenseService;
import kd.imc.rim.common.invoice.recognitionnew.task.handle.FileHandleService;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;
import kd.imc.rim.common.utils.AwsFpyService;
import kd.imc.rim.common.utils.StringUtils;

/**
 * 历史数据同步：从发票云取报销单（或流水号）的发票，保存发票及其发票云报销关系（resource = aws）
 */
public class InvoiceHisDataSyncService {
    private static final Log LOGGER = LogFactory.getLog(InvoiceHisDataSyncService.class);
    /**
     * Source value marking relations created by this sync, as opposed to those entered in this
     * system.
     */
    private static final String RESOURCE_AWS = "aws";
    private static final String RELATION = "rim_expense_relation";

    /**
     * 同步报销单expenseId的发票，expenseId为空时同步serialNos的发票，返回保存的发票数；
     * 发票云的失败以其错误码抛出KDBizException（单据不存在为9996）。
     * 按流水号同步的发票文件在此下载，按单据同步的由调用方分批下载。
     */
    public static int syncExpenseInfo(Long orgId, String clientId, String expenseId, JSONArray serialNos) {
        JSONObject body = new JSONObject();
        body.put("clientId", clientId);
        body.put("expenseId", expenseId);
        body.put("serialNos", serialNos);
        JSONArray invoices = ask(body);
        Set<String> answered = new LinkedHashSet<>();
        Set<String> serials = new LinkedHashSet<>();
        // A missing data array is treated as no invoices.
        for (int i = 0; invoices != null && i < invoices.size(); i++) {
            JSONObject invoice = invoices.getJSONObject(i);
            // The cloud's serial number is recorded before the type check, so an unsupported
            // invoice still keeps its existing aws relation when stale ones are pruned.
            answered.add(invoice.getString("serialNo"));
            InvoiceSaveService service = InvoiceSaveService.newInstance(invoice.getString("invoiceType"));
            if (service == null) {
                LOGGER.info("历史数据同步不支持的发票类型{}", invoice.getString("serialNo"));
                continue;
            }
            // A null orgId leaves whatever org the invoice JSON already carries.
            if (orgId != null) {
                invoice.put("org", orgId);
            }
            // Invoices with a download link are saved in the same wait file state that
            // startDownAwsFile is later called with.
            if (StringUtils.isNotBlank(invoice.getString("downloadUrl"))) {
                invoice.put("fileState", FileHandleService.FILE_STATE_WAIT);
            }
            String serialNo = service.save(invoice).getString("serial_no");
            saveRelation(invoice, serialNo);
            // The saved serial number is kept too, since it is the one the relation was stored
            // under.
            answered.add(serialNo);
            serials.add(serialNo);
        }
        // The count is taken before removed serials are added, so it covers only invoices saved in
        // this call, each distinct serial once.
        int count = serials.size();
        if (StringUtils.isNotBlank(expenseId)) {
            // Serials whose relations were removed join the status update so they can fall back to
            // unrelated.
            serials.addAll(deleteOtherRelations(expenseId, answered));
        }
        new ExpenseService().updateInvoiceMain(new ArrayList<>(serials), expenseId, InvoiceSaveConstant.INVOICE_SAVE_FROM_VALUE);
        if (StringUtils.isBlank(expenseId)) {
            FileHandleService.startDownAwsFile(FileHandleService.FILE_STATE_WAIT);
        }
        return count;
    }

    /**
     * 发票云的同步结果中的发票，失败时抛出其错误码
     */
    private static JSONArray ask(JSONObject body) {
        // A network failure becomes a generic business exception; a cloud failure keeps its own
        // errcode and description in the thrown exception's error code.
        AwsFpyService aws = AwsFpyService.newInstance();
        JSONObject result;
        try {
            result = aws.postAppJson(aws.getUrl("sync_expense_info"), body.toJSONString());
        } catch (IOException e) {
            LOGGER.error("历史数据同步请求失败", e);
            throw new KDBizException(ResManager.loadKDString("发票云请求失败", "InvoiceHisDataSyncService_0", "imc-rim-common"));
        }
        if (!ResultContant.isSuccess(result)) {
            String code = result == null ? "###" : result.getString("errcode");
            throw new KDBizException(new ErrorCode(code, result == null ? null : result.getString("description")));
        }
        return result.getJSONArray("data");
    }

    /**
     * 发票所属报销单的aws关系，已有则不重复
     */
    private static void saveRelation(JSONObject invoice, String serialNo) {
        // The relation uses the expense id reported on each invoice, not the method argument, so
        // serial-number syncs also create relations; invoices without one get none.
        String expenseId = invoice.getString("expenseId");
        if (StringUtils.isBlank(expenseId)) {
            return;
        }
        // Checking source, expense and serial together prevents duplicate relations when the same
        // expense is synced again.
        QFilter filter = new QFilter("resource", "=", RESOURCE_AWS).and("expense_id", "=", expenseId).and("serial_no", "=", serialNo);
        if (BusinessDataServiceHelper.loadSingle(RELATION, "id", filter.toArray()) != null) {
            return;
        }
        DynamicObject relation = BusinessDataServiceHelper.newDynamicObject(RELATION);
        relation.set("expense_id", expenseId);
        relation.set("expense_num", invoice.getString("expenseNum"));
        relation.set("entity_id", invoice.getString("entityId"));
        relation.set("serial_no", serialNo);
        relation.set("resource", RESOURCE_AWS);
        relation.set("create_time", new Date());
        SaveServiceHelper.save(new DynamicObject[]{relation});
    }

    /**
     * 删除报销单中发票云已不再包含的发票的aws关系，返回这些发票的流水号
     */
    private static Set<String> deleteOtherRelations(String expenseId, Set<String> kept) {
        Set<String> removed = new LinkedHashSet<>();
        // Only aws relations of this expense are considered; relations entered in this system are
        // not deleted here.
        QFilter filter = new QFilter("resource", "=", RESOURCE_AWS).and("expense_id", "=", expenseId);
        for (DynamicObject relation : BusinessDataServiceHelper.load(RELATION, "id,serial_no", filter.toArray())) {
            if (!kept.contains(relation.getString("serial_no"))) {
                removed.add(relation.getString("serial_no"));
                // Each stale relation is deleted individually by primary key.
                DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType(RELATION), new Object[]{relation.getPkValue()});
            }
        }
        return removed;
    }
}
