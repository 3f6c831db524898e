package com.zentario.desktop.api.record;

import com.zentario.desktop.api.cmd.Command;
import com.zentario.desktop.quantize.CodecException;

import java.io.IOException;

/**
 * Playback callbacks, registered through RecordPlayer.setPlayerListener. Only onLocated declares
 * checked exceptions, so implementations of the other methods must handle their own errors.
 */
public interface RecordPlayerListener {

    /**
     * 当录制视频的显示（分辨率）改变时触发此事件
     *
     * @param width
     *            显示区域的宽度
     * @param height
     *            显示区域的高度
     */
    void onSizeChanged(int width, int height);

    /**
     * 当开始播放视频时触发此事件
     */
    void onPlayStarted();

    /**
     * 当停止播放视频时触发此事件
     */
    void onPlayStopped();

    /**
     * 播放一条命令时触发此事件
     *
     * @param command
     *            正在执行的命令对象
     * @param processTime
     *            命令时间
     */
    void onPlayCommand(Command command, long processTime);

    /**
     * 当播放/暂停状态改变事件（方便显示UI）
     *
     * @param isPlaying 当前播放的状态，如果true代表播放，否则暂停
     */
    void onPlayStateChanged(boolean isPlaying);

    /**
     * 当定位到一个命令时，触发此事件
     * @param cmdIndex 命令索引
     * @param isPlaying 当前命令处于播放/暂停状态
     */
    void onLocated(int cmdIndex, boolean isPlaying) throws IOException, CodecException;
}
