/*
 * File transfer a cache can offer: copying in from an InputStream or out to an OutputStream with a
 * chosen buffer size, plus size lookups.
 */
package com.zentario.desktop.api.cache;

import com.zentario.desktop.api.consumer.WebSocketConsumer;

import java.io.InputStream;
import java.io.OutputStream;

public interface FileTransAbleCache {

    void putFile(int bufSize, String fileName, InputStream is, long max, long startAt);

    void getFile(int bufSize, String filePath, OutputStream os);

    Long getFileSize(int size, String path);

    void checkTransAble();

    void sendDisk(WebSocketConsumer consumer, int size, String[] params);
}
