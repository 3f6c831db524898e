package com.soldazo.socks.handler;

import io.netty.handler.codec.LengthFieldBasedFrameDecoder;

public class UDPForwardPacketDecoder extends LengthFieldBasedFrameDecoder {

	/*
		  +----+------+------+----------+----------+----------+
		  |LEN | RSV  | FRAG | ATYP  |DST.ADDR  | DST.PORT |DATA|
		  +----+------+------+----------+----------+----------+
		  | 2  |  1    |  1   |  1     | Variable |    2     | Variable|
		  +----+------+------+----------+----------+----------+
	 * 
	 * LEN：1-2字节，包含LEN自身的2个字节，故长度调整为-2
	 */
	
	public UDPForwardPacketDecoder() {
		// Frames are capped at 33023 bytes. Nothing is stripped, so forwardUdp reads LEN itself
		// from each frame.
		super(33023 , //frame maxlength 
				0,   //lenghtFieldOffset
				2,   //lengthField length  udp packet
				-2,   //LEN includes its own 2 bytes
				0  //initialBytesToStrip
				);
		
	}

}
