package com.zentario.desktop.core.client;

import com.zentario.desktop.api.client.Client;
import com.zentario.desktop.api.constant.DeskProtocol;
import com.zentario.desktop.api.record.RecordException;
import com.zentario.desktop.api.record.codec.KeyFrameInfo;

import java.io.IOException;
import java.util.List;

/**
 * 客户端接口.
 * 录像播放组件接口
 */
public interface RecordClient extends Client {
	
	/**
	 * Prepares the recording for playback. The playback, locate and thumbnail calls below act on
	 * what this opens.
	 */
	void open() throws RecordException;

	/**
	 * 开始播放
	 */
	void play();

	/**
	 * 暂停
	 */
	void pause();

	/**
	 * 播放到指定时间
	 *
	 * @param playsec 指定时间
	 * @param last    定位索引
	 */
	void locateToTime(int playsec, int last);

	/**
	 * 播放到指定标记点
	 *
	 * @param index   标记点索引
	 * @param indexed 定位索引
	 */
	void locateToCmdIndex(int index, int indexed);

	/**
	 * 总时长
	 */
	int getDuration();

	/**
	 * 播放速度
	 *
	 * @param speed new Speed
	 */
	void setPlaySpeed(double speed);
	
	/**
	 * key-frame information.
	 *
	 * @return collection of key-frames
	 */
	 List<KeyFrameInfo> getKeyFrameInfos();

	/**
	 * get thumbnails.
	 *
	 * @param begin  start index
	 * @param end    end index
	 * @param height image height
	 * @return image data
	 * @throws Exception ex
	 */
	 List<byte[]> getThumbnails(int begin, int end, int height) throws Exception;

	/**
	 * 获取录像的协议
	 *
	 * @return 协议
	 */
	 DeskProtocol getProtocol();

	/**
	 * 播放文件尺寸
	 *
	 * @return 尺寸
	 */
	 long getRecordFileSize() throws IOException;

	/**
	 * version.
	 */
	 String getRecordVersion();

	 /**
	  * Start time of the recording, as reported by the underlying player.
	  */
	 long getBeginTime();

	 boolean isLocked();

	 /**
	  * Stores the lock flag returned by isLocked; playback itself does not read it here.
	  */
	 void setLocked(boolean locked);

	 /**
	  * Passed straight through to the player.
	  */
	 void setShowOrigin(boolean showOrigin);

}
