/*
 * Drives one remote desktop session channel through two phases chosen by the session's connection
 * state. In state 1 it decodes licensing messages from the server and dispatches licensing
 * replies. In state 2 it decodes share PDUs and answers a capability container with a fixed series
 * of share records. Incoming bytes enter through handleData, which picks decoders via createPdu
 * and createSubPdu, while outgoing packets pass through open, which fills each packet by type and
 * returns the option that goes with it. State kept across calls is the share id, the message flags
 * from the server's general settings, a lazily computed source id and a lazily created batch
 * sender; fillShareContainer must run before the capability reply is built, because
 * fillInputCapability and buildCapabilities read what it stores.
 */
package com.zentario.desktop.rdp.channel.io;

import com.zentario.desktop.api.constant.DesktopType;
import com.zentario.desktop.counter.api.Counter;
import com.zentario.desktop.codec.OutboundPacket;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.codec.RawElement;
import com.zentario.desktop.remote.rdp.client.codec.channel.SimpleHandler;
import com.zentario.desktop.app.transport.crypto.KeyExchange;
import com.zentario.desktop.app.transport.crypto.NtlmV2Response;
import com.zentario.desktop.image.settings.CountedRecord;
import com.zentario.desktop.protocol.license.LicenseMessageCodec;
import com.zentario.desktop.protocol.license.msg.VersionedLicenseMessage;
import com.zentario.desktop.protocol.license.msg.LicenseMessage;
import com.zentario.desktop.protocol.license.msg.LicenseRequestMessage;
import com.zentario.desktop.protocol.license.msg.LicenseResponseMessage;
import com.zentario.desktop.protocol.license.msg.EncryptedLicenseMessage;
import com.zentario.desktop.protocol.license.msg.ConnectRequestMessage;
import com.zentario.desktop.protocol.license.msg.ProductInfoMessage;
import com.zentario.desktop.protocol.license.msg.ServerHelloMessage;
import com.zentario.desktop.client.remote.protocol.rdp.message.licensing.message.response.ChallengeResponseData;
import com.zentario.desktop.rdp.client.flags.CapabilityFlags;
import com.zentario.desktop.image.settings.ExtendedSettings;
import com.zentario.desktop.image.settings.FlaggedRecord;
import com.zentario.desktop.image.settings.GeneralSettings;
import com.zentario.desktop.image.settings.StatusRecord;
import com.zentario.desktop.image.settings.SubtitleTable;
import com.zentario.desktop.image.settings.TextSettings;
import com.zentario.desktop.core.remote.protocol.codec.image.model.settings.records.counter.CompositeRecord;
import com.zentario.desktop.core.remote.protocol.codec.message.part.record.value.pair.IntPairRecord;
import com.zentario.desktop.core.remote.protocol.codec.message.part.record.typed.DefaultedIntPairRecord;
import com.zentario.desktop.core.remote.protocol.codec.message.part.record.typed.FlagsAndCounters;
import com.zentario.desktop.core.remote.protocol.codec.message.part.record.typed.FourFlagRecord;
import com.zentario.desktop.client.rdp.core.codec.protocol.message.extended.header.ExtendedHeaderPacket;
import com.zentario.desktop.a.b.f.c.c.f.h.a.b.pdu.PduDetails;
import com.zentario.desktop.a.b.f.c.c.f.h.a.b.pdu.PduEnvelope;
import com.zentario.desktop.a.b.f.c.c.f.h.a.b.pdu.PduHeader;
import com.zentario.desktop.a.b.f.c.c.f.h.a.b.pdu.PduMessage;
import com.zentario.desktop.core.protocol.rdp.codec.pdu.basic.output.SuppressOutputPdu;
import com.zentario.desktop.client.rdp.core.codec.protocol.message.input.data.body.events.ItemList;
import com.zentario.desktop.client.rdp.core.codec.protocol.message.input.data.body.events.packet.types.InputEvent;
import com.zentario.desktop.a.b.f.c.c.f.h.a.b.option.LengthOption;
import com.zentario.desktop.a.b.f.c.c.f.h.a.b.option.OptionBase;
import com.zentario.desktop.remote.protocol.rdp.codec.message.share.record.capabilities.exchange.ShareRecord;
import com.zentario.desktop.remote.protocol.rdp.codec.message.share.record.capabilities.collection.CapabilityContainer;
import com.zentario.desktop.a.b.f.c.c.f.d.i.b.container.ContainerBlock;
import com.zentario.desktop.client.remote.protocol.rdp.message.share.pdu.control.CooperatePdu;
import com.zentario.desktop.client.remote.protocol.rdp.message.share.pdu.control.CooperateStatePdu;
import com.zentario.desktop.client.remote.protocol.rdp.message.share.pdu.info.client.ClientInfoPdu;
import com.zentario.desktop.client.remote.protocol.rdp.message.share.pdu.info.client.fields.ExtendedInfo;
import com.zentario.desktop.client.remote.protocol.rdp.message.share.pdu.info.client.fields.InfoFields;
import com.zentario.desktop.client.remote.protocol.rdp.message.share.pdu.info.client.fields.extended.TimeZoneInfo;
import com.zentario.desktop.client.remote.protocol.rdp.message.share.pdu.info.client.fields.extended.timezone.SystemTime;
import com.zentario.desktop.a.b.f.c.c.f.d.k.a.status.TypedDataBlock;
import com.zentario.desktop.a.b.f.c.c.f.d.k.a.status.LicenseErrorBlock;
import com.zentario.desktop.remote.session.rdp.codec.stack.message.pdu.control.ControlPdu;
import com.zentario.desktop.client.remote.protocol.rdp.message.share.pdu.request.ActivationRequestPdu;
import com.zentario.desktop.remote.protocol.rdp.codec.message.share.record.blob.BlobRecord;
import com.zentario.desktop.a.b.f.c.c.f.d.j.counters.CounterBlock;
import com.zentario.desktop.remote.protocol.rdp.codec.message.share.record.pair.PairRecord;
import com.zentario.desktop.core.protocol.rdp.codec.pdu.basic.refresh.RefreshRectPdu;
import com.zentario.desktop.client.remote.protocol.rdp.message.share.session.data.SessionDataPdu;
import com.zentario.desktop.client.remote.protocol.rdp.message.share.update.data.UpdateDataPdu;
import com.zentario.desktop.rdp.client.integer.IntegerData;
import com.zentario.desktop.rdp.client.integer.TripleIntData;
import com.zentario.desktop.messaging.BatchSender;
import com.zentario.desktop.protocol.block.DataBlock;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.LinkedList;

