/*
 * Device-redirection handler that keeps registered devices in a map keyed by ids from 100 up,
 * registering the session's disk on construction. For native sessions whose drive mode is not
 * "none", handleData looks at the packet id of each message's first chunk. That id decides whether
 * the message is wrapped into an RdpdrChannelCommand for the transport, handed to the parent
 * handler, or both, and later chunks follow the same decision. processBuffered decodes complete
 * messages through createPacket, answers them with dispatch and routes IO requests to the device
 * owning their id, while send fills in outgoing packets. onChunk buffers a device-list message and
 * replaces it with one rebuilt by sendNativeDeviceList, which also cancels any deferred announce
 * request.
 */
package com.zentario.desktop.clipboard.redirect;

import com.zentario.desktop.api.vo.TransEnvironment;
import com.zentario.desktop.channel.command.DiskDevice;
import com.zentario.desktop.command.RdpdrChannelCommand;
import com.zentario.desktop.codec.OutboundPacket;
import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RawElement;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.remote.rdp.client.codec.channel.BufferedHandler;
import com.zentario.desktop.irp.header.AbstractCapability;
import com.zentario.desktop.irp.header.ComponentPacket;
import com.zentario.desktop.app.gateway.rdp.protocol.message.rdpdr.base.HeaderAware;
import com.zentario.desktop.irp.header.IrpRequestHeader;
import com.zentario.desktop.irp.header.IrpResponseHeader;
import com.zentario.desktop.smb.context.base.CreateContext;
import com.zentario.desktop.smb.context.info.FileIdContext;
import com.zentario.desktop.smb.context.info.FileIdInfoContext;
import com.zentario.desktop.app.gateway.rdp.protocol.message.rdpdr.pdu.ClientCoreCapabilityResponse;
import com.zentario.desktop.app.gateway.rdp.protocol.message.rdpdr.pdu.ClientDeviceListAnnounce;
import com.zentario.desktop.app.gateway.rdp.protocol.message.rdpdr.pdu.ClientDeviceListAnnounceRequest;
import com.zentario.desktop.app.gateway.rdp.protocol.message.rdpdr.pdu.ClientIdConfirm;
import com.zentario.desktop.app.gateway.rdp.protocol.message.rdpdr.pdu.ClientNameRequest;
import com.zentario.desktop.app.gateway.rdp.protocol.message.rdpdr.pdu.CoreCapability;
import com.zentario.desktop.app.gateway.rdp.protocol.message.rdpdr.pdu.DeviceAnnounceResponse;
import com.zentario.desktop.app.gateway.rdp.protocol.message.rdpdr.pdu.ServerAnnounceRequest;
import com.zentario.desktop.app.gateway.rdp.protocol.message.rdpdr.pdu.ServerClientNameRequest;
import com.zentario.desktop.rdp.capabilities.FillerCapability;
import com.zentario.desktop.rdp.capabilities.GeneralCapability;
import com.zentario.desktop.rdp.capabilities.PlaceholderCapability;
import com.zentario.desktop.rdp.capabilities.ReservedCapability;
import com.zentario.desktop.rdp.capabilities.SpareCapability;
import com.zentario.desktop.a.b.f.c.c.f.h.a.b.option.OptionBase;
import com.zentario.desktop.core.remote.rdp.codec.packet.data.container.body.ContainerRecord;
import com.zentario.desktop.core.remote.rdp.codec.packet.data.container.body.FlagsRecord;
import com.zentario.desktop.counter.api.Counter;
import com.zentario.desktop.task.pool.TaskScheduler;

