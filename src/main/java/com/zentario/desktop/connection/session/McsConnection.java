package com.zentario.desktop.connection.session;

import com.zentario.desktop.core.connection.session.channel.ChannelManager;
import com.zentario.desktop.core.connection.session.exceptions.PacketException;

import com.zentario.desktop.core.client.protocol.ProtocolException;

import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * MCS layer over an SslProxySocket. connect runs the whole handshake; userId is set there and is
 * used by every later join and data header.
 */
public class McsConnection
{
	static Logger logger = LoggerFactory.getLogger(McsConnection.class);
	private Connection2 connection = null;	
	private int userId;
	private RdpSession context;
	private static final int CONNECT_INITIAL = 0x7f65;
	private static final int CONNECT_RESPONSE = 0x7f66;
	private static final int TYPE_ONE = 1;
	private static final int TYPE_TWO = 2;
	private static final int TYPE_FOUR = 4;
	private static final int TYPE_TEN = 10;
	private static final int TAG_SEQUENCE = 0x30;
	public static final int USER_CHANNEL_ID = 1003;
	public static final int IO_CHANNEL_ID = 1001;
	private static final int PER_ONE = 1;
	private static final int PER_EIGHT = 8;
	private static final int PER_TEN = 10;
	private static final int PER_ELEVEN = 11;
	private static final int PER_FOURTEEN = 14;
	private static final int PER_FIFTEEN = 15;
	private static final int PER_TWENTY_FIVE = 25;
	private static final int PER_TWENTY_SIX = 26;
	private ChannelManager channels;
	
	public McsConnection(ChannelManager channels, RdpSession context)
	{
		this.context = context;
		this.channels = channels;
		this.connection = new SslProxySocket(context);
	}
	
	/**
	 * Connect to a server using the _mcs layer.
	 * 
	 * @param ip 
	 * @throws ClientMessage 
	 * @throws PacketException 
	 * @throws IOException
	 * @throws ConnectionHandler 
	 * @throws ProtocolException 
	 */
	public void connect(InetAddress ip, int port, OutgoingPacket clientData)
			throws IOException, ProtocolException, ClientMessage, PacketException,
			ConnectionHandler
	{
		// Each request waits for its confirm before the next one. Attach User must come before any
		// join, because sendChannelJoin writes userId and it stays 0 until the attach confirm
		// arrives.
		connection.connect(ip, port);		
		sendConnectInitial(clientData);
		receiveConnectResponse();
		sendErectDomain();
		sendAttachUserRequest();
		userId = receiveAttachUserConfirm();
		// The join order is fixed: userId + IO_CHANNEL_ID first, then USER_CHANNEL_ID, then each
		// managed channel in index order, with one confirm read per join.
		sendChannelJoin(userId + IO_CHANNEL_ID);
		receiveChannelJoinConfirm();
		sendChannelJoin(USER_CHANNEL_ID);
		receiveChannelJoinConfirm();
		for (int i = 0; i < channels.getChannelCount(); i++)
		{
			sendChannelJoin(channels.getChannelId(i));
			receiveChannelJoinConfirm();
		}
	}
	
	/**
	 * Disconnect from the server.
	 */
	public void close()
	{
		connection.disconnect();	
	}
	
	/**
	 * Allocate a packet for sendData.  This function also reserves room for
	 * the header.
	 * 
	 * @param size The size of the data block to allocate.
	 * @return A stream positioned at the beginning of the data block.
	 * @throws ProtocolException
	 */
	public OutgoingPacket createDataPacket(int size) throws ProtocolException
	{
		// The 8 extra bytes are the header that writeUserData fills later: 1 + 2 + 2 + 1 + 2 = 8.
		// setStart marks where the caller's data begins.
		OutgoingPacket data = connection.createPacket(size + 8);
		data.setHeader(TYPE_ONE);
		data.skip(0x08);
		data.setStart(data.getPosition());
		return data;
	}
	
	/**
	 * Write the header for the packet and send the data on the user channel
	 * 
	 * @param s The data to transmit
	 */
	public void sendUserData(OutgoingPacket s) throws ProtocolException,
			IOException
	{
		writeUserData(s, USER_CHANNEL_ID);
	}
	
	public void writeUserData(OutgoingPacket s, int channel)
			throws ProtocolException, IOException
	{
		int length, userDataLen;
		int pkb = s.getHeader(TYPE_ONE);
		// Rewinds to the header offset that createDataPacket recorded, so the packet must come
		// from createDataPacket.
		s.setPosition(pkb);
		length = s.getEnd();
		// Example: header at 0 and end at 108 gives 100 data bytes, written as 100 | 0x8000 =
		// 0x8064. The high bit marks the two-byte length form, so the data must stay below 0x8000
		// bytes.
		userDataLen = length - s.getHeader(TYPE_ONE) - 8;
		length = userDataLen | 0x8000;
		s.write8(0x64);
		s.writeBigEndian16(userId);
		s.writeBigEndian16(channel);
		s.write8(0x70);
		s.writeBigEndian16(length);
		connection.send(s);
	}
	
