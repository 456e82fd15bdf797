package kd.imc.rim.common.constant;

/**
 * 报销常量
 */
public class ExpenseConstant {

    public static boolean isEnterExpense(String expenseType, String resource) {
        throw new UnsupportedOperationException("issue 8");
    }
}
