/*
 * Checks a password by DES-encrypting one Base64 value under a key made from the challenge
 * string's bytes, then comparing the result with another Base64 value.
 */
package com.zentario.desktop.api.vncd;

import com.zentario.desktop.core.net.stream.cipher.DesCipher;
import com.zentario.desktop.util.Base64Utils;

public class DesCipherHelper {

    public static boolean match(String challenge, String passwdEncryptWithDesStr, String passwdVal) {
        try {
            byte[] t1 = Base64Utils.decodeBase64(passwdEncryptWithDesStr);
            byte[] t2 = Base64Utils.decodeBase64(passwdVal);

            // Both values must decode to exactly 16 bytes, which is two DES blocks. Any other
            // length gives false, and so does any exception, such as bad Base64.
            if (t1.length != t2.length || t1.length != 16) {
                return false;
            }

            byte[] passwordBytes = challenge.getBytes();
            DesCipher cipher = new DesCipher(passwordBytes);
            // encrypt both 8-byte halves in place
            cipher.crypt(t2, 0, t2, 0);
            cipher.crypt(t2, 8, t2, 8);

            for (int i = 0; i < 16; ++i) {
                if (t1[i] != t2[i]) {
                    return false;
                }
            }
            return true;
        } catch (Throwable e) {
        }
        return false;
    }

}
