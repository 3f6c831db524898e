package com.zentario.desktop.disk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.zentario.desktop.api.DesktopServiceFactory;
import com.zentario.desktop.api.cache.CloudCache;
import com.zentario.desktop.api.client.DesktopClientChannel;
import com.zentario.desktop.api.client.DesktopClientHost;
import com.zentario.desktop.api.client.DesktopClientHostFactory;
import com.zentario.desktop.api.client.RDPKeyEvent;
import com.zentario.desktop.api.client.delegate.FileTransRequest;
import com.zentario.desktop.api.client.ssh.ReplyPermitRequest;
import com.zentario.desktop.api.client.ssh.disk.DiskOperation;
import com.zentario.desktop.api.cmd.Command;
import com.zentario.desktop.api.constant.DeskProtocol;
import com.zentario.desktop.api.disk.CFSService;
import com.zentario.desktop.api.exception.DiskTransException;
import com.zentario.desktop.api.handlers.CloudDesktopHandler;
import com.zentario.desktop.api.handlers.DesktopHandlerFactory;
import com.zentario.desktop.api.vo.DataStorageInfo;
import com.zentario.desktop.api.vo.TransEnvironment;
import com.zentario.desktop.command.BatchEnd;
import com.zentario.desktop.command.CommandReply;
import com.zentario.desktop.command.SizeCommand;
import com.zentario.desktop.command.StringCommand;
import com.zentario.desktop.core.session.ClientContext;
import com.zentario.desktop.io.DataWriter;
import com.zentario.desktop.io.ExpandableByteBuffer;
import com.zentario.desktop.ssh.Sshd;
import com.zentario.desktop.util.JsonUtils;
import com.zentario.cloudstorage.CloudStorageFactory;
import com.zentario.cloudstorage.LocalFsStorageEndpoint;
import com.zentario.files.PersistentMethod;
import com.zentario.files.disk.SessionDisk;
import com.soldazo.minio.MinioCosCFSService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class SshDesktopClientTest {

    @Test
    void talksToDelegateHost() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            TransEnvironment env = new TransEnvironment();
            env.setProtocol(DeskProtocol.SSH);
            env.setHost("target");
            SshDesktopClient client = new SshDesktopClient(
                    new ClientContext(env, (InetSocketAddress) server.getLocalSocketAddress()));
            client.connect();
            try (Socket peer = server.accept()) {
                peer.setSoTimeout(5000);
                DataInputStream in = new DataInputStream(peer.getInputStream());
                RequestMessage first = DesktopRequestCodec.readRequest(in);
                assertEquals("target", ((TransEnvironment) first.getAttribute(RequestMessage.TRANS_ENVIRONMENT_KEY)).getHost());
                assertEquals(RequestMessage.CODE_20, DesktopRequestCodec.readRequest(in).getRequestType());

                DefaultDesktopClientHost host = new DefaultDesktopClientHost(channel(peer), peer.getInetAddress(), peer.getLocalPort());
                host.sendMessage(new SizeCommand(800, 600));
                host.sendMessage(BatchEnd.createEnd(1));
                host.flushResponse(false);
                assertTrue(client.nextInstruction(true) instanceof SizeCommand);
                assertEquals(800, client.getWidth());
                // the batch end asks for the next frame
                assertEquals(RequestMessage.CODE_20, DesktopRequestCodec.readRequest(in).getRequestType());

                CompletableFuture<Boolean> cancelled = CompletableFuture.supplyAsync(() -> client.getFileTransfer().cancel("job1"));
                RequestMessage cancel = DesktopRequestCodec.readRequest(in);
                FileTransRequest request = (FileTransRequest) cancel.getAttribute(RequestMessage.FILE_TRANS_REQUEST_KEY);
                assertEquals("job1", request.getJobId());
                ExpandableByteBuffer reply = new ExpandableByteBuffer();
                DataWriter w = new DataWriter(reply);
                w.writeShort(42);
                w.writeByte(0);
                w.writeUTF("{\"operation\":\"" + DiskOperation.CANCEL_FILE_TRANS.name() + "\",\"identity\":"
                        + request.getIdentity() + ",\"status\":true}");
                w.writeInt(0);
                host.sendMessage(new CommandReply(reply.toByteArray(), reply.size()));
                host.flushResponse(false);
                assertTrue(cancelled.get(5, TimeUnit.SECONDS));

                client.replyPermit(JsonUtils.fromJsonOrNull("{\"permit\":7,\"result\":1}", ReplyPermitRequest.class));
                RequestMessage permit = DesktopRequestCodec.readRequest(in);
                assertEquals(RequestMessage.CODE_41, permit.getRequestType());
                client.disconnect(true);
                assertEquals(-1, in.read());
            }
        }
    }

    /** A fetch-time request is read whole, so the request after it reads as itself. */
    @Test
    void readsFetchTimeRequest() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataWriter out = new DataWriter(bytes);
        DesktopRequestCodec.writeFetchTime(out, 10240);
        DesktopRequestCodec.writeRawCommand(out, RequestMessage.CODE_16);
        InputStream in = new ByteArrayInputStream(bytes.toByteArray());
        assertEquals(10240, DesktopRequestCodec.readRequest(in).getIntAttribute(RequestMessage.BUFFER_SIZE_KEY));
        assertEquals(RequestMessage.CODE_16, DesktopRequestCodec.readRequest(in).getRequestType());
    }

    /** Writes the host's frames to the link; closing it closes the link. */
    static DesktopClientChannel channel(Socket peer) {
        return new DesktopClientChannel() {
            public void write(byte[] data, int off, int size) {
                try {
                    peer.getOutputStream().write(data, off, size);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }

            public void close() {
                try {
                    peer.close();
                } catch (IOException e) {
                    // already closed
                }
            }
        };
    }

    /**
     * A host from create() on loopback serves a delegate of an OpenSSH session: typed keys run a
     * command whose output comes back, a file's size is answered, the delegate's session disk (a
     * MINIO disk over a local folder) is listed, changed and a missing folder refused, and the
     * disconnect ends the session (the sshd has no session process left).
     */
    @Test
    void delegateDrivesSshSessionThroughHost() throws Exception {
        assumeTrue(Sshd.available(), "needs root and openssh-server");
        Properties settings = new Properties();
        try (InputStream in = getClass().getResourceAsStream("/desktop.properties")) {
            settings.load(in);
        }
        DesktopHandlerFactory.registerPropertyService(settings, null);
        Path cloud = Files.createTempDirectory("h33disk");
        Files.write(Files.createDirectories(cloud.resolve("d1")).resolve("a.txt"), new byte[3]);
        LocalFsStorageEndpoint store = new LocalFsStorageEndpoint();
        store.setRootPath(cloud.toString());
        store.setPathPrefix("d1/");
        CFSService cfs = new MinioCosCFSService(new CloudStorageFactory(store), null, 0, null);
        DesktopHandlerFactory.registerHandler((CloudDesktopHandler) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { CloudDesktopHandler.class }, (p, m, a) -> m.getName().equals("getCFSService") ? cfs
                        : m.getReturnType() == boolean.class ? Boolean.FALSE : null));
        Path file = Files.write(Paths.get("/tmp/h29size-" + System.nanoTime()), new byte[1234]);
        try (Sshd sshd = new Sshd(); ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            TransEnvironment env = sshd.env();
            env.setProtocol(DeskProtocol.SSH);
            env.setSessionId(2901);
            env.setAllowFileTransfer(true);
            DataStorageInfo storage = new DataStorageInfo();
            storage.setBasePath("d1");
            storage.setPersistentMethod(PersistentMethod.MINIO);
            env.setMyStorageInfo(storage);
            SshDesktopClient client = new SshDesktopClient(new ClientContext(env, (InetSocketAddress) server.getLocalSocketAddress()));
            client.connect();
            Socket peer = server.accept();
            DesktopClientHost host = DesktopClientHostFactory.create(channel(peer), peer.getInetAddress(), peer.getLocalPort());
            new Thread(() -> {
                try {
                    PushbackInputStream in = new PushbackInputStream(peer.getInputStream());
                    for (int b; !host.isStopped() && (b = in.read()) >= 0;) {
                        in.unread(b);
                        host.handleRequestFragment(in);
                    }
                } catch (IOException e) {
                    // link closed
                }
                host.close("connection closed");
            }).start();
            try {
                read(client, "$");
                String line = "echo zen$((6*7))\n";
                for (int i = 0; i < line.length(); i++) {
                    char c = line.charAt(i);
                    client.send(new RDPKeyEvent(i, 401, c == '\n' ? c : 0, c, false, false, false));
                }
                read(client, "zen42");
                assertEquals(1234, client.getFileTransfer().getFileSize(file.toString()));
                AgentSessionDisk disk = new AgentSessionDisk(client, Collections.singletonMap(SessionDisk.DiskParam.BASE_PATH, "d1"));
                assertEquals("true a.txt:3", diskOp(disk, "ls", "/"));
                assertEquals("true", diskOp(disk, "mkdir", "/", "docs"));
                assertEquals("true", diskOp(disk, "rename", "/a.txt", "/docs/b.txt"));
                assertEquals("true docs", diskOp(disk, "ls", "/"));
                assertEquals("true b.txt:3", diskOp(disk, "ls", "/docs"));
                assertEquals("true", diskOp(disk, "rm", "/docs", "b.txt"));
                assertEquals("true", diskOp(disk, "ls", "/docs"));
                assertEquals("false 文件/none不存在", diskOp(disk, "ls", "/none"));
                assertEquals("文件操作失败", assertThrows(DiskTransException.class, () -> diskOp(disk, "get", "/docs")).getMessage());
                CloudCache session = DesktopServiceFactory.getDeskCacheService().getCacheBySessionId(2901);
                client.disconnect(true);
                ProcessHandle sshdProcess = ProcessHandle.current().children()
                        .filter(p -> p.info().command().orElse("").endsWith("/sshd")).findFirst().get();
                for (int i = 0; i < 100 && sshdProcess.descendants().count() > 0; i++) {
                    Thread.sleep(100);
                }
                assertTrue(session.isStopped());
                assertEquals(0, sshdProcess.descendants().count());
            } finally {
                host.close("test end");
                Files.delete(file);
                new ProcessBuilder("rm", "-rf", cloud.toString()).start().waitFor();
            }
        }
    }

    /** A delegate's session-disk operation's answer: its success, the reason or the names ls lists (a file's with its size). */
    static String diskOp(SessionDisk disk, String... args) throws IOException {
        Command[] reply = new Command[1];
        disk.handleFileOperation(c -> reply[0] = c, 1, args);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(reply[0].getDataBuffer(), 0, reply[0].getDataLen()));
        in.skipBytes(3);
        in.readUTF();
        in.readInt();
        String text = String.valueOf(in.readBoolean());
        if (text.equals("false")) {
            return text + " " + in.readUTF();
        }
        if (args[0].equals("ls")) {
            in.readUTF();
            for (int n = in.readInt(); n > 0; n--) {
                boolean folder = in.readBoolean();
                text += " " + in.readUTF();
                in.readUTF();
                text += folder ? "" : ":" + in.readUTF();
            }
        }
        return text;
    }

    /** Reads the delegate's commands until their text holds expected (at most 15 s). */
    static void read(SshDesktopClient client, String expected) throws Exception {
        StringBuilder drawn = new StringBuilder();
        long end = System.currentTimeMillis() + 15000;
        while (!drawn.toString().contains(expected)) {
            assertTrue(System.currentTimeMillis() < end, "no '" + expected + "' in: " + drawn);
            if (client.nextInstruction(true) instanceof StringCommand c) {
                drawn.append(c.getText());
            }
        }
    }
}
