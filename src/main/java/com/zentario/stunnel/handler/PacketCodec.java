/*
 * Converts between Packet objects and JSON text WebSocket frames in the pipeline. On read, a
 * complete text frame is parsed straight into a Packet. A non-final text frame instead starts
 * buffering its text in content, and continuation frames are appended until the final one, whose
 * joined text is then parsed. On write, a Packet whose JSON exceeds maxFrameSize characters is
 * split into a non-final text frame followed by continuation frames, while other messages pass
 * through unchanged. The content buffer is per-connection state, and heartbeat packets are left
 * out of trace logging.
 */
package com.zentario.stunnel.handler;

import com.zentario.common.util.JsonUtil;
import com.zentario.common.util.Util;
import com.zentario.stunnel.packet.Packet;
import com.zentario.stunnel.packet.PacketType;
import com.zentario.stunnel.util.NettyUtil;

import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;
import io.netty.handler.codec.http.websocketx.ContinuationWebSocketFrame;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Encode a {@link Packet} into {@link TextWebSocketFrame} ,
 * and vice versa
 *
 */
public class PacketCodec extends ChannelDuplexHandler {
	/**
	 * Measured in String characters, not bytes, because splitting uses text.length() and
	 * substring.
	 */
	public static final int maxFrameSize = 32*1024; //32kB, larger packets are sent as fragments
	private Logger logger = LoggerFactory.getLogger(PacketCodec.class);
	/**
	 * Non-null only between a non-final text frame and the final continuation frame that completes
	 * it.
	 */
	private StringBuilder content = null; //collects the content of a fragmented message
	
	@Override
	public void channelRead(ChannelHandlerContext ctx, Object msg)
			throws Exception {
		if( msg instanceof TextWebSocketFrame) {
			TextWebSocketFrame textWebSocketFrame= (TextWebSocketFrame)msg;
			String jsonStr = textWebSocketFrame.text();
			// The text is copied out before the frame's buffer is released.
			NettyUtil.release(textWebSocketFrame);
			if( ! textWebSocketFrame.isFinalFragment() ){
				// Starts a fresh buffer and drops any unfinished earlier message. The initial
				// capacity is two frames' worth, 65536 characters.
				content = new StringBuilder(maxFrameSize*2);
				content.append(jsonStr);
				return ;
			}
			Packet packet = JsonUtil.fromJson( jsonStr, Packet.class);
			msg = packet;
			if( logger.isTraceEnabled() && !Util.in( packet.getPacketType(), 
					 PacketType.Heartbeat,PacketType.HeartbeatResponse )){
				logger.trace("receiving packet {}:{}", packet.dict().get("path"), jsonStr );
			}
			
		}else if(msg instanceof ContinuationWebSocketFrame){
			ContinuationWebSocketFrame websocketFrame = (ContinuationWebSocketFrame)msg;
			String jsonStr = websocketFrame.text();
			NettyUtil.release(websocketFrame);
			if( ! websocketFrame.isFinalFragment() ){
				// Relies on a preceding non-final text frame having created content.
				content.append(jsonStr);
				return ;
			}
			// When content is null, the final continuation frame's text is parsed on its own.
			if( content != null){
				content.append(jsonStr);
				jsonStr = content.toString();
				content = null;
			}
			Packet packet = JsonUtil.fromJson( jsonStr, Packet.class);
			msg = packet;
			if( logger.isTraceEnabled() && !Util.in( packet.getPacketType(), 
					 PacketType.Heartbeat,PacketType.HeartbeatResponse )){
				logger.trace("receiving packet {}:{}", packet.dict().get("path"), cutPacketText(packet, jsonStr, null) );
			}
		}
		// Parsed Packets and any other message types both continue down the pipeline from here.
		ctx.fireChannelRead(msg);
	}

	@Override
	public void write(ChannelHandlerContext ctx, Object msg,
			ChannelPromise promise) throws Exception {
		if(msg instanceof Packet) {
			Packet packet = (Packet)msg;
			String text = JsonUtil.toJson(packet);
			//out of the max frame limit
			if( text.length() > maxFrameSize ){
				int idx0 = 0, idx1 = maxFrameSize;
				boolean lastFragment = false;
				do{
					String fragment = text.substring(idx0, idx1);
					if( logger.isTraceEnabled() && !Util.in( packet.getPacketType(), 
							 PacketType.Heartbeat,PacketType.HeartbeatResponse )){
						logger.trace("sending fragment packet(size={}/{}) :{}",fragment.length(), text.length(), cutPacketText(packet, text,fragment) );
					}
					// The first piece is always a non-final text frame; later pieces are
					// continuation frames, flagged final only for the last.
					Object frame = idx0 == 0 ? new TextWebSocketFrame( false, 0, fragment ) :
						 new ContinuationWebSocketFrame( lastFragment, 0, fragment );
					if(lastFragment ) {
						//the caller's promise completes with the last fragment
						ctx.write( frame, promise );
						break;
					}
					// Earlier fragments get their own new promises, so their outcome does not
					// reach the caller's promise.
					ctx.write( frame);
					idx0 = idx1;
					idx1 = Math.min( text.length(), idx1 + maxFrameSize );
					lastFragment = ( idx1 == text.length() );
				}while( true );
				return;
			}
			msg = new TextWebSocketFrame(text);
			if( logger.isTraceEnabled() && !Util.in( packet.getPacketType(), 
					 PacketType.Heartbeat,PacketType.HeartbeatResponse )){
				logger.trace("sending packet {}:{}", packet.dict().get("path"),text );
			}
			ctx.write(msg, promise);
		}else {
			ctx.write(msg, promise);
		}
	}
	
	//only print type, id, source, target, path, success, msg
	private String briefPacket(Packet packet){
		return "Packet{type="+packet.getPacketType()
				+",requestId="+packet.getRequestId()
				+",source="+packet.getSource()
				+",target="+packet.getTarget()
				+(packet.getPacket().get("path")!=null?",path="+packet.getPacket().get("path"):"")
				+(packet.getPacket().get("success")!=null?",success="+packet.getPacket().get("success"):"")
				+(packet.getPacket().get("msg")!=null?",msg="+packet.getPacket().get("msg"):"")+"}";
	}
	
	//cut packet text if over the max length;
	private String cutPacketText(Packet packet, String text,String fragment){
		// When a fragment is given, it is logged in place of the whole text.
		if(fragment!=null){
			text = fragment;
		}
		// Log text is capped at 4096 characters plus an ellipsis.
		if( text.length() > 4096 ){
	  		text = text.substring(0, 4096 )+"...";
	  	}
		return briefPacket(packet)+" - "+text;
	}
	
}
