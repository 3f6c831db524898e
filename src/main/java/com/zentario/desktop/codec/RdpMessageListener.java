/*
 * Reacts to decoded session messages: onMessage handles incoming messages, and handleRequest fills
 * request objects with client values by their concrete type. The connection sequence runs through
 * it: a ConnectRequest sets the session version, a ConnectConfirm sends one channel join per
 * registered channel, and each ChannelConfirm counts pendingChannelCount down until the last one
 * starts the client info exchange. Display updates feed nonce and key material into the session's
 * KeyExchange, fast-path updates are unpacked and passed to the session, and a CodePacket ends the
 * session.
 */
package com.zentario.desktop.codec;

import com.zentario.desktop.remote.rdp.client.codec.channel.BaseHandler;
import com.zentario.desktop.rdp.channel.io.IoChannel;
import com.zentario.desktop.app.transport.crypto.KeyExchange;
import com.zentario.desktop.protocol.contracts.KeyMaterial;
import com.zentario.desktop.protocol.params.Type25Message;
import com.zentario.desktop.protocol.params.Type26Message;
import com.zentario.desktop.client.remote.rdp.codec.protocol.pdu.connection.ChannelConfirm;
import com.zentario.desktop.client.remote.rdp.codec.protocol.pdu.connection.Type14Message;
import com.zentario.desktop.client.remote.rdp.codec.protocol.pdu.connection.Type101Message;
import com.zentario.desktop.client.remote.rdp.codec.protocol.pdu.connection.ConnectionCookie;
import com.zentario.desktop.client.remote.rdp.codec.protocol.pdu.connection.ConnectConfirm;
import com.zentario.desktop.client.remote.rdp.codec.protocol.pdu.connection.ConnectRequest;
import com.zentario.desktop.client.remote.rdp.codec.protocol.pdu.connection.DisplayUpdate;
import com.zentario.desktop.client.remote.rdp.codec.protocol.pdu.connection.Type1Message;
import com.zentario.desktop.client.remote.rdp.codec.protocol.pdu.connection.Type10Message;
import com.zentario.desktop.client.remote.protocol.rdp.message.share.pdu.info.client.ClientInfoPdu;
import com.zentario.desktop.remote.protocol.rdp.codec.message.share.record.blob.BlobRecord;
import com.zentario.desktop.remote.session.rdp.codec.stack.message.pdu.conference.ChannelSetupHandler;
import com.zentario.desktop.remote.session.rdp.codec.stack.message.pdu.conference.ClientCorePdu;
import com.zentario.desktop.remote.session.rdp.codec.stack.message.pdu.conference.ClientVersionPdu;
import com.zentario.desktop.remote.session.rdp.codec.stack.message.pdu.conference.ServerRequestPdu;
import com.zentario.desktop.remote.protocol.rdp.codec.message.share.record.typed.SingleIntRecord;
import com.zentario.desktop.a.b.f.c.c.f.d.l.records.NestedRecord;
import com.zentario.desktop.a.b.f.c.c.f.d.l.records.RecordBase;
import com.zentario.desktop.fastpath.update.FastPathUpdate;
import com.zentario.desktop.client.rdp.core.codec.pdu.fastpath.output.update.record.FastPathUpdateRecord;
import com.zentario.desktop.client.rdp.core.codec.protocol.message.status.CodePacket;
import com.zentario.desktop.protocol.messages.ConnectionMessage;
import com.zentario.desktop.protocol.messages.IntParameters;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * handle received messages
 *
 */
public class RdpMessageListener extends ContextCodec 
{
	private static final Logger log10 = LoggerFactory.getLogger(RdpMessageListener.class);
	/**
	 * Joins still awaiting confirmation: set to the channel count in sendChannelJoins and
	 * decremented on every ChannelConfirm, including ones for unknown channels; the follow-up step
	 * runs only when it reaches exactly zero.
	 */
	int pendingChannelCount = 0;
	
	public RdpMessageListener(RdpSession context) {
		super(context);
	}

