package com.zentario.desktop.connection.session;

import com.zentario.desktop.auth.PasswordAuthenticator;
import com.zentario.desktop.cache2.ByteArrayAllocator;
import com.zentario.desktop.io.DataReader;
import com.zentario.desktop.io.DataWriter;
import com.zentario.desktop.util.IoUtils;
import com.zentario.desktop.util.StringUtils2;
import com.zentario.desktop.api.exception.ZentarioException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.net.Authenticator;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NoRouteToHostException;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

/**
 * One-shot probe: opens a socket, sends the fixed request and turns the reply into a small status
 * code.
 */
public class ServerProbe {
	private static byte[] handshakeRequest = {/* 0000 */0x03, 0x00, 0x00, 0x33,
			0x2e, (byte) 0xe0, 0x00, 0x00, (byte) 0x00, 0x00, 0x00,
			0x43, (byte) 0x6f, 0x6f, 0x6b, 0x69,
			/* 0010 */0x65, 0x3a, 0x20, 0x6d, 0x73, 0x74, 0x73, 0x68, 0x61,
			0x73, 0x68, 0x3d, 0x41, 0x64, 0x6d, 0x69,
			/* 0020 */0x6e, 0x69, 0x73, 0x74, 0x72, 0x61, 0x74, 0x6f, 0x72,
			0x0d, 0x0a, 0x01, 0x00, 0x08, 0x00, 0x00,
			/* 0030 */0x00, 0x00, 0x00 };

	/**
	 * 连接求探测 <br/>
	 * 
	 * @param host
	 *            目标地址
	 * @param port
	 *            目标端口
	 * @return 类型 2 的响应返回其中的协议值；类型 3 的响应中代码 1 返回 1，代码 5 返回 2；其余返回 4
	 * @throws ZentarioException
	 */
	public static final int probe(String host, int port, String proxyHost,
			Integer proxyPort, String username, String password)
			throws ZentarioException {
		Socket client = null;
		DataReader reader = null;
		DataWriter writer = null;
		byte[] buffer = ByteArrayAllocator.get(32);
		try {
			// A proxy is used only when a host and a nonzero port are both given. The credentials
			// go to the JVM-wide default Authenticator, so they stay in effect for later
			// connections in this process.
			if (!StringUtils2.isEmpty(proxyHost) && proxyPort != null && proxyPort != 0) {
				if(!StringUtils2.isEmpty(new String[]{username, password})) {
					//use default socks5 password authenticator
					PasswordAuthenticator authenticator = PasswordAuthenticator.getInstance();
					Authenticator.setDefault(authenticator);
					authenticator.setCredentials(username, password);
				}
				Proxy proxy = new Proxy(Proxy.Type.SOCKS, new InetSocketAddress(
						InetAddress.getByName(proxyHost), proxyPort));
				client = new Socket(proxy);
			}else {
				client = new Socket();
			}
			// 3000 ms bounds both the connect and each read. An expiry is reported as [102].
			client.setSoTimeout(3000);
			client.setTcpNoDelay(true);
			client.connect(new InetSocketAddress(InetAddress.getByName(host),
					port), 3000);
			reader = new DataReader(new BufferedInputStream(
					client.getInputStream()));
			writer = new DataWriter(new BufferedOutputStream(
					client.getOutputStream()));
			writer.write(handshakeRequest);
			writer.flush();
			reader.readFully(buffer, 0, 4);
			// Bytes 2 and 3 give the big-endian total length, including these four bytes; e.g. 00
			// 13 means 19, so 15 more bytes are read. The whole reply must fit the 32-byte buffer.
			int length = ((buffer[2] & 0xff) << 8) | (buffer[3] & 0xff);
			if (length < 4 || length > buffer.length)
				throw new IOException("Invalid response length: " + length);
			reader.readFully(buffer, 4, length - 4);
			OutgoingPacket stream = new OutgoingPacket(length - 4);
			stream.copyFromByteArray(buffer, 4, 0, length - 4);
			// The first 7 bytes after the header are skipped. A reply with nothing beyond them
			// yields 4.
			stream.setPosition(5 + 2);
			if (stream.getPosition() >= stream.size())
				return 4;
			int opcode = stream.read8();
			int result = 0;
			switch (opcode) {
			case 2:
				stream.read8();
				stream.readLittleEndian16();
				result = stream.readLittleEndian32();
				break;
			case 3:
				stream.read8();
				stream.readLittleEndian16();
				result = stream.readLittleEndian32();
				switch (result) {
				case 1:
					result = 1;
					break;
				case 5:
					result =2;
					break;
				default:
					result = 4;
					break;
				}
				return result;
			default:
				result = 4;
				break;
			}
			return result;
		} catch (UnknownHostException e) {
			throw new ZentarioException("[100]未知目标地址: "+host, e);
		} catch (ConnectException e) {
			throw new ZentarioException("[103]连接被拒绝["+host+":"+port+"]", e);
		} catch (SocketTimeoutException e) {
			throw new ZentarioException("[102]连接超时，端口可能未开放["+host+":"+port+"]", e);
		} catch (NoRouteToHostException e) {
			throw new ZentarioException("[104]连接超时["+host+":"+port+"]",e);
		} catch (IOException e) {
			throw new ZentarioException("[101]连接失败："+e.getMessage(),e);
		} finally {
			// Runs on every path: the buffer goes back to the allocator and the streams and socket
			// are closed.
			ByteArrayAllocator.release(buffer);
			IoUtils.closeQuietly((Closeable) reader);
			IoUtils.closeQuietly(writer);
			if (client != null) {
				IoUtils.closeQuietly(client);
			}
		}
	}
	
	public static void main(String[] args) throws ZentarioException {
		// The settings rdp.host and rdp.port name the server; the literals are only the defaults.
		int ret = probe(System.getProperty("rdp.host", "203.0.113.10"), Integer.getInteger("rdp.port", 3389), null, 0, null, null);
		System.out.println(ret);
	}
}
