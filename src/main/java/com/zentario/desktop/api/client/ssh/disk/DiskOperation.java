/*
 * Names each disk operation together with the short op string used to look it up; UN_SUPPORTED has
 * no string and serves as the lookup's fallback.
 */
package com.zentario.desktop.api.client.ssh.disk;

import com.zentario.desktop.util.StringUtils2;

public enum DiskOperation {
    UN_SUPPORTED(null),
    LS("ls"),
    MKDIR("mkdir"),
    RM("rm"),
    COPY("cp"),
    MOVE("mv"),
    RENAME("rename"),
    FILE_SIZE("file-size"),
    PUT("put"),
    GET("get"),
    PUT_FILE_FROM_DISK("put-file-from-disk"),
    GET_FILE_TO_DISK("get-file-to-disk"),
    FILE_TRANS_PROGRESS("file-trans-progress"),
    CANCEL_FILE_TRANS("cancel-file-trans"),
    SET_DISK_QUOTA("set-disk-quota"),
    
    C_GET_SSH_FILE("c-get-ssh-file"),
    C_PUT_SSH_CALLBACK("c-put-ssh-cb"),
    C_RDP_UPLOAD_CB("c-rdp-upload-cb"),
    ;
    
    private String op;
    
    DiskOperation(String op) {
        this.op = op;
    }
    
    /**
     * Scans the constants in declaration order and returns the first whose op StringUtils2.isEqual
     * matches, so lookup goes by the op string rather than the constant name; anything unmatched
     * gives UN_SUPPORTED.
     */
    public static DiskOperation operation(String op) {
        for (DiskOperation operation : DiskOperation.values()) {
            if (StringUtils2.isEqual(operation.op, op)) {
                return operation;
            }
        }
        return UN_SUPPORTED;
    }

    public String getOp() {
        return op;
    }
}