	/**
	 * Receive a data indication.
	 * 
	 * @param channelId receives the id of the channel the data arrived on.
	 * @return The data read from the network layer
	 * @throws IOException 
	 * @throws ClientMessage 
	 * @throws PacketException 
	 */
	public OutgoingPacket readDataIndication(int channelId[]) throws IOException, ProtocolException, ClientMessage, PacketException
	{
		int opcode = 0, len = 0, next = 0;
		OutgoingPacket s = connection.receive();
		if (s == null) return null;
		s.setHeader(TYPE_ONE);
		opcode = s.read8();
		// The top six bits of the first byte pick the PDU type and the low two bits are flags. 26
		// is data and 8 ends the session, so it is raised as EOFException.
		switch(opcode >> 2)
		{
			case PER_TWENTY_SIX:
				// Skips the 16-bit initiator, stores the channel id in channelId[0], so the array
				// needs at least one slot, then skips one byte. A length byte with its high bit
				// set is followed by one more length byte, which is skipped.
				s.skip(2);
				channelId[0] = s.readBigEndian16();
				s.skip(1);
				len = s.read8();
				if ((len & 0x80) != 0)
					s.skip(1);		
				break;
			case PER_EIGHT:
				throw new EOFException("End of transmission!");
			default:
				throw new ProtocolException("Expected data got" + opcode);
		}
		// The start moves past the header, so the caller sees only the payload. A null from
		// receive is passed on as null.
		next = s.getPosition();
		s.setStart(next);

		return s;
	}

	/**
	 * Write a two-byte BER integer.
	 * 
	 * @param s Stream to write to
	 * @param channel Value to write
	 */
	public void writeChannelHeader(OutgoingPacket s, int channel)
	{
		// Always writes 4 bytes: tag 2, length 2, then the value as 16 bits, whatever its size.
		writeLengthPair(s, TYPE_TWO, TYPE_TWO);
		s.writeBigEndian16(channel);
	}
	
	/**
	 * Get the number of bytes in a BER encoded length field.
	 * 
	 * @param ll The upperLength.
	 * @param length The lower size field.
	 * @return The number of bytes required to represent
	 */
	private int sizeOfLengthPair(int ll, int length)
	{
		// Mirrors writeLengthPair: 1 or 2 tag bytes plus 1 or 3 length bytes.
		int size = 0;
		if (ll > 0xff)
		{
			size += 2;
		}
		else
		{
			size += 1;
		}
		if (length >= 0x80)
		{
			size += 3;
		}
		else
		{
			size += 1;
		}
		return size;
	}
	
	/**
	 * Write a pair of L fields to a stream
	 * 
	 * @param s Stream to write to
	 * @param ll The larger length field
	 * @param length The smaller length field
	 */
	public void writeLengthPair(OutgoingPacket s, int ll, int length)
	{
		// Tags above 0xff take two bytes. A length of 0x80 or more uses the long form 0x82 plus
		// two bytes, e.g. 0x120 gives 82 01 20.
		if (ll > 0xff)
		{
			s.writeBigEndian16(ll);
		}
		else
		{
			s.write8(ll);
		}
		
		if (length >= 0x80)
		{
			/* Multi length pair */
			s
					.write8(0x82);
			s.writeBigEndian16(length);
		}
		else
		{
			/* Single length pair */
			s.write8(length);
		}
	}	
	
	private int sizeOfUint(int length)
	{
		if (length > 0xff)
		{
			return 4;
		}
		return 3;
	}
	
	/**
	 * Get the number of bytes required to represent this domain parameter set in
	 * BER format.
	 * 
	 * @param maxChannels Max channels
	 * @param maxUsers Max users
	 * @param maxTokens Max tokens
	 * @param maxPDUSize Max PDU size
	 * @return The number of bytes required
	 */
	private int sizeOfDomainParameters(int maxChannels, int maxUsers,
			int maxTokens, int maxPDUSize)
	{
		int size = 0;
		
		size += sizeOfUint(maxChannels);
		size += sizeOfUint(maxUsers);
		size += sizeOfUint(maxTokens);
		size += sizeOfUint(1); /* numPriorities */
		size += sizeOfUint(0); /* minThroughput */
		size += sizeOfUint(1); /* maxHeight */
		size += sizeOfUint(maxPDUSize);
		size += sizeOfUint(2); /* protocolVersion */
		size = sizeOfLengthPair(0x30, size) + size;
		return size;
	}
	
