/*
 * Element whose transformer is one SecurityHeader, built from the session context on the first
 * createTransformer call and reused afterwards, so encoding and decoding share it.
 */
package com.zentario.desktop.codec;

import com.zentario.desktop.protocol.contracts.Transformer;
import com.zentario.desktop.rdp.client.security.SecurityHeader;

public abstract class TransformedElement extends TlvElement {
  protected SecurityHeader transformer = null;

  public TransformedElement(RdpSession session) {
    super(session);
  }

  @Override
  public Transformer createTransformer() {
    if (transformer == null) {
      transformer = new SecurityHeader(getContext());
    }
    return transformer;
  }
}
