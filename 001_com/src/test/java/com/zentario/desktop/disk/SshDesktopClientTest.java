package com.zentario.desktop.disk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zentario.desktop.api.client.DesktopClientChannel;
import com.zentario.desktop.api.client.delegate.FileTransRequest;
import com.zentario.desktop.api.client.ssh.ReplyPermitRequest;
import com.zentario.desktop.api.client.ssh.disk.DiskOperation;
import com.zentario.desktop.api.constant.DeskProtocol;
import com.zentario.desktop.api.vo.TransEnvironment;
import com.zentario.desktop.command.BatchEnd;
import com.zentario.desktop.command.CommandReply;
import com.zentario.desktop.command.SizeCommand;
import com.zentario.desktop.core.session.ClientContext;
import com.zentario.desktop.io.DataWriter;
import com.zentario.desktop.io.ExpandableByteBuffer;
import com.zentario.desktop.util.JsonUtils;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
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

                OutputStream out = peer.getOutputStream();
                DefaultDesktopClientHost host = new DefaultDesktopClientHost(new DesktopClientChannel() {
                    public void write(byte[] data, int off, int size) {
                        try {
                            out.write(data, off, size);
                        } catch (IOException e) {
                            throw new UncheckedIOException(e);
                        }
                    }

                    public void close() {
                    }
                }, peer.getInetAddress(), peer.getLocalPort());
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
}
