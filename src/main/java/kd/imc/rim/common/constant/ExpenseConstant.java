/*
 * Defines the source and expense-type values stamped on expense relations entered in this system,
 * and tests a relation by requiring both to match.
 */
package kd.imc.rim.common.constant;

/**
 * 报销常量
 */
public class ExpenseConstant {
    /**
     * 在本系统录入的报销单关系的来源
     */
    public static final String RESOURCE_ENTER = "rim";
    /**
     * 在本系统录入的报销单关系的报销类型
     */
    public static final String EXPENSE_TYPE_ENTER = "enter";

    /**
     * 是否在本系统录入的报销单关系
     */
    public static boolean isEnterExpense(String expenseType, String resource) {
        return EXPENSE_TYPE_ENTER.equals(expenseType) && RESOURCE_ENTER.equals(resource);
    }
}
