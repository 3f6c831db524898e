/*
 * Replays a recorded command file as if it were a live desktop client: each nextInstruction call
 * reads the next stored command, renders it locally so screenshot and cache queries reflect it,
 * may sleep to reproduce the recorded pacing, then restamps it with a fresh output index and the
 * wall-clock time. Reaching the end of the file starts another round until roundCount rounds are
 * played. With checkpoints enabled, a state machine in nextCheckPointCommand inserts start, round,
 * time-sync and checkpoint marker commands between recorded ones. After each checkpoint it blocks
 * until the consumer and dispatcher report the earlier output as sent, and setSentTime can wake
 * that wait through the shared lock.
 */
package com.zentario.desktop.profiler.checkpoint;

import com.zentario.desktop.core.client.AbstractClient;
import com.zentario.desktop.api.DesktopServiceFactory;
import com.zentario.desktop.api.client.KeyEvent;
import com.zentario.desktop.api.client.PointerEvent;
import com.zentario.desktop.api.client.RDPKeyEvent;
import com.zentario.desktop.api.cmd.Command;
import com.zentario.desktop.api.consumer.CloudConsumer;
import com.zentario.desktop.api.exception.ZentarioException;
import com.zentario.desktop.api.handlers.DesktopHandlerFactory;
import com.zentario.desktop.api.profiler.CheckPoint;
import com.zentario.desktop.api.profiler.CheckPointService;
import com.zentario.desktop.api.profiler.DesktopDebugConfig;
import com.zentario.desktop.api.record.CommandStore;
import com.zentario.desktop.api.record.CommandStoreFactory;
import com.zentario.desktop.api.record.codec.CmdFileHeader;
import com.zentario.desktop.api.record.codec.RecordCodecException;
import com.zentario.desktop.api.service.PropertyService;
import com.zentario.desktop.cache.DesktopCommandRenderer;
import com.zentario.desktop.cmdstats.CommandSink;
import com.zentario.desktop.command.BatchEnd;
import com.zentario.desktop.command.CheckPointCommand;
import com.zentario.files.nfs.LocalCloudFile;

