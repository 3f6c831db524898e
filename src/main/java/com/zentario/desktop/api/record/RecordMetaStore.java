package com.zentario.desktop.api.record;

import com.zentario.desktop.api.record.codec.KeyFrameInfo;
import com.zentario.desktop.api.record.codec.MetaFileHeader;
import com.zentario.desktop.api.record.codec.RecordCodecException;
import com.zentario.desktop.api.record.codec.RecordMetaParser;
import com.zentario.desktop.api.vo.DeskCommandHis;
import com.zentario.files.CloudFile;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.List;

/**
 * 录制元信息存储接口
 * 
 * 功能说明：
 * - 存储和管理录制文件的元信息
 * - 提供关键帧查询和定位功能
 * 
 */
public interface RecordMetaStore {

	/**
	 * 根据元信息文件初始化元信息存储
	 * 
	 * @param metaFile 元信息文件对象
	 * @param store 命令存储对象
	 * @throws IOException 如果读取文件失败
	 * @throws RecordCodecException 如果文件编码错误
	 */
	void init(CloudFile metaFile, CommandStore store) throws IOException, RecordCodecException;

	/**
	 * 使用解析器初始化元信息存储
	 * 
	 * @param parser 录制元信息解析器
	 * @param store 命令存储对象
	 */
	void init(RecordMetaParser parser, CommandStore store);

	/**
	 * 关闭元信息存储，释放资源
	 */
	void close();

	/**
	 * 获取关键帧总数
	 * 
	 * @return 关键帧数量
	 */
	int getKeyFrameCount();

	/**
	 * 获取指定序号的关键帧对象
	 * 
	 * @param keyFrameIndex 关键帧序号
	 * @return 关键帧对象
	 * @throws IOException 如果读取文件失败
	 * @throws RecordCodecException 如果编码错误
	 */
	KeyFrameGenerator.KeyFrame getKeyFrame(int keyFrameIndex) throws IOException, RecordCodecException;

	/**
	 * 查找指定时间之前的关键帧
	 * 
	 * @param initTimeMs 目标时间戳（毫秒）
	 * @return 找到的关键帧
	 * @throws IOException 如果读取文件失败
	 * @throws RecordCodecException 如果编码错误
	 */
	KeyFrameGenerator.KeyFrame findKeyFrameBeforeTimeMs(long initTimeMs) throws IOException, RecordCodecException;

	/**
	 * 查找指定命令序号之前的关键帧
	 * 
	 * @param cmdIndex 目标命令序号
	 * @return 找到的关键帧
	 * @throws IOException 如果读取文件失败
	 * @throws RecordCodecException 如果编码错误
	 */
	KeyFrameGenerator.KeyFrame findKeyFrameBeforeCmdIndex(int cmdIndex) throws IOException, RecordCodecException;

	/**
	 * 获取命令历史列表
	 * 
	 * @return 命令历史列表
	 */
	List<DeskCommandHis> getCommandHisList();

	/**
	 * 获取所有关键帧信息
	 * 
	 * @return 关键帧信息列表
	 */
	List<KeyFrameInfo> getKeyFrameInfos();

	/**
	 * 根据索引获取关键帧信息
	 * 
	 * @param keyFrameIndex 关键帧序号
	 * @return 关键帧信息对象
	 */
	KeyFrameInfo getKeyFrameInfo(int keyFrameIndex);

	/**
	 * 获取元信息文件大小（单位：字节）
	 * 
	 * @return 文件大小
	 * @throws IOException 如果读取文件失败
	 */
	long getFileSize() throws IOException;

	/**
	 * 获取元信息文件头
	 * 包含文件版本和创建时间等信息
	 * 
	 * @return 文件头对象
	 */
	MetaFileHeader getHeader();

	/**
	 * 获取关键帧的完整图像
	 * 
	 * @param keyFrameIndex 关键帧序号
	 * @return 关键帧的图像（BufferedImage）
	 */
	BufferedImage getKeyFrameImage(int keyFrameIndex);

	/**
	 * 获取关键帧的缩略图
	 * 
	 * @param keyFrameIndex 关键帧序号
	 * @param width 缩略图宽度（像素）
	 * @param height 缩略图高度（像素）
	 * @return 缩略图（BufferedImage）
	 */
	BufferedImage getKeyFrameThumbnail(int keyFrameIndex, int width, int height);

	/**
	 * 获取关键帧缩略图的二进制数据
	 * 
	 * @param keyFrameIndex 关键帧序号
	 * @param width 缩略图宽度（像素）
	 * @param height 缩略图高度（像素）
	 * @return 缩略图二进制数据
	 */
	byte[] getKeyFrameThumbnailData(int keyFrameIndex, int width, int height);
}
