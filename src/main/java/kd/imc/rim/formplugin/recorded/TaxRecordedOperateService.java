/*
 * Runs the tax-bureau recording actions on invoices selected in a list: submitting them for
 * recording, revoking recording, and maintaining the recording purpose or time. operate re-reads
 * and checks the selected invoices for the action held in type, then opens a modal form (submit,
 * maintain) or asks for confirmation (revoke). The close callback and the confirm listener both
 * carry type as their id, and closedCallBack and confirmCallBack act only when that id matches.
 * Submit and revoke both end in invokeRecorded, which sends the invoices per buyer tax number and
 * recording purpose to a deduction service. saveRecordedLog then stores a log and per-invoice
 * account rows for each request that got a result other than a login error.
 */
package kd.imc.rim.formplugin.recorded;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.InvoiceDownloadConstant;
import kd.imc.rim.common.constant.RecordedConstant;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.common.invoice.deduction.DeductServiceFactory;
import kd.imc.rim.common.invoice.deduction.SelectAccountService;
import kd.imc.rim.common.invoice.model.SelectLog;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.ListUtils;
import kd.imc.rim.common.utils.StringUtils;
import kd.imc.rim.common.utils.TenantUtils;
import kd.imc.rim.common.utils.UUID;
import kd.imc.rim.common.utils.ViewUtil;
import kd.imc.rim.formplugin.query.operate.InvoiceOperateService;

import org.apache.commons.collections.CollectionUtils;

/**
 * Each instance serves one action: the type given at construction decides the checks in operate,
 * the form or confirmation shown, and which branch the callbacks take.
 */
public class TaxRecordedOperateService extends InvoiceOperateService {

    private static Log logger = LogFactory.getLog(TaxRecordedOperateService.class);

    public static final String OPERATE_TYPE = "operatetype";
    /**
     * Key under which the invoice list travels, both in the custom parameters of the opened forms
     * and in each request sent to the deduction service; saveRecordedLog reads the list back from
     * the same key.
     */
    public static final String INVOICES = "invoices";

    /**
     * plugin must be a list plugin, because operate and confirmCallBack cast it to
     * AbstractListPlugin and its view to IListView.
     */
    public TaxRecordedOperateService(String type, AbstractFormPlugin plugin) {
        this.plugin = plugin;
        this.type = type;
    }


