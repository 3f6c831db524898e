/*
 * Authenticates a WebSocket tunnel channel from its first Packet, then handles tunnel control
 * packets on that channel. Progress is kept in channel attributes: AuthenticatedKey gates every
 * later packet, and SOURCE_ADDRESS holds the peer endpoint used in listener callbacks. The auth
 * packet's timestamp and HMAC are checked either inline or on a scheduler. On success the channel
 * is marked authenticated, the client listener is notified and a success AuthResponse is written.
 * Any failure writes a failing AuthResponse and closes the channel. After authentication,
 * SetSourceAddress and remote client connect/disconnect packets are handled here, and every other
 * packet is passed down the pipeline.
 */
package com.zentario.stunnel.server;

import com.zentario.common.util.HMACUtil;
import com.zentario.common.util.JsonUtil;
import com.zentario.common.util.RequestResult;
import com.zentario.job.DefaultJobService;
import com.zentario.stunnel.AuthenticationException;
import com.zentario.stunnel.EndpointAddress;
import com.zentario.stunnel.STunnelAuthException;
import com.zentario.stunnel.TunnelType;
import com.zentario.stunnel.auth.ClientAuthFilter;
import com.zentario.stunnel.auth.HMACService;
import com.zentario.stunnel.packet.Packet;
import com.zentario.stunnel.packet.PacketType;
import com.zentario.stunnel.util.Constants;
import com.zentario.stunnel.util.NettyUtil;

