package com.zentario.desktop.api.record;

import com.zentario.desktop.api.cmd.Command;
import com.zentario.desktop.api.record.codec.CmdFileHeader;
import com.zentario.desktop.api.record.codec.RecordCodecException;
import com.zentario.files.CloudFile;

import java.io.IOException;

/**
 * 命令存储接口
 * 管理录制命令的读取和查询
 */
public interface CommandStore {

	/**
	 * 获取命令文件头
	 * 
	 * @return 命令文件头对象
	 */
	CmdFileHeader getHeader();

	/**
	 * 检查命令文件是否已加载
	 * 
	 * @return true表示文件已加载，false表示未加载
	 */
	boolean hasLoaded();

	/**
	 * 根据索引获取命令
	 * 
	 * @param cmdIndex 命令索引
	 * @return 命令对象
	 * @throws IOException 如果读取文件失败
	 * @throws RecordCodecException 如果解码失败
	 */
	Command getCommand(int cmdIndex) throws IOException, RecordCodecException;

	/**
	 * 加载命令文件
	 * 
	 * @param file 命令文件对象
	 * @throws IOException 如果读取失败
	 * @throws RecordCodecException 如果文件格式错误
	 */
	void load(CloudFile file) throws IOException, RecordCodecException;

	/**
	 * 关闭命令存储，释放资源
	 */
	void close();

	/**
	 * 获取命令总数
	 * 
	 * @return 已加载的命令数量
	 */
	int getCommandSize();

	/**
	 * 获取当前加载的命令文件名
	 * 
	 * @return 命令文件名
	 */
	String getFilename();

	/**
	 * 获取记录文件大小（单位：字节）
	 * @return 记录文件大小
	 */
	long getFileSize() throws IOException;

	/**
	 * 获取指定记录文件开始时间
	 * @return 记录文件开始时间
	 */
	long getBeginTime() throws IOException, RecordCodecException;

	/**
	 * 获取指定记录文件结束时间
	 * @return 记录文件结束时间
	 */
	long getEndTime() throws IOException, RecordCodecException;
}
