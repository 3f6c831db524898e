package com.zentario.desktop.app.clipboard.format;

import com.zentario.desktop.codec.RdpSession;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class UnicodeTextFormat extends ClipboardFormat {
    public UnicodeTextFormat(RdpSession input) {
       super(input);
    }
	
    @Override
    public int defaultFormatId() {
        // Shares the MIME type "text" with TextFormat, so matches cannot tell them apart; only the
        // format id differs.
        return 13;
    }

    @Override
    public String defaultMimeType() {
        return "text";
    }

    @Override
    public void decode( byte[] data) {
        // Drops the two-byte UTF-16LE terminator. Data shorter than 2 bytes throws.
        getContext().setClipboardContent(getFormatId(), new String(data, 0, data.length - 2, StandardCharsets.UTF_16LE));
    }

    @Override
    public byte [] encode(Transferable contents) throws IOException, UnsupportedFlavorException {
        // Despite the name, this holds UTF-16LE bytes, two per basic-plane character.
        byte[] ascii = 
                ((String) contents.getTransferData(DataFlavor.stringFlavor))
                .getBytes(StandardCharsets.UTF_16LE);
        
        return getContext().encodeWithFormat(ascii, UNICODE_FORMAT);
    }
}
