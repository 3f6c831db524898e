package com.zentario.desktop.xrdp.error;

public class XRdpException extends RuntimeException {
    public XRdpException(Throwable cause) {
        super(cause);
    }
}
