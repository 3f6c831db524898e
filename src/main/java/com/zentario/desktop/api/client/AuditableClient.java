/*
 * Declares a client that answers a permit request through replyPermit, with three int reply codes:
 * AGREE 0, REFUSE 1 and TIMEOUT 2.
 */
package com.zentario.desktop.api.client;

import com.zentario.desktop.api.client.ssh.ReplyPermitRequest;
import com.zentario.desktop.api.exception.ZentarioException;

public interface AuditableClient {

	public static final int AGREE = 0;
	public static final int REFUSE = 1;
	public static final int TIMEOUT = 2;

	/**
	 * 执行授权指令
	 * 
	 * @param permitReply
	 * @throws ZentarioException
	 */
	public void replyPermit(ReplyPermitRequest permitReply) throws ZentarioException;
}