import java.io.IOException;
import java.util.Collection;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RdpdrChannel extends BufferedHandler {

    private static final Logger logger = LoggerFactory.getLogger(RdpdrChannel.class);

    /**
     * First key given out by getChannelMode. handleData treats device ids below it as not
     * registered here. In a native session a 25714 packet for device 3 goes to the transport,
     * while one for device 100 is forwarded to the parent.
     */
    private static final int INITIAL_CHANNEL_ID = 100;

    public RdpdrChannel(RdpSession session) {
        super(session);
        // The session's disk is the drive this channel announces.
        TransEnvironment environment = session.getTransEnvironment();
        // Without storage info the map starts empty, and IO requests reaching this handler find no
        // device.
        if (environment != null && environment.getMyStorageInfo() != null) {
            getChannelMode(new DiskDevice(session, environment.getMyStorageInfo()));
        }
    }

    @Override
    public String defaultName() {
        return "rdpdr";
    }

    CoreCapability coreCapability;
    ClientIdConfirm clientInfo;
    ClientDeviceListAnnounce clientDeviceList;

    // <DeviceId, Device>
    ConcurrentHashMap<Integer, AbstractCapability> channels;
    int nextChannelId = INITIAL_CHANNEL_ID;

    /**
     * Set from 17232 messages by readDriveCapabilityVersion. A value of 1 makes
     * sendNativeDeviceList copy the client's device entries unchanged; any other value has type-8
     * entries rewritten.
     */
    private int driveCapabilityVersion = 1;
    /**
     * Future of a delayed announce request; sendNativeDeviceList cancels it while it is still
     * pending.
     */
    private ScheduledFuture pendingAnnounce = null;
    /**
     * When true in a native session, scheduleDeviceAnnounce delays the request by 3 seconds. The
     * task clears the flag when it runs, and sendNativeDeviceList sets it again after cancelling.
     */
    private boolean announceDeferred = false;

    /**
     * Compared ignoring case. "none" turns off native interception and onChunk, "rw" skips the
     * access check, and any other value makes readDriveCapabilityCheck deny some IO requests.
     */
    private String driveMode = "rw";

    /**
     * Both flags are set only when a first chunk arrives, and they keep their values for the rest
     * of that message's chunks.
     */
    private boolean handledLocally = false;
    private boolean forwardRequest = false;

    /**
     * native 连接且 drive mode 不为 none 时，按首个 chunk 的包类型决定是否把消息封装为命令发给 transport，
     * 以及是否继续交给父类处理。
     */
    @Override
    public void handleData(byte[] data, Counter cursor, int length, OptionBase options) throws Exception {
        // Saved before the flags record is decoded, so the parent still receives the message from
        // its start.
        int position = cursor.get();

        if (getSession().isNativeUser() && !"none".equalsIgnoreCase(driveMode)) {
            FlagsRecord flagRecord = new FlagsRecord(getSession());
            flagRecord.decode(data, cursor);

            // 首个 chunk
            if ((flagRecord.getValue() & 1) == 1) {
                ComponentPacket header = new ComponentPacket(getSession());
                // A separate counter reads the header and the device id, leaving cursor just past
                // the flags record for the copy into the command.
                Counter peekCursor = newCursorAt(cursor.get());
                header.decode(data, peekCursor);

                switch (header.getPacketId()) {
                    case 17219:
                    case 18798:
                    case 21328:
                    case 21836:
                        // Messages with these ids are both sent to the transport and forwarded to
                        // the parent handler.
                        handledLocally = true;
                        forwardRequest = true;
                        break;

                    case 18770:
                    case 25714:
                        int deviceId = readIntValue(data, peekCursor, true);
                        if (deviceId < INITIAL_CHANNEL_ID) {
                            handledLocally = true;
                            forwardRequest = false;

                            if (header.getPacketId() == 18770) {
                                // The check decodes from four bytes past the flags record. If it
                                // has already answered the request with a denial, it returns true
                                // and handledLocally becomes false. With forwardRequest also
                                // false, the message then goes nowhere else; otherwise it goes to
                                // the transport.
                                handledLocally = !readDriveCapabilityCheck(data, newCursorAt(cursor.get() + 4));
                            }
                        } else {
                            handledLocally = false;
                            forwardRequest = true;
                        }
                        break;

                    default:
                        handledLocally = false;
                        forwardRequest = true;
                        break;
                }
            }

            if (handledLocally) {
                RdpdrChannelCommand command = new RdpdrChannelCommand();
                // This is the same wrapping as the rail channel: kind, value, payload length and
                // every byte after the flags record, with the cursor moved to length.
                int packetLen = length - cursor.get();
                command.writeInt(flagRecord.getKind());
                command.writeInt(flagRecord.getValue());
                command.writeInt(packetLen);
                command.write(data, cursor.get(), packetLen);
                cursor.getAndAdd(packetLen);
                getSession().getTransport().send(command);
            }
            // Messages kept for the transport alone stop here, as do messages answered by the
            // access check.
            if (!forwardRequest) {
                return;
            }
        }

        // Non-native sessions and drive mode "none" come straight here. A fresh counter restarts
        // at the saved position because cursor may already be at length.
        super.handleData(data, newCursorAt(position), length, options);
    }

    /**
     * Routing state for onChunk, carried from a message's first chunk to its later ones:
     * lastPacketId selects buffering and inDataStream selects pass-through.
     */
    private boolean inDataStream = false;
    private int lastPacketId = -1;
    private PacketBuffer pendingBuffer = null;

    /**
     * 缓存设备列表通告消息的所有 chunk，收到最后一个 chunk 后调用 sendNativeDeviceList；
     * drive mode 为 none 时不处理。
     */
    @Override
    public void onChunk(int kind, int flag, byte[] chunk) throws Exception {
        // Every chunk is dropped in this mode, so this method writes nothing.
        if ("none".equalsIgnoreCase(driveMode)) {
            return;
        }

        // 首个 chunk
        if ((flag & 1) == 1) {
            ComponentPacket header = new ComponentPacket(getSession());
            header.decode(chunk, getCursor());
            lastPacketId = header.getPacketId();

            switch (lastPacketId) {
                case 17232:
                    // The version is read from this chunk alone. The message itself is not written
                    // on, since inDataStream stays false.
                    readDriveCapabilityVersion(chunk, getCursor());
                    inDataStream = false;
                    break;
                case 17473:
                    inDataStream = false;
                    // A fresh buffer is started for each message; the first chunk is appended
                    // below along with the rest.
                    pendingBuffer = new PacketBuffer();
                    break;

                case 18755:
                    // Only this packet id is passed through, with each chunk re-wrapped using its
                    // own kind and flag.
                    inDataStream = true;
                    break;

                default:
                    inDataStream = false;
                    break;
            }
        }

        // Continuation chunks carry no header, so the id remembered from the first chunk decides.
        // A single chunk with flag 3 is buffered and sent in the same call.
        if (lastPacketId == 17473) {
            try {
                pendingBuffer.write(chunk);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }

            // 最后一个 chunk
            if ((flag & 2) == 2) {
                // The buffered device list is not written as received; only the rebuilt list goes
                // out.
                sendNativeDeviceList(pendingBuffer.toByteArray());
                pendingBuffer = null;
            }
        }

        if (inDataStream) {
            ContainerRecord record = new ContainerRecord(getSession());
            FlagsRecord flagRecord = record.getMetadata();
            flagRecord.setKind(kind);
            record.setHeader(chunk);
            flagRecord.setValue(flag);
            writeData(record.toBytes(), createMessage());
        }
    }

    @Override
    public void processBuffered(byte[] data, Counter cursor, int length) throws Exception {
        // Only component 17522 is acted on; createPacket decodes other components as RawElement,
        // and they are ignored.
        ComponentPacket header = new ComponentPacket(getSession());
        header.decode(data, cursor);

        OutboundPacket cap = this.createPacket(header);
        cap.decode(data, cursor);

        if (header.getComponent() == 17522) {
            // The replies follow the handshake. A CoreCapability is stored and answered with a
            // core capability response and a client name. A ClientIdConfirm is stored and answered
            // with the device list. Both announce packets lead to scheduleDeviceAnnounce.
            if (cap instanceof CoreCapability) {
                this.setCoreCapability((CoreCapability) cap);
                dispatch(new ClientCoreCapabilityResponse(getSession()), this, cap);
                dispatch(new ClientNameRequest(getSession()), this, cap);
            } else if (cap instanceof ClientIdConfirm) {
                this.setClientInfo((ClientIdConfirm) cap);
                dispatch(new ClientDeviceListAnnounce(getSession()), this, cap);
            } else if (cap instanceof ServerAnnounceRequest) {
                // Relies on a CoreCapability stored by an earlier message; only version 5 triggers
                // the announce here.
                if (this.getCoreCapability().getVersion() == 5) {
                    scheduleDeviceAnnounce(cap);
                }
            } else if (cap instanceof DeviceAnnounceResponse) {
                scheduleDeviceAnnounce(cap);
            } else if (cap instanceof ServerClientNameRequest) {
            }

            // IO 请求交给对应设备处理
            if (cap instanceof IrpRequestHeader) {
                // cursor is where decoding the request stopped, which is where the device
                // continues reading.
                this.handleData(data, cursor, length, (IrpRequestHeader) cap);
            }
        }
    }

    @Override
    public void send(OutboundPacket packet, OptionBase option, OutboundPacket response) {
        // fillCoreCapability casts the third argument to CoreCapability, matching the received
        // packet passed to dispatch next to ClientCoreCapabilityResponse in processBuffered.
        // Packet types not listed here are only logged.
        if (packet instanceof ClientCoreCapabilityResponse) {
            fillCoreCapability((ClientCoreCapabilityResponse) packet, (CoreCapability) response);
        } else if (packet instanceof ClientNameRequest) {
            fillClientName((ClientNameRequest) packet);
        } else if (packet instanceof ClientDeviceListAnnounce) {
            setSettings((ClientDeviceListAnnounce) packet);
        } else if (packet instanceof ClientDeviceListAnnounceRequest) {
            releaseChannels((ClientDeviceListAnnounceRequest) packet);
        } else {
            logger.warn(packet.getClass().getSimpleName() + " is  not handled.");
        }
    }

    /**
     * native 连接且 announceDeferred 为 true 时延迟 3 秒发送 ClientDeviceListAnnounceRequest，否则立即发送。
     */
    private void scheduleDeviceAnnounce(OutboundPacket cap) {
        // The task clears announceDeferred so a later call sends at once. It logs failures rather
        // than throwing, because it may run on the scheduler's thread.
        Runnable send = () -> {
            try {
                announceDeferred = false;
                dispatch(new ClientDeviceListAnnounceRequest(getSession()), this, cap);
            } catch (Exception e) {
                logger.error("send ClientDeviceListAnnounceRequest failed", e);
            }
        };

        if (getSession().isNativeUser() && announceDeferred) {
            // Only the delayed case keeps a future, so sendNativeDeviceList has something to
            // cancel.
            pendingAnnounce = TaskScheduler.getInstance().schedule(send, 3, TimeUnit.SECONDS);
        } else {
            send.run();
        }
    }

    /**
     * 根据缓存的设备列表通告重新组包：先写入已登记的设备，再追加 client 上报的设备，
     * 然后按 1600 字节分块发送。
     */
    private void sendNativeDeviceList(byte[] chunk) {
        try {
            // 取消尚未发送的 DeviceListAnnounceRequest
            if (pendingAnnounce != null && !pendingAnnounce.isDone() && !pendingAnnounce.isCancelled()) {
                // The rebuilt list replaces the waiting request. announceDeferred is set back so
                // the next scheduleDeviceAnnounce waits again.
                pendingAnnounce.cancel(true);
                pendingAnnounce = null;
                announceDeferred = true;
            }

            Counter cursor = getCursor();
            new ComponentPacket(getSession()).decode(chunk, cursor);
            // The client's device count follows the header; cursor then points at its first entry.
            int deviceCount = readIntValue(chunk, cursor, true);

            PacketBuffer buffer = new PacketBuffer();

            ClientDeviceListAnnounceRequest request = new ClientDeviceListAnnounceRequest(getSession());
            ComponentPacket requestHeader = request.getHeader();
            requestHeader.setComponentAndPacketId(request.getComponent(), request.getPacketId());
            requestHeader.encode(buffer);

            // Gives each of this handler's devices its map key as id before any device is encoded.
            releaseChannels(request);
            Map remoteAppChannel = getSession().getRemoteAppChannel().getChannels();
            // The count covers both sources: one device in the session's remote-app channel map
            // plus two client entries gives 3.
            buffer.write(intToBytesQuad(remoteAppChannel.size() + deviceCount, true));
            for (AbstractCapability device : (Collection<AbstractCapability>) remoteAppChannel.values()) {
                device.encode(buffer);
            }

            if (driveCapabilityVersion == 1) {
                // Version 1 copies all remaining client entries byte for byte.
                buffer.write(chunk, cursor.get(), chunk.length - cursor.get());
            } else {
                for (int i = 0; i < deviceCount; i++) {
                    int position = cursor.get();
                    int deviceType = readIntValue(chunk, cursor, true);
                    int deviceId = readIntValue(chunk, cursor, true);
                    cursor.getAndAdd(8);
                    // An entry of type 8 is copied up to its length field, followed by a zero
                    // length written as four zero bytes, and its data is skipped. Any other entry
                    // is copied together with its data.
                    if (deviceType == 8) {
                        buffer.write(chunk, position, cursor.get() - position);
                        buffer.write(new byte[4]);
                        int driveDataLen = readIntValue(chunk, cursor, true);
                        cursor.getAndAdd(driveDataLen);
                    } else {
                        int dataLen = readIntValue(chunk, cursor, true);
                        cursor.getAndAdd(dataLen);
                        buffer.write(chunk, position, cursor.get() - position);
                    }
                }
            }

            Counter count = this.getCursor();
            byte[] cmd = buffer.toByteArray();
            int length = cmd.length;
            int chunkLen = 1600;
            // Splits the message into pieces of at most 1600 bytes, each carrying the total length
            // as kind. A 3500-byte message goes out as 1600 bytes with flag 1, 1600 with flag 0
            // and 300 with flag 2. A message of 1600 bytes or less is sent as one piece with flag
            // 3.
            for (boolean isFirst = true, isLast = true; count.get() < length;) {
                isFirst = count.get() == 0;
                isLast = count.get() + chunkLen >= length;
                ContainerRecord record = new ContainerRecord(getSession());
                FlagsRecord flagRecord = record.getMetadata();
                flagRecord.setKind(length);
                byte[] data = new byte[isLast ? length - count.get() : chunkLen];
                System.arraycopy(cmd, count.get(), data, 0, data.length);
                count.getAndAdd(data.length);
                record.setHeader(data);
                flagRecord.setValue((isFirst ? 1 : 0) | (isLast ? 2 : 0));
                writeData(record.toBytes(), createMessage());
            }
        } catch (Exception e) {
            logger.error("failed to sendNativeClientDeviceListAnnounceRequest", e);
        }
    }

    /**
     * drive mode 不为 rw 时，对部分 IO 请求直接回复 STATUS_ACCESS_DENIED；返回 true 表示已回复。
     */
    private boolean readDriveCapabilityCheck(byte[] data, Counter cursor) throws Exception {
        // Read-write mode answers nothing here, so handleData sends every such request to the
        // transport.
        if ("rw".equalsIgnoreCase(driveMode)) {
            return false;
        }

        RdpSession session = getSession();
        IrpResponseHeader response = null;

        IrpRequestHeader request = new IrpRequestHeader(session);
        request.decode(data, cursor);

        // Major function 0 is denied when its access fields count as writing, and 4 is always
        // denied. 6 is denied only when the next field is 10 or 13; anything else passes.
        switch (request.getMajorFunction()) {
            case 0:
                int length = readIntValue(data, cursor, true);
                cursor.getAndAdd(16);
                int accessMask = readIntValue(data, cursor, true);
                int createOptions = readIntValue(data, cursor, true);

                boolean notReadOnly = false;
                // Counted as writing when bit 0 of createOptions is set with mask 3, or when the
                // mask is 2. With bit 0 clear, masks 5 and 4 also count, as does bit 0x1000 of
                // createOptions together with bit 0x10000 of length. For example, options 0 with
                // mask 4 is denied, while options 1 with mask 4 passes.
                if (((createOptions & 1) != 0) && (accessMask == 3) || (accessMask == 2)) {
                    notReadOnly = true;

                } else if ((createOptions & 1) == 0) {
                    if ((accessMask == 5) || (accessMask == 4)) {
                        notReadOnly = true;
                    } else if (
                            ((createOptions & 0x1000) != 0) &&
                                    ((length & 0x10000) != 0)
                    ) {
                        notReadOnly = true;
                    }
                }

                if (notReadOnly) {
                    // A create request that counts as writing gets a FileIdInfoContext reply with
                    // zeroed id and information.
                    response = new FileIdInfoContext(session);
                    ((FileIdInfoContext) response).setFileId(0);
                    ((FileIdInfoContext) response).setInformation(0);
                    ((FileIdInfoContext) response).setFlags(new boolean[]{true});
                }

                break;

            case 4:
                response = new FileIdContext(session);
                break;

            case 6:
                int create = readIntValue(data, cursor, true);
                switch (create) {
                    case 10:
                    case 13:
                        response = new FileIdContext(session);
                        break;
                    default:
                        break;
                }
                break;

            default:
                break;
        }

        if (response != null) {
            // 返回 STATUS_ACCESS_DENIED
            response.setIoStatus(-1073741790);
            // Copying the device and completion ids ties the denial to the request it answers.
            response.setDeviceId(request.getDeviceId());
            response.setCompletionId(request.getCompletionId());
            dispatch(response, this, null);
            return true;
        }

        return false;
    }

    public void fillCoreCapability(ClientCoreCapabilityResponse response, CoreCapability request) {
        response.setMajorVersion(1);
        response.setMinorVersion(10);
        int userSpecifiedVersion = request.getUserVersion();
        // A positive user version from the received CoreCapability is echoed; zero or a negative
        // value gets the fixed constant.
        if (userSpecifiedVersion > 0) {
            response.setVersion(userSpecifiedVersion);
        } else {
            response.setVersion(-2124491875);
        }
    }

    /**
     * Every client name request is answered with the same name, whatever the session.
     */
    public void fillClientName(ClientNameRequest request) {
        request.setUnicodeFlag(1);
        request.setCodePage(0);
        request.setName("DESKAGENT");
    }

    public void setSettings(ClientDeviceListAnnounce request) {
        // send ClientDeviceListAnnounceRequest
        scheduleDeviceAnnounce(request);

        // fillDeviceList
        LinkedList<CreateContext> devices = request.getDevices();

        // Five capability records are appended after any entries already present: a general one
        // with explicit settings and four that set only header version 1.
        GeneralCapability device = new GeneralCapability(getSession());
        devices.add(device);
        device.getHeader().setVersion(1);
        device.setOsType(0);
        device.setOsVersion(0);
        device.setProtocolMajorVersion(1);
        device.setProtocolMinorVersion(10);
        device.setIoCode1(65535);
        device.setIoCode2(0);
        device.setExtendedPdu(7);
        device.setExtraFlags1(1);
        device.setExtraFlags2(0);
        device.setSpecialTypeDeviceCap(0);

        SpareCapability spare = new SpareCapability(getSession());
        devices.add(spare);
        spare.getHeader().setVersion(1);

        FillerCapability filler = new FillerCapability(getSession());
        devices.add(filler);
        filler.getHeader().setVersion(1);

        ReservedCapability reserved = new ReservedCapability(getSession());
        devices.add(reserved);
        reserved.getHeader().setVersion(1);

        PlaceholderCapability placeholder = new PlaceholderCapability(getSession());
        devices.add(placeholder);
        placeholder.getHeader().setVersion(1);
    }

    private void readDriveCapabilityVersion(byte[] chunk, Counter position) throws Exception {
        ClientDeviceListAnnounce deviceList = new ClientDeviceListAnnounce(getSession());
        deviceList.decode(chunk, position);

        // The version comes from the decoded list's ReservedCapability records. If several exist, the
        // last one wins. If none exist, the previous value stays, starting at 1.
        for (CreateContext channel : deviceList.getDevices()) {
            if (channel instanceof ReservedCapability) {
                driveCapabilityVersion = channel.getHeader().getVersion();
                logger.info("native client DriveCapabilityVersion={}", driveCapabilityVersion);
            }
        }
    }

    /**
     * Called from send for ClientDeviceListAnnounceRequest packets and from sendNativeDeviceList
     * before encoding, so devices carry their map keys when written.
     */
    public void releaseChannels(ClientDeviceListAnnounceRequest request) {
        AbstractCapability channel = null;

        // DeviceId to be uniquely ID
        Map<Integer, AbstractCapability> channels = getChannels();
        for (Integer key : channels.keySet()) {
            channel = channels.get(key);
            // Each channel's device id is set to its map key.
            channel.getHeader().setProductId(key);
        }
    }

    /**
     * Maps packet ids of component 17522 to packet types. An unknown id there gives a RawElement
     * with a warning, and any other component gives a RawElement without one.
     */
    public OutboundPacket createPacket(ComponentPacket header) {
        OutboundPacket capebility = null;

        if (header.getComponent() == 17522) {
            switch (header.getPacketId()) {
                case 17219:
                    capebility = new ServerAnnounceRequest(getSession());
                    break;
                case 18770:
                    capebility = new IrpRequestHeader(getSession());
                    break;
                case 18798:
                    capebility = new CoreCapability(getSession());
                    break;
                case 21328:
                    capebility = new ClientIdConfirm(getSession());
                    break;
                case 21836:
                    capebility = new DeviceAnnounceResponse(getSession());
                    break;
                case 25714:
                    capebility = new ServerClientNameRequest(getSession());
                    break;
                default:
                    capebility = new RawElement(getSession());
                    logger.warn("Packet Id (" + header.getPacketId() + ") for component (" + header.getComponent() + ") is not found.");
                    break;
            }

            // Packets that keep a header get the one already decoded, since processBuffered
            // decodes the body from the cursor past it.
            if (capebility instanceof HeaderAware) {
                ((HeaderAware) capebility).setHeader(header);
            }
        }

        if (capebility == null) {
            capebility = new RawElement(getSession());
            if (header.getComponent() == 17522) {
                logger.warn("Packet Id (" + header.getPacketId() + ") and component (" + header.getComponent() + ") are not found.");
            }
        }

        return capebility;
    }

    /**
     * Routes an IO request to the device registered under its id. An unknown id is logged, and the
     * request gets no reply from here.
     */
    public void handleData(byte[] data, Counter cursor, int length, IrpRequestHeader header) {
        AbstractCapability channel = getChannels().get(header.getDeviceId());
        if (channel != null) {
            channel.handleData(data, cursor, length, header, this);
        } else {
            logger.warn("Device ID (" + header.getDeviceId() + ") for IO Request major function(" + header.getMajorFunction() + ") and minor function ("
                     + header.getMinorFunction() + ") are not found.");
        }
    }

    @Override
    public void reset() {
        // Resets every registered device; the map itself and nextChannelId stay as they are.
        for (AbstractCapability channel : getChannels().values()) {
            channel.reset();
        }
    }

    public CoreCapability getCoreCapability() {
        return coreCapability;
    }

    public void setCoreCapability(CoreCapability caps) {
        this.coreCapability = caps;
    }

    public ClientIdConfirm getClientInfo() {
        return clientInfo;
    }

    public void setClientInfo(ClientIdConfirm clientInfo) {
        this.clientInfo = clientInfo;
    }

    /**
     * Adds a device under the next free key unless an equal one is already present, so re-adding
     * the same device uses no id. The first device gets 100 and the next 101. synchronized keeps
     * the check, the put and the increment together.
     */
    public synchronized void getChannelMode(AbstractCapability channel) {
        ConcurrentHashMap<Integer, AbstractCapability> channels = getChannels();
        if (channels.containsValue(channel) == false) {
            channels.put(nextChannelId++, channel);
        }
    }

    public ConcurrentHashMap<Integer, AbstractCapability> getChannels() {
        // Created on the first call; every map access in this class goes through here.
        if (this.channels == null) {
            this.channels = new ConcurrentHashMap<Integer, AbstractCapability>();
        }
        return channels;
    }

    public ClientDeviceListAnnounce getClientDeviceList() {
        return clientDeviceList;
    }

    public void setClientDeviceList(ClientDeviceListAnnounce clientDeviceList) {
        this.clientDeviceList = clientDeviceList;
    }

    /**
     * Setting true before the announce makes native sessions wait 3 seconds, leaving time for
     * sendNativeDeviceList to cancel it and send its own list.
     */
    public void setAnnounceDeferred(boolean announceDeferred) {
        this.announceDeferred = announceDeferred;
    }

    public void setDriveMode(String driveMode) {
        this.driveMode = driveMode;
    }
}
