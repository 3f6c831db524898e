/*
 * The connection that the disk classes rely on. Beyond Client, it provides the protocol version,
 * request sending and the FileTransManager that creates requests and waits for their results.
 * AgentSessionDisk and DiskFileTransfer consider themselves usable only when getProtocolVersion
 * returns 6 or more.
 */
package com.zentario.desktop.disk;

import com.zentario.desktop.api.cache.ImageQuality;
import com.zentario.desktop.api.client.Client;
import com.zentario.desktop.api.client.delegate.FileTransRequest;
import com.zentario.desktop.api.exception.DelegateException;
import com.zentario.files.disk.SessionDisk;

/**
 * 连接客户端
 *
 */
public interface SessionClient extends Client {

    void setImageQuality(ImageQuality imageQuality);

    /**
     * 获取协议版本号
     */
    int getProtocolVersion();

    /**
     * The callers shown here catch any exception from this call and wrap it in a
     * DiskTransException with a network error message.
     */
    void sendRequest(FileTransRequest request) throws DelegateException;

    void bindDisk(SessionDisk sessionDisk);

    FileTransManager getRequestFactory();

    void resetConnection();

}