	public void onMessage(TlvElement pkt) throws Exception
	{
		if(pkt instanceof ConnectRequest)
		{
			handleSettings((ConnectRequest)pkt);
			
		} else if(pkt instanceof DisplayUpdate)
		{
			handleDisplayUpdate((DisplayUpdate)pkt);
		}
		else if(pkt instanceof ConnectConfirm)
		{
			//连接确认
			//Sends a sequence of MCS Channel Join Request PDUs in order to associate user channels with global channels.
			sendChannelJoins();
		} else if(pkt instanceof ChannelConfirm)
		{
			handleChannelConfirm((ChannelConfirm)pkt);
			// On the last confirm, unconfirmed channels are only logged, not retried, and the
			// sequence continues.
			if(pendingChannelCount == 0)
			{
				//check for confirmed
				for(BaseHandler bh : getContext().getChannels().values())
				{
					if (bh.isReady() == false) {
						log10.warn("Channel \"" + bh.getName2() + "\" is not confirmed.");
					}
				}
				
				RdpSession context = getContext();
				IoChannel ioc = context.getIoChannel();
				
				// Version 0 sessions dispatch a BlobRecord before the client info PDU.
				if(context.getRdpVersion() == 0)
				{
					ioc.dispatch(new BlobRecord(context), ioc, pkt);
				}
				
				//init rail
				context.setConnectionState(1);
				// Connection state 1 is set just before the client info PDU is dispatched.
				ioc.dispatch(new ClientInfoPdu(context), ioc, pkt);
			}
			
		} else
		{
			// Accepted and ignored so it does not reach the not-handled warning.
			if (pkt instanceof Type26Message)
			{
				//nothing to do for this message
			} else
			{
				if (pkt instanceof FastPathUpdate)
				{
					FastPathUpdate fwrapper = (FastPathUpdate)pkt;
					// Parses the update records before they are iterated.
					fwrapper.parseUpdates();

					for (FastPathUpdateRecord upd : fwrapper.getUpdates())
					{
						// Records without a body are skipped; the rest go to the session in list
						// order.
						OutboundPacket out = upd.getUpdateBody();
						if (out != null)
							getContext().handlePacket(out);
					}
					
				} else	if (pkt instanceof CodePacket)
				{
					CodePacket cp = (CodePacket)pkt;
					// The packet's code description becomes the disconnect reason.
					getContext().onDisconnected(cp.describeCode());
				}else
		        {
					log10.warn("RDPMessageListener: Message is " + pkt.getClass().getName() + " is not handled.");
		        }
			}

			
			
		}
	}

	/**
	 * Type14Message and Type25Message are accepted unchanged; any other unmatched type is only
	 * logged.
	 */
	public void handleRequest(TlvElement request)
	{
		//根据请求的具体类型生成相应回应信息
		if(request instanceof ConnectionCookie)
		{
			fillClientInfo((ConnectionCookie)request);
		} else if(request instanceof Type101Message)
		{
			buildChannelList((Type101Message)request);
		} else if(request instanceof Type1Message)
		{
			fillPrecisionInfo((Type1Message)request);
		} else if(request instanceof Type10Message)
		{
			handleSynchronize((Type10Message)request);
		} else if (request instanceof Type14Message)
		{
			//no response needed
		}
		else if(request instanceof Type25Message)
		{
			//no response needed
		}else
		{
			log10.warn("Message is " + request.getClass().getName() + " is not handled.");
		}
	}
	
	/**
	 * 设置对方版本号
	 * @param request
	 */
	public void handleSettings(ConnectRequest request)
	{
		// The resolved value becomes the session version that later choices read, e.g. version 0
		// adds a BlobRecord once all channels are confirmed.
		getContext().setRdpVersion(request.resolveValue());
	}

	/**
	 * 回应客户端信息
	 * @param request
	 */
	public void fillClientInfo(ConnectionCookie request)
	{
		RdpSession context = getContext();
		
		request.setUserCookie(context.getUsername());
		
		// The flag is 1 for any nonzero version, else 0, and the value is the version itself, e.g.
		// version 2 gives flag 1 and value 2.
		SingleIntRecord ir = request.getSingleInt();
		ir.setFlag(context.getRdpVersion() != 0x00 ? 1 : 0);
		ir.setReserved(0);
		ir.setValue(context.getRdpVersion());
	}
	
