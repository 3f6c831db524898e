/*
 * Receives file transfer requests that the dispatcher cancels, finishes, or rejects for exceeding
 * the listing limit.
 */
package com.zentario.desktop.disk;

import com.zentario.desktop.api.client.delegate.FileTransRequest;

public interface FileTransHandler {
    void cancelRequest(FileTransRequest request);
    void finishRequest(FileTransRequest request);
    void rejectRequest(FileTransRequest request);
}
