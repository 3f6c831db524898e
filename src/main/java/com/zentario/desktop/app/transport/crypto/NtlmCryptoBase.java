package com.zentario.desktop.app.transport.crypto;

import com.zentario.desktop.codec.ContextCodec;
import com.zentario.desktop.codec.RdpSession;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/**
 * Base class holding the session, encryption and decryption keys and the
 * RC4 ciphers built from them, with digest helpers for key derivation.
 */
public abstract class NtlmCryptoBase extends ContextCodec
{        
	/**
	 * Each cipher is built on first use from the key bytes current at that moment. A later set*Key
	 * call leaves an existing cipher as it is; only reset*Key re-keys it.
	 */
	Cipher encryptCipher = null;
	Cipher decryptCipher = null;

	byte[] sessionKey = DEFAULT_BYTES;
	byte[] encryptKey = DEFAULT_BYTES;
	byte[] decryptKey = DEFAULT_BYTES;
	
    public NtlmCryptoBase(RdpSession context) 
    {
		super(context);        
    }    	
    
    /**
     * Returns the decryption key bytes.
     *
     * @return the decyption key
    */
    public abstract byte[] decryptKeyBytes();

    /**
     * Returns the encryption key bytes.
     *
     * @return the encryption key
    */
    public abstract byte[] encryptKeyBytes();  
        
    /**
     * Derives key material: for each salt, the MD5 digest of nonce1 and of
     * the SHA-1 digest of salt, nonce1, nonce2 and sized, concatenated.
     *
     * @param nonce1 the first input
     * @param nonce2 the second input
     * @param sized the third input
     * @param m_t_start the salts, one per 16-byte block
     * @return the key material
     * @throws NoSuchAlgorithmException if SHA-1 or MD5 is not available
     * @throws IOException if an I/O error occurs while writing byte data
     */
    public byte[] computeKeyBlocks(byte[] nonce1, byte[] nonce2, final byte[] sized, byte[][] m_t_start)
	throws NoSuchAlgorithmException, IOException
    {
        MessageDigest sha;
        byte[] keymaterial = null;
	ByteArrayOutputStream rootstream = null;

        keymaterial = new byte[0];
	rootstream = new ByteArrayOutputStream();
	
	// One 16-byte MD5 block per salt, in salt order: 3 salts give 48 bytes, and no salts give an
	// empty array. nonce1 feeds both digests.
	for(byte[] rang: m_t_start)
	{
	    // A fresh SHA-1 per salt, so no state carries from one block to the next.
	    sha = MessageDigest.getInstance("SHA-1");
	    sha.update(rang);
	    sha.update(nonce1);
	    sha.update(nonce2);
	    sha.update(sized);
	    
	    MessageDigest md5 = MessageDigest.getInstance("MD5");
	    md5.update(nonce1);
	    md5.update(sha.digest());            
	    
	    rootstream.write(md5.digest());	    
	}	

	keymaterial = rootstream.toByteArray();
	rootstream.close();
	
        return keymaterial;        
    }
    
    /**
     * Returns the MD5 digest of the concatenation of the specified
     * byte-arrays.
     *
     * @param hcontext the first input
     * @param context the second input
     * @param sig the third input
     * @return the digest
     * @throws NoSuchAlgorithmException if MD5 is not available
     */
    public byte[] md5Concat(byte[] hcontext, byte[] context, byte[] sig)
        throws NoSuchAlgorithmException
    {
        byte[] keymaterial = new byte[0];
	MessageDigest md5 = null;
        md5 = MessageDigest.getInstance("MD5");
        md5.update(hcontext);
        md5.update(context);
        md5.update(sig);
        keymaterial = md5.digest();
        return keymaterial;
    }

    /**
     * Returns the MD5 digest of the concatenation of the specified
     * ranges of three byte-arrays.
     *
     * @param buf1 the first buffer
     * @param io1 the offset into the first buffer
     * @param il1 the length taken from the first buffer
     * @param buf2 the second buffer
     * @param io2 the offset into the second buffer
     * @param il2 the length taken from the second buffer
     * @param buf3 the third buffer
     * @param io3 the offset into the third buffer
     * @param il3 the length taken from the third buffer
     * @return the digest
     * @throws NoSuchAlgorithmException if MD5 is not available
     */
    public byte[] md5ConcatRanges(byte[] buf1, int io1, int il1, byte[] buf2, 
				  int io2, int il2, byte[] buf3, int io3, int il3)
        throws NoSuchAlgorithmException
    {
        byte[] keymaterial = new byte[0];
	MessageDigest md5 = null;
        md5 = MessageDigest.getInstance("MD5");
        // Each offset and length must fit its buffer, otherwise MessageDigest.update throws
        // IllegalArgumentException.
        md5.update(buf1, io1, il1);
        md5.update(buf2, io2, il2);
        md5.update(buf3, io3, il3);
        keymaterial = md5.digest();
        return keymaterial;
    }
        
