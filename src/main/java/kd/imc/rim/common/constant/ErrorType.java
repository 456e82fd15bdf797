/*
 * Enumerates interface errors as a code plus a localized description, which
 * ResultContant.createJSONObject turns into an errcode and description result.
 */
package kd.imc.rim.common.constant;

import kd.bos.dataentity.resource.ResManager;

/**
 * 接口错误类型
 */
public enum ErrorType {
    /**
     * Each description is loaded once, when the enum class is initialized.
     */
    PARAM_NULL("1001", ResManager.loadKDString("参数为空", "ErrorType_0", "imc-rim-common")),
    NEED_LOGIN("2001", ResManager.loadKDString("数电账号需要登录", "ErrorType_1", "imc-rim-common"));

    private final String code;
    private final String description;

    ErrorType(String code, String description) {
        this.code = code;
        this.description = description;
    }

    public String getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }
}
