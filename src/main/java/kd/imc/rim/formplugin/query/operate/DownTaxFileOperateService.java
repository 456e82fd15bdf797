/*
 * Handles a list action that asks the tax bureau for the source files of the selected invoices.
 * operate reads the selected rim_invoice rows and screens each one. Invoices that pass are grouped
 * into a map from buyer tax number to a JSON array of request entries. applyTaxFile then splits
 * each array by invoice type and sends one request per group through NewEtaxDeductService; for
 * each accepted request it saves a download log row plus one account row per invoice. Screening
 * failures are gathered into one message, shown only after the request outcome is known.
 */
package kd.imc.rim.formplugin.query.operate;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.MessageTypes;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.deduction.DeductService;
import kd.imc.rim.common.invoice.deduction.impl.NewEtaxDeductService;
import kd.imc.rim.common.invoice.download.InvoiceDownHelper;
import kd.imc.rim.common.invoice.download.InvoiceDownService;
import kd.imc.rim.common.invoice.download.impl.InOutputInvoiceDownServiceImpl;
import kd.imc.rim.common.utils.AllEleAuthUtil;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.TenantUtils;
import kd.imc.rim.common.utils.UUID;
import kd.imc.rim.common.utils.ViewUtil;

import org.apache.commons.collections.CollectionUtils;

/**
 * 下载税局源文件
 */
public class DownTaxFileOperateService extends InvoiceOperateService {


    /**
     * Stores the operation type and the owning form plugin in the inherited fields; operate casts
     * the plugin to AbstractListPlugin and its view to IListView, so it must belong to a list.
     */
    public DownTaxFileOperateService(String type, AbstractFormPlugin plugin) {
        this.type = type;
        this.plugin = plugin;
    }

