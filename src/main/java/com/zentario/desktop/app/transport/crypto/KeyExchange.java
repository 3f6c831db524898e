package com.zentario.desktop.app.transport.crypto;

import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.counter.api.ByteConstants.CryptoDirection;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.NoSuchPaddingException;

/**
 * Works with NtlmV1Response to generate keys
 */
public class KeyExchange extends KeyExchangeBase {
    DesKeyDeriver keyDeriver;
    
    NtlmV1Response keyBlock;

    /**
     * keySize defaults to 2, which in deriveKeyBlock sets a key index of 16 and writes no
     * signatures.
     */
    int keySize = 2;
    
    int encryptCount;
    int decryptCount;

    /**
     * Picks which 16-byte slice of the key block is the local key: bytes 16–31 when true, bytes
     * 32–47 when false.
     */
    boolean swapped = false;
    
    byte[] privateKey = EMPTY_BYTES;
    byte[] prime = EMPTY_BYTES;

    public KeyExchange(RdpSession context) {
        super(context);
    }
    
    /**
     * 
     * @throws NoSuchAlgorithmException
     * @throws InvalidKeyException
     * @throws NoSuchPaddingException
     * @throws IOException
     * Create all keys, ciphers, mac signatures
     */
    
    public void deriveKeys() throws NoSuchAlgorithmException, InvalidKeyException, NoSuchPaddingException, IOException {
        byte[] clientRandom = getLocalNonce();
        byte[] serverRandom = getRemoteNonce();
       
        int keySize = getKeySize();
        
        // Only key size 16 runs the DesKeyDeriver step, and it runs before the key block is
        // derived.
        if (keySize == 16) {
            getKeyDeriver().deriveSessionKeys(clientRandom, serverRandom);
        }
        
        deriveKeyBlock(clientRandom, serverRandom, keySize);
        
        // The results are discarded; these calls come only after deriveKeyBlock has stored the new
        // keys.
        getEncryptCipher();
        getDecryptCipher();
    }
    
    public void deriveKeyBlock(byte [] clientRandom, byte[] serverRandom, int keySize) throws IOException, NoSuchAlgorithmException {
        byte[] sessionKey = new byte[16];
        byte[] localLMKey = new byte[16];
        byte[] remoteLMKey= new byte[16];
        
        //First 24 bytes of client and server random concatenated
        byte[] temp16 = new byte[48];
        byte[] temp48 = new byte[48];
        byte[] temp48a = new byte[48];
        
        // Both nonces need at least 24 bytes, or arraycopy throws IndexOutOfBoundsException.
        System.arraycopy(clientRandom, 0, temp48, 0, 24);
        System.arraycopy(serverRandom, 0, temp48, 24, 24);
        
        //Generate 48-byte session key
        byte[] sessionKey48 = computeKeyBlocks(temp48, clientRandom, serverRandom, MAGIC_BLOCKS_1);
        
        //Generate 48-byte key blocks
        sessionKey48 = computeKeyBlocks(sessionKey48, clientRandom, serverRandom, NtlmCryptoBase.MAGIC_BLOCKS_2);
        
        //Copy first 16 bytes to session key
        System.arraycopy(sessionKey48, 0, sessionKey, 0, sessionKey.length);
        
        //Check for client key swap
        if (isSwapped()) {
            System.arraycopy(sessionKey48, 16, localLMKey, 0, localLMKey.length);
            System.arraycopy(sessionKey48, 32, remoteLMKey, 0, remoteLMKey.length);
        }
        //No swap
        else {
            System.arraycopy(sessionKey48, 16, remoteLMKey, 0, remoteLMKey.length);
            System.arraycopy(sessionKey48, 32, localLMKey, 0, localLMKey.length);
        }

        //Create encryption and decryption keys
        byte[] encryptKey = md5Concat(localLMKey, clientRandom, serverRandom);
        byte[] decryptKey = md5Concat(remoteLMKey, clientRandom, serverRandom);

        NtlmV1Response ntlm = getKeyBlock();

        // Sizes 1 and 8 write the three keys as signatures and use an 8-byte key index, and size 2
        // uses 16. Any other size leaves the key index as it was.
        if(keySize == 8 || keySize == 1) {
            writeSignature(sessionKey);
            writeSignature(decryptKey);
            writeSignature(encryptKey);
            ntlm.setKeyIndex(8);
        }
        else if (keySize == 2) {
            ntlm.setKeyIndex(16);
        } 

         setSessionKey(sessionKey);
         setEncryptKey(encryptKey);
         setDecryptKey(decryptKey);
        
         // The key block gets its own copies, so later changes to the arrays stored above do not
         // reach it.
         ntlm.setSessionKey(sessionKey.clone());
         ntlm.setEncryptKey(encryptKey.clone());
         ntlm.setDecryptKey(decryptKey.clone());
    }
    
