/*
 * Replays a recorded remote-desktop or terminal session from a command file and a meta file. open
 * loads the command store, takes the recording's start time and length from its first and last
 * commands, loads the key-frame meta store and builds a renderer suited to the session protocol.
 * play starts a background thread whose playLoop calls playNext repeatedly: each call fetches the
 * next command, masks it if it falls in a desensitize range, waits out its delay scaled by the
 * play speed, and renders it. The two locate methods jump to a position by drawing a key frame and
 * then replaying commands with no waits. The position, flags and render state are shared between
 * the caller and that thread under lock, which also carries the wait/notify signals; open must run
 * before play or either locate method.
 */
package com.zentario.desktop.player;

import com.zentario.desktop.command.StringCommand;
import com.zentario.desktop.quantize.CodecException;
import com.zentario.desktop.keyframe.KeyFrameFactory;
import com.zentario.desktop.keyframe.KeyFrameRenderer2;
import com.zentario.desktop.cache.RenderCache;
import com.zentario.desktop.cache.DesktopCommandRenderer;
import com.zentario.desktop.util.StringUtils2;
import com.zentario.desktop.util.IoUtils;
import com.zentario.desktop.api.DesktopBeanFactory;
import com.zentario.desktop.api.cmd.Command;
import com.zentario.desktop.api.constant.CommandType;
import com.zentario.desktop.api.constant.DeskProtocol;
import com.zentario.desktop.api.listener.SizeCmdEvent;
import com.zentario.desktop.api.listener.SizeCmdListener;
import com.zentario.desktop.api.record.CommandStore;
import com.zentario.desktop.api.record.CommandStoreFactory;
import com.zentario.desktop.api.record.KeyFrameGenerator;
import com.zentario.desktop.api.record.RecordException;
import com.zentario.desktop.api.record.RecordMetaStore;
import com.zentario.desktop.api.record.RecordPlayer;
import com.zentario.desktop.api.record.RecordPlayerListener;
import com.zentario.desktop.api.record.codec.KeyFrameInfo;
import com.zentario.desktop.api.record.codec.RecordCodecException;
import com.zentario.desktop.api.record.renderer.CommandRenderer;
import com.zentario.files.CloudFile;

