package com.soldazo.rtunnel.common;

public enum TunnelMode {
    R_MODE,
    L_MODE;

}
