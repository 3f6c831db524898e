package com.zentario.desktop.app.clipboard.format;

import com.zentario.desktop.codec.RdpSession;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class TextFormat extends ClipboardFormat {
    public TextFormat(RdpSession input) {
       super(input);
    }
	
    @Override
    public int defaultFormatId() {
        return 1;
    }

    @Override
    public String defaultMimeType() {
        return "text";
    }

    @Override
    public void decode( byte[] data) {
        // Drops the final byte as the terminator. Empty data gives a length of -1 and throws.
        getContext().setClipboardContent(getFormatId(), new String(data, 0, data.length - 1, StandardCharsets.US_ASCII));
    }

    @Override
    public byte [] encode(Transferable contents) throws IOException, UnsupportedFlavorException {
        // Characters outside ASCII are encoded as '?', the charset's replacement byte.
        byte[] ascii = 
                ((String) contents.getTransferData(DataFlavor.stringFlavor))
                .getBytes(StandardCharsets.US_ASCII);
        
        return getContext().encodeWithFormat(ascii, ASCII_FORMAT);
    }
}
