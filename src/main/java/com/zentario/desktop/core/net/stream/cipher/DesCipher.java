package com.zentario.desktop.core.net.stream.cipher;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * DES block cipher of the VNC authentication: the first 8 key bytes, each with its bits mirrored,
 * encrypt one 8-byte block at a time.
 */
public class DesCipher {
    private final Cipher cipher;

    public DesCipher(byte[] key) {
        byte[] k = new byte[8];
        for (int i = 0; i < 8 && i < key.length; i++) {
            k[i] = (byte) (Integer.reverse(key[i] & 0xff) >>> 24);
        }
        try {
            cipher = Cipher.getInstance("DES/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, "DES"));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public synchronized void crypt(byte[] in, int inOff, byte[] out, int outOff) {
        try {
            cipher.doFinal(in, inOff, 8, out, outOff);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
