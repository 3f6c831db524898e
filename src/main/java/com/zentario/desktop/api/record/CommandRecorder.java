package com.zentario.desktop.api.record;

import com.zentario.desktop.api.cmd.Command;
import com.zentario.desktop.api.vo.TransEnvironment;

import java.io.IOException;

/**
 * 桌面命令录制器接口
 * 负责将远程桌面操作录制为命令序列
 */
public interface CommandRecorder {

	/** 普通命令格式 */
	byte TYPE_COMMAND = 0x01;

	/** 原始数据包格式 */
	byte TYPE_PACKET = 0x02;

	/** 压缩命令格式 */
	byte TYPE_COMPRESSED_COMMAND = 0x03;

	/**
	 * 初始化录制器（使用默认配置）
	 * 
	 * @param trans 传输环境信息
	 * @throws IOException 如果初始化失败
	 */
	void init(TransEnvironment trans) throws IOException;

	/**
	 * 初始化录制器（自定义配置）
	 * 
	 * @param trans 传输环境信息
	 * @param cmdWriteVersion 命令文件写入版本
	 * @param metaWriteVersion 元信息文件写入版本
	 * @param commandBacking 命令存储方式
	 * @throws IOException 如果初始化失败
	 */
	void init(TransEnvironment trans, String cmdWriteVersion, String metaWriteVersion, int commandBacking) throws IOException;

	/**
	 * 关闭录制器
	 */
	void close();

	/**
	 * 尝试刷新缓冲区
	 * 
	 * @throws IOException 如果写入失败
	 */
	void tryFlush() throws IOException;

	/**
	 * 录制一条命令
	 * 
	 * @param command 要录制的命令对象
	 * @throws IOException 如果录制失败
	 */
	void record(Command command) throws IOException;

	/**
	 * 录制原始数据包
	 * 
	 * @param data 原始数据包
	 * @param offset 数据偏移量
	 * @param length 数据长度
	 * @param compressionRatioLimit 压缩比限制
	 * @param x 数据所在画面的X坐标
	 * @param y 数据所在画面的Y坐标
	 * @param w 数据所在画面的宽度
	 * @param h 数据所在画面的高度
	 * @throws IOException 如果录制失败
	 */
	void recordPacket(byte[] data, int offset, int length, float compressionRatioLimit, int x, int y, int w, int h)
			throws IOException;

	/**
	 * 获取录制文件名
	 * 
	 * @return 当前录制文件名
	 */
	String getRecordFile();

	/**
	 * 获取命令文件版本
	 * 
	 * @return 命令文件格式版本号
	 */
	String getCmdFileVersion();
}
