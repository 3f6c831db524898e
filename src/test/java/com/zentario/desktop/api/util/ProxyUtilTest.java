package com.zentario.desktop.api.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.soldazo.socks.Socks5Config;
import com.soldazo.socks.Socks5Server;

import java.io.IOException;
import java.net.Authenticator;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.jupiter.api.Test;

/** Connects through the project's own SOCKS5 server (user/password) on loopback. */
class ProxyUtilTest {

    @Test
    void proxyCarriesCredentialsToSocksServer() throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        Socks5Config config = new Socks5Config();
        config.setBindAddress("127.0.0.1");
        config.setBindPort(port);
        config.setUsername("user");
        config.setPassword("secret");
        Socks5Server server = new Socks5Server(config);
        server.start();
        try (ServerSocket target = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            InetSocketAddress to = new InetSocketAddress("127.0.0.1", target.getLocalPort());
            Thread echo = new Thread(() -> {
                try (Socket s = target.accept()) {
                    s.getOutputStream().write(s.getInputStream().read());
                } catch (IOException ignored) {
                }
            });
            echo.start();
            try (Socket s = connect(ProxyUtil.createProxy("127.0.0.1", port, "user", "secret"), to)) {
                s.getOutputStream().write(42);
                assertEquals(42, s.getInputStream().read());
            }
            assertThrows(IOException.class, () -> connect(ProxyUtil.createProxy("127.0.0.1", port, "user", "wrong"), to).close());
        } finally {
            server.stop();
            Authenticator.setDefault(null);
        }
        assertNull(ProxyUtil.createProxy("", port, null, null));
        assertNull(ProxyUtil.createProxy("127.0.0.1", 0, null, null));
    }

    /** The server binds in the background, so the first attempts may be refused. */
    private static Socket connect(Proxy proxy, InetSocketAddress to) throws IOException, InterruptedException {
        for (int i = 0; ; i++) {
            Socket s = new Socket(proxy);
            try {
                s.connect(to, 3000);
                return s;
            } catch (IOException e) {
                s.close();
                if (i > 20 || !e.getMessage().contains("refused")) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }
}
