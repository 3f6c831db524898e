/*
 * Plays back a recorded desktop or terminal session as a stream of commands that a consumer pulls
 * through nextInstruction. open creates the player, builds the record's meta file if it is
 * missing, opens both files and marks the client connected. The player's listener then pushes
 * forwarded commands and progress updates through addInstruction into a bounded queue. A seek
 * clears the queue and enqueues a fresh snapshot. lastTime and commandIndex are shared by the
 * listener callbacks and addInstruction. getThumbnails, loadCache and getBeginTime need open to
 * have run.
 */
package com.zentario.desktop.core.client;

import com.zentario.desktop.core.broadcast.CommandBroadcaster;
import com.zentario.desktop.command.CursorCommand;
import com.zentario.desktop.command.RegionCommand;
import com.zentario.desktop.command.MessageCommand;
import com.zentario.desktop.command.BitmapCacheCommand;
import com.zentario.desktop.command.PlayInfoCommand;
import com.zentario.desktop.command.SizeCommand;
import com.zentario.desktop.quantize.CommandParser;
import com.zentario.desktop.quantize.TileEncoder;
import com.zentario.desktop.quantize.CodecException;
import com.zentario.desktop.cmdstats.CommandBatch;
import com.zentario.desktop.cmdstats.ImageCompressor;
import com.zentario.desktop.cache.RenderCache;
import com.zentario.desktop.cache.DesktopCommandRenderer;
import com.zentario.desktop.cache.TerminalRenderer;
import com.zentario.desktop.connection.session.BitmapData;
import com.zentario.desktop.api.DesktopBeanFactory;
import com.zentario.desktop.api.cache.ColorScheme;
import com.zentario.desktop.api.cache.ImageQuality;
import com.zentario.desktop.api.cmd.Command;
import com.zentario.desktop.api.constant.DeskProtocol;
import com.zentario.desktop.api.exception.ZentarioException;
import com.zentario.desktop.api.record.RecordException;
import com.zentario.desktop.api.record.RecordMetaStore;
import com.zentario.desktop.api.record.RecordPlayer;
import com.zentario.desktop.api.record.RecordPlayerListener;
import com.zentario.desktop.api.record.ThumbCacheManager;
import com.zentario.desktop.api.record.codec.KeyFrameInfo;
import com.zentario.desktop.api.record.codec.RecordCodecProviderFactory;
import com.zentario.desktop.api.record.codec.RecordMetaBuilder;
import com.zentario.desktop.api.vo.DesensitizeFragment;
import com.zentario.desktop.api.vo.RecordInfo;
import com.zentario.desktop.api.vo.TransEnvironment;
import com.zentario.files.CloudFile;
import com.zentario.files.CloudFileFactory;
import com.zentario.files.nfs.LocalCloudFile;
import com.google.common.util.concurrent.RateLimiter;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 录像播放client.
 */
public class RecordPlayerClient extends AbstractClient implements RecordClient {
    private static final Logger LOG = LoggerFactory.getLogger(RecordPlayerClient.class);

    /**
     * 命令广播器.
     */
    private final CommandBroadcaster dispatcher;

    /**
     * 传输环境.
     *
     * 录像信息.
     */
    private TransEnvironment environment;

    /**
     * 录像播放功能.
     *
     * 录像信息和数据的读取，回放操作.
     */
    private RecordPlayer player;

    /**
     * 指令队列容量.
     * <p/>
     * 组件内缓存的最大命令数
     */
    private int queueCapacity = 1024;

    /**
     * 指令队列.
     */
    private BlockingQueue<Command> instructionQueue;

    /**
     * 最后一次发送播放进度时的播放时间.
     */
    private long lastTime;

    /**
     * 是否锁定.
     */
    private boolean locked;

    /**
     * 指令顺序号计数.
     */
    private int commandIndex;

    /**
     * 当前录像信息.
     */
    private RecordInfo recordInfo;

