/*
 * Lists check error codes, each pairing a numeric code with a text description, and offers a
 * case-insensitive lookup by constant name.
 */
package com.zentario.common.gateway.check;

public enum CheckErrorCode {
    UnsupportedPackageSystem(1001, "不支持的包管理系统"),
    ;
    private int code;
    private String desc;

    CheckErrorCode(int code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    /**
     * Returns null for a null or unmatched name.
     */
    public static CheckErrorCode byName(String name) {
        for (CheckErrorCode errorCode : values()) {
            if (name != null && name.equalsIgnoreCase(errorCode.name())) {
                return errorCode;
            }
        }
        return null;
    }

    public int getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }
}
