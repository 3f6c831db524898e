package com.zentario.desktop.api.record;

import com.zentario.files.CloudFile;

/**
 * 命令文件修复器接口
 * 用于修复损坏或不完整的命令录制文件
 */
public interface CmdFileRepairer {

    /**
     * 处理并修复命令文件
     * 
     * @param file 需要修复的命令文件
     * @return 处理结果
     */
    boolean process(CloudFile file);

}
