/*
 * Clipboard status flags, each a distinct power of two, so several can be combined in one int; for
 * example, TEXT_UP | FILE_DOWN = 9.
 */
package com.zentario.desktop.api.constant;

/**
 * 剪贴板状态
 */
public interface ClipboardStatus {
    
    /** 文本上传 */
    int TEXT_UP = 1;
    
    /** 文本下载 */
    int TEXT_DOWN = 2;
    
    /** 文件上传 */
    int FILE_UP = 4;
    
    /** 文件下载 */
    int FILE_DOWN = 8;

    int Z_UP = 16;

    int Z_Down = 32;
}
