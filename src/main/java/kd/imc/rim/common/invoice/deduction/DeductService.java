package kd.imc.rim.common.invoice.deduction;

import com.alibaba.fastjson.JSONObject;

/**
 * 税局抵扣接口
 */
public interface DeductService {

    /**
     * 申请下载税局源文件
     */
    JSONObject applyInvoiceFile(JSONObject param);

    /**
     * 提交或撤销税局入账
     */
    JSONObject recordedCommit(JSONObject param);
}
