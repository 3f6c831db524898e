/*
 * Mutable reply to a file-transfer request with public fields. success() sets only status and
 * leaves any earlier msg, while fail() clears status and records the message.
 */
package com.zentario.desktop.api.client.delegate;

import com.zentario.desktop.api.client.ssh.disk.DiskOperation;

public class FileTransResult {
    
    public DiskOperation operation;
    public int identity;
    
    public String jobId;
    public boolean status;
    public String msg;

    public JobProgress jobProgress;
    public Long fileSize;

    public void success() {
        this.status = true;
    }

    public void fail(String msg) {
        this.status = false;
        this.msg = msg;
    }
}