import javax.crypto.NoSuchPaddingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * IO channel of a remote desktop session. Handles the licensing exchange and
 * the share PDUs sent and received over this channel.
 */
public class IoChannel extends SimpleHandler {
    private static Logger log2 = LoggerFactory.getLogger(IoChannel.class);
    /**
     * Share id copied from the server's capability container by fillShareContainer, then written
     * into every outgoing share data PDU and into the capability reply; stays 0 until a container
     * has arrived.
     */
    int channelId = 0;
    /**
     * -1 marks the value as not yet computed; getCachedSessionId fills it on first use from the
     * MCS channel id.
     */
    int cachedSessionId = -1;
    /**
     * Version taken from the first GeneralSettings block the server sends and echoed back as the
     * version of the client's own GeneralSettings in buildCapabilities; 0 until then.
     */
    int messageFlags = 0;
    /** Client random of the licensing exchange. */
    byte[] clientRandom = new byte[32];
    /**
     * Created lazily by getDataSender; it stays null only until the constructor calls that getter.
     */
    BatchSender dataSender = null;

    /**
     * Creates the batch sender through getDataSender and adds it to the session's listeners, so
     * every later getDataSender call returns this same registered instance.
     */
    public IoChannel(RdpSession session) {
        super(session);
        session.getListeners().add(getDataSender());
    }

    @Override
    public String defaultName() {
        return "io";
    }

