package com.zentario.desktop.api.client;

import com.zentario.desktop.api.cmd.Command;

/**
 * 
 * 解析线程解析出instructions，缓存到此处
 * 
 **/
public interface InstructionTarget {

	/**
	 * 缓存一条指令
	 * 
	 * 
	 * @param instruction
	 */
	public void addInstruction(Command instruction);
}
