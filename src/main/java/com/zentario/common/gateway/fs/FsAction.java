/*
 * Lists the file system operations a request can name; byName matches constant names ignoring case
 * and returns null for null or unknown input.
 */
package com.zentario.common.gateway.fs;

public enum FsAction  {
    move,
    rename,
    copy,
    delete,
    compress,
    uncompress;

    public static FsAction byName(String name) {
        for (FsAction action : FsAction.values()) {
            if (name != null && action.name().equalsIgnoreCase(name)) {
                return action;
            }
        }
        return null;
    }


}
