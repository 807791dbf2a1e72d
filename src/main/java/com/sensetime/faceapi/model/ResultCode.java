package com.sensetime.faceapi.model;

/**
 * Status codes of the native calls.
 */
public enum ResultCode {
    OK(0, "ok"),
    E_INVALIDARG(-1, "invalid argument"),
    E_HANDLE(-2, "invalid handle"),
    E_OUTOFMEMORY(-3, "out of memory"),
    E_FAIL(-4, "failed"),
    E_DELNOTFOUND(-5, "definition not found"),
    E_INVALID_PIXEL_FORMAT(-6, "invalid pixel format"),
    E_FILE_NOT_FOUND(-7, "file not found"),
    E_INVALID_FILE_FORMAT(-8, "invalid file format"),
    E_UNSUPPORTED(-9, "unsupported"),
    E_LICENSE_INVALID(-15, "license invalid"),
    E_LICENSE_EXPIRE(-16, "license expired");

    private final int value;
    private final String description;

    ResultCode(int value, String description) {
        this.value = value;
        this.description = description;
    }

    public int getValue() {
        return value;
    }

    public static String getDescription(int value) {
        for (ResultCode code : values()) {
            if (code.value == value) {
                return code.name() + ": " + code.description;
            }
        }
        return "unknown result code " + value;
    }
}
