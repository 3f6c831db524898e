package com.zentario.desktop.disk;

import com.zentario.desktop.command.BatchEnd;
import com.zentario.desktop.command.CommandReply;
import com.zentario.desktop.command.SizeCommand;
import com.zentario.desktop.core.client.AbstractClient;
import com.zentario.desktop.core.session.ClientContext;
import com.zentario.desktop.io.DataWriter;
import com.zentario.desktop.io.ExpandableByteBuffer;
import com.zentario.desktop.quantize.CommandParser;
import com.zentario.desktop.api.cache.ImageQuality;
import com.zentario.desktop.api.client.FileTransfer;
import com.zentario.desktop.api.client.KeyEvent;
import com.zentario.desktop.api.client.NativeKeyboardEvent;
import com.zentario.desktop.api.client.PointerEvent;
import com.zentario.desktop.api.client.RDPKeyEvent;
import com.zentario.desktop.api.client.delegate.CommandPermitRequest;
import com.zentario.desktop.api.client.delegate.FileTransRequest;
import com.zentario.desktop.api.cmd.Command;
import com.zentario.desktop.api.exception.DelegateException;
import com.zentario.desktop.api.exception.ZentarioException;
import com.zentario.files.disk.SessionDisk;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 桌面客户端: the client side of a desktop delegate. It opens a socket to the delegate host its
 * ClientContext names, sends the session's TransEnvironment, then input and file transfer
 * requests in the DesktopRequestCodec layout, and reads back the host's commands as frames of a
 * type byte and a 3-byte length. File transfer replies go to the FileTransManager, other commands
 * are queued for nextInstruction, and each batch end asks the host for the next frame.
 */
public class DesktopClient extends AbstractClient implements SessionClient {

    private static final Logger logger = LoggerFactory.getLogger(DesktopClient.class);

    private static final int CONNECT_TIMEOUT = 10000;
    private static final int FETCH_BUFFER_SIZE = 10240;

    protected final ClientContext context;
    private final FileTransManager requestFactory = new FileTransManager();
    private final BlockingQueue<Command> commands = new LinkedBlockingQueue<Command>();
    private final ExpandableByteBuffer requestBuffer = new ExpandableByteBuffer();
    private final DataWriter dataOut = new DataWriter(requestBuffer);
    private volatile Socket socket;
    private SessionDisk sessionDisk;
    private FileTransfer fileTransfer;
    private int width;
    private int height;
    private volatile int receivedBytes;

    public DesktopClient(ClientContext context) {
        this.context = context;
    }

    private interface Request {
        void writeTo(DataWriter out) throws IOException;
    }

    /**
     * Encodes one request into the buffer and writes it to the delegate in one piece.
     */
    private synchronized void send(Request request) throws DelegateException {
        Socket link = socket;
        if (link == null) {
            throw new DelegateException("desktop delegate not connected");
        }
        try {
            request.writeTo(dataOut);
            OutputStream out = link.getOutputStream();
            requestBuffer.writeTo(out);
            out.flush();
        } catch (IOException e) {
            throw new DelegateException("send desktop request failed: " + e.getMessage(), e);
        }
    }

    @Override
    public void connect() throws ZentarioException {
        Socket link = new Socket();
        try {
            link.connect(context.getDelegateAddress(), CONNECT_TIMEOUT);
            link.setTcpNoDelay(true);
        } catch (IOException e) {
            closeQuietly(link);
            fireStatusChanged(ERROR_NETWORK_ERROR, e.getMessage());
            throw new DelegateException("connect desktop delegate failed: " + e.getMessage(), e);
        }
        socket = link;
        receivedBytes = 0;
        send(out -> DesktopRequestCodec.writeTransEnvironment(out, context.getEnv()));
        requestFrame(0);
        Thread reader = new Thread(() -> read(link), "desktop-delegate-" + link.getLocalPort());
        reader.setDaemon(true);
        reader.start();
        fireStatusChanged(ERROR_SUCCESSED, null);
    }

