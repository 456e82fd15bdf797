/*
 * Drives a dialog that sets the tax bureau recorded time, the recorded purpose, or both, for a
 * batch of invoices handed over by the parent view. afterCreateNewData reads the custom parameters
 * update_type and invoices. If either is missing, it returns an error code to the parent and
 * closes; otherwise it fills one field from the first invoice and hides the other. click checks
 * the entered values for the same update_type and checks the time against each invoice's
 * invoice_date. It then passes the invoice ids to RecordedConstant.batchUpateInvoiceMain and
 * returns code 0000 to the parent before closing.
 */
package kd.imc.rim.formplugin.recorded;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.EventObject;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.constant.RecordedConstant;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.ViewUtil;

/**
 * 税局入账更新插件
 */
public class TaxRecordedEditPlugin extends AbstractFormPlugin {
    private static Log LOGGER = LogFactory.getLog(TaxRecordedEditPlugin.class);
    //传入的参数 key
    public static final String INVOICES = "invoices";
    private static final String ENTRY_GRID = "entryentity";

    @Override
    public void registerListener(EventObject e) {
        // Both buttons are sent to click, which tells them apart by control key.
        addClickListeners("btnok", "btncancel");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        Object updateType = customParams.get("update_type");

        // This object carries a code and message back to the parent on each exit path that closes
        // the view.
        JSONObject jsonObject = new JSONObject();

        // Codes 0001 and 0002 tell the parent which parameter was missing; each branch closes and
        // returns before any field is filled.
        if (StringUtils.isBlank(updateType)) {
            jsonObject.put("code", "0001");
            jsonObject.put("message", ResManager.loadKDString("传入的操作类型为空", "TaxRecordedEditPlugin_0", "imc-rim-formplugin"));
            getView().returnDataToParent(jsonObject);

            getView().close();
            return;
        }

        Object data = customParams.get(INVOICES);
        if (data == null) {
            jsonObject.put("code", "0002");
            jsonObject.put("message", ResManager.loadKDString("请先选择发票", "TaxRecordedEditPlugin_2", "imc-rim-formplugin"));
            getView().returnDataToParent(jsonObject);

            getView().close();
            return;
        }

        // The parameter must be a JSONArray of JSONObjects holding at least one element, because
        // defaults are taken only from the first invoice.
        JSONArray invoices = (JSONArray) data;
        JSONObject jsonObjectPram = (JSONObject) invoices.get(0);

        Object account_time = jsonObjectPram.get("account_time");
        Object taxRecordedTime = jsonObjectPram.get("tax_recorded_time");
        // The default time is tax_recorded_time, then account_time, then now; for example, an
        // invoice with only account_time set starts from that date.
        Date taxRecordedTimeDefault = new Date();
        if (null != taxRecordedTime) {
            taxRecordedTimeDefault = jsonObjectPram.getDate("tax_recorded_time");
        } else if (null != account_time) {
            taxRecordedTimeDefault = jsonObjectPram.getDate("account_time");
        }

        Object taxRecordedPurpose = jsonObjectPram.get("tax_recorded_purpose");
        // The purpose falls back to 02 when the value is absent or blank.
        String taxRecordedPurposeDefault = StringUtils.isNotBlank(taxRecordedPurpose) ? taxRecordedPurpose.toString() : "02";

        // update_time shows only the time field and update_purpose shows only the purpose field,
        // each prefilled. update_time_purpose leaves both fields visible and unfilled and only
        // writes a log entry.
        if ("update_time".equals(updateType)) {
            getView().setVisible(false, "tax_recorded_purpose");
            getModel().setValue("tax_recorded_time", taxRecordedTimeDefault);
        } else if ("update_purpose".equals(updateType)) {
            getView().setVisible(false, "tax_recorded_time");
            getModel().setValue("tax_recorded_purpose", taxRecordedPurposeDefault);
        } else if ("update_time_purpose".equals(updateType)) {
            LOGGER.info("修改入账时间和入账用途");
        }
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        // update_type is read again from the show parameters so the checks below follow the same
        // mode the form was opened with.
        Object updateType = customParams.get("update_type");

        JSONObject jsonObject = new JSONObject();
        if ("btnok".equals(control.getKey())) {
            String taxRecordedPurpose = null;
            Date taxRecordedTime = null;

            // In the time modes, a null time or a truncated time later than truncated now shows a
            // tip and returns, leaving the dialog open for correction.
            if ("update_time".equals(updateType) || "update_time_purpose".equals(updateType)) {
                Object value = getModel().getValue("tax_recorded_time");
                if (value == null) {
                    getView().showTipNotification(ResManager.loadKDString("税局入账时间不能为空", "TaxRecordedEditPlugin_3", "imc-rim-formplugin"));
                    return;
                }
                taxRecordedTime = (Date) value;
                Date date = new Date();
                if (DateUtils.trunc(taxRecordedTime).compareTo(DateUtils.trunc(date)) > 0) {
                    getView().showTipNotification(ResManager.loadKDString("税局入账时间不能大于当前时间", "TaxRecordedEditPlugin_5", "imc-rim-formplugin"));
                    return;
                }
            }
            // In the purpose modes, a null purpose stops the save the same way; modes that skip a
            // field leave its local value null.
            if ("update_purpose".equals(updateType) || "update_time_purpose".equals(updateType)) {
                Object value = getModel().getValue("tax_recorded_purpose");
                if (value == null) {
                    getView().showTipNotification(ResManager.loadKDString("税局入账用途不能为空", "TaxRecordedEditPlugin_4", "imc-rim-formplugin"));
                    return;
                }
                taxRecordedPurpose = (String) value;
            }

            // The parameter is serialized and parsed again, so each element can be cast to
            // JSONObject whatever form the parameter was stored in.
            JSONArray invoiceList = JSONObject.parseArray(SerializationUtils.toJsonString(customParams.get(INVOICES)));
            // When a time was set, each invoice whose invoice_date falls after the truncated time
            // adds one line. If any line was added, the list is shown and nothing is saved.
            if (taxRecordedTime != null) {
                Date taxRecordedTimeTemp = DateUtils.trunc(taxRecordedTime);
                StringBuilder message = new StringBuilder();
                for (Object o : invoiceList) {
                    JSONObject object = (JSONObject) o;
                    if (null != object.get("invoice_date") && DateUtils.compare(taxRecordedTimeTemp, object.getDate("invoice_date")) < 0) {
                        String codeGroup =CommonUtils.getInvoiceCodeNoGroup(object.getString("invoice_code"), object.getString("invoice_no"));
                        String msg = String.format(ResManager.loadKDString("当前设置的税局入账时间小于发票：%1$s的开票时间", "TaxRecordedEditPlugin_6", "imc-rim-formplugin"), codeGroup);
                        message.append(msg);
                        message.append(ViewUtil.LINE_SEPARATOR);
                    }
                }
                if (StringUtils.isNotBlank(message.toString())) {
                    String recordedName = ResManager.loadKDString("维护税局入账时间", "RecordedOperateService_4", "imc-rim-formplugin");
                    ViewUtil.showMessage(this,recordedName,message.toString(),
                            0,invoiceList.size());
                    return;
                }
            }

            //调用更新发票主表数据
            RecordedConstant.batchUpateInvoiceMain(invoiceList.stream().map(t -> (JSONObject) t).map(t -> t.get("id")).collect(Collectors.toList()),
                    taxRecordedPurpose,
                    taxRecordedTime, null);

            // This point is reached only after the batch update call, which receives the ids plus
            // null for any value the mode left unset. Code 0000 then reports success to the
            // parent.
            jsonObject.put("code", "0000");
            jsonObject.put("message", ResManager.loadKDString("对应发票的税局入账时间或税局入账用途已更新成功", "TaxRecordedEditPlugin_7",
                    "imc-rim-formplugin"));
            getView().returnDataToParent(jsonObject);
            getView().close();
        }
        // Cancel closes without returning data to the parent.
        if ("btncancel".equals(control.getKey())) {
            getView().close();
        }
    }
}
