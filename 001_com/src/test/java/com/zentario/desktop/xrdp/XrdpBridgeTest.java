package com.zentario.desktop.xrdp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zentario.desktop.api.RDPServer;
import com.zentario.desktop.api.handlers.CloudDesktopHandler;
import com.zentario.desktop.api.handlers.DesktopHandlerFactory;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The test plays the xrdp module: handshake through RDPServer.create(), the login reaches the
 * handler decoded, and a refusal comes back as image tiles of a closing dialog, then a label and
 * the close.
 */
class XrdpBridgeTest {

    @Test
    void refusedLoginIsShownAndClosed() throws Exception {
        List<Object[]> logins = new ArrayList<>();
        DesktopHandlerFactory.registerHandler((CloudDesktopHandler) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] {CloudDesktopHandler.class}, (p, m, a) -> {
                    if (!m.getName().equals("authIdentity")) return null;
                    logins.add(a);
                    Map<String, Object> r = new HashMap<>();
                    r.put("msg", "denied");
                    return r;
                }));
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        RDPServer server = RDPServer.create();
        server.setPort(port);
        server.start();
        try (Socket socket = new Socket("127.0.0.1", port)) {
            socket.setSoTimeout(10000);
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            DataInputStream in = new DataInputStream(socket.getInputStream());
            out.write(new byte[] {0, 1, 0, 0});
            assertEquals(0x00010000, in.readInt());
            String b64 = "{\"userName\":\"" + enc("alice") + "\",\"password\":\"" + enc("pw")
                    + "\",\"clientIp\":\"::ffff:127.0.0.1\",\"width\":400,\"height\":300}";
            byte[] json = b64.getBytes(StandardCharsets.UTF_8);
            out.write(0);
            out.writeShort(json.length);
            out.write(json);
            assertEquals(0x00010000, in.readInt());

            int tiles = 0;
            String label = null;
            try {
                while (true) {
                    int type = in.readUnsignedByte();
                    in.readInt();
                    byte[] body = new byte[in.readInt()];
                    in.readFully(body);
                    if (type == 1) {
                        tiles++;
                    } else if (type == 239) {
                        label = new String(body, 4, body.length - 4, StandardCharsets.UTF_8);
                    }
                }
            } catch (EOFException closed) {
            }
            // 400x300 in 64-pixel tiles
            assertEquals(7 * 5, tiles);
            assertEquals("denied", label);
        } finally {
            server.stop();
        }
        assertEquals(1, logins.size());
        assertEquals("alice", logins.get(0)[0]);
        assertEquals("pw", logins.get(0)[1]);
        assertTrue(((Map) logins.get(0)[2]).containsValue("127.0.0.1"));
    }

    private static String enc(String s) {
        return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }
}