    private void read(Socket link) {
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(link.getInputStream()));
            while (true) {
                // The type byte repeats the command's own id, which leads its data.
                in.readUnsignedByte();
                int len = in.readUnsignedShort() << 8 | in.readUnsignedByte();
                byte[] data = new byte[len];
                in.readFully(data);
                receivedBytes += len;
                receive(CommandParser.createCommand(data, len, null, 0));
            }
        } catch (Exception e) {
            if (socket == link) {
                logger.info("desktop delegate link closed: {}", e.toString());
                socket = null;
                closeQuietly(link);
                fireStatusChanged(ERROR_CONNECTION_CLOSED_IMMEDIATELY, "desktop delegate closed");
            }
        }
    }

    private void receive(Command command) throws IOException {
        if (command instanceof CommandReply) {
            if (!requestFactory.dispatchResult((CommandReply) command)) {
                logger.debug("file transfer reply with no waiting request: {}", ((CommandReply) command).getResult().identity);
            }
        } else if (command instanceof BatchEnd) {
            if (((BatchEnd) command).getKind() == BatchEnd.KIND_END) {
                requestFrame(((BatchEnd) command).getBatchId());
            }
        } else {
            if (command instanceof SizeCommand) {
                width = ((SizeCommand) command).getWidth();
                height = ((SizeCommand) command).getHeight();
            }
            addInstruction(command);
        }
    }

    /**
     * Asks the host for the next frame. Type 20 is read back in the batch layout, so the batch
     * form is written, with the bytes received since the last request.
     */
    private void requestFrame(int cmdIndex) throws DelegateException {
        int dataLen = receivedBytes;
        receivedBytes = 0;
        send(out -> DesktopRequestCodec.writeFetchBatch(out, FETCH_BUFFER_SIZE, cmdIndex, dataLen, 0, 0));
    }

    private static void closeQuietly(Socket link) {
        try {
            link.close();
        } catch (IOException e) {
            // already closed
        }
    }

    @Override
    public void disconnect(boolean connected) throws ZentarioException {
        Socket link = socket;
        socket = null;
        if (link != null) {
            closeQuietly(link);
        }
        this.connected = false;
        if (sessionDisk != null) {
            sessionDisk.onSessionClosed();
        }
    }

    /**
     * Opens a new link to the delegate, which starts the session over.
     */
    @Override
    public void reconnect() throws ZentarioException {
        Socket link = socket;
        socket = null;
        if (link != null) {
            closeQuietly(link);
        }
        connect();
    }

    /**
     * Reconnects a connected client; one not yet connected is left as it is.
     */
    @Override
    public void resetConnection() {
        if (socket == null) {
            return;
        }
        try {
            reconnect();
        } catch (ZentarioException e) {
            logger.error("reset desktop delegate connection failed", e);
        }
    }

    @Override
    public boolean needReconnect() {
        return false;
    }

    @Override
    public Command nextInstruction(boolean block) throws ZentarioException {
        try {
            return block ? commands.poll(200, TimeUnit.MILLISECONDS) : commands.poll();
        } catch (InterruptedException e) {
            return null;
        }
    }

    @Override
    public void addInstruction(Command instruction) {
        commands.add(instruction);
    }

    @Override
    public void sendRequest(FileTransRequest request) throws DelegateException {
        send(out -> DesktopRequestCodec.writeFileTransRequest(out, request));
    }

    public void sendRequest(CommandPermitRequest request) throws DelegateException {
        send(out -> DesktopRequestCodec.writeCommandPermitRequest(out, request));
    }

    @Override
    public void send(KeyEvent evt) throws ZentarioException {
        send(out -> DesktopRequestCodec.writeKeyEvent(out, evt));
    }

    @Override
    public void send(RDPKeyEvent evt) throws ZentarioException {
        // The reader always takes the key block, so it is always written.
        send(out -> DesktopRequestCodec.writeRdpKeyEvent(out, evt, true));
    }

    @Override
    public void send(NativeKeyboardEvent evt) throws ZentarioException {
        send(out -> DesktopRequestCodec.writeNativeKeyEvent(out, evt));
    }

    @Override
    public void send(PointerEvent evt) throws ZentarioException {
        send(out -> DesktopRequestCodec.writePointerEvent(out, evt));
    }

    @Override
    public void setClipboard(String text) throws Exception {
        send(out -> DesktopRequestCodec.writeClipboard(out, text));
    }

    @Override
    public void setImageQuality(ImageQuality imageQuality) {
        try {
            send(out -> DesktopRequestCodec.writeImageQuality(out, imageQuality));
        } catch (DelegateException e) {
            logger.error("send image quality failed", e);
        }
    }

    /**
     * The codec version this client writes.
     */
    @Override
    public int getProtocolVersion() {
        return DesktopRequestCodec.LAST_SUPPORTED;
    }

    @Override
    public void bindDisk(SessionDisk sessionDisk) {
        this.sessionDisk = sessionDisk;
    }

    @Override
    public FileTransManager getRequestFactory() {
        return requestFactory;
    }

    @Override
    public synchronized FileTransfer getFileTransfer() {
        if (fileTransfer == null) {
            fileTransfer = new DiskFileTransfer(this);
        }
        return fileTransfer;
    }

    @Override
    public BufferedImage loadScreenShot() {
        return null;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }
}