    /**
     * Writes three fixed signature bytes to the specified byte-array.
     *
     * @param sig the signature
     */
    public void writeSignature(byte[] sig)
    {
	// Only sig[0..2] is written. sig needs at least 3 bytes, and the remaining bytes are left
	// unchanged.
	sig[0] = toByte(209);
	sig[1] = toByte(38);
	sig[2] = toByte(158);
    }
    
    /**
     * Signs the specified bytes using sha and md5 algorithms and creates
     * a signature for this bytes.
     *
     * @param key the key
     * @param msg the message
     * @param sigsz the length of the returned signature
     * @param indx the number of key bytes used
     * @return the signed bytes
     * @throws NoSuchAlgorithmException if sha or md5 was not found
     */
    public byte[] hmacMd5Truncated(byte[] key, byte[] msg, int sigsz, int indx)
        throws NoSuchAlgorithmException
    {
        byte[] res = new byte[0];
        MessageDigest sha = MessageDigest.getInstance("SHA-1");
        MessageDigest md5 = MessageDigest.getInstance("MD5");

        // Only the first indx key bytes take part. An indx larger than key.length makes update
        // throw.
        sha.update(key, 0, indx);
        sha.update(shaPad);
        // The inner SHA-1 covers the key prefix, shaPad, the message length and the message. The
        // outer MD5 covers the key prefix, md5Pad and that inner digest.
        sha.update(intToBytes(msg.length, true));
        sha.update(msg);

        md5.update(key, 0, indx);
        md5.update(md5Pad);
        md5.update(sha.digest());
        res = md5.digest();

	// The 16-byte MD5 result is cut to sigsz bytes. A sigsz above 16 is padded with zeros, and a
	// negative one throws.
	res = Arrays.copyOfRange(res, 0, sigsz);
	
	return res;
    }    
    
	/**
	 * Get the session key.
	 * @return the session key
	 */
	public byte[] getSessionKey() {
		// Returns the stored array itself, as the other key getters do, so a caller that changes
		// it changes the key in place.
		return sessionKey;
	}

	/**
	 * Set the session key
	 * @param sessionkey the session key
	 */
	public void setSessionKey(byte[] sessionkey) {
		this.sessionKey = sessionkey;
	}
	
	/**
	 * Get the encrypt key.
	 * @return the encrypt key
	 */
	public byte[] getEncryptKey() {
		return encryptKey;
	}

	/**
	 * Set the encrypt key.
	 * 
	 * @param encryptkey the encrypt key
	 */
	public void setEncryptKey(byte[] encryptkey) {
		// Stores the reference without copying. An encryptCipher that already exists keeps its old
		// key.
		this.encryptKey = encryptkey;
	}

	/**
	 * Get the decrypt key.
	 * 
	 * @return the decrypt key
	 */
	public byte[] getDecryptKey() {
		return decryptKey;
	}

	/**
	 * Set the decrypt key.
	 * 
	 * @param decryptkey the decrypt key
	 */
	public void setDecryptKey(byte[] decryptkey) {
		this.decryptKey = decryptkey;
	}
	