    /**
     * 加载缩略图的限流器.
     */
    private static RateLimiter thumbLimiter = RateLimiter.create(1);
    
    

    public RecordPlayerClient(TransEnvironment env, CommandBroadcaster cmdBroadcastDispatcher) {
        // The queue is sized from queueCapacity only here, so at most 1024 commands wait for the
        // consumer and later changes to the field have no effect. A full queue makes
        // addInstruction retry.
        instructionQueue = new ArrayBlockingQueue<>(queueCapacity);
        environment = env;
        dispatcher = cmdBroadcastDispatcher;
    }

    @Override
    public void open() throws RecordException {
        // The listener is attached before player.open, so it is already in place for any callback
        // the player fires from then on.
        player = DesktopBeanFactory.newRecordPlayer();
        player.setPlayerListener(createPlayerListener());
        List<DesensitizeFragment> dfs = environment.getDesensitizeInfo();
        if (dfs != null && dfs.size() > 0) {
            // Fragments are flattened into start/end pairs: fragments (5,9) and (20,30) become {5,
            // 9, 20, 30}. With no fragments, no desensitize info is set on the player.
            long[] info = new long[dfs.size() * 2];
            for (int i = 0; i < dfs.size(); i++) {
                DesensitizeFragment df = dfs.get(i);
                info[2 * i] = df.getStartIndex();
                info[2 * i + 1] = df.getEndIndex();
            }
            player.setDesensitizeInfo(info);
        }
        recordInfo = environment.getRecordInfo();
        String recordFile = recordInfo.getRecordFile();
        String metaFile = recordInfo.getMetaFile();
        CloudFile cmdFile = CloudFileFactory.newFile(recordInfo.getPersistentMethod(), recordFile, "r", recordInfo.getBucket());
        CloudFile metaCF = null;
        // Without an explicit meta file, a local file is used whose path is the record path with
        // ".cmddata" replaced by ".cmdmeta". It is opened "rw" because it may be generated below.
        if (metaFile == null) {
            metaCF = new LocalCloudFile(recordFile.replace(".cmddata", ".cmdmeta"), "rw");//未指定meta文件时使用本地文件。
        } else {
            metaCF = CloudFileFactory.newFile(recordInfo.getPersistentMethod(), metaFile, "rw", recordInfo.getBucket());
        }

        try {
            // A missing meta file is generated from the command file before playback, and a
            // message command is broadcast first to tell viewers.
            if (!metaCF.getMeta().isExists()) {
                LOG.info("processing record file: " + cmdFile);
                dispatcher.broadcastCommand(new MessageCommand("正在处理录像文件..."));
                RecordMetaBuilder metaMaker = null;
                try {
                    //生成meta
                    metaMaker = RecordCodecProviderFactory.getMetaBuilder(cmdFile);
                    metaMaker.init(metaCF.getFilePath(), cmdFile.getFilePath());
                    metaMaker.processFile();
                } catch (Exception e) {
                    LOG.error("create record meta file failed: " + cmdFile, e);
                    throw new RecordException("生成录像元信息文件失败");
                } finally {
                    // The builder is closed whether or not processing succeeded. A failure
                    // surfaces as RecordException, and player.open is never reached.
                    if (metaMaker != null) {
                        metaMaker.close();
                    }
                }

            }

            player.open(cmdFile, metaCF);
            // Status 0 marks the client connected, and addInstruction relies on that to keep
            // retrying while the queue is full.
            fireStatusChanged(0, "");
        } catch (IOException e) {
            // An IOException from the meta check or from player.open is wrapped in a
            // RecordException with an empty message.
            throw new RecordException("", e);
        }
    }