    @Override
    public void operate() {
        // Without permission nothing is queried, and only the error notification in the final else
        // branch is shown.
        if (checkPermission()) {
            AbstractListPlugin listPlugin = (AbstractListPlugin) plugin;
            ListSelectedRowCollection selectCollection = ((IListView) listPlugin.getView()).getSelectedRows();
            // An empty selection stops here with a two-second tip, before any query runs.
            if (CollectionUtils.isEmpty(selectCollection)) {
                plugin.getView().showTipNotification(ResManager.loadKDString("请先选择发票", "DownTaxFileOperateService_0", "imc-rim-formplugin", new Object[0]), 2000);
                return;
            }

            QFilter idFilter = new QFilter("id", "in", selectCollection.getPrimaryKeyValues());
            // Only these seven fields are read: serial_no feeds the duplicate check, and the rest
            // feed screening and the request entries.
            DynamicObjectCollection collection = QueryServiceHelper.query("rim_invoice", "id,invoice_code,invoice_no,invoice_date,buyer_tax_no,invoice_type,serial_no", new QFilter[]{idFilter});


            // Serial numbers of every selected invoice are collected so that one lookup covers
            // them all; the returned set is matched against each invoice's serial_no in the loop
            // below.
            Object[] serialNos = collection.stream().map(s -> s.getString("serial_no")).toArray();
            //查询已经申请下载过的
            Set<String> downloadedTaxFileNos = InvoiceDownHelper.getDownloadedTaxFileNos(serialNos);

            // Keyed by buyer tax number; each value is the JSON array of request entries for that
            // buyer, so one buyer's invoices travel together.
            Map<String, JSONArray> applyFiles = new HashMap<>(8);

            //错误信息
            StringBuilder message = new StringBuilder();
            //成功数量
            int successNum = 0;
            // Each invoice goes through the checks in a fixed order and stops at the first that
            // fails: already applied, not a digital special or ordinary invoice, missing or
            // time-zero invoice date, empty buyer tax number, buyer channel not DK_TYPE_NEW_ETAX,
            // and no digital account for the buyer. A failure appends one line to message and
            // skips the invoice; only invoices passing all six are added to applyFiles and counted
            // in successNum.
            for (DynamicObject invoice : collection) {
                Long invoiceType = DynamicObjectUtil.getDynamicObjectLongValue(invoice.get("invoice_type"));
                String invoiceCode = invoice.getString("invoice_code");
                String invoiceNo = invoice.getString("invoice_no");
                String buyerTaxNo = invoice.getString("buyer_tax_no");
                String serialNo = invoice.getString("serial_no");
                Date invoiceDate = invoice.getDate("invoice_date");
                String codeGroup = CommonUtils.getInvoiceCodeNoGroup(invoiceCode, invoiceNo);
                if (downloadedTaxFileNos.contains(serialNo)) {
                    String msg = String.format(ResManager.loadKDString("发票：%1$s已经下载了税局文件，请勿重复申请。", "DownTaxFileOperateService_7", "imc-rim-formplugin", new Object[0]), codeGroup);
                    message.append(msg);
                    message.append(ViewUtil.LINE_SEPARATOR);
                    continue;
                }
                if (!InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(invoiceType) && !InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode().equals(invoiceType)) {
                    String msg = String.format(ResManager.loadKDString("发票：%1$s非数电专票或数电普票，不支持下载税局文件。", "DownTaxFileOperateService_2", "imc-rim-formplugin", new Object[0]), codeGroup);
                    message.append(msg);
                    message.append(ViewUtil.LINE_SEPARATOR);
                    continue;
                }
                // A date with a zero time part is treated like a missing one; the entry built
                // below sends invoiceDate with hours, minutes and seconds.
                if (invoiceDate == null || DateUtils.isTimeZero(invoiceDate)) {
                    String msg = String.format(ResManager.loadKDString("发票：%1$s开票日期不完整，请先从税局同步数据后重试。", "DownTaxFileOperateService_3", "imc-rim-formplugin", new Object[0]), codeGroup);
                    message.append(msg);
                    message.append(ViewUtil.LINE_SEPARATOR);
                    continue;
                }
                if (StringUtils.isEmpty(buyerTaxNo)) {
                    String msg = String.format(ResManager.loadKDString("发票：%1$s购方税号为空，请先重新采集发票后重试。", "DownTaxFileOperateService_4", "imc-rim-formplugin", new Object[0]), codeGroup);
                    message.append(msg);
                    message.append(ViewUtil.LINE_SEPARATOR);
                    continue;
                }
                String dkType = DeductionConstant.getDkType(buyerTaxNo);
                if (!DeductionConstant.DK_TYPE_NEW_ETAX.equals(dkType)) {
                    String msg = String.format(ResManager.loadKDString("发票：%1$s购方税号%2$s的收票通道非【新电子发票服务平台】，请先到“发票云-基础资料-企业管理-企业信息”配置收票通道。", "DownTaxFileOperateService_5", "imc-rim-formplugin", new Object[0]), codeGroup, buyerTaxNo);
                    message.append(msg);
                    message.append(ViewUtil.LINE_SEPARATOR);
                    continue;
                }

                String allEaccount = AllEleAuthUtil.getAllEaccount(buyerTaxNo);
                if (StringUtils.isEmpty(allEaccount)) {
                    String msg = String.format(ResManager.loadKDString("发票：%1$s购方税号%2$s未配置数电账号，请先到“发票云-基础资料-企业管理-数电配置”配置收票账号。", "DownTaxFileOperateService_6", "imc-rim-formplugin", new Object[0]), codeGroup, buyerTaxNo);
                    message.append(msg);
                    message.append(ViewUtil.LINE_SEPARATOR);
                    continue;
                }

                // getOrDefault gives a fresh array for a buyer's first invoice, and the put below
                // stores it; later invoices of the same buyer append to that stored array.
                JSONArray invoices = applyFiles.getOrDefault(buyerTaxNo, new JSONArray());
                JSONObject json = new JSONObject();
                json.put("invoiceNo", invoiceNo);
                // The getAwsType code is sent here; applyTaxFile groups by this string and
                // converts it back with getInvoiceTypeByAwsType when saving the log.
                json.put("invoiceType", InputInvoiceTypeEnum.getAwsType(invoiceType));
                json.put("fileType", "1,2,3");
                json.put("invoiceDate", DateUtils.format(invoiceDate, "yyyy-MM-dd HH:mm:ss"));
                invoices.add(json);
                applyFiles.put(buyerTaxNo, invoices);
                successNum++;
            }

            String msg = message.toString();
            // The request is made only if at least one invoice passed; otherwise the else branch
            // reports the collected failures with zero successes out of the selection size.
            if (!ObjectUtils.isEmpty(applyFiles)) {
                JSONObject rtn = applyTaxFile(applyFiles);
                // On a failed request only its description is shown and the screening messages are
                // dropped; log rows that applyTaxFile saved for earlier groups stay saved.
                if (!ResultContant.isSuccess(rtn)) {
                    plugin.getView().showErrorNotification(String.format(ResManager.loadKDString("操作失败:%1$s", "DownTaxFileOperateService_10", "imc-rim-formplugin", new Object[0]), rtn.getString("description")));
                    return;
                }
                // When some invoices were rejected, the summary shows the total, accepted and
                // rejected counts above the collected lines; for example, 5 selected with 3
                // accepted reads 5, 3 and 2.
                if (StringUtils.isNotEmpty(msg)) {
                    plugin.getView().showMessage(String.format(ResManager.loadKDString("共%1$s条，下载税局源文件申请成功%2$s条，下载记录请到“发票归集管理-数据同步日志查询”列表中查看。申请失败%3$s条", "DownTaxFileOperateService_12", "imc-rim-formplugin",
                             new Object[0]), collection.size(), successNum, collection.size() - successNum), message.toString(), MessageTypes.Default);
                } else {
                    plugin.getView().showSuccessNotification(ResManager.loadKDString("操作成功，下载记录请到“发票归集管理-数据同步日志查询”列表中查看", "DownTaxFileOperateService_11", "imc-rim-formplugin", new Object[0]));
                }
            } else {
                ViewUtil.showMessage(plugin, ResManager.loadKDString("下载税局源文件", "DownTaxFileOperateService_8", "imc-rim-formplugin", new Object[0]), msg, 0, collection.size());
            }
        } else {
            plugin.getView().showErrorNotification(ResManager.loadKDString("无“发票主表”的“下载税局源文件”权限，请联系管理员。", "DownTaxFileOperateService_1", "imc-rim-formplugin", new Object[0]));
        }
    }

