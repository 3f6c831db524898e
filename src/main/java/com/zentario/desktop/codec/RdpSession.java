/*
 * Runs one RDP client session over an RdpConnection. connect performs the handshake in a fixed
 * order before it starts the connection's reader: first the connection cookie exchange in
 * negotiateSecurity, then TLS or authentication in negotiateProtocol, then the MCS messages.
 * Received frames enter handleServerData, which parses each one as a domain MCS PDU or a fast-path
 * update and can also pass raw fast-path bytes to a NativeConsumer; parsed updates reach
 * handlePacket, and drawing orders reach handleBlock, which draws through a BitmapRenderer or
 * fills the session caches. Outgoing data goes through sendData, which adds the security header
 * chosen by createOption, encrypts when that header's flags require it, and sends the result as an
 * MCS request. The caches are two-level maps from cache id to cache index to entry, shared by the
 * store and lookup methods, and most collaborators and collections are created lazily by their
 * getters.
 */
package com.zentario.desktop.codec;

import com.zentario.desktop.command.BatchCommand;
import com.zentario.desktop.command.BitmapCacheCommand;
import com.zentario.desktop.command.ClipboardCommand;
import com.zentario.desktop.command.MessageCommand;
import com.zentario.desktop.core.command.OutputWriter;
import com.zentario.desktop.command.ServerInfoCommand;
import com.zentario.desktop.command.RasterCommand;
import com.zentario.desktop.command.StateCommand;
import com.zentario.desktop.task.pool.TaskScheduler;
import com.zentario.desktop.connection.session.BitmapData;
import com.zentario.desktop.connection.session.CachedFont;
import com.zentario.desktop.core.protocol.image.encode.ImageEncoder;
import com.zentario.desktop.remote.rdp.client.codec.channel.BaseHandler;
import com.zentario.desktop.rdp.channel.io.IoChannel;
import com.zentario.desktop.rdp.channel.io.UserHandler;
import com.zentario.desktop.clipboard.redirect.ClipboardRedirectChannel;
import com.zentario.desktop.clipboard.redirect.RailChannel;
import com.zentario.desktop.clipboard.redirect.RdpdrChannel;
import com.zentario.desktop.app.transport.crypto.KeyExchange;
import com.zentario.desktop.app.transport.crypto.NtlmV2Response;
import com.zentario.desktop.protocol.contracts.Bounds;
import com.zentario.desktop.core.protocol.rdp.codec.model.GlyphEntry;
import com.zentario.desktop.protocol.contracts.Lifecycle;
import com.zentario.desktop.core.protocol.rdp.codec.pdu.basic.auth.EarlyUserAuthResult;
import com.zentario.desktop.client.remote.rdp.codec.protocol.pdu.connection.ConnectConfirm;
import com.zentario.desktop.client.remote.rdp.codec.protocol.pdu.connection.ChannelConfirm;
import com.zentario.desktop.client.remote.rdp.codec.protocol.pdu.connection.DisplayUpdate;
import com.zentario.desktop.client.remote.rdp.codec.protocol.pdu.connection.Type101Message;
import com.zentario.desktop.client.remote.rdp.codec.protocol.pdu.connection.ConnectionCookie;
import com.zentario.desktop.client.remote.rdp.codec.protocol.pdu.connection.ConnectRequest;
import com.zentario.desktop.client.remote.rdp.codec.protocol.pdu.connection.Type10Message;
import com.zentario.desktop.client.remote.rdp.codec.protocol.pdu.connection.Type1Message;
import com.zentario.desktop.client.rdp.core.codec.protocol.message.status.CodePacket;
import com.zentario.desktop.core.protocol.rdp.codec.pdu.basic.output.SuppressOutputPdu;
import com.zentario.desktop.core.protocol.rdp.codec.pdu.basic.refresh.RefreshRectPdu;
import com.zentario.desktop.a.b.f.c.c.f.h.a.b.option.ExtendedOption;
import com.zentario.desktop.a.b.f.c.c.f.h.a.b.option.LengthOption;
import com.zentario.desktop.a.b.f.c.c.f.h.a.b.option.OptionBase;
import com.zentario.desktop.a.b.f.c.c.f.h.a.b.option.PayloadOption;
import com.zentario.desktop.fastpath.update.FastPathUpdate;
import com.zentario.desktop.core.protocol.rdp.codec.pdu.basic.update.fastpath.message.kind.BitmapDataUpdate;
import com.zentario.desktop.core.protocol.rdp.codec.pdu.basic.update.fastpath.message.kind.CachedPointerUpdate;
import com.zentario.desktop.core.protocol.rdp.codec.pdu.basic.update.fastpath.message.kind.ColorPointerUpdate;
import com.zentario.desktop.core.protocol.rdp.codec.pdu.basic.update.fastpath.message.kind.NewPointerUpdate;
import com.zentario.desktop.client.rdp.core.codec.pdu.fastpath.output.update.record.type.PaletteUpdate;
import com.zentario.desktop.client.rdp.core.codec.pdu.fastpath.output.update.record.type.PointerPositionUpdate;
import com.zentario.desktop.core.protocol.rdp.codec.pdu.basic.update.fastpath.message.kind.SurfaceCommandsUpdate;
import com.zentario.desktop.core.protocol.rdp.codec.pdu.basic.update.fastpath.message.kind.SynchronizeUpdate;
import com.zentario.desktop.core.protocol.rdp.codec.pdu.basic.update.fastpath.message.kind.SystemPointerUpdate;
import com.zentario.desktop.image.header.ImageHeader;
import com.zentario.desktop.protocol.params.Type25Message;
import com.zentario.desktop.protocol.params.Type26Message;
import com.zentario.desktop.core.protocol.rdp.codec.pdu.order.fastpath.FastPathOrdersUpdate;
import com.zentario.desktop.core.protocol.rdp.codec.pdu.order.fastpath.drawing.base.DrawingOrder;
import com.zentario.desktop.core.protocol.rdp.codec.pdu.order.fastpath.drawing.base.alternate.AlternateSecondaryOrder;
import com.zentario.desktop.client.remote.rdp.codec.orders.secondary.drawing.elements.blocks.residual.ResidualBlock;
import com.zentario.desktop.core.protocol.rdp.codec.pdu.order.fastpath.drawing.base.primary.kind.DrawNineGrid;
import com.zentario.desktop.core.protocol.rdp.codec.pdu.order.fastpath.drawing.base.primary.kind.DstBlt;
import com.zentario.desktop.core.protocol.rdp.codec.pdu.order.fastpath.drawing.base.primary.kind.EllipseCb;
import com.zentario.desktop.core.protocol.rdp.codec.pdu.order.fastpath.drawing.base.primary.kind.EllipseSc;
import com.zentario.desktop.core.protocol.rdp.codec.pdu.order.fastpath.drawing.base.primary.kind.FastGlyph;
import com.zentario.desktop.core.protocol.rdp.codec.pdu.order.fastpath.drawing.base.primary.kind.FastIndex;
import com.zentario.desktop.core.protocol.rdp.codec.pdu.order.fastpath.drawing.base.primary.kind.GlyphIndex;
import com.zentario.desktop.core.protocol.rdp.codec.pdu.order.fastpath.drawing.base.primary.kind.LineTo;
import com.zentario.desktop.core.protocol.rdp.codec.pdu.order.fastpath.drawing.base.primary.kind.Mem3Blt;
import com.zentario.desktop.core.protocol.rdp.codec.pdu.order.fastpath.drawing.base.primary.kind.MemBlt;
import com.zentario.desktop.core.protocol.rdp.codec.pdu.order.fastpath.drawing.base.primary.kind.MultiDrawNineGrid;
import com.zentario.desktop.core.protocol.rdp.codec.pdu.order.fastpath.drawing.base.primary.kind.MultiDstBlt;
import com.zentario.desktop.core.protocol.rdp.codec.pdu.order.fastpath.drawing.base.primary.kind.MultiOpaqueRect;
import com.zentario.desktop.core.protocol.rdp.codec.pdu.order.fastpath.drawing.base.primary.kind.MultiPatBlt;
import com.zentario.desktop.core.protocol.rdp.codec.pdu.order.fastpath.drawing.base.primary.kind.MultiScrBlt;
import com.zentario.desktop.core.protocol.rdp.codec.pdu.order.fastpath.drawing.base.primary.kind.OpaqueRect;
import com.zentario.desktop.core.protocol.rdp.codec.pdu.order.fastpath.drawing.base.primary.kind.PatBlt;
import com.zentario.desktop.core.protocol.rdp.codec.pdu.order.fastpath.drawing.base.primary.kind.PolygonCb;
import com.zentario.desktop.core.protocol.rdp.codec.pdu.order.fastpath.drawing.base.primary.kind.PolygonSc;
import com.zentario.desktop.core.protocol.rdp.codec.pdu.order.fastpath.drawing.base.primary.kind.Polyline;
import com.zentario.desktop.core.protocol.rdp.codec.pdu.order.fastpath.drawing.base.primary.kind.SaveBitmap;
import com.zentario.desktop.core.protocol.rdp.codec.pdu.order.fastpath.drawing.base.primary.kind.ScrBlt;
import com.zentario.desktop.core.protocol.rdp.codec.pdu.order.fastpath.drawing.base.secondary.CacheBitmapOrder;
import com.zentario.desktop.core.protocol.rdp.codec.pdu.order.fastpath.drawing.base.secondary.CacheColorTableOrder;
import com.zentario.desktop.core.protocol.rdp.codec.pdu.order.fastpath.drawing.base.secondary.CacheGlyphOrder;
import com.zentario.desktop.messaging.BaseSender;
import com.zentario.desktop.protocol.block.DataSlice;
import com.zentario.desktop.app.clipboard.format.ClipboardFormat;
import com.zentario.desktop.app.clipboard.format.FormatData;
import com.zentario.desktop.app.clipboard.model.Rectangle2;
import com.zentario.desktop.util.Base64Utils;
import com.zentario.desktop.util.ByteBlock;
import com.zentario.desktop.util.ClientCallbacks;
import com.zentario.desktop.util.ImageCodec;
import com.zentario.desktop.util.IoUtils;
import com.zentario.desktop.util.StringUtils2;
import com.zentario.desktop.cache2.ByteArrayAllocator;
import com.zentario.desktop.xrdp.packet.RawMessage;
import com.zentario.desktop.api.client.InstructionTarget;
import com.zentario.desktop.api.cmd.Command;
import com.zentario.desktop.protocol.info.ExtendedInfo;
import com.zentario.desktop.api.consumer.NativeConsumer;
import com.zentario.desktop.api.exception.ZentarioException;
import com.zentario.desktop.api.vo.TransEnvironment;

