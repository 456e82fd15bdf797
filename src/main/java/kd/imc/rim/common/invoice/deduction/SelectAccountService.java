package kd.imc.rim.common.invoice.deduction;

import kd.imc.rim.common.invoice.model.SelectLog;

/**
 * 勾选日志
 */
public class SelectAccountService {

    public static void insertSelectLog(SelectLog selectLog) {
        throw new UnsupportedOperationException("issue 7");
    }
}
