package com.zentario.desktop.xrdp;

import com.zentario.desktop.util.CredentialCipher;
import com.zentario.desktop.util.StringUtils2;
import com.zentario.desktop.xrdp.packet.ExtrasMessage;
import com.zentario.desktop.xrdp.packet.IdentifiedMessage;
import com.zentario.desktop.xrdp.session.packet.NamePacket;
import com.zentario.desktop.xrdp.session.XRdpSessionInfo;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.util.ReferenceCountUtil;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HandshakeHandler extends ChannelInboundHandlerAdapter {
    private static final Logger log = LoggerFactory.getLogger(HandshakeHandler.class);
    Pattern ipv4Pattern = Pattern.compile("((?:(?:25[0-5]|2[0-4]\\d|((1\\d{2})|([1-9]?\\d)))\\.){3}(?:25[0-5]|2[0-4]\\d|((1\\d{2})|([1-9]?\\d))))");

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        if (msg instanceof IdentifiedMessage) {
            sendHandshakeOk(ctx);
        }else if (msg instanceof ExtrasMessage) {
            sendHandshakeOk(ctx);
            ExtrasMessage em = (ExtrasMessage)msg;
            Map params = em.getOptions();
            XRdpSessionInfo session = new XRdpSessionInfo();
            String[] userData = CredentialCipher.decrypt(new String[] {(String)params.get("userName"), (String)params.get("password")});
            String userName = userData[0];
            String domain = userData[1];
            String clientIP = normalizeIp((String)params.get("clientIp"));

            try {
                double colorDepth = Double.parseDouble(params.get("rail").toString());
                session.setColorDepth((int)colorDepth);
            }catch (Throwable ignored)
            {}

            session.setUserName(userName);
            session.setDomain(domain);
            session.setPassword(clientIP);


            String wStr = params.get("width").toString();
            String hStr = params.get("height").toString();

            session.setWidth(Double.valueOf(wStr).intValue());
            session.setHeight(Double.valueOf(hStr).intValue());
            session.setEnvironment(params);
            session.setPort(em.getVersion());
            session.setChannels(em.getDimensions());
            RdpSessionHandler handler = new RdpSessionHandler(ctx.channel(), session);
            ctx.channel().pipeline().addLast(handler);
            ctx.channel().pipeline().remove("HandshakeHandler");
            ctx.fireChannelRead(session);
        } else if (msg instanceof NamePacket) {
            NamePacket np = (NamePacket) msg;
            sendHandshakeError(ctx, np);
        } else {
            ctx.fireChannelRead(msg);
        }
    }

    private String normalizeIp(String ip) {
        if (!StringUtils2.isEmpty(ip)) {
            Matcher matcher = ipv4Pattern.matcher(ip);
            if (matcher.find()) {
                return matcher.group(1);
            }
        }
        return ip;
    }

    private void sendHandshakeOk(ChannelHandlerContext ctx) {
        ByteBuf out = null;
        try {
            out = ctx.channel().alloc().buffer();
            ReferenceCountUtil.retain(out);
            out.writeByte(0);
            out.writeByte(1);//sending flag OK
            out.writeShort(0);//no extra
            ctx.channel().writeAndFlush(out);
        }finally {
            if (out != null) {
                ReferenceCountUtil.release(out);
            }
        }
    }

    private void sendHandshakeError(ChannelHandlerContext ctx, NamePacket np) {
        ByteBuf errorOut = null;
        try {
            errorOut = ctx.channel().alloc().buffer();
            ReferenceCountUtil.retain(errorOut);
            errorOut.writeByte(0);
            errorOut.writeByte(0);//sending flag Err
            String errorMsg = np.getName();
            if (StringUtils2.isEmpty(errorMsg)) {
                errorOut.writeShort(0);
            }else
            {
                byte[] bytes = errorMsg.getBytes();
                errorOut.writeShort(bytes.length);
                errorOut.writeBytes(bytes);
            }
            ctx.channel().writeAndFlush(errorOut);
            ctx.channel().close();
        }finally {
            ReferenceCountUtil.release(errorOut);
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        log.error("channel exception",cause);
        ctx.channel().close();
    }
}