    @NotNull
    private RecordPlayerListener createPlayerListener() {
        return new RecordPlayerListener() {


            @Override
            public void onSizeChanged(int newWidth, int newHeight) {
            }

            @Override
            public void onPlayStarted() {
                addPlayStateInstruction();
            }

            @Override
            public void onPlayStopped() {
                addPlayStateInstruction();
            }

            @Override
            public void onPlayCommand(Command cmd, long step) {
                // Only commands whose type ID is below 100 reach the queue. The progress check
                // below still runs for every step, including a null command.
                if (cmd != null && cmd.getType().getId() < 100) {
                    //只转发类型ID小于100的指令
                    dispatchCommand(cmd);
                }

                //播放时间前进超过40或回退时，更新播放进度
                if ((step - lastTime) > 40 || (step - lastTime) < 0) {
                    // With lastTime 1000, a step of 1041 differs by 41 and sends progress, while
                    // 1040 does not. A step of 990 after a rewind gives -10 and also sends. Each
                    // send resets lastTime to the player's current time.
                    addPlayStateInstruction();
                }
            }

            @Override
            public void onPlayStateChanged(boolean playing) {
                //播放状态修改
                addPlayStateInstruction();
            }

            @Override
            public void onLocated(int i, boolean step) throws IOException, CodecException {
                // Commands queued before the seek belong to the old position, so they are dropped
                // before the position info and the new snapshot are enqueued.
                instructionQueue.clear();
                addLocateInstruction(i, step);

                // SSH and TELNET recordings are restored from the terminal's text buffer, every
                // other protocol from a screen image.
                if (getProtocol() == DeskProtocol.SSH || getProtocol() == DeskProtocol.TELNET) {
                    sendTextSnapshot();
                } else {
                    sendFirstFrame();
                }

            }
        };
    }

    private void sendFirstFrame() throws IOException, CodecException {
        // Enqueues the renderer's size, then the full-screen tiles, then the renderer's pending
        // commands, in that order.
        DesktopCommandRenderer dcr = player.getCommandRendererImpl();
        addInstruction(new SizeCommand(dcr.getWidth(), dcr.getHeight()));
        addScreenFrames();
        addCachedInstructions();
    }

    /**
     * 广播命令.
     *
     * @param cmd 命令
     */
    protected void dispatchCommand(Command cmd) {
        try {
            // The result is stamped with the current wall-clock millis. If cloneCommand throws
            // IOException, the command is logged and dropped rather than queued.
            Command ins = CommandParser.cloneCommand(cmd);
            ins.setCreateTime(System.currentTimeMillis());
            addInstruction(ins);
        } catch (IOException e) {
            LOG.error("process new cmd failed", e);
        }
    }

    private void sendTextSnapshot() {
        TerminalRenderer r = player.getCommandRendererImpl().getSshRenderer();
        int row = r.getRows();
        int col = r.getColumns();
        // For terminals, rows and columns go in the two positions where sendFirstFrame passes
        // width and height.
        addInstruction(new SizeCommand(row, col));
        try {
            // A null cursor is skipped, and any failure fetching, cloning or casting it only skips
            // the cursor. Size and screen buffer are still sent.
            CursorCommand cursor = (CursorCommand) CommandParser.cloneCommand(r.getCursor());
            if (cursor != null) {
                addInstruction(cursor);
            }
        } catch (Exception e) {
            // 光标指令获取失败时忽略
        }
        addInstruction(r.getScreenBuffer());
    }


    private void addLocateInstruction(int step, boolean b) {
        // The int is the index passed to onLocated and the boolean is its flag. lastTime is reset
        // so the 40-unit progress check in onPlayCommand measures from the new position.
        addInstruction(new PlayInfoCommand(player.getCurrentTime(), b, step));
        lastTime = player.getCurrentTime();
    }

    private void addPlayStateInstruction() {
        // Also resets lastTime, which is why play and stop events restart the progress threshold.
        addInstruction(new PlayInfoCommand(player.getCurrentTime(), player.isPlaying()));
        lastTime = player.getCurrentTime();
    }


