/*
 * GeneralizedTime node that turns a digit string into readable text and back.
 */
package com.zentario.desktop.ber.universal;

import com.zentario.desktop.ber.BerDecoder;
import com.zentario.desktop.ber.BerNode;

public class GeneralizedTimeNode extends BerNode {

	String time;

	public GeneralizedTimeNode(BerDecoder decoder) {
		super(decoder);
		time = "";
	}

	@Override
	public boolean isStructured() {
		return false;
	}

	@Override
	public int defaultTag() {
		return 24;
	}

	@Override
	public void parseContent(byte[] content) {
		// The string is built with the platform default charset, and the input needs at least 14
		// characters.
		String data = new String(content, 0, content.length);
		String separator = "-";
		int count = 6;

		StringBuffer buffer = new StringBuffer();
		// Each separator is chosen before its field is appended, so it follows that field. The
		// result has the shape YYYY-MM-DD hh:mm:ss UTC.
		for (int i = 0; i < count; i++) {

			if (i == 2) {
				separator = " ";
			} else if (i == 3) {
				separator = ":";
			} else if (i == (count - 1)) {
				separator = " UTC";
			}

			if (i == 0) {
				buffer.append(data.substring(0, 4)).append(separator);
			} else {
				// For i from 1 to 5 the fields are characters 4-6, 6-8, 8-10, 10-12 and 12-14.
				buffer.append(data.substring(2 + i * 2, 2 + (i + 1) * 2)).append(separator);
			}
		}

		this.setTime(buffer.toString());
	}

	@Override
	public byte[] encodeContent() {
		String time = this.getTime();
		// Strips the separators added by parseContent and appends Z. Any fractional part or other
		// suffix in the input is not restored.
		time = time.replace(" UTC", "");
		time = time.replace("-", "");
		time = time.replace(" ", "");
		time = time.replace(":", "");

		return (time + "Z").getBytes();
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

}
