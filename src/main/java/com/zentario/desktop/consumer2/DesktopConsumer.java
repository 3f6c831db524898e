/*
 * Buffers outgoing remote-desktop commands for one connected client and paces their delivery
 * through frame requests, bitmap-cache bookkeeping, image-quality notices and traffic statistics.
 * Producers call addInstruction, which drops some channel types, updates the per-cache key table
 * for bitmap cache commands, then enqueueCommand adds to the shared commands queue, counts
 * pendingBytes and wakes takeCommand waiters. Clients acknowledge frames through addFrameRequest,
 * which queues FrameStats; onFrameRequest drains that queue on one thread at a time, handing each
 * entry to the abstract cacheBitmap. updateClientInfo (or reloadConsumerConfig) must run before
 * shouldDispatchInstruction or isInputSpeedExceeded, since both read consumerConfig. Optional
 * recorders write commands, packets and events to files.
 */
package com.zentario.desktop.consumer2;

import com.zentario.desktop.core.client.BitmapCacheProvider;
import com.zentario.desktop.cmdstats.SpeedLimiter;
import com.zentario.desktop.cmdstats.TrafficTracker;
import com.zentario.desktop.command2.EventRecorder;
import com.zentario.desktop.command2.RecordedEvent;
import com.zentario.desktop.command.BatchCommand;
import com.zentario.desktop.command.BitmapCacheCommand;
import com.zentario.desktop.command.SizeCommand;
import com.zentario.desktop.command.StatementCommand;
import com.zentario.desktop.core.consumer.ConsumerConfigFactory;
import com.zentario.desktop.core.consumer.config.ConsumerConfig;
import com.zentario.desktop.player.CmdFileRecorder;
import com.zentario.desktop.profiler.checkpoint.CmdStepProfiler;
import com.zentario.desktop.util.StringUtils2;
import com.zentario.desktop.api.I18N;
import com.zentario.desktop.api.cache.ColorScheme;
import com.zentario.desktop.api.cache.ImageQuality;
import com.zentario.desktop.api.cmd.Command;
import com.zentario.desktop.api.constant.CommandType;
import com.zentario.desktop.api.constant.DeviceType;
import com.zentario.desktop.api.constant.RenderType;
import com.zentario.desktop.api.consumer.CloudConsumer;
import com.zentario.desktop.api.exception.ZentarioException;
import com.zentario.desktop.api.handlers.DesktopHandlerFactory;
import com.zentario.desktop.api.record.CommandRecorder;
import com.zentario.desktop.api.service.PropertyService;
import com.zentario.desktop.api.util.MessageSource;
import com.zentario.desktop.api.vo.ClientInfo;
import com.zentario.desktop.api.vo.TransEnvironment;

