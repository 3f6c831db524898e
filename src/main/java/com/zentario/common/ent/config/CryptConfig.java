package com.zentario.common.ent.config;

/**
 * How a password becomes a key: the key derivation, its iterations, salt and key sizes, and the
 * cipher that the key then drives.
 */
public class CryptConfig {
    private String keyAlgorithm = "PBKDF2WithHmacSHA256";
    private String cipher = "AES/CBC/PKCS5Padding";
    private int iterations = 10000;
    private int keySize = 128;
    private int saltSize = 16;

    public static CryptConfig defaultConfig() {
        return new CryptConfig();
    }

    public String getKeyAlgorithm() {
        return keyAlgorithm;
    }

    public String getCipher() {
        return cipher;
    }

    public int getIterations() {
        return iterations;
    }

    public int getKeySize() {
        return keySize;
    }

    public int getSaltSize() {
        return saltSize;
    }
}