    /**
     * Routes each inbound chunk by the session's connection state: state 1 accepts only data whose
     * option carries flag 0x80 and treats it as a licensing message, state 2 decodes a share
     * control header and then the PDU it names, and any other state is only logged. The DataBlock
     * built here is given as settings to the decoders created for this chunk, and each decoder
     * reads the same byte array with the same counter.
     */
    @Override
    public void handleData(byte[] data, Counter counter, int packetId, OptionBase option) throws Exception {
        RdpSession session = getSession();
        DataBlock block = new DataBlock(this, data);
        setSettings(block);

        if (session.getConnectionState() == 1) {
            // open sets this same 0x80 bit on outgoing licensing packets, giving 0x80 before the
            // session is initialized and 0x88 after.
            if (hasFlag(option.getFlags(), 0x80)) {
                LicenseMessageCodec licenseCodec = new LicenseMessageCodec(session);
                licenseCodec.setSettings(block);
                licenseCodec.decode(data, counter);
                LicenseMessage licenseMessage = licenseCodec.getMessage();
                // A server hello is answered with product information when the session already
                // holds a license, otherwise with a new-license request. The hello itself is
                // passed as the message being answered, which fillLicenseMessage expects to be a
                // ServerHelloMessage so it can read the server random.
                if (licenseMessage instanceof ServerHelloMessage) {
                    licenseCodec = new LicenseMessageCodec(session);

                    if (session.hasStoredLicense()) {
                        licenseCodec.setMessage(new ProductInfoMessage(session));
                    } else {
                        licenseCodec.setMessage(new LicenseRequestMessage(session));
                    }

                    dispatch(licenseCodec, this, licenseMessage);
                } else if (licenseMessage instanceof ConnectRequestMessage) {
                    licenseCodec = new LicenseMessageCodec(session);
                    licenseCodec.setSettings(block);
                    LicenseResponseMessage licResponse = new LicenseResponseMessage(session);
                    licResponse.setConnectRequest((ConnectRequestMessage) licenseMessage);
                    licenseCodec.setMessage(licResponse);
                    dispatch(licenseCodec, this, licenseMessage);
                } else if (licenseMessage instanceof EncryptedLicenseMessage) {
                    // Receiving a license ends licensing: the session moves to state 2 and the
                    // license info carried by the message is stored in the session.
                    session.setConnectionState(2);
                    session.storeLicense(((EncryptedLicenseMessage) licenseMessage).getNewLicenseInfo().getLicenseInfo());
                } else if (licenseMessage instanceof LicenseErrorBlock) {
                    // Any license error ends licensing, because the state becomes 2 whatever the
                    // code or the state field says; only codes other than 7 are logged as a
                    // warning.
                    LicenseErrorBlock licenseError = (LicenseErrorBlock) licenseMessage;
                    if (licenseError.getCode() != 7) {
                        log2.warn("License error." + licenseError.toString());
                    } else {
                        session.setConnectionState(2);
                    }

                    if (licenseError.getState() == 2) {
                        session.setConnectionState(2);
                    }

                    session.setConnectionState(2);
                } else {
                    // Unknown license message types are only printed, and the connection state
                    // stays at 1.
                    System.out.println("License message type " + licenseCodec.getHeader().getType() + " is not found.");
                }

                if (licenseMessage instanceof EncryptedLicenseMessage) {
                    session.storeLicense(((EncryptedLicenseMessage) licenseMessage).getNewLicenseInfo().getLicenseInfo());
                }
            } else {
                // Data arriving in state 1 without the 0x80 flag is dropped after a console
                // message.
                System.out.println(this.getClass().getSimpleName() + ", Session IO state is LICENSE. Data  from server is not handled.");
            }
        } else if (session.getConnectionState() == 2) {
            // The share control header is decoded first; its type picks the PDU class in
            // createPdu, and for type 7 the decoded details then pick the data PDU class in
            // createSubPdu.
            PduHeader header = new PduHeader(session);
            header.setSettings(block);
            header.decode(data, counter);

            OutboundPacket packet = createPdu(header, block);
            if (packet != null) {
                if (packet instanceof PduMessage) {
                    packet.decode(data, counter);

                    // Server capabilities: fillShareContainer stores the share id, desktop size
                    // and message flags before the six replies are dispatched, since
                    // fillInputCapability and buildCapabilities read those values while the
                    // ShareRecord reply is built. The replies are dispatched in this order, and
                    // session.reset() runs after the last one.
                    if (packet instanceof CapabilityContainer) {
                        fillShareContainer((CapabilityContainer) packet);
                        dispatch(new ShareRecord(session), this, packet);
                        dispatch(new PairRecord(session), this, packet);
                        dispatch(new CooperatePdu(session), this, packet);
                        dispatch(new ActivationRequestPdu(session), this, packet);
                        dispatch(new ControlPdu(session), this, packet);
                        dispatch(new ItemList(getSession()), this, packet);
                        session.reset();
                    } else if (!(packet instanceof ExtendedHeaderPacket)) {
                        log2.warn("PDU type (0x" + Integer.toHexString(header.getType()) + ") is not found.");
                        System.out.println(packet.getClass().getSimpleName() + ", Data  from server is not handled.");
                    }
                } else if (packet instanceof PduDetails) {
                    // Data PDU: the details part is decoded first so its subtype is known, then
                    // the sub-PDU chosen from that subtype decodes its body.
                    packet.decode(data, counter);

                    OutboundPacket subPacket = createSubPdu(header, (PduDetails) packet, block);
                    // A RawElement is only logged and its body is not decoded.
                    if (!(subPacket instanceof RawElement)) {
                        subPacket.decode(data, counter);
                    } else {
                        log2.info("unknow type, {}", subPacket);
                    }
                }
            } else {
                log2.info(this.getClass().getSimpleName() + ",Session IO state is CAPABILITY. Data  from server is not handled.");
            }
        } else {
            log2.warn("Session state (" + session.getConnectionState() + ") is not correct.");
        }
    }

    /**
     * Bit ORed into the options built by open and its helpers: 8 once the session reports
     * initialized, 0 before. For example a licensing option is 0x80 before initialization and 0x88
     * after.
     */
    public int getEncryptionFlag() {
        return getSession().isInitialized() ? 8 : 0;
    }

    /**
     * Picks the option for an outgoing packet by its type and fills the packet's fields on the
     * way; message is the inbound packet being answered and is used only by the license and share
     * control paths. Returns null for unhandled types and whenever a helper returns null.
     */
    @Override
    public OptionBase open(OutboundPacket packet, OutboundPacket message) throws Exception {
        OptionBase option = null;
        if (packet instanceof BlobRecord) {
            // A BlobRecord gets a LengthOption of 1, and its data comes from the session's key
            // exchange.
            option = new LengthOption(getSession(), 1);
            fillBlob((BlobRecord) packet);
        } else if (packet instanceof ClientInfoPdu) {
            // Client info uses 0x40, which becomes 0x48 once the session is initialized.
            option = getSession().createOption(0x40 | getEncryptionFlag());
            fillClientInfo((ClientInfoPdu) packet);
        } else if (packet instanceof LicenseMessageCodec) {
            option = getSession().createOption(0x80 | getEncryptionFlag());
            dispatchLicense((LicenseMessageCodec) packet, message);
        } else if (packet instanceof PduMessage) {
            // Share control and share data packets take their option from the helpers, which
            // return null while the session is not initialized.
            option = createShareControlResponse((PduMessage) packet, message);
        } else if (packet instanceof PduEnvelope) {
            option = createShareDataResponse((PduEnvelope) packet);
        } else {
            log2.warn(packet.getClass().getSimpleName() + " is not handled. Channel is " + this.getClass().getSimpleName());
        }
        return option;
    }

