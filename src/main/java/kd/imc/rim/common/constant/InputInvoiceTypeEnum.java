/*
 * Maps each input invoice type code to the invoice cloud's type string, its business sub-entity,
 * whether it needs verification, whether it supports tax-bureau recording, and a localized name.
 * Code-based lookups share the private linear scan of, while getInvoiceTypeByAwsType scans in the
 * opposite direction; unknown input yields null or false instead of an exception.
 */
package kd.imc.rim.common.constant;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;

/**
 * 进项发票类型
 */
public enum InputInvoiceTypeEnum {
    /**
     * The empty cloud type keeps awsType non-null for every constant, so the reverse lookup can
     * call equals on each one; an empty string therefore maps back to 0.
     */
    ALL_INVOICE(0L, "", null, false, false, ResManager.loadKDString("全票种", "InputInvoiceTypeEnum_0", "imc-rim-common")),
    ELECTRIC_SPECIAL(26L, "31", "rim_inv_elec_special", true, true, ResManager.loadKDString("数电专票", "InputInvoiceTypeEnum_1", "imc-rim-common")),
    ELECTRIC_ORDINARY(27L, "32", "rim_inv_elec_ordinary", true, true, ResManager.loadKDString("数电普票", "InputInvoiceTypeEnum_2", "imc-rim-common")),
    HGJKS(21L, "17", "rim_inv_customs", false, true, ResManager.loadKDString("海关缴款书", "InputInvoiceTypeEnum_3", "imc-rim-common")),
    WITHHOLDING(22L, "18", "rim_inv_withholding", false, false, ResManager.loadKDString("代扣代缴完税凭证", "InputInvoiceTypeEnum_4", "imc-rim-common"));

    private final Long code;
    private final String awsType;
    private final String entity;
    private final boolean needCheck;
    private final boolean taxRecorded;
    private final String name;

    InputInvoiceTypeEnum(Long code, String awsType, String entity, boolean needCheck, boolean taxRecorded, String name) {
        this.code = code;
        this.awsType = awsType;
        this.entity = entity;
        this.needCheck = needCheck;
        this.taxRecorded = taxRecorded;
        this.name = name;
    }

    public Long getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    /**
     * A null or unlisted code falls through to null, which the public lookups turn into null, or
     * into false for needCheck.
     */
    private static InputInvoiceTypeEnum of(Long code) {
        for (InputInvoiceTypeEnum type : values()) {
            if (type.code.equals(code)) {
                return type;
            }
        }
        return null;
    }

    /**
     * 发票云的发票类型
     */
    public static String getAwsType(Long code) {
        InputInvoiceTypeEnum type = of(code);
        return type == null ? null : type.awsType;
    }

    /**
     * For example "32" returns 27; null or an unlisted string returns null.
     */
    public static Long getInvoiceTypeByAwsType(String awsType) {
        for (InputInvoiceTypeEnum type : values()) {
            if (type.awsType.equals(awsType)) {
                return type.code;
            }
        }
        return null;
    }

    /**
     * 支持税局入账的发票类型
     */
    public static List<Long> getTaxRecordedTypes() {
        // With the constants shown this yields 26, 27 and 21, in declaration order.
        List<Long> types = new ArrayList<>(4);
        for (InputInvoiceTypeEnum type : values()) {
            if (type.taxRecorded) {
                types.add(type.code);
            }
        }
        return types;
    }

    /**
     * 是否需要查验
     */
    public static boolean needCheck(Long code) {
        InputInvoiceTypeEnum type = of(code);
        return type != null && type.needCheck;
    }

    /**
     * 发票类型对应的业务子表
     */
    public static String getEntity(Long code) {
        InputInvoiceTypeEnum type = of(code);
        return type == null ? null : type.entity;
    }
}
