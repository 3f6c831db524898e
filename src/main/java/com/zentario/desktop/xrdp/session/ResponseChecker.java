package com.zentario.desktop.xrdp.session;

import java.util.Map;

/**
 * Tells whether an answer of the desktop handler is a success: present and not flagged as failed.
 */
public class ResponseChecker {
    public static boolean isSuccess(Map response) {
        return response != null && !Boolean.FALSE.equals(response.get("success"));
    }
}