    private void addCachedInstructions() {
        List<Command> cached = player.loadCache();
        // A null list from the player adds nothing.
        if (cached != null) {
            for (int i = 0; i < cached.size(); i++) {
                addInstruction(cached.get(i));
            }
        }
    }

    private void addScreenFrames() throws IOException, CodecException {
        BufferedImage screen = player.getScreenImage();

        TileEncoder bic = new TileEncoder();
        int w = screen.getWidth();
        int h = screen.getHeight();
        CommandBatch batch = new CommandBatch();
        // The whole image is one bounds rectangle, which the batch splits into tiles. The tiles
        // are copied into a new list and sorted there before compression.
        batch.addBounds(new Rectangle(0, 0, w, h));

        List points = batch.getTiles();
        List tiles = new ArrayList<>(points);
        Collections.sort(tiles);
        // Quality is fixed at HIGH_COLOR with 5, and its jpegQuality is what compressTiles
        // receives.
        ImageQuality iq = new ImageQuality(ColorScheme.HIGH_COLOR, 5);
        bic.setImageQuality(iq);
        List fragments = ImageCompressor.compressTiles(screen, tiles, iq.jpegQuality);

        // Fragments are encoded 80 at a time: 200 fragments give the ranges [0,80), [80,160) and
        // [160,200). Every encoded item is cast to RegionCommand and queued.
        int batchSize = 80;
        for (int i = 0; i < fragments.size(); i += batchSize) {
            List chunkedTiles = bic
                    .encodeTiles(fragments.subList(i, Math.min(i + batchSize, fragments.size())));
            for (int j = 0; j < chunkedTiles.size(); j++) {
                addInstruction((RegionCommand) chunkedTiles.get(j));
            }
        }
    }

    @Override
    public void disconnect(boolean compulsive) throws ZentarioException {
        // The client is marked disconnected before the player closes, so a producer looping in
        // addInstruction can give up.
        fireStatusChanged(1, "");
        player.close();
    }


    @Override
    public Command nextInstruction(boolean block) throws ZentarioException {
        try {
            // Blocking mode waits up to 200 ms. Both modes return null when nothing arrives, and
            // an interrupt also yields null.
            return block ? instructionQueue.poll(200, TimeUnit.MILLISECONDS) : instructionQueue.poll();
        } catch (InterruptedException e) {
            return null;
        }
    }


