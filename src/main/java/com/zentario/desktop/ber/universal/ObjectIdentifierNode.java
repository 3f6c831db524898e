/*
 * OBJECT IDENTIFIER node that converts between base-128 content octets and dotted text. Decoding
 * first splits the content into one byte group per encoded number. It then weights each group's
 * 7-bit parts by powers of 128 and splits the first number into two arcs. Encoding reverses this:
 * it joins the first two arcs into one number and writes each number with encodeBase128.
 */
package com.zentario.desktop.ber.universal;

import com.zentario.desktop.ber.BerDecoder;
import com.zentario.desktop.ber.BerNode;
import com.zentario.desktop.counter.api.Counter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.LinkedList;
import java.util.StringTokenizer;

public class ObjectIdentifierNode extends BerNode {

	String oid;

	public ObjectIdentifierNode(BerDecoder decoder) {
		super(decoder);

		this.oid = "";
	}

	@Override
	public void parseContent(byte[] content) throws IOException {

		StringBuffer buffer = new StringBuffer();
		String separator = ".";

		if (content.length > 0) {
			Counter cursor = this.newCursor();
			int value = 0;

			// create an object identifier value for each nibble
			LinkedList<byte[]> nibbles = new LinkedList<>();
			while (cursor.get() < content.length) {

				ByteArrayOutputStream nibbleStream = new ByteArrayOutputStream();
				int next = 0;
				// A group ends at the first octet for which sameValue against 0x80 is false. Per
				// base-128 form, that octet has its high bit clear.
				do {
					next = readByteValue(content, cursor);
					nibbleStream.write(next);
				} while (sameValue(next, 0x80));
				nibbles.add(nibbleStream.toByteArray());
				nibbleStream.close();
			}

			boolean isFirst = true;
			for (byte[] nibble : nibbles) {

				value = 0;
				for (int i = 0; i < nibble.length; i++) {
					if (i + 1 < nibble.length) {
						// Each non-last byte is weighted by 128 << 7*(length-2-i), which is 128
						// raised to length-1-i. For example, the group {0x86, 0x48} is 6*128 + 72
						// = 840.
						value += (nibble[i] & 0x7F) * (128 << (7 * (nibble.length - 2 - i)));
					} else {
						value = value + (nibble[i] & 0x7F);
					}
				}

				// The first number carries two arcs. Below 40 the first arc is 0, from 40 to 79 it
				// is 1, and otherwise it is 2. For example, 0x2A (42) gives arcs 1 and 2.
				if (isFirst) {
					if (value < 40) {
						appendSeparated(buffer, Integer.toString(0), separator);
						appendSeparated(buffer, Integer.toString(value), separator);
					} else if (value > 39 && value < 80) {
						appendSeparated(buffer, Integer.toString(1), separator);
						appendSeparated(buffer, Integer.toString(value - 40), separator);
					} else {
						appendSeparated(buffer, Integer.toString(2), separator);
						appendSeparated(buffer, Integer.toString(value - 80), separator);
					}

					isFirst = false;
				} else {
					appendSeparated(buffer, Integer.toString(value), separator);
				}
			}
		}

		this.setOid(buffer.toString());
	}

	@Override
	public byte[] encodeContent() throws IOException {
		byte[] content = EMPTY;

		int value = 0;
		String separator = ".";
		LinkedList<Integer> values = new LinkedList<>();
		StringTokenizer tokenizer = new StringTokenizer(this.getOid(), separator);
		while (tokenizer.hasMoreTokens()) {
			String next = tokenizer.nextToken().trim();
			if (isValidString(next)) {
				continue;
			}

			// Tokens that fail to parse as integers are dropped without error.
			try {
				values.add(Integer.parseInt(next));
			} catch (Exception ex) {
				// intentionally empty
			}
		}

		if (values.size() > 0) {
			// For example, arcs 1 and 2 join to 42. Once any arc is present, at least two are
			// needed, because a second remove on an empty list throws IndexOutOfBoundsException.
			int joined = values.remove(0) * 40 + values.remove(0);

			ByteArrayOutputStream nibbleStream = new ByteArrayOutputStream();
			nibbleStream.write(this.encodeBase128(joined));
			for (int nibble : values) {

				byte[] nibbleData = this.encodeBase128(nibble);

				nibbleStream.write(nibbleData);
			}

			// assemble all the nibbles together
			content = nibbleStream.toByteArray();
			nibbleStream.close();
		}

		return content;
	}

	/**
	 * Writes an int as base-128 groups with the most significant group first. Every byte except
	 * the last has its high bit set.
	 */
	public byte[] encodeBase128(int base) {
		// Splits the value into five 7-bit groups. For example, 840 gives 0, 0, 0, 6 and 72.
		byte[] segments = new byte[] { (byte) ((base >> 28) & 0b01111111), (byte) ((base >> 21) & 0b01111111), (byte) ((base >> 14) & 0b01111111), (byte) ((base >> 7) & 0b01111111), (byte) (base & 0b01111111) };

		// index of the first non-zero segment, the last segment when none is found
		int start = segments.length - 1;
		for (int i = 0; i < segments.length; i++) {
			if (segments[i] != 0) {
				start = i;
				break;
			}
		}

		// Leading zero groups are dropped, so 840 becomes {0x86, 0x48}. Zero keeps only the last
		// group and encodes as {0x00}.
		byte[] content = new byte[segments.length - start];
		for (int j = 0; j < content.length; j++) {
			content[j] = intToByte(segments[start + j] | 0b10000000);
		}

		// last byte has leading bit unset
		content[content.length - 1] = intToByte(content[content.length - 1] & 0b01111111);

		return content;
	}

	@Override
	public boolean isStructured() {
		return false;
	}

	@Override
	public int defaultTag() {
		return 0x06;
	}

	public String getOid() {
		return oid;
	}

	public void setOid(String oid) {
		this.oid = oid;
	}

}