import java.awt.image.BufferedImage;
import java.io.EOFException;
import java.io.IOException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RecordPlayerImpl implements RecordPlayer {

	private static final Logger LOGGER = LoggerFactory.getLogger(RecordPlayerImpl.class);

	private CommandStore commandStore;
	private RecordMetaStore metaStore;

	private DesktopCommandRenderer renderer;
	private KeyFrameRenderer2 frameSeeker;

	/**
	 * Playback position in milliseconds, measured from beginTime rather than wall-clock time.
	 */
	private long currentTime;
	private long totalTime;

	/**
	 * Index of the last rendered command; -1 means nothing has been rendered yet, so the next
	 * fetch reads command 0.
	 */
	private int cmdIndex;

	/**
	 * Create time of the first command; every position and key-frame time is an offset from it.
	 */
	private  long beginTime;
	private  long endTime; // 播放的最后一条指令的时间
	
	/**
	 * A false playing flag only pauses the loop, while a true stopped flag ends the play thread.
	 */
	private boolean playing;
	
	/**
	 * Multiplier applied to waits; setPlaySpeed keeps it between 0.5 and 8.
	 */
	private double playSpeed = 1.0;

	private Thread playThread;
	private boolean stopped;

	/**
	 * Guards the shared playback state and serves as the monitor for waits and wake-ups between
	 * control calls and the play thread.
	 */
	private Object lock = new Object();
	private RecordPlayerListener listener;

	private DeskProtocol protocol;

	/**
	 * When above zero during a seek, playNext stops at the first command later than this offset;
	 * reset sets it to 0 and locateToTime sets it to -1 on exit, and both values turn the check
	 * off.
	 */
	private int locateTargetTime;
	
	private int locateIndex;
	
	/**
	 * Latest command time used so far, so the clock never runs backwards.
	 */
	private long lastCommandTime;

	/**
	 * Flat pairs of inclusive [start, end] command indexes to mask; an empty array turns masking
	 * off.
	 */
	private long[] desensitizeRanges = new long[0];
	private boolean showOrigin=false;
	
	private CloudFile commandFile = null;
	private CloudFile metaFile = null;
	

	/**
	 * Any earlier session is closed first, so one player instance can be reused for several
	 * recordings.
	 */
	public void open(final CloudFile commandFile, final CloudFile metaFile) throws RecordException {

		if (playThread != null || commandStore != null || metaStore != null) {
			close();
		}

		reset();

		this.commandFile = commandFile;
		this.metaFile = metaFile;
		
		LOGGER.info("open: " + this.commandFile);
		
		try {
			commandStore = CommandStoreFactory.get(this.commandFile);
			
			int count = commandStore.getCommandSize();
			
			Command firstCommand = commandStore.getCommand(0);
			// The recording length is the gap between the first and last command, e.g. create
			// times 1000 and 61000 give totalTime 60000 ms.
			Command lastCommand = commandStore.getCommand(count - 1);
			beginTime = firstCommand.getCreateTime();
			endTime = lastCommand.getCreateTime();
			
			totalTime = endTime - beginTime;
			currentTime = 0;
			cmdIndex = -1;

			LOGGER.info("totalTime:{}, cmdCount:{}", totalTime, commandStore.getCommandSize());

		} catch (RecordCodecException ex) {
			LOGGER.error("open recordFile failed: " + this.commandFile, ex);
			throwOpenError(ex);
		} catch (Throwable ex) {
			LOGGER.error("open recordFile failed: " + this.commandFile, ex);
			close();
			throw new RecordException("录像指令文件不合法");
		}

		try {
			// A missing meta file raises a RecordException, and the next catch closes the player
			// and rethrows it unchanged.
			if (this.metaFile == null) {
				throw new RecordException("没有找到录像元信息文件");
			}
			
			metaStore = DesktopBeanFactory.newRecordMetaStore();
			metaStore.init(this.metaFile, commandStore);
			
			LOGGER.info("keyFrame count: " + metaStore.getKeyFrameCount());
		} catch (RecordException ex) {
			close();
			throw ex;
		} catch (RecordCodecException ex) {
			LOGGER.error("open metaFile failed: " + commandFile, ex);
			throwOpenError(ex);
		} catch (Throwable ex) {
			LOGGER.error("open metaFile failed: " + this.metaFile, ex);
			close();
			throw new RecordException("录像元信息文件不合法");
		}

		try {

			protocol = commandStore.getHeader().getProtocol();
			renderer = new DesktopCommandRenderer(protocol);
			renderer.setCursorEnabled(true);
			
			// SSH and TELNET sessions render through the SSH renderer in screen mode.
			if ((protocol == DeskProtocol.SSH)||(protocol==DeskProtocol.TELNET)){// SSH
				renderer.getSshRenderer().setUseScreen(true);
			}

		
			// The listener field is read when each event arrives, so a listener set after open
			// still receives size changes.
			renderer.addSizeListener(new SizeCmdListener() {
				public void onSizeCmd(SizeCmdEvent evt) {
					if (listener != null) {
						listener.onSizeChanged(evt.getWidth(), evt.getHeight());
					}
				}
			});
			
			// The key-frame renderer draws into the same renderer that playNext uses, so seeking
			// and playback share one screen state.
			frameSeeker = KeyFrameFactory.createRenderer(commandStore, renderer);
			stopped = false;
		} catch (Throwable ex) {
			LOGGER.error("init record player failed", ex);
			close();
			throw new RecordException("播放录像出现错误");
		}
	}

	/**
	 * Closes the player and then always throws, using the codec error id as the message when one
	 * is present.
	 */
	private void throwOpenError(RecordCodecException ex) throws RecordException {

		String msg = "录像指令文件不合法";
		if (ex.getErrorId() != null) {
			msg = ex.getErrorId();
		}
		close();
		throw new RecordException(msg);
	}

	public RecordMetaStore getRecordMetaStore(){
		return metaStore; 
	}
	
	/**
	 * stopLoop sets the flags, and the wait of up to 100 ms on lock gives the play thread a chance
	 * to see stopped before it is interrupted; the store, files and meta store are then released.
	 */
	public void close() {
		LOGGER.info("close");
		stopLoop();
		if (playThread != null) {
			playing = false;
			stopped = true;
			synchronized (lock) {
				try {
					lock.wait(100);
				} catch (InterruptedException e) {
				}
			}

			try {
				playThread.interrupt();
				playThread = null;
			} catch (Exception e) {

			}
		}

		if (commandStore != null) {
			CommandStoreFactory.put(commandStore, true);
			commandStore = null;
		}
		// 关闭文件
		IoUtils.closeQuietly(commandFile);
		IoUtils.closeQuietly(metaFile);

		if (metaStore != null) {
			metaStore.close();
			metaStore = null;
		}

		
		renderer = null;

		totalTime = 0;
		currentTime = 0;
	}

	/**
	 * If playback had stopped, whether at the end of the recording or through stopLoop, reset
	 * rewinds it to the start. An existing thread is woken through notifyAll rather than replaced.
	 */
	public void play() {

		LOGGER.info("play: {}", currentTime);

		playing = true;

		if(stopped){
			reset();
		}
		
		if (playThread == null) {
			playThread = new Thread(new Runnable() {
				@Override
				public void run() {					
					playLoop();
				}
			}, "PlayLoop");
			playThread.start();
		} else {
			synchronized (lock) {
				lock.notifyAll();
			}
		}

		if (listener != null) {
			listener.onPlayStateChanged(playing);
		}
	}
	
	/**
	 * Done under lock so the play thread never sees a half-reset clock and index.
	 */
	private void reset(){
		synchronized (lock){
			stopped = false;
			currentTime = 0;
			
			if(renderer!=null) renderer.clearRenderState();
			
			cmdIndex = -1;
			lastCommandTime = 0;
			
			locateIndex = 0;
			locateTargetTime = 0;
		}
	}
	/**
	 * Only sets flags; the loop thread exits the next time it checks stopped.
	 */
	public void stopLoop() {
		synchronized (lock) {
			playing = false;
			stopped = true;
		}
	}

	/**
	 * While paused it polls in 20 ms waits. Any exception ends playback through stopLoop, and
	 * playThread is cleared on exit so a later play starts a new thread.
	 */
	private void playLoop() {

		LOGGER.info("start playing record ..");

		try {
			
			if (listener != null) {
				listener.onPlayStarted();
			}

			while (!stopped) {

				if (!playing) {
					synchronized (lock) {
						lock.wait(20);
					}
					continue;
				}

				playNext(true);
			}
			
		} catch (Throwable ex) {
			LOGGER.error("play error", ex);
			stopLoop();
		}

		LOGGER.info("Has stopped play record.");

		if (listener != null) {
			listener.onPlayStopped();
		}

		playThread = null;
	}


	private boolean isDesensitizeDisabled(){
		// Masking applies only when showOrigin is false and there is at least one range.
		return showOrigin || desensitizeRanges==null||desensitizeRanges.length==0;
	}
	
	/**
	 * The index is checked against every range, e.g. ranges {10,20,50,60} match index 15 but not
	 * 30. Only SSH string commands are rewritten: every character except space and tab becomes
	 * '*', so "ls -a" turns into "** **". The copy keeps the original index and create time, so
	 * timing and cmdIndex are unaffected.
	 */
	private Command desensitize(Command cmd){
		
		CommandType type = cmd.getType();
		if(cmd==null||isDesensitizeDisabled()){
			return cmd;
		}
		
		long index = cmd.getIndex();
		
		// 判断指令索引是否需要脱敏
		boolean shouldDesensitized = false;
		
		for(int i=0;i<desensitizeRanges.length;i+=2){
			if(index >= desensitizeRanges[i] && index <= desensitizeRanges[i+1]){
				shouldDesensitized = true;
			}
		}
		
		if(!shouldDesensitized) return cmd;
		
		switch(type){
		case SSH_STRING_CMD:
			StringCommand oldCmd = (StringCommand)cmd;
			// Null text is treated as an empty string.
			String str = StringUtils2.firstNonNull(new String[]{oldCmd.getText(),""});
			
			StringBuffer sb = new StringBuffer(str);
			for(int i=0;i<sb.length();i++){
				char ch = sb.charAt(i);
				if(ch!=' ' && ch!='\t'){
					sb.setCharAt(i, '*');
				}
			}
			
			StringCommand cmdNew = new StringCommand(oldCmd.getTop(), oldCmd.getLeft(),
					oldCmd.getWidth(), oldCmd.getFlagA(), oldCmd.getFlagB(), sb.toString());
			cmdNew.setIndex(oldCmd.getIndex());
			cmdNew.setCreateTime(oldCmd.getCreateTime());
			cmd = cmdNew;
			break;
			
		default:
			break;
		
		}
		return cmd;
	}
	
	// 播放下一条指令并推进时钟
	private boolean playNext(boolean play) throws Exception{

		synchronized (lock) {
				
			Command cmd = null;
			try {
				cmd = commandStore.getCommand(cmdIndex + 1);
				cmd = desensitize(cmd);
			} catch (EOFException ignored) {
				LOGGER.info("录像播放完毕");
				stopLoop();
				return false;
			}
	
			long cmdTime = cmd.getCreateTime();
	
			// 把消息指令的时间设为与上次指令相同
			if(cmd.getType()==CommandType.MSG_CMD){
				cmdTime = lastCommandTime;
			}
	
			// 避免指令回滚
			if(cmdTime<lastCommandTime){
				cmdTime = lastCommandTime;
			}
			lastCommandTime = cmdTime;
	
			if(play){
				// The delay is the command's offset minus the current position, e.g. beginTime
				// 1000, command at 4000 and currentTime 2000 give 1000 ms. At speed 2 that becomes
				// 500 ms of real waiting.
				long needSleep = cmdTime - beginTime - currentTime;
				
				long beginTime = System.currentTimeMillis();
				if (needSleep > 0) {
	
					needSleep /= playSpeed; // 根据速度计算真实的等待时间
					
					long slept = 0;
					long stepTime = 30; // 分段等待，每次等待最多30ms
					
					// The index and speed are captured first so that a seek or speed change made
					// during the wait can be detected.
					int playCmdIndex = cmdIndex;
					double orgPlaySpeed = playSpeed;
					
					while (slept < needSleep) {
						// Waits in slices of at most 30 ms, and each slice advances the clock by
						// the slice times the speed, e.g. 30 ms at speed 2 adds 60 ms.
						long curSleep = Math.min(needSleep - slept, stepTime);
						long curSleptOrg = (long) (curSleep * playSpeed); // 原始的时间，即中间经过时长
						
						if (curSleep > 0) {
							// wait releases lock, so pause, seek and speed calls can run during
							// the delay.
							lock.wait(curSleep);
							slept += curSleep;
							
							// 检测中途状态改变，须终止后续处理
							if (stopped || !playing || cmdIndex != playCmdIndex
									|| playSpeed != orgPlaySpeed) {
								
								// Leaves without rendering; because cmdIndex is unchanged, the
								// same command is fetched again on the next call.
								return false;
							}
								
						} else {
							break;
						}
	
						// 推进时钟，并通知外部播放进度改变
						currentTime = currentTime + curSleptOrg;
						if (listener != null) {
							// Progress ticks during a wait carry a null command.
							listener.onPlayCommand(null, currentTime);
						}
					}
	
				}
			} else {
				// 定位时超出定位目标时间则直接设定时间
				if(locateTargetTime>0 && (cmdTime-beginTime)>locateTargetTime){
					currentTime = locateTargetTime;
					return false;
				}
			}
	
			renderer.renderCommand(cmd);
			cmdIndex = (int) cmd.getIndex();
	
			// 设置当前时间
			currentTime = cmdTime - beginTime;
	
			if (play && listener != null) {
				listener.onPlayCommand(cmd, currentTime);
			}
	
			return true;
		}
	}

	/**
	 * The loop then idles, and any wait still in progress inside playNext returns at its next 30
	 * ms slice check.
	 */
	public void pause() {

		LOGGER.info("pause: {}", currentTime);

		playing = false;
		if (listener != null) {
			listener.onPlayStateChanged(playing);
		}
	}

	public boolean isPlaying() {
		return playing;
	}

	public boolean isOpened() {
		return commandStore != null;
	}

	public int getTotalTime() {
		return (int) totalTime;
	}

	public int getCurrentTime() {
		// Negative positions are reported as 0.
		return (int) (currentTime > 0 ? currentTime : 0);
	}

	public void setPlaySpeed(double speed) {
		// Out-of-range speeds are ignored and the current speed is kept.
		if (speed>=0.5 && speed<=8)   //播放速度的范围0.5 --- 8
			playSpeed = speed;
	}

	/**
	 * Forward jumps of up to 5000 ms replay from the current position. Backward jumps and longer
	 * jumps restart from a key frame, or from the beginning when none is found or when masking is
	 * active. Replaying from the start sends every command back through desensitize.
	 */
	public void locateToTime(int targetTime) {

		LOGGER.info("locateToTime: " + targetTime);
		long start1 = System.currentTimeMillis();
		
		synchronized (lock) {

			boolean prePlaying = playing;
			playing = false;
			stopped = false;
			try {
				int curTime = getCurrentTime();
				if(targetTime==curTime) return;
				
				// E.g. at 10000 ms a target of 12000 replays forward, while a target of 3000 or
				// 20000 takes the key-frame path.
				long secs = (targetTime - curTime);
				long end2 = start1;

				if (secs < 0 || secs > 5000) { // 比现在靠前，或超过5秒

					KeyFrameGenerator.KeyFrame kf = null;

					// 未脱敏时才使用最近关键帧
					if(isDesensitizeDisabled()){
						kf = findKeyFrameByTime(targetTime);
					}
					
					if (kf != null) {
						
						frameSeeker.drawKeyFrame(kf);
						
						cmdIndex = (int) kf.getCmdIndex();
						currentTime = kf.getTime();
						lastCommandTime = currentTime;
					} else {
						cmdIndex = -1;
						currentTime = 0;
						lastCommandTime = currentTime;
						renderer.clearRenderState();
					}

					end2 = System.currentTimeMillis();
				}

				// 开始推进时钟直到目标时间
				int startCmdIndex = cmdIndex;
				locateTargetTime = targetTime;
				// The loop ends when the target is reached or when playNext hits the end of the
				// store and sets stopped.
				while (getCurrentTime() < targetTime) {
					
					if(stopped) break;
					
					playNext(false);
				}

				long end3 = System.currentTimeMillis();
				LOGGER.info(
						"locate keyframe at {}s, cost:{}, render {} cmds cost:{}, total:{}",
						getCurrentTime() / 1000.0, (end2 - start1) / 1000.0,
						cmdIndex - startCmdIndex, (end3 - end2) / 1000.0,
						(end3 - start1) / 1000.0);

				notifyLocated(prePlaying);

			} catch (Exception ex) {

				LOGGER.error("locateToTime failed", ex);

			} finally {
				// Turns the time cap back off so later calls to playNext are not cut short.
				locateTargetTime = -1;
				// Restores the earlier play state and wakes the play thread so it resumes from the
				// new position.
				playing = prePlaying;
				lock.notifyAll();
			}
		}

	}
	
	/**
	 * Works like locateToTime but counts commands, with 3000 commands as the forward-replay limit.
	 * It never sets locateTargetTime, so replay stops only on the command index or the end of the
	 * store.
	 */
	public void locateToCmdIndex(int targetIndex) {

		LOGGER.info("locateToCmdIndex: " + targetIndex);
		long start1 = System.currentTimeMillis();
		// This early check reads cmdIndex before taking the lock.
		if(targetIndex==cmdIndex) return;

		synchronized (lock) {

			boolean prePlaying = playing;
			playing = false;
			stopped = false;

			try {

				long end2 = start1;

				if (targetIndex < cmdIndex || targetIndex - cmdIndex >3000) { // 比现在靠前，或超过3000条指令

					KeyFrameGenerator.KeyFrame kf = null;

					// 未脱敏时才使用最近关键帧
					if(isDesensitizeDisabled()){
						kf = findKeyFrameByIndex(targetIndex);
					}

					if (kf != null) {
						frameSeeker.drawKeyFrame(kf);
						cmdIndex = (int) kf.getCmdIndex();
						currentTime = kf.getTime();
						lastCommandTime = currentTime;
					} else {
						cmdIndex = -1;
						currentTime = 0;
						lastCommandTime = currentTime;
						renderer.clearRenderState();						
					}

					end2 = System.currentTimeMillis();
				}

				// 开始推进时钟直到目标索引
				int startCmdIndex = cmdIndex;
				while (cmdIndex < targetIndex) {//当前的指令的索引小于需要定位的索引，继续执行playnext，如果当前的指令的索引大于定位的索引直接跳出循环
					
					if(stopped) break;
					
					playNext(false);
				}

				long end3 = System.currentTimeMillis();
				LOGGER.info(
						"locate to cmdIndex #{}({}s), cost:{}, render {} cmds cost:{}, total:{}",
						cmdIndex, currentTime / 1000.0, (end2 - start1) / 1000.0,
						cmdIndex - startCmdIndex, (end3 - end2) / 1000.0,
						(end3 - start1) / 1000.0);

				notifyLocated(prePlaying);

			} catch (Exception ex) {

				LOGGER.error("locate to cmdIndex failed: " + targetIndex, ex);

			} finally {
				playing = prePlaying;
				lock.notifyAll();
			}
		}

	}

	
	/**
	 * Reports the index stored by setLocateIndex rather than the position actually reached.
	 */
	private void notifyLocated(boolean prePlaying) throws IOException,
			CodecException {

		if (listener != null) {
			listener.onLocated(locateIndex, prePlaying);
		}
	}

	private KeyFrameGenerator.KeyFrame findKeyFrameByIndex(int cmdIndex) throws IOException, RecordCodecException {

		// A null result means no usable key frame, and callers then replay from the start.
		KeyFrameGenerator.KeyFrame kf = metaStore.findKeyFrameBeforeCmdIndex(cmdIndex);

		if (kf != null) {
			LOGGER.info(
					"findKeyFrame: targetCmdIndex={}, keyFrame #{}, time={}, cmdIndex={}",
					cmdIndex, kf.getId(), kf.getTime(), kf.getCmdIndex());
		} else {
			LOGGER.info("findKeyFrame: targetCmdIndex={}, not found", cmdIndex);
		}

		return kf;
	}

	private KeyFrameGenerator.KeyFrame findKeyFrameByTime(long timeMs) throws IOException, RecordCodecException {

		KeyFrameGenerator.KeyFrame kf = metaStore.findKeyFrameBeforeTimeMs(timeMs);

		if (kf != null) {
			LOGGER.info(
					"findKeyFrame: targetTime={}, keyFrame #{}, time={}, cmdIndex={}",
					timeMs, kf.getId(), kf.getTime(), kf.getCmdIndex());
		} else {
			LOGGER.info("findKeyFrame: targetTime={}, not found", timeMs);
		}

		return kf;
	}

	public int getCmdIndex() {
		return cmdIndex;
	}

	public BufferedImage getScreenImage() {

		if (renderer != null) {
			return renderer.getScreenImage();
		}
		return null;

	}

	/**
	 * 获取播放过程中光标信息
	 */
	public CommandRenderer.CursorInfo getCursorInfo() {
		return renderer.getCursorInfo();
	}

	public void setPlayerListener(RecordPlayerListener listener) {
		this.listener = listener;	
	}

	public DeskProtocol getProtocol() {
		// UNDEFINED is returned when no recording is open.
		return renderer != null ? renderer.getProtocol() : DeskProtocol.UNDEFINED;
	}

	public CommandStore getCommandStore(){
		return commandStore;
	}
	
	public long getBeginTime(){
		return beginTime;
	}
	
	public List<KeyFrameInfo> getKeyFrameInfos() {
		if(metaStore != null){	
			return metaStore.getKeyFrameInfos();		
		}
		return null;
	}

	/** 取得缓存处理器. */
	public RenderCache getCacheProcessor() {

		if( renderer != null ) {
		return renderer.getBitmapCache();
		}
		
		return null;
	}

	/** 取得需要加载的缓存指令. */
	public List<Command> loadCache() {
		
		if( renderer != null ) {
		return renderer.getPendingCommands();
		}
		
		return null;
		 
	}

	public void setLocateIndex(int locateIndex) {
		synchronized (lock) {
			this.locateIndex = locateIndex;
		}
	}
	
	public DesktopCommandRenderer getCommandRendererImpl() {
		return renderer;	
	}
	@Override
	public CommandRenderer getCommandRenderer() {
		return renderer ;
	}

	@Override
	public void setDesensitizeInfo(long[] desensitizeRanges) {
		// The array is stored as given, and desensitize reads it in pairs; null is treated as
		// masking disabled.
		this.desensitizeRanges = desensitizeRanges;
	}

	@Override
	public void setShowOrigin(boolean showOrigin) {
		// After a change it seeks to one command before the current one. Since that is a backward
		// seek, the screen is rebuilt by replay with the new masking setting, e.g. cmdIndex 100
		// rebuilds up to 99.
		if(this.showOrigin != showOrigin){
			this.showOrigin = showOrigin;
			this.locateToCmdIndex(this.cmdIndex-1);
		}
	}
}