import java.awt.datatransfer.StringSelection;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferInt;
import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.NoSuchPaddingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * RDP 会话：负责连接协商、PDU 的收发以及绘图缓存的管理。
 */
public class RdpSession extends TlvCodec implements InstructionTarget {

    // slf4j
    private static Logger log12 = LoggerFactory.getLogger(RdpSession.class);

    // 凭证
    String host = "";
    /**
     * Default TCP port for the RDP connection; connect and the reconnects in negotiateSecurity
     * both read it through getPort.
     */
    int port = 3389;
    /**
     * password, sessionId, shell and workingDir are handed to the RdpConnection by setProxy only
     * when getConnection first creates it, so set them before that call; later assignments to
     * these fields are not passed on.
     */
    String username = "", domain = "", password = null;
    int sessionId = 0;
    String shell, workingDir;

    boolean dirty = false;

    // 安全模式
    int securityLevel = 0;

    // 其他 RDP配置参数
    TransEnvironment transEnvironment;
    /**
     * Cached rail level: null means not yet computed; getRailLevel fills it once from
     * transEnvironment, and setRailLevel overrides it.
     */
    Integer railLevel = null;
    String rdpSecurityMode = "", colorDepth = "", keyboardLayout = "";
    /**
     * connectionFlags, fastMode and keyboardType have getters but no setters in this class, so
     * here they keep these initial values.
     */
    int keyboardLayoutId = 2057, connectionFlags = 4, fastMode = 0, keyboardType = 12, desktopDepth = 16;
    /**
     * The desktop size defaults to 800 by 600 until the setters change it.
     */
    int desktopWidth = 800, desktopHeight = 600, compressionLevel = 2600, railMode = 1, railState = 0;

    String clipboardText = "", clipboardFormat = "";

    /**
     * The collaborators below stay null until their getters create them on first use, so other
     * code should reach them through the getters, not the fields.
     */
    RdpMessageListener rdpLink = null;
    RdpConnection connection = null;
    ArrayList<Object> objectList = null;
    /**
     * Channel handlers keyed by channel id; the typed lookups such as getIoChannel scan its values
     * and keep their match in the fields further down.
     */
    HashMap<Integer, BaseHandler> channels = null;
    LinkedList<BaseHandler> channelList = null;
    /**
     * One KeyExchange per session, used by createOption to choose the security header and for MAC,
     * encryption and decryption of channel data.
     */
    KeyExchange securityHandler = null;
    NtlmV2Response cryptoHandler = null;
    /**
     * sendData writes this into each MCS send-data request as the destination reference.
     */
    int mcsChannelId = 0;

    /**
     * One reusable drawing order object per primary order type; getDrawingOrderCache fills it on
     * demand and reset empties it.
     */
    ConcurrentHashMap<Integer, ResidualBlock> orderCache = null;
    /**
     * Selects the cache slot in getDrawingOrderCache; the initial value, 1, is also the value
     * reset restores, and createDrawingOrder maps it to PatBlt.
     */
    int drawingOrderType = 1;
    /**
     * Current bounds rectangle; reset replaces it with a new one, and getCurrentOrder creates one
     * if none exists.
     */
    Rectangle2 currentOrder = null;
    /**
     * Renderer that draws updates and orders; getOrderSender creates it and also registers it as a
     * session listener.
     */
    BitmapRenderer orderSender = null;
    /**
     * negotiateProtocol uses this AuthHandler for versions 2 and 8; it is created on first use.
     */
    AuthHandler authHandler = null;
    /**
     * Senders that clearPendingRequests stops when the session closes.
     */
    CopyOnWriteArrayList<BaseSender> listeners;
    /**
     * Their onSessionClosed runs on a TaskScheduler thread when closeSession is called;
     * addLifecycle adds each instance at most once.
     */
    CopyOnWriteArrayList<Lifecycle> sessionListeners;
    /**
     * Five caches of the same shape, cache id to cache index to entry: serverMap holds bitmap
     * cache orders, clientMap pointer headers, primaryMap glyph entries, bitmapMap colour tables
     * and secondaryMap ExtendedInfo objects.
     */
    Map<Integer, Map<Integer, Bounds>> serverMap = null, clientMap = null, primaryMap = null, bitmapMap = null, secondaryMap = null;
    /**
     * getDefaultKeys builds this once from DEFAULT_TAGS and keeps their order.
     */
    LinkedList<Integer> defaultKeys = null;

    /**
     * stringQueue collects the error texts that the handshake passes to addString.
     */
    CopyOnWriteArrayList<String> stringQueue = null, stringsA = null, stringsB = null;
    /**
     * connect sets this to true only after the MCS exchange succeeds and the connection has
     * started its reader.
     */
    boolean connected = false;

    /**
     * The typed getters store the channel they find here; once set, it is returned without
     * scanning the channels again.
     */
    IoChannel ioChannel = null;
    UserHandler userHandler = null;
    ClipboardRedirectChannel clipboardChannel = null;
    RdpdrChannel rdpdrChannel = null;
    RailChannel railChannel = null;

    /**
     * Starts true; setTransEnvironment sets it true again when the environment's rail level is
     * above zero, and isReady reports it.
     */
    boolean ready = true;
    /**
     * An empty certificate array means none was received, which is what hasCertificate tests;
     * getLicenseData builds licenseData once.
     */
    byte[] serverCertificate = EMPTY_BYTES, licenseData = null;
    /**
     * License bytes set through storeLicense; null means none, as hasStoredLicense reports.
     */
    byte[] storedLicense = null;
    int connectionState = 0xef;
    private boolean fastPathEnabled = true;
    /**
     * rdpVersion selects the security branch in connect and negotiateProtocol; negotiateSecurity
     * resets authState to 0 before each reconnect.
     */
    int authState = 0, rdpVersion = 0, pduVersion = 0, messageId = 0;
    boolean initialized = true;
    /**
     * connectionStage holds the outcome of negotiateProtocol: 0 means success and 4 failure, and 3
     * is set while the early user authorization result is being read.
     */
    int stateValue, connectionStage;

    /**
     * Client host name written into the license data; getClientHostName replaces a blank value
     * with localhost.
     */
    String clientHostName = "GUANJIA";

    /**
     * defaultPduVersion starts at 5, and only a non-null value passed to setDefaultPduVersion
     * replaces it.
     */
    int serverRdpVersion, defaultPduVersion = 5;

    /**
     * A boxed id kept apart from the int messageId: getMessageId returns this one and
     * getMessageIdCounter returns the int, so the two can differ.
     */
    private Integer messageIdCache = null;
    /**
     * The effective native-user flag; setNativeUser lets it stay true only if the TransEnvironment
     * also reports a native user. It decides whether fast-path orders are collected into a
     * BatchCommand.
     */
    private boolean nativeUser = false;
    /**
     * The outbound side toward the client: commands, pointer changes and close notices all go
     * through it.
     */
    ClientCallbacks transport;

    /**
     * When set, it receives the raw fast-path bytes of each parsed fast-path PDU in
     * handleServerData.
     */
    private NativeConsumer nativeConsumer;

    /**
     * Makes onDisconnected close the session and notify the transport at most once, even if
     * several threads call it.
     */
    private AtomicBoolean disconnected = new AtomicBoolean(false);

    /**
     * Default pointer image shared by all sessions; it is read once when the class loads and shown
     * for every SystemPointerUpdate.
     */
    static BufferedImage cursorImage = null;
    static {
        ByteArrayInputStream cursorInput = new ByteArrayInputStream(
                Base64Utils.decodeBase64("iVBORw0KGgoAAAANSUhEUgAAACAAAAAgCAYAAABzenr0AAAAaklEQVR42u3WMQ7AIAxDUe5/aVcMSFUUCh1iZ/CTmPOLSukYZmZ2Dx0CpBGYlBFYVBF4U0QgYkcgw4zADisCXxgROKmOwI3KiNPQuOq/A7KXcD2lJCAM456CZAg9oPcl5atavgsd/ht/ewBWYVe3yJsDEgAAAABJRU5ErkJggg=="));
        cursorImage = ImageCodec.readImage(cursorInput);
        // The image has already been read by this point; the stream is closed and any close error
        // is ignored.
        IoUtils.closeQuietly((Closeable) cursorInput);
    }

    /**
     * Only the transport is set here; the connection, security handler, caches and channels are
     * all created lazily later.
     */
    public RdpSession(ClientCallbacks transport) {
        this.transport = transport;
    }

