/*
 * Signals an address type byte outside the supported set. UdpForwardServer.forwardUdp throws it
 * for an unrecognised ATYP, and its own catch block then closes the socket and the channel.
 */
package com.soldazo.socks.exception;

import com.zentario.common.ZentarioException;

public class IllegalAddressTypeException extends ZentarioException {

	private static final long serialVersionUID = 7031880864591750085L;

    public IllegalAddressTypeException() {
    }

    public IllegalAddressTypeException(String message, Throwable cause) {
        super(message, cause);
    }

    public IllegalAddressTypeException(String message) {
        super(message);
    }

    public IllegalAddressTypeException(Throwable cause) {
        super(cause);
    }	
	
}
