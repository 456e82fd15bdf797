package kd.imc.rim.common.constant;

/**
 * 发票保存常量
 */
public class InvoiceSaveConstant {
    /**
     * 操作人参数
     */
    public static final String OPERATE_USER_ID = "operate_user_id";
    /**
     * 历史数据同步来源
     */
    public static final String INVOICE_SAVE_FROM_VALUE = "his_sync";
}
