package com.zentario.desktop.app.transport.crypto;

import com.zentario.desktop.codec.RdpSession;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;

/**
 * Key holder that uses the stored encryption and decryption keys directly
 * and keeps a key index.
 */
public class NtlmV1Response extends NtlmCryptoBase
{
	/**
	 * This class derives no keys; they come in through setEncryptKey and setDecryptKey. keyIndex
	 * starts at 0 and is only stored and returned here.
	 */
	int keyIndex = 0;


	public NtlmV1Response(RdpSession context) {
		super(context);
	}
        
    /**
     * Creates a decryption cipher for the given key.
     *
     * @param newkey this new decryption key.
     * @return Cipher An RC4 cipher decryption object.
     * @throws InvalidKeyException Occurs when the decryption key is considered to be 
     *                             incorrect.
     * @throws NoSuchPaddingException No Such Algorithm was found.
     * @throws NoSuchAlgorithmException Not known algorithm is given.
     */
    public Cipher newDecryptCipher(byte[] newkey) 
    throws NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeyException 
    {
		// Returns a separate cipher, so the one from getDecryptCipher is left unchanged.
		return createDecryptCipher(newkey);
    } 
    
    /**
     * Returns the decryption key.
     *
     * @return the decryptKey decrypt this bytes to get the plaintext
     */
    public byte[] decryptKeyBytes()
    {
        // Returns the stored array, so getDecryptCipher uses whatever key was set before its first
        // call.
        return getDecryptKey();
    }

    /**
     * Returns the encryption key.
     *
     * @return the encyptKey encrypt this bytes to get the crypted message
     */
    public byte[] encryptKeyBytes()
    {
        return getEncryptKey();
    }      	
	public int getKeyIndex() {
		return keyIndex;
	}
	
	public void setKeyIndex(int keyIndex)
	{
		this.keyIndex = keyIndex;
	}
}