    @Override
    public void operate() {
        // Returns without doing anything further when the permission check fails.
        if (!checkPermission()){
            return ;
        }
        AbstractListPlugin listPlugin = (AbstractListPlugin) plugin;
        ListSelectedRowCollection selectCollection = ((IListView) listPlugin.getView()).getSelectedRows();
        if (CollectionUtils.isEmpty(selectCollection)) {
            plugin.getView().showTipNotification(ResManager.loadKDString("请先选择发票", "RecordedOperateService_0", "imc-rim-formplugin"), 2000);
            return;
        }
        Map<String, Object> parentCustomParams = listPlugin.getView().getFormShowParameter().getCustomParams();

        // Re-reads the selected ids from rim_invoice, newest id first, so the checks below use
        // stored values rather than what the list rows show.
        QFilter filte = new QFilter("id", "in", selectCollection.getPrimaryKeyValues());
        DynamicObjectCollection invoiceCollection = QueryServiceHelper.query("rim_invoice",
                "id,serial_no,invoice_type,invoice_code,invoice_no,invoice_date,invoice_amount,total_tax_amount,total_amount,effective_tax_amount,"
                        + "buyer_tax_no,org,invoice_status,saler_name,saler_tax_no,"
                        + "invoice_risk_level,electronic_no,createtime,account_time,tax_recorded_status,tax_recorded_purpose,tax_recorded_time",
                new QFilter[]{filte},"id desc");

        // count is the number of invoices found; it is reported as the failure count when any
        // check fails.
        int count = invoiceCollection.size();
        StringBuilder message = new StringBuilder();
        JSONArray invoices = new JSONArray();
        for (DynamicObject object : invoiceCollection) {
            String  recordedStatus = object.getString("tax_recorded_status");
            String invoiceCode = object.getString("invoice_code");
            String invoiceNo = object.getString("invoice_no");
            // codeGroup combines code and number to name the invoice in every message below.
            String codeGroup = CommonUtils.getInvoiceCodeNoGroup(invoiceCode,invoiceNo);
            Long invoiceType = DynamicObjectUtil.getDynamicObjectLongValue(object.get("invoice_type"));
            // A missing or non-positive invoice type and a blank serial number are rejected
            // whatever the action.
            if (invoiceType == null || invoiceType <= 0) {
                String msg = String.format(
                        ResManager.loadKDString("发票：%1$s的发票类型不能为空", "RecordedOperateService_14", "imc-rim-formplugin"),codeGroup);
                message.append(msg);
                message.append(ViewUtil.LINE_SEPARATOR);
            }
            String serialNo = object.getString("serial_no");
            if (StringUtils.isBlank(serialNo)) {
                String msg = String.format(
                        ResManager.loadKDString("发票：%1$s的流水号不能为空", "RecordedOperateService_15", "imc-rim-formplugin"),codeGroup);
                message.append(msg);
                message.append(ViewUtil.LINE_SEPARATOR);
            }
            // Submit accepts a blank status or "01", which the message calls not yet recorded; an
            // invoice in status "02", for example, adds a line and blocks the whole submission.
            if ("recorded_commit".equals(type) && StringUtils.isNotBlank(recordedStatus) && !"01".equals(recordedStatus)){
               String msg = String.format(
                        ResManager.loadKDString("发票：%1$s的入账状态不等于未入账，请选择未入账数据", "RecordedOperateService_5", "imc-rim-formplugin"),codeGroup);
               message.append(msg);
               message.append(ViewUtil.LINE_SEPARATOR);
            }
            // Revoke accepts only "02" or "03", the two recorded states named in the message, so a
            // blank status is rejected here.
            if ("recorded_revoke".equals(type) && !"02".equals(recordedStatus) && !"03".equals(recordedStatus)){
                String msg = String.format(
                        ResManager.loadKDString("发票：%1$s的入账状态不等于已入账(企业所得税前扣除) 或 已入账(企业所得税不扣除)", "RecordedOperateService_9", "imc-rim-formplugin"),codeGroup);
                message.append(msg);
                message.append(ViewUtil.LINE_SEPARATOR);
            }
            // Maintaining time or purpose rejects "02", "03" and "06", which the message describes
            // as recorded or revoked; every other status, blank included, passes.
            if (("maintain_recorded_time".equals(type) || "maintain_recorded_purpose".equals(type))
                    && ("02".equals(recordedStatus) || "03".equals(recordedStatus) || "06".equals(recordedStatus))){
                String msg = String.format(
                        ResManager.loadKDString("发票：%1$s已入账或已撤销入账，不能修改税局入账用途或税局入账时间", "RecordedOperateService_10", "imc-rim-formplugin"),codeGroup);
                message.append(msg);
                message.append(ViewUtil.LINE_SEPARATOR);
            }
            // message accumulates across invoices, so once any invoice fails no later one is
            // added; that does not matter, because any failure cancels the action, and invoices is
            // only used when every invoice passed.
            if (StringUtils.isBlank(message.toString())){
                invoices.add(object);
            }
        }
        // The title defaults to submit and is replaced for the other three actions; it heads the
        // error dialog and is cached below.
        String recordedName = ResManager.loadKDString("提交入账", "RecordedOperateService_1", "imc-rim-formplugin");
        if ("recorded_revoke".equals(type)) {
            recordedName = ResManager.loadKDString("撤销入账", "RecordedOperateService_2", "imc-rim-formplugin");
        }
        if ("maintain_recorded_purpose".equals(type)) {
            recordedName = ResManager.loadKDString("维护税局入账用途", "RecordedOperateService_3", "imc-rim-formplugin");
        }
        if ("maintain_recorded_time".equals(type)) {
            recordedName = ResManager.loadKDString("维护税局入账时间", "RecordedOperateService_4", "imc-rim-formplugin");
        }
        // Any failed check cancels the action for all selected invoices: with 5 selected and one
        // bad, showMessage gets 0 successes and 5 failures.
        if (StringUtils.isNotBlank(message.toString())){
            ViewUtil.showMessage(plugin,recordedName,message.toString(),0,count);
            return ;
        }
        // Stores the title in the page cache under "deduct_title" before any form or confirmation
        // is shown.
        plugin.getPageCache().put("deduct_title", recordedName);
        // Submit opens rim_tax_recorded_commit modally with the list's custom parameters plus the
        // checked invoices; the close callback id is type, which is how closedCallBack recognises
        // the returned data.
        if ("recorded_commit".equals(type)) {
            FormShowParameter showParameter = new FormShowParameter();
            parentCustomParams.put(INVOICES, invoices);
            showParameter.setCustomParams(parentCustomParams);
            showParameter.setFormId("rim_tax_recorded_commit");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            CloseCallBack closeCallBack = new CloseCallBack(plugin, this.type);
            showParameter.setCloseCallBack(closeCallBack);
            plugin.getView().showForm(showParameter);
        }
        // Revoke passes no invoices along; confirmCallBack reads the selection again once the user
        // answers, using type as the callback id.
        if ("recorded_revoke".equals(type)) {
            plugin.getView().showConfirm(String.format(ResManager.loadKDString("是否确认撤销入账？", "RecordedOperateService_11", "imc-rim-formplugin"))
                    , "", MessageBoxOptions.OKCancel, ConfirmTypes.Delete, new ConfirmCallBackListener(this.type), null);
        }
        // Both maintain actions share the rim_recorded_update form; update_type tells it which
        // field to change and the caption matches that choice.
        if ("maintain_recorded_time".equals(type) || "maintain_recorded_purpose".equals(type)) {
            FormShowParameter showParameter = new FormShowParameter();
            parentCustomParams.put(INVOICES, invoices);
            String updateType = "update_time";
            String title = ResManager.loadKDString("维护税局入账时间", "RecordedOperateService_4", "imc-rim-formplugin");
            if ("maintain_recorded_purpose".equals(type)) {
                updateType = "update_purpose";
                title = ResManager.loadKDString("维护税局入账用途", "RecordedOperateService_3", "imc-rim-formplugin");
            }
            parentCustomParams.put("update_type", updateType);
            showParameter.setCustomParams(parentCustomParams);
            showParameter.setFormId("rim_recorded_update");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            CloseCallBack closeCallBack = new CloseCallBack(plugin, this.type);
            showParameter.setCloseCallBack(closeCallBack);
            showParameter.setCaption(title);
            plugin.getView().showForm(showParameter);
        }

   }