    /**
     * Sends the grouped requests and records each accepted one. It returns a PARAM_NULL result on
     * empty input, or the first failing response rewrapped with its tax number, or else the last
     * response received (null if no request was sent).
     */
    private JSONObject applyTaxFile(Map<String, JSONArray> applyFiles) {
        if (ObjectUtils.isEmpty(applyFiles)) {
            return ResultContant.createJSONObject(ErrorType.PARAM_NULL);
        }
        // The request context's org builds the deduction service, and it is also the fallback org
        // for log rows when a tax number maps to no org.
        Long orgId = RequestContext.get().getOrgId();
        //税局接口
        DeductService service = new NewEtaxDeductService(orgId);
        InvoiceDownService downService = new InOutputInvoiceDownServiceImpl();

        JSONObject result = null;
        // Entries whose invoiceType is empty are left out of the grouping and so are never sent.
        // For example, a buyer with two ordinary entries and one special entry yields two groups
        // and two calls.
        for (Map.Entry<String, JSONArray> entry : applyFiles.entrySet()) {
            String taxNo = entry.getKey();
            JSONArray allInvoices = entry.getValue();
            //发票类型区分 调用接口
            Map<String, List<JSONObject>> listMap = allInvoices.toJavaList(JSONObject.class).stream()
                                                               .filter(s -> StringUtils.isNotEmpty(s.getString("invoiceType")))
                                                               .collect(Collectors.groupingBy(s -> s.getString("invoiceType")));
            for (Map.Entry<String, List<JSONObject>> listEntry : listMap.entrySet()) {
                String invoiceType = listEntry.getKey();
                List<JSONObject> invoices = listEntry.getValue();

                JSONObject param = new JSONObject();
                param.put("taxNo", taxNo);
                param.put("invoices", invoices);
                // result is overwritten by each call, so after the loops it holds only the last
                // group's response.
                result = service.applyInvoiceFile(param);
                if (!ResultContant.isSuccess(result)) {
                    return ResultContant.createJSONObject(result.getString("errcode"), String.format(ResManager.loadKDString("税号[%1$s]申请下载税局文件失败:%2$s", "DownTaxFileOperateService_9", "imc-rim-formplugin", new Object[]{}), taxNo, result.getString("description")));
                }
                if (result != null && ResultContant.isSuccess(result)) {
                    JSONObject data = result.getJSONObject("data");
                    // batchNo is the task number the service returns; when it is empty the group
                    // still counts as success, but no log or account rows are saved.
                    String taskNo = data.getString("batchNo");
                    if (StringUtils.isNotEmpty(taskNo)) {
                        // The org is looked up by tax number; a value of zero or below means none
                        // was found, and the request org is used instead.
                        Long orgId2 = TenantUtils.getOrgByNumberOrTaxNo(null, taxNo);
                        if (orgId2 <= 0) {
                            orgId2 = orgId;
                        }
                        // A new local batch number with prefix DOWN ties the log row to the
                        // account rows saved below.
                        String applyBatchNo = UUID.getBatchNo("DOWN");

                        //保存下载日志
                        DynamicObject fileLog = downService.getDownLogDynamicObject(applyBatchNo, taskNo, orgId2, taxNo, 0, "", InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoiceType));

                        // These status fields are set on the log row before its save; inout uses
                        // the same "7" that is passed for each account row below.
                        fileLog.set("gov_status", "6");
                        fileLog.set("download_errcode", "0");
                        fileLog.set("inout", "7");
                        fileLog.set("apply_step",1);
                        SaveServiceHelper.save(new DynamicObject[]{fileLog});

                        // One account row is built per invoice in this group, all sharing
                        // applyBatchNo and the resolved org, and they are saved in a single call.
                        List<DynamicObject> syncAccountList = new ArrayList<>(invoices.size());
                        for (JSONObject invoice : invoices) {
                            DynamicObject account = downService.getAccountDynamicObject(invoice, applyBatchNo, "", "7", null, orgId2);
                            syncAccountList.add(account);
                        }
                        SaveServiceHelper.save(syncAccountList.toArray(new DynamicObject[0]));
                    }
                }
            }
        }
        return result;
    }

}
