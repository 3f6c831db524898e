package com.zentario.desktop.rdp.cache;

import com.zentario.desktop.api.cmd.Command;
import com.zentario.desktop.api.vo.DeskCommandHis;

import java.util.List;

/**
 * 命令流，抽象为接口
 */
public interface CommandHistorySource {
	
    /**
     * Text entries recognised from the commands passed to addCommand so far.
     */
    List<DeskCommandHis> getCommands();

    /**
     * 逐个处理指令(字节流)，将其转化为 OCR 结果
     */
    void addCommand(Command command);

    String getVersion();
}
