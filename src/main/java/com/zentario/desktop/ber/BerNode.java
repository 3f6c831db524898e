/*
 * Base class for one element of a BER tree, usable both for decoding and for encoding. To decode,
 * onElement stores the header fields and then calls setContent, which runs the subclass
 * parseContent. For structured nodes it then decodes each nested element as a child through the
 * decoder, recursively. To encode, encode writes the identifier octet, a length and the bytes from
 * encodeContent, and container subclasses build those bytes from their children's encode.
 */
package com.zentario.desktop.ber;

import com.zentario.desktop.counter.api.Counter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.LinkedList;

public abstract class BerNode extends DecodingNode implements ElementListener {

	int tagClass;
	int constructed;
	int tagNumber;
	byte[] content;
	LinkedList<BerNode> children;

	public BerNode(BerDecoder decoder) {
		super(decoder);
		tagClass = 0;
		constructed = 0;
		tagNumber = defaultTag();

		children = null;
		content = EMPTY;
	}

	public abstract boolean isStructured();

	public abstract int defaultTag();

	public abstract void parseContent(byte[] content) throws IOException;

	public abstract byte[] encodeContent() throws IOException;

	/**
	 * Packs the fields back into one octet. For example, class 2, constructed 1 and tag 0 give
	 * 0x80 | 0x20 | 0 = 0xA0.
	 */
	public int identifierOctet() {
		return ((getTagClass() & 0x03) << 6) | ((getConstructed() & 0x01) << 5) | (getTagNumber() & 0x1F);
	}

	public byte[] encode() throws IOException {
		byte[] encoded = EMPTY;
		ByteArrayOutputStream out = new ByteArrayOutputStream();

		byte[] content = this.encodeContent();

		out.write(intToByteArray(identifierOctet()));
		int lengthSize = lengthSize(content.length);
		// One length byte is written directly. Otherwise a first octet of 0x80 | n is followed by
		// n length bytes.
		if (lengthSize == 1) {
			out.write(intToByteArray(content.length));
		} else {
			out.write(intToByteArray(0x80 | lengthSize));
			out.write(intToBytesSized(content.length, false, lengthSize));
		}
		out.write(content);

		encoded = out.toByteArray();
		out.close();

		return encoded;
	}

	// children
	public int childCount() {
		return this.getChildren().size();
	}

	public BerNode childAt(int index) {
		return this.getChildren().get(index);
	}
	
	/**
	 * A node already found by contains is not added a second time.
	 */
	public void addChild(BerNode node) { 
		LinkedList<BerNode> children = this.getChildren();
		
		if (!children.contains(node)) { 
			children.add(node);
		}
	}

	/**
	 * Children are added in the order they appear. Each child is added before its element is read,
	 * so it is already in the list if reading throws.
	 */
	protected void parseChildren(byte[] content) throws IOException {
		parseContent(content); // parse content

		if (this.isStructured()) { // parse children

			Counter cursor = this.newCursor();
			BerDecoder decoder = this.getDecoder();
			int childIndex = 0;

			while (cursor.get() < content.length) {

				// Peeks at the identifier without advancing the cursor, because readElement reads
				// the same byte again.
				int identifier = byteToInt(content[cursor.get()]);
				BerNode rawObject = decoder.createNode(identifier);
				this.addChild(rawObject);
				decoder.readElement(content, cursor, rawObject);
			}
		}
	}

	/**
	 * The tag fields must be set before setContent. Its parsing calls isStructured, which in
	 * several subclasses checks getConstructed.
	 */
	@Override
	public void onElement(int clazz, int construct, int number, byte[] content) throws IOException {
		setTagClass(clazz);
		setConstructed(construct);
		setTagNumber(number);
		setContent(content);
	}

	public int getTagClass() {
		return tagClass;
	}

	public void setTagClass(int tagClass) {
		this.tagClass = tagClass;
	}

	public int getConstructed() {
		return constructed;
	}

	public void setConstructed(int constructed) {
		this.constructed = constructed;
	}

	public int getTagNumber() {
		return tagNumber;
	}

	public void setTagNumber(int tagNumber) {
		this.tagNumber = tagNumber;
	}

	public byte[] getContent() {
		return content;
	}

	/**
	 * The content is assigned before parsing because isStructured reads getContent().
	 */
	public void setContent(byte[] content) throws IOException {
		this.content = content;

		parseChildren(content);
	}

	/**
	 * The list is created lazily, so nodes that never get children keep children null.
	 */
	public LinkedList<BerNode> getChildren() {
		if (this.children == null) {
			this.children = new LinkedList<>();
		}

		return children;
	}

}
