/*
 * Hook that receives a desktop type, a service name and the SSH server session.
 */
package com.zentario.desktop.ssh;

import com.zentario.desktop.api.constant.DesktopType;

import org.apache.sshd.server.session.ServerSession;

public interface SessionHandler {
	void handleSession(DesktopType type, String service, ServerSession session);
}