    /**
     * Rekeys one direction. The key block's copy and the current key go through SHA-1, then MD5,
     * and the digest goes through a cipher keyed with its first keyIndex bytes. The first keyIndex
     * bytes of that output become the new key.
     */
    public void processBlock(CryptoDirection direction) throws NoSuchAlgorithmException, InvalidKeyException, NoSuchPaddingException {
        NtlmV1Response ntlm = getKeyBlock();
        byte[] key = (direction == CryptoDirection.DECRYPT) ? getDecryptKey() : getEncryptKey();
        byte[] encryptKey = (direction == CryptoDirection.DECRYPT) ? ntlm.getDecryptKey() : ntlm.getEncryptKey();

        // The key index must not exceed 16, the MD5 digest length, or the copy from temp16 throws.
        // With index 8, digest bytes 0–7 key the cipher.
        byte[] encrypt = new byte[ntlm.getKeyIndex()];
        
        byte[] temp = new byte[encrypt.length];
        
        MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
        sha1.update(encryptKey);
        sha1.update(MAGIC_1);
        sha1.update(key);
        
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        md5.update(encryptKey);
        md5.update(MAGIC_2);
        md5.update(sha1.digest());
        
        byte[] temp16 = md5.digest();
        
        System.arraycopy(temp16, 0, temp, 0, temp.length);
        
        byte[] temp2 = ntlm.newDecryptCipher(temp).update(temp16);
        
        int keySize = getKeySize();
        if(keySize == 1 || keySize == 8) {
            writeSignature(temp2);
        }
        
        System.arraycopy(temp2, 0, encrypt, 0, encrypt.length);
   
        if (direction == CryptoDirection.DECRYPT) {
            // The new key is stored before the matching reset call runs.
            setDecryptKey(encrypt);
            resetDecryptKeyToDefault();
        }
        
        else if (direction == CryptoDirection.ENCRYPT) {
            setEncryptKey(encrypt);
            resetEncryptKeyToDefault();
        }
    }
      
    
     public byte[] computeMac(byte[] payload) throws NoSuchAlgorithmException {
        // The MAC is keyed with the session key, not a direction key.
        return hmacMd5Truncated(getSessionKey(), payload, 8, getKeyBlock().getKeyIndex());
    }
    
    public byte[] encryptData(byte[] payload) throws NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeyException {
        byte[] encrypted = new byte[0];
        
        // Calls 1 to 4096 (0x1000) use the current key. Call 4097 rekeys first, and the count
        // restarts at 1.
        if(encryptCount >= 0x1000) {
            processBlock(CryptoDirection.ENCRYPT);
            encryptCount = 0;
        }
        
        encryptCount ++;
        
        encrypted = getEncryptCipher().update(payload);
        return encrypted;
    }
    
    public byte[] decryptData(byte[] payload) throws NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeyException {
        byte[] decrypted = new byte[0];
        
        // Same rule as encryptData, counted separately for the decrypt direction.
        if(decryptCount >= 0x1000) {
            processBlock(CryptoDirection.DECRYPT);
            decryptCount = 0;
        }
        
        decryptCount ++;
        
        decrypted = getDecryptCipher().update(payload);
        
        return decrypted;
    }
    
    public byte[] computeSharedSecret() {
        // Raises the local nonce to the private key modulo the prime.
        return modPowPadded(getPrime(), getPrivateKey(), getLocalNonce());
    }
    
    /**
     * The output buffer comes from encodeValue(prime.length). A longer result keeps its leading
     * bytes, and a shorter one fills the front of the buffer.
     */
    public byte[] modPowPadded(byte[] prime, byte[] privateKey, byte[] encrypted) {
        clearBytes(prime);
        clearBytes(privateKey);
        clearBytes(encrypted);
            
        // Signum 1 reads each array as an unsigned big-endian value. A zero modulus makes modPow
        // throw ArithmeticException.
        BigInteger modulus = new BigInteger(1, prime);
        BigInteger base = new BigInteger(1, privateKey);
        BigInteger ciphertext = new BigInteger(1, encrypted);
        
        byte[] plaintext = ciphertext.modPow(base, modulus).toByteArray();
                
        clearBytes(plaintext);
        clearBytes(prime);
        clearBytes(privateKey);
        clearBytes(encrypted);
        
        byte[] encoded = encodeValue(prime.length);
        
        if (plaintext.length > encoded.length) {
            System.arraycopy(plaintext, 0, encoded, 0, encoded.length);
        }
        
        else if (plaintext.length <= encoded.length) {
            System.arraycopy(plaintext, 0, encoded, 0, plaintext.length);
        }
        
        return encoded;
    }
    
    
    /**
     * Same calculation, but returns toByteArray unchanged, which can carry a leading zero sign
     * byte.
     */
    public byte[] modPowUnpadded(byte[] prime, byte[] privateKey, byte[] encrypted) {
        clearBytes(prime);
        clearBytes(privateKey);
        clearBytes(encrypted);
            
        BigInteger modulus = new BigInteger(1, prime);
        BigInteger base = new BigInteger(1, privateKey);
        BigInteger ciphertext = new BigInteger(1, encrypted);
        
        byte[] plaintext = ciphertext.modPow(base, modulus).toByteArray();
                
        clearBytes(plaintext);
        clearBytes(prime);
        clearBytes(privateKey);
        clearBytes(encrypted);
        
        return plaintext;
     }
    
    public DesKeyDeriver getKeyDeriver() {
        // Created on first use and then reused. There is no synchronization.
        if (keyDeriver == null) {
            keyDeriver = new DesKeyDeriver(getContext());
        }
        
        return keyDeriver;
    }

    public NtlmV1Response getKeyBlock() {
        if (keyBlock == null) {
            keyBlock = new NtlmV1Response(getContext());
        }
        
        return keyBlock;
    }

    public int getKeySize() {
        return keySize;
    }

    public void setKeySize(int keySize) {
        this.keySize = keySize;
    }

    public boolean isSwapped() {
        return swapped;
    }

    public void setSwapped(boolean swapped) {
        this.swapped = swapped;
    }

    public byte[] getPrivateKey() {
        return privateKey;
    }

    public void setPrivateKey(byte[] privateKey) {
        this.privateKey = privateKey;
    }

    public byte[] getPrime() {
        return prime;
    }

    public void setPrime(byte[] prime) {
        this.prime = prime;
    }
    

}