import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import java.net.SocketAddress;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerInternalHandler extends SimpleChannelInboundHandler<Packet>{
    
    public static final Logger log=LoggerFactory.getLogger(ServerInternalHandler.class);

    private HMACService hmacService;
    private ClientListener clientListener;
    private ClientAuthFilter clientAuthFilter;
    private EndpointAddress endpointAddress;

    private ServerTunnelConfig config;

    /**
     * Counts non-auth packets received before authentication; it is held per handler instance, and
     * the initializer creates one instance per channel.
     */
    private int errorPkgs = 0;

    /**
     * Only called from the public constructor, which also needs a non-null config to read the auth
     * filter and endpoint address.
     */
    private ServerInternalHandler(HMACService hmacService,ClientListener clientListener){
        this.hmacService=hmacService;
        this.clientListener=clientListener;
    }

    public ServerInternalHandler(HMACService hmacService,ClientListener clientListener,ServerTunnelConfig config){
        this(hmacService,clientListener);
        this.config=config;
        clientAuthFilter=config.getClientAuthFilter();
        endpointAddress=config.getEndpointAddress();
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void channelRead0(ChannelHandlerContext ctx, Packet packet) throws Exception {
        // null means no successful authentication yet; true is set once the timestamp and HMAC
        // check pass.
        Boolean authenticated=ctx.channel().attr(Constants.AuthenticatedKey).get();
        SocketAddress remoteAddress=ctx.channel().remoteAddress();

        if (authenticated==null){

            if(PacketType.Auth.equals(packet.getPacketType())){

                // The tunnel type is recorded before any check, so it stays set even when
                // authentication fails.
                ctx.channel().attr(Constants.KEY_TUNNEL_TYPE).set(TunnelType.Websocket);

                Map<String, Object> map=packet.getPacket();


                EndpointAddress source=packet.getSource();

                String identifier=source!=null?source.getIdentity():null;

                // The hmac entry is removed from the packet map, so the map passed to checkHmac
                // holds only the other fields.
                String hmac=(String)map.remove("hmac");
                if (hmac==null){
                    onAuthFail(ctx, packet, "client has no hmac", false);
                    return;
                }

                // The address filter runs before any HMAC work, so a rejected address never
                // reaches the scheduler.
                if (clientAuthFilter!=null && !clientAuthFilter.accept(remoteAddress)){
                    log.error("not accepted remote client {}",remoteAddress);
                    onAuthFail(ctx, packet, "address "+remoteAddress+" rejected", false);
                    return;
                }

                // Success needs both a fresh timestamp and a matching HMAC; if either fails, an
                // AuthenticationException is raised and handled by onAuthFail.
                Runnable r=()->{
                    try {
                        if (!HMACUtil.isFreshTimestamp(map.get("timestamp")) || !hmacService.checkHmac(hmac,source, map))
                            throw new AuthenticationException("auth fail");

                        // In async mode, packets that arrive before this line runs still see no
                        // flag and are counted as pre-auth packets.
                        ctx.channel().attr(Constants.AuthenticatedKey).set(true);
                        
                        ctx.channel().attr(Constants.ChannelSourceKey).set(source);

                        onConnected(source, ctx);

                        log.debug("remote client {} : {} check hmac ok" ,remoteAddress,identifier);

                        Packet response=packet.response(PacketType.AuthResponse, new RequestResult().success());
                        response.setSource(endpointAddress);
                        response.setTarget(source);

                        ctx.writeAndFlush(response);
                    } catch (Throwable e) {
                        // Plain auth failures are not logged here; any other error is logged
                        // together with the packet's contents.
                        if (!(e instanceof AuthenticationException)){
                            log.error("error check hmac of request:{},remote address :{},authJson:{}",e.getMessage(),remoteAddress,packet.dict());
                        }
                        boolean exit=false;
                        // Only an STunnelAuthException can ask the client to exit; other failures
                        // send exit=false unless onAuthFail forces it.
                        if (e instanceof STunnelAuthException){
                            exit=((STunnelAuthException)e).isExit();
                        }
                        onAuthFail(ctx,packet,e.getMessage(),exit);
                    }		
                };

                // With asyncAuth, the check runs on the shared time scheduler under a task name
                // built from the hmac, instead of on the channel's event loop.
                if (config.isAsyncAuth()) 
                    DefaultJobService.getInstance().getTimeScheduler().execute("CheckHmac-"+hmac, r);
                else
                    r.run();

            }else{
                log.error("the first packet of channel {} must be a authentication packet:{}",ctx.channel(),JsonUtil.convertAsMap(packet));
                errorPkgs++;
                // The first ten such packets are only logged; the eleventh closes the channel.
                if(errorPkgs>10){
                    log.error("too many packages from channel {} before authentication,close it",ctx.channel());
                    NettyUtil.closeChannel(ctx.channel(),true);
                }
            }

        }else if (authenticated){

            if (PacketType.SetSourceAddress.equals(packet.getPacketType())){
                EndpointAddress source=packet.getSource();
                if (source==null){
                    log.error("invalid SetSourceAddress request,source endpointAddress is null");
                    return;
                }


                EndpointAddress prevSource=ctx.channel().attr(Constants.SOURCE_ADDRESS).get();
                // Only the first source address takes effect. Authentication already stores
                // SOURCE_ADDRESS when its packet carried a source, so this branch serves clients
                // that authenticated without one.
                if (prevSource==null){
                    onConnected(source, ctx);
                    ctx.writeAndFlush(packet.response(PacketType.SetSourceAddressResponse, new RequestResult().success()));
                }else{
                    log.warn("tunnel source endpointAddress already set to {},ignore SetSourceAddress {}",prevSource,packet);
                }

            }else if (PacketType.ClientConnected.equals(packet.getPacketType())){
                // The clientAddress map becomes an EndpointAddress and is reported together with
                // this channel's source address; listeners that do not implement
                // RemoteClientListener ignore it.
                Map<String, Object> addressMap=(Map<String, Object>)packet.dict().get("clientAddress");
                EndpointAddress endpointAddress=EndpointAddress.createFromMap(addressMap);

                EndpointAddress sourceAddress=ctx.channel().attr(Constants.SOURCE_ADDRESS).get();
                if (clientListener instanceof RemoteClientListener){
                    if(!((RemoteClientListener)clientListener).onRemoteClientConnected(endpointAddress,sourceAddress,ctx.channel()))
                        ;
                }
                
            }else if (PacketType.ClientDisconnected.equals(packet.getPacketType())){
                Map<String, Object> addressMap=(Map<String, Object>)packet.dict().get("clientAddress");
                EndpointAddress endpointAddress=EndpointAddress.createFromMap(addressMap);

                EndpointAddress sourceAddress=ctx.channel().attr(Constants.SOURCE_ADDRESS).get();
                if (clientListener instanceof RemoteClientListener){//just notify remote client disconnected
                    ((RemoteClientListener)clientListener).onRemoteClientDisconnected(endpointAddress,sourceAddress,ctx.channel());
                }
            }
            else{
                // Any other packet type from an authenticated channel goes on to the next handler.
                ctx.fireChannelRead(packet);
            }

        }else{
            // Reached only when the attribute holds false rather than null or true.
            log.error("channel not authenticated,remote address :{}",remoteAddress);

            NettyUtil.closeChannel(ctx.channel(), true);
        }
    }


    /**
     * Stores the source if present, notifies the listener, and registers a close listener. On
     * close it reports the current SOURCE_ADDRESS, so an address set later via SetSourceAddress is
     * the one reported, falling back to the captured source. Errors are logged and not rethrown,
     * so the caller still writes its response.
     */
    private void onConnected(EndpointAddress source, ChannelHandlerContext ctx) {
        try{
            if (source!=null)
                ctx.channel().attr(Constants.SOURCE_ADDRESS).set(source);

            clientListener.onClientConnected(source,ctx.channel());

            ctx.channel().closeFuture().addListener(new ChannelFutureListener() {
                @Override
                public void operationComplete(ChannelFuture future) throws Exception {
                    EndpointAddress endpointAddress=future.channel().attr(Constants.SOURCE_ADDRESS).get();
                    if (endpointAddress==null)
                        endpointAddress=source;

                    clientListener.onClientDisconnected(endpointAddress,future.channel());
                }
            });
        }catch (Throwable e) {

            log.error("handle onConnected error for {}",source,e);
        }
    }

    private void onAuthFail(ChannelHandlerContext ctx, Packet packet, String msg,boolean exit) {
        try {
            // A failing AuthResponse is written only while the channel is active, and the channel
            // is closed once that write completes.
            if (ctx.channel().isActive()){
                log.debug("closing channel {} for {}",ctx.channel(),msg);

                // These two messages always force the exit flag to true, whatever the caller
                // passed.
                if ("不存在的网关".equals(msg)||"not exists".equals(msg))
                    exit=true;

                Packet response=packet.response(PacketType.AuthResponse, 
                        new RequestResult().fail(msg!=null?msg:"auth fail").of("exit", exit));
                response.setSource(endpointAddress);
                response.setTarget(packet.getSource());
                ctx.writeAndFlush(response).addListener(ChannelFutureListener.CLOSE);
            }


            // The listener is told of the disconnect even when the channel was already inactive,
            // using the stored source or else the packet's own source; any exception here is
            // swallowed.
            EndpointAddress sourceAddress=ctx.channel().attr(Constants.SOURCE_ADDRESS).get();
            if (sourceAddress==null)
                sourceAddress=packet.getSource();

            clientListener.onClientDisconnected(sourceAddress,ctx.channel());
        } catch (Throwable e) {
        }
    }
}