    /**
     * Returns true once the handshake finishes and the reader is running; otherwise it throws.
     * Failures found in this method disconnect before throwing, except the missing-credential
     * check. Any other exception type is wrapped in a ZentarioException after a disconnect, while
     * a ZentarioException from a callee passes through unchanged.
     */
    public boolean connect() throws ZentarioException {

        try {
            // The TCP connection is opened, and the client is told that images are coming, before
            // any RDP negotiation starts.
            RdpConnection rdp = getConnection();
            rdp.connect(getHost(), getPort());
            transport.send(new StateCommand("连接成功，正在接收图像。"));
            transport.onConnected();
            // Cookie and security negotiation comes first. The credential check below reads
            // transEnvironment, so it must be set before connect whenever the negotiated
            // rdpVersion is above 0.
            if (negotiateSecurity()) {
                // 非标准 RDP 安全协议时必须指定用户名和密码
                if (getRdpVersion() > 0 && StringUtils2.isAnyBlank(new String[] { transEnvironment.getUserName(), transEnvironment.getPassword() })) {
                    throw new ZentarioException("该会话必须指定用户名和密码");
                }

                // The MCS exchange starts only when negotiateProtocol leaves connectionStage at 0.
                if (negotiateProtocol()) {
                    this.sendElement(new Type101Message(this));

                    // The reply to the MCS Connect-Initial must be read before the Erect Domain and
                    // Attach User requests are sent. The reader thread starts only after both have
                    // gone out.
                    ByteBlock headerIn = rdp.receive();
                    try {
                        // A zero-length reply counts as a failed handshake: the finally block
                        // releases the buffer, and the code after it disconnects and throws.
                        if (headerIn.length > 0) {
                            DisplayUpdate connect = new DisplayUpdate(this);
                            connect.loadFrom(headerIn, this.getRdpLink());
                            this.sendElement(new Type1Message(this));
                            this.sendElement(new Type10Message(this));
                            rdp.startConnecting();
                            // This is the only path that sets connected to true, and it runs after
                            // startConnecting.
                            setConnected(true);
                            return true;
                        }
                    } finally {
                        // The received buffer comes from ByteArrayAllocator and is returned to it
                        // whether parsing succeeds or throws.
                        ByteArrayAllocator.release(headerIn);
                    }
                    disconnect();
                    throw new ZentarioException("会话握手失败");
                } else {

                    // Builds a label for the error text from the negotiated version code: 1 shows
                    // as SSL, 2 as NLA, 8 as NLA ext, and any code without a branch as Unknown.
                    String protocol = "Unknown";
                    if (this.getRdpVersion() == 0) {
                        protocol = "RDP";
                    } else if (this.getRdpVersion() == 1) {
                        protocol = "SSL";
                    } else if (this.getRdpVersion() == 2) {
                        protocol = "NLA";
                    } else if (this.getRdpVersion() == 8) {
                        protocol = "NLA ext";
                    }
                    // The same text is kept in stringQueue before the session is torn down.
                    this.addString(this, "Error protocol: " + protocol + " (" + this.getRdpVersion() + ")");
                    disconnect();
                    throw new ZentarioException("[151]建立连接失败(" + protocol + ")");
                }
            } else {
                disconnect();
                throw new ZentarioException("[151]建立连接失败");
            }

        } catch (Exception e) {
            // Callers only ever see ZentarioException. Other exceptions are wrapped with their
            // cause kept.
            if (e instanceof ZentarioException) {
                throw (ZentarioException) e;
            } else {
                disconnect();
                throw new ZentarioException(e.getMessage(), e);
            }
        }
    }

    /**
     * Makes at most two attempts. Each one sends a ConnectionCookie and decodes the reply: state
     * 2, or any state other than 3, returns true, and state 3 checks the failure code. Codes 2 and
     * 3 reopen the TCP connection and try again; every other code returns false. Example: a first
     * reply with state 3 and code 2 reconnects, and a second reply with state 2 returns true.
     */
    public boolean negotiateSecurity() throws Exception {

        RdpConnection connection = getConnection();
        for (int i = 0; i < 2; i++) {
            // An unusable connection skips the attempt without sending anything.
            if (connection.isUsable()) {

                this.sendElement(new ConnectionCookie(this));
                ByteBlock headerIn = connection.receive();
                try {
                    // An empty reply fails negotiation; the finally block still releases the
                    // buffer.
                    if (headerIn.length <= 0) {
                        return false;
                    }
                    ConnectRequest recv = new ConnectRequest(this);
                    recv.loadFrom(headerIn, getRdpLink());

                    if (recv.getState() == 2) {
                        return true;
                    } else if (recv.getState() == 3) {
                        int failureCode = recv.getAltRecord().getCode();
                        if (failureCode == 1) {
                            return false;
                        } else if (failureCode == 2) {
                            // authState is set back to 0 before the socket is closed and reopened,
                            // so the retry starts from the initial authentication state.
                            this.setAuthState(0);
                            connection.close();
                            connection.connect(getHost(), getPort());
                        } else if (failureCode == 3) {
                            this.setAuthState(0);
                            connection.close();
                            connection.connect(getHost(), getPort());
                        } else if (failureCode == 4) {
                            return false;
                        } else if (failureCode == 5) {
                            return false;
                        } else if (failureCode == 6) {
                            return false;
                        } else {
                            return false;
                        }
                    } else {
                        return true;
                    }
                } finally {
                    ByteArrayAllocator.release(headerIn);
                }
            }

        }
        // Reached when the connection was unusable on both passes, or when both attempts ended in
        // a reconnect.
        return true;

    }

