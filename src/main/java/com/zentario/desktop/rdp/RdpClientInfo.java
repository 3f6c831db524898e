package com.zentario.desktop.rdp;

import com.zentario.desktop.model.PostActionEntity;

/**
 * The post actions of a login that came in through the RDP listener; the text UI adds the exit
 * confirmation for it.
 */
public class RdpClientInfo extends PostActionEntity {
    public RdpClientInfo(String name) {
        super(name);
    }
}
