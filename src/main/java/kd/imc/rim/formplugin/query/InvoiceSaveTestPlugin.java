/*
 * A form plugin whose toolbar buttons push JSON, pasted into a large text field, into invoice
 * records. Each button handler first reads that field and falls back to the page-cache copy when
 * the field is empty. Save passes each entry under "data" to an invoice-type-specific save
 * service. Update loads records by id from a named entity and overwrites their fields with
 * type-converted values inside one transaction. Operate either applies tax-period status from
 * inline or logged responses, or compares local period invoices against logged ones; both
 * tax-period paths go through updateInvoice.
 */
package kd.imc.rim.formplugin.query;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.LongProp;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.deduction.DeductStatisticsService;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.LqConvertUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 保存插入/修改某张票据
 */
public class InvoiceSaveTestPlugin extends AbstractFormPlugin {
    /**
     * Used only by update, to log the raw input JSON after the transaction finishes.
     */
    private static final Log LOGGER = LogFactory.getLog(InvoiceSaveTestPlugin.class);


    @Override
    public void registerListener(EventObject e) {
        // Registers click listeners on the "toolbarap" toolbar so that its item clicks reach
        // itemClick.
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        this.getView().showSuccessNotification("save test");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        // Dispatches on the toolbar item key; any key other than these three does nothing.
        if ("baritemap".equals(itemKey)) {
            this.save();
        } else if ("baritemap1".equals(itemKey)) {
            this.update();
        } else if ("baritemap3".equals(itemKey)) {
            this.operate();
        }
    }

    private void save() {
        // Non-empty input is cached under the same key, so a later click with an emptied field
        // replays the last input instead of parsing nothing.
        String json = (String) this.getModel().getValue("largetextfield_tag");
        if (json != null && !"".equals(json)) {
            this.getPageCache().put("largetextfield_tag", json);
        } else {
            json = this.getPageCache().get("largetextfield_tag");
        }

        JSONObject queryData = JSONObject.parseObject(json);
        // Nothing is saved and no notification appears unless the payload passes the success
        // check.
        if (ResultContant.isSuccess(queryData)) {
            JSONArray data = queryData.getJSONArray("data");
            for (int i = 0; i < data.size(); i++) {
                JSONObject invoiceJson = data.getJSONObject(i);
                String checkStatus = invoiceJson.getString("checkStatus");
                // Invoice types without a save service get null here and are skipped silently.
                InvoiceSaveService service = InvoiceSaveService.newInstance(invoiceJson.getString("invoiceType"));
                if (service != null) {
                    // An invoice whose checkStatus is not "1" and whose type requires checking
                    // goes through the unchecked path, tagged "unittest". Every other invoice,
                    // including unchecked ones of types that need no check, is saved directly.
                    if (!"1".equals(checkStatus) && InputInvoiceTypeEnum.needCheck(service.getInvoiceType())) {
                        service.saveUncheckInvoice(invoiceJson, "unittest");
                    } else {
                        service.save(invoiceJson);
                    }
                }
            }
            // Shown once after the loop, even when some entries were skipped.
            this.getView().showSuccessNotification(ResManager.loadKDString("操作成功", "InvoiceSaveTestPlugin_0", "imc-rim-formplugin", new Object[0]));
        }
    }