    /**
     * Sets up the security layer chosen by rdpVersion and reports success as connectionStage == 0.
     * Version 0 sets stage 0 at once. For versions 1 and 2 the result depends on the stage that
     * startTls, authenticate or earlier code left. Version 8 also reads the early user
     * authorization result, unless authentication already left stage 4. Any other version changes
     * nothing here.
     */
    public boolean negotiateProtocol() throws Exception {
        try {
            if (this.getRdpVersion() == 0) {
                this.setConnectionStage(0);
                return true;
            }

            if (this.getRdpVersion() == 1) {
                // Version 1 switches the connection to TLS; versions 2 and 8 authenticate through
                // the AuthHandler.
                this.getConnection().startTls();
            } else if (this.getRdpVersion() == 2) {
                this.getAuthHandler().authenticate();
            } else if (this.getRdpVersion() == 8) {
                this.getAuthHandler().authenticate();
                // When authentication has left stage 4, that stage is kept and no result PDU is
                // read.
                if (this.getConnectionStage() != 4) {

                    // Stage 3 marks that the early user authorization result is awaited.
                    this.setConnectionStage(3);
                    ByteBlock headerIn = this.getConnection().receive();
                    try {
                        EarlyUserAuthResult messageIn = new EarlyUserAuthResult(this);
                        // The result is decoded from copyBytes() with a fresh cursor; the pooled
                        // buffer is released afterwards in the finally block.
                        messageIn.decode(headerIn.copyBytes(), newCursor());
                        // Result 0 is success; 5 gets the permission message; any other value is
                        // reported with its number. Both failure cases set stage 4.
                        if (messageIn.getResult() == 0) {
                            this.setConnectionStage(0);
                        } else if (messageIn.getResult() == 5) {
                            this.setConnectionStage(4);
                            this.addString(messageIn, "The user does not have permission to access the server.");
                        } else {
                            this.setConnectionStage(4);
                            this.addString(messageIn, "Unknown error: " + messageIn.getResult());
                        }
                    } finally {
                        ByteArrayAllocator.release(headerIn);
                    }
                }

            }

        } catch (Exception e) {
            // Exceptions from TLS setup or authentication reach connect unchanged.
            throw e;
        }

        if (this.getConnectionStage() == 0) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * Batch for the FastPathOrdersUpdate being handled now; it is non-null only inside
     * handlePacket's order loop, and only for native users.
     */
    private BatchCommand fastPathBatch = null;

    /**
     * Returns false outside the batching window or for non-native users, so false means the
     * command was not batched; inside the window it returns the result of BatchCommand.add.
     */
    public boolean enqueue(Command instruction) {
        return (this.nativeUser && fastPathBatch != null) ? fastPathBatch.add(instruction) : false;
    }

    /**
     * Dispatches one parsed update by its runtime type. Exceptions are logged here and never
     * propagate out of this method.
     */
    public void handlePacket(OutboundPacket buffer) {
        try {

            if (buffer instanceof FastPathOrdersUpdate) {
                FastPathOrdersUpdate fastPdu = (FastPathOrdersUpdate) buffer;
                List blocks = fastPdu.getOrders();
                // The batch is a field, so it only collects commands while this one update's
                // orders are handled. It is cleared at the end, so enqueue returns false
                // outside this window. This relies on one FastPathOrdersUpdate being processed at
                // a time.
                fastPathBatch = this.nativeUser ? new BatchCommand() : null;

                // Orders are handled strictly in the order the PDU lists them, each one through
                // handleBlock.
                for (DrawingOrder block : (List<DrawingOrder>) blocks) {
                    handleBlock(block);
                }
                if (log12.isDebugEnabled())
                    log12.debug("FastPathOrdersUpdate:bytes={}, orders={}, batchSize={}", fastPdu.getByteCount(), blocks.size(),
                            fastPathBatch != null ? fastPathBatch.getDataLen() : 0);
                // fastPathBatch is not null here when nativeUser is true, because it was created
                // under the same flag at the start of this branch; an empty batch is not sent.
                if (this.nativeUser && fastPathBatch.getCommands().size() > 0) {
                    this.addInstruction(fastPathBatch);
                }
                fastPathBatch = null;
            } else if (buffer instanceof PointerPositionUpdate) {
                // Pointer position and synchronize updates need no action and return at once.
                return;
            } else if (buffer instanceof SystemPointerUpdate) {
                // The content of a system pointer update is not used; the default cursor image is
                // shown instead.
                handleSkipUpdate((SystemPointerUpdate) buffer);
            }

            else if (buffer instanceof BitmapDataUpdate) {
                // Bitmap, surface-command and palette updates go straight to the renderer.
                getOrderSender().paintBitmapRects((BitmapDataUpdate) buffer);
            } else if (buffer instanceof ColorPointerUpdate) {
                // Colour pointers and new pointers are both cached in clientMap and shown by
                // handleImageHeader; a new pointer carries its header inside its cursor data.
                handleImageHeader(((ColorPointerUpdate) buffer).getImageHeader());
            } else if (buffer instanceof NewPointerUpdate) {
                handleImageHeader(((NewPointerUpdate) buffer).getCursorData().getHeader());
            } else if (buffer instanceof CachedPointerUpdate) {
                // A cached pointer is looked up by id and index instead of being sent again.
                handleBitmapUpdate((CachedPointerUpdate) buffer);
            }

            else if (buffer instanceof SynchronizeUpdate) {
                return;
            } else if (buffer instanceof SurfaceCommandsUpdate) {
                getOrderSender().onSkippedUpdate((SurfaceCommandsUpdate) buffer);
            } else if (buffer instanceof PaletteUpdate) {
                getOrderSender().paintBitmapRequest((PaletteUpdate) buffer);
            }

            else {
                // Unknown update types are logged by their simple class name and otherwise
                // ignored.
                log12.warn(buffer.getClass().getSimpleName() + " is not handled.");
            }
        } catch (Exception e) {
            log12.error("", e);
        }
    }

    /**
     * Routes one drawing order. The three cache orders fill session caches, and bitmaps and glyphs
     * are also sent to the client. Primary and alternate orders are drawn by the renderer. Any
     * other type is logged and skipped.
     */
    public void handleBlock(DrawingOrder block) {
        if (block instanceof CacheBitmapOrder) {
            CacheBitmapOrder bitmap = (CacheBitmapOrder) block;
            // Stored in serverMap so that a later MemBlt with the same cache id and index finds
            // it.
            handlePaintedBitmap(bitmap);

        } else if (block instanceof CacheGlyphOrder) {
            CacheGlyphOrder entry = (CacheGlyphOrder) block;
            this.handleCacheBitmapOrder(entry);
        } else if (block instanceof CacheColorTableOrder) {
            CacheColorTableOrder entry = (CacheColorTableOrder) block;
            // Colour tables go into bitmapMap, where a MemBlt finds them through its colour table
            // reference.
            this.storeBitmapEntry(entry);
        }

        else if (block instanceof DstBlt) {
            this.getOrderSender().dstBlt((DstBlt) block);
        } else if (block instanceof PatBlt) {
            this.getOrderSender().patBlt((PatBlt) block);
        } else if (block instanceof ScrBlt) {
            this.getOrderSender().scrBlt((ScrBlt) block);
        } else if (block instanceof LineTo) {
            this.getOrderSender().paintGlyphRunStart((LineTo) block);
        } else if (block instanceof OpaqueRect) {
            this.getOrderSender().paintMultiRects((OpaqueRect) block);
        } else if (block instanceof SaveBitmap) {
            this.getOrderSender().paintCacheBitmap((SaveBitmap) block);
        } else if (block instanceof MemBlt) {
            MemBlt pack = (MemBlt) block;
            // Both lookups use the order's cache id and index; a miss gives null, which is passed
            // to memBlt unchanged.
            CacheBitmapOrder bitmap = (CacheBitmapOrder) this.lookupServer(pack);
            CacheColorTableOrder serverEntry = (CacheColorTableOrder) this.lookupBitmap(pack.getColorTableRef());
            this.getOrderSender().memBlt(pack, bitmap, serverEntry);
        } else if (block instanceof Mem3Blt) {
            this.getOrderSender().patBlt((Mem3Blt) block);
        } else if (block instanceof Polyline) {
            this.getOrderSender().paintMultiPolyline((Polyline) block);
        } else if (block instanceof GlyphIndex) {
            this.getOrderSender().paintGlyphOrder((GlyphIndex) block);
        } else if (block instanceof AlternateSecondaryOrder) {
            // Alternate secondary orders are passed whole to the renderer.
            this.getOrderSender().onControlOrder((AlternateSecondaryOrder) block);
        } else {
            log12.warn(block.getClass().getSimpleName() + " is not handled.");
        }
    }

    /**
     * Shows a pointer that handleImageHeader cached earlier. The image argument is null; only the
     * stored origin and flags are passed. If nothing is cached at that id and index, only a
     * warning is logged.
     */
    public void handleBitmapUpdate(CachedPointerUpdate message) {
        ImageHeader bitmap = (ImageHeader) this.lookupClient(message.getValueBlock());
        if (bitmap != null) {
            this.transport.setPointer(null, bitmap.getSubBlock().getOriginX(), bitmap.getSubBlock().getOriginY(), bitmap.getFlags());
            this.getOrderSender().onIgnoredImageHeader(bitmap);
        } else {
            log12.warn("Pointer not found");
        }
    }

    /**
     * Serialises the element through the session's message listener and writes the bytes to the
     * connection in one send.
     */
    public void sendElement(TlvElement packet) throws Exception {
        byte[] output = packet.accept(this.getRdpLink());
        getConnection().send(output);
    }

    /**
     * Parses one received frame and takes ownership of it: the finally block releases the buffer
     * on every path, so callers must not use it afterwards. The low two bits of the first byte
     * decide the kind: 3 is an MCS PDU, 0 a fast-path update, and anything else is only logged.
     */
    public void handleServerData(ByteBlock headerIn) {

        try {
            TlvElement packet = null;
            int idField = headerIn.bytes[0] & 3;

            // 服务器发送的是 MCS PDU
            if (idField == 3) {
                // Frames shorter than 8 bytes have no byte 7 to read, so they are only logged.
                if (headerIn.length >= 8) {
                    // The domain PDU type is in the upper six bits of byte 7. Example: 0x68 is
                    // 104, and shifting it right by two gives 26, which createDomainMcsPdu maps to
                    // Type26Message.
                    int type = byteToInt(headerIn.bytes[7]);
                    int domainType = (type >> 2) & 63;
                    OutboundPacket pdu = createDomainMcsPdu(domainType);
                    // Only TlvElement results can be loaded; anything else is logged and dropped.
                    if (pdu instanceof TlvElement) {
                        packet = (TlvElement) pdu;
                    } else {
                        log12.info("Domain MCS PDU type not handled", headerIn.bytes);
                    }
                } else {
                    log12.info("Server data is not handled. Bytes length < 8.", headerIn.bytes);
                }
            }

            // 头是fastpath服务器数据
            else if (idField == 0) {
                packet = new FastPathUpdate(this);
            } else {
                log12.info("Server data is not handled.", headerIn.bytes);
            }

            if (packet != null) {
                // Loading comes first, so for fast-path data the code below sees a PDU whose
                // fragmentation and payload fields are already decoded.
                packet.loadFrom(headerIn, getRdpLink());
                if (idField == 0 && this.nativeConsumer != null) {
                    FastPathUpdate fastPdu = (FastPathUpdate) packet;
                    // Unfragmented PDUs are passed on as the original bytes, header included.
                    if (fastPdu.getFragmentation() == 0) {
                        // 不需要修补，直接处理它
                        nativeConsumer.onRDPFastPathBytes(new DataSlice(this, headerIn.bytes, 0, headerIn.length));
                    } else {
                        // 需要对数据进行修补
                        // Only the decrypted update data goes on; getDataSize() would count the
                        // header and signature too.
                        int dataSize = fastPdu.getPduData().length - fastPdu.getDataOffset();
                        // +1 为idField字节
                        int patchedSize = dataSize + 1 + (dataSize >= 126 ? 2 : 1);
                        // Example: dataSize 100 gives 102 bytes (id byte, one length byte, data);
                        // dataSize 200 gives 203, with two length bytes. The length placed in the
                        // header is this total, not dataSize.
                        byte[] smallBuffer = encodeShortLength(patchedSize);
                        byte[] buffer = ByteArrayAllocator.get(patchedSize);
                        try {
                            int off = 0;
                            buffer[off++] = 0; // idField
                            buffer[off++] = smallBuffer[0];
                            // The second length byte is copied only when the encoder produced two.
                            if (smallBuffer.length > 1)
                                buffer[off++] = smallBuffer[1];
                            // The payload starts right after the one or two length bytes and is
                            // copied from the PDU data starting at its data offset.
                            System.arraycopy(fastPdu.getPduData(), fastPdu.getDataOffset(), buffer, off, dataSize);
                            nativeConsumer.onRDPFastPathBytes(new DataSlice(this, buffer, 0, patchedSize));
                        } finally {
                            // The patched buffer goes back to the allocator as soon as the
                            // consumer returns, so a consumer that needs these bytes later must
                            // copy them during the call.
                            ByteArrayAllocator.release(buffer);
                        }
                    }
                }
            } else {
                log12.warn("RDPMessageObject is null.");
            }

        } catch (Exception e) {
            log12.error("", e);
        } finally {
            // The received frame is released whether parsing succeeded, failed or was skipped.
            ByteArrayAllocator.release(headerIn);
        }
    }

    /**
     * Maps a domain MCS type from handleServerData to a PDU object: 8, 11, 15 and 26 have their
     * own classes, and any other type yields a RawElement plus a warning, so the result is never
     * null.
     */
    public OutboundPacket createDomainMcsPdu(int domainMcsType) {
        OutboundPacket pdu = null;
        switch (domainMcsType) {
        case 8:
            pdu = new CodePacket(this);
            break;

        case 11:
            pdu = new ConnectConfirm(this);
            break;

        case 15:
            pdu = new ChannelConfirm(this);
            break;
        case 26:
            pdu = new Type26Message(this);
            break;

        default:
            pdu = new RawElement(this);
            log12.warn("Domain MCS PDU type (" + domainMcsType + ") not found in array.");
            break;
        }
        return pdu;
    }

    /**
     * Wraps and sends one payload on a channel. The option decides the prefix: a length header, or
     * a security header with MAC and encryption when its flags require them; with no option the
     * bytes go out as given. The method is synchronized on the session, so it never runs at the
     * same time as decryptOption or another send.
     */
    public synchronized void sendData(byte[] bytes, OptionBase option, int userChannelId) throws Exception {

        byte[] encrypted = EMPTY_BYTES;
        // 获取将成为指定选项前缀的字节
        if (option != null) {

            // The prefixed payload is assembled in a fresh buffer, which is closed after its bytes
            // are taken.
            PacketBuffer os = newOutputBuffer();
            if (option instanceof LengthOption) {
                writeLengthOption(bytes, os, (LengthOption) option);
            } else if (option instanceof PayloadOption) {
                writePayloadOption(bytes, os, (PayloadOption) option);
            } else if (option instanceof ExtendedOption) {
                // An OptionBase of any other subtype writes nothing into the buffer, so the
                // payload sent is empty.
                writeExtendedOption(bytes, os, (ExtendedOption) option);
            }

            encrypted = os.toByteArray();
            os.close();
        }

        else {
            encrypted = bytes;
        }

        // mcs 发送数据请求
        Type25Message mcsObject = new Type25Message(this);
        // The destination is the session's MCS channel id and the source is the channel passed in;
        // control flag 1 and class option 3 are set on every request.
        mcsObject.setDestinationRef(this.getMcsChannelId());
        mcsObject.setSourceRef(userChannelId);
        mcsObject.setControlFlag(1);
        mcsObject.setClassOption(3);
        mcsObject.setData(encrypted);

        sendElement(mcsObject);
    }

    /**
     * A length option writes its serialised header, then the plain payload.
     */
    public void writeLengthOption(byte[] frontBytes, PacketBuffer os, LengthOption option) throws Exception {
        os.write(option.toBytes());
        os.write(frontBytes);
    }

    public void writePayloadOption(byte[] frontBytes, PacketBuffer os, PayloadOption option) throws Exception {

        // 有效载荷选项，密钥交换已发生
        if (isFormatBlocked(option.getFlags(), 8)) {
            // The MAC is computed over the plain bytes and stored in the option before toBytes is
            // called, so the header written next carries the signature; the encrypted payload
            // follows it.
            KeyExchange securityHandler = getSecurityHandler();
            option.setSignature(securityHandler.computeMac(frontBytes));
            os.write(option.toBytes()); // RDP安全头
            os.write(securityHandler.encryptData(frontBytes));
        }
        // 不加密，仅将一个字节数组复制到另一个
        else {
            // Without the flag no header is written at all, only the plain payload; the length
            // option, by contrast, always writes its header.
            os.write(frontBytes);
        }

    }

    public void writeExtendedOption(byte[] frontBytes, PacketBuffer os, ExtendedOption option)
            throws IOException, NoSuchAlgorithmException, InvalidKeyException, NoSuchPaddingException {

        // Same flag test as for the payload option, but here the signature bytes themselves are
        // written, then the ciphertext, then zero padding; the option object only records the
        // signature and the padding count.
        if (isFormatBlocked(option.getFlags(), 8)) {
            KeyExchange securityHandler = getSecurityHandler();
            byte[] content = securityHandler.computeMac(frontBytes);
            option.setSignature(content);
            os.write(content);
            byte[] encrypted = securityHandler.encryptData(frontBytes);
            os.write(encrypted);

            // Padding brings the ciphertext up to the next multiple of 8. Example: 20 bytes gives
            // rounds 2, raised to 3, so 24 - 20 = 4 zero bytes are added.
            int rounds = (encrypted.length) / 8;
            if (rounds > 0)
                rounds += 1;
            byte[] paddingBytes = new byte[(rounds * 8) - encrypted.length];
            for (int i = 0; i < paddingBytes.length; i++) {
                paddingBytes[i] = (byte) 0x00;
            }

            // decryptOption later subtracts this count from the message length before it decrypts.
            option.setPadding(paddingBytes.length);
            os.write(paddingBytes);

        }

        else {
            os.write(frontBytes);
        }

    }

    /**
     * Reverses sendData's wrapping on received data. A length option passes the bytes through;
     * payload and extended options decrypt only when the same flags test as in sending passes; a
     * null option always decrypts with the session's key exchange. It holds the same session lock
     * as sendData.
     */
    public synchronized byte[] decryptOption(byte[] message, OptionBase options) throws NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeyException {
        byte[] bytes = EMPTY_BYTES;

        if (options != null) {
            if (options instanceof LengthOption) {
                bytes = passThroughOption(message, (LengthOption) options);
            }
            else if (options instanceof PayloadOption) {
                bytes = decryptPayload(message, (PayloadOption) options);
            }
            else if (options instanceof ExtendedOption) {
                // The trailing padding is cut off first. Example: a 24-byte message with padding 4
                // decrypts only its first 20 bytes.
                bytes = decryptExtended(subBytes(message, 0, message.length - ((ExtendedOption) options).getPadding()), (ExtendedOption) options);
            }
        }

        else {
            // 使用密钥交换组件解密接收到的内容
            KeyExchange securityHandler = getSecurityHandler();
            bytes = securityHandler.decryptData(message);
        }

        return bytes;
    }

    /**
     * Returns the same array it was given.
     */
    public byte[] passThroughOption(byte[] bytes, LengthOption options) {
        return bytes;
    }

    public byte[] decryptPayload(byte[] content, PayloadOption options) throws NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeyException {

        byte[] decrypted = null;
        // Unencrypted payloads are returned as the same array.
        if (isFormatBlocked(options.getFlags(), 8)) {
            KeyExchange securityHandler = getSecurityHandler();
            decrypted = securityHandler.decryptData(content);
        }
        // 如果密钥交换尚未发生，请勿解密
        else {
            decrypted = content;
        }

        return decrypted;

    }

    public byte[] decryptExtended(byte[] content, ExtendedOption options) throws NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeyException {
        byte[] bytes = null;
        if (isFormatBlocked(options.getFlags(), 8)) {
            KeyExchange securityHandler = getSecurityHandler();
            bytes = securityHandler.decryptData(content);
        }

        else {
            bytes = content;
        }

        return bytes;

    }

    /**
     * Option for channel id 0.
     */
    public OptionBase defaultOption() {
        return createOption(0);
    }

    /**
     * Picks the header type from the key exchange's key size. A size of 0 gives a length option;
     * otherwise the tests for 1, 2 and 8 come before the test for 16, so a value that passes both
     * kinds gets a payload option. A value that passes none is logged and falls back to a length
     * option.
     */
    public OptionBase createOption(int requestingChannelId) {
        OptionBase option = null;
        int requirement = getSecurityHandler().getKeySize();

        if (requirement == 0) {
            option = new LengthOption(this, requestingChannelId);
        }

        else if (isFormatBlocked(requirement, 1)
                || isFormatBlocked(requirement, 2)
                || isFormatBlocked(requirement, 8)) {
            option = new PayloadOption(this, requestingChannelId);
        }
        else if (isFormatBlocked(requirement, 16)) {
            option = new ExtendedOption(this, requestingChannelId);
        }

        if (option == null) {
            log12.warn("Unknown encryption method (" + requirement + ").");
            option = new LengthOption(this, requestingChannelId);
        }

        return option;
    }

    /**
     * Clears every cached drawing order object, starts a new bounds rectangle and sets the current
     * type back to 1.
     */
    public void reset() {
        this.getOrderCache().clear();
        this.addCurrentOrder(new Rectangle2());
        this.setOrderType(1);
    }

    /**
     * Returns the cached order object for the current type and creates it on first use. The same
     * instance comes back each time, so fields left by an earlier order of that type are still
     * set. An unknown type gives null and is not cached, so each later call for it warns again.
     */
    public ResidualBlock getDrawingOrderCache() {
        ResidualBlock orderDetails = null;

        int orderType = this.getDrawingOrderType();
        ConcurrentHashMap<Integer, ResidualBlock> store = getOrderCache();
        orderDetails = store.get(orderType);

        // 创建一个绘图命令并将其保存到缓存中
        if (orderDetails == null) {
            orderDetails = createDrawingOrder(orderType);
            if (orderDetails != null)
                store.put(orderType, orderDetails);
            else
                log12.warn("Primary Drawing Order type(" + orderType + ") is not found.");
        }

        return orderDetails;
    }

    /**
     * Maps a primary order type number to a new order object. Numbers without a case, such as 3 to
     * 6, 12, 23, or anything above 27, return null.
     */
    public ResidualBlock createDrawingOrder(int orderType) {
        ResidualBlock orderDetails = null;

        switch (orderType) {

        case 0:
            orderDetails = new DstBlt(this);
            break;
        case 1:
            orderDetails = new PatBlt(this);
            break;
        case 2:
            orderDetails = new ScrBlt(this);
            break;
        case 7:
            orderDetails = new DrawNineGrid(this);
            break;
        case 8:
            orderDetails = new MultiDrawNineGrid(this);
            break;
        case 9:
            orderDetails = new LineTo(this);
            break;
        case 10:
            orderDetails = new OpaqueRect(this);
            break;
        case 11:
            orderDetails = new SaveBitmap(this);
            break;
        case 13:
            orderDetails = new MemBlt(this);
            break;
        case 14:
            orderDetails = new Mem3Blt(this);
            break;
        case 15:
            orderDetails = new MultiDstBlt(this);
            break;
        case 16:
            orderDetails = new MultiPatBlt(this);
            break;
        case 17:
            orderDetails = new MultiScrBlt(this);
            break;
        case 18:
            orderDetails = new MultiOpaqueRect(this);
            break;
        case 19:
            orderDetails = new FastIndex(this);
            break;
        case 20:
            orderDetails = new PolygonSc(this);
            break;
        case 21:
            orderDetails = new PolygonCb(this);
            break;
        case 22:
            orderDetails = new Polyline(this);
            break;
        case 24:
            orderDetails = new FastGlyph(this);
            break;
        case 25:
            orderDetails = new EllipseSc(this);
            break;
        case 26:
            orderDetails = new EllipseCb(this);
            break;
        case 27:
            orderDetails = new GlyphIndex(this);
            break;

        default:
            break;
        }
        return orderDetails;

    }

    /**
     * Tells the client the session closed with this message, then closes the session. The
     * disconnected flag is not set, so a later onDisconnected still runs its own close and notice.
     */
    public void sendMessage(String message) {
        transport.onClosed(true, message);
        this.closeSession();
    }

    public void sendClipboardMessage(int code, String message) {
        // MessageCommand.truncate shortens the message before it reaches the client.
        transport.send(new MessageCommand(MessageCommand.truncate(message)));
    }

    /**
     * Routes a raw channel chunk by message type: 5 to the clipboard channel, 6 to the channel
     * getAudioChannel returns, 8 to the one getRemoteAppChannel returns. Other types, and chunks
     * for a channel that is absent, are dropped.
     */
    public void dispatchRaw(RawMessage raw) throws Exception {
        switch (raw.getMessageType()) {
        case 5:
            if (getClipboardChannel() != null)
                getClipboardChannel().onChunk(raw.getLength(), raw.getFlags(), raw.getPayload());
            break;
        case 6:
            if (getAudioChannel() != null)
                getAudioChannel().onChunk(raw.getLength(), raw.getFlags(), raw.getPayload());
            break;
        case 8:
            if (getRemoteAppChannel() != null)
                getRemoteAppChannel().onChunk(raw.getLength(), raw.getFlags(), raw.getPayload());
            break;
        }
    }

    /**
     * Asks the server to redraw one rectangle by sending a refresh PDU with a single area through
     * the IO channel.
     */
    public void sendRectangle(int left, int top, int right, int bottom) throws Exception {
        RefreshRectPdu io = new RefreshRectPdu(this);
        io.setAreaCount(1);
        io.setLeft(left);
        io.setTop(top);
        io.setRight(right);
        io.setBottom(bottom);

        IoChannel channel = getIoChannel();
        channel.dispatch(io, channel, null);
    }

    /**
     * Sends text to the server clipboard through the first format whose MIME type is text. Bare
     * line feeds become CR LF first, and null is sent as empty text. With no such format, or no
     * clipboard channel, nothing is sent; errors are only logged.
     */
    public void pushClipboardText(String message) {
        try {
            LinkedList<ClipboardFormat> list = this.getTextClipboard();
            for (ClipboardFormat format : list) {
                if ("text".equals(format.getMimeType())) {

                    String data = message;
                    if (data == null)
                        data = "";
                    // 把单独的 \n 转换成 \r\n
                    StringBuilder raw_xn = new StringBuilder("");
                    if (data.length() > 0) {
                        // The first character is handled on its own because it has no predecessor.
                        // Example: a, LF, b, CR, LF, c becomes a, CR, LF, b, CR, LF, c; the
                        // existing CR LF stays as it is.
                        char cprv = data.charAt(0);
                        if (cprv == '\n')
                            raw_xn.append('\r');
                        raw_xn.append(cprv);
                        for (int i = 1; i < data.length(); i++) {
                            char c = data.charAt(i);
                            if (c == '\n' && cprv != '\r') { raw_xn.append('\r'); }
                            raw_xn.append(c);
                            cprv = c;
                        }
                    }
                    String strData = raw_xn.toString();
                    StringSelection selection = new StringSelection(strData);

                    FormatData message2 = new FormatData(this);
                    message2.setFormatId(format.getFormatId());
                    message2.setData(format.encode(selection));
                    message2.setMimeType(format.getMimeType());
                    // The channel is not null here: without one, getTextClipboard returns an empty
                    // list and the loop never runs.
                    getClipboardChannel().notifyFileReady(message2);
                    break;
                }
            }
        } catch (Exception e) {
            log12.error("failed to send clipboard", e);
        }
    }

    /**
     * Text the server put on its clipboard goes to the client.
     */
    public void setClipboardContent(int formatId, String text) {
        // ClipboardCommand.truncate shortens the text, and it is sent to the client whatever the
        // format id.
        this.addInstruction(new ClipboardCommand(ClipboardCommand.truncate(text)));
    }

    /**
     * Clipboard text with its terminator: two zero bytes for Unicode text (13), one otherwise.
     */
    public byte[] encodeWithFormat(byte[] text, int format) {
        // The extra bytes stay zero from array creation. Example: 6 bytes of Unicode text become 8
        // bytes, and 6 bytes of other text become 7.
        byte[] data = new byte[text.length + (format == UNICODE_FORMAT ? 2 : 1)];
        System.arraycopy(text, 0, data, 0, text.length);
        return data;
    }

    /**
     * Sends a suppress-output PDU: true allows display updates for the given rectangle, while
     * false turns them off and leaves the coordinates unset.
     */
    public void sendPosition(boolean mouseDown, int left, int top, int right, int bottom) throws Exception {
        SuppressOutputPdu io = new SuppressOutputPdu(this);
        io.setAllowDisplayUpdates(mouseDown ? 1 : 0);
        if (mouseDown) {
            io.setLeft(left);
            io.setTop(top);
            io.setRight(right);
            io.setBottom(bottom);
        }
        IoChannel channel = getIoChannel();
        channel.dispatch(io, channel, null);
    }

    public void disconnect() {
        // Closes without telling the client; disconnect(String) also sends a notice.
        this.closeSession();
    }

    /** Ends the session from this side and tells the client why. */
    public void disconnect(String reason) {
        this.sendMessage(reason);
    }

    /**
     * The atomic flag lets only the first call close the session and send the notice; a non-blank
     * reason is added after a full-width colon.
     */
    public void onDisconnected(String reason) {
        if (this.disconnected.compareAndSet(false, true)) {
            this.closeSession();
            String msg = "服务器中断或注销了会话";
            if (!StringUtils2.isBlank(reason))
                msg += "：" + reason;
            this.transport.onClosed(true, msg);

        }
    }

    /**
     * Steps run in this order: the socket is marked disconnected, listeners are notified on
     * another thread, every channel is reset, senders are stopped, and threads waiting on this
     * session are woken. If no connection exists yet, getConnection creates one first.
     */
    private void closeSession() {

        // 主动关闭TCP socket连接，否则服务端可能一直等待会话发送过来的数据，直到会话超时为止
        this.getConnection().setConnected(false);

        // 异步通知会话结束，以防止死锁
        TaskScheduler.getInstance().submit(() -> {
            // Runs on a TaskScheduler thread, so listeners may still be running after closeSession
            // returns.
            for (Lifecycle lifecycle : this.getSessionListeners()) {
                lifecycle.onSessionClosed();
            }
        });

        // 关闭通道
        for (BaseHandler channel : this.getChannels().values()) {
            // Channels are reset on the calling thread, unlike the listener notice above.
            channel.reset();
        }

        // 不要再等待发送
        this.clearPendingRequests();

        synchronized (this) {
            // Wakes any thread blocked in wait() on this session once the senders have been
            // stopped.
            notifyAll();
        }
    }

    public void clearPendingRequests() {
        // Each sender is told to stop; the list itself is kept.
        for (BaseSender listener : this.getListeners()) {
            listener.setRunning(false);
        }
    }

    /**
     * Stores the bitmap order in serverMap. When the order carries bitmap data, it also sends the
     * client a cache command with id 0 and the order's cache id, index and data. acquire is called
     * on the data before the command takes it.
     */
    public void handlePaintedBitmap(CacheBitmapOrder o) {

        this.storeEntry(this.getServerMap(), o);

        BitmapData data = o.getBitmap();
        if (data != null) {
            data.acquire();
            BitmapCacheCommand cache = new BitmapCacheCommand(0, o.getCacheId(), o.getCacheIndex(), data.getDataLength(), data);
            // Sent straight to the transport, not through the fast-path batch.
            this.transport.send(cache);
        }

    }

    public Bounds lookupServer(Bounds bitmapDetails) {
        return this.findEntry(this.getServerMap(), bitmapDetails);
    }

    /** A Mem3Blt's source bitmap, from the same bitmap cache as a MemBlt's. */
    public Bounds lookupBrush(Bounds b) {
        return lookupServer(b);
    }

    /**
     * Stores the pointer header in clientMap so a later cached pointer update can find it, then
     * builds an ARGB image and copies the header's colour table into it as pixels. The table must
     * hold no more than width times height values.
     */
    public void handleImageHeader(ImageHeader b) {

        this.storeEntry(this.getClientMap(), b);

        int width = b.getWidth2(), height = b.getHeight2();
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);

        DataBuffer dest = image.getRaster().getDataBuffer();
        int pixels[] = ((DataBufferInt) dest).getData();

        // The table is copied into the pixel array as one block starting at the top-left pixel; a
        // shorter table leaves the remaining pixels at zero, which in ARGB is fully transparent.
        System.arraycopy(b.getColorTable(), 0, pixels, 0, b.getColorTable().length);
        this.transport.setPointer(image, b.getSubBlock().getOriginX(), b.getSubBlock().getOriginY(), b.getFlags());

    }

