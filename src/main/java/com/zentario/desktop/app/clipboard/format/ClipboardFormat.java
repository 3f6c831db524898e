package com.zentario.desktop.app.clipboard.format;

import com.zentario.desktop.codec.ContextCodec;
import com.zentario.desktop.codec.RdpSession;

import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.List;

public abstract class ClipboardFormat extends ContextCodec {
    /**
     * These initializers run inside this class's constructor, before subclass fields exist, so the
     * default overrides must return constants.
     */
    int formatId = defaultFormatId();
    String mimeType = defaultMimeType();
    boolean found = false;
    
    public abstract void decode(byte[] data);
    public abstract byte [] encode(Transferable contents) throws IOException, UnsupportedFlavorException;
    public abstract int defaultFormatId();
    public abstract String defaultMimeType();
    
    public ClipboardFormat(RdpSession context) {
        super(context);
    }
    
    /**
     * found becomes true only if some entry equals the MIME type, and false for an empty list. A
     * null list throws NullPointerException.
     */
    public void matchAny(List<String> list) {
        setFound(false);
        
        for(String item : list) {
            if(matches(item)){
                setFound(true);
                break;
            }
        }
    }
    
    public boolean matches(String item) {
        // Exact, case-sensitive match. A null item gives false.
        return getMimeType().equals(item);
    }
	
    public int getFormatId() {
        return formatId;
    }

    public void setFormatId(int formatId) {
        this.formatId = formatId;
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public boolean isFound() {
        return found;
    }

    public void setFound(Boolean found) {
        this.found = found;
    }
    
    @Override
    public String toString() {
        return "Format Id=" + getFormatId() + ", Mime Type=" + getMimeType().trim();
    }
}
