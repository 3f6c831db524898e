/*
 * Converts an OpenSSH v1 private key text into JSch's own private-key text, for RSA keys only.
 * sshj parses the key and, when a passphrase is given, decrypts it. The RSA exponents and modulus
 * are then used to recover both primes, and a full CRT private key is built from them. Its PKCS#1
 * encoding is fed to a JSch KeyPairRSA, which writes the result.
 */
package com.jcraft.jsch;

import com.zentario.desktop.util.StringUtils2;
import com.hierynomus.sshj.userauth.keyprovider.OpenSSHKeyV1KeyFile;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPrivateCrtKeySpec;

import net.schmizz.sshj.userauth.password.PasswordFinder;
import net.schmizz.sshj.userauth.password.Resource;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;

public class OPENSSHUtil {

    public static String convertOPENSSHV1(String key, String keyPass) throws JSchException {
        try {
            OpenSSHKeyV1KeyFile openSSHKeyV1KeyFile = new OpenSSHKeyV1KeyFile();
            PasswordFinder passwordFinder = null;
            // An empty or null passphrase leaves the finder null, so init gets no password source.
            if (!StringUtils2.isEmpty(keyPass)) {
                passwordFinder = new PasswordFinder() {
                    @Override
                    public char[] reqPassword(Resource<?> resource) {
                        return keyPass.toCharArray();
                    }

                    @Override
                    public boolean shouldRetry(Resource<?> resource) {
                        // Returning false means a wrong passphrase is not asked for again; the
                        // failure surfaces as an exception and is wrapped below.
                        return false;
                    }
                };
            }

            openSSHKeyV1KeyFile.init(new StringReader(key), passwordFinder);
            PrivateKey privateKey = openSSHKeyV1KeyFile.getPrivate();
            PublicKey publicKey = openSSHKeyV1KeyFile.getPublic();

            if (privateKey instanceof RSAPrivateKey) {
                // 只支持RSA类型的key
                return parseRSA((RSAPrivateKey) privateKey, (RSAPublicKey) publicKey);
            } else {
                // This exception is caught by the handler below, so callers see it as a
                // JSchException.
                throw new RuntimeException("Only RSA Supported");
            }
        } catch (Exception e) {
            throw new JSchException("Can Not Parse OpenSSH Key", e);
        }
    }

    public static String parseRSA(RSAPrivateKey privateKey, RSAPublicKey publicKey) throws Exception {

        BigInteger e = publicKey.getPublicExponent();
        BigInteger d = privateKey.getPrivateExponent();
        BigInteger m = publicKey.getModulus();

        // Example: n = 55, e = 3, d = 27 gives 11 from findFactor, so q = 5, and the swap then
        // makes p = 5 and q = 11.
        BigInteger p = findFactor(e, d, m);
        BigInteger q = m.divide(p);
        if (p.compareTo(q) > 0) {
            BigInteger t = p;
            p = q;
            q = t;
        }

        // With the example, dP = 27 mod 4 = 3, dQ = 27 mod 10 = 7 and qInv = 11⁻¹ mod 5 = 1; qInv
        // is taken modulo p, so p and q must keep the order set above.
        BigInteger dP = d.mod(p.subtract(BigInteger.ONE));
        BigInteger dQ = d.mod(q.subtract(BigInteger.ONE));
        BigInteger qInv = q.modInverse(p);

        RSAPrivateCrtKeySpec spec = new RSAPrivateCrtKeySpec(m, e, d, p, q, dP, dQ, qInv);

        RSAPrivateCrtKey key = (RSAPrivateCrtKey) KeyFactory.getInstance("RSA").generatePrivate(spec);

        KeyPairRSA keyPairRSA = new KeyPairRSA(new JSch());
        // The key's PKCS#1 form fills every part of the JSch key pair.
        keyPairRSA.parse(PrivateKeyInfo.getInstance(key.getEncoded()).parsePrivateKey().toASN1Primitive().getEncoded());

        // 以JSch的私钥格式输出
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        keyPairRSA.writePrivateKey(byteArrayOutputStream);
        // toString decodes the bytes with the platform default charset.
        return byteArrayOutputStream.toString();
    }

    /**
     * Recovers a prime factor of n from the public and private exponents.
     */
    private static BigInteger findFactor(BigInteger e, BigInteger d, BigInteger n) {
        // Since e·d ≡ 1 modulo the order of every unit mod n, e·d − 1 is a multiple of it; for n =
        // 55, e·d − 1 = 80 = 2^4 · 5, so s = 4 and t = 5.
        BigInteger edMinus1 = e.multiply(d).subtract(BigInteger.ONE);

        // edMinus1 = 2^s * t with t odd
        int s = edMinus1.getLowestSetBit();

        BigInteger t = edMinus1.shiftRight(s);
        // Bases 2, 3, 4 and so on are tried in turn; the outer loop ends only by returning a
        // factor.
        for (int a_int = 2; ; a_int++) {
            // a^t mod n = z
            BigInteger z = BigInteger.valueOf(
                    a_int).modPow(t, n);

            // stop squaring once z == ± 1
            for (int i = 1; i <= s && !z.equals(BigInteger.ONE)
                    && !z.equals(n.subtract(BigInteger.ONE)); i++) {
                // Example with a = 2: z = 2^5 mod 55 = 32, squaring gives 34, then 34² mod 55 = 1,
                // so 34 is such a root and gcd(33, 55) = 11.
                BigInteger zsquare = z.multiply(z).mod(n);

                if (zsquare.equals(BigInteger.ONE)) {
                    // z is a non-trivial square root of 1 mod n, so gcd(z - 1, n) is a factor
                    BigInteger factor
                            = z.subtract(BigInteger.ONE)
                            .gcd(n);

                    return factor;
                }

                z = zsquare;
            }
        }
    }
}