	/**
	 * 构建返回给服务端的频道列表
	 * @param request
	 */
	public void buildChannelList(Type101Message request)
	{
		// Appends three integer parameter sets, then four records in fixed order (core, input,
		// version, channel setup); each record is added to the trailer before it is filled.
		ConnectionMessage request2 = request.getMessage();
		LinkedList cap = request2.getParameters();
		
		cap.add(new IntParameters(getContext(), new int[]{0x22, 2, 0, 1, 0, 1, 0xFFFF, 2}));
		cap.add(new IntParameters(getContext(), new int[]{1, 1, 1, 1, 0, 1, 0x420, 2}));
		cap.add(new IntParameters(getContext(), new int[]{0xFFFF, 0xFC17, 0xFFFF, 1, 0, 1, 0xFFFF, 2}));
		
		LinkedList records = request2.getTrailer().getBlocks();
		
		ClientCorePdu core = new ClientCorePdu(getContext());
		records.add(core);
		fillKeyboardInfo(core);
		
		ServerRequestPdu input = new ServerRequestPdu(getContext());
		records.add(input);
		fillInputInfo(input);
		
		ClientVersionPdu version = new ClientVersionPdu(getContext());
		records.add(version);
		fillSupportInfo(version);
		
		ChannelSetupHandler setup = new ChannelSetupHandler(getContext());
		records.add(setup);
		fillChannelSetupInfo(setup);
	}
	
	/**
	 * 回复客户端，客户端的键盘信息
	 */
	public void fillKeyboardInfo(ClientCorePdu core)
	{
		RdpSession context = getContext();
		core.setVersion(0x80004);
		core.setDesktopWidth(context.getDesktopWidth());
		core.setDesktopHeight(context.getDesktopHeight());
		// Color depth and SAS sequence are fixed constants, while most other fields copy session
		// values.
		core.setColorDepth(0xCA01);
		core.setSasSequence( 0xAA03);
		core.setKeyboardLayout(context.getKeyboardLayoutId());
		core.setKeyboardType(context.getConnectionFlags());
		core.setClientBuild(context.getDesktopWidth());
		core.setClientName( context.getClientHostName().toUpperCase());
		
		core.setKeyboardType(context.getConnectionFlags());
		core.setKeyboardSubType(context.getFastMode());
		core.setKeyboardFunctionKeys(context.getKeyboardType());
		core.setImeFileName(context.getClipboardFormat());
		core.setPostBeta2ColorDepth(0xCA01);
		core.setClientProductId(context.getRailMode());
		core.setSerialNumber(context.getRailState());
		core.setHighColorDepth(context.getDesktopDepth());
		core.setSupportedColorDepths(0x7);
		core.setEarlyCapabilityFlags( 0x1);
		core.setDigProductId(context.getClipboardText());
		core.setConnectionType( 0x0);
		core.setServerSelectedProtocol( 0x0);
		core.setDesktopPhysicalWidth(context.getRdpVersion());
		core.setDesktopPhysicalHeight(context.getDesktopDepth());
		core.setDesktopOrientation(context.getDesktopHeight());
		core.setDesktopScaleFactor(0);
		// Scale factors come from the environment's native parameters only when both keys are
		// present; otherwise both fields fall back to 0x64, which is 100.
		Map resoluction = context.getTransEnvironment().getNativeParams();
		Integer desktopScaleFactor = (Integer) resoluction.get("desktopScaleFactor");
		Integer deviceScaleFactor = (Integer) resoluction.get("deviceScaleFactor");
		if (desktopScaleFactor != null && deviceScaleFactor != null) {
			core.setDeviceScaleFactor(desktopScaleFactor);
			core.setReserved1(deviceScaleFactor);
		}else {
			core.setDeviceScaleFactor(0x64);
			core.setReserved1(0x64);
		}
	}
	
	/**
	 * 填写客户端输入标志
	 * @param input
	 */
	public void fillInputInfo(ServerRequestPdu input)
	{
		// The base is 0x1 | 0xC = 0xD; an admin session adds 0x2, giving 0xF.
		int flags = 0 | 0x1 | 0xC;
		
		//check if admin
		if (getContext().getTransEnvironment().isAdminSession())
		{
			flags |= 0x2;
		}
		
		input.setFlags( flags);
		input.setCount( 0);
	}
	
