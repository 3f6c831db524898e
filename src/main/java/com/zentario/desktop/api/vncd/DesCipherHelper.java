/*
 * Checks a 16-byte DES response: both Base64 strings are decoded, the response is encrypted in
 * place with a key built from the challenge bytes, and the result must equal the expected bytes;
 * any exception yields false.
 */
package com.zentario.desktop.api.vncd;

import com.zentario.desktop.core.net.stream.cipher.DesCipher;
import com.zentario.desktop.util.Base64Utils;

public class DesCipherHelper {

    public static boolean match(String challenge, String passwdEncryptWithDesStr, String passwdVal) {
        try {
            byte[] expected = Base64Utils.decodeBase64(passwdEncryptWithDesStr);
            byte[] response = Base64Utils.decodeBase64(passwdVal);

            // Both must be exactly two 8-byte DES blocks.
            if (expected.length != response.length || expected.length != 16) {
                return false;
            }

            byte[] passwordBytes = challenge.getBytes();
            DesCipher cipher = new DesCipher(passwordBytes);
            // encrypt both 8-byte halves in place
            cipher.crypt(response, 0, response, 0);
            cipher.crypt(response, 8, response, 8);

            for (int i = 0; i < 16; ++i) {
                if (expected[i] != response[i]) {
                    return false;
                }
            }
            return true;
        } catch (Throwable e) {
        }
        return false;
    }

}
