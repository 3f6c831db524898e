package com.zentario.desktop.app.transport.crypto;

import com.zentario.desktop.codec.RdpSession;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Derives the session, encryption and decryption keys from SHA-1 digests
 * of the nonces, expanding them into 24-byte keys.
 */
public class DesKeyDeriver extends NtlmCryptoBase
{
    public DesKeyDeriver(RdpSession context) 
    {
        super(context);
    }

    /**
     * {@inheritDoc}.
     */
    public byte[] decryptKeyBytes()
    {
        return getDecryptKey();
    }
    
    /**
     * {@inheritDoc}.
     */
    public byte[] encryptKeyBytes()
    {
        return getEncryptKey();
    }
    
    /**
     * Key derivation.
     *
     * @param serverNonce the first nonce
     * @param clientNonce the second nonce
     * @throws NoSuchAlgorithmException if SHA-1 is not available
     */
    public void deriveSessionKeys(byte[] serverNonce, byte[] clientNonce)
	throws NoSuchAlgorithmException
    {    
        // 24 output bytes at 7 bits each consume 168 bits, which is the 21 bytes (hlen+1) of
        // s_key1 and s_key2.
        final int keylen = 24;
        final int hlen = 20;
        MessageDigest sha = MessageDigest.getInstance("SHA-1");
	
        byte[] mkey = null;
        byte[] sessionkey = new byte[keylen];
	byte[] s_key1 = new byte[hlen+1];
	byte[] s_key2 = new byte[hlen+1];
	
        // Derive the encryption key
	sha.update(serverNonce, 16, 16);
	// The encryption key hashes bytes 16..31 of each nonce and the decryption key bytes 0..15, so
	// both nonces need at least 32 bytes.
	sha.update(clientNonce, 16, 16);
	mkey = sha.digest();	
	System.arraycopy(mkey, 0, s_key1, 0, mkey.length);
	// Repeats digest byte 0 as byte 20 to fill all 21 bytes.
	s_key1[hlen] = mkey[0];
	expandDesKey(s_key1, sessionkey);
	setEncryptKey(sessionkey);

	// Derive the decryption key
	MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
	sha1.update(serverNonce, 0, 16);
	sha1.update(clientNonce, 0, 16);
	mkey = sha1.digest();
	
	System.arraycopy(mkey, 0, s_key2, 0, mkey.length);
	s_key2[hlen] = mkey[0];
	
	sessionkey = new byte[keylen];	
	expandDesKey(s_key2, sessionkey);
	setDecryptKey(sessionkey);
	
	// Now, derive the session key from both intermediate keys
	MessageDigest sha2 = MessageDigest.getInstance("SHA-1");
	// Order matters: decryption material first, then encryption material, 20 bytes each.
	sha2.update(s_key2, 0, hlen);
	sha2.update(s_key1, 0, hlen);
	setSessionKey(sha2.digest());
    }
   
    /** 
     * Bit-reverses each src byte, takes seven bits per key byte, and maps each
     * result through the key tables (reverse again, then odd parity).
     * @param src the source bytes
     * @param key receives the expanded key
     */ 
    public void expandDesKey(byte[] src, byte[] key) 
    { 	   
	int i = 0; 
	int b = 0; 
	int c = 0; 
	int d = 0; 
	byte[] tmp = new byte[src.length + 1]; 
	  	    
	for (i=0; i<src.length; i++)
	    tmp[i]=toByte(keyIndexTable[src[i] & 0xff]); 

	// Key byte i takes the 7 bits starting at bit 7i. For example, i=1 gives c=0 and d=7, joining
	// the last bit of tmp[0] with the top bits of tmp[1]. The mask 0xfe clears bit 0.
	for (i = 0; i < key.length; i++,b+=7) 
	{ 	       
	    c = b/8; 
	    d = b%8; 
	    if (d==0) 
	    { key[i] = toByte(tmp[c] & 0xfe); } 
	    else 
	    { key[i] = toByte((tmp[c] << d | (tmp[c+1] & 0xff) >> (8-d)) &0xfe); } 
	} 
	
	for (i=0; i<key.length; i++) 
	    key[i] = toByte(keyValueTable[keyIndexTable[key[i] & 0xff]]); 
    }
}
