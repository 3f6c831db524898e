package com.zentario.desktop.app.transport.crypto;

import com.zentario.desktop.codec.RdpSession;

/**
 * Holds both nonces. The key byte accessors return the current direction keys inherited from
 * NtlmCryptoBase.
 */
public abstract class KeyExchangeBase extends NtlmCryptoBase {
    byte[] localNonce = EMPTY_BYTES;
    byte[] remoteNonce = EMPTY_BYTES;

    public KeyExchangeBase(RdpSession context) {
        super(context);
    }

    
    @Override
    public byte[] decryptKeyBytes() {
        return getDecryptKey();
    }

    @Override
    public byte[] encryptKeyBytes() {
        return getEncryptKey();
    }

    public byte[] getLocalNonce() {
        return localNonce;
    }

    /**
     * Stores the caller's array without copying.
     */
    public void setLocalNonce(byte[] localNonce) {
        this.localNonce = localNonce;
    }

    public byte[] getRemoteNonce() {
        return remoteNonce;
    }

    public void setRemoteNonce(byte[] serverRandom) {
        this.remoteNonce = serverRandom;
    }

}
