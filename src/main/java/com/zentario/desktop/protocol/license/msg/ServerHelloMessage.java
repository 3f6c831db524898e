package com.zentario.desktop.protocol.license.msg;

import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.counter.api.Counter;
import com.zentario.desktop.app.transport.crypto.NtlmV2Response;
import com.zentario.desktop.a.b.f.c.c.f.d.k.a.status.TypedDataBlock;
import com.zentario.desktop.core.remote.rdp.codec.message.connect.blocks.records.nested.InnerRecord;
import com.zentario.desktop.rdp.client.osversion.OsVersionInfo;
import com.zentario.desktop.rdp.client.osversion.OsVersionList;

import java.io.IOException;

/**
 * Incoming LMT_LICENSE_REQUEST message. It is read in order: 32-byte server random, product info,
 * key exchange list, certificate block and scope list. Encoding writes nothing.
 */
public class ServerHelloMessage extends LicenseMessage {

	byte[]					serverRandom	= ServerHelloMessage.DEFAULT_RANDOM_BYTES;
	OsVersionInfo			productInfo		= null;
	TypedDataBlock			keyExchangeList	= null;
	TypedDataBlock			serverCertificate	= null;
	OsVersionList			scopeList		= null;
	InnerRecord        certificate     = null;

	public ServerHelloMessage(RdpSession session) {
		super(session);
	}

	@Override
	public void encode(PacketBuffer buf) {
		// this is a read-only message.
		// writing this message is not supported.
	}

	@Override
	public void decode(byte[] data, Counter c) throws IOException {
		// Fixed at 32 bytes. All later fields start after it.
		setServerRandom(readBytes(data, c, 32));
		getProductInfo().decode(data, c);
		getKeyExchangeList().decode(data, c);
		getServerCertificate().decode(data, c);
		getScopeList().decode(data, c);

		// hand the server random to the crypto handler
		NtlmV2Response crypto = getSession().getCryptoHandler();
		// Reached only after every field above decoded without throwing, so the crypto handler
		// never receives the random from a partly read message.
		crypto.setRemoteNonce(getServerRandom());

		// The certificate is parsed only when the type-3 block carried bytes. It uses its own
		// cursor over those bytes, so c stays after the scope list.
		if (getServerCertificate().getData() != null && getServerCertificate().getData().length > 0) {
			getCertificate().decode(getServerCertificate().getData(), newCursor());
		}
	}

	@Override
	public int getMessageType() {
		return LMT_LICENSE_REQUEST;
	}

	public byte[] getServerRandom() {
		return serverRandom;
	}

	public void setServerRandom(byte[] serverRandom) {
		this.serverRandom = serverRandom;
	}

	public OsVersionInfo getProductInfo() {
		if (productInfo == null) {
			productInfo = new OsVersionInfo(getSession());
		}
		return productInfo;
	}

	public TypedDataBlock getKeyExchangeList() {
		if (keyExchangeList == null) {
			keyExchangeList = new TypedDataBlock(getSession());
			keyExchangeList.setType(13);
		}
		return keyExchangeList;
	}

	public TypedDataBlock getServerCertificate() {
		if (serverCertificate == null) {
			serverCertificate = new TypedDataBlock(getSession());
			// Type 3 identifies the server certificate block among the typed blocks.
			serverCertificate.setType(3);
		}
		return serverCertificate;
	}

	public OsVersionList getScopeList() {
		if (scopeList == null) {
			scopeList = new OsVersionList(getSession());
		}
		return scopeList;
	}
	
	public InnerRecord getCertificate() {
        if (certificate == null) {
            certificate = new InnerRecord(getSession());
        }
        return certificate;
    }

	@Override
	public String toString() {
		// The parsed certificate is not included in this output.
		String result = "Server Random:\r\n" + toBase64(getServerRandom());
		result += "\r\nProduct Info:" + getProductInfo();
		result += "\r\nKey Exchange List:" + getKeyExchangeList();
		result += "\r\nServer Certificate:" + getServerCertificate();
		result += "\r\nScope List:" + getScopeList();
		return result;
	}

}
