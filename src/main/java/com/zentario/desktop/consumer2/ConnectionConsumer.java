/*
 * Adapts a desktop consumer to a websocket connection. Commands passed to addInstruction reach
 * enqueueCommand, which sends them at once through sendMessage; sendSplit then cuts each one into
 * numbered frames of at most frameSize bytes and writes them as raw bytes or as encoded text.
 * Keyboard, pointer, clipboard and whiteboard input flows the other way, into the CloudCache set
 * by setCache, and only while connected and controlling. Switching the rendering client is a
 * handshake: startChangeClient hands out a key and starts a 30-second timeout, and changeClient
 * must bring that key back before the new connection is swapped in.
 */
package com.zentario.desktop.consumer2;

import com.zentario.desktop.core.client.BitmapCacheProvider;
import com.zentario.desktop.io.ExpandableByteBuffer;
import com.zentario.desktop.command.BitmapCacheCommand;
import com.zentario.desktop.command.ChangeClientCommand;
import com.zentario.desktop.command.CheckPointCommand;
import com.zentario.desktop.command.PingCommand;
import com.zentario.desktop.command.RegionCommand;
import com.zentario.desktop.command.DisconnectCommand;
import com.zentario.desktop.task.pool.TaskScheduler;
import com.zentario.desktop.util.ByteEncoder;
import com.zentario.desktop.util.KeyGenerator;
import com.zentario.desktop.util.StringUtils2;
import com.zentario.desktop.api.cache.CloudCache;
import com.zentario.desktop.api.client.Client;
import com.zentario.desktop.api.client.KeyEvent;
import com.zentario.desktop.api.client.PointerEvent;
import com.zentario.desktop.api.client.RDPKeyEvent;
import com.zentario.desktop.api.cmd.Command;
import com.zentario.desktop.api.constant.CommandType;
import com.zentario.desktop.api.consumer.WebSocketConsumer;
import com.zentario.desktop.api.exception.ZentarioException;
import com.zentario.desktop.api.vo.TransEnvironment;
import com.zentario.desktop.api.websocket.Connection;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConnectionConsumer extends DesktopConsumer implements WebSocketConsumer {

    private static Logger LOG = LoggerFactory.getLogger(ConnectionConsumer.class);
    private static final int LOG_LEVEL_NONE = 0;
    private static final int LOG_LEVEL_ONE = 1;

    private static final int LOG_LEVEL_TWO = 2;
    private static final int MIN_BUFFER = 256;                              //最小缓冲区

    protected Connection connection;                                        //websocket连接

    private static final int MAX_BUFFER = 16 * 1024;                                //最大缓冲区

    /**
     * Payload bytes per frame, not counting the header of up to three bytes; it starts at 4096 and
     * only setBigFrame changes it.
     */
    private int frameSize = 4 * 1024;
    private boolean bigFrame = false;

    private boolean binary = false;

    private int unusedCount = 0;

    /**
     * Time in milliseconds of the last client activity, read by isNoPing; it starts at 0, so a new
     * consumer counts as silent until a ping or an input event updates it.
     */
    protected long lastRequest = 0; //avoid timeout

    /**
     * Pending 30-second timeout task from startChangeClient; verifyChangeKey cancels it when the
     * new client reports in.
     */
    private Future<?> changeClientFuture;
    protected boolean changingClient = false;
    protected String changeClientKey = null;

    /**
     * Set when setCache receives null or when checkCacheRunning finds the cache stopped; only a
     * later non-null setCache clears it.
     */
    protected boolean cacheDisconnected = false;
    /**
     * Captured once at construction, so changing the log level at run time does not switch
     * sendFrame's timing log on or off.
     */
    private boolean debugEnabled2 = LOG.isDebugEnabled();
    private long unusedTimestamp;
    protected CloudCache cache;

    /**
     * Running total of what has gone onto the socket: bytes in binary mode, characters of the
     * encoded string in text mode; each checkpoint is stamped with it before it is sent.
     */
    private long sentBytes;
    private boolean unusedFlag;

    /**
     * Rejects a null or already closed connection with ZentarioException, so a constructed
     * consumer always starts with an open connection and connected set to true.
     */
    public ConnectionConsumer(TransEnvironment $user, Connection connection) throws ZentarioException {
        super($user);
        if (connection == null || !connection.isOpen()) {
            throw new ZentarioException("连接是中断的");
        }

        this.env = $user;
        this.connection = connection;

        this.connected = true;

        // The lookup reads cache at call time instead of capturing it, so it follows later
        // setCache calls and returns null while no cache or no client is attached.
        setBitmapCache(new BitmapCacheProvider() {
            @Override
            public BitmapCacheCommand getBitmapCache(int cacheId, int index) {
                if (cache != null) {
                    Client client = cache.getClient();
                    if (client != null) {
                        return client.getBitmapCache(cacheId, index);
                    }
                }
                return null;
            }
        });

        // Instance field initializers such as statBitmapCache = false run before this body, so the
        // property value read here is the one that stays.
        if (propertyService.hasProperty("consumer.statBitmapCache")) {
            statBitmapCache = propertyService.getAsBoolean("consumer.statBitmapCache");
        }

    }

    /**
     * Called only from changeClient; the new connection gets a fresh commandLock, and a null
     * connection also marks the consumer disconnected.
     */
    private synchronized void attachConnection(Connection connection) {
        this.connection = connection;
        this.commandLock = new Object();
        if (this.connection == null) {
            this.connected = false;
        }
    }

    @Override
    public synchronized void onDisconnect(Connection connection) {
        // An old connection can still close after changeClient has replaced it; only the
        // connection attached right now tears the session down.
        if (this.connection == connection) {
            LOG.info("disconnect current connection");
            disconnect();
        } else {
            LOG.info("disconnect old connection");
        }
    }


    public CloudCache initBitmapCache() {
        return this.cache;
    }

    @Override
    public void setCache(CloudCache cache) {
        // A null cache queues a DisconnectCommand with a message for the client; a real cache
        // starts recording under its file prefix plus "-portal", and a recording failure is
        // logged, not thrown, so the cache stays set.
        this.cache = cache;
        this.cacheDisconnected = cache == null;
        if (this.cache == null) {
            addInstruction(new DisconnectCommand("服务器已经断开连接"));
        } else {
            /** 开启录像 */
            try {
                startRecording(cache.getRecordFilePrefix() + "-portal", 2);
            } catch (Exception e) {
                LOG.error("init command recorder failed: " + e.toString(), e);
            }
        }
    }

    protected void checkCacheRunning() throws IOException {
        // Checked only after the consumer has started; once the cache stops running the flag stays
        // true.
        if (started && cache != null && !cache.isRunning()) {
            this.cacheDisconnected = true;
        }
    }


    @Override
    public void setBigFrame(boolean big) {
        // frameSize depends on binary, so call setBinary first, because setBinary alone does not
        // recompute the size. The buffer is rebuilt at frameSize + 3 to hold the zero byte, the
        // frame count and the sequence byte ahead of the payload; big binary frames, for example,
        // use 0xFFFC + 3 bytes.
        this.bigFrame = big;
        if (binary) {
            if (big) {
                frameSize = 0xFFFC;
            } else {
                frameSize = 0x3FFD;
            }
        } else if (big) {
            frameSize = 0x2FFD;
        } else {
            frameSize = 0xBFA;
        }

        this.frameBuffer = new byte[frameSize + 2 + 1];
    }

    @Override
    public boolean isBinary() {
        return binary;
    }

    @Override
    public void setBinary(boolean binary) {
        this.binary = binary;
    }


    @Override
    public boolean sendMessage(Command cmd) throws IOException {
        if (connection == null) return false;
        if (cmd == null) return false;

        // The checkpoint is stamped with the send time and the bytes already sent before it is
        // encoded, so its own bytes are not in that count.
        if (cmd.getType() == CommandType.CHECK_POINT) {
            CheckPointCommand checkPoint = (CheckPointCommand) cmd;
            checkPoint.setSendTime(System.currentTimeMillis());
            checkPoint.setAccumSentDataLen(sentBytes);
        }

        // The per-consumer buffer from getLocaleDataBuffer wins when present; otherwise the
        // command's own data buffer and length are sent. The finally block releases only the
        // per-consumer buffer.
        ExpandableByteBuffer buffer = cmd.getLocaleDataBuffer(this);
        byte[] data;
        int length;

        if (buffer != null) {
            data = buffer.getBuffer();
            length = buffer.size();
        } else {
            data = cmd.getDataBuffer();
            length = cmd.getDataLen();
        }
        try {
            // While the desktop is hidden, drawable commands are dropped and false is returned,
            // but other commands still go out. Send exceptions propagate after the buffer is
            // released.
            if (isDirect()) {
                sendSplit(data, length, shouldSendCommand(cmd));
            } else {
                if (cmd.isDrawable()) {
                    return false;
                } else {
                    sendSplit(data, length, shouldSendCommand(cmd));
                }
            }
        } finally {
            if (buffer != null) {
                buffer.release();
            }

        }

        return true;
    }

    @Override
    public void sendErrorMessage(String txt) throws IOException {
        sendMessage(new DisconnectCommand(txt));
    }

    /**
     * Gives the commit flag passed to sendSplit: false for depth-2 tiles and for JPEG commands,
     * true for every other type.
     */
    public boolean shouldSendCommand(Command cmd) {
        switch (cmd.getType()) {
            case TILE_CMD:
                return ((RegionCommand) cmd).getDepth() != 2;
            case JPEG_CMD:
                return false;
            default:
                return true;
        }
    }

    @Override
    public boolean trySendMessage(Command cmd) throws IOException {
        return false;
    }

    @Override
    public void flushMessages() throws IOException {
        flushPending();
    }

    private synchronized void flushPending() throws IOException {
    }

    private byte[] frameBuffer = new byte[frameSize + 3];

    /**
     * Synchronized so that the frames of one command are not mixed with another's in the shared
     * frameBuffer. Nothing is sent for a null array, a zero length or a missing connection.
     */
    private synchronized void sendSplit(byte[] arr, int length, boolean commit) throws IOException {
        if (connection == null || arr == null || length == 0) {
            return;
        }

        if (length > frameSize) {
            // Ceiling division: with frameSize 4096 and length 10000, sendCount is 2 + 1 = 3, and
            // the frames carry 4096, 4096 and 10000 - 8192 = 1808 bytes with seq 1, 2 and 3.
            int sendCount = (length / frameSize) + (length % frameSize == 0 ? 0 : 1);
            for (int i = 0; i < sendCount; i++) {
                if (i == sendCount - 1) {
                    sendFrame(arr, frameSize * i, length - frameSize * i, sendCount, i + 1, commit);
                } else {
                    sendFrame(arr, frameSize * i, frameSize, sendCount, i + 1, commit);
                }
            }

        } else {
            sendFrame(arr, 0, length, 1, 1, commit);
        }

    }

    private void sendFrame(byte[] arr, int pos, int size, int sendCount, int seq, boolean commit) throws IOException {
        long beforeSend = System.currentTimeMillis();
        int frameIndex = 0;
        // Header: a zero byte, then the frame count, then the 1-based sequence number only when
        // the command spans several frames, so a single-frame command has a 2-byte header. Count
        // and seq are written as single bytes, so only their low 8 bits reach the client.
        frameBuffer[frameIndex++] = 0;
        frameBuffer[frameIndex++] = (byte) (sendCount);
        if (sendCount > 1) {
            frameBuffer[frameIndex++] = (byte) seq;
        }
        System.arraycopy(arr, pos, frameBuffer, frameIndex, size);
        frameIndex += size;

        long beforeEncode = System.currentTimeMillis();

        // Binary mode sends the bytes as they are, and text mode encodes them with ByteEncoder
        // first. In both modes nothing is sent or counted if the socket closed in the meantime,
        // and no error is raised.
        if (binary) {
            if (connection.isOpen()) {
                connection.sendMessage(frameBuffer, 0, frameIndex);
                sentBytes += frameIndex;
            }
        } else {
            String data = ByteEncoder.encode(frameBuffer, 0, frameIndex);

            if (connection.isOpen()) {
                connection.sendMessage(data);
                sentBytes += data.length();
            }
        }
        long afterSend = System.currentTimeMillis();

        // The percentage compares the framed size (encoded size in text mode) with the payload; a
        // 4096-byte payload in a 4099-byte binary frame logs 409900 / 4096 = 100 after integer
        // division.
        if (debugEnabled2) {
            LOG.debug("sendSubRaw: {} -> {}, {}%, cost: {}+{}={}", size, frameIndex, (frameIndex * 100 / size), (beforeEncode - beforeSend), (afterSend - beforeEncode), (afterSend - beforeSend));
        }

        // seq / sendCount is integer division: it is 1 only for the last frame or a lone frame and
        // 0 otherwise, so frames 1 and 2 of 3 record 0 and frame 3 records 1.
        recordPacket(frameBuffer, 0, frameIndex,
                seq / sendCount,
                size,
                (int) (afterSend - beforeSend),
                (int) (beforeEncode - beforeSend),
                (int) (afterSend - beforeEncode));

    }

    public boolean onTrafficReport() {
        return bigFrame;
    }

    @Override
    public void setLastRequest(long time) {
        lastRequest = time;
    }

    @Override
    public boolean isNoPing(long timeout) {
        // With lastRequest at 1000 and a timeout of 30000, this returns true once the clock passes
        // 31000.
        return System.currentTimeMillis() - lastRequest > timeout;
    }

    @Override
    public void ping(String nonce) throws ZentarioException {
        lastRequest = System.currentTimeMillis();
        // The nonce must be a decimal long; otherwise Long.parseLong throws NumberFormatException.
        addInstruction(new PingCommand(Long.parseLong(nonce)));
    }

    @Override
    public void sendWBEvent(String json) throws ZentarioException {
        // Null or empty JSON is ignored, and an event goes through only while connected, to the
        // cache returned by initBitmapCache.
        if (json == null || json.length() == 0) {
            return;
        }
        if (connected) {
            lastRequest = System.currentTimeMillis();
            initBitmapCache().sendWBEvent(json, this);
        }
    }

    @Override
    public void sendTryControl() {
        initBitmapCache().sendTryControl(this);
    }

    @Override
    public synchronized void disconnect() {
        // Statistics and desktop visibility run on every call, even when already disconnected, and
        // they run before cache is cleared below, which the bitmap lookup in the statistics needs.
        if (statBitmapCache) statBitmapCacheData();

        setDesktopVisible(true);

        if (!connected) return;

        // While a client switch is pending, the old socket's close is ignored so the session
        // survives for the new connection.
        if (isClientChanging()) {
            LOG.info("正在切换渲染端，忽略断开");
            return;
        }

        this.connected = false;

        if (cache != null) {
            try {
                // The controller's leaving is reported through onOperation before the cache
                // detaches this consumer; errors are logged and teardown continues.
                if (isController()) {
                    cache.onOperation();
                }
                cache.disconnect(this);
            } catch (Exception e) {
                LOG.error("cache disconnect error: " + e.getMessage(), e);
            }
        }
        try {
            // Errors while closing the socket are swallowed, so the fields are still cleared and
            // recording still stops.
            if (connection != null && connection.isOpen()) {
                connection.disconnect();
            }
        } catch (Exception e) {
        }

        this.connection = null;
        this.cache = null;

        /** 停止录像 */
        stopRecording();
    }

    @Override
    public String startChangeClient(String renderType) {
        // A second call during a pending switch returns the existing key without sending another
        // command or starting another timer.
        if (changingClient) return changeClientKey;
        LOG.info("开始切换客户端：{}", getUserName());
        changingClient = true;
        changeClientKey = KeyGenerator.generate().toString();
        // The key goes to the current client in a ChangeClientCommand, and the new client must
        // present it to changeClient.
        addInstruction(new ChangeClientCommand(renderType, changeClientKey));

        changeClientFuture = TaskScheduler.getInstance()
                .submit(new Runnable() {
                    @Override
                    public void run() {
                        // The timeout runs on a pooled thread that is renamed while it waits and
                        // restored in finally. If the switch is still pending after 30 seconds,
                        // the state is reset and the cache disconnects this consumer; a cancel
                        // from verifyChangeKey interrupts the sleep and lands in the ignored
                        // catch.
                        Thread thread = Thread.currentThread();
                        String oldName = thread.getName();
                        try {
                            if (!changingClient) return;
                            thread.setName("change-client-timeout-thread");
                            Thread.sleep(30000);
                            if (changingClient) {
                                LOG.info("等待新客户端超时，断开用户{}", getUserName());
                                resetChangeClient();
                                //未处理完毕，断开连接
                                initBitmapCache().disconnect(ConnectionConsumer.this);
                            }
                        } catch (Exception ignored) {

                        } finally {
                            thread.setName(oldName);
                        }
                    }
                });

        return changeClientKey;
    }

    private boolean verifyChangeKey(String key) {
        // During a pending switch, any call cancels the timeout whether or not the key matches, so
        // the caller must finish or reset the switch itself.
        if (!changingClient) return false;

        if (changeClientFuture != null && !changeClientFuture.isDone()) {
            changeClientFuture.cancel(true);
        }

        if (StringUtils2.isEqual(key, changeClientKey)) return true;
        return false;
    }

    private void resetChangeClient() {
        changingClient = false;
        changeClientKey = null;
    }

    @Override
    public void changeClient(String key, Connection connection) {
        // On a match the new connection replaces the old one, and onDisconnect then treats the old
        // one's close as stale. A wrong key ends the switch and has the cache disconnect this
        // consumer.
        if (verifyChangeKey(key)) {

            attachConnection(connection);
            LOG.info("已连接上新客户端：{}", getUserName());
            resetChangeClient();

        } else {
            //切换客户端失败，断开连接
            LOG.info("切换客户端失败，验证changeKey失败");
            resetChangeClient();
            cache.disconnect(this);
        }
    }

    @Override
    public void addInstruction(Command command) {
        // Bitmap cache store operations stop here and never reach the client; all other commands
        // go on to the parent.
        if (command instanceof BitmapCacheCommand) {
            BitmapCacheCommand bitmapCacheCommand = (BitmapCacheCommand) command;
            if (bitmapCacheCommand.isStoreOp()) {
                return;
            }
        }
        super.addInstruction(command);
    }

    @Override
    protected void enqueueCommand(Command command) {
        // Commands are sent on the caller's thread rather than queued; an IOException is logged
        // and the command is lost.
        try {
            sendMessage(command);
        } catch (IOException e) {
            LOG.error("send error", e);
        }
    }

    @Override
    protected void cacheBitmap(FrameStats stats) {
    }

    @Override
    public boolean isClientChanging() {
        return changingClient;
    }

    protected boolean isDirect() {
        return desktopVisible;
    }

    @Override
    public TransEnvironment getUser() {
        return env;
    }

    @Override
    public void send(RDPKeyEvent event) throws ZentarioException {
        // Input reaches the cache only from a connected controller with a cache attached, and each
        // event refreshes lastRequest for isNoPing.
        if (connected && isController()) {
            if (cache != null) {
                lastRequest = System.currentTimeMillis();
                cache.sendRdpKeyEvent(event);
            }
        }
    }

    @Override
    public void send(KeyEvent event) throws ZentarioException {
        if (connected && isController()) {
            if (cache != null) {
                lastRequest = System.currentTimeMillis();
                cache.send(event);
            }
        }
    }

    @Override
    public void send(PointerEvent event) throws ZentarioException {
        if (connected && isController()) {
            if (cache != null) {
                lastRequest = System.currentTimeMillis();
                cache.send(event);
            }
        }
    }

    @Override
    public void sendStrWithKeyboard(String str) throws ZentarioException {
        // Unlike key and pointer events, keyboard strings and clipboard text do not refresh
        // lastRequest.
        if (connected && isController()) {
            if (cache != null) {
                cache.sendStrWithKeyboard(str);
            }
        }
    }

    @Override
    public void setClipboard(String text) {
        if (connected && isController()) {
            if (cache != null) {
                cache.setClipboard(text);
            }
        }
    }


    private void statBitmapCacheData() {
        if (bitmapCacheTable == null) {
            LOG.info("bitmapCacheMark is null");
            return;
        }
        try {
            LOG.info("------------------------- begin to stat BitmapCache Data " +
                    "-------------------------");

            long costTime = System.currentTimeMillis() - getStartTime();
            Calendar calendar = Calendar.getInstance();
            // month 12 rolls over to 1971-01-31, so elapsed whole days show up as the day of month
            calendar.set(1970, 12, 31, 0, 0, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            calendar.add(Calendar.MILLISECOND, (int) costTime);

            SimpleDateFormat dateFormat = null;
            // Day 31 means less than one day has elapsed, so the day field is left out; 36 hours,
            // for instance, lands on 1 February at 12:00 and prints as 01天12:00:00.000.
            if (calendar.get(Calendar.DAY_OF_MONTH) == 31) {
                dateFormat = new SimpleDateFormat("(HH:mm:ss.SSS)");
            } else {
                dateFormat = new SimpleDateFormat("(dd天HH:mm:ss.SSS)");
            }
            String costTimeStr = dateFormat.format(new Date(calendar.getTimeInMillis()));

            // Each row belongs to one cache id. Every non-zero mark counts as an entry, and its
            // bitmap length comes from bitmapCache; an entry whose lookup throws
            // NullPointerException still counts but adds nothing to dataLen.
            for (int i = 0; i < bitmapCacheTable.length; i++) {
                int[] indexTable = bitmapCacheTable[i];
                int count = 0;
                int dataLen = 0;
                for (int j = 0; j < indexTable.length; j++) {
                    if (indexTable[j] != 0) {
                        count++;
                        try {
                            dataLen += bitmapCache.getBitmapCache(i, j).getBitmap().getDataLength();
                        } catch (NullPointerException e) {

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                DecimalFormat decimalFormat = new DecimalFormat(",###");
                String dataLenStr = decimalFormat.format(dataLen);
                LOG.info("bitmapCacheMark[" + i + "], count:" + count + ", dataLen:" + dataLenStr);
            }
            LOG.info("total cost time:" + costTimeStr);
            LOG.info("---------------------------------------------------------------------------------");
            // Clearing the table makes later calls log "bitmapCacheMark is null" and return, so
            // the statistics print at most once.
            bitmapCacheTable = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Overridden by the consumer.statBitmapCache property in the constructor; when true,
     * disconnect prints the cache statistics.
     */
    private boolean statBitmapCache = false; //是否开启统计

    /**
     * Set by ConsumerFactory from the environment's watch flag.
     */
    private boolean watch = false;

    @Override
    public boolean isWatch() {
        return watch;
    }

    @Override
    public void setWatch(boolean watch) {
        this.watch = watch;
    }
}
