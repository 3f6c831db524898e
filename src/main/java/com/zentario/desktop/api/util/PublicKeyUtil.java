/*
 * Converts public keys to text and back, and reads keys from OpenSSH-style "algorithm key comment"
 * lines. serialize and deserialize form a pair, Java object serialization wrapped in ByteEncoder,
 * so deserialize expects text that serialize produced. parse hands the decoded second token to the
 * SSHD buffer, which reads it as an SSH wire-format key, and compareKeys defers to SSHD's
 * KeyUtils.
 */
package com.zentario.desktop.api.util;

import com.zentario.desktop.util.ByteEncoder;
import com.zentario.desktop.util.StringUtils2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.PublicKey;

import org.apache.sshd.common.config.keys.KeyUtils;
import org.apache.sshd.common.util.buffer.ByteArrayBuffer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PublicKeyUtil {

    private final static Logger log = LoggerFactory.getLogger(PublicKeyUtil.class);

    public static String serialize(PublicKey publicKey) {
        try {
            try (ByteArrayOutputStream baos = new ByteArrayOutputStream();
                 ObjectOutputStream os = new ObjectOutputStream(baos)) {
                os.writeObject(publicKey);
                os.flush();
                return ByteEncoder.encode(baos.toByteArray());
            }
        } catch (Throwable e) {
            // serialization failure yields null
        }
        return null;
    }

    public static PublicKey deserialize(String pubKey) {
        // Decoding happens before the try, so anything ByteEncoder.decode throws reaches the
        // caller instead of yielding null.
        byte[] bs = ByteEncoder.decode(pubKey);
        try {
            try (ByteArrayInputStream bais = new ByteArrayInputStream(bs);
                 ObjectInputStream is = new ObjectInputStream(bais)) {
                return (PublicKey)is.readObject();
            }
        }catch (Exception e) {
            // deserialization failure yields null
        }
        return null;
    }

    public static PublicKey parse(String pemPublicKey) {
        try {
            if (StringUtils2.isEmpty(pemPublicKey)) {
                return null;
            }
            // A line with leading whitespace splits into an empty first token, so the algorithm
            // name must start the line for the key to land at index 1.
            String[] ss = pemPublicKey.split("\\s+");
            if (ss.length < 2) {
                return null;
            }

            String alg = ss[0];
            String contend = ss[1];

            // getRawPublicKey reads the key type from inside the decoded bytes, so the algorithm
            // token is not consulted.
            return new ByteArrayBuffer(ByteEncoder.decode(contend)).getRawPublicKey();
        } catch (Exception e) {
            log.warn("parse pem public key failed", e);
            return null;
        }
    }

    public static boolean compareKeys(PublicKey k1, PublicKey k2) {
        return KeyUtils.compareKeys(k1, k2);
    }

    public static void main(String[] args) throws Exception {
        String pem = "ecdsa-sha2-nistp256 AAAAE2VjZHNhLXNoYTItbmlzdHAyNTYAAAAIbmlzdHAyNTYAAABBBKhPonXzqicvfk2V3R1bZjEUAxgSCC1Bgq" +
                "10Y2L6z1GsDI7qmbhms5mPjZDUVB26is/d9SQ5G0c7HSLKUqadKjc= user@workstation.example";

        System.out.println(parse(pem));
        System.out.println();
    }

}