    private void update() {
        String json = (String) this.getModel().getValue("largetextfield_tag");
        if (json != null && !"".equals(json)) {
            this.getPageCache().put("largetextfield_tag", json);
        } else {
            json = this.getPageCache().get("largetextfield_tag");
        }

        JSONObject queryData = JSONObject.parseObject(json);
        // A null parse result gives a null tab, which fails the check below and shows the tip.
        String tab = queryData == null ? null : queryData.getString("tab");
        // The tab names the target entity and must start with one of the listed prefixes, e.g.
        // "rim_x" passes and "t_x" fails with "操作错误1".
        if (StringUtils.isEmpty(tab) || !tab.startsWith("rim_") && !tab.startsWith("bdm_") && !tab.startsWith("sim_") && !tab.startsWith("dim_") && !tab.startsWith("iim_") && !tab.startsWith("invsm_")) {
            this.getView().showTipNotification(ResManager.loadKDString("操作错误1", "InvoiceSaveTestPlugin_1", "imc-rim-formplugin", new Object[0]), 3000);
            return;
        }


        JSONArray data = queryData.getJSONArray("data");
        List<Long> pkList = new ArrayList(16);
        Map<String,JSONObject> dataMap=new HashMap<>(16);
        for (int i = 0; i < data.size(); i++) {
            JSONObject invoiceJson = data.getJSONObject(i);
            // Entries with two or fewer keys are ignored, e.g. {"id":5,"a":1} is skipped and
            // {"id":5,"a":1,"b":2} is applied. Entries are keyed by the string form of id so they
            // can be matched against each loaded record's primary key string.
            if (invoiceJson.size() > 2) {
                pkList.add(invoiceJson.getLong("id"));
                dataMap.put(invoiceJson.getString("id"),invoiceJson);
            }
        }
        DynamicObject[] objList = BusinessDataServiceHelper.load(pkList.toArray(), EntityMetadataCache.getDataEntityType(tab));
        // All saves share one required transaction; any throwable marks it for rollback and is
        // rethrown, so records saved earlier in the loop are undone as well.
        try (TXHandle h = TX.required()) {
            try {
                for (DynamicObject obj : objList) {
                    String id = obj.getPkValue().toString();
                    JSONObject val = dataMap.get(id);

                    for (Map.Entry<String, Object> entry : val.entrySet()) {
                        String fieldId = entry.getKey();
                        // The id key is skipped so the primary key is never overwritten.
                        if("id".equals(fieldId)){continue;}
                        // The entity's property type picks the JSON conversion: date-time as Date,
                        // basedata and long fields as Long ids, decimals as BigDecimal, and any
                        // other or unknown field as a string.
                        DynamicProperty property = obj.getDynamicObjectType().getProperty(fieldId);
                        if(property instanceof DateTimeProp) {
                            obj.set(fieldId,val.getDate(fieldId));
                        }else if(property instanceof BasedataProp) {
                            obj.set(fieldId,val.getLong(fieldId));
                        }else if(property instanceof LongProp) {
                            obj.set(fieldId,val.getLong(fieldId));
                        }else if(property instanceof DecimalProp) {
                            obj.set(fieldId,val.getBigDecimal(fieldId));
                        }else {
                            obj.set(fieldId,val.getString(fieldId));
                        }

                    }
                    // Each record is saved as soon as its fields are set, but commits only with
                    // the enclosing transaction.
                    SaveServiceHelper.save(new DynamicObject[]{obj});
                }
            } catch (Throwable e) {
                h.markRollback();
                throw e;
            }
        }

        LOGGER.info("invoice:" + json);
        this.getView().showTipNotification(ResManager.loadKDString("操作成功", "InvoiceSaveTestPlugin_0", "imc-rim-formplugin", new Object[0]), 3000);
    }

