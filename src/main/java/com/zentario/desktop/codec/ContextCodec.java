/*
 * Adds one RdpSession, fixed at construction, to the TLV codec; getContext, getSession and
 * getRdpSession all return that same object.
 */
package com.zentario.desktop.codec;

public class ContextCodec extends TlvCodec {
  private RdpSession context;

  public ContextCodec(RdpSession context) {
    this.context = context;
  }

  public RdpSession getContext() {
    return context;
  }

  public RdpSession getSession() {
    return context;
  }

  public RdpSession getRdpSession() {
    return context;
  }
}
