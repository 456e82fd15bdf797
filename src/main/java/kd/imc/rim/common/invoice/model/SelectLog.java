/*
 * Mutable bean that carries one selection log entry: a batch and task number, three counts,
 * several type and status strings, the organization, user and tax number. It has a getter and
 * setter for each of its fifteen fields and no other logic, so any value that is set is read back
 * unchanged and nothing ties the fields to each other.
 */
package kd.imc.rim.common.invoice.model;

/**
 * 勾选日志
 */
public class SelectLog {
    private String batchNo;
    private String taskNo;
    /**
     * The three counts are plain ints that start at 0, and nothing checks that failNum plus
     * successNum equals totalNum, so callers must keep them consistent.
     */
    private int failNum;
    private int successNum;
    private int totalNum;
    private String description;
    private String selectType;
    private String operateType;
    private String selectOperaType;
    /**
     * A primitive long, so an organization that was never set reads as 0, while every String field
     * reads as null.
     */
    private long orgId;
    private String userId;
    private String taxNo;
    /**
     * The flag and status strings take any value; no set of allowed codes is checked here.
     */
    private String asyncFlag;
    private String handleStatus;
    private String billType;

    public String getBatchNo() {
        return batchNo;
    }

    public void setBatchNo(String batchNo) {
        this.batchNo = batchNo;
    }

    public String getTaskNo() {
        return taskNo;
    }

    public void setTaskNo(String taskNo) {
        this.taskNo = taskNo;
    }

    public int getFailNum() {
        return failNum;
    }

    public void setFailNum(int failNum) {
        this.failNum = failNum;
    }

    public int getSuccessNum() {
        return successNum;
    }

    public void setSuccessNum(int successNum) {
        this.successNum = successNum;
    }

    public int getTotalNum() {
        return totalNum;
    }

    public void setTotalNum(int totalNum) {
        this.totalNum = totalNum;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getSelectType() {
        return selectType;
    }

    public void setSelectType(String selectType) {
        this.selectType = selectType;
    }

    public String getOperateType() {
        return operateType;
    }

    public void setOperateType(String operateType) {
        this.operateType = operateType;
    }

    public String getSelectOperaType() {
        return selectOperaType;
    }

    public void setSelectOperaType(String selectOperaType) {
        this.selectOperaType = selectOperaType;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getTaxNo() {
        return taxNo;
    }

    public void setTaxNo(String taxNo) {
        this.taxNo = taxNo;
    }

    public String getAsyncFlag() {
        return asyncFlag;
    }

    public void setAsyncFlag(String asyncFlag) {
        this.asyncFlag = asyncFlag;
    }

    public String getHandleStatus() {
        return handleStatus;
    }

    public void setHandleStatus(String handleStatus) {
        this.handleStatus = handleStatus;
    }

    public String getBillType() {
        return billType;
    }

    public void setBillType(String billType) {
        this.billType = billType;
    }
}
