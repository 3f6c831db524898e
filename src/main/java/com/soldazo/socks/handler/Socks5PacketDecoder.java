/*
 * Splits the client's byte stream into whole SOCKS5 messages according to the per-channel phase
 * stored in a channel attribute: method selection, username/password authentication, command
 * request, and then raw data once connected. In each handshake phase it peeks at length bytes
 * without moving the reader index. It emits a frame only when all of it has arrived; otherwise it
 * returns and waits for more input. The decoder only reads the phase and never advances it. An
 * unknown address type or phase force-closes the channel.
 */
package com.soldazo.socks.handler;

import com.zentario.common.util.NIOUtil;
import com.soldazo.socks.util.AddressType;
import com.soldazo.socks.util.Socks5ChannelAttrs;
import com.soldazo.socks.util.Socks5Phase;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;
import io.netty.util.Attribute;
import io.netty.util.AttributeKey;
import io.netty.util.ReferenceCountUtil;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * socks5 协议粘包处理 
 * 
 */
public class Socks5PacketDecoder extends ByteToMessageDecoder {
	/**
	 * getAttr exposes this key, so other code can reach the same per-channel Socks5ChannelAttrs.
	 */
	private static final AttributeKey<Socks5ChannelAttrs> attr = AttributeKey.valueOf("ATTRS");

	// auth methods前两个字节固定。
	// |VERSION| NMETHODS|
	// | 1 | 1 |
	private static final int AUTH_METHOD_MIN_LENGTH = 3;

	// auth username/password request前两个字节固定。
	// |VER | USERNAME LEN |
	// +----+--------+
	// | 1 | 1 |
	// +----+--------+
	private static final int AUTH_USERPASSWORD_MIN_LENGTH = 3;

	// process command至少有七个bytes无法解析
	// |VER | CMD | RSV | ATYP (域名长度) DST.ADDR DST.PORT
	// +----+-----+-------+------+----------+----------+
	// | 1 | 1 | X'00' | 1 | X'xx' | 2 |
	// +----+-----+-------+------+----------+----------+
	private static final int PROCESS_COMMAND_MIN_LENGTH = 7;

	private static Logger logger = LoggerFactory.getLogger(Socks5PacketDecoder.class);

	
	public static AttributeKey<Socks5ChannelAttrs> getAttr() {
		return attr;
	}
	
	
    @Override
    public void channelRegistered(ChannelHandlerContext ctx) throws Exception {
        //init socks5 attrs
        ctx.channel().attr(attr).set(new Socks5ChannelAttrs());
        super.channelRegistered(ctx);          
    }    