	/**
	 * Write a BER encoded set of domain parameters to a stream
	 * 
	 * @param s Stream to write to.
	 * @param maxChannels Max channels
	 * @param maxUsers Max users
	 * @param maxTokens Max tokens
	 * @param maxPDUSize
	 */
	public void writeDomainParameters(OutgoingPacket s, int maxChannels,
			int maxUsers, int maxTokens, int maxPDUSize)
	{
		writeLengthPair(s, 0x30, sizeOfUint(maxChannels) + sizeOfUint(maxUsers)
				+ sizeOfUint(maxTokens) + sizeOfUint(1) /* numPriorities */
				+ sizeOfUint(0) /* minThroughput */
				+ sizeOfUint(1) /* maxHeight */
				+ sizeOfUint(maxPDUSize) + sizeOfUint(2) /* protocolVersion */
		);
		writeChannelHeader(s, maxChannels);
		writeChannelHeader(s, maxUsers);
		writeChannelHeader(s, maxTokens);
		writeChannelHeader(s, 1); /* numPriorities */
		writeChannelHeader(s, 0); /* minThroughput */
		writeChannelHeader(s, 1); /* maxHeight */
		writeChannelHeader(s, maxPDUSize);
		writeChannelHeader(s, 2);
	}	
	/**
	 * Send the MCS Connect-Initial PDU carrying the client data.
	 * 
	 * @throws ProtocolException 
	 */
	public void sendConnectInitial(OutgoingPacket clientData)
			throws IOException, ProtocolException
	{
		// Example: 200 bytes of client data give 9 + 102 + 4 + 200 = 315. The 5 spare bytes cover
		// the two-byte tag and a long-form length of up to three bytes.
		int length = 9 + 3 * 34 + 4 + clientData.getEnd();
		OutgoingPacket s = connection.createPacket(length + 5);
		writeLengthPair(s, CONNECT_INITIAL, length);
		// Two one-byte octet strings (tag 4) and a one-byte boolean (tag 1) come before the three
		// domain parameter sets, which are written in the order target, minimum, maximum.
		writeLengthPair(s, TYPE_FOUR, PER_ONE);
		s.write8(PER_ONE);
		writeLengthPair(s, TYPE_FOUR, PER_ONE);
		s.write8(PER_ONE);
		writeLengthPair(s, TYPE_ONE, PER_ONE);
		s.write8(0xff); /* Optionals */
		writeDomainParameters(s, 34, 2, 0, 0xffff);
		writeDomainParameters(s, 1, 1, 1, 0x420);
		writeDomainParameters(s, 0xffff, 0xFC17, 0xffff, 0xffff);
		writeLengthPair(s, TYPE_FOUR, clientData.getEnd());
		// After the copy, the position is moved by the copied length so that markEnd includes the
		// client data.
		clientData.copyToPacket(s, 0, s.getPosition(), clientData.getEnd());
		s.skip(clientData.getEnd());
		s.markEnd();
		connection.send(s);
	}
	
	private static String resultNames[] = { "Successful", "Domain Merging",
			"Domain not Hierarchical", "No Such Channel", "No Such Domain",
			"No Such User", "Not Admitted", "Other User ID",
			"Parameters Unacceptable", "Token Not Available",
			"Token Not Possessed", "Too Many Channels", "Too Many Tokens",
			"Too Many Users", "Unspecified Failure", "User Rejected" };
	
	
	/**
	 * Receive the MCS Connect-Response PDU and pass its user data on.
	 * 
	 * @throws IOException
	 * @throws ClientMessage 
	 * @throws PacketException 
	 * @throws ProtocolException 
	 */
	public void receiveConnectResponse() throws IOException, ProtocolException,
			ClientMessage, PacketException
	{
		int result = 0;
		OutgoingPacket s = connection.receive();
		// A nonzero result byte aborts with its name from resultNames. The connect id is read and
		// dropped, and the parameter sequence is skipped. serverData then gets the stream placed
		// at the start of the user data.
		readBerHeader(s, CONNECT_RESPONSE);
		/* Result */
		readBerHeader(s, TYPE_TEN);
		result = s.read8();
		if (result != 0)
			throw new ProtocolException("MCS Connect failed: " + resultNames[result]);
		
		/* calledConnectId */
		readBerHeader(s, TYPE_TWO);
		s.read8();
		/* domainParameters */
		skipSequence(s);
		/* userData */
		readBerHeader(s, TYPE_FOUR);
		context.getProtocol().serverData.process(s);
	}
	
	/**
	 * Send an Erect Domain request.
	 * 
	 * @throws ProtocolException 
	 */
	public void sendErectDomain() throws IOException, ProtocolException
	{
		OutgoingPacket s = connection.createPacket(5);
		s.write8(4);
		s.writeBigEndian16(1);
		s.writeBigEndian16(1);
		s.markEnd();
		connection.send(s);
	}
	
