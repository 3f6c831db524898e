/*
 * Relays UDP for a SOCKS5 association between the client channel and a DatagramSocket. forwardUdp
 * takes one framed packet from the channel, parses LEN, address type, destination and port, and
 * sends the payload as a datagram to that destination. backwardUdp loops on receive, puts a header
 * with LEN, address type, sender address and port in front of each datagram, and writes the result
 * back to the channel. On any exception either method closes its socket, clears the handler's UDP
 * socket through updateSocks5UDPSocket, and force-closes the channel.
 */
package com.soldazo.socks.handler;

import com.zentario.common.util.NIOUtil;
import com.zentario.common.util.StringUtil;
import com.soldazo.socks.exception.IllegalAddressTypeException;
import com.soldazo.socks.util.AddressType;
import com.soldazo.socks.util.GatewayTrafficCounter;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UdpForwardServer {
	private static Logger logger = LoggerFactory.getLogger(UdpForwardServer.class);
	/**
	 * Default payload buffer size. forwardUdp grows past it when needed; backwardUdp sizes its
	 * buffer to the 16-bit LEN field instead.
	 */
	private int maxPacketSize = 4096;
	private Socks5InboundHandler socks5InboundHandler;
	
	public UdpForwardServer(Socks5InboundHandler socks5InboundHandler) {
		this.socks5InboundHandler = socks5InboundHandler;
	}
	

	/**
	 * 
	 *重新转发udp数据包到真实主机
	 */	
	public void forwardUdp(ChannelHandlerContext ctx, ByteBuf msg, DatagramSocket outputSocket) {
		logger.info("udp forwarding ... ");
		InetAddress remoteInetAddress = null;
		int port = 0;
		// Starts at the default size and is replaced below by a larger array when the payload
		// exceeds it.
		byte[] buf = new byte[maxPacketSize];
		try {
			// Counts LEN (2 bytes), the one byte skipped next, and ATYP. The address and port
			// lengths are added as they are read.
			int headlen = 4;
			int len = msg.readUnsignedShort();
			msg.readByte();
			byte addrtype = msg.readByte(); 
			AddressType addressType = AddressType.valueOf(addrtype);
			String hostname = null;

			if (addressType == AddressType.IP_V4) {
				byte[] address = new byte[4];
				msg.readBytes(address);
				remoteInetAddress = InetAddress.getByAddress(address);
				headlen += address.length;
			} else if (addressType == AddressType.IP_V6) {
				byte[] address = new byte[16];
				msg.readBytes(address);
				remoteInetAddress = InetAddress.getByAddress(address);
				hostname = null;
				headlen += address.length;
			} else if (addressType == AddressType.DOMAIN) {
				// Masked so that name lengths of 128 to 255 are not read as negative.
				int hostLength = msg.readByte() & 0xFF;
				byte[] hostBuf = new byte[hostLength];
				msg.readBytes(hostBuf);
				hostname = new String(hostBuf, "US-ASCII");			
				// The name is resolved here, so this call blocks until the lookup completes, and a
				// failed lookup ends the association through the catch.
				remoteInetAddress = InetAddress.getByName(hostname);
				logger.debug("domain name resolve: " + hostname + " -> " + remoteInetAddress.getHostAddress());
				headlen += 1 + hostLength;
			} else {
				throw new IllegalAddressTypeException("Unsupported address type: " + addressType);
			}

			// The port is an unsigned 16-bit value; masking turns 0xFFFF into 65535 rather than
			// -1.
			port = msg.readShort() & 0xffff;
			headlen += 2;		
			
			// LEN covers the header, so the payload is what remains. LEN 110 with a 10-byte IPv4
			// header gives 100 bytes. A negative result, or more than is readable, drops the
			// packet with only a debug log and leaves the socket and the channel open.
			int datalen = len - headlen;
			if (datalen < 0 || datalen > msg.readableBytes()) {
				logger.debug("drop udp packet with invalid length: {}, header length: {}, readable: {}", len, headlen, msg.readableBytes());
				return;
			}
			if (datalen > buf.length) {
				buf = new byte[datalen];
			}
			msg.readBytes(buf, 0, datalen);
			
			logger.debug("forward udp data, remoteAddress: {}:{}, len: {}, buf: {}", remoteInetAddress, port, datalen, StringUtil.bytesToHex(buf, 0, datalen));
		
			DatagramPacket packet = new DatagramPacket(buf, 0, datalen, remoteInetAddress, port);
			GatewayTrafficCounter.increaseOutboundDownloadCount(datalen);	
			
			// A send failure goes to the catch below and ends the whole association.
			outputSocket.send(packet);			
		} catch (Exception e) {
			logger.info("udp forwarding stopped: " + e.toString());
			if (outputSocket != null) {
					try {
						outputSocket.close();
					} catch (Exception e1) {
					}

					socks5InboundHandler.updateSocks5UDPSocket(ctx, null);
			}
			
			NIOUtil.closeChannel(ctx.channel(), true);
		}

	}
	
	
	
	/**
	 * 
	 *接受返回的包并且写到channel当中
	 */
	public void backwardUdp(DatagramSocket inputSocket, ChannelHandlerContext ctx) {
		logger.info("udp backwarding ... ");
		byte[] buf = null;
		// The 10-byte IPv4 reply header is LEN 2, two bytes, address 4 and port 2. The datagram
		// lands right after it; fillHeader moves it up for the 22-byte IPv6 header.
		int headlen = 4 + 4 + 2;
		try {
			while (true) {
				// A fresh array is allocated each round because the buffer written to the channel
				// last time wraps the previous array without copying it.
				buf = new byte[0xFFFF];
				headlen = 4 + 4 + 2;				
				// Up to 65535 - 22 = 65513 payload bytes fit, so LEN never exceeds 16 bits, even with
				// the IPv6 header.
				DatagramPacket packet = new DatagramPacket(buf, headlen, buf.length - 22);				
				// Blocks until a datagram arrives. The loop ends only through an exception, for
				// example when the socket is closed.
				inputSocket.receive(packet);
				
				GatewayTrafficCounter.increaseOutboundUploadCount(packet.getLength());
				
				InetAddress fromAddress = packet.getAddress();
				int port = packet.getPort();
				int datalen = packet.getLength();
				
				if (logger.isDebugEnabled()) {
					logger.debug("recv udp data from: {}, len: {}, buf: {}", packet.getSocketAddress(), datalen,
							StringUtil.bytesToHex(packet.getData(), packet.getOffset(), datalen));
				}				
				//填充数据报头部
				headlen = fillHeader(buf, fromAddress, port, datalen);	
				
				logger.debug("backward udp data, fromAddress: {}, len: {}, buf: {}", packet.getSocketAddress(), datalen + headlen,
						StringUtil.bytesToHex(buf, 0, datalen + headlen));				
				// Counts header plus payload as bytes sent back to the client.
				GatewayTrafficCounter.increaseInboundUploadCount(datalen + headlen);
				//packet的buf的长度0xFFFF，需要把从0到len+headlen发送给客户端
				ctx.channel().writeAndFlush(Unpooled.wrappedBuffer(buf, 0, datalen + headlen));
			}

		} catch (Exception e) {
			logger.error("udp backwarding stopped: ", e);	
			
			if (inputSocket != null) {
					try {
						inputSocket.close();
					} catch (Exception e1) {
					}
					//将当前的socket设置为null了，下面的读消息都不再处理
					socks5InboundHandler.updateSocks5UDPSocket(ctx, null);
			}
			NIOUtil.closeChannel(ctx.channel(), true);
		}	
	}
	
	
	/**
	 * Writes the reply header in place in front of the received payload and returns its length: 10
	 * for IPv4 or 22 for IPv6. The payload must already sit at offset 10.
	 */
	private int fillHeader(byte[] buf, InetAddress remoteAddress, int port, int datalen) {
		byte[] address = remoteAddress.getAddress();
		// The datagram was received after a 10-byte header; a 16-byte IPv6 address needs 12 more.
		if (address.length == 16) {
			System.arraycopy(buf, 10, buf, 22, datalen);
		}
		// LEN includes the header: 100 data bytes give 110 (IPv4), written big-endian as 0x00 0x6E.
		int len = datalen + 6 + address.length;
		buf[0] = (byte) ((len >>> 8) & 0xff);
		buf[1] = (byte) (len & 0xff);
		buf[2] = 0;
		// Byte 3 is ATYP 1 for IPv4 or 4 for IPv6, matching the address copied next.
		buf[3] = (byte) (address.length == 4 ? 1 : 4);
		System.arraycopy(address, 0, buf, 4, address.length);
        // The port is written big-endian right after the address; port 53 gives 0x00 0x35.
        buf[4 + address.length] = (byte) ((port >>> 8) & 0xff);
        buf[5 + address.length] = (byte) (port & 0xff);
		
		return 6 + address.length;
	}	

	
	
	
}