    /**
     * Maps the header type to a decoder: 1 gives a capability container, 6 an extended header and
     * 7 the data PDU details, while 3, 10 and any unknown type end as a RawElement, so the result
     * is never null.
     */
    public OutboundPacket createPdu(PduHeader header, DataBlock block) {
        OutboundPacket packet = null;
        switch (header.getType()) {
            case 1:
                packet = new CapabilityContainer(getSession());
                break;
            case 3:
            case 10:
                break;
            case 6:
                packet = new ExtendedHeaderPacket(getSession());
                break;
            case 7:
                packet = new PduDetails(getSession());
                break;
            default:
                packet = new RawElement(getSession());
                log2.info("PDU type " + header.getType() + " is not found");
        }

        // Only PduMessage results carry the decoded header; details and raw elements are returned
        // without it.
        if (packet instanceof PduMessage) {
            ((PduMessage) packet).setHeader(header);
        }

        // Reached for types 3 and 10, whose case leaves packet null; the substitute is logged like
        // an unknown type and, unlike the switch results, receives no DataBlock settings.
        if (packet == null) {
            packet = new RawElement(getSession());
            log2.info("PDU type " + header.getType() + " is not found");
        } else {
            packet.setSettings(block);
        }
        return packet;
    }

    /**
     * Maps the details subtype to a data PDU decoder: 20, 31, 38, 40 and 47 have their own
     * classes, and every other value becomes a RawElement, which handleData logs instead of
     * decoding. PduEnvelope results receive both the header and the details, and the result is
     * never null.
     */
    public OutboundPacket createSubPdu(PduHeader header, PduDetails details, DataBlock block) {
        OutboundPacket packet = null;
        switch (details.getSubType()) {
            case 20:
                packet = new CooperateStatePdu(getSession());
                break;
            case 31:
                packet = new PairRecord(getSession());
                break;
            case 38:
                packet = new UpdateDataPdu(getSession());
                break;
            case 40:
                packet = new CounterBlock(getSession());
                break;
            case 47:
                packet = new SessionDataPdu(getSession());
                break;
            default:
                packet = new RawElement(getSession());
                log2.info("PDU type2 " + details.getSubType() + " is not found");
        }

        if (packet instanceof PduEnvelope) {
            ((PduEnvelope) packet).setHeader(header);
            ((PduEnvelope) packet).setDetails(details);
        }

        if (packet == null) {
            packet = new RawElement(getSession());
            log2.info("PDU type2 " + details.getSubType() + " is not found");
        } else {
            packet.setSettings(block);
        }
        return packet;
    }

    /**
     * Copies the share id into channelId. From the first GeneralSettings block only, it takes the
     * scale and offset as desktop width and height and the version as message flags; with no such
     * block, only the share id changes.
     */
    public void fillShareContainer(CapabilityContainer source) {
        setChannelId(source.getShareId());

        for (ContainerBlock block : source.getCapabilities()) {
            if (block instanceof GeneralSettings) {
                GeneralSettings generals = (GeneralSettings) block;
                getSession().setDesktopWidth(generals.getScale());
                getSession().setDesktopHeight(generals.getOffset());
                setMessageFlags(generals.getVersion());
                break;
            }
        }
    }

    /**
     * Makes a fresh 32-byte value with SecureRandom and hands it to the key exchange as the local
     * nonce. It then stores the computed shared secret as the blob data and derives keys, in that
     * order: nonce, shared secret, key derivation.
     */
    public void fillBlob(BlobRecord source) throws NoSuchPaddingException, NoSuchAlgorithmException,
            InvalidKeyException, IOException {
        byte[] clientRandom = new byte[32];
        new SecureRandom().nextBytes(clientRandom);
        KeyExchange keyExchange = getSession().getSecurityHandler();
        keyExchange.setLocalNonce(clientRandom);
        source.setData(keyExchange.computeSharedSecret());
        keyExchange.deriveKeys();
    }

    /**
     * Fills the client info PDU from session settings plus fixed values for code page, client
     * directory and time zone. Remote app mode applies when the rail level is above 0 and the desk
     * type equals the REMOTE_APP id; it adds flag 0x8000, skips the shell and working directory,
     * and forces the performance flags to 7.
     */
    public void fillClientInfo(ClientInfoPdu clientInfo) {
        RdpSession session = getSession();
        boolean remoteApp = session.getRailLevel() > 0 && session.getTransEnvironment().getDeskType() == DesktopType.REMOTE_APP.getId();
        InfoFields fields = clientInfo.getInfoFields();
        fields.setCodePage(0);
        // auto logon only when both user name and password are present
        boolean autoLogon = !isBlank(session.getUsername()) & !isBlank(session.getPassword());
        int flags = 0x210173 | (autoLogon ? 8 : 0);
        if (remoteApp) {
            flags |= 0x8000;
        }
        fields.setFlags(flags);
        fields.setDomain(session.getDomain());
        fields.setUserName(session.getUsername());
        fields.setPassword(session.getPassword());
        if (!remoteApp) {
            fields.setAlternateShell(session.getShell());
            fields.setWorkingDirectory(session.getWorkingDir());
        }
        ExtendedInfo extendedInfo = fields.getExtendedInfo();
        // Address family is 2 for an IPv4 local address and 23 for IPv6. If the socket is null or
        // closed, or the address is of neither kind, only a warning is logged and neither the
        // family nor the client address is set here.
        Socket socket = getSession().getConnection().getSocket();
        if (socket != null) {
            if (!socket.isClosed()) {
                InetAddress localAddress = socket.getLocalAddress();
                if (!(localAddress instanceof Inet4Address) && !(localAddress instanceof Inet6Address)) {
                    log2.warn("InetAddress is bad");
                } else {
                    if (localAddress instanceof Inet4Address) {
                        extendedInfo.setAddressFamily(2);
                    } else if (localAddress instanceof Inet6Address) {
                        extendedInfo.setAddressFamily(23);
                    }
                    // The reported client address is a fixed literal; only the address family
                    // depends on the socket.
                    extendedInfo.setClientAddress("127.0.0.1");
                }
            } else {
                log2.warn("Socket is closed");
            }
        } else {
            log2.warn("Socket is null");
        }
        extendedInfo.setClientDirectory("C:\\WINNT\\System32\\mstscax.dll");
        // The time zone values are fixed: bias -60, standard and daylight names and transition
        // dates, standard bias 0 and daylight bias 111, whatever the host's own zone is.
        TimeZoneInfo timeZone = extendedInfo.getTimeZone();
        timeZone.setBias(-60);
        timeZone.setStandardName("GTB, normaltid");
        SystemTime standardDate = timeZone.getStandardDate();
        standardDate.setYear(0);
        standardDate.setMonth(10);
        standardDate.setDayOfWeek(0);
        standardDate.setDay(5);
        standardDate.setHour(3);
        standardDate.setMinute(0);
        standardDate.setSecond(0);
        standardDate.setMilliseconds(0);
        timeZone.setStandardBias(0);
        timeZone.setDaylightName("GTB, sommartid");
        SystemTime daylightDate = timeZone.getDaylightDate();
        daylightDate.setYear(0);
        daylightDate.setMonth(3);
        daylightDate.setDayOfWeek(0);
        daylightDate.setDay(5);
        daylightDate.setHour(2);
        daylightDate.setMinute(0);
        daylightDate.setSecond(0);
        daylightDate.setMilliseconds(0);
        timeZone.setDaylightBias(111);
        extendedInfo.setSessionId(0);
        // Performance flags come from the session's security level, or are 7 in remote app mode; a
        // value of 0 or below leaves the field unset here.
        int performanceFlags = session.getSecurityLevel();
        if (remoteApp) {
            performanceFlags = 7;
        }
        if (performanceFlags > 0) {
            extendedInfo.setPerformanceFlags(performanceFlags);
        }
    }

