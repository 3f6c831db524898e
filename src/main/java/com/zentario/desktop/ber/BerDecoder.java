/*
 * Reads BER elements from a byte array and chooses a typed node for each one. readElement splits
 * the identifier octet, reads the length and content, moves the shared Counter past the element,
 * and passes the parts to an ElementListener. createNode picks a node subclass from an identifier
 * octet without moving the cursor. BerNode.parseChildren therefore peeks at the next byte, creates
 * the node, and then lets readElement fill it through the node's onElement.
 */
package com.zentario.desktop.ber;

import com.zentario.desktop.codec.ContextCodec;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.counter.api.Counter;
import com.zentario.desktop.ber.universal.BitStringNode;
import com.zentario.desktop.ber.universal.BmpStringNode;
import com.zentario.desktop.ber.universal.BooleanNode;
import com.zentario.desktop.ber.universal.ConstructedNode;
import com.zentario.desktop.ber.universal.EndOfContentNode;
import com.zentario.desktop.ber.universal.GeneralizedTimeNode;
import com.zentario.desktop.ber.universal.IntegerNode;
import com.zentario.desktop.ber.universal.NullNode;
import com.zentario.desktop.ber.universal.ObjectIdentifierNode;
import com.zentario.desktop.ber.universal.OctetStringNode;
import com.zentario.desktop.ber.universal.SequenceNode;
import com.zentario.desktop.ber.universal.SetNode;
import com.zentario.desktop.ber.universal.UtcTimeNode;
import com.zentario.desktop.ber.universal.Utf8StringNode;

import java.io.IOException;

public class BerDecoder extends ContextCodec {

	public BerDecoder(RdpSession session) {
		super(session);
	}

	public void readElement(byte[] src, Counter cursor, ElementListener listener) throws IOException {

		int identifierOctet = readByteValue(src, cursor); // object type
		// Example: 0x30 gives class 0, constructed 1 and tag 0x10, while 0xA1 gives class 2,
		// constructed 1 and tag 1.
		int clazz = (identifierOctet & 0xC0) >> 6; // class type
		int construct = (identifierOctet & 0x20) >> 5; // primitive or structured
		int tag = identifierOctet & 0x1F; // tag

		// length
		int length = readByteValue(src, cursor);
		// In the BER long form, the low seven bits of the first length octet count the length
		// octets that follow, and that count is passed to readIntSized.
		if (sameValue(length, 0x80)) {
			// greater than 127 bytes
			length = readIntSized(src, cursor, false, length & 0x7F);
		}

		// A negative length, or one larger than the bytes left after the header, fails here with
		// an IOException.
		if (length < 0 || length > src.length - cursor.get()) {
			throw new IOException("Invalid BER element length: " + length);
		}

		// content
		byte[] content = new byte[0];
		// Zero-length content, such as NULL, keeps the empty array, so the listener never receives
		// null.
		if (length > 0) {
			content = readBytes(src, cursor, length);
		}

		// issue event
		listener.onElement(clazz, construct, tag, content);
	}

	public BerNode createNode(int identifierOctet) {

		BerNode node = null;

		int clazz = (identifierOctet >> 6 & 0x03);
		// Class 2 (for example 0xA0) always maps to ConstructedNode, whatever its tag. Classes 0,
		// 1 and 3 go through the tag switch.
		if (clazz == 0x02) {
			// context-specific
			node = new ConstructedNode(this);
		} else {

			// node based on tag value for universal class
			switch (identifierOctet & 0x1F) {
			case 0x00:
				node = new EndOfContentNode(this);
				break;
			case 0x01:
				node = new BooleanNode(this);
				break;
			case 0x02:
				node = new IntegerNode(this);
				break;
			case 0x03:
				node = new BitStringNode(this);
				break;
			case 0x04:
				node = new OctetStringNode(this);
				break;
			case 0x05:
				node = new NullNode(this);
				break;
			case 0x06:
				node = new ObjectIdentifierNode(this);
				break;
			case 0x0C:
				node = new Utf8StringNode(this);
				break;
			case 0x10:
				node = new SequenceNode(this);
				break;
			case 0x11:
				node = new SetNode(this);
				break;
			case 0x17:
				node = new UtcTimeNode(this);
				break;
			case 0x18:
				node = new GeneralizedTimeNode(this);
				break;
			case 0x1E:
				node = new BmpStringNode(this);
				break;
			default:
				node = new UnknownNode(this);
				break;
			}
		}

		if (node == null) {
			node = new UnknownNode(this);
		}

		// These fields overwrite each constructor's defaults, so a ConstructedNode ends up with
		// its real tag instead of -1.
		if (node != null) {
			node.setTagClass(identifierOctet >> 6 & 0x03);
			node.setConstructed(identifierOctet >> 5 & 0x01);
			node.setTagNumber(identifierOctet & 0x1F);
		}

		return node;
	}

}