    /**
     * 处理弹出框关闭后的回调值
     * @param closedCallBackEvent
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Close events whose action id differs from this instance's type are ignored.
        String actionId = closedCallBackEvent.getActionId();
        if (StringUtils.equals(this.type, actionId)) {
            //提示提交入账结果
            if ("recorded_commit".equals(type)){
                // The submit form is expected to return a map keyed by buyer tax number, then by
                // recording purpose, holding invoice JSON; this is the shape invokeRecorded takes,
                // so it is passed on unchanged.
                Object recordedParam = closedCallBackEvent.getReturnData();
                if (recordedParam != null) {
                    int success = invokeRecorded((Map<String, Map<String, List<JSONObject>>>)recordedParam);
                    // 返回的是同步的勾选条数，不代表入账成功条数，加个提示
                    if (success > 0){
                        plugin.getView().showSuccessNotification(
                                ResManager.loadKDString("正在处理中，请前往 进项抵扣-税局用票操作日志列表 查看处理日志，或稍后刷新当前页面查看结果", "RecordedOperateService_13", "imc-rim-formplugin"));
                    }
                }
                // The list refreshes even when the form returned nothing, so status changes made
                // meanwhile become visible.
                plugin.getView().invokeOperation("refresh");
            }
            if ("maintain_recorded_time".equals(type) || "maintain_recorded_purpose".equals(type)){
                // The maintain form returns a JSONObject with code and message: code "0000" shows
                // the message as success and refreshes the list, any other code shows it as a tip
                // without refreshing, and a blank message shows nothing.
                Object data = closedCallBackEvent.getReturnData();
                if (data != null) {
                    JSONObject returnData = (JSONObject)data;
                    if (StringUtils.isNotBlank(returnData.get("message").toString())){
                        if ("0000".equals(returnData.get("code"))){
                            plugin.getView().showSuccessNotification(returnData.get("message").toString(),2000);
                            plugin.getView().invokeOperation("refresh");
                        }else {
                            plugin.getView().showTipNotification(returnData.get("message").toString(), 2000);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Only the revoke confirmation is handled; any answer other than Yes leaves everything
        // unchanged.
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if ("recorded_revoke".equals(callBackId)) {
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                AbstractListPlugin listPlugin = (AbstractListPlugin) this.plugin;
                // The selection is read at the time the user answers, not taken from operate, and
                // the invoices are queried with the same fields.
                ListSelectedRowCollection selectCollection = ((IListView) listPlugin.getView()).getSelectedRows();
                QFilter filte = new QFilter("id", "in", selectCollection.getPrimaryKeyValues());
                DynamicObjectCollection invoiceCollection = QueryServiceHelper.query("rim_invoice",
                        "id,serial_no,invoice_type,invoice_code,invoice_no,invoice_date,invoice_amount,total_tax_amount,total_amount,effective_tax_amount,"
                                + "buyer_tax_no,org,invoice_status,saler_name,saler_tax_no,"
                                + "invoice_risk_level,electronic_no,createtime,account_time,tax_recorded_status,tax_recorded_purpose,tax_recorded_time",
                        new QFilter[]{filte},"id desc");
                if (CollectionUtils.isEmpty(invoiceCollection)){
                    logger.info("撤销勾选：没有查询到对应的数据，不做变动");
                    return ;
                }
                // 数据按购方税号分组
                Map<String, Map<String, List<JSONObject>>> recordedParam  = RecordedConstant.createRecordedParam(invoiceCollection,"06");
                // Unlike the submit path, no refresh is triggered here; the user is only told that
                // processing continues.
                int success = invokeRecorded(recordedParam);
                // 返回的是同步的勾选条数，不代表入账成功条数，加个提示
                if (success > 0){
                    plugin.getView().showSuccessNotification(
                            ResManager.loadKDString("正在处理中，请前往 进项抵扣-税局用票操作日志列表 查看处理日志，或稍后刷新当前页面查看结果", "RecordedOperateService_13", "imc-rim-formplugin"));
                }
            }
        }
    }

    /**
     * Invoices per request when the configuration gives no value or a non-positive one.
     */
    private static final int DEFAULT_SIZE = 500;
    /**
     * Returns how many invoices were sent in requests that got a result other than a login error,
     * which is not how many were recorded. Invoices with a blank buyer tax number, without a
     * usable service, or hit by a login error count as failed and are listed in one message. A
     * null result counts neither way. E.g. 3 invoices sent, 2 answered, 1 with a blank tax number
     * gives 2 successes and 1 failure.
     */
    public int invokeRecorded(Map<String, Map<String, List<JSONObject>>> returnData) {
        // The per-request limit comes from configuration key "recorded_size_4"; the check below
        // restores 500 for zero or negative values.
        int maxSize = InvoiceDownloadConstant.getPageSizeFromConfig(DEFAULT_SIZE, "recorded_size_4");
        if (maxSize <= 0) {
            maxSize = DEFAULT_SIZE;
        }
        StringBuilder message = new StringBuilder();
        // 返回结果去前往日志页面查询
        List<JSONObject> resultList = new ArrayList<>(1);
        int success = 0;
        int fail = 0;
        // 外层结构 以购方税号作为分组
        for (Map.Entry<String, Map<String, List<JSONObject>>> entry : returnData.entrySet()) {
            String buyTaxNo = entry.getKey();
            Map<String, List<JSONObject>> recordedData = entry.getValue();
            // A blank buyer tax number cannot be routed to any service, so every invoice under it,
            // across all purposes, is failed.
            if (StringUtils.isBlank(buyTaxNo)){
                for (List<JSONObject> value : recordedData.values()) {
                    fail += value.size();
                    for (JSONObject jsonObject : value) {
                        String invoiceCode = jsonObject.getString("invoiceCode");
                        String invoiceNo = jsonObject.getString("invoiceNo");
                        String codeGroup = CommonUtils.getInvoiceCodeNoGroup(invoiceCode,invoiceNo);
                        String msg = String.format(
                                ResManager.loadKDString("发票：%1$s 购方税号为空","TaxRecordedOperateService_1","imc-rim-formplugin"),codeGroup);
                        message.append(msg);
                        message.append(ViewUtil.LINE_SEPARATOR);
                    }
                }
                continue;
            }
            // The service is chosen by the deduction channel type looked up for the buyer tax
            // number; null means that channel cannot record, and the whole group fails.
            String dktype = DeductionConstant.getDkType(buyTaxNo);
            DeductService deductService = DeductServiceFactory.newInstanceForRecordedHandle(dktype);
            if (deductService == null) {
                for (List<JSONObject> value : recordedData.values()) {
                    fail += value.size();
                    for (JSONObject jsonObject : value) {
                        String invoiceCode = jsonObject.getString("invoiceCode");
                        String invoiceNo = jsonObject.getString("invoiceNo");
                        String codeGroup = CommonUtils.getInvoiceCodeNoGroup(invoiceCode,invoiceNo);
                        String msg = String.format(
                                ResManager.loadKDString("发票：%1$s 该组织的收票通道不支持税局入账操作","TaxRecordedOperateService_2","imc-rim-formplugin"),codeGroup);
                        message.append(msg);
                        message.append(ViewUtil.LINE_SEPARATOR);
                    }
                }
                continue;
            }
            // 内层结构 以税局入账用途作为分组
            for (Map.Entry<String, List<JSONObject>> recordedPurposeEntry : recordedData.entrySet()){
                String recordedPurpose = recordedPurposeEntry.getKey();
                List<JSONObject> invoices = recordedPurposeEntry.getValue();
                // 参数
                JSONObject param = new JSONObject();
                param.put("taxNo", buyTaxNo);
                param.put("nextEntryMarkStatus", recordedPurpose);
                if (CollectionUtils.isNotEmpty(invoices)) {
                    // 超过单次上限时分页提交
                    if (invoices.size() > maxSize){
                        List<List<JSONObject>> lists = ListUtils.splitList(invoices, maxSize);
                        for (List<JSONObject> list : lists){
                            JSONObject pageParam = param.clone();
                            pageParam.put(INVOICES, list);
                            JSONObject result = deductService.recordedCommit(pageParam);
                            if (result != null) {
                                // A login error is the only error recognised here; any other
                                // non-null result counts as success, and saveRecordedLog decides
                                // per request whether it failed.
                                if (ErrorType.NEED_LOGIN.getCode().equals(result.getString("errcode"))) {
                                    fail += list.size();
                                    String description = result.getString("description");
                                    for (JSONObject jsonObject : list){
                                        String invoiceCode = jsonObject.getString("invoiceCode");
                                        String invoiceNo = jsonObject.getString("invoiceNo");
                                        String codeGroup = CommonUtils.getInvoiceCodeNoGroup(invoiceCode,invoiceNo);
                                        String msg = codeGroup  + "==" + description;
                                        message.append(msg);
                                        message.append(ViewUtil.LINE_SEPARATOR);
                                    }
                                    continue;
                                }
                                success += list.size();
                                pageParam.put("result", result);
                                resultList.add(pageParam);
                            }
                        }
                        // Skips the single-request path after all pages have been sent.
                        continue;
                    }
                    param.put(INVOICES, invoices);
                    JSONObject result = deductService.recordedCommit(param);
                    if (result != null) {
                        if (ErrorType.NEED_LOGIN.getCode().equals(result.getString("errcode"))) {
                            fail += invoices.size();
                            String description = result.getString("description");
                            for (JSONObject jsonObject : invoices){
                                String invoiceCode = jsonObject.getString("invoiceCode");
                                String invoiceNo = jsonObject.getString("invoiceNo");
                                String codeGroup = CommonUtils.getInvoiceCodeNoGroup(invoiceCode,invoiceNo);
                                String msg = codeGroup  + "==" + description;
                                message.append(msg);
                                message.append(ViewUtil.LINE_SEPARATOR);
                            }
                            continue;
                        }
                        success += invoices.size();
                        param.put("result", result);
                        resultList.add(param);
                    }
                } else {
                    // Empty purpose groups are only logged; they count neither way.
                    logger.info("不存在发票信息，购方流水号，{}， 税局入账用途， {}", buyTaxNo, recordedPurpose);
                }
            }
        }
        //请求结果入库
        if (resultList != null && resultList.size() > 0) {
            saveRecordedLog(resultList);
        }
        // The title depends on type: revoke keeps its own name and any other type is reported as
        // submit.
        String recordedName = ResManager.loadKDString("提交入账", "RecordedOperateService_1", "imc-rim-formplugin");
        if ("recorded_revoke".equals(type)) {
            recordedName = ResManager.loadKDString("撤销入账", "RecordedOperateService_2", "imc-rim-formplugin");
        }
        // The dialog appears only when some invoice failed; when all succeed the callers show the
        // in-progress notice instead.
        if (StringUtils.isNotBlank(message.toString())) {
            ViewUtil.showMessage(plugin, recordedName, message.toString(),success,fail);
        }
        return success;
    }

