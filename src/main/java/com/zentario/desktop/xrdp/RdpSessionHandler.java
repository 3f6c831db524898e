package com.zentario.desktop.xrdp;

import com.zentario.desktop.model.BaseEntity;
import com.zentario.desktop.util.StringUtils2;
import com.zentario.desktop.task.pool.TaskScheduler;
import com.zentario.desktop.xrdp.packet.CodedMessage;
import com.zentario.desktop.xrdp.session.packet.BinaryPacket;
import com.zentario.desktop.xrdp.session.packet.FlagPacket;
import com.zentario.desktop.xrdp.session.packet.LabelPacket;
import com.zentario.desktop.xrdp.session.packet.Packet;
import com.zentario.desktop.core.xrdp.session.protocol.tile.BasicTilePacket;
import com.zentario.desktop.core.xrdp.session.protocol.tile.CompactTilePacket;
import com.zentario.desktop.core.xrdp.session.protocol.tile.ExtendedTilePacket;
import com.zentario.desktop.core.xrdp.render.TextImageRenderer;
import com.zentario.desktop.xrdp.session.RdpMessage;
import com.zentario.desktop.xrdp.session.XRdpSessionInfo;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.util.concurrent.Future;
import io.netty.util.concurrent.GenericFutureListener;

import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RdpSessionHandler extends ChannelInboundHandlerAdapter implements RdpSession {
    private static final Logger log = LoggerFactory.getLogger(RdpSessionHandler.class);
    protected static int TILE_SIZE  = 64;

    private XRdpSessionInfo session;
    private Channel channel;

    protected int serverVersion = 2;
    private boolean sessionStarted = false;
    private Map<Integer, Integer> opcodeMap = null;
    private PostHandshakeHandler postHandshakeHandler;
    private AuthResultFactory authProvider;

    public RdpSessionHandler(Channel channel, XRdpSessionInfo session) {
        this.channel = channel;
        this.session = session;
        this.serverVersion = session.getPort();
        authProvider = new AuthResultFactory();
        initOpcodeMap();
        channel.closeFuture().addListener(new GenericFutureListener<Future<? super Void>>() {
            @Override
            public void operationComplete(Future<? super Void> future) throws Exception {
                log.info("xrdp connection closed");
                closeHandler();
            }
        });
    }

    private void startSession(ChannelHandlerContext ctx) {
        BaseEntity identity = authProvider.authenticate(session);
        if (identity != null) {
            postHandshakeHandler = new PostHandshakeHandler(this, session, authProvider);
            ctx.channel().pipeline().addLast(postHandshakeHandler);
            ctx.fireChannelRead(identity);
        }
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        if (!sessionStarted && msg instanceof XRdpSessionInfo) {
            sessionStarted = true;
            startSession(ctx);
            return;
        }
        if (msg instanceof RdpMessage) {
            RdpMessage rmsg = (RdpMessage)msg;
            switch (rmsg.getMessageType()) {
                case 239: {
                    handleDisconnect((CodedMessage) rmsg);
                    return;
                }
            }
        }
        super.channelRead(ctx, msg);
    }



    private void handleDisconnect(CodedMessage msg) {
        closeHandler();
        if (channel.isOpen()) {
            channel.close();
        }
    }

    @Override
    public void sendPacket(Packet p) {
        ByteBuf out = channel.alloc().buffer();
        out.writeByte(p.getMessageType());
        out.writeInt(0);
        int backup = out.writerIndex();
        // length placeholder, patched once the payload has been written
        out.writeInt(0);
        p.write(out);
        int now = out.writerIndex();
        int dataLength = now - backup - 4;
        out.writerIndex(backup);
        out.writeInt(dataLength);
        out.writerIndex(now);
        boolean disconnect = false;
        boolean flush = false;
        switch (p.getMessageType()) {
            case 0x02:
            case 0x03:
            case 0x08:
                flush = true;
                break;
            case 0x0006:
            case 0x0007:
            case 0x000D:
                BinaryPacket packet = (BinaryPacket)p;
                if ((packet.getData()[packet.getOffset() + 4 + 3] & 0x0F & 0x02) == 0x02) {
                    flush = true;
                }
                break;
            case 0x00EF:
                disconnect = true;
                flush = true;
            break;
            case 0x00EE:
                if (p == FlagPacket.ON) {
                    flush = true;
                }
                break;
            default:

        }
        ChannelFuture cf = flush ? channel.writeAndFlush(out) : channel.write(out);
        if (disconnect) {

            cf.addListener(future -> {
                channel.close();
            });
        }
    }

    private int sessionState = -1;
    private long timestamp = -1;
    @Override
    public void setUpdateState(int value) {
        if (supportsCode(0x00EE)) {
            if (sessionState == value) {
                return;
            }
            sessionState = value;
            if (sessionState == 0) {
                sendPacket(FlagPacket.OFF);
            }else if (sessionState == 1){
                sendPacket(FlagPacket.ON);
                timestamp = -1;
            }
        }
    }

    @Override
    public boolean isBusy() {
        return sessionState != 0;
    }

    private AtomicBoolean dialogShowing = new AtomicBoolean(false);
    @Override
    public void showClosingDialog(int tag, String resultText, boolean updateLabel) {
        if (dialogShowing.compareAndSet(false, true)) {
            int width = 400;
            int height = 300;
            BufferedImage bg = new TextImageRenderer("Window Is Closing: \n" + StringUtils2.concat(resultText, "")
                    , width, height).render();
            int posX = Math.max(0, (session.getWidth() - width)/2);
            int posY = Math.max(0, (session.getHeight() - height)/2);
            setUpdateState(0);
            sendImageRegion(posX, posY, width, height, bg);
            setUpdateState(1);
            if (updateLabel) {
                TaskScheduler.getScheduler().schedule(() -> sendPacket(new LabelPacket(tag, StringUtils2.concat(resultText, "unknown"))), 2, TimeUnit.SECONDS);
            }
            TaskScheduler.getScheduler().schedule(() -> dialogShowing.compareAndSet(true, false), 2, TimeUnit.SECONDS);
        }
    }

    @Override
    public void sendImageRegion(int destX, int destY, int destWidth, int destHeight, BufferedImage screen) {
        for (int i=0;i<destHeight; i+=TILE_SIZE) {
            for (int j=0;j<destWidth; j+=TILE_SIZE) {
                int tileWidth = Math.min(TILE_SIZE, destWidth - j);
                int tileHeight = Math.min(TILE_SIZE, destHeight - i);
                BufferedImage tile = screen.getSubimage(j, i, tileWidth, tileHeight);
                if (serverVersion >= 5 && tileWidth*tileHeight < 32*32) {
                    sendPacket(new CompactTilePacket(destX + j, destY + i, tileWidth, tileHeight, tile));
                }else if (serverVersion >= 4) {
                    sendPacket(new ExtendedTilePacket(destX + j, destY + i, tileWidth, tileHeight, tile));
                }else {
                    sendPacket(new BasicTilePacket(destX + j, destY + i, tileWidth, tileHeight, tile));
                }
            }
        }
    }

    @Override
    public boolean supportsCode(int code) {
        return opcodeMap.containsKey(code);
    }

    private void initOpcodeMap() {
        opcodeMap = new HashMap<>();
        int[] abbrs = session.getChannels();
        for (int i=0; i<abbrs.length; i++) {
            opcodeMap.put(abbrs[i], i);
        }
        opcodeMap.put(0, 255);
        opcodeMap.put(1, 255);
        opcodeMap.put(0xef, 255);
    }

    private void closeHandler() {
        if (postHandshakeHandler != null) {
            postHandshakeHandler.release();
        }

    }

    @Override
    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