    /**
     * Sets the license header's low bits to 3, then fills the outgoing message by type. Versioned
     * messages go through fillLicenseMessage and license responses through fillLicenseResponse;
     * any other type is sent as built.
     */
    public void dispatchLicense(LicenseMessageCodec licenseCodec, OutboundPacket response) throws Exception {
        licenseCodec.getHeader().setLowBits(3);
        LicenseMessage licenseMessage = licenseCodec.getMessage();
        if (licenseMessage instanceof VersionedLicenseMessage) {
            fillLicenseMessage((VersionedLicenseMessage) licenseMessage, response);
        } else if (licenseMessage instanceof LicenseResponseMessage) {
            fillLicenseResponse((LicenseResponseMessage) licenseMessage, response);
        }
    }

    /**
     * The answered message must be a ServerHelloMessage; otherwise only a warning is logged and
     * nothing is filled. The crypto handler receives the client random and the server random and
     * runs authenticate before fillLicenseInfo uses that handler's encrypt cipher and HMAC.
     */
    public void fillLicenseMessage(VersionedLicenseMessage message, OutboundPacket response) throws Exception {
        if (response instanceof ServerHelloMessage) {
            ServerHelloMessage request = (ServerHelloMessage) response;
            NtlmV2Response crypto = getSession().getCryptoHandler();
            crypto.setLocalNonce(clientRandom);
            crypto.setRemoteNonce(request.getServerRandom());
            crypto.authenticate();
            if (message instanceof ProductInfoMessage) {
                fillLicenseInfo((ProductInfoMessage) message, request);
            } else if (message instanceof LicenseRequestMessage) {
                fillNewLicenseRequest((LicenseRequestMessage) message, request);
            }
        } else {
            log2.warn("rdpDataServer is not ServerLicenseRequest");
        }
    }

    /**
     * Builds the reply for a session that holds a license: protocol version 1, fixed platform
     * flags, the client random as trailer, and a 72-byte block of type 2. The stored license goes
     * in the first block. The second block holds the encrypted bytes of a ChallengeResponseData,
     * which carries the session's license data as hardware id and a copy of the platform flags.
     * The signature is the HMAC of those same bytes before encryption.
     */
    public void fillLicenseInfo(ProductInfoMessage info, ServerHelloMessage request) throws Exception {
        RdpSession session = getSession();
        info.setProtocolVersion(1);
        CapabilityFlags platform = info.getStatusInfo();
        platform.setFlags(67108864);
        platform.setExtraFlags(65536);
        info.setTrailer(clientRandom);
        TypedDataBlock secretBlob = info.getChecksum();
        secretBlob.setType(2);
        secretBlob.setData(createBytes(72));
        TypedDataBlock licenseBlob = info.getFirstBlock();
        licenseBlob.setType(1);
        licenseBlob.setData(session.getStoredLicense());
        TypedDataBlock hashBlob = info.getSecondBlock();
        hashBlob.setType(1);
        ChallengeResponseData responseData = new ChallengeResponseData(getSession());
        responseData.setHardwareId(getSession().getLicenseData());
        // Copied after the flags are set above, so the response data also holds 67108864 and
        // 65536.
        responseData.getPlatformInfo().copyFrom(platform);
        byte[] bytes = responseData.toBytes();
        hashBlob.setData(getSession().getCryptoHandler().getEncryptCipher().update(bytes));
        info.setSignature(getSession().getCryptoHandler().computeHmacResponse(bytes));
    }