	/**
	 * Send a Channel Join request.
	 * 
	 * @throws ProtocolException 
	 */
	public void sendChannelJoin(int channel) throws IOException,
			ProtocolException
	{
		OutgoingPacket s = connection.createPacket(5);
		s.write8(0x38); /* PER: 0e:38 */
		s.writeBigEndian16(userId);
		s.writeBigEndian16(channel);
		s.markEnd();
		connection.send(s);
	}
	
	/**
	 * Send an Attach User confirm.
	 * 
	 * @throws ProtocolException 
	 */
	public void sendAttachUserConfirm() throws IOException, ProtocolException
	{
		OutgoingPacket s = connection.createPacket(2);
		s.write8(0x2c); /* PER: 0B:2c */
		s.write8(0); /* PER Result: 0 * */
		s.markEnd();
		connection.send(s);
	}
	
	/**
	 * Send an Attach User request.
	 * 
	 * @throws ProtocolException 
	 */
	public void sendAttachUserRequest() throws IOException, ProtocolException
	{
		OutgoingPacket s = connection.createPacket(1);
		s.write8(0x28);
		s.markEnd();
		connection.send(s);
	}
	
	/**
	 * Receive a Channel Join confirm.
	 * 
	 * @throws IOException 
	 * @throws ClientMessage 
	 * @throws PacketException 
	 * @throws ProtocolException 
	 */
	public void receiveChannelJoinConfirm() throws IOException, ProtocolException, ClientMessage, PacketException
	{
		int opcode = 0, next = 0;
		int result = 0;
		OutgoingPacket s = connection.receive();
		// 15 is the join confirm. A nonzero result throws. The 4 skipped bytes are two 16-bit
		// fields, and opcode bit 1 flags an extra 16-bit channel id. Any trailing byte throws.
		opcode = s.read8();
		switch (opcode >> 2)
		{
			case PER_FIFTEEN:
				result = s.read8();
				if (result != 0)
					throw new ProtocolException("Expected CJRQ got " +  result);
				s.skip(4);
				if ((opcode & 2) != 0)
					s.skip(2);
				next = s.getPosition();
				if (next != s.getEnd())
				{
					throw new ProtocolException();
				}
				break;
			default:
				throw new ProtocolException("Expected CJCF got" + opcode);
		}
	}
	
	/**
	 * Receive an Attach User confirm.
	 * 
	 * @return the user id assigned by the server, or 0 if none was sent
	 * @throws IOException 
	 * @throws ClientMessage 
	 * @throws ProtocolException 
	 * @throws PacketException 
	 */
	public int receiveAttachUserConfirm() throws IOException, ProtocolException,
			ClientMessage, PacketException
	{
		int opcode = 0, next = 0;
		int result = 0;
		int UserId = 0;
		OutgoingPacket s = connection.receive();
		// 11 is the attach confirm. The user id is read only when opcode bit 1 is set, otherwise 0
		// is returned. Trailing bytes throw.
		opcode = s.read8();
		switch(opcode >> 2)
		{
			case PER_ELEVEN:
				result = s.read8();
				if (result != 0)
					throw new ProtocolException("Expected AURQ got " + result);
				if ((opcode & 2) != 0)
					UserId = s.readBigEndian16();
				next = s.getPosition();
				if (next != s.getEnd())
				{
					throw new ProtocolException();
				}
				break;				
			default:
				throw new ProtocolException("Expected AUCF got " + opcode);
		}
		return UserId;
	}
	
	public int readBerHeader(OutgoingPacket s, int tag) throws ProtocolException
	{
		int length = 0, count = 0;
		int nextTag = 0;
		// Returns the content length and leaves the position at the content. In the long form, the
		// low seven bits count the big-endian length bytes that follow, e.g. 82 01 20 gives 0x120,
		// and a count of 0 gives 0.
		if (tag > 0xff)
			nextTag = s.readBigEndian16();
		else
			nextTag = s.read8();
		if (nextTag != tag)
			throw new ProtocolException("Unexpected tag got " + nextTag + " expected " + tag);
		length = s.read8();
		if ((length & 0x80) != 0)
		{
			count = length & ~0x80;
			length = 0;
			while (count-- != 0)
				length = (length << 8) + s.read8();
		}
		return length;
	}
	
	public void skipSequence(OutgoingPacket s) throws ProtocolException
	{
		// Throws when the declared length reaches past the packet end.
		s.skip(readBerHeader(s, TAG_SEQUENCE));
		if (s.getPosition() > s.getEnd())
			throw new ProtocolException();
	}

	public int getUserId() {
		return userId;
	}
}