	@Override
	protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) throws Exception {
		if (getSocks5Phase(ctx) == Socks5Phase.AUTH_METHOD) {
			if (in.readableBytes() < AUTH_METHOD_MIN_LENGTH) {
				return;
			}
			// 获取auth method的个数
			int methodCount = in.getUnsignedByte(in.readerIndex() + 1);

			// A method request is VER, NMETHODS and one byte per method. With NMETHODS 2 the frame
			// needs 3 - 1 + 2 = 4 bytes.
			if (in.readableBytes() < AUTH_METHOD_MIN_LENGTH - 1 + methodCount) {
				return;
			}
			out.add(in.readSlice(AUTH_METHOD_MIN_LENGTH - 1 + methodCount));
			// readSlice shares the cumulation buffer without adding a reference. Retaining it
			// keeps the buffer alive for the emitted slice after ByteToMessageDecoder releases its
			// cumulation. Every readSlice below uses the same pairing.
			ReferenceCountUtil.retain(in);

		} else if (getSocks5Phase(ctx) == Socks5Phase.AUTH_USERPASSWORD) {
			//检测是否有3个字节可读，不能少于用户名密码的长度
			if (in.readableBytes() < AUTH_USERPASSWORD_MIN_LENGTH) {
				return;
			}
			// 获取usernamen长度，从第二个
			int usernameLength = in.getUnsignedByte(in.readerIndex() + 1);

			// 检测是否够读取username
			if (in.readableBytes() < AUTH_USERPASSWORD_MIN_LENGTH - 1 + usernameLength + 1) {
				return;
			}
			// 获取password的长度
			int passwordLength = in.getUnsignedByte(in.readerIndex() + 1 + 1 + usernameLength);

			// The frame is VER, ULEN, username, PLEN and password. A 4-byte username and a 6-byte
			// password need 2 + 4 + 1 + 6 = 13 bytes. PLEN is peeked only after the previous check
			// confirms that its byte has arrived.
			if (in.readableBytes() < AUTH_USERPASSWORD_MIN_LENGTH - 1 + usernameLength + 1 + passwordLength) {
				return;
			}

			out.add(in.readSlice(AUTH_USERPASSWORD_MIN_LENGTH - 1 + usernameLength + 1 + passwordLength));
			ReferenceCountUtil.retain(in);

		} else if (getSocks5Phase(ctx) == Socks5Phase.PROCESS_COMMAND) {
			if (in.readableBytes() < PROCESS_COMMAND_MIN_LENGTH) {
				return;
			}
			// ATYP follows VER, CMD and RSV, at offset 3. It is peeked, so nothing is consumed
			// until the whole request is present.
			byte atype = in.getByte(in.readerIndex() + 3);
			switch (AddressType.valueOf(atype)) {
			case IP_V4:
				// An IPv4 request is 4 header bytes, 4 address bytes and 2 port bytes, 10 in all.
				// IPv6 uses 16 address bytes, giving 22.
				if (in.readableBytes() >= 10) {
					out.add(in.readSlice(10));
					ReferenceCountUtil.retain(in);
				}
				break;
			case IP_V6:
				if (in.readableBytes() >= 22) {
					out.add(in.readSlice(22));
					ReferenceCountUtil.retain(in);
				}
				break;
			case DOMAIN:
				// The domain length byte follows ATYP. An 11-byte name needs 4 + 1 + 11 + 2 = 18
				// bytes.
				int domainLen = in.getUnsignedByte(in.readerIndex() + 4);
				if (in.readableBytes() >= 4 + 1 + domainLen + 2) {
					out.add(in.readSlice(4 + 1 + domainLen + 2));
					ReferenceCountUtil.retain(in);
				}
				break;
			// Any other type ends the stream: the channel is force-closed instead of waiting for
			// more bytes.
			default:
				logger.error("invalid address type " + atype);
				NIOUtil.closeChannel(ctx.channel(), true);
				break;
			}

		} else if (getSocks5Phase(ctx) == Socks5Phase.CONNECTION_ESTABLISHED) {
			//直接读取所有可用的数据，转发到下一个
			int len = in.readableBytes();
			// After the handshake every readable byte is passed on as one slice, with no framing.
			if (len > 0) {
				out.add(in.readSlice(len));
				ReferenceCountUtil.retain(in);
			}
		} else {
			// Reached for UNKNOWN, which getSocks5Phase returns when there is no channel, and for
			// any other phase not handled above.
			logger.error("invalid socks 5 phase " + getSocks5Phase(ctx).name());
			NIOUtil.closeChannel(ctx.channel(), true);
			return;

		}

	}

	/**
	 *	获取当前的socks5状态
	 * @param ctx
	 * @return
	 */
	private Socks5Phase getSocks5Phase(ChannelHandlerContext ctx) {
        Channel ch = ctx.channel();

        if (ch != null) {
        	Attribute<Socks5ChannelAttrs> attribute = ch.attr(getAttr());
                // setIfAbsent covers a decode call made before channelRegistered stored the attrs,
                // so attribute.get() is non-null here.
                attribute.setIfAbsent(new Socks5ChannelAttrs());
                Socks5ChannelAttrs attrs = attribute.get();

                return attrs.getPhase();
        } else {
            return Socks5Phase.UNKNOWN;
        }		
		
	}

	
	
}
