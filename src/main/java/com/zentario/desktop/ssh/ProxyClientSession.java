/*
 * Holds back the SSH identification and key exchange of a client session until a proxy tunnel has
 * been negotiated over the same connection. beginHandshake either starts SSH at once, when the
 * proxy settings are incomplete, or sends the proxy greeting. Each proxy reply then arrives
 * through readIdentification, which checks it and calls advanceProxy to send the next request,
 * with proxyStep counting the requests sent. Once the CONNECT reply is accepted, proxyReady is set
 * and beginHandshake sends the identification and key exchange init that the overrides suppress
 * until then, so configureProxy must run before beginHandshake for the proxy to be used.
 */
package com.zentario.desktop.ssh;

import com.zentario.desktop.api.util.IPAddressUtil;

import java.io.IOException;
import java.security.GeneralSecurityException;

import org.apache.sshd.client.ClientFactoryManager;
import org.apache.sshd.client.session.ClientSessionImpl;
import org.apache.sshd.common.io.IoSession;
import org.apache.sshd.common.io.IoWriteFuture;
import org.apache.sshd.common.kex.KexState;
import org.apache.sshd.common.util.buffer.Buffer;
import org.apache.sshd.common.util.buffer.ByteArrayBuffer;

/**
 * Client session that negotiates a SOCKS5 proxy connection (username/password
 * authentication) before starting the SSH handshake.
 */
public class ProxyClientSession extends ClientSessionImpl {

    /**
     * Once true, every override defers to the superclass and the session behaves as plain SSH.
     */
    private boolean proxyReady = false;
    /**
     * Requests sent so far: 1 after the greeting, 2 after the credentials, 3 after CONNECT;
     * readIdentification uses it to know which reply is due.
     */
    private int proxyStep = 0;
    private String targetHost;
    private Integer targetPort;
    private String username;
    private String password;

    public ProxyClientSession(ClientFactoryManager client, IoSession session)
            throws Exception {
        super(client, session);
        // Key exchange stays UNKNOWN here; beginHandshake moves it to INIT only when SSH actually
        // starts.
        this.kexState.set(KexState.UNKNOWN);
    }

    public void beginHandshake() throws Exception {
        if (proxyReady || targetHost == null || targetPort == null
                || username == null || password == null) {
            proxyReady = true;
            sendClientIdentification();
            this.kexState.set(KexState.INIT);
            sendKexInit();
        } else {
            advanceProxy();
        }
    }

    public void configureProxy(String targetHost, Integer targetPort, String username, String password) {
        this.targetHost = targetHost;
        this.targetPort = targetPort;
        this.username = username;
        this.password = password;
    }

    private void advanceProxy() throws IOException {
        IoSession ioSession = getIoSession();
        if (proxyStep == 0) {
            // Greeting: protocol version 5, one method offered, method 2 for username and
            // password.
            byte[] buf = {0x05, 0x01, 0x02};
            ioSession.writePacket(new ByteArrayBuffer(buf));
            proxyStep++;
        } else if (proxyStep == 1) {
            byte[] buf = null;
            // Bytes use the platform default charset and each length must fit in one byte; e.g.
            // user "ab" and password "xyz" give 1+1+2+1+3 = 8 bytes.
            byte[] usernameBytes = username.getBytes();
            int usernameLen = usernameBytes.length;
            byte[] passwordBytes = password.getBytes();
            int passwordLen = passwordBytes.length;
            if (usernameLen > 255 || passwordLen > 255) {
                throw new IOException("proxy username or password longer than 255 bytes");
            }
            int i = 0;
            //0x01, usernameLen,usernameBuf , passwordLen, passwordbuf
            int bufLength = 1 + 1 + usernameLen + 1 + passwordLen;
            buf = new byte[bufLength];
            buf[i++] = 0x01;
            buf[i++] = (byte) usernameLen;
            System.arraycopy(usernameBytes, 0, buf, i, usernameLen);
            i += usernameLen;
            buf[i++] = (byte) passwordLen;
            System.arraycopy(passwordBytes, 0, buf, i, passwordLen);
            i += passwordLen;
            ioSession.writePacket(new ByteArrayBuffer(buf));
            proxyStep++;
        } else if (proxyStep == 2) {
            ByteArrayBuffer buf = new ByteArrayBuffer(32);
            // CONNECT request: version 5, command 1 for connect, reserved 0, then address type 1
            // for IPv4, 4 for IPv6 or 3 for a host name.
            buf.putByte((byte) 5);
            buf.putByte((byte) 1);
            buf.putByte((byte) 0);
            if (IPAddressUtil.isIPv4LiteralAddress(targetHost)) {
                buf.putByte((byte) 1);
                buf.putRawBytes(IPAddressUtil.textToNumericFormatV4(targetHost));
            } else if (IPAddressUtil.isIPv6LiteralAddress(targetHost)) {
                buf.putByte((byte) 4);
                buf.putRawBytes(IPAddressUtil.textToNumericFormatV6(targetHost));
            } else {
                buf.putByte((byte) 3);
                byte[] bytes = targetHost.getBytes("US-ASCII");
                // A host name longer than 255 ASCII bytes is cut to 255, since its length takes
                // one byte.
                int len = Math.min(255, bytes.length);
                buf.putByte((byte) len);
                buf.putRawBytes(bytes, 0, len);
            }
            buf.putShort(targetPort);
            ioSession.writePacket(buf);

            proxyStep++;
        }
    }

