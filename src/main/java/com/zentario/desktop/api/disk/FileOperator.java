/*
 * Reports file sizes and applies a numeric file operation code to an array of paths, given a
 * CmdConsumer.
 */
package com.zentario.desktop.api.disk;

import com.zentario.desktop.api.consumer.CmdConsumer;

import java.io.IOException;

public interface FileOperator {

    long getFileSize(String filePath) throws IOException;

    void handleFileOperation(CmdConsumer consumer, int fileOperation, String[] files);

}