    @Override
    public void addInstruction(Command instruction) {
        try {
            // Each call takes a reference and consumes an index before the offer, so a command
            // dropped on disconnect still leaves a gap in the indexes.
            instruction.addReference();
            instruction.setIndex(commandIndex++);
            // 40ms入队失败时，连接未关闭则继续重试
            while (!instructionQueue.offer(instruction, 40, TimeUnit.MILLISECONDS)) {
                if (!isConnected()) {
                    // 连接已关闭
                    return;
                }
            }
        } catch (InterruptedException e) {
            LOG.warn("add instruction interrupted", e);
            // The interrupt flag is restored so the calling thread still sees it.
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void connect() throws ZentarioException {

    }

    @Override
    public void reconnect() throws ZentarioException {

    }

    @Override
    public boolean needReconnect() {
        return false;
    }

    @Override
    public BufferedImage loadScreenShot() {
        if (player != null) {
            return player.getScreenImage();
        }
        return null;
    }

    @Override
    public int getWidth() {
        return 0;
    }

    @Override
    public int getHeight() {
        return 0;
    }

    @Override
    public void play() {
        if (player != null) {
            player.play();
        }
    }

    @Override
    public void pause() {
        if (player != null) {
            player.pause();
        }
    }

    @Override
    public void locateToTime(int playsec, int last) {
        if (player != null) {
            // The locate index is set before the seek call, so the player already holds it when
            // the seek runs.
            player.setLocateIndex(last);
            player.locateToTime(playsec);
        }
    }

    @Override
    public void locateToCmdIndex(int index, int indexed) {
        if (player != null) {
            player.setLocateIndex(indexed);
            player.locateToCmdIndex(index);
        }
    }

    @Override
    public int getDuration() {
        if (player != null) {
            return player.getTotalTime();
        }
        return 0;
    }

    @Override
    public void setPlaySpeed(double newSpeed) {
        if (player != null) {
            player.setPlaySpeed(newSpeed);
        }
    }

    @Override
    public List<KeyFrameInfo> getKeyFrameInfos() {
        if (player == null) {
            return null;
        }
        return player.getKeyFrameInfos();
    }

    @Override
    public List<byte[]> getThumbnails(int begin, int end, int height) throws Exception {
        RecordMetaStore ms = player.getRecordMetaStore();
        List<byte[]> keyFrames = new ArrayList<>();
        // Stops at end or at the key-frame count, whichever comes first. player is used without a
        // null check, so open must have run.
        for (int i = begin; i < end && i < ms.getKeyFrameCount(); i++) {
            KeyFrameInfo kfi = ms.getKeyFrameInfo(i);
            // 获取缩略图
            byte[] thumbData = loadThumbnail(ms, i, height * kfi.getWidth() / kfi.getHeight(), height);
            keyFrames.add(thumbData);
        }
        return keyFrames;
    }


    /**
     * 获取缩略图.
     * <br/>
     * 先查询缓存，如果不存在，则从录像元信息中获取并缓存<br/>
     */
    private byte[] loadThumbnail(RecordMetaStore metaStore, int index, int width, int height) {
        byte[] thumbData = null;
        // The key combines team, session, frame index and size, ending like "3_160_90", so each
        // size of the same frame is cached separately.
        String key = recordInfo.getTeamId() + "/" + recordInfo.getSessionId() + "/" + index + "_" + width + "_" + height;
        // 首先查询缓存
        thumbData = ThumbCacheManager.getThumbFromCache(key);
        if (thumbData != null) {
            return thumbData;
        }
        // Only cache misses wait on the limiter. It is static with one permit per second, so every
        // instance shares that rate.
        thumbLimiter.acquire(1);
        thumbData = metaStore.getKeyFrameThumbnailData(index, width, height);
        // A null thumbnail is not cached, so a later request tries the meta store again.
        if (thumbData != null) {
            ThumbCacheManager.saveThumbToCache(key, thumbData);
        }
        return thumbData;
    }

    @Override
    public DeskProtocol getProtocol() {
        if (player != null) {
            return player.getProtocol();
        }
        return DeskProtocol.UNDEFINED;
    }

    @Override
    public long getRecordFileSize() throws IOException {
        if (player != null) {
            return player.getCommandStore().getFileSize();
        }
        return 0;
    }

    @Override
    public BitmapCacheCommand getBitmapCache(int c, int b) {
        if (player != null) {
            RenderCache cache = player.getCacheProcessor();
            if (cache != null) {
                BitmapData bd = cache.getBitmap(c, b);
                if (bd != null) {
                    // A found bitmap is wrapped with 0 as the first argument and the bitmap's data
                    // length. Without a player, cache or bitmap, the method returns null.
                    return new BitmapCacheCommand(0, c, b, bd.getDataLength(), bd);
                }
            }
        }
        return null;
    }

    @Override
    public String getRecordVersion() {
        if (player != null) {
            return player.getCommandStore().getHeader().getVersion();
        }
        return "";
    }

    @Override
    public List<Command> loadCache() {
        // addCachedInstructions reads this list after a seek. Unlike most methods here, it needs
        // an opened player.
        return player.getCommandRendererImpl().getPendingCommands();
    }

    @Override
    public long getBeginTime() {
        return player.getBeginTime();
    }

    @Override
    public boolean isLocked() {
        return locked;
    }

    @Override
    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    @Override
    public void setShowOrigin(boolean showOrigin) {
        if (player != null) {
            player.setShowOrigin(showOrigin);
        }

    }
}
