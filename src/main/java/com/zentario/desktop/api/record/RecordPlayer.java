package com.zentario.desktop.api.record;

import com.zentario.desktop.api.cmd.Command;
import com.zentario.desktop.api.constant.DeskProtocol;
import com.zentario.desktop.api.record.codec.KeyFrameInfo;
import com.zentario.desktop.api.record.renderer.CommandRenderer;
import com.zentario.desktop.cache.DesktopCommandRenderer;
import com.zentario.desktop.cache.RenderCache;
import com.zentario.files.CloudFile;

import java.awt.image.BufferedImage;
import java.util.List;

/**
 * 录制回放播放器接口
 * 负责录制命令文件的读取和回放，支持播放控制和进度定位
 */
public interface RecordPlayer {

	/**
	 * 打开录制命令和元数据文件
	 * 
	 * @param videoCmdFile 命令文件
	 * @param videoMetaCmdFile 元数据文件
	 * @throws RecordException 如果文件打开失败
	 */
	void open(CloudFile videoCmdFile, CloudFile videoMetaCmdFile) throws RecordException;

	/**
	 * 获取录制元数据存储
	 * 
	 * @return 录制元数据存储
	 */
	RecordMetaStore getRecordMetaStore();

	/**
	 * 关闭播放器，释放资源
	 */
	void close();

	/**
	 * 开始播放或从暂停位置继续
	 */
	void play();

	/**
	 * 暂停播放，保持在当前位置
	 */
	void pause();

	/**
	 * 检查播放器是否正在播放
	 * 
	 * @return true表示正在播放，false表示暂停或未播放
	 */
	boolean isPlaying();

	/**
	 * 是否已经打开文件
	 * 
	 * @return true表示已打开，false表示未打开
	 */
	boolean isOpened();

	/**
	 * 获取录制文件的总播放时长
	 * 
	 * @return 总时长
	 */
	int getTotalTime();

	/**
	 * 获取当前播放位置的时间
	 * 
	 * @return 当前播放时间
	 */
	int getCurrentTime();

	/**
	 * 获取录制文件的起始时间
	 * 
	 * @return 起始时间
	 */
	long getBeginTime();

	/**
	 * 定位到指定时间位置
	 * 
	 * @param timeMs 目标时间
	 */
	void locateToTime(int timeMs);

	/**
	 * 获取当前播放的命令索引
	 * 
	 * @return 当前命令索引
	 */
	int getCmdIndex();

	/**
	 * 定位到指定的命令索引
	 * 
	 * @param cmdIndex 目标命令索引
	 */
	void locateToCmdIndex(int cmdIndex);

	/**
	 * 获取当前显示的图像
	 * 
	 * @return 当前显示图像（BufferedImage）
	 */
	BufferedImage getScreenImage();

	/**
	 * 获取当前光标信息
	 * 
	 * @return 光标信息对象
	 */
	CommandRenderer.CursorInfo getCursorInfo();

	/**
	 * 设置播放器监听器，接收播放事件通知
	 * 
	 * @param listener 播放器监听器
	 */
	void setPlayerListener(RecordPlayerListener listener);

	/**
	 * 获取录制的远程桌面协议
	 * 
	 * @return 协议信息
	 */
	DeskProtocol getProtocol();

	/**
	 * 获取命令存储对象
	 * 
	 * @return 命令存储对象
	 */
	CommandStore getCommandStore();

	/**
	 * 获取所有关键帧信息
	 * 
	 * @return 关键帧信息列表
	 */
	List<KeyFrameInfo> getKeyFrameInfos();

	/**
	 * 获取缓存处理器对象
	 * 
	 * @return 缓存处理器对象
	 */
	RenderCache getCacheProcessor();

	/**
	 * 加载缓存的命令列表
	 * 
	 * @return 缓存中的命令列表
	 */
	List<Command> loadCache();

	/**
	 * 设置定位的命令索引
	 * 
	 * @param cmdIndex 命令索引
	 */
	void setLocateIndex(int cmdIndex);

	/**
	 * 获取命令渲染器实现
	 * 
	 * @return 命令渲染器实现对象
	 */
	DesktopCommandRenderer getCommandRendererImpl();

	/**
	 * 获取命令渲染器
	 * 
	 * @return 命令渲染器对象
	 */
	CommandRenderer getCommandRenderer();

	/**
	 * 设置脱敏信息
	 * @param desensitizeInfos 脱敏信息数组
	 */
	void setDesensitizeInfo(long[] desensitizeInfos);

	/**
	 * 设置是否显示原始数据（未脱敏）
	 * 
	 * @param showOrigin true显示原始数据，false显示脱敏数据
	 */
	void setShowOrigin(boolean showOrigin);

	/**
	 * 设置播放速度
	 * 
	 * @param speed 播放速度
	 */
	void setPlaySpeed(double speed);
}