import java.awt.image.BufferedImage;
import java.io.EOFException;
import java.io.IOException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommandReplayer extends AbstractClient {

    private static Logger log = LoggerFactory.getLogger(CommandReplayer.class);
    protected final PropertyService properties = DesktopHandlerFactory.getPropertyService();
    private DesktopDebugConfig debugConfig;
    private CmdFileHeader header;
    private String cmdRecordFile;
    /**
     * Position of the next record to read; each round resets it to 0, while outputIndex keeps
     * counting across rounds so emitted indexes stay unique.
     */
    private int readIndex = 0;
    private int outputIndex = 0;
    private long connectTime = 0;
    /**
     * Create time of the first record read; all record times are measured from it, and it is not
     * reset between rounds.
     */
    private long baseTime = 0;
    private String basePath = "/opt/command_profile/";
    private DesktopCommandRenderer renderer;
    private boolean simulateTime = true;
    /**
     * Divides the gap between consecutive record times in readCommand, so 2.0 halves each target
     * gap.
     */
    private float simulateSpeed = 1.0f;
    private boolean skipRender = false;
    private boolean checkPointEnabled = false;
    private CheckPointService checkPointService;
    /**
     * Current step of the checkpoint marker sequence; it is only consulted when checkPointEnabled
     * is set.
     */
    private PlaybackState state = PlaybackState.NONE;
    private CheckPoint currentCheckPoint;

    /**
     * TIME_SYNC markers sent so far in this round, counted against timeSyncRounds.
     */
    private int timeSyncCount;
    private int timeSyncRounds = 3;

    private int roundIndex;
    private int roundCount = 4;
    /**
     * Pause in milliseconds after a checkpoint's output is confirmed sent, before the next marker
     * is emitted.
     */
    private long checkPointWait = 2000;

    /**
     * Correction subtracted from wall-clock elapsed time so that currentPlayTime matches record
     * time after syncTime.
     */
    private long timeOffset;
    private long playStartTime;

    /**
     * Monitor for the checkpoint wait loop; setSentTime notifies it so the 2 ms poll can wake
     * early.
     */
    private Object lock = new Object();
    private volatile long sentTime;
    private CloudConsumer consumer;
    private CommandSink dispatcher;
    /**
     * Longest wait in milliseconds for send completion after a checkpoint before playback moves on
     * anyway.
     */
    private int sendTimeout = 10000;
    private long lastCreateTime;
    /**
     * Wall-clock time the last checkpoint wait finished; recorded pacing is applied only within 5
     * seconds of it.
     */
    private long lastCheckPointTime;
    private CommandStore commandStore;
    /**
     * Record index whose checkpoint last fired, so the same index cannot fire twice when it is
     * checked again.
     */
    private long lastCheckPointIndex = -1;
    private int checkPointSeq;

    @SuppressWarnings("static-access")
    public CommandReplayer(DesktopDebugConfig debugConfig) throws IOException, RecordCodecException {

        if (properties.hasProperty("cmdProfiler.basePath")) {
            this.basePath = properties.getAsString("cmdProfiler.basePath");
        }
        this.debugConfig = debugConfig;
        this.cmdRecordFile = debugConfig.getCmdRecordFile();

        this.checkPointEnabled = debugConfig.isCheckPointEnabled();
        this.simulateTime = debugConfig.isSimulateTime();
        this.simulateSpeed = debugConfig.getSimulateSpeed();

        this.roundCount = debugConfig.getRoundCount();

        // Opens the record file, the renderer and the checkpoint data before any command is read;
        // a failure here aborts construction.
        this.startRound();
    }

    /**
     * Resets per-round counters and selects the opening marker state: START on the first call,
     * ROUND_START afterwards. The store, header, renderer and checkpoint service are created only
     * while null, so later rounds reuse them, and after disconnect has released the store the next
     * call opens the file again. baseTime, timeOffset and outputIndex are left untouched, so play
     * time and output numbering continue across rounds.
     */
    private void startRound() throws IOException, RecordCodecException {

        if (this.roundIndex == 0) {
            this.state = PlaybackState.START;
        } else {
            this.state = PlaybackState.ROUND_START;
        }

        this.roundIndex++;
        this.readIndex = 0;
        this.timeSyncCount = 0;
        this.lastCheckPointIndex = -1;

        if (commandStore == null) {
            commandStore = CommandStoreFactory.get(new LocalCloudFile(this.basePath + cmdRecordFile));
            this.header = commandStore.getHeader();
        }

        if (renderer == null) {
            this.renderer = new DesktopCommandRenderer(header.getProtocol());
        }

        if (checkPointEnabled && this.checkPointService == null) {
            checkPointService = DesktopServiceFactory.getCheckPointService();
            // The service derives the checkpoint file path from the record file path.
            String checkPointFile = this.checkPointService.guestCheckPointFile(this.basePath + cmdRecordFile);
            checkPointService.load(checkPointFile);
        }
    }

    @Override
    public void connect() throws ZentarioException {
        // The connection is simulated: only the connect time is recorded and status 0 is reported.
        this.connectTime = System.currentTimeMillis();
        fireStatusChanged(0, "connect");
    }

    @Override
    public void reconnect() throws ZentarioException {
    }

    @Override
    public boolean needReconnect() {
        return false;
    }

    @Override
    public void disconnect(boolean cancel) throws ZentarioException {
        fireStatusChanged(1, "disconnect");

        // Hands the store back to the factory and drops the reference so it is not reused.
        if (commandStore != null) {
            CommandStoreFactory.put(commandStore);
            commandStore = null;
        }

        if (dispatcher != null) {
            dispatcher.reset();
        }
    }

    @Override
    public void addInstruction(Command commmand) {
    }

    @Override
    public Command nextInstruction(boolean stashFirst) throws ZentarioException {
        // Both readers share the same round handling: at end of file they start a new round and
        // return null for that call.
        if (this.checkPointEnabled) {
            return readCommandWithCheckPoints(stashFirst);
        } else {
            return readCommand(stashFirst);
        }
    }

    private Command readCommand(boolean stashFirst) throws ZentarioException {
        try {
            Command command = null;
            long createTime = 0;
            // The play clock starts on the first read, not at connect or construction.
            if (playStartTime == 0) {
                playStartTime = System.currentTimeMillis();
                log.info("开始分发指令: " + playStartTime);
            }
            // This exception is thrown inside the try, so the generic handler below rethrows it
            // wrapped as a read failure.
            if (!isConnected()) {
                throw new ZentarioException("客户端已经关闭");
            }
            // Skips batch-end and packet-info records; the loop ends on the first dispatchable
            // command or when the store throws at end of file.
            for (;;) {
                command = commandStore.getCommand(readIndex++);
                createTime = command.getCreateTime();
                if (baseTime == 0) {
                    baseTime = createTime;
                }

                if (shouldDispatch(command)) {
                    break;
                }
            }
            if (command != null) {

                if (!skipRender) {
                    renderer.renderCommand(command);
                }

                // Waits until the scaled record time is reached. Example: baseTime 10000,
                // lastCreateTime 12000, createTime 14000 and speed 2.0 give playTime 2000 + 1000 =
                // 3000, so with currentPlayTime at 2500 it sleeps 500 ms. syncTime then re-anchors
                // the clock to the unscaled 4000, so scaling only shortens each gap. When a later
                // round begins, createTime drops back, playTime falls below the clock and no sleep
                // happens.
                if (simulateTime && playStartTime > 0 && createTime > 0) {
                    long playTime = (long) (lastCreateTime - baseTime + (createTime - lastCreateTime) / simulateSpeed);
                    long currentPlayTime = currentPlayTime();
                    if (playTime > currentPlayTime) {
                        Thread.sleep(playTime - currentPlayTime);
                    }

                    lastCreateTime = createTime;
                    syncTime(lastCreateTime);
                }

                // The outgoing command takes a continuous output index and the current time; its
                // original create time was already captured for pacing.
                command.setIndex(outputIndex++);
                command.setCreateTime(System.currentTimeMillis());
            }

            return command;
        } catch (EOFException e) {
            // More rounds remain: rewind and return null for this call, and the next call plays
            // the file from the start.
            if (this.roundIndex < this.roundCount) {
                log.info("指令播放完毕:{}，当前为第{}轮，共{}轮 ", this.readIndex, this.roundIndex, this.roundCount);
                try {
                    this.startRound();
                    return null;
                } catch (Exception e1) {
                    log.error("重新播放指令发生错误", e1);

                    try {
                        Thread.sleep(3000);
                    } catch (InterruptedException e2) {
                    }

                    throw new ZentarioException("重新播放指令发生错误: " + e1.toString());
                }
            }

            log.info("指令播放完毕: " + this.readIndex);

            // On the final end of file, the caller receives a playback-finished exception after a
            // 3 second pause.
            try {
                Thread.sleep(3000);
            } catch (InterruptedException e2) {
            }

            throw new ZentarioException("指令播放完毕");
        } catch (Exception e) {
            log.error("read next instruction failed: " + e.toString(), e);
            throw new ZentarioException("read next instruction failed: " + e.toString());
        }
    }

    private Command readCommandWithCheckPoints(boolean stashFirst) throws ZentarioException {

        try {
            Command command = null;
            long createTime = 0;
            if (playStartTime == 0) {
                playStartTime = System.currentTimeMillis();
                log.info("开始分发指令: " + playStartTime);
            }
            if (!isConnected()) {
                throw new ZentarioException("客户端已经关闭");
            }

            // A pending marker takes the place of a recorded command; the record index does not
            // advance, and createTime stays 0, so no pacing applies to it.
            command = nextCheckPointCommand();

            if (command == null) {
                // Only batch-end records are skipped here; lastCreateTime follows every record
                // read, skipped ones included.
                do {
                    command = commandStore.getCommand(readIndex++);
                    createTime = command.getCreateTime();
                    if (baseTime == 0) {
                        baseTime = createTime;
                    }
                    lastCreateTime = createTime;
                } while (command != null && command instanceof BatchEnd);
            }

            // Markers pass through the renderer just as recorded commands do.
            if (!skipRender) {
                renderer.renderCommand(command);
            }

            if (simulateTime && playStartTime > 0 && createTime > 0) {

                // Within 5 seconds after a checkpoint wait ends, commands are held to their
                // unscaled record offset; otherwise the clock is re-anchored to the record time
                // and the command goes out without delay.
                if ((lastCheckPointTime > 0) && (System.currentTimeMillis() - lastCheckPointTime < 5000)) {
                    long playTime = createTime - baseTime;
                    long currentPlayTime = currentPlayTime();
                    if (playTime > currentPlayTime) {
                        Thread.sleep(playTime - currentPlayTime);
                    }
                } else {
                    syncTime(lastCreateTime);
                }
            }

            // Checks the last record read. When a marker was returned the index did not move, so
            // the same index is checked again and lastCheckPointIndex stops it firing twice.
            // Before the first read of a round the index is -1, which equals the reset value and
            // is skipped.
            maybeTriggerCheckPoint(readIndex - 1);

            if (command != null) {
                command.setIndex(outputIndex++);
                command.setCreateTime(System.currentTimeMillis());
            }

            return command;
        } catch (EOFException e) {
            if (this.roundIndex < this.roundCount) {
                log.info("指令播放完毕:{}，当前为第{}轮，共{}轮 ", this.readIndex, this.roundIndex, this.roundCount);
                try {
                    this.startRound();
                    return null;
                } catch (Exception e1) {
                    log.error("重新播放指令发生错误", e1);
                    throw new ZentarioException("重新播放指令发生错误: " + e1.toString());
                }
            }

            log.info("指令播放完毕: " + this.readIndex);
            throw new ZentarioException("指令播放完毕");
        } catch (Exception e) {
            log.error("read next instruction failed: " + e.toString(), e);
            throw new ZentarioException("read next instruction failed: " + e.toString());
        }
    }

    /**
     * readCommand never passes on batch-end or packet-info records.
     */
    private boolean shouldDispatch(Command command) {
        switch (command.getType()) {
        case BATCH_END:
        case PACKET_INFO:
            return false;
        default:
            return true;
        }
    }

    /**
     * Acts only in NONE: it looks up a checkpoint at the given record index and, if one exists,
     * arms SEND_CHECK_POINT so the next call emits its marker.
     */
    private void maybeTriggerCheckPoint(long cmdIndex) {
        switch (this.state) {
        case NONE:
            if (cmdIndex != this.lastCheckPointIndex) {
                currentCheckPoint = checkPointService.getCheckPoint(cmdIndex);
                if (currentCheckPoint != null) {
                    this.state = PlaybackState.SEND_CHECK_POINT;
                    this.lastCheckPointIndex = cmdIndex;
                }
            }
            break;
        default:
            break;
        }

    }

    /**
     * Emits the marker for the current state and advances the state, or returns null in NONE and
     * END so that a recorded command is read instead. The order in a round is START (first round
     * only), ROUND_START, three TIME_SYNC markers one second apart counting down 2, 1, 0, then a
     * checkpoint start. After that, each checkpoint found emits its marker and a wait, followed by
     * a new checkpoint start or, for the last checkpoint of the last round, the end marker.
     */
    private Command nextCheckPointCommand() throws Exception {
        CheckPointCommand cmd = null;

        switch (this.state) {
        case START:
            cmd = CheckPointCommand.newStart(this.cmdRecordFile);
            this.state = PlaybackState.ROUND_START;
            log.info("检查点测试开始: " + cmd);
            break;
        case ROUND_START:
            cmd = CheckPointCommand.newRoundStart(this.roundIndex);
            state = PlaybackState.TIME_SYNC;
            log.info("检查点第{}轮开始: {}", this.roundIndex, cmd);
            syncTime(this.lastCreateTime);
            break;
        case TIME_SYNC:
            Thread.sleep(1000);
            this.timeSyncCount++;
            cmd = CheckPointCommand.newTimeSync(this.timeSyncRounds - this.timeSyncCount);
            if (this.timeSyncCount >= this.timeSyncRounds) {
                this.state = PlaybackState.SEND_CHECK_POINT_START;
                currentCheckPoint = null;
            }
            log.info("检查点时间同步: " + cmd);
            syncTime(this.lastCreateTime);
            break;
        case SEND_CHECK_POINT_START:
            cmd = CheckPointCommand.newCheckPointStart(checkPointSeq++);
            this.state = PlaybackState.NONE;
            break;
        // Stamps the checkpoint with the wall-clock time its marker is sent.
        case SEND_CHECK_POINT:
            currentCheckPoint.setCmdTime(System.currentTimeMillis());
            cmd = CheckPointCommand.newCheckPoint(currentCheckPoint.getId(), currentCheckPoint.getName(),
                    currentCheckPoint.getCmdIndex());
            state = PlaybackState.SUSPEND_SUBSEQUENT_CMD;
            log.info("检查点: " + cmd);
            break;
        // Blocks until the consumer reports its send as over and the dispatcher is active, polling
        // every 2 ms, and gives up with a warning after sendTimeout (10 s). A closed client or
        // consumer ends playback with an exception.
        case SUSPEND_SUBSEQUENT_CMD: {
            long start = System.currentTimeMillis();
            for (;;) {
                if (consumer != null && consumer.isSendOver() && dispatcher != null && dispatcher.isActive()) {
                    break;
                }
                synchronized (lock) {
                    lock.wait(2);
                }
                if (!isConnected()) {
                    throw new ZentarioException("客户端已被关闭");
                }
                if (!consumer.isConnected()) {
                    throw new ZentarioException("consumer 已断开");
                }
                if ((System.currentTimeMillis() - start) > sendTimeout) {
                    log.warn("等待指令发送超时!! consumer.isSendOver: {}, commandDispatcher.isFeedOver: {}\n",
                            consumer.isSendOver(), dispatcher.isActive());
                    break;
                }
            }
            long spend = System.currentTimeMillis() - start;
            log.info("等待指令发送完毕: " + spend);

            // This extra pause runs even when the send wait timed out.
            Thread.sleep(this.checkPointWait);

            // In END, later calls return null, so recorded commands still flow, but no checkpoint
            // fires again because maybeTriggerCheckPoint acts only in NONE.
            if (this.roundIndex >= this.roundCount && this.checkPointService.isLastCheckPoint(currentCheckPoint)) {
                cmd = CheckPointCommand.newEnd(this.cmdRecordFile);
                this.state = PlaybackState.END;
                log.info("检查点测试结束: " + cmd);
            } else {
                cmd = CheckPointCommand.newCheckPointStart(checkPointSeq++);
                this.state = PlaybackState.NONE;
            }

            this.currentCheckPoint = null;
            syncTime(this.lastCreateTime);
            // Opens the 5 second window in which readCommandWithCheckPoints paces commands by
            // record time.
            this.lastCheckPointTime = System.currentTimeMillis();
            break;
        }
        default:
            break;
        }

        return cmd;
    }

    // Re-anchors the playback clock so that the given record time corresponds to now.
    private void syncTime(long time) {
        // Sets timeOffset so that currentPlayTime equals time - baseTime. Example: playStartTime
        // 1000, now 6000 and elapsed 3000 give offset 2000 and a play time of 3000.
        long elapsed = time - baseTime;
        long currentPlayTime = currentPlayTime();
        if (elapsed != currentPlayTime) {
            this.timeOffset = System.currentTimeMillis() - this.playStartTime - elapsed;
        }
    }

    /**
     * Wall-clock milliseconds since playback started, corrected by timeOffset.
     */
    private long currentPlayTime() {
        return System.currentTimeMillis() - this.playStartTime - this.timeOffset;
    }

    /**
     * Input events are ignored during replay; output depends only on the record file.
     */
    @Override
    public void send(KeyEvent keyEvent) throws ZentarioException {
    }

    @Override
    public void send(RDPKeyEvent keyEvent) throws ZentarioException {
    }

    @Override
    public void send(PointerEvent pointerEvent) throws ZentarioException {
    }

    @Override
    public BufferedImage loadScreenShot() {
        // The screenshot, cache and size all come from the local renderer, which has drawn every
        // command returned so far.
        return renderer.getScreenImage();
    }

    @Override
    public List<Command> loadCache() {
        return renderer.getPendingCommands();
    }

    @Override
    public void setClipboard(String text) throws ZentarioException {
    }

    @Override
    public int getWidth() {
        return renderer.getWidth();
    }

    @Override
    public int getHeight() {
        return renderer.getHeight();
    }

    /**
     * Steps of the checkpoint marker sequence; NONE means recorded commands are being played.
     */
    private enum PlaybackState {
        NONE,
        SEND_CHECK_POINT_START,
        SEND_CHECK_POINT,
        SUSPEND_SUBSEQUENT_CMD,
        START,
        END,
        ROUND_START,
        TIME_SYNC
    }

    public long getSentTime() {
        return sentTime;
    }

    /**
     * Stores the time under the lock and wakes the checkpoint wait loop.
     */
    public void setSentTime(long ts) {
        synchronized (lock) {
            this.sentTime = ts;
            lock.notifyAll();
        }
    }

    /**
     * The dispatcher and consumer are polled during the checkpoint wait, and disconnect resets the
     * dispatcher.
     */
    public void setDispatcher(CommandSink dispatcher) {
        this.dispatcher = dispatcher;
    }

    public void setConsumer(CloudConsumer consumer) {
        this.consumer = consumer;
    }

}
