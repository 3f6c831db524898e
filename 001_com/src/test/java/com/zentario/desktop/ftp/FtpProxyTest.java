package com.zentario.desktop.ftp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zentario.desktop.api.handlers.CloudDesktopHandler;
import com.zentario.desktop.api.handlers.DesktopHandlerFactory;
import com.zentario.desktop.api.vo.TransEnvironment;
import com.zentario.desktop.util.JsonUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * An FTP client logs in to FtpServerService with the handler's answer and lists, uploads and
 * downloads on a target FTP server (Apache FtpServer) on loopback; without the upload scope the
 * upload is refused.
 */
class FtpProxyTest {

    @Test
    void relaysToTargetAndRefusesForbiddenUpload(@TempDir Path home) throws Exception {
        Files.write(home.resolve("a.txt"), "hello".getBytes());
        int targetPort = freePort();
        FtpServerFactory tf = new FtpServerFactory();
        ListenerFactory lf = new ListenerFactory();
        lf.setPort(targetPort);
        tf.addListener("default", lf.createListener());
        BaseUser u = new BaseUser();
        u.setName("t");
        u.setPassword("tp");
        u.setHomeDirectory(home.toString());
        u.setAuthorities(Collections.singletonList(new WritePermission()));
        tf.setUserManager(new PropertiesUserManagerFactory().createUserManager());
        tf.getUserManager().save(u);
        FtpServer target = tf.createServer();
        target.start();

        String[] scopes = {"download,upload"};
        DesktopHandlerFactory.registerHandler((CloudDesktopHandler) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] {CloudDesktopHandler.class}, (p, m, a) -> {
                    Map<String, Object> r = new HashMap<>();
                    if (m.getName().equals("authIdentity")) {
                        if (!"secret".equals(a[1])) r.put("success", false);
                        r.put("token", "tok-" + a[0]);
                    } else if (m.getName().equals("fetchTransitEnv")) {
                        TransEnvironment env = new TransEnvironment();
                        env.setHost("127.0.0.1");
                        env.setPort(targetPort);
                        env.setUserName("t");
                        env.setPassword("tp");
                        env.setFileTransScopes(scopes[0]);
                        r.put("env", JsonUtils.toJson(env));
                    }
                    return m.getReturnType() == Map.class ? r : null;
                }));
        FtpServerService proxy = new FtpServerService();
        int port = freePort();
        proxy.setPort(port);
        proxy.setPassivePorts("0");
        proxy.start();
        try {
            FTPClient c = new FTPClient();
            c.connect("127.0.0.1", port);
            assertFalse(c.login("bob", "wrong"));
            assertTrue(c.login("bob", "secret"));
            c.enterLocalPassiveMode();
            c.setFileType(FTP.BINARY_FILE_TYPE);
            assertEquals("a.txt", c.listFiles("/")[0].getName());
            ByteArrayOutputStream got = new ByteArrayOutputStream();
            assertTrue(c.retrieveFile("/a.txt", got));
            assertEquals("hello", got.toString());
            assertTrue(c.storeFile("/b.txt", new ByteArrayInputStream("up".getBytes())));
            assertArrayEquals("up".getBytes(), Files.readAllBytes(home.resolve("b.txt")));
            c.logout();
            c.disconnect();

            scopes[0] = "download";
            c = new FTPClient();
            c.connect("127.0.0.1", port);
            assertTrue(c.login("carol", "secret"));
            c.enterLocalPassiveMode();
            assertFalse(c.storeFile("/c.txt", new ByteArrayInputStream("no".getBytes())));
            assertFalse(Files.exists(home.resolve("c.txt")));
            c.disconnect();
        } finally {
            proxy.stop();
            target.stop();
        }
    }

    private static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }
}
