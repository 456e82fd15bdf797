/*
 * Fills an entry grid from the invoice array passed in the "invoices" custom parameter and lets
 * the user submit it for tax recording. When a recorded purpose or recorded time is missing, a
 * default is filled in. Those defaults are written back asynchronously to rim_invoice and to the
 * per-type sub-entity found by serial number. A later grid edit of either field is checked and
 * saved at once to both records. The OK button checks every row and marks invoices whose recorded
 * status is blank. It then returns the built parameter map to the parent view and closes.
 */
package kd.imc.rim.formplugin.recorded;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.RecordedConstant;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.StringUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

/**
 * 税局入账提交界面表单插件
 *
 */
public class TaxRecordedCommitPlugin extends AbstractFormPlugin {

    private static Log logger = LogFactory.getLog(TaxRecordedCommitPlugin.class);

    private static final String ENTRY_GRID = "entryentity";
    /**
     * Custom-parameter key under which the opening view passes the invoice array.
     */
    public static final String INVOICES = "invoices";

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners("btnok", "btncancel", "batchupdate");
    }

    @Override
    public void afterCreateNewData(EventObject e) {

        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // The value is serialized and parsed back so that whatever structure the caller passed is
        // read as JSONObjects; a missing or empty array leaves the grid empty.
        JSONArray invoiceList = JSONObject.parseArray(SerializationUtils.toJsonString(customParams.get(INVOICES)));
        // 没有传入发票数据则直接返回
        if (CollectionUtils.isEmpty(invoiceList)) {
            return;
        }

        // 需要更新数据的map
        Map<Long, Map<String, Object>> updateDataMap = new HashMap<>(0);

        // 设置系统当前时间
        Date now = new Date();
        // One entry row is created per array element, in array order, and the row index returned
        // is used for every setValue below.
        for (int i = 0; i < invoiceList.size(); i++) {
            // 添加子表行数据
            JSONObject object = invoiceList.getJSONObject(i);
            int row = getModel().createNewEntryRow(ENTRY_GRID);

            // 填充数据
            getModel().setValue("id", object.getString("id"), row);
            getModel().setValue("invoice_code", object.getString("invoice_code"), row);
            getModel().setValue("invoice_no", object.getString("invoice_no"), row);
            getModel().setValue("electronic_no", object.getString("electronic_no"), row);
            getModel().setValue("serial_no", object.getString("serial_no"), row);
            // Invoice type and org go through DynamicObjectUtil to get a Long before they are set
            // on the row.
            Long itemInvoiceType = DynamicObjectUtil.getDynamicObjectLongValue(object.get("invoice_type"));
            getModel().setValue("invoice_type", itemInvoiceType, row);
            getModel().setValue("invoice_date", object.getString("invoice_date"), row);
            getModel().setValue("saler_name", object.getString("saler_name"), row);
            getModel().setValue("saler_tax_no", object.getString("saler_tax_no"), row);
            getModel().setValue("invoice_amount", object.getString("invoice_amount"), row);
            getModel().setValue("total_tax_amount", object.getString("total_tax_amount"), row);
            getModel().setValue("buyer_tax_no", object.getString("buyer_tax_no"), row);
            getModel().setValue("org", DynamicObjectUtil.getDynamicObjectLongValue(object.get("org")), row);
            getModel().setValue("invoice_risk_level", object.getString("invoice_risk_level"), row);
            getModel().setValue("invoice_status", object.getString("invoice_status"), row);
            getModel().setValue("tax_recorded_status", object.getString("tax_recorded_status"), row);

            String taxRecordedPurpose = object.getString("tax_recorded_purpose");
            // A blank purpose becomes "02" both on the row and in updateDataMap, so the stored
            // invoice gets the same value shown.
            if (StringUtils.isBlank(taxRecordedPurpose)) {
                // 入账用途为空时默认为"02"
                taxRecordedPurpose = "02";
                // The else branch is reached only if the same id appears earlier in the array; the
                // later element's value then overwrites it.
                if (!updateDataMap.containsKey(object.getLong("id"))) {
                    Map<String, Object> dataMap = new HashMap<>(1);
                    updateDataMap.put(object.getLong("id"), dataMap);
                    dataMap.put("tax_recorded_purpose", taxRecordedPurpose);
                } else {
                    Map<String, Object> dataMap = updateDataMap.get(object.getLong("id"));
                    dataMap.put("tax_recorded_purpose", taxRecordedPurpose);
                }
            }
            getModel().setValue("tax_recorded_purpose", taxRecordedPurpose, row);

            // Time fallback: the existing recorded time; otherwise account_time; otherwise, or if
            // account_time is before invoice_date, today truncated. For example, an account time
            // one day before the invoice date yields today.
            Date taxRecordedTime = object.getDate("tax_recorded_time");
            if (taxRecordedTime == null) {
                // 税局入账时间为空，使用入账日期
                Date accountTime = object.getDate("account_time");
                if (accountTime != null) {
                    taxRecordedTime = accountTime;
                    // 如果入账日期小于发票的开票日期，则使用当前时间
                    if (null != object.get("invoice_date") && DateUtils.compare(accountTime, object.getDate(
                            "invoice_date")) < 0) {
                        taxRecordedTime = DateUtils.trunc(now);
                    }
                } else {
                    taxRecordedTime = DateUtils.trunc(now);
                }

                // This shares the inner map with the purpose default, so an invoice missing both
                // fields gets one update carrying both values.
                if (!updateDataMap.containsKey(object.getLong("id"))) {
                    Map<String, Object> dataMap = new HashMap<>(1);
                    updateDataMap.put(object.getLong("id"), dataMap);
                    dataMap.put("tax_recorded_time", taxRecordedTime);
                } else {
                    Map<String, Object> dataMap = updateDataMap.get(object.getLong("id"));
                    dataMap.put("tax_recorded_time", taxRecordedTime);
                }
            }
            
            getModel().setValue("tax_recorded_time", taxRecordedTime, row);
        }

        // The write-back runs once on a pool thread that keeps the request context, so opening the
        // form does not wait for the loads and saves.
        if (MapUtils.isNotEmpty(updateDataMap)) {
            // 更新
            ThreadPools.executeOnceIncludeRequestContext("taxRecordedUpdate", () -> {
                // 更新主表入账相关信息
                updateMainRecordedInfo(updateDataMap);
            });
        }
    }

    /**
     * 更新主表入账相关信息，同步发票主表和业务子表
     *
     * @param updateDataMap 数据
     */
    private void updateMainRecordedInfo(Map<Long, Map<String, Object>> updateDataMap) {
        // Loads the rim_invoice records for every defaulted id. For each one, it finds the
        // sub-entity record through InputInvoiceTypeEnum.getEntity and serial_no, copies the
        // defaulted fields onto both, then saves the sub-entity records by type and all main
        // records.
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("rim_invoice");
        Set<Long> ids = updateDataMap.keySet();
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(ids.toArray(), mainEntityType);
        if (null != dynamicObjects && dynamicObjects.length > 0) {
            Map<Long, List<DynamicObject>> invoiceDynamicObjectMap = new HashMap<>(
                    8);
            for (DynamicObject dynamicObject : dynamicObjects) {
                Map<String, Object> dataMap = updateDataMap.get(dynamicObject.getLong("id"));

                Long invoiceType = DynamicObjectUtil.getDynamicObjectLongValue(dynamicObject.get("invoice_type"));
                String serialNo = dynamicObject.getString("serial_no");

                // 发票类型不能为空
                if (invoiceType == null || invoiceType <= 0) {
                    getView().showTipNotification(ResManager.loadKDString("发票类型不能为空", "TaxRecordedEditPlugin_8", "imc-rim-formplugin",
                            new Object[]{}), 2000);
                    continue;
                }
                // 发票流水号不能为空
                if (StringUtils.isBlank(serialNo)) {
                    getView().showTipNotification(ResManager.loadKDString("发票流水号不能为空", "TaxRecordedEditPlugin_9", "imc-rim-formplugin",
                            new Object[]{}), 2000);
                    continue;
                }

                String entpId = InputInvoiceTypeEnum.getEntity(invoiceType);
                QFilter serialNOFilter = new QFilter("serial_no", "=", serialNo);
                // The match is on serial_no alone within the type's entity, and only one row is
                // returned.
                DynamicObject idObject = QueryServiceHelper.queryOne(entpId, "id", new QFilter[]{serialNOFilter});
                if (idObject == null) {
                    getView().showTipNotification(String.format(ResManager.loadKDString("发票号码：%1$s，对应的业务子表不存在数据",
                            "TaxRecordedEditPlugin_10", "imc-rim-formplugin", new Object[]{}), dynamicObject.getString(
                        "invoice_no")), 2000);
                    continue;
                }

                DynamicObject invoiceDynamicObject = BusinessDataServiceHelper.loadSingle(idObject.get("id"), entpId);

                // Only the two known keys are copied; the same value goes to the main record and
                // to the sub-entity record.
                for (Map.Entry<String, Object> entry : dataMap.entrySet()) {
                    if ("tax_recorded_purpose".equals(entry.getKey())) {
                        dynamicObject.set("tax_recorded_purpose", entry.getValue());
                        invoiceDynamicObject.set("tax_recorded_purpose", entry.getValue());
                    }
                    if ("tax_recorded_time".equals(entry.getKey())) {
                        dynamicObject.set("tax_recorded_time", entry.getValue());
                        invoiceDynamicObject.set("tax_recorded_time", entry.getValue());
                    }
                }

                // Grouping by invoice type puts each save call on a single entity, because each
                // type maps to its own entity.
                if (invoiceDynamicObjectMap.containsKey(invoiceType)) {
                    List<DynamicObject> dynamicObjectList = invoiceDynamicObjectMap.get(invoiceType);
                    dynamicObjectList.add(invoiceDynamicObject);
                } else {
                    List<DynamicObject> dynamicObjectList = new ArrayList<>(1);
                    dynamicObjectList.add(invoiceDynamicObject);
                    invoiceDynamicObjectMap.put(invoiceType, dynamicObjectList);
                }
            }

            for (List<DynamicObject> dynamicObjectList : invoiceDynamicObjectMap.values()) {
                SaveServiceHelper.save(dynamicObjectList.toArray(new DynamicObject[dynamicObjectList.size()]));
            }

            // Main records are saved after the sub-entities; records skipped above are included
            // unchanged.
            SaveServiceHelper.save(dynamicObjects);
        }
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        if ("btnok".equals(control.getKey())) {
            // 将相关数据组装成想要的格式并返回
            DynamicObjectCollection entryEntity = getModel().getEntryEntity(ENTRY_GRID);
            if (CollectionUtils.isEmpty(entryEntity)) {
                logger.info("没有需要提交入账的数据，请确认是否有勾选数据");
                control.getView().showTipNotification(ResManager.loadKDString("没有需要提交入账的数据，请确认是否有勾选数据",
                        "TaxRecordedCommitPlugin_0", "imc-rim-formplugin", new Object[]{}));
                return;
            }
            // 获取系统当前时间
            Date now = DateUtils.trunc(new Date());
            // 收集需要更新主表入账状态的发票
            List<Object> ids = new ArrayList<>(1);
            // The first invalid row shows a tip and returns. Nothing is updated or returned to the
            // parent unless every row passes.
            for (DynamicObject dynamicObject : entryEntity) {
                String invoiceCode = dynamicObject.getString("invoice_code");
                String invoiceNo = dynamicObject.getString("invoice_no");
                String taxRecordedPurpose = dynamicObject.getString("tax_recorded_purpose");
                String codeGroup = CommonUtils.getInvoiceCodeNoGroup(invoiceCode, invoiceNo);
                // Rows need a non-blank purpose and a recorded time that is neither after today
                // nor before the truncated invoice date.
                if (StringUtils.isBlank(taxRecordedPurpose)) {
                    getView().showTipNotification(String.format(ResManager.loadKDString("发票：%1$s的税局入账用途不能为空",
                            "TaxRecordedCommitPlugin_21", "imc-rim-formplugin", new Object[]{}), codeGroup), 2000);
                    return;
                } else {
                    if (null != dynamicObject.getDate("tax_recorded_time")) {
                        Date taxRecordedTime = DateUtils.trunc(dynamicObject.getDate("tax_recorded_time"));
                        if (taxRecordedTime.compareTo(now) > 0) {
                            getView().showTipNotification(String.format(ResManager.loadKDString("发票：%1$s的税局入账时间大于当前时间",
                                    "TaxRecordedCommitPlugin_5", "imc-rim-formplugin", new Object[]{}), codeGroup), 2000);
                            return;
                        }
                        // 如果税局入账时间早于发票的开票时间，进行提示
                        if (null != dynamicObject.get("invoice_date") && DateUtils.compare(taxRecordedTime,
                                DateUtils.trunc(dynamicObject.getDate("invoice_date"))) < 0) {
                            getView().showTipNotification(String.format(ResManager.loadKDString("发票：%1$s的税局入账时间小于发票的开票时间",
                                    "TaxRecordedCommitPlugin_4", "imc-rim-formplugin", new Object[]{}), codeGroup), 2000);
                            return;
                        }
                    } else {
                        getView().showTipNotification(String.format(ResManager.loadKDString("发票：%1$s的税局入账时间不能为空",
                                "TaxRecordedCommitPlugin_20", "imc-rim-formplugin", new Object[]{}), codeGroup), 2000);
                        return;
                    }
                }
                // Only invoices with a blank recorded status are collected, and only those are
                // passed with "01" to the batch update of the main table.
                if (StringUtils.isBlank(dynamicObject.getString("tax_recorded_status"))) {
                    ids.add(dynamicObject.getLong("id"));
                }

            }

            RecordedConstant.batchUpateInvoiceMain(ids, null, null, "01");
            // 封装相关数据并提交
            Map<String, Map<String, List<JSONObject>>> param = RecordedConstant.createRecordedParam(entryEntity, null);
            this.getView().returnDataToParent(param);
            this.getView().close();
        }
        // 取消按钮
        if ("btncancel".equals(control.getKey())) {
            // Cancel closes without returning data and without changing any status.
            this.getView().close();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Edits to purpose or time in the grid are persisted immediately to both rim_invoice and
        // the per-type sub-entity, independent of the OK button.
        IDataEntityProperty property = e.getProperty();
        // 被修改的字段
        String name = property.getName();
        if ("tax_recorded_purpose".equals(name) || "tax_recorded_time".equals(name)) {
            ChangeData[] changeSet = e.getChangeSet();
            // Only the first ChangeData is handled, so a change spanning several rows saves just
            // the first row.
            if (changeSet.length > 0) {
                ChangeData changeData = changeSet[0];
                DynamicObject dataEntity = changeData.getDataEntity();
                Object id = dataEntity.get("id");
                // The row's id is used to reload the stored invoice; the stored invoice_date, type
                // and serial number drive the checks below.
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(id, "rim_invoice");
                if (null == dynamicObject) {
                    getView().showTipNotification(ResManager.loadKDString("不存在对应的发票数据", "TaxRecordedCommitPlugin_1",
                            "imc-rim-formplugin", new Object[]{}), 2000);
                    return;
                }

                if ("tax_recorded_time".equals(name)) {
                    Date date = new Date();
                    Date newValue = (Date) changeData.getNewValue();
                    if (newValue != null) {
                        // A future date is rejected after truncating both sides, so any time today
                        // is accepted; the row value is put back to the old value.
                        if (DateUtils.trunc(newValue).compareTo(DateUtils.trunc(date)) > 0) {
                            getModel().setValue("tax_recorded_time", changeData.getOldValue(), changeData.getRowIndex());
                            getView().showTipNotification(ResManager.loadKDString("税局入账时间不能大于当前时间", "TaxRecordedEditPlugin_5",
                                    "imc-rim-formplugin", new Object[]{}), 2000);
                            return;
                        }
                        // This check compares the untruncated new value with the stored
                        // invoice_date; an earlier value is rejected and the old value restored.
                        if (null != dynamicObject.get("invoice_date") && DateUtils.compare(newValue,
                                dynamicObject.getDate("invoice_date")) < 0) {
                            getModel().setValue("tax_recorded_time", changeData.getOldValue(), changeData.getRowIndex());
                            getView().showTipNotification(ResManager.loadKDString("当前设置的税局入账时间小于发票的开票时间",
                                    "TaxRecordedCommitPlugin_2", "imc-rim-formplugin", new Object[]{}), 2000);
                            return;
                        }
                    }
                }

                Long invoiceType = DynamicObjectUtil.getDynamicObjectLongValue(dynamicObject.get("invoice_type"));
                String serialNo = dynamicObject.getString("serial_no");

                // 发票类型不能为空
                if (invoiceType == null || invoiceType <= 0) {
                    getView().showTipNotification(ResManager.loadKDString("发票类型不能为空", "TaxRecordedEditPlugin_8", "imc-rim-formplugin",
                            new Object[]{}), 2000);
                    return;
                }
                // 发票流水号不能为空
                if (StringUtils.isBlank(serialNo)) {
                    getView().showTipNotification(ResManager.loadKDString("发票流水号不能为空", "TaxRecordedEditPlugin_9", "imc-rim-formplugin",
                            new Object[]{}), 2000);
                    return;
                }

                String entpId = InputInvoiceTypeEnum.getEntity(invoiceType);
                QFilter serialNOFilter = new QFilter("serial_no", "=", serialNo);
                DynamicObject idObject = QueryServiceHelper.queryOne(entpId, "id", new QFilter[]{serialNOFilter});
                if (idObject == null) {
                    getView().showTipNotification(String.format(ResManager.loadKDString("发票号码：%1$s，对应的业务子表不存在数据",
                            "TaxRecordedEditPlugin_10", "imc-rim-formplugin", new Object[]{}), dynamicObject.getString(
                        "invoice_no")), 2000);
                    return;
                }

                DynamicObject invoiceDynamicObject = BusinessDataServiceHelper.loadSingle(idObject.get("id"), entpId);
                // The changed field's name is used as the property name on both records, which
                // relies on both entities using the same field names.
                invoiceDynamicObject.set(name, changeData.getNewValue());
                dynamicObject.set(name, changeData.getNewValue());

                // The two records are saved in separate calls, main record first.
                SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
                SaveServiceHelper.save(new DynamicObject[]{invoiceDynamicObject});
            }
        }
    }
}
