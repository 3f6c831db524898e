package com.zentario.desktop.filetransfer.zmodem;

import com.zentario.desktop.api.vo.DeskFileHisEvent;

/**
 * Receives notifications about files transferred over ZModem.
 */ 
public interface FileTransListener {
  
    /**
     * Called for each file whose name and size were read from a relayed transfer, on the executor
     * thread running the relay task.
     */
    public void onFileTrans(DeskFileHisEvent fileTrans);
}
