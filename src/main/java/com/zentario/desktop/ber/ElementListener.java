/*
 * Callback that receives one decoded element's class, constructed bit, tag and content.
 */
package com.zentario.desktop.ber;

import java.io.IOException;

public interface ElementListener {
	void onElement(int tagClass,int constructed, int tagNumber, byte[] content) throws IOException;
}