import java.io.IOException;
import java.util.Locale;
import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class DesktopConsumer implements I18N, CloudConsumer {
  protected static final PropertyService propertyService = DesktopHandlerFactory
      .getPropertyService();
  private static Logger logger = LoggerFactory.getLogger(DesktopConsumer.class);
  protected BitmapCacheProvider bitmapCache;
  protected MessageSource messageSource;
  protected TransEnvironment env = null;
  protected boolean started = false;
  /**
   * Running total of getDataLen over enqueued commands; enqueueCommand resets it to zero first if
   * it has gone negative.
   */
  protected AtomicInteger pendingBytes = new AtomicInteger(0);
  /**
   * Byte threshold in onFrameRequest: once pendingBytes reaches it and no frame was processed for
   * over 100 ms, a frame request is queued internally.
   */
  protected int fetchBufferSize = 10240;
  protected long transferSpeed;
  protected long processSpeed;
  protected SpeedLimiter speedLimiter = new SpeedLimiter();
  protected int speedSampleWindow = 5;
  protected long limitStartTime;
  /**
   * Read once at construction, so later changes to the logger level do not affect the debug and
   * trace guards below.
   */
  protected boolean debugEnabled = logger.isDebugEnabled();
  protected boolean desktopVisible = true;
  protected boolean connected;
  /**
   * Filled by enqueueCommand and drained by takeCommand, both under commandLock, which is also the
   * monitor used for wait and notifyAll.
   */
  protected Queue<Command> commands = new ConcurrentLinkedQueue<>();
  protected Object commandLock = new Object();
  protected ImageQuality imageQuality;
  protected long lastSendTime;
  protected CmdStepProfiler commandEvaluator;
  protected String consumerUuid;
  protected EventRecorder desktopEventRecorder;
  /**
   * One row per cache number, indexed by cache id, holding the last key hash sent for that slot;
   * created lazily and grown on demand in applyBitmapCacheCommand.
   */
  protected int[][] bitmapCacheTable;

  protected boolean cmdRecorderEnabled = false; // 录制命令数据
  protected CommandRecorder commandRecorder;
  TrafficTracker trafficTracker = new TrafficTracker();
  private boolean recorderOK = true;
  /**
   * Set by requestFullScreen and cleared by finishFullScreen, so a full redraw is requested at
   * most once until consumed.
   */
  private AtomicBoolean fullScreenRequested = new AtomicBoolean(false);
  private ReentrantLock limitLock = new ReentrantLock();
  /**
   * Capacity 32; addFrameRequest waits at most 10 ms for space, and a request that still does not
   * fit is lost.
   */
  protected BlockingQueue<FrameStats> frameRequests = new ArrayBlockingQueue<>(32);
  private int maxFrameRequestSize = 1;
  private boolean mobile;
  private boolean html5;
  protected long lastFrameRequestCompletedTime;
  private long lastFrameProcessTime;
  private long dataLenSum;
  private long networkTimeSum;
  private long renderTimeSum;
  private long lastTrafficReport;
  private ImageQuality currentImageQuality;
  private ClientInfo clientInfo;
  /**
   * isSendOver compares these two indexes; the send index is overwritten freely while the request
   * index only moves forward.
   */
  private volatile long lastSendCmdIndex;
  private volatile long lastRequestCmdIndex;
  private Object requestLock = new Object();
  private boolean bpgSupported;
  private int netDelay = 0;
  private long trafficReportInterval = 2000;
  private Command lastCommand;
  private ConsumerConfig consumerConfig;
  /**
   * When this name is empty, reloadConsumerConfig builds settings from the measured transferSpeed
   * instead of a named network profile.
   */
  private String consumerConfigName = ConsumerConfigFactory.getDefaultNetConfig();
  private boolean dispatchable;
  private String recordBasePath = "/opt/command_record/";
  private Object bitmapLock = new Object();

  /**
   * Starts connected. A positive quality from the environment becomes a HIGH_COLOR setting, which
   * queues an imageQuality statement; otherwise quality stays null and nothing is queued.
   */
  public DesktopConsumer(TransEnvironment env) throws ZentarioException {
    this.env = env;
    connected = true;

    if (env.getImageQualityAsInt() > 0) {
      applyImageQuality(new ImageQuality(ColorScheme.HIGH_COLOR, env.getImageQualityAsInt()), false);
    } else {
      applyImageQuality(null, false);
    }

    // User id plus milliseconds since the environment's start time, e.g. user 42 created 1500 ms
    // after start gives "42-1500"; it also names the record files.
    consumerUuid = getUserId() + "-" + (System.currentTimeMillis() - env.getStartTime());
  }

  public void setBitmapCache(BitmapCacheProvider bitmapCache) {
    this.bitmapCache = bitmapCache;
  }

  @Override
  public String i18n(String code, Object[] args, String defaultStr) {
    return messageSource.getMessage(code, args, defaultStr, getLocale());
  }

  @Override
  public String i18n(String code, Object[] args) {
    return i18n(code, args, code);
  }

  @Override
  public String i18n(String code) {
    return i18n(code, null, code);
  }

  @Override
  public void setMessageSource(MessageSource messageSource) {
    this.messageSource = messageSource;
  }

  /**
   * Waits up to 2 s only when asked to and the queue is empty; a timeout, early wakeup or
   * interrupt ends the wait, and the result is null if nothing arrived.
   */
  protected Command takeCommand(boolean wait) throws ZentarioException {
    Command cmd = null;

    synchronized (commandLock) {
      if (wait && commands.isEmpty()) {
        try {
          commandLock.wait(2000L);
        } catch (InterruptedException e) {
        }
      }

      cmd = commands.poll();
    }

    return cmd;
  }

  /**
   * Drops the recorder reference once it reports closed, so later events skip it; write errors are
   * printed and not passed to the caller.
   */
  protected void sendDesktopEvent(RecordedEvent evt) {
    if (desktopEventRecorder != null) {
      if (desktopEventRecorder.isClosed()) {
        desktopEventRecorder = null;
      } else if (desktopEventRecorder.isEnabled()) {
        try {
          desktopEventRecorder.record(evt);
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
  }

  @Override
  public void addInstruction(Command instruction) {
    if (instruction != null) {
      switch (instruction.getType()) {
        case ADVANCED_CLIP_CHANNEL:
        case RAIL_CHANNEL:
        case RDPDR_CHANNEL:
        case RAIL_ORDERS:
        case RDP_SET_BOUNDS:
        case RAW_DATA:
        case RDP_BLT:
          break;
        default:
          switch (instruction.getType()) {
            case BITMAP_CACHE_COMMAND:
              applyBitmapCacheCommand((BitmapCacheCommand) instruction);
              break;
            case BATCH_CMD:
              BatchCommand batchCommand = (BatchCommand) instruction;
              for (Command command : batchCommand.getCommands()) {
                if (command.getType() == CommandType.BITMAP_CACHE_COMMAND) {
                  applyBitmapCacheCommand((BitmapCacheCommand) command);
                }
              }

              break;
          }

          enqueueCommand(instruction);
          break;
      }
    }
  }

  /**
   * Does nothing while the desktop is hidden. The flags select the cache row (0 to 4 after
   * initBitmapCache) and the cache size field is used as the key hash.
   */
  private void applyBitmapCacheCommand(BitmapCacheCommand bitmapCacheCommand) {
    if (!isDesktopVisible()) {
      return;
    }

    synchronized (bitmapLock) {
      if (bitmapCacheTable == null) {
        initBitmapCache();
      }

      int nCache = bitmapCacheCommand.getFlags();
      int cacheId = bitmapCacheCommand.getCacheId();
      int keyHash = bitmapCacheCommand.getCacheSize();

      int[] cacheKeys = bitmapCacheTable[nCache];
      // Grows in steps of 2048 past the id: a 600-slot row with id 3000 grows to 2648, then 4696,
      // keeping old keys.
      if (cacheId >= cacheKeys.length) {
        int nSize = cacheKeys.length;
        while (cacheId >= nSize) {
          nSize += 2048;
        }

        int[] newCacheKeys = new int[nSize];
        System.arraycopy(cacheKeys, 0, newCacheKeys, 0, cacheKeys.length);
        bitmapCacheTable[nCache] = newCacheKeys;
        cacheKeys = newCacheKeys;
      }

      // A restore whose key differs from the recorded one first queues the provider's stored
      // bitmap and records the key; a matching key needs nothing, and a missing bitmap only logs a
      // warning.
      if (bitmapCacheCommand.isRestoreOp()) {
        if (cacheKeys[cacheId] != keyHash) {
          //非当前位图，发送最新的位图缓存，以便更新本地缓存
          BitmapCacheCommand bitmapCache = this.bitmapCache.getBitmapCache(nCache, cacheId);
          if (bitmapCache != null) {
            enqueueCommand(bitmapCache);
            cacheKeys[cacheId] = keyHash;
            if (debugEnabled) {
              logger.debug("补发位图缓存：[{}][{}] = {}", nCache, cacheId, keyHash);
            }
          } else {
            logger.warn("缺少位图缓存:[{}][{}]", nCache, cacheId);
          }
        }
      } else {
        // Any other operation just records which key now occupies the slot.
        cacheKeys[cacheId] = keyHash;
      }
    }
  }

  private void initBitmapCache() {
    // Rows 0 and 1 start with 600 slots and rows 2 to 4 with 2048; all grow as higher ids arrive.
    bitmapCacheTable = new int[5][];
    bitmapCacheTable[0] = new int[600];
    bitmapCacheTable[1] = new int[600];
    bitmapCacheTable[2] = new int[2048];
    bitmapCacheTable[3] = new int[2048];
    bitmapCacheTable[4] = new int[2048];
  }

  /**
   * 重置客户端位图缓存
   */
  protected void resetBitmapCache() {
    // Zeroes every recorded key in place and keeps grown row sizes; if the table was never created
    // it stays null.
    if (bitmapCacheTable != null) {
      for (int i = 0; i < bitmapCacheTable.length; i++) {
        int[] cacheKeys = bitmapCacheTable[i];
        for (int j = 0; j < cacheKeys.length; j++) {
          cacheKeys[j] = 0;
        }
      }
    }
  }

  @Override
  public void clearCache() {
    resetBitmapCache();
  }

  protected void enqueueCommand(Command instruction) {
    // The reference is added before any check, so it is taken even for a size command dropped
    // below.
    instruction.addReference();
    int bytes = instruction.getDataLen();

    synchronized (commandLock) {
      // lastCommand tracks only size commands, so other command types never cause a drop. For
      // example, with a queued size command at index 10, a later one at index 8 is dropped.
      if (instruction instanceof SizeCommand) {
        // drop a size command older than the last queued one
        if (lastCommand != null && lastCommand.getIndex() > instruction.getIndex()) {
          return;
        }

        lastCommand = instruction;
      }

      if (pendingBytes.get() < 0) {
        pendingBytes.set(0);
      }
      pendingBytes.addAndGet(bytes);
      commands.offer(instruction);

      // Wakes any thread blocked in takeCommand's timed wait.
      commandLock.notifyAll();
    }
  }

  @Override
  public boolean blockAddInstruction(Command instruction) {
    addInstruction(instruction);
    return false;
  }

  @Override
  public boolean isSendOver() {
    // True only when nothing is queued and the client has requested up to or past the last sent
    // index.
    return commands.isEmpty() && lastRequestCmdIndex >= lastSendCmdIndex;
  }

  @Override
  public boolean isBpgSupported() {
    return bpgSupported;
  }

  @Override
  public void setBpgSupported(boolean bpgSupported) {
    this.bpgSupported = bpgSupported;
  }

  @Override
  public void setNetDelay(int netDelay) {
    this.netDelay = netDelay;
    // The configured network delay is also fed to the traffic tracker as a sample.
    trafficTracker.addFirstSample(this.netDelay);
  }

  @Override
  public boolean isController() {
    return env.isController();
  }

  @Override
  public void setController(boolean controller) {
    env.setController(controller);
  }

  @Override
  public long getStartTime() {
    return env.getStartTime();
  }

  @Override
  public String getLoginKey() {
    return env.getLoginKey();
  }

  @Override
  public void setLoginKey(String loginKey) {
    env.setLoginKey(loginKey);
  }

  @Override
  public int getUserId() {
    return env.getExpertId();
  }

  @Override
  public int getSessionId() {
    return env.getSessionId();
  }

  @Override
  public String getUserName() {
    return env.getExpertName() != null ? env.getExpertName() : "unknown";
  }

  @Override
  public int getUserType() {
    return env.getUserType();
  }

  @Override
  public boolean isConnected() {
    return connected;
  }

  @Override
  public void start() {
    // Marks the consumer started and drains any frame requests already queued.
    started = true;
    onFrameRequest();
  }

  /**
   * Guards onFrameRequest so only one thread drains at a time; other callers return at once
   * instead of waiting.
   */
  private AtomicBoolean frameRequestRunning = new AtomicBoolean(false);

  @Override
  public final void onFrameRequest() {
    try {
      if (isConnected() && frameRequestRunning.compareAndSet(false, true)) {
        try {
          if (lastFrameRequestCompletedTime == 0) {
            lastFrameRequestCompletedTime = System.currentTimeMillis();
          }
          if (lastFrameProcessTime == 0) {
            lastFrameProcessTime = System.currentTimeMillis();
          }

          while (frameRequests.size() > 0) {
            logger.trace("onFrameRequest start: " + frameRequests.size());
            long now = System.currentTimeMillis();
            cacheBitmap(frameRequests.peek());
            lastFrameProcessTime = System.currentTimeMillis();
            logger.trace("onFrameRequest end: " + frameRequests.size());
            frameRequests.poll();
            // Collapses backlog: with max size 1 and two queued, after handling the first, the
            // remaining one is discarded too if it started before this pass began.
            if (frameRequests.size() == maxFrameRequestSize
                    && frameRequests.peek().getStartTime() < now) {
              frameRequests.poll();
            }
            lastFrameRequestCompletedTime = System.currentTimeMillis();
          }

          // Queues a new request using the last requested index when nothing was processed for 100
          // ms but data keeps building up; it is handled on the next call, not in this one.
          if (System.currentTimeMillis() - lastFrameProcessTime > 100
                  && pendingBytes.get() >= getFetchBufferSize()) {
            addFrameRequest(lastFrameProcessTime, lastFrameProcessTime, lastRequestCmdIndex);
          }
        } finally {
          frameRequestRunning.set(false);
        }
      }
    } catch (Exception e) {
      logger.error("onFrameRequest failed: " + e.toString(), e);
    }
  }

  @Override
  public void addFrameRequest(long startTime, long requestTime, long cmdIndex) {
    try {
      if (commandEvaluator != null) {
        commandEvaluator.ackUpTo(this, cmdIndex);
      }

      frameRequests.offer(new FrameStats(startTime, requestTime, cmdIndex), 10,
              TimeUnit.MILLISECONDS);
    } catch (Exception e) {
      logger.error("addFrameRequest failed: " + e.toString(), e);
    }
    setLastRequestCmdIndex(cmdIndex);
  }

  /**
   * Receives each queued FrameStats in arrival order from onFrameRequest's drain loop, on one
   * thread at a time.
   */
  protected abstract void cacheBitmap(FrameStats frameStats);

  @Override
  public long getLastFrameRequestCompletedTime() {
    return lastFrameRequestCompletedTime;
  }

  @Override
  public boolean isRecorderOK() {
    return this.recorderOK;
  }

  @Override
  public void setRecorderOK(boolean recorderOK) {
    this.recorderOK = recorderOK;
  }

  @Override
  public void setClipboard(String text) {
    // Only logs, and only for the controlling user.
    if (isController()) {
      logger.warn("try set clipboard : {}", text);
    }
  }

  @Override
  public Locale getLocale() {
    return env.getLocale();
  }

  @Override
  public void setLocale(Locale locale) {
    env.setLocale(locale);
  }

  @Override
  public void updateClientInfo(ClientInfo clientInfo) {
    this.clientInfo = clientInfo;
    reloadConsumerConfig(true);

    mobile = (DeviceType.MOBILE.equals(clientInfo.getDeviceType()));
    html5 = (RenderType.HTML5.equals(clientInfo.getRenderType()));
    bpgSupported = (RenderType.XRENDER.equals(clientInfo.getRenderType()));
    logger.info("clientInfo: {}, config: {}, isMobile: {}, isHtml5: {}, bpgSupported: {}",
        clientInfo, consumerConfig, mobile, html5, bpgSupported);

    // 背压策略参数: renderType.deviceType
    String xconfig = clientInfo.getRenderType().getName() + "." + clientInfo.getDeviceType().getName();
    int maxFrameRequestSize = propertyService.requireInteger("cloudDesktop.frameRequestSize." + xconfig);
    logger.info("cloudDesktop.frameRequestSize." + xconfig + " : " + maxFrameRequestSize);

    setMaxFrameRequestSize(maxFrameRequestSize);
    speedLimiter.reset();
  }


  @Override
  public int getMaxFrameRequestSize() {
    return maxFrameRequestSize;
  }

  @Override
  public void setMaxFrameRequestSize(int maxFrameRequestSize) {
    this.maxFrameRequestSize = maxFrameRequestSize;
    // Each iteration queues a request with start time 0 and index 0, which cannot lower
    // lastRequestCmdIndex, so the next drain can call cacheBitmap up to this many times.
    for (int i = 0; i < this.maxFrameRequestSize; i++) {
      addFrameRequest(0, System.currentTimeMillis(), 0);
    }
    logger.info("setMaxFrameRequestSize: " + this.maxFrameRequestSize);
  }

  @Override
  public ClientInfo getClientInfo() {
    return this.clientInfo;
  }

  @Override
  public boolean isDesktopVisible() {
    return this.desktopVisible;
  }

  @Override
  public void setDesktopVisible(boolean visible) {
    // While hidden, applyBitmapCacheCommand stops tracking keys.
    if (this.desktopVisible != visible) {
      this.desktopVisible = visible;
    }
  }

  @Override
  public boolean shouldDispatchInstruction() {
    // Dispatch continues while connected and either pending bytes or queued command count stays
    // under one eighth of its configured maximum; e.g. a maximum of 800000 bytes gives a
    // 100000-byte limit. A change of result is logged only at trace level.
    boolean dispatchable =
        isConnected() &&
            (pendingBytes.get() < consumerConfig.getMaxPendingBytes() / 8L
                || commands.size() < consumerConfig.getMaxPendingCommands() / 8L);
    if (this.dispatchable != dispatchable) {
      logger.trace("dispatchable: {}, conected: {}, bytesToSend: {}, instructions: {} ",
          dispatchable, isConnected(), pendingBytes.get(), commands.size());
      this.dispatchable = dispatchable;
    }

    return dispatchable;
  }

  protected void startRecording(String prefix, int protocolType) throws IOException {
    // Properties, when present, override the enable flag and the output directory.
    if (propertyService.hasProperty("cmdRecorder.out.enabled")) {
      cmdRecorderEnabled = propertyService.getAsBoolean("cmdRecorder.out.enabled");
    }

    if (propertyService.hasProperty("cmdRecorder.basePath")) {
      recordBasePath = propertyService.getAsString("cmdRecorder.basePath");
    }

    if (isRecordEnabled(cmdRecorderEnabled)) {
      // With default settings and prefix "rdp", the file becomes
      // /opt/command_record/rdp-out-<uuid>.cmddata; the event file name is empty without an event
      // recorder.
      String commandFile = recordBasePath + prefix + "-out-" + consumerUuid + ".cmddata";
      commandRecorder = new CmdFileRecorder(commandFile);

      String eventFile = "";
      if (desktopEventRecorder != null) {
        eventFile = desktopEventRecorder.getFileName();
      }
      commandRecorder.init(env, eventFile, consumerUuid, protocolType);
    }
  }

  /**
   * Overridable hook; the base version passes the configured flag through unchanged.
   */
  protected boolean isRecordEnabled(boolean recordEnabled) {
    return recordEnabled;
  }

  protected void recordCommand(Command cmd) throws IOException {
    if (commandRecorder != null) {
      commandRecorder.record(cmd);
    }
  }

  protected void recordPacket(byte[] data, int offset, int len, float ratio, int width, int height,
      int qline, int dateLen) throws IOException {
    // Counted before the recorder check, so input speed limiting sees every packet whether or not
    // recording is on.
    speedLimiter.addCount(len);

    if (commandRecorder != null) {
      commandRecorder.recordPacket(data, offset, len, ratio, width, height, qline, dateLen);
    }
  }

  protected void stopRecording() {
    if (commandRecorder != null) {
      commandRecorder.close();
      // Clearing the reference makes recordCommand and recordPacket skip recording afterwards.
      commandRecorder = null;
    }
  }

  /**
   * Clamps the level to 1 to 9 on the passed object itself, e.g. 12 becomes 9. Listeners are
   * notified only on an actual change, and only then does redraw request a full screen.
   */
  protected void applyImageQuality(ImageQuality imageQuality, boolean redraw) {
    if (imageQuality != null) {
      if (imageQuality.qualityLevel < 1) {
        imageQuality.qualityLevel = 1;
      }
      if (imageQuality.qualityLevel > 9) {
        imageQuality.qualityLevel = 9;
      }

      if (this.imageQuality == null || !this.imageQuality.equals(imageQuality)) {
        this.imageQuality = imageQuality;
        onImageQualityChanged();
      } else {
        return;
      }
    } else if (this.imageQuality != null) {
      this.imageQuality = null;
      onImageQualityChanged();
    } else {
      return;
    }

    if (redraw) {
      requestFullScreen();
    }
  }

  @Override
  public ImageQuality getImageQuality() {
    return this.imageQuality;
  }

  @Override
  public void setImageQuality(ImageQuality imageQuality) {
    applyImageQuality(imageQuality, true);
  }

  @Override
  public boolean needFullScreen() {
    return fullScreenRequested.get();
  }

  @Override
  public boolean finishFullScreen() {
    // Returns true only for the caller that actually clears a pending request.
    return fullScreenRequested.compareAndSet(true, false);
  }

  @Override
  public void requestFullScreen() {
    fullScreenRequested.compareAndSet(false, true);
  }

  @Override
  public int getFetchBufferSize() {
    return this.fetchBufferSize;
  }

  @Override
  public void setFetchBufferSize(int size) {
    this.fetchBufferSize = size;
  }

  @Override
  public long getTransferSpeed() {
    return this.transferSpeed;
  }

  @Override
  public long getProcessSpeed() {
    return this.processSpeed;
  }

  @Override
  public void onClientChanged() {
    // Resends the current quality level so a changed client learns it.
    onImageQualityChanged();
  }

  @Override
  public void onImageQualityChanged() {
    // A null quality is sent as level 0; the statement goes through addInstruction and is queued
    // like any other command.
    StatementCommand statementCommand = new StatementCommand("imageQuality");
    statementCommand.write(this.imageQuality != null ? this.imageQuality.qualityLevel : 0);
    addInstruction(statementCommand);
  }

  // network transfer speed analysis
  private static final long MAX_NETWORK_TIME = 5000L;
  /**
   * Samples under 1 KB, or with network time over 5 s or negative times, are ignored; reports need
   * over 10 KB in total.
   */
  private static final long MIN_DATA_LEN = 1024L;
  private static final long MIN_DATA_LEN_SUM = 10L * 1024L;

  @Override
  public void addDataTraffic(long dataLen, long networkTime, long renderTime) {
    if (dataLen < MIN_DATA_LEN || networkTime < 0 || renderTime < 0
        || networkTime > MAX_NETWORK_TIME) {
      logger.trace("ignore consumer data traffic, dataLen:{}, networkTime:{}, renderTime:{}",
          dataLen, networkTime, renderTime);
      return;
    }
    logger.trace("add consumer data traffic, dataLen:{}, networkTime:{}, renderTime:{}",
        dataLen, networkTime, renderTime);
    dataLenSum += dataLen;
    networkTimeSum += networkTime;
    renderTimeSum += renderTime;

    long now = System.currentTimeMillis();
    if (now - lastTrafficReport > trafficReportInterval) {
      if (dataLenSum > MIN_DATA_LEN_SUM && networkTimeSum > 0) {
        transferSpeed = dataLenSum * 1000L / networkTimeSum;
        trafficTracker.addSecondSample(transferSpeed);
        if (renderTimeSum > 0) {
          processSpeed = dataLenSum * 1000L / renderTimeSum;
        }

        onTrafficReport();
        logger.debug("process consumer data traffic, dataLenSum:{}, networkTimeSum:{}, renderTimeSum:{}", dataLenSum,
            networkTimeSum, renderTimeSum);
        logger.debug("consumer: {}, client transfer speed: {}KB/S, process: {}KB/s", getUserName(),
            transferSpeed * 100L / 1024L / 100d,
            processSpeed * 100L / 1024L / 100d);
      } else {
        logger.debug("discard consumer data traffic, dataLenSum:{}, networkTimeSum:{}, renderTimeSum:{}",
                dataLenSum, networkTimeSum, renderTimeSum);
      }

      dataLenSum = 0;
      networkTimeSum = 0;
      renderTimeSum = 0;
      lastTrafficReport = now;
    }
  }

  private void onTrafficReport() {
  }

  @Override
  public ImageQuality getCurrentImageQuality() {
    return currentImageQuality;
  }

  @Override
  public void setCurrentImageQuality(ImageQuality currentImageQuality) {
    // Null or an equal value is ignored, so only real changes are stored and logged.
    if (currentImageQuality != null && !currentImageQuality.equals(this.currentImageQuality)) {
      this.currentImageQuality = currentImageQuality;
      logger.info("consumer: {}, current image quality: {}, speed: {}KB/s", getUserName(),
          this.currentImageQuality.qualityLevel,
          transferSpeed * 100L / 1024L / 100d);
    }
  }

  @Override
  public CmdStepProfiler getCommandEvaluator() {
    return commandEvaluator;
  }

  @Override
  public void setCommandEvaluator(CmdStepProfiler commandEvaluator) {
    this.commandEvaluator = commandEvaluator;
  }

  public void setLastSendCmdIndex(long lastSendCmdIndex) {
    // Overwritten unconditionally, unlike the request index.
    this.lastSendCmdIndex = lastSendCmdIndex;
    if (debugEnabled) {
      logger.trace("lastSendCmdIndex: " + lastSendCmdIndex);
    }
  }

  public void setLastRequestCmdIndex(long requestCmdIndex) {
    // Keeps the index monotonic under requestLock: with 50 recorded, a late 48 is logged as
    // unordered and ignored.
    synchronized (requestLock) {
      if (this.lastRequestCmdIndex < requestCmdIndex) {
        this.lastRequestCmdIndex = requestCmdIndex;
        if (debugEnabled) {
          logger.trace("lastRequestCmdIndex: " + requestCmdIndex);
        }
      } else if (debugEnabled) {
        logger.trace("unordered lastRequestCmdIndex: " + requestCmdIndex);
      }
    }
  }

  @Override
  public boolean isMobile() {
    return mobile;
  }

  @Override
  public boolean isHtml5() {
    return html5;
  }

  @Override
  public void setOptions(String options, Object value) {

  }

  @Override
  public void reloadConsumerConfig(boolean refresh) {
    // An empty config name selects speed-based settings from the current transferSpeed; otherwise
    // the named profile is used. Throws if clientInfo or env is still null.
    if (clientInfo != null && env != null) {
      if (StringUtils2.isEmpty(consumerConfigName)) {
        consumerConfig = ConsumerConfigFactory.createSettings(transferSpeed, clientInfo, env.getProtocol());
      } else {
        consumerConfig = ConsumerConfigFactory.createSettingsForNet(consumerConfigName, clientInfo, env.getProtocol());
      }
    } else {
      throw new RuntimeException("clientInfo and env cann't be null");
    }
  }

  @Override
  public ConsumerConfig getConsumerConfig() {
    return consumerConfig;
  }

  @Override
  public void setConsumerConfig(String config) {
    // Passing an empty name switches to speed-based settings on the reload that follows.
    consumerConfigName = config;
    logger.info("setConsumerConfig: " + consumerConfigName);
    reloadConsumerConfig(true);
  }

  @Override
  public void setDesktopEventRecorder(EventRecorder desktopEventRecorder) {
    this.desktopEventRecorder = desktopEventRecorder;
  }

  @Override
  public String getConsumerUuid() {
    return consumerUuid;
  }

  protected boolean isInputSpeedExceeded() {
    // Locks the limiter while it updates its rate over a 5-sample window. At or above the
    // configured maximum it returns true, noting when limiting began; below it, it resets the
    // limiter, logs how long limiting lasted and clears the start time.
    synchronized (speedLimiter) {
      speedLimiter.updateRate(speedSampleWindow);
      if (speedLimiter.getRate() >= consumerConfig.getMaxInputSpeed()) {
        if (limitStartTime == 0) {
          limitStartTime = System.currentTimeMillis();
          logger.debug("{} limitInputSpeed start, speed: {}", clientInfo.getRenderType(), speedLimiter.getRate());
        }
        return true;
      } else {
        speedLimiter.reset();
        long now = System.currentTimeMillis();
        if (limitStartTime > 0 && now - limitStartTime > 0) {
          logger.debug("{} limitInputSpeed end, limit: {}ms", clientInfo.getRenderType(), (now - limitStartTime));
        }
        limitStartTime = 0;
      }
    }

    return false;
  }
}
