/*
 * Checks a client map against a node map for an SSH session, and receives named events about that
 * node.
 */
package com.zentario.desktop.terminal.auth;

import com.zentario.desktop.api.exception.JumpServerException;

import java.util.Map;

import org.apache.sshd.server.session.ServerSession;

public interface AuthHandler {
	boolean verify(Map client, Map node, ServerSession session) throws JumpServerException;

	void onEvent(String event, Map node, ServerSession session) throws JumpServerException;
}