	/**
	 * 回复客户端和服务端约定的 版本号
	 * @param version
	 */
	public void fillSupportInfo(ClientVersionPdu version)
	{
		// Always reports version 3.0, whatever the session version.
		version.setMajorVersion(3);
		version.setMinorVersion(0);
	}
	
	public void fillChannelSetupInfo(ChannelSetupHandler setup)
	{
		//nothing to fill
	}
	
	public void fillPrecisionInfo(Type1Message precision)
	{
		// Fixed values; nothing here depends on session state.
		precision.setFirst(0x1);
		precision.setSecond( 0x0);
		precision.setThird(0x1);
		precision.setFourth(0x0);
	}
	
	public void handleSynchronize(Type10Message synchronize)
	{
	}

	/**
	 * Sends a sequence of MCS Channel Join Request PDUs in order to associate
	 * user channels with global channels.
	 */
	public void sendChannelJoins() throws Exception
	{
		Type14Message pdu = null;
		RdpSession context = getContext();
		HashMap<Integer, BaseHandler> channels = getContext().getChannels();
		// Resetting the counter before sending means confirms count down from the current channel
		// count; the send order follows the HashMap's iteration order.
		pendingChannelCount = channels.size();
		for(BaseHandler bh : channels.values())
		{
			pdu = new Type14Message(context);
			// Each join carries the session's MCS channel id and the channel's sequence, which
			// handleChannelConfirm later uses as the table key.
			pdu.setFirst(context.getMcsChannelId());
			pdu.setSecond((bh.getSequence()));
			//send
			context.sendElement(pdu);
		}
	}
	
	public void handleDisplayUpdate(DisplayUpdate pkt)
	{
		RdpSession context = getContext();
		KeyExchange sec = context.getSecurityHandler();
		
		// Only NestedRecord blocks are used; when several are present, the last one sets version,
		// message id and initialized flag.
		for (RecordBase rb : pkt.getMessage().getDataPart().getBlocks())
		{
			if (rb instanceof NestedRecord)
			{
				NestedRecord r = (NestedRecord)rb;
				
				context.setPduVersion(r.getKind());

				context.setMessageId(r.getSize());

				// Initialized becomes true only when both kind and size are positive.
				context.setInitialized(r.getKind() > 0 && r.getSize() > 0);


				// Nonce and key size go to the security handler before the key-material check, so
				// they are set even if that record has none.
				sec.setRemoteNonce(r.getPayload());

				sec.setKeySize(r.getKind());
				
				KeyMaterial km = r.getInnerRecord().getKeyMaterial();
			
				if (km == null) continue;
				
				// The key material is also registered with the session before its keys go to the
				// security handler.
				context.addObject(km);
			
				sec.setPrivateKey(km.getPublicKey());
				sec.setPrime(km.getPrivateKey());
			}
			
		}
	}
	
	/**
	 * 处理频道确认，按确认的频道号更新频道表
	 */
	public void handleChannelConfirm(ChannelConfirm confirm)
	{
		HashMap<Integer, BaseHandler> channels = getContext().getChannels();
		// The table is keyed by channel sequence, and the confirm's getLength value selects the
		// entry.
		BaseHandler bh = channels.get(confirm.getLength());
		if (bh != null)
		{
			// If the confirmed value differs, the entry is re-keyed, e.g. a channel stored under
			// 0x3EC and confirmed as 0x3ED is removed under 0x3EC and put under 0x3ED.
			if (bh.getSequence() != confirm.getExtra())
			{
				bh.setSequence(confirm.getExtra());
				channels.remove(confirm.getLength());
				channels.put(bh.getSequence(), bh);
			}
			bh.setReady(true);
		} else
		{
			// An unknown channel is only logged; the pending counter still drops below.
			log10.warn("Channel 0x" + Integer.toHexString(confirm.getLength()) + " is not found.");
		}

		//decrease counter
		pendingChannelCount--;
	}
}