    private void operate() {
        String json = (String) this.getModel().getValue("largetextfield_tag");
        if (json != null && !"".equals(json)) {
            this.getPageCache().put("largetextfield_tag", json);
        } else {
            json = this.getPageCache().get("largetextfield_tag");
        }

        JSONObject queryData = JSONObject.parseObject(json);
        String operateType = queryData == null ? null : queryData.getString("operateType");
        // Only "updateTaxperiod" and "compare" are handled; a null payload or any other
        // operateType does nothing.
        if ("updateTaxperiod".equals(operateType)) {
            String billType = queryData.getString("billType");
            // billType "1" selects the HGJKS invoice type code and "2" the WITHHOLDING code; any
            // other value leaves 0.
            Long invoiceType = 0L;
            if ("1".equals(billType)) {
                invoiceType = InputInvoiceTypeEnum.HGJKS.getCode();
            } else if ("2".equals(billType)) {
                invoiceType = InputInvoiceTypeEnum.WITHHOLDING.getCode();
            }

            JSONObject data = queryData.getJSONObject("data");
            // Inline data is applied directly and the log lookup below is skipped.
            if (data != null) {
                this.updateInvoice(queryData, invoiceType, data);
                this.getView().showSuccessNotification(ResManager.loadKDString("操作成功", "InvoiceSaveTestPlugin_0", "imc-rim-formplugin", new Object[0]), 3000);
                return;
            }

            // Without an explicit service, the log service name is chosen by billType in the same
            // way as the invoice type above.
            String service = queryData.getString("service");
            if (StringUtils.isEmpty(service)) {
                service = "203065HQDQSKSSQFPDKGXCLJG";
                if ("1".equals(billType)) {
                    service = "203065HQDQSKSSQHGJKSDKGXCLJG";
                } else if ("2".equals(billType)) {
                    service = "203065HQDQSKSSQDKDJWSPZDKGXCLJG";
                }
            }

            // Each optional criterion narrows the filter with AND. The creation-time window is
            // half-open, so a start of 00:00 and an end of the next 00:00 covers exactly one day.
            QFilter qFilter = new QFilter("service", "=", service);
            String traceid = queryData.getString("traceid");
            if (StringUtils.isNotEmpty(traceid)) {
                qFilter.and("traceid", "=", traceid);
            }

            String taxNo = queryData.getString("taxNo");
            if (StringUtils.isNotEmpty(taxNo)) {
                qFilter.and("tax_no", "=", taxNo);
            }

            Date timeStart = queryData.getDate("createTimeStart");
            Date timeEnd = queryData.getDate("createTimeEnd");
            if (timeStart != null) {
                qFilter.and("create_time", ">=", timeStart);
            }

            if (timeEnd != null) {
                qFilter.and("create_time", "<", timeEnd);
            }

            String reqKeyword = queryData.getString("reqKeyword");
            if (StringUtils.isNotEmpty(reqKeyword)) {
                qFilter.and("req_keyword", "=", reqKeyword);
            }

            // Each matching log's non-empty response_tag is parsed and applied in turn, so a
            // record matched by several logs is updated once per log, in query order.
            DynamicObjectCollection lqptLogs = QueryServiceHelper.query("bdm_lqpt_log", "tax_no,request_tag,response_tag", new QFilter[]{qFilter});
            if (!CollectionUtils.isEmpty(lqptLogs)) {
                for (DynamicObject lqptLog : lqptLogs) {
                    String response_tag = lqptLog.getString("response_tag");
                    if (!StringUtils.isEmpty(response_tag)) {
                        data = JSONObject.parseObject(response_tag);
                        this.updateInvoice(queryData, invoiceType, data);
                    }
                }

                this.getView().showSuccessNotification(ResManager.loadKDString("操作成功", "InvoiceSaveTestPlugin_0", "imc-rim-formplugin", new Object[0]), 3000);
            } else {
                // Shown when no log matches the filter.
                this.getView().showTipNotification(ResManager.loadKDString("没有可执行的数据", "InvoiceSaveTestPlugin_2", "imc-rim-formplugin", new Object[0]), 3000);
            }
        } else if ("compare".equals(operateType)) {
            // The filter is built the same way as in updateTaxperiod, but the result only feeds
            // the comparison and nothing is updated.
            String taxPeriod = queryData.getString("taxPeriod");
            String billType = queryData.getString("billType");
            String service = queryData.getString("service");
            if (StringUtils.isEmpty(service)) {
                service = "203065HQDQSKSSQFPDKGXCLJG";
                if ("1".equals(billType)) {
                    service = "203065HQDQSKSSQHGJKSDKGXCLJG";
                } else if ("2".equals(billType)) {
                    service = "203065HQDQSKSSQDKDJWSPZDKGXCLJG";
                }
            }

            QFilter qFilter = new QFilter("service", "=", service);
            String traceid = queryData.getString("traceid");
            if (StringUtils.isNotEmpty(traceid)) {
                qFilter.and("traceid", "=", traceid);
            }

            String taxNo = queryData.getString("taxNo");
            if (StringUtils.isNotEmpty(taxNo)) {
                qFilter.and("tax_no", "=", taxNo);
            }

            Date timeStart = queryData.getDate("createTimeStart");
            Date timeEnd = queryData.getDate("createTimeEnd");
            if (timeStart != null) {
                qFilter.and("create_time", ">=", timeStart);
            }

            if (timeEnd != null) {
                qFilter.and("create_time", "<", timeEnd);
            }

            String reqKeyword = queryData.getString("reqKeyword");
            if (StringUtils.isNotEmpty(reqKeyword)) {
                qFilter.and("req_keyword", "=", reqKeyword);
            }

            // Loads the local invoices for the tax number and period. When there are none, the
            // result field is set and the method returns before any log query.
            JSONObject periodInvoices = DeductStatisticsService.queryTaxPeriodInvoices(taxNo, taxPeriod);
            JSONArray invoices = periodInvoices.getJSONArray("data");
            if (CollectionUtils.isEmpty(invoices)) {
                this.getModel().setValue("largetextfield1", "local invoices is empty");
                return;
            }

            DynamicObjectCollection lqptLogs = QueryServiceHelper.query("bdm_lqpt_log", "tax_no,request_tag,response_tag", new QFilter[]{qFilter});
            // Collects code/number group keys from every logged response, to check the local
            // invoices against below.
            List<String> taxcodenos = new ArrayList(8);

            for (DynamicObject lqptLog : lqptLogs) {
                String responsetag = lqptLog.getString("response_tag");
                if (!StringUtils.isEmpty(responsetag)) {
                    JSONObject data = JSONObject.parseObject(responsetag);
                    // Invoice type 0 is passed when extracting the logged period invoices.
                    JSONArray invs = LqConvertUtil.getPeriodInvoices(0L, data);

                    for(int i = 0; i < invs.size(); ++i) {
                        JSONObject object = invs.getJSONObject(i);
                        String invoiceCodeNoGroup = CommonUtils.getInvoiceCodeNoGroup(object.getString("fpdm"), object.getString("fphm"));
                        taxcodenos.add(invoiceCodeNoGroup);
                    }
                }
            }

            StringBuilder stringBuilder = new StringBuilder();

            // Each local invoice whose key is absent from the logged keys is listed on its own
            // line. For example, local A and B with logged A give "B\n"; when every local invoice
            // is found the output is "OK".
            for(int i = 0; i < invoices.size(); ++i) {
                JSONObject object = invoices.getJSONObject(i);
                String invoiceCodeNoGroup = CommonUtils.getInvoiceCodeNoGroup(object.getString("invoiceCode"), object.getString("invoiceNo"));
                if (!taxcodenos.contains(invoiceCodeNoGroup)) {
                    stringBuilder.append(invoiceCodeNoGroup).append('\n');
                }
            }

            String msg = stringBuilder.toString();
            if (StringUtils.isEmpty(msg)) {
                msg = "OK";
            }

            this.getModel().setValue("largetextfield1", msg);
        }

    }

    /**
     * Extracts the period invoices of the given type from a response and converts them. It stamps
     * the request's authenticateTime when zt is "2", then updates their status under the current
     * request's org id.
     */
    private void updateInvoice(JSONObject queryData, Long invoiceType, JSONObject data) {
        String zt = queryData.getString("zt");
        String authenticateTime = queryData.getString("authenticateTime");
        JSONArray periodInvoices = LqConvertUtil.getPeriodInvoices(invoiceType, data);
        JSONArray invoices = LqConvertUtil.convertPeriodInvoice(periodInvoices, invoiceType);
        // For any zt other than "2", the converted authenticateTime values are left as they are.
        if ("2".equals(zt)) {
            for(int i = 0; i < invoices.size(); ++i) {
                invoices.getJSONObject(i).put("authenticateTime", authenticateTime);
            }
        }

        DeductStatisticsService.updateInvoiceStatus(invoices, zt, RequestContext.get().getOrgId());
    }
}
