/*
 * Context-specific node (class 2) whose content is a run of nested elements, encoded from and
 * decoded into its children.
 */
package com.zentario.desktop.ber.universal;

import com.zentario.desktop.ber.BerDecoder;
import com.zentario.desktop.ber.BerNode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class ConstructedNode extends BerNode {

	public ConstructedNode(BerDecoder decoder) {
		super(decoder);
		// Sets class 2 so a node built directly, not through createNode, still encodes with the
		// context-specific class bits.
		this.setTagClass(0x02);
	}

	@Override
	public boolean isStructured() {
		// Any non-empty content is decoded as child elements, regardless of the constructed bit.
		return this.getContent().length > 0;
	}

	@Override
	public int defaultTag() {
		return -1;
	}

	@Override
	public void parseContent(byte[] content) {
		// intentionally empty
	}

	@Override
	public byte[] encodeContent() throws IOException {
		byte[] content = EMPTY;
		ByteArrayOutputStream out = new ByteArrayOutputStream();

		// Child encodings are joined in list order.
		for (BerNode child : this.getChildren()) {
			out.write(child.encode());
		}

		content = out.toByteArray();
		out.close();

		return content;
	}

}
