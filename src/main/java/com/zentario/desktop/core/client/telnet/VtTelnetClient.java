/*
 * TelnetClient subclass whose second constructor passes the terminal type string to the
 * superclass.
 */
package com.zentario.desktop.core.client.telnet;

import org.apache.commons.net.telnet.TelnetClient;

public class VtTelnetClient extends TelnetClient {
    public VtTelnetClient() {
    }

    public VtTelnetClient(String termtype) {
        super(termtype);
    }
}