    public void handleSkipUpdate(SystemPointerUpdate pointer) {
        // The shared default image is passed with the fixed values 10, 10 and 10 for origin and
        // flags, whatever the update held.
        this.transport.setPointer(cursorImage, 10, 10, 10);
    }

    public Bounds lookupClient(Bounds b) {
        return this.findEntry(this.getClientMap(), b);
    }

    /**
     * Flattens all glyph entries from every cache id in primaryMap into one list, skipping null
     * inner maps, and encodes them as a single raster command.
     */
    public RasterCommand buildRasterCommand() {

        OutputWriter od = new OutputWriter(2, 0);
        Map<Integer, Map<Integer, Bounds>> dict = this.getPrimaryMap();
        List<Map<Integer, Bounds>> sets = new ArrayList<>();
        sets.addAll(dict.values());
        List list = new ArrayList<>();
        for (Map<Integer, Bounds> hashtable : sets) {
            if (hashtable != null) {
                list.addAll(hashtable.values());
            }
        }
        return ImageEncoder.encodeList(list);
    }

    /**
     * Caches each glyph in primaryMap and sends the client one record: a glyph count as a short;
     * then for each glyph its cache id, index, position, size, data length and data; then one key
     * per glyph as a short. Each glyph's descriptor is added as a sub-command in the same order.
     */
    public void handleCacheBitmapOrder(CacheGlyphOrder entry) {
        List tiles = entry.getGlyphs();
        OutputWriter o = new OutputWriter(2, 0);
        o.writeShort(tiles.size());

        Map<Integer, Map<Integer, Bounds>> dict = this.getPrimaryMap();
        for (GlyphEntry be : (List<GlyphEntry>) tiles) {
            this.storeEntry(dict, be);
            o.write(be.getCacheId());
            o.writeShort(be.getCacheIndex());
            o.writeShort(be.getX());
            o.writeShort(be.getY());
            o.writeShort(be.getWidth());
            o.writeShort(be.getHeight());
            o.writeInt(be.getData().length);
            o.write(be.getData());
            o.addSubCommand(be.getDescriptor());
        }

        List entries = o.getSubCommands();
        char[] cacheKeys = entry.getCacheKeys();
        // A glyph without its own key reuses the previous one. Example: three glyphs with keys {a,
        // b} send a, b, b; with no keys at all, every glyph gets 0.
        char key = (char) 0;
        for (int i = 0; i < tiles.size(); i++) {
            // use client side pre-calculated cache keys
            if (cacheKeys != null && cacheKeys.length > i) {
                key = cacheKeys[i];
            }

            // The key is written into the record and also set on the matching sub-command, which
            // relies on sub-commands being in glyph order.
            o.writeShort(key);
            ((CachedFont) entries.get(i)).setCharacter(key);
        }

        this.transport.send(o);
    }

