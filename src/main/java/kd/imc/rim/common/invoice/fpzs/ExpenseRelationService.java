package kd.imc.rim.common.invoice.fpzs;

import java.util.Map;

import kd.imc.rim.common.message.exception.MsgException;

/**
 * 发票与报销单关系
 */
public class ExpenseRelationService {

    public void updateEnterExpense(Map<String, Object> returnData, String serialNo) throws MsgException {
        throw new UnsupportedOperationException("issue 8");
    }
}
