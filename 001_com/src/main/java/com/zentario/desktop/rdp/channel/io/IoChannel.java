package com.zentario.desktop.rdp.channel.io;

import com.zentario.desktop.api.constant.DesktopType;
import com.zentario.desktop.counter.api.Counter;
import com.zentario.desktop.codec.OutboundPacket;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.client.remote.protocol.rdp.UnhandledPacket;
import com.zentario.desktop.remote.rdp.client.codec.channel.SimpleHandler;
import com.zentario.desktop.app.transport.crypto.KeyExchange;
import com.zentario.desktop.client.remote.protocol.rdp.crypto.LicenseCrypto;
import com.zentario.desktop.client.remote.protocol.rdp.message.channel.capability.PairRecord;
import com.zentario.desktop.protocol.license.LicenseMessageCodec;
import com.zentario.desktop.client.remote.protocol.rdp.message.licensing.message.ClientLicenseMessage;
import com.zentario.desktop.protocol.license.msg.LicenseMessage;
import com.zentario.desktop.protocol.license.msg.LicenseRequestMessage;
import com.zentario.desktop.protocol.license.msg.LicenseResponseMessage;
import com.zentario.desktop.client.remote.protocol.rdp.message.licensing.message.NewLicenseMessage;
import com.zentario.desktop.client.remote.protocol.rdp.message.licensing.message.PlatformChallenge;
import com.zentario.desktop.protocol.license.msg.ProductInfoMessage;
import com.zentario.desktop.client.remote.protocol.rdp.message.licensing.message.UserLicenseRequest;
import com.zentario.desktop.client.remote.protocol.rdp.message.licensing.message.response.ChallengeResponseData;
import com.zentario.desktop.client.remote.protocol.rdp.message.licensing.platform.PlatformInfo;
import com.zentario.desktop.image.settings.ExtendedSettings;
import com.zentario.desktop.image.settings.FlaggedRecord;
import com.zentario.desktop.image.settings.GeneralSettings;
import com.zentario.desktop.client.remote.protocol.rdp.message.share.capability.basic.PairSettings;
import com.zentario.desktop.client.remote.protocol.rdp.message.share.capability.basic.StatusRecord;
import com.zentario.desktop.image.settings.SubtitleTable;
import com.zentario.desktop.image.settings.TextSettings;
import com.zentario.desktop.core.remote.protocol.codec.image.model.settings.records.counter.CompositeRecord;
import com.zentario.desktop.core.remote.protocol.codec.message.part.record.value.pair.IntPairRecord;
import com.zentario.desktop.core.remote.protocol.codec.message.part.record.typed.DefaultedIntPairRecord;
import com.zentario.desktop.core.remote.protocol.codec.message.part.record.typed.FlagsAndCounters;
import com.zentario.desktop.core.remote.protocol.codec.message.part.record.typed.FourFlagRecord;
import com.zentario.desktop.client.remote.protocol.rdp.message.share.capability.extended.ShareSettings;
import com.zentario.desktop.client.rdp.core.codec.protocol.message.extended.header.ExtendedHeaderPacket;
import com.zentario.desktop.a.b.f.c.c.f.h.a.b.pdu.PduDetails;
import com.zentario.desktop.a.b.f.c.c.f.h.a.b.pdu.PduEnvelope;
import com.zentario.desktop.a.b.f.c.c.f.h.a.b.pdu.PduHeader;
import com.zentario.desktop.a.b.f.c.c.f.h.a.b.pdu.PduMessage;
import com.zentario.desktop.client.remote.protocol.rdp.message.share.header.frame.unit.event.AuxiliaryPdu;
import com.zentario.desktop.client.remote.protocol.rdp.message.share.header.frame.unit.event.input.batch.InputBatch;
import com.zentario.desktop.client.rdp.core.codec.protocol.message.input.data.body.events.packet.types.InputEvent;
import com.zentario.desktop.client.remote.protocol.rdp.message.share.header.frame.unit.security.SimpleOption;
import com.zentario.desktop.client.remote.protocol.rdp.message.share.header.frame.unit.security.TransferOption;
import com.zentario.desktop.client.remote.protocol.rdp.message.share.input.InputPdu;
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
import com.zentario.desktop.client.remote.protocol.rdp.message.share.pdu.license.blob.LicenseBlob;
import com.zentario.desktop.a.b.f.c.c.f.d.k.a.status.LicenseErrorBlock;
import com.zentario.desktop.remote.session.rdp.codec.stack.message.pdu.control.ControlPdu;
import com.zentario.desktop.client.remote.protocol.rdp.message.share.pdu.request.ActivationRequestPdu;
import com.zentario.desktop.remote.protocol.rdp.codec.message.share.record.blob.BlobRecord;
import com.zentario.desktop.a.b.f.c.c.f.d.j.counters.CounterBlock;
import com.zentario.desktop.client.remote.protocol.rdp.message.share.pdu.sync.SyncPdu;
import com.zentario.desktop.client.remote.protocol.rdp.message.share.refresh.RefreshPdu;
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
    int channelId = 0;
    int cachedSessionId = -1;
    int messageFlags = 0;
    BatchSender dataSender = null;

    public IoChannel(RdpSession session) {
        super(session);
        // Registers the single lazily created sender with the session, so it is the same instance
        // that sendInputEvent submits to.
        session.getSenders().add(getDataSender());
    }

    @Override
    public String defaultName() {
        return "io";
    }

    @Override
    public void handleData(byte[] data, Counter counter, int packetId, TransferOption option) throws Exception {
        RdpSession session = getSession();
        DataBlock block = new DataBlock(this, data);
        setCurrentBlock(block);

        if (session.getIoState() == 1) {
            // Only data whose transfer flags carry 0x80 is parsed as licensing. open sets the same
            // 0x80 bit on outgoing license packets.
            if (hasFlag(option.getFlags(), 0x80)) {
                LicenseMessageCodec licenseCodec = new LicenseMessageCodec(session);
                licenseCodec.setSettings(block);
                licenseCodec.decode(data, counter);
                LicenseMessage licenseMessage = licenseCodec.getMessage();
                if (licenseMessage instanceof LicenseRequestMessage) {
                    // A fresh codec carries the reply. The decoded one still holds the server's
                    // message, which is passed separately to send.
                    licenseCodec = new LicenseMessageCodec(session);

                    // With a stored license the reply is a ProductInfoMessage, which carries that
                    // license in fillLicenseInfo. Otherwise the client asks for a new one.
                    if (session.hasStoredLicense()) {
                        licenseCodec.setMessage(new ProductInfoMessage(session));
                    } else {
                        licenseCodec.setMessage(new UserLicenseRequest(session));
                    }

                    // The decoded server request is passed as the second argument, so it reaches
                    // open and then fillLicenseMessage as the response. The client random and
                    // server random come from it, and anything other than a LicenseRequestMessage
                    // only logs a warning there.
                    send(licenseCodec, this, licenseMessage);
                } else if (licenseMessage instanceof PlatformChallenge) {
                    licenseCodec = new LicenseMessageCodec(session);
                    licenseCodec.setSettings(block);
                    LicenseResponseMessage licResponse = new LicenseResponseMessage(session);
                    licResponse.setChallenge((PlatformChallenge) licenseMessage);
                    licenseCodec.setMessage(licResponse);
                    send(licenseCodec, this, licenseMessage);
                } else if (licenseMessage instanceof NewLicenseMessage) {
                    session.setRailFlag(2);
                    session.storeLicense(((NewLicenseMessage) licenseMessage).getNewLicenseInfo().getData());
                } else if (licenseMessage instanceof LicenseErrorBlock) {
                    LicenseErrorBlock licenseError = (LicenseErrorBlock) licenseMessage;
                    // Error code 7 is not logged as a warning.
                    if (licenseError.getErrorCode() != 7) {
                        log2.warn("License error." + licenseError.toString());
                    } else {
                        session.setRailFlag(2);
                    }

                    if (licenseError.getStateTransition() == 2) {
                        session.setRailFlag(2);
                    }

                    session.setRailFlag(2);
                } else {
                    System.out.println("License message type " + licenseCodec.getHeader().getType() + " is not found.");
                }

                if (licenseMessage instanceof NewLicenseMessage) {
                    session.storeLicense(((NewLicenseMessage) licenseMessage).getNewLicenseInfo().getData());
                }
            } else {
                System.out.println(this.getClass().getSimpleName() + ", Session IO state is LICENSE. Data  from server is not handled.");
            }
        } else if (session.getIoState() == 2) {
            PduHeader header = new PduHeader(session);
            header.setSettings(block);
            header.decode(data, counter);

            OutboundPacket packet = createPdu(header, block);
            if (packet != null) {
                if (packet instanceof PduMessage) {
                    packet.decode(data, counter);

                    // Order matters. fillShareContainer must run first, because it stores the
                    // share id and preferred bpp that the queued ShareRecord and data PDUs read
                    // back through getChannelId and getMessageFlags. The replies are queued as
                    // ShareRecord, sync, cooperate, activation request, then control, and
                    // session.reset runs only after the input batch is queued.
                    if (packet instanceof CapabilityContainer) {
                        fillShareContainer((CapabilityContainer) packet);
                        send(new ShareRecord(session), this, packet);
                        send(new SyncPdu(session), this, packet);
                        send(new CooperatePdu(session), this, packet);
                        send(new ActivationRequestPdu(session), this, packet);
                        send(new ControlPdu(session), this, packet);
                        enqueue(new InputBatch(getSession()));
                        session.reset();
                    } else if (!(packet instanceof ExtendedHeaderPacket)) {
                        log2.warn("PDU type (0x" + Integer.toHexString(header.getType()) + ") is not found.");
                        System.out.println(packet.getClass().getSimpleName() + ", Data  from server is not handled.");
                    }
                } else if (packet instanceof PduDetails) {
                    packet.decode(data, counter);

                    OutboundPacket subPacket = createSubPdu(header, (PduDetails) packet, block);
                    // An UnhandledPacket is only logged and its body is not decoded.
                    if (!(subPacket instanceof UnhandledPacket)) {
                        subPacket.decode(data, counter);
                    } else {
                        log2.info("unknow type, {}", subPacket);
                    }
                }
            } else {
                log2.info(this.getClass().getSimpleName() + ",Session IO state is CAPABILITY. Data  from server is not handled.");
            }
        } else {
            log2.warn("Session state (" + session.getIoState() + ") is not correct.");
        }
    }

    /**
     * Returns 8 when encrypted. It is ORed into the transfer flags, so client info goes out as
     * 0x40 | 8 = 0x48 and license data as 0x80 | 8 = 0x88.
     */
    public int getEncryptionFlag() {
        return getSession().isEncrypted() ? 8 : 0;
    }

    @Override
    public TransferOption open(OutboundPacket packet, OutboundPacket message) throws Exception {
        TransferOption option = null;
        if (packet instanceof BlobRecord) {
            option = new SimpleOption(getSession(), 1);
            fillBlob((BlobRecord) packet);
        } else if (packet instanceof ClientInfoPdu) {
            option = getSession().createOption(0x40 | getEncryptionFlag());
            fillClientInfo((ClientInfoPdu) packet);
        } else if (packet instanceof LicenseMessageCodec) {
            option = getSession().createOption(0x80 | getEncryptionFlag());
            dispatchLicense((LicenseMessageCodec) packet, message);
        } else if (packet instanceof PduMessage) {
            option = createShareControlResponse((PduMessage) packet, message);
        } else if (packet instanceof PduEnvelope) {
            option = createShareDataResponse((PduEnvelope) packet);
        } else {
            log2.warn(packet.getClass().getSimpleName() + " is not handled. Channel is " + this.getClass().getSimpleName());
        }
        return option;
    }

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
                packet = new UnhandledPacket(getSession());
                log2.info("PDU type " + header.getType() + " is not found");
        }

        // createPdu never returns null. Types 3 and 10 leave packet null here and are replaced by
        // an UnhandledPacket below, the same as unknown types.
        if (packet instanceof PduMessage) {
            ((PduMessage) packet).setHeader(header);
        }

        if (packet == null) {
            packet = new UnhandledPacket(getSession());
            log2.info("PDU type " + header.getType() + " is not found");
        } else {
            packet.setSettings(block);
        }
        return packet;
    }

    public OutboundPacket createSubPdu(PduHeader header, PduDetails details, DataBlock block) {
        OutboundPacket packet = null;
        switch (details.getSubType()) {
            case 20:
                packet = new CooperateStatePdu(getSession());
                break;
            case 31:
                packet = new SyncPdu(getSession());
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
                packet = new UnhandledPacket(getSession());
                log2.info("PDU type2 " + details.getSubType() + " is not found");
        }

        if (packet instanceof PduMessage) {
            ((PduEnvelope) packet).setHeader(header);
            ((PduEnvelope) packet).setDetails(details);
        }

        if (packet == null) {
            packet = new UnhandledPacket(getSession());
            log2.info("PDU type2 " + details.getSubType() + " is not found");
        } else {
            packet.setSettings(block);
        }
        return packet;
    }

    public void fillShareContainer(CapabilityContainer source) {
        // The server's share id is kept as the channel id. It stays 0 until the first capability
        // container arrives.
        setChannelId(source.getShareId());

        // Only the first GeneralSettings block is used. Its size and bpp are echoed back later by
        // buildCapabilities.
        for (ContainerBlock block : source.getBlocks()) {
            if (block instanceof GeneralSettings) {
                GeneralSettings generals = (GeneralSettings) block;
                getSession().setDesktopWidth(generals.getDesktopWidth());
                getSession().setDesktopHeight(generals.getDesktopHeight());
                setMessageFlags(generals.getPreferredBpp());
                break;
            }
        }
    }

    public void fillBlob(BlobRecord source) throws NoSuchPaddingException, NoSuchAlgorithmException,
            InvalidKeyException, IOException {
        // The 32 fresh random bytes must reach the key exchange before getEncryptedRandom and
        // generateKeys, which both depend on them.
        byte[] clientRandom = new byte[32];
        new SecureRandom().nextBytes(clientRandom);
        KeyExchange keyExchange = getSession().getKeyExchange();
        keyExchange.setClientRandom(clientRandom);
        source.setEncryptedRandom(keyExchange.getEncryptedRandom());
        keyExchange.generateKeys();
    }

    public void fillClientInfo(ClientInfoPdu clientInfo) {
        RdpSession session = getSession();
        // Remote app mode needs at least one application as well as the remote app desktop type.
        boolean remoteApp = session.getApplicationCount() > 0 && session.getDesktopType() == DesktopType.REMOTE_APP.getId();
        InfoFields fields = clientInfo.getInfoFields();
        fields.setCodePage(0);
        // auto logon only when both user name and password are present
        boolean autoLogon = !isBlank(session.getUserName()) & !isBlank(session.getPassword());
        // Without auto logon the flags are 0x210173. Auto logon makes them 0x21017B, and remote
        // app mode adds 0x8000 for 0x21817B.
        int flags = 0x210173 | (autoLogon ? 8 : 0);
        if (remoteApp) {
            flags |= 0x8000;
        }
        fields.setFlags(flags);
        fields.setDomain(session.getDomain());
        fields.setUserName(session.getUserName());
        fields.setPassword(session.getPassword());
        // In remote app mode the alternate shell and working directory are left unset.
        if (!remoteApp) {
            fields.setAlternateShell(session.getAlternateShell());
            fields.setWorkingDirectory(session.getWorkingDirectory());
        }
        ExtendedInfo extendedInfo = fields.getExtendedInfo();
        Socket socket = getSession().getConnection().getSocket();
        // The address family is set only for an open socket whose local address is IPv4 (2) or
        // IPv6 (23). Otherwise the family and client address keep whatever ExtendedInfo already
        // holds.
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
                    // Only the family follows the socket. The client address string is always the
                    // loopback literal.
                    extendedInfo.setClientAddress("127.0.0.1");
                }
            } else {
                log2.warn("Socket is closed");
            }
        } else {
            log2.warn("Socket is null");
        }
        extendedInfo.setClientDirectory("C:\\WINNT\\System32\\mstscax.dll");
        // The time zone block is filled with fixed values and does not follow the local machine's
        // zone.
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
        int performanceFlags = session.getPerformanceFlags();
        // Remote app mode always sends performance flags 7. Otherwise a value of 0 or below leaves
        // the field unset.
        if (remoteApp) {
            performanceFlags = 7;
        }
        if (performanceFlags > 0) {
            extendedInfo.setPerformanceFlags(performanceFlags);
        }
    }

    public void dispatchLicense(LicenseMessageCodec licenseCodec, OutboundPacket response) throws Exception {
        // Every outgoing license message gets header version 3.
        licenseCodec.getHeader().setVersion(3);
        LicenseMessage licenseMessage = licenseCodec.getMessage();
        if (licenseMessage instanceof ClientLicenseMessage) {
            fillLicenseMessage((ClientLicenseMessage) licenseMessage, response);
        } else if (licenseMessage instanceof LicenseResponseMessage) {
            fillLicenseResponse((LicenseResponseMessage) licenseMessage, response);
        }
    }

    public void fillLicenseMessage(ClientLicenseMessage message, OutboundPacket response) throws Exception {
        if (response instanceof LicenseRequestMessage) {
            LicenseRequestMessage request = (LicenseRequestMessage) response;
            LicenseCrypto crypto = getSession().getLicenseCrypto();
            // Both randoms must be set before generateKeys. The keys derived here are used by
            // encrypt and getMacCalculator in fillLicenseInfo.
            crypto.setClientRandom(clientRandom);
            crypto.setServerRandom(request.getServerRandom());
            crypto.generateKeys();
            if (message instanceof ProductInfoMessage) {
                fillLicenseInfo((ProductInfoMessage) message, request);
            } else if (message instanceof UserLicenseRequest) {
                fillNewLicenseRequest((UserLicenseRequest) message, request);
            }
        } else {
            log2.warn("rdpDataServer is not ServerLicenseRequest");
        }
    }

    public void fillLicenseInfo(ProductInfoMessage info, LicenseRequestMessage request) throws IOException,
            NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeyException {
        RdpSession session = getSession();
        info.setAlgorithm(1);
        PlatformInfo platform = info.getPlatformInfo();
        platform.setPlatformId(67108864);
        platform.setVersion(65536);
        info.setClientRandom(clientRandom);
        LicenseBlob secretBlob = info.getSecretBlob();
        secretBlob.setType(2);
        secretBlob.setData(createBytes(72));
        LicenseBlob licenseBlob = info.getLicenseInfoBlob();
        licenseBlob.setType(1);
        licenseBlob.setData(session.getStoredLicense());
        LicenseBlob hashBlob = info.getHashBlob();
        hashBlob.setType(1);
        ChallengeResponseData responseData = new ChallengeResponseData(getSession());
        responseData.setHardwareId(getSession().getHardwareId());
        // The platform values are copied so that the encrypted hardware id and the hash cover the
        // same platform as the message.
        responseData.getPlatformInfo().copyFrom(platform);
        byte[] bytes = responseData.toBytes();
        // The same plaintext bytes are encrypted and fed to the MAC.
        info.setEncryptedHardwareId(getSession().getLicenseCrypto().encrypt(bytes));
        hashBlob.setData(getSession().getLicenseCrypto().getMacCalculator().update(bytes));
    }

    public void fillNewLicenseRequest(UserLicenseRequest request, LicenseRequestMessage serverRequest) {
        RdpSession session = getSession();
        request.setAlgorithm(1);
        PlatformInfo platform = request.getPlatformInfo();
        platform.setPlatformId(67108864);
        platform.setVersion(65536);
        request.setClientRandom(clientRandom);
        LicenseBlob secretBlob = request.getSecretBlob();
        secretBlob.setType(0);
        secretBlob.setData(createBytes(72));
        LicenseBlob userNameBlob = request.getUserNameBlob();
        userNameBlob.setType(15);
        // The session user name and client name must be non-null here. The client name is encoded
        // as US-ASCII, so Java replaces characters outside ASCII with '?'.
        userNameBlob.setData(session.getUserName().getBytes(StandardCharsets.UTF_8));
        userNameBlob.setFormat(blobFormat);
        LicenseBlob clientNameBlob = request.getClientNameBlob();
        clientNameBlob.setType(16);
        clientNameBlob.setData(session.getClientName().getBytes(StandardCharsets.US_ASCII));
        clientNameBlob.setFormat(blobFormat);
    }

    public void fillLicenseResponse(LicenseResponseMessage response, OutboundPacket serverMessage) throws Exception {
        PlatformChallenge challenge = response.getChallenge();
        LicenseBlob challengeBlob = response.getChallengeResponseBlob();
        challengeBlob.setType(1);
        challengeBlob.setData(challenge.getEncryptedChallenge().getData());
        LicenseBlob hashBlob = response.getHashBlob();
        hashBlob.setType(1);
        ChallengeResponseData responseData = new ChallengeResponseData(getSession());
        responseData.setHardwareId(getSession().getHardwareId());
        PlatformInfo platform = responseData.getPlatformInfo();
        platform.setPlatformId(67108864);
        platform.setVersion(65536);
        LicenseCrypto crypto = getSession().getLicenseCrypto();
        byte[] bytes = responseData.toBytes();
        // The encrypted payload is the challenge data followed by the hardware-id bytes. The MAC
        // on the next line covers only the hardware-id bytes.
        response.setEncryptedHardwareId(crypto.encrypt(concat(new byte[][]{challenge.getChallengeData(), bytes})));
        hashBlob.setData(crypto.getMacCalculator().update(bytes));
    }

    public TransferOption createShareControlResponse(PduMessage message, OutboundPacket response) {
        TransferOption option = null;
        // Every share control PDU is stamped with the cached MCS user id as its source.
        message.getHeader().setSource(getCachedSessionId());
        if (message instanceof ShareRecord) {
            if (response instanceof CapabilityContainer) {
                // An option is created only for an encrypted session, as 0x30 | 8 = 0x38.
                // Otherwise null is returned.
                if (getSession().isEncrypted()) {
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

    public TransferOption createShareDataResponse(PduEnvelope envelope) {
        TransferOption option = null;
        if (getSession().isEncrypted()) {
            // Without encryption the option stays null, and the sync branch below uses the same
            // check before touching it.
            option = getSession().createOption(getEncryptionFlag());
        }
        envelope.getHeader().setSource(getCachedSessionId());
        PduDetails details = envelope.getDetails();
        // Every outgoing data PDU carries the share id taken from the server's capability
        // container. Stream id is 1, and no compression is used.
        details.setShareId(getChannelId());
        details.setPadding(0);
        details.setStreamId(1);
        details.setCompressionType(0);
        details.setCompressedLength(0);
        if (envelope instanceof SyncPdu) {
            if (getSession().isEncrypted()) {
                // For sync on an encrypted session the flags become 0x20 | 8 = 0x28.
                option.setFlags(0x20 | getEncryptionFlag());
            }
            fillSync((SyncPdu) envelope);
        } else if (envelope instanceof CooperateStatePdu) {
            fillCooperateState((CooperateStatePdu) envelope);
        } else if (envelope instanceof ControlPdu) {
            fillControl((ControlPdu) envelope);
        } else if (!(envelope instanceof RefreshPdu)
                && !(envelope instanceof InputPdu)
                && !(envelope instanceof AuxiliaryPdu)) {
            log2.warn("ShareDataHeaderObject type is " + envelope.getClass().getName() + " is not handled.");
        }
        return option;
    }

    public void fillSync(SyncPdu sync) {
        sync.setMessageType(1);
        // 1002 matches the originator id sent in fillInputCapability.
        sync.setTargetUser(1002);
    }

    public void fillCooperateState(CooperateStatePdu state) {
        state.setGrantId(0);
        state.setControlId(0);
    }

    public void fillControl(ControlPdu control) {
        control.setFontCount(0);
        control.setTotalFontCount(0);
        control.setListFlags(3);
        control.setEntrySize(50);
    }

    /**
     * Appends capability sets to metaSets in the order they are sent and never clears it.
     * withIconCache adds the two icon sets, and showDesktop adds the desktop-only sets.
     */
    public void buildCapabilities(LinkedList<ContainerBlock> metaSets, boolean withIconCache, boolean showDesktop) {
        RdpSession session = getSession();

        ExtendedSettings ieeeDetail = new ExtendedSettings(session);
        ieeeDetail.setOsMajorType(1);
        ieeeDetail.setOsMinorType(3);
        ieeeDetail.setProtocolVersion(512);
        ieeeDetail.setPadding(0);
        ieeeDetail.setCompressionTypes(0);
        ieeeDetail.setExtraFlags(0x040d);
        ieeeDetail.setUpdateCapability(0);
        ieeeDetail.setRemoteUnshare(0);
        ieeeDetail.setCompressionLevel(0);
        ieeeDetail.setRefreshRectSupported(false);
        ieeeDetail.setSuppressOutputSupported(false);
        metaSets.add(ieeeDetail);

        // The display is reset before the capability sets describing it are built.
        session.getDisplay().reset();

        GeneralSettings generals = new GeneralSettings(session);
        // Echoes the bpp the server sent. It is 0 if no GeneralSettings block has been seen.
        generals.setPreferredBpp(getMessageFlags());
        generals.setReceive1Bpp(true);
        generals.setReceive4Bpp(true);
        generals.setReceive8Bpp(true);
        generals.setDesktopWidth(session.getDesktopWidth());
        generals.setDesktopHeight(session.getDesktopHeight());
        generals.setPadding(0);
        generals.setDesktopResize(true);
        generals.setBitmapCompression(true);
        generals.setHighColorFlags(0);
        generals.setDrawingFlags(0);
        generals.setMultipleRectangles(true);
        generals.setTrailingPadding(0);
        metaSets.add(generals);

        StatusRecord status = new StatusRecord(session);
        status.setTerminalDescriptor(createBytes(16));
        status.setHeaderPadding(0);
        status.setSaveXGranularity(1);
        status.setSaveYGranularity(20);
        status.setGranularityPadding(0);
        status.setMaximumOrderLevel(1);
        status.setFontCount(0);
        status.setOrderFlags(202);
        status.setDstBltSupported(true);
        status.setPatBltSupported(true);
        status.setScrBltSupported(true);
        status.setMemBltSupported(true);
        status.setMem3BltSupported(false);
        status.setAnsiTextSupported(false);
        status.setExtendedAnsiTextSupported(false);
        status.setDrawNineGridSupported(false);
        status.setLineToSupported(true);
        status.setMultiDrawNineGridSupported(true);
        status.setOpaqueRectSupported(true);
        status.setSaveBitmapSupported(true);
        status.setWideTextSupported(false);
        status.setMemBltV2Supported(true);
        status.setMem3BltV2Supported(true);
        status.setMultiDstBltSupported(false);
        status.setMultiPatBltSupported(false);
        status.setMultiScrBltSupported(false);
        status.setMultiOpaqueRectSupported(false);
        status.setFastIndexSupported(false);
        status.setPolygonSolidSupported(false);
        status.setPolygonBrushSupported(false);
        status.setPolylineSupported(true);
        status.setOrder23Supported(false);
        status.setFastGlyphSupported(false);
        status.setEllipseSolidSupported(false);
        status.setEllipseBrushSupported(false);
        status.setGlyphIndexSupported(true);
        status.setOrder28Supported(false);
        status.setOrder29Supported(false);
        status.setOrder30Supported(false);
        status.setOrder31Supported(false);
        status.setTextFlags(0);
        int multifrag = 4;
        if (showDesktop && getSession().isStreamMode()) {
            if (!getSession().getRequest().isEnableFrameMaker()) {
                // With multifrag at 4 this gives 4 ^ 4 = 0. The extended order flags are therefore
                // sent as 0 only when the desktop is shown, the session is in stream mode and the
                // frame maker is disabled; otherwise they are 4.
                multifrag ^= 4;
            }
        }
        status.setOrderSupportExFlags(multifrag);
        status.setExtraFlagsPadding(0);
        status.setDesktopSaveSize(230400);
        status.setSaveSizePadding(0);
        status.setTrailingPadding(0);
        status.setTextCodePage(0);
        status.setCodePagePadding(0);
        metaSets.add(status);

        if (showDesktop) {
            CompositeRecord compositeRecord = new CompositeRecord(session);
            metaSets.add(compositeRecord);
            compositeRecord.setPadding(0);
            compositeRecord.setExtraPadding(0);
            compositeRecord.setCacheVersion(3);
            compositeRecord.getFirstCache().configure(120, false);
            compositeRecord.getSecondCache().configure(120, false);
            compositeRecord.getThirdCache().configure(336, false);
            compositeRecord.getFourthCache().configure(0, false);
            compositeRecord.getFifthCache().configure(0, false);
            compositeRecord.setTrailingBytes(createBytes(12));
        }

        PairRecord pairRecord = new PairRecord(session);
        metaSets.add(pairRecord);
        pairRecord.setFlags(6);
        pairRecord.setChunkSize(0);

        if (showDesktop) {
            FourFlagRecord penetrate = new FourFlagRecord(session);
            metaSets.add(penetrate);
            penetrate.setHelpKey(false);
            penetrate.setHelpKeyIndex(false);
            penetrate.setHelpExtendedKey(false);
            penetrate.setWindowManagerKey(false);
        }

        if (showDesktop) {
            FlagsAndCounters cacheSet = new FlagsAndCounters(session);
            metaSets.add(cacheSet);
            cacheSet.setControlFlags(0);
            cacheSet.setRemoteDetach(false);
            cacheSet.setControlInterest(2);
            cacheSet.setDetachInterest(2);
        }

        FlaggedRecord flagged = new FlaggedRecord(session);
        metaSets.add(flagged);
        flagged.setColorPointer(true);
        flagged.setColorPointerCacheSize(20);
        // The pointer cache size is set only when the session has a pointer cache; otherwise the
        // record's default is kept.
        if (session.hasPointerCache()) {
            flagged.setPointerCacheSize(20);
        }

        ShareSettings pair = new ShareSettings(session);
        metaSets.add(pair);
        pair.setNodeId(0);
        pair.setPadding(0);

        TextSettings textSettings = new TextSettings(session);
        metaSets.add(textSettings);
        textSettings.setInputFlags(1);
        textSettings.setPadding(0);
        textSettings.setKeyboardLayout(session.getKeyboardLayout());
        textSettings.setKeyboardType(session.getKeyboardType());
        textSettings.setKeyboardSubType(session.getKeyboardSubType());
        textSettings.setFunctionKeyCount(session.getFunctionKeyCount());
        textSettings.setImeFileName(session.getImeFileName());

        if (showDesktop) {
            PairSettings pairSettings = new PairSettings(session);
            metaSets.add(pairSettings);
            pairSettings.setSoundFlags(1);
            pairSettings.setPadding(0);
        }

        DefaultedIntPairRecord offscreenSupport = new DefaultedIntPairRecord(session);
        metaSets.add(offscreenSupport);
        offscreenSupport.setFontSupportFlags(1);
        offscreenSupport.setPadding(0);

        if (showDesktop) {
            // Glyph caches are offered unless the session is in stream mode without order drawing.
            if (!session.isStreamMode() || session.isOrderDrawingEnabled()) {
                SubtitleTable subtitle = new SubtitleTable(session);
                metaSets.add(subtitle);
                // The glyph cache array must hold at least ten entries, because indexes 0 to 9 are
                // written.
                IntPairRecord[] subs = subtitle.getGlyphCaches();
                subs[0].setCache(254, 4);
                subs[1].setCache(254, 4);
                subs[2].setCache(254, 8);
                subs[3].setCache(254, 8);
                subs[4].setCache(254, 16);
                subs[5].setCache(254, 32);
                subs[6].setCache(254, 64);
                subs[7].setCache(254, 128);
                subs[8].setCache(254, 256);
                subs[9].setCache(64, 2048);
                subtitle.getFragmentCache().setCache(256, 256);
                subtitle.setGlyphSupportLevel(2);
                subtitle.setPadding(0);
            }
        }

        if (withIconCache) {
            IntegerData iconSize = new IntegerData(session);
            iconSize.setSupportLevel(3);
            metaSets.add(iconSize);

            TripleIntData iconCacheInfo = new TripleIntData(session);
            iconCacheInfo.setSupportLevel(3);
            // These counts apply only when the desktop is not shown. fillInputCapability always
            // passes true, so its counts come from the native params.
            int icons = 3;
            int iconCaches = 12;
            if (showDesktop) {
                // Both native params must be present as Integer. A missing key throws
                // NullPointerException on unboxing, and another type throws ClassCastException.
                icons = (Integer) session.getRequest().getNativeParams().get("numIconCaches");
                iconCaches = (Integer) session.getRequest().getNativeParams().get("numIconCacheEntries");
            }
            iconCacheInfo.setIconCacheCount(icons);
            iconCacheInfo.setIconCacheEntries(iconCaches);
            metaSets.add(iconCacheInfo);
        }
    }

    public void fillInputCapability(ShareRecord source) {
        RdpSession session = getSession();
        // Remote app mode decides whether the icon cache sets are added.
        boolean useDefaultCache = session.getApplicationCount() > 0 && session.getDesktopType() == DesktopType.REMOTE_APP.getId();
        source.setShareId(getChannelId());
        source.setOriginatorId(1002);
        source.setSourceDescriptor("RDP");
        source.setPadding(0);
        buildCapabilities(source.getCapabilities(), useDefaultCache, true);
    }

    public void sendInputEvent(InputEvent event) {
        getDataSender().submit(event);
        try {
            // Pauses 1 ms after each submitted event. An interrupt is swallowed here, and catching
            // InterruptedException leaves the thread's interrupt status cleared.
            Thread.sleep(1L);
        } catch (InterruptedException ee) {
            // ignored
        }
    }

    public int getChannelId() {
        return this.channelId;
    }

    public void setChannelId(int channelId) {
        this.channelId = channelId;
    }

    public int getCachedSessionId() {
        // The MCS user id is cached only once it is 1 or more. A value of 0 or below is fetched
        // again on every call.
        if (cachedSessionId < 1) {
            cachedSessionId = getSession().getMcsInfo().getUserId();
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
     * Created on first use and reused afterwards.
     */
    public BatchSender getDataSender() {
        if (dataSender == null) {
            dataSender = new BatchSender(getSession(), this);
        }
        return dataSender;
    }
}