    public Bounds lookupCache(Bounds b) {
        return this.findEntry(this.getPrimaryMap(), b);
    }

    public void cacheExtendedInfo(ExtendedInfo b) {
        this.storeEntry(this.getSecondaryMap(), b);
    }

    public Bounds getExtendedInfo(Bounds b) {
        return this.findEntry(this.getSecondaryMap(), b);
    }

    /**
     * Adds the entry under its cache id and index, creating the inner map on first use; an entry
     * already at that index is replaced.
     */
    public void storeEntry(Map<Integer, Map<Integer, Bounds>> dict, Bounds b) {
        Integer zn = b.getCacheId();

        Map<Integer, Bounds> r = dict.get(zn);
        if (r == null) {
            r = new HashMap<Integer, Bounds>();
            dict.put(zn, r);
        }
        r.put(b.getCacheIndex(), b);
    }

    /**
     * Looks up by the probe's cache id and index and returns null on a miss. An unknown cache id
     * leaves an empty inner map behind in the cache.
     */
    public Bounds findEntry(Map<Integer, Map<Integer, Bounds>> dict, Bounds b) {
        Integer zn = b.getCacheId();

        Map<Integer, Bounds> r = dict.get(zn);
        if (r == null) {
            r = new HashMap<Integer, Bounds>();
            dict.put(zn, r);
        }
        return r.get(b.getCacheIndex());
    }