    @Override
    protected boolean readIdentification(Buffer buffer) throws IOException {
        if (proxyReady) {
            return super.readIdentification(buffer);
        } else {
            if (proxyStep == 1) {
                // Without both bytes nothing is consumed, and false waits for more data.
                if (buffer.available() < 2) {
                    return false;
                }
                byte version = buffer.getByte();
                byte methord = buffer.getByte();
                // The server must choose method 2; any other choice, including a refusal of all
                // methods, fails the connection.
                if (methord != 2) {
                    throw new IOException("unknow auth method " + methord);
                }
                advanceProxy();
            } else if (proxyStep == 2) {
                if (buffer.available() < 2) {
                    return false;
                }
                byte proxyVersion = buffer.getByte();
                byte status = buffer.getByte();
                // A successful auth reply is version 1 with status 0. Any other reply fails the
                // connection with an IOException, and no CONNECT is sent.
                if (proxyVersion == 0x01 && status == 0x00) {
                    advanceProxy();
                } else {
                    throw new IOException("proxy auth failed, status=" + status);
                }
            } else if (proxyStep == 3) {
                if (buffer.available() < 2) {
                    return false;
                }
                byte version = buffer.getByte();
                byte errorCode = buffer.getByte();
                if (errorCode != 0) {
                    throw new IOException("proxy connect failed, errorCode=" + errorCode);
                }
                // After version and status, the CONNECT reply carries reserved, address type,
                // bound address and port. The address length depends on the address type.
                int rest = buffer.available();
                byte[] data = buffer.array();
                int pos = buffer.rpos();
                // Example: an IPv4 reply needs 1+1+4+2 = 8 bytes after version and status, while
                // an 11-character name gives addrLen 12 and needs 16; fewer than 3 bytes leaves
                // the type or name length unknown.
                int addrLen = rest < 3 ? -1
                        : data[pos + 1] == 4 ? 16
                        : data[pos + 1] == 3 ? (data[pos + 2] & 0xFF) + 1 : 4;
                if (addrLen < 0 || rest < 2 + addrLen + 2) {
                    // Steps back over version and status so the whole reply is parsed again once
                    // complete.
                    buffer.rpos(pos - 2);
                    return false;
                }
                byte rsv = buffer.getByte();
                byte address = buffer.getByte();
                buffer.rpos(buffer.rpos() + addrLen);
                short port = buffer.getShort();
                // Setting this first makes beginHandshake take the SSH branch and lets the
                // suppressed sends go through.
                proxyReady = true;
                try {
                    beginHandshake();
                } catch (IOException e) {
                    throw e;
                } catch (Exception e) {
                    throw new IOException("ssh handshake start failed", e);
                }
            }
        }
        // No SSH identification has been read during the proxy phase, so false is returned even
        // after a reply is handled.
        return false;
    }

    @Override
    protected IoWriteFuture sendClientIdentification() throws Exception {
        // While the proxy is still being negotiated, nothing is sent and null is returned;
        // sendKexInit below does the same.
        if (proxyReady) {
            return super.sendClientIdentification();
        }
        return null;
    }

    @Override
    protected byte[] sendKexInit() throws IOException, GeneralSecurityException {
        if (proxyReady) {
            return super.sendKexInit();
        }
        return null;
    }
}
