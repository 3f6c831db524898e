package com.zentario.desktop.api.service;

import com.zentario.desktop.api.client.ssh.AuthMethod;
import com.zentario.desktop.api.constant.DesktopType;

import java.util.Map;

/**
 * Host calls made by the native listeners (VNC, FTP, xrdp) to sign a user in and open a session.
 * Results are the host's response maps.
 */
public interface NativeSessionCaller {
    Map<String, Object> authIdentity(String userName, String password, Map options);

    Map<String, Object> authIdentity(AuthMethod method, String seed, String second, Map meta);

    Map<String, Object> createSession(DesktopType type, String token, Map options);

    Map<String, Object> fetchTransitEnv(DesktopType type, String token);
}
