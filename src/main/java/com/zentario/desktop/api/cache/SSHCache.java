/*
 * A CloudCache for SSH terminals, adding terminal size and charset changes, permit replies, prompt
 * responses, and switching auditing on or off.
 */
package com.zentario.desktop.api.cache;

import com.zentario.desktop.api.client.ssh.ReplyPermitRequest;
import com.zentario.desktop.api.exception.ZentarioException;

public interface SSHCache extends CloudCache {

    void setSize(int termWidth, int termHeight)throws ZentarioException;

    void setCharset(String  charset)throws ZentarioException;

    void replyPermit(ReplyPermitRequest replyPermitRequest) throws ZentarioException;

    void promptResponse(String data) throws ZentarioException;

    void toggleAudit(boolean onOff);

}