	/**
	 * Create a RC4 encyption cipher object.
	 * @param encryptkey the encryption key
	 * @return the encryption cipher
	 * @throws NoSuchPaddingException if rC4 algorithm isn't found 
	 * @throws NoSuchAlgorithmException if rC4 is an unknown algorithm
	 * @throws InvalidKeyException if the encryption key is incorrect
	 */
	public Cipher createEncryptCipher(byte[] encryptkey) throws NoSuchPaddingException,
	NoSuchAlgorithmException, InvalidKeyException
	{
		Cipher cipher = null;
		// Builds a new cipher on each call and leaves encryptCipher untouched.
		cipher = Cipher.getInstance("RC4");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(encryptkey, "RC4"));
		return cipher;		
	}
	
	/**
	 * Create a RC4 decyption cipher object.
	 * 
	 * @param decryptkey the decryption key
	 * @return a decryption cipher
	 * @throws InvalidKeyException if decryption key is incorrect
	 * @throws NoSuchPaddingException if RC4 algorithm isn't found 
	 * @throws NoSuchAlgorithmException if RC4 is an unknown algorithm
	 */
	public Cipher createDecryptCipher(byte[] decryptkey) throws InvalidKeyException, 
	NoSuchPaddingException, NoSuchAlgorithmException
	{
		Cipher cipher = null;
		cipher = Cipher.getInstance("RC4");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(decryptkey, "RC4"));
		return cipher;		
	}

	/**
	 * Returns the encryption cipher, creating it on first use.
	 * @return encryption cipher
	 * @throws NoSuchPaddingException if RC4 algorithm isn't found 
	 * @throws NoSuchAlgorithmException if RC4 is an unknown algorithm
	 * @throws InvalidKeyException if encrypion key is incorrect
	 */
	public Cipher getEncryptCipher() 
		throws NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeyException
	{
		// The key comes from encryptKeyBytes() at the first call, so keys must be stored before
		// the first encryption.
		if(encryptCipher == null)
		{			
			encryptCipher = Cipher.getInstance("RC4");
			encryptCipher.init(Cipher.ENCRYPT_MODE, 
					new SecretKeySpec(this.encryptKeyBytes(), "RC4"));
			
		}
		
		return encryptCipher;
	}
	
	/**
	 * Set the encryption cipher.
	 * 
	 * @param cipher the encryption cipher
	 */
	public void setEncryptCipher(Cipher cipher)
	{		
		this.encryptCipher = cipher;
	}
	
	/**
	 * Re-initialises the encryption cipher with the given key.
	 *
	 * @param buf new encryption key bytes
	 * @throws InvalidKeyException if encrypion key is incorrect
	 * @throws NoSuchAlgorithmException if RC4 is an unknown algorithm
	 * @throws NoSuchPaddingException if RC4 algorithm isn't found 
	 */
	public void resetEncryptKey(byte[] buf) throws NoSuchPaddingException, 
		NoSuchAlgorithmException, InvalidKeyException
	{
		// Creates the cipher first if it is absent, then re-inits it with buf, which restarts the
		// RC4 keystream. encryptKey itself is not updated.
		getEncryptCipher().init(Cipher.ENCRYPT_MODE, new SecretKeySpec(buf, "RC4"));		
	}
	
	/**
	 * Resets the encryption key to default key.
	 * 
	 * @throws InvalidKeyException if default encryption key is incorrect
	 * @throws NoSuchAlgorithmException if default RC4 is an unknown algorithm
	 * @throws NoSuchPaddingException if default RC4 algorithm isn't found 
	 */
	public void resetEncryptKeyToDefault() throws NoSuchPaddingException, 
		NoSuchAlgorithmException, InvalidKeyException
	{
		// Here "default" means the current encryptKeyBytes(). Re-keying with it restarts the
		// keystream from the beginning.
		resetEncryptKey(encryptKeyBytes());		
	}
	
	/**
	 * Retrieves the decryption cipher, creating it on first use.
	 * 
	 * @return decryption cipher
	 * @throws NoSuchAlgorithmException if decryption RC4 is an unknown algorithm
	 * @throws NoSuchPaddingException if decryption RC4 algorithm isn't found
	 * @throws InvalidKeyException if the decryption key is incorrect
	 */
	public Cipher getDecryptCipher() throws NoSuchPaddingException, 
		NoSuchAlgorithmException, InvalidKeyException
	{
		// The key comes from decryptKeyBytes() at the first call, so keys must be stored before
		// the first decryption.
		if(decryptCipher == null)
		{
			decryptCipher = Cipher.getInstance("RC4");
			decryptCipher.init(Cipher.DECRYPT_MODE, 
					new SecretKeySpec(this.decryptKeyBytes(), "RC4"));
			
		}
		
		return decryptCipher;		
	}
	
	/**
	 * Sets decryption cipher.
	 * 
	 * @param cipher the decryption cipher
	 */
	public void setDecryptCipher(Cipher cipher)
	{		
		this.decryptCipher = cipher;
	}
	
	/**
	 * Re-initialises the decryption cipher with the given key.
	 * 
	 * @param buf new decryption key bytes
	 * @throws InvalidKeyException if the new decryption key is incorrect
	 * @throws NoSuchPaddingException if new default RC4 algorithm isn't found 
	 * @throws NoSuchAlgorithmException if new default RC4 is an unknown algorithm
	 */
	public void resetDecryptKey(byte[] buf) 
		throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException
	{
		// Creates the cipher if it is absent, then re-inits it with buf, restarting the keystream.
		// decryptKey is not updated.
		getDecryptCipher().init(Cipher.DECRYPT_MODE, new SecretKeySpec(buf, "RC4"));
	}
	
	/**
	 * Resets the decryption key to default key.
	 * 
	 * @throws InvalidKeyException if the default decryption key is incorrect
	 * @throws NoSuchPaddingException if the default RC4 algorithm isn't found 
	 * @throws NoSuchAlgorithmException if the default RC4 is an unknown algorithm
	 */
	public void resetDecryptKeyToDefault() throws NoSuchPaddingException, 
		NoSuchAlgorithmException, InvalidKeyException
	{
		resetDecryptKey(this.decryptKeyBytes());		
	}
}
