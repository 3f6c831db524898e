/*
 * Key choices RequestManager uses when running async handlers sequentially, or None.
 */
package com.zentario.stunnel.bind;

public enum SequentialType {
    None, Source, Target, Action, Constant, PacketKey
}
