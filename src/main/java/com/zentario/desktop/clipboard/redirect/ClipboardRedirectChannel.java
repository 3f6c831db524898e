package com.zentario.desktop.clipboard.redirect;

import com.zentario.desktop.api.handlers.DesktopHandlerFactory;
import com.zentario.desktop.api.vo.DeskFileHisEvent;
import com.zentario.desktop.command.ClipChannelCommand;
import com.zentario.desktop.clip.file.ClipFile;
import com.zentario.desktop.counter.api.Counter;
import com.zentario.desktop.codec.OutboundPacket;
import com.zentario.desktop.codec.RawElement;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.remote.rdp.client.codec.channel.BufferedHandler;
import com.zentario.desktop.clipboard.pdu.ClipboardPdu;
import com.zentario.desktop.clipboard.pdu.PduHeader;
import com.zentario.desktop.clipboard.pdu.formatdata.EmptyBodyPdu;
import com.zentario.desktop.clipboard.pdu.formatdata.ItemListPdu;
import com.zentario.desktop.capability.primitive.BytesCapability;
import com.zentario.desktop.capability.primitive.ValueCapability;
import com.zentario.desktop.clipboard.pdu.formatlist.FormatListPdu;
import com.zentario.desktop.clipboard.pdu.formatlist.FormatListResponse;
import com.zentario.desktop.clipboard.pdu.formatlist.entries.AsciiFormatList;
import com.zentario.desktop.clipboard.pdu.formatlist.entries.ascii.AsciiFormatEntry;
import com.zentario.desktop.a.b.f.c.c.f.h.a.b.option.OptionBase;
import com.zentario.desktop.core.remote.rdp.codec.packet.data.container.body.ContainerRecord;
import com.zentario.desktop.core.remote.rdp.codec.packet.data.container.body.FlagsRecord;
import com.zentario.desktop.app.clipboard.format.ClipboardFormat;
import com.zentario.desktop.app.clipboard.format.FormatData;
import com.zentario.desktop.app.clipboard.format.TextFormat;
import com.zentario.desktop.app.clipboard.format.UnicodeTextFormat;
import com.zentario.desktop.util.StringUtils2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClipboardRedirectChannel extends BufferedHandler {

	private static final Logger LOG = LoggerFactory.getLogger(ClipboardRedirectChannel.class);

	boolean active = false;

	int formatId = 0;

	FormatData pendingTransfer = null;
	LinkedList<ClipboardFormat> entries = null;
	ClipboardFormat selectedEntry = null;

	int flags = 0;
	int generalFlags = 0;

	/** Name field of the entries announced: standard formats go with an empty name. */
	byte[] formatNameBytes = EMPTY_SHORT_NAME;

	private Map<Integer, String> formatNames = new HashMap<>();
	private String currentFormat = null;
	private CatalogReader groupDescriptor = null; // 当前对象的文件列表信息
	private List<ClipFile> fileList = null;
	private boolean historyReported = false;

	public ClipboardRedirectChannel(RdpSession instance, int type) {
		super(instance);
		this.flags = type;
		addEntry(new UnicodeTextFormat(instance));
		addEntry(new TextFormat(instance));
	}

	@Override
	public String defaultName() {
		return "cliprdr";
	}

	// 文件复制黑名单功能
	private boolean isFormatBlocked(int header, byte[] data, Counter cursor, boolean notify) throws Exception {
		// Only a chunk whose header has both low bits set is decoded and checked; any other chunk
		// is never blocked. notify is true for chunks from onChunk and false for data from
		// handleData.
		if ((header & 0x00000003) == 0x00000003) {
			PduHeader pduHeader = new PduHeader(getRdpSession());
			pduHeader.decode(data, cursor);
			OutboundPacket msg = createMessage(pduHeader);
			msg.decode(data, cursor);
			if (msg instanceof FormatListPdu) {
				// Received FormatList, 重置变量
				currentFormat = null;
				fileList = null;
				formatNames = ((FormatListPdu) msg).getEntries().getFormatNames();
				ClipboardFormat e = findMatchingFormat((FormatListPdu) msg);
				// With no registered format matched, a "Rich Text Format" or "HTML Format" name is
				// checked against bits 1 and 2, like a match; anything else against bits 4 and 8.
				if (e == null) {
					boolean hasHtml = false;
					for (String name : formatNames.values()) {
						if (StringUtils2.isBlank(name)) {
							continue;
						}
						if ("Rich Text Format".equalsIgnoreCase(name.trim())) {
							hasHtml = true;
							break;
						}
						if ("HTML Format".equalsIgnoreCase(name.trim())) {
							hasHtml = true;
							break;
						}
					}
					if (!hasHtml) {
						if ((notify && (flags & 4) == 0)
								|| (!notify && (flags & 8) == 0)) {
							return true;
						}
					} else if ((notify && (flags & 1) == 0)
							|| (!notify && (flags & 2) == 0)) {
						return true;
					}
				} else if ((notify && (flags & 1) == 0)
						|| (!notify && (flags & 2) == 0)) {
					return true;
				}
			}
		}
		return false;
	}

	private void handleClipboardHeader(int header, byte[] data, int length, Counter cursor, boolean down) {
		if ((header & 0x00000001) == 0x00000001) {
			// A fresh cursor is used, so reading the size here does not move the caller's cursor.
			int size = readIntCursor(data, newCursorAt(cursor.get()), true);
			if (size == 4) {
				int fid = readIntCursor(data, newCursorAt(cursor.get() + 8), true);
				currentFormat = formatNames.get(fid);
			}
			if (size == 5 && StringUtils2.isEqual("FileGroupDescrip", currentFormat)) {
				groupDescriptor = new CatalogReader(formatNames);
				historyReported = false;
			} else {
				groupDescriptor = null;
			}
			// 文件名称发送到日志
			if (size == 8 && !historyReported && fileList != null) {
				int fid = readIntCursorAlt(data, newCursorAt(cursor.get() + 16), true);
				if (fid == 2) {
					List<DeskFileHisEvent> events = new ArrayList<>();
					for (ClipFile file : fileList) {
						if (file.isDir()) {
							continue;
						}
						String name = file.getFileName().replace('\\', '/');
						DeskFileHisEvent event = new DeskFileHisEvent();
						event.setAction(down ? "DOWNLOAD" : "UPLOAD");
						event.setSrc("clip://" + name);
						event.setDst("clip://" + name);
						event.setName(StringUtils2.getFileName(name));
						event.setSize(file.getSize());
						event.setFolder(file.isDir());
						event.setSuccess(true);
						events.add(event);
					}
					// 显示文件传输列表
					DesktopHandlerFactory.getHandler().triggerFileHis(getRdpSession().getTransEnvironment().getSessionId()
							, events);
					historyReported = true;
				}
			}
		}

		// The first chunk skips its 8-byte header. length is an end index into data, so length -
		// index is the remaining byte count. The chunk with bit 0x2 completes the list, and
		// fileList then stays set until the next format list.
		if (groupDescriptor != null && fileList == null) {
			int index = cursor.get() + ((header & 0x00000001) == 0x00000001 ? 8 : 0);
			groupDescriptor.append3(data, index, length - index);
			if ((header & 0x00000002) == 0x00000002) {
				fileList = groupDescriptor.readEntries();
				groupDescriptor = null;
			}
		}
	}

	@Override
	public void handleData(byte[] data, Counter offset, int length, OptionBase header) throws Exception {
		if (getRdpSession().isNativeUser()) {
			FlagsRecord flags = new FlagsRecord(getRdpSession());
			flags.decode(data, offset);
			// The check decodes from a copy of the offset, so the forwarding below still starts at
			// the flags record's end.
			if (isFormatBlocked(flags.getValue(), data, newCursorAt(offset.get()), false)) {
				// not accepted, send a format-list-response
				FormatListResponse response = new FormatListResponse(getRdpSession());
				dispatch(response, this, null);
				return;
			}
			// probe clipboard format
			handleClipboardHeader(flags.getValue(), data, length, newCursorAt(offset.get()), false);
			{
				ClipChannelCommand command = new ClipChannelCommand();
				// Everything left up to length is forwarded with kind, value and byte count, then
				// marked consumed.
				int size = length - offset.get();
				command.writeInt(flags.getKind());
				command.writeInt(flags.getValue());
				command.writeInt(size);
				command.write(data, offset.get(), size);
				offset.getAndAdd(size);
				getRdpSession().getTransport().send(command);
			}
		} else {
			super.handleData(data, offset, length, header);
		}
	}

	@Override
	public void processBuffered(byte[] buffer, Counter cursor, int length) throws Exception {
		PduHeader header = new PduHeader(getRdpSession());
		header.decode(buffer, cursor);
		OutboundPacket msg = createMessage(header);
		byte[] b = null;
		if (header.getType() == 5) {
			// at most 1 MB of the body is read, the rest is skipped
			int hL = Math.min(header.getLength(), 1024 * 1024);
			b = readBytes(buffer, cursor, hL);
			if (hL < header.getLength()) {
				cursor.getAndAdd(header.getLength() - hL);
			}
		} else {
			b = readBytes(buffer, cursor, header.getLength());
		}
		// The body is decoded from its own array and cursor, so a decoder cannot read past this
		// PDU.
		msg.decode(b, newCursor());
		if (msg instanceof ItemListPdu) {
			// nop
		} else if (msg instanceof EmptyBodyPdu) {
			setActive(true);
			dispatch(new FormatListPdu(getRdpSession()), this, msg);
		} else if (msg instanceof FormatListResponse) {
			// nop
		} else if (msg instanceof FormatListPdu) {
			ClipboardFormat e = findMatchingFormat((FormatListPdu) msg);
			// The selection must be set before the response, since sendStatusResponse reads it to
			// choose flags 1 or 2.
			setSelectedEntry(e);
			dispatch(new FormatListResponse(getRdpSession()), this, msg);
			if (e != null && (flags & 2) != 0) {
				ValueCapability data = new ValueCapability(getRdpSession());
				data.setValue(e.getFormatId());
				// get format data
				dispatch(data, this, msg);
			}
		} else if (msg instanceof BytesCapability) {
			handleBytesCapability((BytesCapability) msg);
		} else if (msg instanceof ValueCapability) {
			BytesCapability data = new BytesCapability(getRdpSession());
			dispatch(data, this, msg);
		}
	}

	@Override
	public void onChunk(int type, int flags, byte[] data) throws Exception {
		// 文件复制黑名单功能
		if (isFormatBlocked(flags, data, newCursor(), true)) {
			dispatch(new FormatListPdu(getRdpSession()), this, null);
			return;
		}
		// probe clipboard format
		handleClipboardHeader(flags, data, data.length, newCursor(), true);
		ContainerRecord record = new ContainerRecord(getRdpSession());
		FlagsRecord metadata = record.getMetadata();
		metadata.setKind(type);
		record.setHeader(data);
		metadata.setValue(flags);
		writeData(record.toBytes(), createMessage());
	}

	@Override
	public void send(OutboundPacket msg, OptionBase header, OutboundPacket message) {
		if (msg instanceof FormatListPdu) {
			if (message instanceof EmptyBodyPdu) {
				sendEmptyFormatList((FormatListPdu) msg, (EmptyBodyPdu) message);
			} else if (message instanceof FormatData) {
				sendSingleFileEntry((FormatListPdu) msg, (FormatData) message);
			} else {
				// Any other trigger, including null, announces an empty list.
				sendEmptyFormatList((FormatListPdu) msg, (EmptyBodyPdu) null);
			}
		} else if (msg instanceof ValueCapability) {
			// nop
		} else if (msg instanceof FormatListResponse) {
			if (message instanceof FormatListPdu) {
				sendStatusResponse((FormatListResponse) msg, (FormatListPdu) message);
			}
		} else if (msg instanceof BytesCapability) {
			if (message instanceof ValueCapability) {
				handleCapabilityResponse((BytesCapability) msg, (ValueCapability) message);
			}
		}
	}

	@Override
	public int getChannelMode(OutboundPacket msg) {
		return 16;
	}

	public OutboundPacket createMessage(PduHeader header) {
		OutboundPacket msg = null;
		switch (header.getType()) {
		case 1:
			msg = new EmptyBodyPdu(getRdpSession());
			break;
		case 2:
			msg = new FormatListPdu(getRdpSession());
			((FormatListPdu) msg).setCount(getFormatId());
			break;
		case 3:
			msg = new FormatListResponse(getRdpSession());
			break;
		case 4:
			msg = new ValueCapability(getRdpSession());
			break;
		case 5:
			msg = new BytesCapability(getRdpSession());
			break;
		case 7:
			msg = new ItemListPdu(getRdpSession());
			break;
		default:
			msg = new RawElement(getRdpSession());
			break;
		}
		if (msg instanceof ClipboardPdu) {
			((ClipboardPdu) msg).setHeader(header);
		}
		if (msg == null) {
			msg = new RawElement(getRdpSession());
			LOG.warn("Message Type (" + header.getType() + ") not found.");
		}
		return msg;
	}

	public void sendEmptyFormatList(FormatListPdu msg, EmptyBodyPdu message) {
		sendFormatList(msg, Collections.<String>emptyList());
	}

	public void sendFormatList(FormatListPdu msg, List<String> typeCheck) {
		AsciiFormatList entries = null;
		RdpSession session = getRdpSession();
		entries = new AsciiFormatList(session);
		msg.setEntries(entries);
		LinkedList<AsciiFormatEntry> items = entries.getEntries();
		for (ClipboardFormat format : getEntries()) {
			format.matchAny(typeCheck);
			if (!format.isFound()) {
				// only formats that were found are announced
				continue;
			}
			AsciiFormatEntry entry = new AsciiFormatEntry(session);
			entry.setFormatId(format.getFormatId());
			entry.setFormatNameBytes(formatNameBytes);
			items.add(entry);
		}
	}

	public void sendSingleFileEntry(FormatListPdu msg, FormatData message) {
		AsciiFormatList entries = null;
		RdpSession session = getRdpSession();
		entries = new AsciiFormatList(session);
		msg.setEntries(entries);
		LinkedList<AsciiFormatEntry> items = entries.getEntries();
		AsciiFormatEntry entry = new AsciiFormatEntry(session);
		entry.setFormatId(message.getFormatId());
		entry.setFormatNameBytes(formatNameBytes);
		items.add(entry);
		// Kept so a later data request for this format id is answered from it.
		setPendingTransfer(message);
	}

	public void notifyFileReady(FormatData message) throws Exception {	
		// Only after the peer's EmptyBodyPdu has set active, and only with bit 1.
		if (getActive() && (flags & 1) != 0) {
			dispatch(new FormatListPdu(getRdpSession()), this, message);
		}
	}

	/**
	 * Returns the first registered format, in registration order, whose id the list contains; the
	 * peer's order does not decide. Null when none match.
	 */
	public ClipboardFormat findMatchingFormat(FormatListPdu msg) {
		LinkedList<ClipboardFormat> entries = getEntries();
		int[] ids = msg.getFormatIds();
		for (ClipboardFormat format : entries) {
			int serverFormat = format.getFormatId();
			for (int clientFormat : ids) {
				if (serverFormat == clientFormat) {
					return format;
				}
			}
		}
		return null;
	}

	public void sendStatusResponse(FormatListResponse msg, FormatListPdu message) {
		ClipboardFormat entry = getSelectedEntry();
		msg.getHeader().setFlags(entry != null ? 1 : 2);
	}

	public void handleBytesCapability(BytesCapability msg) {
		byte[] data = msg.getBytes();
		ClipboardFormat format = getSelectedEntry();
		format.decode(data);
	}

	public void handleCapabilityResponse(BytesCapability msg, ValueCapability message) {
		FormatData pendingTransfer = getPendingTransfer();
		// A request for any other id, or with nothing pending, gets flags 2 and no bytes.
		if (pendingTransfer != null && message.getValue() == pendingTransfer.getFormatId()) {
			msg.getHeader().setFlags(1);
			msg.setBytes(pendingTransfer.getData());
		} else {
			msg.getHeader().setFlags(2);
		}
	}

	/**
	 * The general flags of the server's clipboard capabilities.
	 */
	public void setGeneralFlags(int generalFlags) {
		this.generalFlags = generalFlags;
	}

	public boolean getActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public FormatData getPendingTransfer() {
		return pendingTransfer;
	}

	public void setPendingTransfer(FormatData pendingTransfer) {
		this.pendingTransfer = pendingTransfer;
	}

	public void addEntry(ClipboardFormat object) {
		getEntries().add(object);
	}

	public LinkedList<ClipboardFormat> getEntries() {
		if (entries == null) {
			entries = new LinkedList<ClipboardFormat>();
		}
		return entries;
	}

	public int getFormatId() {
		return formatId;
	}

	/**
	 * The value is used by createMessage as the count of each decoded FormatListPdu.
	 */
	public void ensureCapacity(int maxCount) {
		this.formatId = maxCount;
	}

	public ClipboardFormat getSelectedEntry() {
		return selectedEntry;
	}

	public void setSelectedEntry(ClipboardFormat selectedEntry) {
		this.selectedEntry = selectedEntry;
	}

}