    /**
     * Unlike findEntry, this lookup adds nothing to serverMap on a miss; the stored entry is cast
     * to CacheBitmapOrder.
     */
    public CacheBitmapOrder getServerEntry(int key, int secondaryKey) {
        CacheBitmapOrder cte = null;
        Map<Integer, Map<Integer, Bounds>> dict = this.getServerMap();
        Map<Integer, Bounds> r = dict.get(key);
        if (r != null) {
            cte = (CacheBitmapOrder) r.get(secondaryKey);
        }

        return cte;
    }

    public void storeBitmapEntry(Bounds entry) {
        // Colour tables live in bitmapMap, the same cache that lookupBitmap and lookupPattern
        // read.
        this.storeEntry(this.getBitmapMap(), entry);
    }

    public Bounds lookupBitmap(Bounds b) {
        return this.findEntry(this.getBitmapMap(), b);
    }

    /** A Mem3Blt's colour table, from the same cache as a MemBlt's. */
    public Bounds lookupPattern(Bounds b) {
        return lookupBitmap(b);
    }

    /**
     * @return 当接收到证书时为true
     */
    public boolean hasCertificate() {
        // An empty array, the initial value, counts as no certificate.
        return this.getCertificate().length != 0;
    }

    public byte[] getCertificate() {
        return serverCertificate;
    }

    /**
     * A non-empty certificate is validated against the host before it is stored; with a blank host
     * or an empty certificate it is stored without validation. If validation throws, the old
     * certificate is kept.
     */
    public void setCertificate(byte[] serverCertificate) throws IOException {
        String clipHost = this.getHost();
        if (!this.isBlank(clipHost) && serverCertificate.length > 0) {
            ColorDepthValidator.validate(clipHost, serverCertificate);
        }
        this.serverCertificate = serverCertificate;
    }

    /**
     * Built on the first call and cached: a four-byte encoding of 2 from intToBytesQuad, then the
     * client host name in ASCII, padded by padBytes to 16. Later host name changes do not alter
     * the cached bytes.
     */
    public byte[] getLicenseData() throws IOException {

        if (this.licenseData == null) {
            int cmdOfs = 2;
            PacketBuffer buff = newOutputBuffer();
            buff.write(intToBytesQuad(cmdOfs, true));
            buff.write(padBytes(getClientHostName().getBytes(StandardCharsets.US_ASCII), 16));

            this.licenseData = buff.toByteArray();
            buff.close();
        }
        return this.licenseData;

    }

    public boolean hasStoredLicense() {
        return storedLicense != null;
    }

    public byte[] getStoredLicense() {
        return storedLicense;
    }

    public void storeLicense(byte[] license) {
        this.storedLicense = license;
    }

    /**
     * A blank name is replaced by localhost and written back into the field, so later calls return
     * localhost directly.
     */
    public String getClientHostName() {
        String clientHostName = this.clientHostName;
        if (this.isBlank(this.clientHostName)) {
            clientHostName = "localhost";
        }
        this.clientHostName = (clientHostName);
        return this.clientHostName;
    }

