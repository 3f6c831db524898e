package com.zentario.desktop.app.transport.crypto;

import com.zentario.desktop.codec.RdpSession;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;

/**
 * Derives the session, encryption and decryption keys from the local and
 * remote nonces.
 */
public class NtlmV2Response extends KeyExchangeBase 
{
	public NtlmV2Response(RdpSession context) 
	{
		super(context);
	}
    
	/**
	 * {@inheritDoc}.
	 */
	public void authenticate() throws IOException, NoSuchAlgorithmException 
	{
	    // The local nonce is passed as servernonce and the remote nonce as clientnonce.
	    deriveNtlmv2Keys(getLocalNonce(), getRemoteNonce());
	}

    /**
     * Key derivation. The derived keys are put in the respective properties.
     *
     * @param servernonce the local nonce
     * @param clientnonce the remote nonce
     * @throws NoSuchAlgorithmException if sha or md5 was not found
     * @throws IOException if an I/O error occurs
     */
    public void deriveNtlmv2Keys(byte[] servernonce, byte[] clientnonce) 
	throws IOException, NoSuchAlgorithmException
    {
	byte[] sessionkey = new byte[16];
	byte[] hs = new byte[48];
	byte[] signkey = new byte[16];
	
        byte[] m_t = new byte[48];
        
        // The second pass hashes the first pass's output with the nonces swapped. keySalts must
        // give at least 32 bytes: bytes 0..15 become the session key and bytes 16..31 feed the
        // sign key.
        byte[] sb = computeKeyBlocks(m_t, servernonce, clientnonce, keySalts);
        sb = computeKeyBlocks(sb, clientnonce, servernonce, keySalts);
	System.arraycopy(sb, 0, sessionkey, 0, sessionkey.length);
	
	// Both nonces need at least 32 bytes.
	sb = md5ConcatRanges(sb, 16, 16, servernonce, 0, 32, clientnonce, 0, 32);

	signkey = sb;
		
	// Save the keys
	setSessionKey(sessionkey);
	// The encryption and decryption keys share one array.
	setEncryptKey(signkey);
	setDecryptKey(signkey);
    }

    /**
     * Calculates a 16-byte signature of the data with the session key.
     *
     * @param data the data to sign
     * @return the signature
     * @throws NoSuchAlgorithmException if the sha or md5 algorithm was not found
     */
    public byte[] computeHmacResponse(byte[] data) throws NoSuchAlgorithmException 
    {
	// Uses the first 16 bytes of the session key and returns a 16-byte result.
	return hmacMd5Truncated(getSessionKey(), data, 16, 16);
    }

    /**
     * Returns the encryption key.
     *
     * @return the encryption key
     */
    public byte[] getResponseKey() 
    {
	return getEncryptKey();
    }
}
