/*
 * Opens a byte stream to a target host, either directly or through a SOCKS5 proxy, and can then
 * wrap that stream in client-side TLS. connect creates the ProxyConnector: it points at the proxy
 * when proxyHost is set and runs the SOCKS5 greeting, optional username/password login and CONNECT
 * request, and otherwise it points at the target. openTunnel runs a TLS handshake over that link
 * and swaps reader and writer for adapters that pass through tlsHandler. The stream getters wrap
 * whichever reader and writer are current, so the calls go connect, then openTunnel if TLS is
 * needed, then the getters.
 */
package com.zentario.desktop.net.stream;

import com.zentario.desktop.net.stream.transport.FrameOutputStream;
import com.zentario.desktop.net.stream.transport.ProxyChannel;
import com.zentario.desktop.net.stream.transport.ProxyConnector;
import com.zentario.desktop.net.stream.transport.ProxyInputAdapter;
import com.zentario.desktop.net.stream.transport.ProxyInputStream;
import com.zentario.desktop.net.stream.transport.ProxyOutputAdapter;
import com.zentario.desktop.net.stream.transport.TlsHandler;
import com.zentario.desktop.net.stream.transport.channel.ChannelListener;
import com.zentario.desktop.net.stream.transport.channel.ProxyReader;
import com.zentario.desktop.net.stream.transport.channel.ProxyWriter;
import com.zentario.desktop.util.IoUtils;
import com.zentario.desktop.util.StringUtils2;
import com.zentario.desktop.api.util.IPAddressUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class SocksConsole implements ChannelListener, Console {
    private String host;
    private int port;
    private String proxyHost;
    private int proxyPort;
    private String proxyUser;
    private String proxyPassword;
    private ProxyChannel proxyConnector;
    private ProxyReader reader;
    private ProxyWriter writer;
    /**
     * Shared by every instance and built once in the static block below.
     */
    private static SSLContext sslContext = null;
    private SSLEngine sslEngine;
    private TlsHandler tlsHandler;

    static {
        Provider provider = new BouncyCastleProvider();
        // Position 1 makes BouncyCastle the first provider consulted across the whole JVM, not
        // only in this class.
        Security.insertProviderAt(provider, 1);
        try {
            sslContext = SSLContext.getInstance("TLS");
            // Server certificate checks and the accepted issuer list are delegated to the platform
            // default trust manager.
            final X509TrustManager platformTrust = defaultTrustManager();
            sslContext.init(null, new X509TrustManager[]{
                    new X509TrustManager() {
                        @Override
                        public void checkClientTrusted(X509Certificate[] arg0, String arg1) throws CertificateException {
                        }

                        @Override
                        public void checkServerTrusted(X509Certificate[] chain, String arg1) throws CertificateException {
                            platformTrust.checkServerTrusted(chain, arg1);
                        }

                        @Override
                        public X509Certificate[] getAcceptedIssuers() {
                            return platformTrust.getAcceptedIssuers();
                        }
                    }
            }, null);
        } catch (Exception ex) {
            // A RuntimeException here makes class initialisation fail, so no instance can be
            // created.
            throw new RuntimeException(ex);
        }
    }

    private static X509TrustManager defaultTrustManager() throws Exception {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null KeyStore makes the factory use the JVM's default trust store.
        tmf.init((KeyStore) null);
        for (TrustManager tm : tmf.getTrustManagers()) {
            if (tm instanceof X509TrustManager) {
                return (X509TrustManager) tm;
            }
        }
        throw new IllegalStateException("no X509TrustManager available");
    }

    public SocksConsole(String host, int port, String proxyHost, int proxyPort, String proxyUser, String proxyPassword) {
        this.host = host;
        this.port = port;
        this.proxyHost = proxyHost;
        this.proxyPassword = proxyPassword;
        this.proxyPort = proxyPort;
        this.proxyUser = proxyUser;
    }

    @Override
    public void connect() throws ConsoleException {
        try {
            boolean flag = false;
            do {
                // flag is true only when proxyHost is non-empty, and it chooses both the endpoint
                // and whether the SOCKS handshake runs.
                if (StringUtils2.isEmpty((CharSequence) proxyHost)) {
                    break;
                }
                flag = true;
                // the credentials check does not change the route
                StringUtils2.isAnyEmpty(new String[]{proxyUser, proxyPassword});
            } while (false);
            if (flag) {
                proxyConnector = new ProxyConnector(proxyHost, proxyPort);
            } else {
                proxyConnector = new ProxyConnector(host, port);
            }
            proxyConnector.getReader().setListener(this);
            // Must come before socksHandshake, which talks through the reader and writer stored
            // here.
            setStreams(proxyConnector.getReader(), proxyConnector.getWriter());
            if (flag) {
                // use socks
                socksHandshake();
            }
        } catch (Exception ex) {
            // Any failure, SOCKS rejections included, surfaces as ConsoleException with the cause
            // kept.
            throw new ConsoleException("connect failed", ex);
        }
    }

    @Override
    public void openTunnel() throws IOException {
        try {
            // Works over the current reader and writer, so connect must have run first. Through a
            // proxy, the TLS session is with the target host inside the tunnel.
            createSslEngine();
            tlsHandler = new TlsHandler(sslEngine, reader, writer);
            tlsHandler.handshake();
            // From here on all traffic passes through tlsHandler; streams obtained before this
            // call still wrap the raw reader and writer.
            setStreams(new ProxyInputAdapter(reader, tlsHandler), new ProxyOutputAdapter(writer, tlsHandler));
        } catch (Exception ex) {
            throw new IOException(ex);
        }
    }

    //<editor-fold defaultstate="collapsed" desc="socksHandshake">
    private void socksHandshake() throws IOException {
        // handshake
        // TS--------->SOCKS5 Server, without credentials no authentication is offered
        boolean useAuth = !StringUtils2.isAnyEmpty(new String[]{proxyUser, proxyPassword});
        // 0x02 is username/password and 0x00 is no authentication; the greeting is version 5, a
        // count of one method, then that method.
        int method = useAuth ? 0x02 : 0x00;
        writer.write(new byte[]{
                0x05, 0x01, (byte) method}, 0, 3);
        writer.flush();

        // TS<----------SOCKS5 Server
        reader.require(2);
        // version byte, not checked
        reader.readU8();
        // The server must choose exactly the method offered. For example, a reply of 0xFF fails as
        // unknown auth method 255.
        int supproted = reader.readU8();
        if(supproted != method){
            throw new IOException("unknown auth method "+supproted);
        }

        if (useAuth) {
            // TS --------->SOCKS5 Server,Authentication Req
            byte[] usernames = proxyUser.getBytes();
            int usernamelen = usernames.length;
            byte[] passwords = proxyPassword.getBytes();
            int passwordlen = passwords.length;
            // Each length travels in one byte, so neither value may exceed 255 bytes in the
            // platform default encoding.
            if (usernamelen > 255 || passwordlen > 255) {
                throw new IOException("proxy username or password longer than 255 bytes");
            }
            // For example, a 3-byte user and a 5-byte password give 1 + 1 + 3 + 1 + 5 = 11 bytes:
            // version 1, user length, user, password length, password.
            int authLength = 1 + 1 + usernamelen + 1 + passwordlen;
            int ver = 1;
            int index = 0;
            byte[] authReq = new byte[authLength];
            authReq[index++] = (byte) ver;
            authReq[index++] = (byte) usernamelen;
            System.arraycopy(usernames, 0, authReq, index, usernamelen);
            index += usernamelen;
            authReq[index++] = (byte) passwordlen;
            System.arraycopy(passwords, 0, authReq, index, passwordlen);
            index += passwordlen;
            writer.write(authReq, 0, authReq.length);
            writer.flush();

            // TS<---------SOCKS5 Server,Authentication Response
            reader.require(2);
            byte sver = (byte) reader.readU8();
            int authResult = reader.readU8();
            // Success needs subnegotiation version 1 and status 0; any other pair throws.
            if (sver == 0x01 && authResult == 0x00) {
                //通过socks认证
            } else {
                // auth error
                throw new IOException("socks auth failed, result=" + authResult);
            }
        }

        // TS ----------->SOCKS5 Server, Request
        ByteBuffer reqBuf = ByteBuffer.allocate(4 + 1 + 0xff + 2);
        // The 262 bytes are 4 header bytes, 1 length byte, up to 255 name bytes and 2 port bytes,
        // which is the largest request. The header is version 5, command 1 for CONNECT, and
        // reserved 0.
        reqBuf.put((byte) 0x05);
        reqBuf.put((byte) 0x01);
        reqBuf.put((byte) 0x00);
        // Address type 1 carries 4 IPv4 bytes, type 4 carries 16 IPv6 bytes, and type 3 carries a
        // length-prefixed host name.
        if (IPAddressUtil.isIPv4LiteralAddress(host)) {
            reqBuf.put((byte) 0x01);
            reqBuf.put(IPAddressUtil.textToNumericFormatV4(host));
        } else if (IPAddressUtil.isIPv6LiteralAddress(host)) {
            reqBuf.put((byte) 0x04);
            reqBuf.put(IPAddressUtil.textToNumericFormatV6(host));
        } else {
            reqBuf.put((byte) 0x03);
            byte[] bs = host.getBytes("US-ASCII");
            // Names longer than 255 ASCII bytes are cut to 255 so the length fits its byte.
            int len = Math.min(0xff, bs.length);
            reqBuf.put((byte) len);
            reqBuf.put(bs, 0, len);
        }
        // ByteBuffer writes big-endian. Ports above 32767 become negative shorts but keep the same
        // two bytes; for example, 65535 is sent as FF FF.
        reqBuf.putShort((short) port);
        // flip sets the limit to the bytes written, so only the used part of the 262 bytes is
        // sent.
        reqBuf.flip();
        writer.writeBuffer(reqBuf, reqBuf.remaining());
        writer.flush();

        // TS <----------SOCKS5 Server, Response
        reader.require(2);
        reader.readU8();
        int result = reader.readU8();
        // A reply code of 0 means success; any other code aborts the connect.
        if (result != 0) {
            throw new IOException("proxy connect failed, errorCode=" + result);
        }
        reader.require(2);
        reader.readU8();
        byte type = (byte) reader.readU8();
        // The bound address and port the proxy reports are read past and discarded, sized by
        // address type as in the request.
        if (type == (byte) 0x01) {
            reader.require(4);
            reader.skip(4);
        } else if (type == (byte) 0x04) {
            reader.require(16);
            reader.skip(16);
        } else {
            reader.require(1);
            int len = reader.readU8();
            reader.require(len);
            reader.skip(len);
        }
        reader.require(2);
        reader.readU16();
    }

    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="create ssl engine">
    private void createSslEngine() {
        // Passing host and port gives the engine the target, not the proxy, as its peer.
        sslEngine = sslContext.createSSLEngine(host, port);
        sslEngine.setUseClientMode(true);
        String[] protocols = sslEngine.getSupportedProtocols();
        ArrayList<String> supports = new ArrayList<String>();
        for (int i = 0; i < protocols.length; i++) {
            // Keeps only protocol names starting with TLS, such as TLSv1.2, so any SSL-named
            // protocol stays disabled.
            if (protocols[i].matches("TLS.*")) {
                supports.add(protocols[i]);
            }
        }
        sslEngine.setEnabledProtocols(supports.toArray(new String[0]));
        sslEngine.setEnabledCipherSuites(sslEngine.getEnabledCipherSuites());
    }

    //</editor-fold>
    @Override
    public void close() {
        IoUtils.closeQuietly(proxyConnector);
    }

    @Override
    public InputStream getInputStream() throws IOException {
        // Builds a new wrapper around the current reader on each call; calling after openTunnel
        // yields the TLS-decoded data.
        return new ProxyInputStream(reader);
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        return new FrameOutputStream(writer);
    }

    @Override
    public String getDescription() {
        return String.format("Host: %s:%d", host, port);
    }

    @Override
    public int getBufferLimit() {
        return 65535;
    }

    @Override
    public void setBufferLimit(int bufferLimit) {

    }

    @Override
    public void pause() {
        try {
            synchronized (this) {
                // Waits at most 1 ms on this object's monitor. If interrupted, the flag is set
                // again so callers can still see it.
                this.wait(1);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public final void setStreams(ProxyReader proxyReader, ProxyWriter proxyWriter) {
        // Set by connect and again by openTunnel; the handshakes, the tunnel and the stream
        // getters all use the current pair.
        reader = proxyReader;
        writer = proxyWriter;
    }


}
