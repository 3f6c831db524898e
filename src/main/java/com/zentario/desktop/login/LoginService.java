/*
 * Contract for a login step: it sends a login request, checks approval from extra data and a login
 * context, and reports its desktop type.
 */
package com.zentario.desktop.login;

import com.zentario.desktop.api.constant.DesktopType;
import com.zentario.desktop.api.exception.JumpServerException;
import com.zentario.desktop.login.ui.LoginInfo;

import java.util.Map;

public interface LoginService extends LoginInfo {
    void requestLogin(String approveScopeId, boolean isAsync);

    boolean checkApproval(Map extra, Map loginContext) throws JumpServerException;

    DesktopType getDesktopType();
}
