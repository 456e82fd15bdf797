/*
 * Persists a SelectLog as one rim_select_log record, copying its fields across one to one and
 * stamping the creation time.
 */
package kd.imc.rim.common.invoice.deduction;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.invoice.model.SelectLog;

/**
 * 勾选日志
 */
public class SelectAccountService {

    /**
     * 保存一条勾选日志（rim_select_log）
     */
    public static void insertSelectLog(SelectLog selectLog) {
        // Each call creates and saves a new record immediately, so logging the same batch twice
        // yields two rows.
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("rim_select_log");
        // Counts are stored as given; nothing here checks them against each other.
        log.set("batch_no", selectLog.getBatchNo());
        log.set("task_no", selectLog.getTaskNo());
        log.set("fail_num", selectLog.getFailNum());
        log.set("success_num", selectLog.getSuccessNum());
        log.set("total_num", selectLog.getTotalNum());
        log.set("description", selectLog.getDescription());
        log.set("select_type", selectLog.getSelectType());
        log.set("operate_type", selectLog.getOperateType());
        log.set("select_opera_type", selectLog.getSelectOperaType());
        log.set("org", selectLog.getOrgId());
        log.set("user_id", selectLog.getUserId());
        log.set("tax_no", selectLog.getTaxNo());
        log.set("async_flag", selectLog.getAsyncFlag());
        log.set("handle_status", selectLog.getHandleStatus());
        log.set("bill_type", selectLog.getBillType());
        // The creation time is the current time of this JVM, not a value carried by the SelectLog.
        log.set("create_time", new Date());
        SaveServiceHelper.save(new DynamicObject[]{log});
    }
}