    public void setHostName(String hostname) {
        this.clientHostName = hostname;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username.trim();
        int i = this.username.indexOf("\\");
        if (i != -1) {
            this.setDomain(this.username.substring(0, i));
            this.username = this.username.substring(i + 1);
        }
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public int getSessionId() {
        return sessionId;
    }

    public void setSessionId(int sessionId) {
        this.sessionId = sessionId;
    }

    public String getShell() {
        return shell;
    }

    public void setShell(String shell) {
        this.shell = shell;
    }

    public String getWorkingDir() {
        return workingDir;
    }

    public void setWorkingDir(String workingDir) {
        this.workingDir = workingDir;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        // Null becomes an empty string, so this setter never leaves the domain null.
        this.domain = domain;
        if (this.domain == null)
            this.domain = "";
    }

    public String getRdpSecurityMode() {
        return rdpSecurityMode;
    }

    public void setRdpSecurityMode(String rdpSecurityMode) {
        this.rdpSecurityMode = rdpSecurityMode;
    }

    public String getColorDepth() {
        return colorDepth;
    }

    public void setColorDepth(String colorDepth) {
        // Null is stored as an empty string.
        if (colorDepth == null)
            colorDepth = "";
        this.colorDepth = colorDepth;
    }

    public String getKeyboardLayout() {
        return keyboardLayout;
    }

    public void setKeyboardLayout(String keyboardLayout) {
        this.keyboardLayout = keyboardLayout;
    }

    public int getKeyboardLayoutId() {
        return keyboardLayoutId;
    }

    public void setKeyboardLayoutId(int keyboardLayoutId) {
        this.keyboardLayoutId = keyboardLayoutId;
    }

    public int getConnectionFlags() {
        return connectionFlags;
    }

    public int getFastMode() {
        return fastMode;
    }

    public int getKeyboardType() {
        return keyboardType;
    }

    public int getDesktopDepth() {
        return desktopDepth;
    }

    public void setDesktopDepth(int desktopDepth) {
        this.desktopDepth = desktopDepth;
    }

    public int getDesktopWidth() {
        return desktopWidth;
    }

    public void setDesktopWidth(int desktopWidth) {
        this.desktopWidth = desktopWidth;
    }

    public int getDesktopHeight() {
        return desktopHeight;
    }

    public void setDesktopHeight(int desktopHeight) {
        this.desktopHeight = desktopHeight;
    }

    public int getCompressionLevel() {
        return compressionLevel;
    }

    public void setCompressionLevel(int compressionLevel) {
        this.compressionLevel = compressionLevel;
    }

    public int getRailMode() {
        return railMode;
    }

    public void setRailMode(int railMode) {
        this.railMode = railMode;
    }

    public int getRailState() {
        return railState;
    }

    public void setRailState(int railState) {
        this.railState = railState;
    }

    public String getClipboardText() {
        return clipboardText;
    }

    public void setClipboardText(String clipboardText) {
        this.clipboardText = clipboardText;
    }

    public String getClipboardFormat() {
        return clipboardFormat;
    }

    public void setClipboardFormat(String clipboardFormat) {
        this.clipboardFormat = clipboardFormat;
    }

    public boolean isNativeUser() {
        // Reads the flag from transEnvironment, not from the nativeUser field, so the environment
        // must be set first.
        return transEnvironment.getNativeUserAsBool();
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public int getSecurityLevel() {
        return securityLevel;
    }

    public void setSecurityLevel(int securityLevel) {
        this.securityLevel = securityLevel;
    }

    public RdpMessageListener getRdpLink() {
        // Created once on first access and reused for all serialising and parsing.
        if (rdpLink == null)
            rdpLink = new RdpMessageListener(this);
        return rdpLink;
    }

    public RdpConnection getConnection() {
        // Created on first access, taking the password, session id, shell and working directory
        // from the fields as they are at that moment.
        if (connection == null) {
            connection = new RdpConnection(this);
            connection.setProxy(password, sessionId, shell, workingDir);
        }
        return connection;
    }

    public void addObject(Object obj) {
        this.getObjectList().add(obj);
    }

    public Object findObject(Class<?> clazz) {
        // Returns the first stored object that is an instance of the class, or null.
        Object opt = null;
        for (Object obj : this.getObjectList()) {
            if (clazz.isInstance(obj)) {
                opt = obj;
                break;
            }
        }
        return opt;
    }

    public ArrayList<Object> getObjectList() {
        if (this.objectList == null) {
            this.objectList = new ArrayList<Object>();
        }
        return objectList;
    }

    public BaseHandler getChannel(int channelId) {
        return this.getChannels().get(channelId);
    }

    public IoChannel getIoChannel() {
        // If no match is found the field stays null, so the next call scans again.
        if (this.ioChannel == null) {
            for (BaseHandler st : this.getChannels().values()) {
                if (st instanceof IoChannel) {
                    ioChannel = (IoChannel) st;
                    break;
                }
            }
        }
        return ioChannel;
    }

    public UserHandler getUserHandler() {
        if (this.userHandler == null) {
            // There is no break here, so when several handlers match, the last one in the map's
            // iteration order is kept; the clipboard and rail lookups below work the same way.
            for (BaseHandler st : this.getChannels().values()) {
                if (st instanceof UserHandler) {
                    userHandler = (UserHandler) st;
                }
            }
        }
        return userHandler;
    }

    public ClipboardRedirectChannel getClipboardChannel() {
        if (this.clipboardChannel == null) {
            for (BaseHandler st : this.getChannels().values()) {
                if (st instanceof ClipboardRedirectChannel) {
                    clipboardChannel = (ClipboardRedirectChannel) st;
                }
            }
        }
        return clipboardChannel;
    }

    public RailChannel getAudioChannel() {
        if (this.railChannel == null) {
            for (BaseHandler st : this.getChannels().values()) {
                if (st instanceof RailChannel) {
                    railChannel = (RailChannel) st;
                }
            }
        }
        return railChannel;
    }

    public RdpdrChannel getRemoteAppChannel() {
        if (this.rdpdrChannel == null) {
            for (BaseHandler st : this.getChannels().values()) {
                if (st instanceof RdpdrChannel) {
                    rdpdrChannel = (RdpdrChannel) st;
                    // This lookup stops at the first match.
                    break;
                }
            }
        }
        return rdpdrChannel;
    }

    public HashMap<Integer, BaseHandler> getChannels() {
        if (channels == null) {
            channels = new HashMap<Integer, BaseHandler>();
        }
        return channels;
    }

    public LinkedList<BaseHandler> getChannelList() {
        if (channelList == null) {
            channelList = new LinkedList<BaseHandler>();
        }
        return channelList;
    }

    public KeyExchange getSecurityHandler() {
        if (securityHandler == null) {
            securityHandler = new KeyExchange(this);
        }
        return securityHandler;
    }

    public NtlmV2Response getCryptoHandler() {
        if (cryptoHandler == null) {
            cryptoHandler = new NtlmV2Response(this);
        }
        return cryptoHandler;
    }

    public int getMcsChannelId() {
        return mcsChannelId;
    }

    public void setMcsChannelId(int mcsChannelId) {
        this.mcsChannelId = mcsChannelId;
    }

    public ConcurrentHashMap<Integer, ResidualBlock> getOrderCache() {
        if (orderCache == null)
            orderCache = new ConcurrentHashMap<>();
        return orderCache;
    }

    public Map<Integer, Map<Integer, Bounds>> getServerMap() {
        if (serverMap == null)
            serverMap = new HashMap<Integer, Map<Integer, Bounds>>();
        return serverMap;
    }

    public Map<Integer, Map<Integer, Bounds>> getClientMap() {
        if (clientMap == null)
            clientMap = new HashMap<Integer, Map<Integer, Bounds>>();
        return clientMap;
    }

    public Map<Integer, Map<Integer, Bounds>> getPrimaryMap() {
        if (primaryMap == null)
            primaryMap = new HashMap<Integer, Map<Integer, Bounds>>();
        return primaryMap;
    }

    public Map<Integer, Map<Integer, Bounds>> getSecondaryMap() {
        if (secondaryMap == null)
            secondaryMap = new HashMap<Integer, Map<Integer, Bounds>>();
        return secondaryMap;
    }

    public Map<Integer, Map<Integer, Bounds>> getBitmapMap() {
        if (bitmapMap == null)
            bitmapMap = new HashMap<Integer, Map<Integer, Bounds>>();
        return bitmapMap;
    }

    public int getDrawingOrderType() {
        return drawingOrderType;
    }

    public void setOrderType(int orderType) {
        this.drawingOrderType = orderType;
    }

    public Rectangle2 getCurrentOrder() {
        if (currentOrder == null) {
            currentOrder = new Rectangle2();
        }
        return currentOrder;
    }

    public void addCurrentOrder(Rectangle2 currentOrder) {
        this.currentOrder = currentOrder;
    }

    public BitmapRenderer getOrderSender() {
        if (this.orderSender == null) {
            orderSender = new BitmapRenderer(this, this.transport);
            // Registered as a lifecycle listener so that it is notified when the session closes.
            addLifecycle(orderSender);
        }
        return orderSender;
    }

    public void addLifecycle(Lifecycle lifecycle) {
        // addIfAbsent keeps a listener from being added twice.
        this.getSessionListeners().addIfAbsent(lifecycle);
    }

    public CopyOnWriteArrayList<Lifecycle> getSessionListeners() {
        if (sessionListeners == null)
            sessionListeners = new CopyOnWriteArrayList<Lifecycle>();
        return this.sessionListeners;
    }

    public void addString(Object key, String value) {
        this.getStringQueue().add(value);
    }

    public CopyOnWriteArrayList<String> getStringQueue() {
        if (stringQueue == null)
            stringQueue = new CopyOnWriteArrayList<String>();
        return this.stringQueue;
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public LinkedList<ClipboardFormat> getTextClipboard() {
        LinkedList<ClipboardFormat> formats = null;
        ClipboardRedirectChannel channel = this.getClipboardChannel();
        if (channel != null) {
            formats = channel.getEntries();
        } else {
            // Without a clipboard channel a new empty list is returned.
            formats = new LinkedList<ClipboardFormat>();
        }
        return formats;
    }

    public CopyOnWriteArrayList<BaseSender> getListeners() {
        if (this.listeners == null)
            listeners = new CopyOnWriteArrayList<>();
        return this.listeners;
    }

    public LinkedList<Integer> getDefaultKeys() {
        if (this.defaultKeys == null) {
            defaultKeys = new LinkedList<>();
            for (int i = 0; i < DEFAULT_TAGS.length; i++) {
                defaultKeys.add(Integer.valueOf(DEFAULT_TAGS[i]));
            }
        }
        return this.defaultKeys;
    }

    public boolean isReady() {
        return this.ready;
    }

    public int getConnectionState() {
        return connectionState;
    }

    public void setConnectionState(int connectionState) {
        this.connectionState = connectionState;
    }

    public int getAuthState() {
        return authState;
    }

    public void setAuthState(int authState) {
        this.authState = authState;
    }

    public int getRdpVersion() {
        return this.rdpVersion;
    }

    public void setRdpVersion(int rdpVersion) {
        this.rdpVersion = rdpVersion;
    }

    public int getPduVersion() {
        return this.pduVersion;
    }

    public void setPduVersion(int pduVersion) {
        this.pduVersion = pduVersion;
    }

    public int getMessageIdCounter() {
        return messageId;
    }

    public void setMessageId(int messageId) {
        this.messageId = messageId;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void setInitialized(boolean ready) {
        this.initialized = ready;
    }

    public int getStateValue() {
        return stateValue;
    }

    public void setStateValue(int connectionState) {
        this.stateValue = connectionState;
    }

    public CopyOnWriteArrayList<String> getStringsA() {
        if (this.stringsA == null)
            stringsA = new CopyOnWriteArrayList<String>();
        return stringsA;
    }

    public CopyOnWriteArrayList<String> getStringsB() {
        if (this.stringsB == null)
            stringsB = new CopyOnWriteArrayList<String>();
        return stringsB;
    }

    public int getConnectionStage() {
        return connectionStage;
    }

    public void setConnectionStage(int connectionStage) {
        this.connectionStage = connectionStage;
    }

    public AuthHandler getAuthHandler() throws Exception {
        if (this.authHandler == null) {
            this.authHandler = new AuthHandler(this);
        }
        return this.authHandler;
    }

    public int getServerRdpVersion() {
        return this.serverRdpVersion;
    }

    public void setServerRdpVersion(int version) {
        this.serverRdpVersion = version;
        // Example: version 0x80004 is logged as 0x00080004, because the fixed prefix supplies the
        // leading zeros.
        log12.info("Server RDP version is 0x000" + Integer.toHexString(version));
        // The client also receives a ServerInfoCommand with the version under rdp_version.
        ServerInfoCommand instruction = new ServerInfoCommand();
        instruction.getProperties().put("rdp_version", version);
        this.addInstruction(instruction);
    }

    public int getDefaultPduVersion() {
        return this.defaultPduVersion;
    }

    public void setDefaultPduVersion(Integer version) {
        // Null is ignored; otherwise the value replaces both defaultPduVersion and the boxed id
        // that getMessageId returns.
        if (version != null) {
            this.defaultPduVersion = version;
            this.messageIdCache = version;
        }

    }

    public void setMessageIdObject(Integer newMessageId) {
        this.messageIdCache = newMessageId;
    }

    public Integer getMessageId() {
        return this.messageIdCache;
    }

    public ClientCallbacks getTransport() {
        return transport;
    }

    public TransEnvironment getTransEnvironment() {
        return transEnvironment;
    }

    public void setTransEnvironment(TransEnvironment transEnvironment) {
        this.transEnvironment = transEnvironment;
        // Throws on null; a rail level above zero sets ready, which already starts as true.
        if (this.transEnvironment.getRailLevel() > 0)
            this.ready = true;
    }

    public int getRailLevel() {
        if (this.railLevel == null) {
            // Computed once: native users take the environment's rail level and others get 0;
            // setRailLevel overrides the cached value.
            if (isNativeUser()) {
                this.railLevel = this.transEnvironment.getRailLevel();
            } else {
                this.railLevel = 0;
            }
        }

        return this.railLevel;
    }

    public void setRailLevel(int value) {
        railLevel = value;
    }

    private Map<Integer, String> iconCache = new HashMap<>();

    public Map<Integer, String> getIconMap() {
        // The live map is returned, so callers change the cache directly.
        return this.iconCache;
    }

    @Override
    public void addInstruction(Command instruction) {
        // With no transport the command is dropped silently.
        if (this.transport != null) {

            this.transport.send(instruction);
        }
    }

    public void setNativeConsumer(NativeConsumer nativeConsumer) {
        this.nativeConsumer = nativeConsumer;
    }

    public boolean isFastPathEnabled() {
        return this.fastPathEnabled;
    }

    public void setFastPathEnabled(boolean fastPathEnabled) {
        this.fastPathEnabled = fastPathEnabled;
    }

    public void setNativeUser(boolean nativeUser) {
        this.nativeUser = nativeUser;
        // The field stays true only when the environment also reports a native user.
        if (!this.isNativeUser()) {
            this.nativeUser = false;
        }
    }

}
