/*
 * Picks the tax-bureau deduction service for a receipt channel; only the new e-tax platform code
 * yields one, bound to the current request's organization, and callers must handle null.
 */
package kd.imc.rim.common.invoice.deduction;

import kd.bos.context.RequestContext;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.invoice.deduction.impl.NewEtaxDeductService;

/**
 * 按收票通道取抵扣接口
 */
public class DeductServiceFactory {

    /**
     * 支持税局入账的通道，其他通道为null
     */
    public static DeductService newInstanceForRecordedHandle(String dkType) {
        if (DeductionConstant.DK_TYPE_NEW_ETAX.equals(dkType)) {
            return new NewEtaxDeductService(RequestContext.get().getOrgId());
        }
        return null;
    }
}
