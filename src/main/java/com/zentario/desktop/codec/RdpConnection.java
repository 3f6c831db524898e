/*
 * Owns the socket for one remote desktop session: connect opens a plain TCP socket, directly or
 * through a proxy, startTls layers TLS over it, and send and receive move bytes over buffered data
 * streams. The connection stage stored on the session decides how receive frames the next message.
 * Failures in connect, send or receive clear the session's connected flag and set failed, which
 * makes isUsable false. One SSL context and socket factory, built in the static block, serve every
 * instance.
 */
package com.zentario.desktop.codec;

import com.zentario.desktop.api.exception.ZentarioException;
import com.zentario.desktop.api.util.ProxyUtil;
import com.zentario.desktop.app.clipboard.model.ClipboardReader;
import com.zentario.desktop.counter.api.Counter;
import com.zentario.desktop.util.ByteBlock;
import com.zentario.desktop.util.IoUtils;
import com.zentario.desktop.cache2.ByteArrayAllocator;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.LinkedList;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RdpConnection extends ContextCodec
{

	private static Logger log5 = LoggerFactory.getLogger(RdpConnection.class);
	public static String[] CIPHER_SUITES = "TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA,TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA,TLS_RSA_WITH_AES_256_CBC_SHA,TLS_ECDH_ECDSA_WITH_AES_256_CBC_SHA,TLS_ECDH_RSA_WITH_AES_256_CBC_SHA,TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA,TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA,TLS_RSA_WITH_AES_128_CBC_SHA,TLS_ECDH_ECDSA_WITH_AES_128_CBC_SHA,TLS_ECDH_RSA_WITH_AES_128_CBC_SHA,TLS_ECDHE_ECDSA_WITH_RC4_128_SHA,TLS_ECDHE_RSA_WITH_RC4_128_SHA,SSL_RSA_WITH_RC4_128_SHA,TLS_ECDH_ECDSA_WITH_RC4_128_SHA,TLS_ECDH_RSA_WITH_RC4_128_SHA,TLS_ECDHE_ECDSA_WITH_3DES_EDE_CBC_SHA,TLS_ECDHE_RSA_WITH_3DES_EDE_CBC_SHA,SSL_RSA_WITH_3DES_EDE_CBC_SHA,TLS_ECDH_ECDSA_WITH_3DES_EDE_CBC_SHA,TLS_ECDH_RSA_WITH_3DES_EDE_CBC_SHA,SSL_RSA_WITH_RC4_128_MD5,TLS_EMPTY_RENEGOTIATION_INFO_SCSV".split(",");
	/**
	 * Built once in the static block and shared by every connection.
	 */
	private static SSLContext sslContext = null;
	private static SSLSocketFactory socketFactory = null;
	
	Socket socket;
	DataOutputStream output;
	DataInputStream input;
	
	/**
	 * Changed through setConnected, where false also closes the streams and socket; connect
	 * updates the session's flag, not this one.
	 */
	boolean connected;
	/**
	 * Set when connect, send or receive fails and not reset in this class; isUsable reports false
	 * while it is set.
	 */
	boolean failed;
	
	String host;
	/**
	 * Default value only; connect takes the port as an argument and does not write this field.
	 */
	int port = 3389;
	
	static
	{
		// Position 1 makes Bouncy Castle the first JCA provider consulted in the whole JVM, and it
		// is registered before the SSL context is created.
		Security.insertProviderAt(new BouncyCastleProvider(), 1);
		
        try {
			sslContext = SSLContext.getInstance("TLS");
			
			//accepts every server certificate and records the chain
			sslContext.init(null, new X509TrustManager[]{new X509TrustManager(){
				
				// The trust manager is one static instance, so this list holds the chain from the
				// most recent handshake of any connection; its methods synchronize on the manager.
				LinkedList<X509Certificate> trustedCertificates = new LinkedList<X509Certificate>();
				public void checkClientTrusted( X509Certificate[] chain, String authType ) throws CertificateException {}
				
				// Replaces the stored list with the presented chain, which getAcceptedIssuers then
				// returns.
				public synchronized void checkServerTrusted( X509Certificate[] chain, String authType) throws CertificateException {
					trustedCertificates.clear();
					for (X509Certificate x509Certificate : chain) {
						trustedCertificates.add(x509Certificate);
					}
				}
				// Copies the last recorded chain into a new array; it is empty before any
				// handshake.
				public synchronized X509Certificate[] getAcceptedIssuers()
				{
					X509Certificate[] certs = new X509Certificate[ trustedCertificates.size()];
					return trustedCertificates.toArray(certs);
				}}}, null);
			
			socketFactory = sslContext.getSocketFactory();
		} catch (Exception e1) {
			// Wrapping the failure makes initialization of the class itself fail, so no connection
			// can be created.
			throw new RuntimeException(e1);
		}
         
	}
	
	public RdpConnection(RdpSession context) {
		super(context);
		connected = false;
		failed = false;
	}

	String proxyHost;
	String proxyUser;
	String proxyPassword;
	int proxyPort;
	/**
	 * connect reads these fields on each call, so they must be set before connecting.
	 */
	public void setProxy(String host, int port, String user, String password)
	{
		this.proxyHost = host;
		this.proxyPort = port;
		this.proxyUser = user;
		this.proxyPassword = password;
	}
	
	/**
	 * 连接远程服务器
	 * @param host
	 * @param port
	 * @throws ZentarioException
	 */
	public void connect(String host, int port) throws ZentarioException
	{
		// Filled by whichever catch runs, then sent to the session and thrown when the connect did
		// not succeed.
		String errorMessage = "";
		try 
		{
			// A null result means no proxy is configured and a direct socket is used.
			Proxy p = ProxyUtil.createProxy(proxyHost, proxyPort, proxyUser, proxyPassword);
			// Name resolution happens here; an unknown host throws and lands in the generic catch
			// below.
			InetSocketAddress address = new InetSocketAddress(InetAddress.getByName(host), port);
			Socket socket;
			if (p == null) {
				socket = new Socket();
			} else {
				socket = new Socket(p);
			}
			// Nagle is disabled so small protocol packets go out at once.
			socket.setTcpNoDelay(true);
			// 3000 ms connect timeout; expiry throws the SocketTimeoutException caught below.
			socket.connect(address, 3000);
			setSocket(socket);
			
			// Both streams are buffered, so send must flush after every write.
			setInput(new DataInputStream(new BufferedInputStream(getSocket().getInputStream())));
			setOutput(new DataOutputStream(new BufferedOutputStream(getSocket().getOutputStream())));
			
			getContext().setConnected(true);
			
		} 
		catch (ConnectException ex) {
			errorMessage = "[103]连接被拒绝["+host+":"+port+"]";
			getContext().setConnected(false);
		}
		catch (SocketTimeoutException ex) {
			errorMessage = "[102]连接超时，端口可能未开放["+host+":"+port+"]";
			getContext().setConnected(false);
		}
		catch(Exception e)
		{
			errorMessage = e.getMessage();
			getContext().setConnected(false);
			log5.error("", e);
			
		}
		
		// Success is read from the session's connected flag, which every catch path set to false,
		// so one check covers all failures.
		if (!getContext().isConnected()) {
			this.failed = true;
			getContext().sendMessage(errorMessage);
			throw new ZentarioException(errorMessage);
		}
	}
	
	/**
	 * 开始发送握手包TLS请求
	 * @throws Exception
	 */
	public void startTls() throws Exception 
	{
		RdpSession context = getContext();
		
		try {
			// Stage 1 while handshaking; receive has no branch for it and returns null.
			context.setConnectionStage(1);
			
			// Wraps the connected socket, passing the peer's IP address as host; autoClose true
			// means closing the SSL socket also closes the TCP socket under it.
			SSLSocket socket = (SSLSocket) socketFactory.createSocket(getSocket(), getSocket().getInetAddress().getHostAddress(), this.getSocket().getPort(), true);
			// Versions 2 and above offer only TLS 1.1 and 1.2; lower versions keep the factory
			// defaults.
			if (context.getRdpVersion() >= 2)
				socket.setEnabledProtocols(new String[] { "TLSv1.1", "TLSv1.2" });
			
			// The handshake runs here so failures surface in this method instead of on the first
			// read.
			socket.startHandshake();
			
			
			log5.info("TLS使用的协议：{}", socket.getSession().getProtocol());

			String protocol = socket.getSession().getProtocol();
		    // Saved so receive can report an SSL internal_error on a TLSv1 session as
		    // TLSv1_not_supported.
		    this.negotiatedProtocol = protocol;
	        
			// Streams are rebuilt over the SSL socket so later sends and receives go through TLS.
			setSocket(socket);
			setInput(new DataInputStream(new BufferedInputStream(socket.getInputStream())));
			setOutput(new DataOutputStream(new BufferedOutputStream(socket.getOutputStream())));
			
			// Stage 0 switches receive to TPKT and fast-path framing.
			context.setConnectionStage(0);
			
		} catch (Exception e) 
		{
			// Stage 4 marks the failed handshake; receive has no branch for it and returns null.
			context.setConnectionStage(4);
			log5.error("", e);
			
			// A handshake rejected because the server chose TLSv1 is rethrown as an IOException
			// with the message TLSv1_not_supported, keeping the original as cause.
			if ((e instanceof SSLHandshakeException) && e.getMessage()!=null && e.getMessage().indexOf("Server chose TLSv1") != -1) {
                throw new IOException("TLSv1_not_supported", e);
            }
			throw e;
		}
	}
	
	/**
	 * 获取本次session的TLS使用的公钥
	 * @return
	 * @throws SSLPeerUnverifiedException
	 */
	public byte[] getServerPublicKey() throws SSLPeerUnverifiedException
	{
		// Before startTls the socket is plain, so the result is null.
		if(getSocket() instanceof SSLSocket)
		{
			//get remote certificates
			Certificate[] serverChain = ((SSLSocket)getSocket()).getSession().getPeerCertificates();
	        
	        //get public key from one of public certificates in chain
	        byte[] publicKeyBytes = null;
	        // Uses the first certificate in chain order that has a key, which in TLS is the
	        // server's own certificate.
	        for (Certificate c : serverChain)
	        {
	            PublicKey key = c.getPublicKey();
	            if (key != null)
	            {
	                publicKeyBytes = key.getEncoded();
	                
	                //strip the first 24 bytes of the encoded key
	                byte[] newKey = new byte[publicKeyBytes.length - 24];
	                // Copies everything after the first 24 bytes, e.g. a 294-byte encoding yields
	                // 270 bytes.
	                System.arraycopy(publicKeyBytes, 24, newKey, 0, newKey.length);
	                
	                publicKeyBytes = newKey;
	                break;
	            }
	        }
	        // Null when no certificate in the chain carried a key.
	        return publicKeyBytes;
		}
		return null;
	}
	
	String negotiatedProtocol = null;
	
	/**
	 * Scratch header shared by every receive call on this connection, so two concurrent receives
	 * would overwrite each other's bytes.
	 */
	byte[] header = new byte[4];

	/**
	 * Starts a ClipboardReader thread for the session, but only while this object's connected flag
	 * is false.
	 */
	public void startConnecting()
	{
		if(!isConnected())
		{
			RdpSession context = getContext();
			new Thread(new ClipboardReader(context)).start();		
		}
	}
	
	/**
	 * 是否可以使用
	 * @return
	 */
	public boolean isUsable()
	{
		// A closed connection fails this check because close sets the socket and both streams to
		// null.
		return this.getSocket() != null
		&& this.getInput() != null
		&& this.getOutput() != null
		&& !this.getSocket().isClosed()
		&& !failed;
	}
	
	/**
	 * 发送数据包
	 * @param payload
	 */
	public void send(byte[] payload) 
	{
		// Errors are swallowed; callers learn of a failed write only through isUsable or the
		// session's connected flag.
		try {
			// After close the output is null, and the resulting exception is caught and treated as
			// a failed send.
			getOutput().write(payload);
			getOutput().flush();
		} catch(Exception ex) {
			getContext().setConnected(false);
			failed = true;
		}
	}
	
	public ByteBlock receive() throws IOException
	{
		/*
		TPKT header: byte 0 version, byte 1 reserved,
		bytes 2-3 packet length including the header
		 */
		ByteBlock recvBuffer = null;
		
		try {
			
			DataInputStream input = this.getInput();
			
			int c = 0;
			int size = 0;
			if(getContext().getConnectionStage() == 0)
			{
				//the low two bits of the first byte select the packet type
	            int pktType = 0;
	            
				input.readFully(this.header,0,3);
				// Type 3 is read as TPKT, type 0 as a short header decoded by readTagValue, and
				// any other type logs a warning and returns null without reading further.
				pktType = this.header[0]&0x03;
				
			    if(pktType == 3)
			    {
			        // The fourth header byte completes the TPKT header; per the note above the
			        // length at bytes 2-3 includes the header, so a length of 19 reads 15 more
			        // bytes.
			        input.readFully(this.header,3, 1);
			        Counter cursor = newCursor();
			        cursor.set(2);
			        size = this.readIntCursor(this.header, cursor, false);
			        
			        // The pooled buffer is sized to the whole frame and the header is copied into
			        // its start, so callers see the frame as it arrived.
			        recvBuffer = ByteArrayAllocator.getBuffer(size);
			        input.readFully(recvBuffer.bytes, 4, size - 4);
	
			        System.arraycopy(this.header, 0, recvBuffer.bytes, 0, 4);
			        
			    } else if(pktType == 0)
			    {
			    	// The length is decoded starting at byte 1 and covers the three header bytes,
			    	// so a length of 10 reads 7 further bytes.
			    	Counter cursor = newCursor();
			    	cursor.set(1);
			    	size = readTagValue(this.header, cursor);
	
			    	recvBuffer = ByteArrayAllocator.getBuffer(size);
			        input.readFully(recvBuffer.bytes, 3, size - 3);
			        
			    	System.arraycopy(this.header, 0, recvBuffer.bytes, 0, 3);
	
			    } else {
	            	//bad protocol
	            	log5.warn("Input protocol is badly(" + pktType + ")");
	            }
			    
			} else if(getContext().getConnectionStage() == 2)
			{
				byte[] buffer = null;
				try{
					// Stage 2 reads a two-byte header whose second byte is the body length or, in
					// the long form, announces extra length bytes.
					input.readFully(this.header, 0, 2);
					int cond = this.byteToInt(this.header[1]);
					int mt3 = 0;
					// When sameValue matches, the low seven bits count the extra length bytes,
					// which are read and decoded into the body length; byte 0x82 would add two
					// bytes.
					if(sameValue(cond, 0x80))
					{
						//more header data
						mt3 = cond & 0x7F;
						buffer = ByteArrayAllocator.get(mt3);
						input.readFully(buffer, 0, mt3);
						cond = this.readIntSized(buffer, newCursor(), false, mt3);
					}
					
					// The frame is 2 header bytes, mt3 length bytes and cond body bytes; in the
					// short form mt3 is 0, so a length byte of 0x30 gives a 50-byte buffer.
					recvBuffer = ByteArrayAllocator.getBuffer(cond + 2 + mt3);
					input.readFully(recvBuffer.bytes, 2 + mt3, cond);
					System.arraycopy(this.header, 0, recvBuffer.bytes, 0, 2);
					if(mt3 > 0)
					{
						System.arraycopy(buffer, 0, recvBuffer.bytes, 2, mt3);
					}
				} finally
				{
					// The temporary length buffer goes back to the allocator even when a read
					// throws.
					if(buffer != null)
					{
						ByteArrayAllocator.release(buffer);
					}
				}
			} else if(getContext().getConnectionStage() == 3)
			{
				// Stage 3 reads a fixed four-byte block with no header parsing; any other stage
				// returns null.
				recvBuffer = ByteArrayAllocator.getBuffer(4);
				input.readFully(recvBuffer.bytes, 0, 4);
				
			}
			
		} catch (Exception e) 
		{
			// Any failure clears the session's connected flag and marks this connection failed
			// before rethrowing.
			getContext().setConnected(false);
			failed = true;
			if(e instanceof IOException)
			{
				//rethrow exception
				if ((e instanceof SSLException) && e.getMessage()!=null && e.getMessage().indexOf("internal_error") != -1 && "TLSv1".equalsIgnoreCase(this.negotiatedProtocol)) {
		            throw new IOException("TLSv1_not_supported");
		        } 

				throw (IOException)e;
			}
			// Exceptions other than IOException are wrapped so callers deal with a single
			// exception type.
			throw new IOException(e);
		}
		
		return recvBuffer;
	}
	
	public void close()
	{
		// Closes output, input, then socket, and nulls all three so isUsable turns false.
		IoUtils.close(getOutput());
		IoUtils.close((Closeable) getInput());
		IoUtils.close(getSocket());
		setOutput((DataOutputStream)null);
		setInput((DataInputStream)null);
		setSocket((Socket)null);
	}

	public Socket getSocket() {
		return socket;
	}

	public void setSocket(Socket socket) {
		this.socket = socket;
	}

	public DataOutputStream getOutput() {
		return output;
	}

	public void setOutput(DataOutputStream output) {
		this.output = output;
	}

	public DataInputStream getInput() {
		return input;
	}

	public void setInput(DataInputStream input) {
		this.input = input;
	}

	public boolean isConnected() {
		return connected;
	}

	/**
	 * Setting false closes the connection at once; setting true opens nothing.
	 */
	public void setConnected(boolean connected) {
		this.connected = connected;
		if(!connected) close();
	}


	
}