    /**
     * For each answered request, writes one select log and one rim_select_account row per invoice,
     * using the current user, organisation and tenant.
     */
    private void saveRecordedLog(List<JSONObject> resultList) {
        String userId = RequestContext.get().getUserId();
        long orgId = RequestContext.get().getOrgId();
        String tenantNo = TenantUtils.getTenantNo();
        for (JSONObject jsonObject : resultList) {
            String taxNo = jsonObject.getString("taxNo");
            String nextEntryMarkStatus = jsonObject.getString("nextEntryMarkStatus");
            JSONObject result = jsonObject.getJSONObject("result");
            String description = result.getString("description");
            JSONObject data = result.getJSONObject("data");
            // batchNo comes from result.data.batchNo when present. A new batch number is generated
            // only when data is missing or lacks the key, so an empty batchNo value leaves it as
            // an empty string.
            String batchNo = "";
            if (data != null && data.containsKey("batchNo")) {
                Object batchNoObj = data.get("batchNo");
                if (!ObjectUtils.isEmpty(batchNoObj)) {
                    batchNo = batchNoObj.toString();
                }
            } else {
                batchNo = UUID.getBatchNo();
            }
            // Entries without invoices are skipped, so they get neither log nor rows.
            List<JSONObject> invoices = (List<JSONObject>) jsonObject.get(INVOICES);
            if (CollectionUtils.isEmpty(invoices)) {
                continue;
            }
            List<DynamicObject> selectAccountList = new ArrayList<>(invoices.size());
            // Failure is decided once per request by the result and applies to all its rows and
            // its log: handle status "2" when failed, "3" otherwise.
            boolean fail = !ResultContant.isSuccess(result);
            for (JSONObject invoice : invoices) {
                DynamicObject accountObject = BusinessDataServiceHelper.newDynamicObject("rim_select_account");
                accountObject.set("serial_no", invoice.getString("serial_no"));
                accountObject.set("batch_no", batchNo);
                accountObject.set("invoice_type", invoice.getLongValue("invoice_type"));
                // A missing or zero invoice org falls back to the organisation of the current
                // request.
                accountObject.set("org", invoice.getLongValue("org") != 0 ? invoice.getLongValue("org") : orgId);
                accountObject.set("deduction_purpose", nextEntryMarkStatus);
                accountObject.set("handle_status", fail ? "2" : "3");
                accountObject.set("invoice_code", invoice.get("invoiceCode"));
                accountObject.set("invoice_no", invoice.get("invoiceNo"));
                accountObject.set("electronic_no", invoice.getString("etaxInvoiceNo"));
                accountObject.set("invoice_amount", invoice.getBigDecimal("invoiceAmount"));
                accountObject.set("total_tax_amount", invoice.getBigDecimal("totalTaxAmount"));
                accountObject.set("invoice_date", invoice.getDate("invoice_date"));
                accountObject.set("saler_tax_no", invoice.getString("salerTaxNo"));
                accountObject.set("saler_name", invoice.getString("salerName"));
                accountObject.set("manage_status", "0");
                // The select time is the invoice's tax_recorded_time, not the time of this call.
                accountObject.set("select_time", invoice.getDate("tax_recorded_time"));
                accountObject.set("creater", userId);
                //直接勾选固定可查询标识
                accountObject.set("select_opera_type", "1");
                if (fail) {
                    // Truncating reassigns description, so the select log below also receives the
                    // shortened text: a 150-character description is stored as its first 100
                    // characters on every row and on the log.
                    if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(description) && description.length() > 100){
                        description = description.substring(0,100);
                    }
                    accountObject.set("description", description);
                }
                accountObject.set("create_time", new Date());
                accountObject.set("update_time", new Date());
                accountObject.set("tenant_no",tenantNo);
                selectAccountList.add(accountObject);
            }
            // The log records the total invoice count; on failure, the fail count equals that
            // total and the description is set, while the success count stays 0 in both cases.
            SelectLog selectLog = new SelectLog();
            selectLog.setBatchNo(batchNo);
            selectLog.setTaskNo(UUID.randomUUID());
            selectLog.setFailNum(0);
            selectLog.setSuccessNum(0);
            if (fail) {
                selectLog.setDescription(description);
                selectLog.setFailNum(invoices.size());
            }
            selectLog.setTotalNum(invoices.size());
            selectLog.setSelectType("7");
            selectLog.setOperateType(nextEntryMarkStatus);
            //直接勾选固定可查询标识
            selectLog.setSelectOperaType("1");
            selectLog.setOrgId(orgId);
            selectLog.setUserId(userId);
            selectLog.setTaxNo(taxNo);
            selectLog.setAsyncFlag("1");
            selectLog.setHandleStatus(fail ? "2" : "3");
            selectLog.setBillType("0");
            // The log and its account rows are written in one transaction. Any error marks it for
            // rollback and is rethrown, which also leaves the loop, so later entries in resultList
            // are not written.
            try (TXHandle txHandle = TX.required()) {
                try {
                    SelectAccountService.insertSelectLog(selectLog);
                    SaveServiceHelper.save(selectAccountList.toArray(new DynamicObject[selectAccountList.size()]));
                } catch (Throwable ex) {
                    logger.error("勾选日志/台账失败", ex);
                    txHandle.markRollback();
                    throw ex;
                }
            }
        }
    }
}
