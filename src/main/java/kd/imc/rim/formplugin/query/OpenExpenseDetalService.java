/*
 * Static helpers that a form plugin calls with data returned by a child form, to decide what to do
 * next. showExpenseDetail routes null data or an "updateBillList" flag to a refresh of the
 * "billlistap" list, and data from "rim_add_expense" to linking an entered expense record. Entered
 * expenses open the add-expense dialog; any other returned data goes to showDetail, which
 * validates the id and entity and opens the detail form in a new tab. The "expense_serialno" page
 * cache entry supplies the serial number, and the passed type becomes the action id of the close
 * callback in showDetail.
 */
package kd.imc.rim.formplugin.query;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.ExpenseConstant;
import kd.imc.rim.common.invoice.fpzs.ExpenseRelationService;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.ViewUtil;

/**
 * 打开超链接明细表单工具类
 *
 */
public class OpenExpenseDetalService {

    /**
     * 根据不同来源，打开不同明细表单
     */
    public static void showExpenseDetail(AbstractFormPlugin plugin, Map<String, Object> returnData, String type) {
    
        // Null returned data, e.g. a child closed without a result, only refreshes the list.
        if (returnData != null) {
            // The refresh flag takes precedence over every other key in the returned data.
            if ("1".equals(returnData.get("updateBillList"))) {
                refresh(plugin);
                return;
            }
            // Data coming back from the entered-expense form is linked rather than opened again.
            if ("rim_add_expense".equals(returnData.get("form_id"))){
                updateEnterExpense(plugin, returnData);
                return;
            }
            String expenseid = (String) returnData.get("reimbursingId");
            String entityid = (String) returnData.get("entityid");
            String expenseType = (String) returnData.get("expenseType");
            String resource = (String) returnData.get("resource");
            //判断是否录入报销单
            if (ExpenseConstant.isEnterExpense(expenseType, resource)) {
                // The serial number cached on the page is preferred; "serials" from the returned
                // data is used only when the cache has none.
                String serialNo = plugin.getPageCache().get("expense_serialno");
                serialNo = Optional.ofNullable(serialNo).orElseGet(() -> (String) returnData.get("serials"));
                String expenseId = (String) returnData.get("expenseId");
                //打开录入单明细表单
                showEnterExpenseDetail(plugin,expenseId, serialNo, type);
            } else {
                // Any expense that is not an entered one opens the generic detail view, using
                // "reimbursingId" and "entityid".
                showDetail(plugin,expenseid, entityid, type);
            }
        } else {
            refresh(plugin);
        }
    
    }

    /**
     * 刷新面板
     */
    public static void refresh(AbstractFormPlugin plugin) {
        // The calling plugin's form must contain the "billlistap" list; the selection is cleared
        // first so stale selected rows do not survive the refresh.
        BillList billlist = plugin.getControl("billlistap");
        // 清除选中的行
        billlist.clearSelection();
        // 表格重新刷新
        billlist.refresh();
    }

    /**
     * 这里关联录入报销单
     *
     * @param plugin     插件引用
     * @param returnData 返回数据
     */
    private static void updateEnterExpense(AbstractFormPlugin plugin, Map<String, Object> returnData) {
        // Does nothing for null returned data.
        if (returnData == null) {
            return;
        }
        String serialNo = plugin.getPageCache().get("expense_serialno");
        // The list refreshes only when linking succeeds; a MsgException is shown as an error
        // notification, and other exceptions propagate.
        try {
            ExpenseRelationService expenseRelationService = new ExpenseRelationService();
            expenseRelationService.updateEnterExpense(returnData, serialNo);
            refresh(plugin);
        } catch (MsgException e) {
            plugin.getView().showErrorNotification(
                    String.format(ResManager.loadKDString("操作失败:%1$s", "ExpenseDetailHyperLinkService_11",
                            "imc-rim-formplugin", new Object[0]), e.getMessage()));
        }
    }

    /**
     * 录入单明细打开
     *
     * @param plugin    插件引用
     * @param serialNo  明细行id
     */
    public static void showEnterExpenseDetail(AbstractFormPlugin plugin,String expenseId, String serialNo, String type) {
        // The dialog receives the expense id and serial number as custom parameters.
        Map<String, Object> customParams = new HashMap<>(8);
        customParams.put("expenseId", expenseId);
        customParams.put("serials", serialNo);
        ViewUtil.openDialog(plugin,
                ResManager.loadKDString("查看报销单信息", "ExpenseDetailHyperLinkService_10", "imc-rim-formplugin", new Object[0]),
                customParams, "rim_add_expense", type);
    }

    /**
     * 获取要打开的报销单明细
     *
     */
    public static void showDetail(AbstractFormPlugin plugin,String expenseid, String entityid, String type) {
        // 报销单id先按decimal解析，再转为long
        Long pkId = BigDecimalUtil.transDecimal(expenseid).longValue();

        // The id is parsed as a decimal before truncation, so "123.0" becomes 123. An id below 1,
        // e.g. from "0", or an empty entity id shows the "没有报销单详情" tip instead.
        if (pkId < 1 || StringUtils.isEmpty(entityid)) {
            plugin.getView()
                    .showTipNotification(ResManager.loadKDString("没有报销单详情",
                                    "ExpenseDetailHyperLinkService_8", "imc-rim-formplugin", new Object[0]),
                            2000);
            return;
        }
        // 获取报销单详情
        QFilter filter = new QFilter("id", "=", pkId);
        // Opening stops with a tip when no record of that entity has the id.
        DynamicObject obj = QueryServiceHelper.queryOne(entityid, "id", new QFilter[] {filter});
        if (obj == null) {
            plugin.getView().showTipNotification(
                    String.format(ResManager.loadKDString("id:%1$s单据不存在",
                            "ExpenseDetailHyperLinkService_6", "imc-rim-formplugin", new Object[0]), expenseid),
                    2000);
            return;
        }
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityid);
        FormShowParameter showParameter = new FormShowParameter();
        Map<String, Object> customParams = new HashMap<>(8);
        // The detail form gets both the entity id and the numeric primary key to load the record.
        customParams.put("entityid", entityid);
        customParams.put("pkId", pkId);
        showParameter.setCustomParams(customParams);
        showParameter.setFormId("rim_expense_detail");
 
        // The caption is set only when the entity has a display name.
        if (mainEntityType.getDisplayName() != null) {
            showParameter.setCaption(mainEntityType.getDisplayName().getLocaleValue());
        }
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // When the tab closes, the calling plugin receives a callback whose action id is the
        // passed type.
        CloseCallBack closeCallBack = new CloseCallBack(plugin, type);
        showParameter.setCloseCallBack(closeCallBack);
        plugin.getView().showForm(showParameter);
    }
   
}