    /**
     * Uses the same version, platform flags, trailer and 72-byte block as fillLicenseInfo, but
     * with block type 0. It adds the user name as UTF-8 in a type 15 block and the client host
     * name as US-ASCII in a type 16 block. A null user name or host name makes getBytes throw a
     * NullPointerException, and non-ASCII host name characters are encoded as '?'.
     */
    public void fillNewLicenseRequest(LicenseRequestMessage request, ServerHelloMessage serverRequest) {
        RdpSession session = getSession();
        request.setProtocolVersion(1);
        CapabilityFlags platform = request.getStatusInfo();
        platform.setFlags(67108864);
        platform.setExtraFlags(65536);
        request.setTrailer(clientRandom);
        TypedDataBlock secretBlob = request.getChecksum();
        secretBlob.setType(0);
        secretBlob.setData(createBytes(72));
        TypedDataBlock userNameBlob = request.getNonce();
        userNameBlob.setType(15);
        userNameBlob.setData(session.getUsername().getBytes(StandardCharsets.UTF_8));
        TypedDataBlock clientNameBlob = request.getToken();
        clientNameBlob.setType(16);
        clientNameBlob.setData(session.getClientHostName().getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * Answers a connect request. The encrypted block returns the server's encrypted platform
     * challenge data unchanged. The MAC block holds the encryption of the decrypted challenge
     * together with the response data bytes. The signature is the HMAC of the response data bytes
     * alone.
     */
    public void fillLicenseResponse(LicenseResponseMessage response, OutboundPacket serverMessage) throws Exception {
        ConnectRequestMessage challenge = response.getConnectRequest();
        TypedDataBlock challengeBlob = response.getEncryptedBlock();
        challengeBlob.setType(1);
        challengeBlob.setData(challenge.getEncryptedPlatformChallenge().getData());
        TypedDataBlock hashBlob = response.getMacBlock();
        hashBlob.setType(1);
        ChallengeResponseData responseData = new ChallengeResponseData(getSession());
        responseData.setHardwareId(getSession().getLicenseData());
        CapabilityFlags platform = responseData.getPlatformInfo();
        platform.setFlags(67108864);
        platform.setExtraFlags(65536);
        NtlmV2Response crypto = getSession().getCryptoHandler();
        byte[] bytes = responseData.toBytes();
        hashBlob.setData(crypto.getEncryptCipher().update(concat(new byte[][]{challenge.getDecryptData(), bytes})));
        response.setSignature(crypto.computeHmacResponse(bytes));
    }

    /**
     * Stamps the header source with getCachedSessionId, then fills a ShareRecord only when the
     * answered message is a CapabilityContainer. The option is created only for an initialized
     * session, and is then always 0x38 because the encryption flag is 8 whenever that holds;
     * before initialization the capabilities are still filled but null is returned.
     */
    public OptionBase createShareControlResponse(PduMessage message, OutboundPacket response) {
        OptionBase option = null;
        message.getHeader().setSource(getCachedSessionId());
        if (message instanceof ShareRecord) {
            if (response instanceof CapabilityContainer) {
                if (getSession().isInitialized()) {
                    option = getSession().createOption(0x30 | getEncryptionFlag());
                }
                fillInputCapability((ShareRecord) message);
            } else {
                log2.info("rdpDataServer is not DemandActivePDUData");
            }
        } else {
            log2.warn("ShareControlHeaderObject type is " + message.getClass().getName() + " is not handled.");
        }
        return option;
    }

    /**
     * Creates an option only for an initialized session, with the encryption flag 8 as its flags.
     * Every envelope gets the cached source id, the share id, stream id 1 and zeroed padding and
     * compression fields before the fill for its type.
     */
    public OptionBase createShareDataResponse(PduEnvelope envelope) {
        OptionBase option = null;
        if (getSession().isInitialized()) {
            option = getSession().createOption(getEncryptionFlag());
        }
        envelope.getHeader().setSource(getCachedSessionId());
        PduDetails details = envelope.getDetails();
        details.setShareId(getChannelId());
        details.setPadding(0);
        details.setStreamId(1);
        details.setCompressionType(0);
        details.setCompressedLength(0);
        if (envelope instanceof PairRecord) {
            // Sync records raise the flags to 0x20 | 8 = 0x28; the same isInitialized guard as
            // above means option is not null here.
            if (getSession().isInitialized()) {
                option.setFlags(0x20 | getEncryptionFlag());
            }
            fillSync((PairRecord) envelope);
        } else if (envelope instanceof CooperateStatePdu) {
            fillCooperateState((CooperateStatePdu) envelope);
        } else if (envelope instanceof ControlPdu) {
            fillControl((ControlPdu) envelope);
        } else if (!(envelope instanceof RefreshRectPdu)
                && !(envelope instanceof ItemList)
                && !(envelope instanceof SuppressOutputPdu)) {
            log2.warn("ShareDataHeaderObject type is " + envelope.getClass().getName() + " is not handled.");
        }
        return option;
    }

    public void fillSync(PairRecord sync) {
        // The value 1002 also appears as the source length written by fillInputCapability.
        sync.setFirst(1);
        sync.setSecond(1002);
    }

    public void fillCooperateState(CooperateStatePdu state) {
        state.setGrantId(0);
        state.setControlId(0);
    }

    public void fillControl(ControlPdu control) {
        control.setVersion(0);
        control.setFlags(0);
        control.setSize(3);
        control.setKind(50);
    }

    /**
     * Appends capability records to metaSets in a fixed order, and the list keeps that order.
     * showDesktop adds the composite, four-flag, flags-and-counters, image pair and glyph table
     * records; withIconCache adds two icon records at the end. The session's order sender is reset
     * between the first and second record.
     */
    public void buildCapabilities(LinkedList<ContainerBlock> metaSets, boolean withIconCache, boolean showDesktop) {
        RdpSession session = getSession();

        ExtendedSettings ieeeDetail = new ExtendedSettings(session);
        ieeeDetail.setLeft(1);
        ieeeDetail.setTop(3);
        ieeeDetail.setRight(512);
        ieeeDetail.setBottom(0);
        ieeeDetail.setRed(0);
        ieeeDetail.setGreen(0x040d);
        ieeeDetail.setBlue(0);
        ieeeDetail.setAlpha(0);
        ieeeDetail.setMode(0);
        ieeeDetail.setEnabled(false);
        ieeeDetail.setVisible(false);
        metaSets.add(ieeeDetail);

        session.getOrderSender().reset();

        GeneralSettings generals = new GeneralSettings(session);
        // Echoes the version received in the server's GeneralSettings and reports the desktop size
        // stored by fillShareContainer.
        generals.setVersion(getMessageFlags());
        generals.setSelectable(true);
        generals.setDraggable(true);
        generals.setResizable(true);
        generals.setScale(session.getDesktopWidth());
        generals.setOffset(session.getDesktopHeight());
        generals.setLayer(0);
        generals.setFlipped(true);
        generals.setLocked(true);
        generals.setWeight(0);
        generals.setHeight(0);
        generals.setVisible(true);
        generals.setDepth(0);
        metaSets.add(generals);

        StatusRecord status = new StatusRecord(session);
        status.setPayload(createBytes(16));
        status.setCountOne(0);
        status.setCountTwo(1);
        status.setCountThree(20);
        status.setCountFour(0);
        status.setCountFive(1);
        status.setCountSix(0);
        status.setCountSeven(202);
        status.setFlag0(true);
        status.setFlag1(true);
        status.setFlag2(true);
        status.setFlag3(true);
        status.setFlag4(false);
        status.setFlag5(false);
        status.setFlag6(false);
        status.setFlag7(false);
        status.setFlag8(true);
        status.setFlag9(true);
        status.setFlag10(true);
        status.setFlag11(true);
        status.setFlag12(false);
        status.setFlag13(true);
        status.setFlag14(true);
        status.setFlag15(false);
        status.setFlag16(false);
        status.setFlag17(false);
        status.setFlag18(false);
        status.setFlag19(false);
        status.setFlag20(false);
        status.setFlag21(false);
        status.setFlag22(true);
        status.setFlag23(false);
        status.setFlag24(false);
        status.setFlag25(false);
        status.setFlag26(false);
        status.setFlag27(true);
        status.setFlag28(false);
        status.setFlag29(false);
        status.setFlag30(false);
        status.setFlag31(false);
        status.setCountEight(0);
        // multifrag stays 4 unless showDesktop, a native user and a disabled frame maker all hold
        // at once; then 4 ^ 4 gives 0.
        int multifrag = 4;
        if (showDesktop && getSession().isNativeUser()) {
            if (!getSession().getTransEnvironment().isEnableFrameMaker()) {
                multifrag ^= 4;
            }
        }
        status.setCountNine(multifrag);
        status.setCountTen(0);
        status.setCountEleven(230400);
        status.setCountTwelve(0);
        status.setCountThirteen(0);
        status.setCountFourteen(0);
        status.setCountFifteen(0);
        metaSets.add(status);

        if (showDesktop) {
            CompositeRecord compositeRecord = new CompositeRecord(session);
            metaSets.add(compositeRecord);
            compositeRecord.setKind(0);
            compositeRecord.setLengthOne(0);
            compositeRecord.setLengthTwo(3);
            compositeRecord.getPartOne().setCountAndFlag(120, false);
            compositeRecord.getPartTwo().setCountAndFlag(120, false);
            compositeRecord.getPartThree().setCountAndFlag(336, false);
            compositeRecord.getPartFour().setCountAndFlag(0, false);
            compositeRecord.getPartFive().setCountAndFlag(0, false);
            compositeRecord.setTrailer(createBytes(12));
        }

        CountedRecord pairRecord = new CountedRecord(session);
        metaSets.add(pairRecord);
        pairRecord.setPrimary(6);
        pairRecord.setSecondary(0);

        if (showDesktop) {
            FourFlagRecord penetrate = new FourFlagRecord(session);
            metaSets.add(penetrate);
            penetrate.setFlagA(false);
            penetrate.setFlagB(false);
            penetrate.setFlagC(false);
            penetrate.setFlagD(false);
        }

        if (showDesktop) {
            FlagsAndCounters cacheSet = new FlagsAndCounters(session);
            metaSets.add(cacheSet);
            cacheSet.setCount(0);
            cacheSet.setEnabled(false);
            cacheSet.setLimit(2);
            cacheSet.setOffset(2);
        }

        FlaggedRecord flagged = new FlaggedRecord(session);
        metaSets.add(flagged);
        flagged.setEnabled(true);
        flagged.setValueOne(20);
        // valueTwo is set to 20 only when the bitmap cache is in use; otherwise it keeps the value
        // FlaggedRecord starts with.
        if (session.getTransEnvironment().isUseBitmapCache()) {
            flagged.setValueTwo(20);
        }

        // The qualified name keeps this PairRecord apart from the imported PairRecord used for
        // sync and from the image settings PairRecord further down.
        com.zentario.desktop.core.remote.protocol.codec.message.part.record.typed.PairRecord pair = new com.zentario.desktop.core.remote.protocol.codec.message.part.record.typed.PairRecord(session);
        metaSets.add(pair);
        pair.setFirst(0);
        pair.setSecond(0);

        TextSettings textSettings = new TextSettings(session);
        metaSets.add(textSettings);
        textSettings.setLeft(1);
        textSettings.setTop(0);
        // The keyboard layout, connection flags, fast mode, keyboard type and clipboard format are
        // copied straight from the session.
        textSettings.setWidth(session.getKeyboardLayoutId());
        textSettings.setHeight(session.getConnectionFlags());
        textSettings.setSpacing(session.getFastMode());
        textSettings.setPadding(session.getKeyboardType());
        textSettings.setCaption(session.getClipboardFormat());

        if (showDesktop) {
            com.zentario.desktop.image.settings.PairRecord pairSettings = new com.zentario.desktop.image.settings.PairRecord(session);
            metaSets.add(pairSettings);
            pairSettings.setFirst(1);
            pairSettings.setSecond(0);
        }

        DefaultedIntPairRecord offscreenSupport = new DefaultedIntPairRecord(session);
        metaSets.add(offscreenSupport);
        offscreenSupport.setFirst(1);
        offscreenSupport.setSecond(0);

        if (showDesktop) {
            // The glyph table is added for non-native users, or for native users only when glyphs
            // are enabled. It writes indexes 0 to 9, so getItems must hold at least ten entries or
            // an ArrayIndexOutOfBoundsException follows.
            if (!session.isNativeUser() || session.getTransEnvironment().isEnableGlyph()) {
                SubtitleTable subtitle = new SubtitleTable(session);
                metaSets.add(subtitle);
                IntPairRecord[] subs = subtitle.getItems();
                subs[0].setBoth(254, 4);
                subs[1].setBoth(254, 4);
                subs[2].setBoth(254, 8);
                subs[3].setBoth(254, 8);
                subs[4].setBoth(254, 16);
                subs[5].setBoth(254, 32);
                subs[6].setBoth(254, 64);
                subs[7].setBoth(254, 128);
                subs[8].setBoth(254, 256);
                subs[9].setBoth(64, 2048);
                subtitle.getDefaultItem().setBoth(256, 256);
                subtitle.setCount(2);
                subtitle.setColumns(0);
            }
        }

        // An icon size record with value 3 comes first, followed by the record of cache counts.
        if (withIconCache) {
            IntegerData iconSize = new IntegerData(session);
            iconSize.setValue(3);
            metaSets.add(iconSize);

            TripleIntData iconCacheInfo = new TripleIntData(session);
            iconCacheInfo.setFirst(3);
            int icons = 3;
            int iconCaches = 12;
            // With showDesktop the counts come from the native parameters map: a missing key fails
            // on unboxing with a NullPointerException, and a non-Integer value fails with a
            // ClassCastException. Without showDesktop they stay at 3 and 12.
            if (showDesktop) {
                icons = (Integer) session.getTransEnvironment().getNativeParams().get("numIconCaches");
                iconCaches = (Integer) session.getTransEnvironment().getNativeParams().get("numIconCacheEntries");
            }
            iconCacheInfo.setSecond(icons);
            iconCacheInfo.setThird(iconCaches);
            metaSets.add(iconCacheInfo);
        }
    }

    /**
     * Fills the capability reply with the share id from channelId, source length 1002 and
     * descriptor RDP. It then builds the capability list with showDesktop always true and icon
     * records only when the remote app condition holds.
     */
    public void fillInputCapability(ShareRecord source) {
        RdpSession session = getSession();
        boolean useDefaultCache = session.getRailLevel() > 0 && session.getTransEnvironment().getDeskType() == DesktopType.REMOTE_APP.getId();
        source.setShareId(getChannelId());
        source.setSourceLength(1002);
        source.setSourceDescriptor("RDP");
        source.setCombinedLength(0);
        buildCapabilities(source.getCapabilities(), useDefaultCache, true);
    }

    /**
     * Enqueues the event on the same BatchSender that the constructor registered with the session,
     * so each call holds the caller for about one millisecond.
     */
    public void sendInputEvent(InputEvent event) {
        getDataSender().enqueue(event);
        try {
            // Pauses 1 ms after each submitted event. An interrupt ends the pause, and the thread's
            // interrupt status is restored.
            Thread.sleep(1L);
        } catch (InterruptedException ee) {
            Thread.currentThread().interrupt();
        }
    }

    public int getChannelId() {
        return this.channelId;
    }

    public void setChannelId(int channelId) {
        this.channelId = channelId;
    }

    /**
     * Example: MCS channel id 6 gives 1007, which is kept from then on. A result below 1 fails the
     * check again, so it is computed anew on every call.
     */
    public int getCachedSessionId() {
        if (cachedSessionId < 1) {
            cachedSessionId = getSession().getMcsChannelId() + 1001;
        }
        return cachedSessionId;
    }

    public int getMessageFlags() {
        return messageFlags;
    }

    public void setMessageFlags(int messageFlags) {
        this.messageFlags = messageFlags;
    }

    /**
     * Creates the sender on the first call and returns that instance afterwards; the constructor
     * makes the first call.
     */
    public BatchSender getDataSender() {
        if (dataSender == null) {
            dataSender = new BatchSender(getSession(), this);
        }
        return dataSender;
    }
}
