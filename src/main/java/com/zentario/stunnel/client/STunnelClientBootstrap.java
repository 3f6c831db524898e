/*
 * Keeps one tunnel client alive. start() launches a retry thread, and while no attempt is in
 * flight it spawns a one-shot thread that builds and starts a new STunnelClient with this object
 * as its connection listener. When a connection comes up, the bootstrap either marks itself ready
 * or first registers with the server to get an identity, then sets that identity as its source
 * address, then marks ready. On a disconnect it tears down the client without blocking and flags a
 * switch to the next backup address, which the next attempt performs. As EndpointRouter it sends
 * every target over the single current channel, and waitForReady() blocks on readyLock until
 * setReady() notifies.
 */
package com.zentario.stunnel.client;

import com.zentario.common.NamedThreadFactory;
import com.zentario.common.util.Dict;
import com.zentario.common.util.Tuple;
import com.zentario.common.util.Util;
import com.zentario.job.DefaultJobService;
import com.zentario.stunnel.BackupAddress;
import com.zentario.stunnel.Endpoint;
import com.zentario.stunnel.EndpointAddress;
import com.zentario.stunnel.EndpointCallback;
import com.zentario.stunnel.EndpointRouter;
import com.zentario.stunnel.EndpointType;
import com.zentario.stunnel.MultiplexSTunnelPacketListener;
import com.zentario.stunnel.RegisteredIdentity;
import com.zentario.stunnel.RegistrantProvider;
import com.zentario.stunnel.bind.RequestManager;
import com.zentario.stunnel.file.FileUploader;
import com.zentario.stunnel.handler.PacketListenerHandler;
import com.zentario.stunnel.packet.Packet;
import com.zentario.stunnel.packet.PacketType;

import io.netty.channel.Channel;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;

import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class STunnelClientBootstrap implements ClientConnectionListener, EndpointRouter, STunnelFailureEventListener {

    private static final Logger logger = LoggerFactory.getLogger(STunnelClientBootstrap.class);
    private ClientTunnelConfig tunnelConfig;
    private volatile STunnelClient tunnelClient;
    private volatile boolean tunnelEstablished = false;
    private volatile boolean registered = false;
    private long connectRetryInterval = 5000L;
    private volatile boolean running = false;
    /**
     * True from the moment an attempt is spawned until tearDownTunnel() clears it. Clearing it is
     * what makes the retry thread start another attempt.
     */
    private volatile boolean tunnelStarted = false;
    private volatile boolean ready = false;
    /**
     * Monitor guarding ready. Waiters in waitForReady() are woken by setReady().
     */
    private volatile Object readyLock = new Object();
    private STunnelClientThread sTunnelClientThread = null;
    private CheckConnectibleThread checkConnectibleThread = null;
    private ClientConnectionListener connectionListener;
    private RequestManager requestManager;
    private Set<EndpointType> targetTypes = new HashSet<>();
    private MultiplexSTunnelPacketListener packetListener;
    private TimeoutAwareEndpoint endpoint;
    private Runnable readyCallback = null;
    private EventLoopGroup workerEventLoop = null;
    /**
     * True when no group was supplied, so stop() shuts down only a group this object created.
     */
    private final boolean releaseWorkerGroup;
    private RepoChangedListener repoChangedListener;
    private volatile boolean needChangeRepo = false;
    
    private AtomicInteger reconnectCount = new AtomicInteger(0);

    public STunnelClientBootstrap(ClientTunnelConfig tunnelConfig,ClientConnectionListener connectionListener,EventLoopGroup workerEventLoop) {
        this(tunnelConfig,null,connectionListener,workerEventLoop);
    }

    public STunnelClientBootstrap(ClientTunnelConfig tunnelConfig, RequestManager requestManager) {
        this(tunnelConfig,requestManager,null,null);
    }

    public STunnelClientBootstrap(ClientTunnelConfig tunnelConfig, RequestManager requestManager,ClientConnectionListener connectionListener,EventLoopGroup workerEventLoop) {
        this.tunnelConfig = tunnelConfig;

        // At least one target type is required.
        targetTypes.addAll(tunnelConfig.getSupportedTargetType());
        if(targetTypes.size() == 0){
            throw new IllegalArgumentException("endpoint target types not set");
        }
        if(tunnelConfig.getEndpointAddress() != null && EndpointType.Server.equals(tunnelConfig.getEndpointAddress().getType())){
            throw new IllegalArgumentException("endpointAddress should not be Server");
        }
        if(tunnelConfig.getEndpointAddress() == null && tunnelConfig.getRegistrantProvider() == null){
            throw new IllegalArgumentException("RegistrantProvider must be set while endpointAddress is null");
        }

        this.requestManager = requestManager;
        this.connectionListener = connectionListener;
        // Without a RequestManager no packet listener exists, and dispatchConnectionEvent skips
        // wiring one into the pipeline.
        if (this.requestManager != null) {
            packetListener = new MultiplexSTunnelPacketListener(requestManager,this);
        }

        endpoint = new TimeoutAwareEndpoint(packetListener,this);
        this.workerEventLoop = workerEventLoop;
        this.releaseWorkerGroup = workerEventLoop == null;
    }

    /**
     * Must be called before anything connects. The worker group is created lazily with the
     * configured thread count.
     */
    public synchronized void start() {
        running = true;
        logger.info("starting stunnel ...");

        if(workerEventLoop == null){
            workerEventLoop = new NioEventLoopGroup(tunnelConfig.getWorkerCount(),new NamedThreadFactory("NioWorkerSTClient"));
        }
        checkConnectibleThread = new CheckConnectibleThread();
        checkConnectibleThread.start();
    }

    public synchronized void stop() {
        // Cleared before the interrupt so the retry loop exits instead of sleeping again.
        running = false;
        if (this.checkConnectibleThread != null) {
            // The field is cleared only when this call sends the interrupt.
            if (!this.checkConnectibleThread.isInterrupted()) {
                this.checkConnectibleThread.interrupt();
                this.checkConnectibleThread = null;
            }
        }

        if(workerEventLoop != null && releaseWorkerGroup){
            workerEventLoop.shutdownGracefully();
            workerEventLoop = null;
        }

        // Stops the current client synchronously.
        tearDownTunnel();
    }

    @Override
    public void onSTunnelFailed(STunnelTimeoutEvent event) {
        if (requestManager != null) {
            // Handled on the RequestManager's executor so the caller is not blocked. Without a
            // RequestManager the event is dropped.
            requestManager.getExecutor().execute("HandleSTunnelTimeout", () -> {
                handleStunnelTimeout(event);
            });
        }
    }

    private void handleStunnelTimeout(STunnelTimeoutEvent event) {
        // Forwarded only when the outer listener also implements STunnelFailureEventListener. Its
        // exceptions are logged and not rethrown.
        if (this.connectionListener instanceof STunnelFailureEventListener) {
            try {
                ((STunnelFailureEventListener) this.connectionListener).onSTunnelFailed(event);
            } catch (Throwable throwable) {
                logger.error("handle stunnel timeout error", throwable);
            }
        }
    }

    public boolean waitForReady() {
        // A timeout of 0 gives Object.wait(0), which waits until notified with no time limit.
        return waitForReady(0, TimeUnit.MILLISECONDS);
    }

    public void setReadyCallback(Runnable readyCallback) {
        this.readyCallback = readyCallback;
    }

    public void setRepoChangedListener(RepoChangedListener repoChangedListener) {
        this.repoChangedListener = repoChangedListener;
    }

    public boolean waitForReady(long timeout, TimeUnit unit) {

        // Fast path without the lock. The check is repeated inside the lock so a setReady()
        // between the two checks is not missed, because setReady() notifies under the same lock.
        if (isTunnelEstablished() && this.ready) {
            return true;
        }

        synchronized (readyLock) {
            if (isTunnelEstablished() && this.ready) {
                return true;
            }
            try {
                // Waits once with no loop. A notify, a spurious wakeup or the timeout all fall
                // through to the final check.
                readyLock.wait(unit.toMillis(timeout));
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }
            // Ready counts only while the tunnel is established.
            return isTunnelEstablished() && this.ready;
        }

    }
    
    private static final AtomicInteger CheckConnectibleThreadIds = new AtomicInteger(1);

    // 隧道未建立时定期重试连接
    private class CheckConnectibleThread extends Thread {

        private CheckConnectibleThread() {
            super("checkConnectibleThread-" + CheckConnectibleThreadIds.getAndIncrement());
        }

        @Override
        public void run() {
            while (running) {
                try {
                    // stunnel not started, keep trying to reconnect to server
                    if (!tunnelStarted) {
                        // Warns at count 12, 24, 36 and so on. With the default 5 s interval that
                        // is about once a minute while the server stays unreachable.
                        int count = reconnectCount.incrementAndGet();//计数
                        if(count > 5 && count % 12 == 0){
                            logger.warn("try reconnect STunnel {} times...", reconnectCount.get());
                        }
                        // setupTunnel() sets tunnelStarted before its thread runs, so the next
                        // iteration does not spawn a second attempt.
                        setupTunnel();
                    }
                } catch (Throwable e) {
                    logger.error("checkConnectibleThread error", e);
                }

                try {
                    Thread.yield();
                    // The larger of the two values wins. For example, a reconnectInterval of 3000
                    // gives 5000 ms, and 10000 gives 10000 ms.
                    long sleepInterval = Math.max(connectRetryInterval, tunnelConfig.getReconnectInterval());
                    // An interrupt from stop() is swallowed here, and the loop then ends because
                    // running is already false.
                    Thread.sleep(sleepInterval);
                } catch (Throwable ignored) {

                }
            }
        }
    }
    
    private static final AtomicInteger STunnelClientIds = new AtomicInteger(1);

    //负责连接服务器,一次性线程...
    private class STunnelClientThread extends Thread {

        public STunnelClientThread() {
            super("STunnelClient-" + STunnelClientIds.getAndIncrement());
        }

        @Override
        public void run() {
        	try {
				// Set by a disconnect event, so the reconnect goes to the next backup address.
				if (needChangeRepo) {
					changeRepo();
					needChangeRepo = false;
				}
                STunnelClient prevClient = tunnelClient;
                if(prevClient != null){
                    // The old client is closed and waited on before it is replaced.
                    prevClient.stop();
                }
                // Routes the new client's connection and close events back into
                // dispatchConnectionEvent.
                tunnelConfig.setClientConnectionListener(STunnelClientBootstrap.this);
                tunnelClient = new STunnelClient(tunnelConfig,workerEventLoop);
                // Blocks until connected, or throws on failure.
                tunnelClient.start();
            } catch (Throwable e) {
                // Clears tunnelStarted so the retry thread tries again next cycle. A backup
                // address switch is also made here.
                tearDownTunnel();
                final Throwable cause = Util.finalCause(e);
                // socket errors are logged without stack trace
                if(cause instanceof SocketException) {
                	logger.error("start stunnel client error. " + e);
                } else {
                	logger.error("start stunnel client error. ", e);
                }
                changeRepo();
                //NOTE: 重连放到外围去了
            }
        }
    }

    private void changeRepo() {
		needChangeRepo = false;
		// Returns the previous and the new backup address. The switch counts only when the new one
		// is non-null and differs, and only then is the listener told.
		Tuple<BackupAddress, BackupAddress> tuple = tunnelConfig.changeBackupAddress();
		BackupAddress prevRepo = tuple.getVal1(), newRepo = tuple.getVal2();
		if (newRepo != null && !newRepo.equals(prevRepo)) {
			logger.info("changeBackupAddress from {} to {}", prevRepo, newRepo);
			if (repoChangedListener != null) {
				repoChangedListener.repoChanged(prevRepo, newRepo);
			}
		} else {
			logger.warn("changeBackupAddress fail. still using {}", prevRepo);
		}
	}
    
    public void restartFailover() {
		// Switches the address and drops the current connection. The retry thread then reconnects
		// using the new address.
		changeRepo();
		tearDownTunnel();
    }
    
    public void disconnectCurrent() {
    	tearDownTunnel();//重连线程会自动重建
    }

    @Override
    public void dispatchConnectionEvent(ClientConnectionEvent evt) {
        if (!evt.isTunnelEstablished()) {
            // Uses the non-blocking close because this is reached from the client channel's close
            // listener.
            tearDownTunnelAsync();//SHOULD not block
        }
        if (evt.isTunnelEstablished() && packetListener != null) {
            // Installs the multiplex listener on the pipeline's PacketListenerHandler, which the
            // pipeline must contain once the tunnel is established.
            PacketListenerHandler handler =  getChannel().pipeline().get(PacketListenerHandler.class);
            handler.setPacketListener(packetListener);
        }
        // Updated before forwarding, so outer listeners see a matching isTunnelEstablished().
        this.tunnelEstablished = evt.isTunnelEstablished();
        if (connectionListener != null) {
            connectionListener.dispatchConnectionEvent(evt);
        }
        if (this.tunnelEstablished) {
        	reconnectCount.set(0);
            logger.info("connected to {} : {}", evt.getAddress()!=null?evt.getAddress():"server",evt.getChannel());
            // With no configured address, registration runs on the job scheduler's thread. Its
            // reply arrives later through a callback.
            if(tunnelConfig.getEndpointAddress() == null){
                Runnable registerJob = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            register();
                        } catch (Exception e) {
                            logger.error("register error", e);
                        }
                    }
                };
                DefaultJobService.getInstance().getTimeScheduler().execute("Register", registerJob);
            } else {
                setReady();
            }
        }else {
        	logger.error("disconnected to (or cannot connect to) remote : {}", evt.getRemoteAddress());
        	// Read by the next STunnelClientThread, which switches the backup address before
        	// connecting.
        	needChangeRepo = true;
        	//NOTE: 重连放到外围去了
        }
    }

    @Override
    public void dispatchAuthEvent(ClientAuthResultEvent evt) {
        if (this.connectionListener != null) {
            connectionListener.dispatchAuthEvent(evt);
        }
    }

    private void register(){
        RegistrantProvider registrantProvider = tunnelConfig.getRegistrantProvider();
        if(registrantProvider == null){
            throw new IllegalArgumentException("RegistrantProvider is not set");
        }

        // The payload comes from the RegistrantProvider. The server's reply is handled
        // asynchronously in handleRegisterResponse.
        Packet packet = new Packet(PacketType.Register,registrantProvider.provide());

        getEndpoint().fire(EndpointAddress.SERVER, packet, new EndpointCallback() {
            @Override
            public void onReply(Packet reply) {
                try {
                    handleRegisterResponse(reply);
                }catch (Throwable e){
                    logger.error("handle RegisterResponse error:{}",reply,e);
                }
            }
        });
    }

    private void handleRegisterResponse(Packet reply){
        Dict dict = reply.dict();
        // A missing "success" key counts as failure. A missing "infos" map becomes empty, and a
        // missing identity aborts without becoming ready.
        if(dict.getAsBoolean("success",false)){
            EndpointAddress address = EndpointAddress.createFromMap((Map<String, Object>) dict.get("address"));
            Map<String,Object> infos = (Map<String,Object>)dict.get("infos");
            if(infos == null){
            	infos = new HashMap<>();
            }
            if(address.getIdentity()==null){
            	logger.error("register fail,identity not set,address={},infos={}",address,Util.getMaskedMap(infos));
            	return;
            }
            
            RegisteredIdentity registeredIdentity = new RegisteredIdentity(address,infos);
            // Stored in the config so accept(), getEndpointAddress() and sighHttpHeader() use the
            // registered address from now on.
            tunnelConfig.setEndpointAddress(registeredIdentity.getAddress());
            tunnelConfig.getRegistrantProvider().onRegistered(registeredIdentity);
            logger.info("register success,address={},infos={}",address,Util.getMaskedMap(infos));
            // Asks the server to use the registered address as this connection's source address.
            getEndpoint().fire(EndpointAddress.SERVER, new Packet(
                    PacketType.SetSourceAddress, address, EndpointAddress.SERVER, null), new EndpointCallback() {
                @Override
                public void onReply(Packet reply) {
                    try {
                        handleSetSourceAddressResponse(registeredIdentity,reply);
                    } catch (Throwable e) {
                        logger.error("handle SetSourceAddressResponse error:{}", reply,e);
                    }
                }
            });

        } else {
            String msg = dict.getAsString("msg");
            logger.error("register fail:{}",msg);
            tunnelConfig.getRegistrantProvider().onRegisterFail(getChannel(),msg);
        }
    }

    private void handleSetSourceAddressResponse(RegisteredIdentity registeredIdentity,Packet reply){
        Dict dict = reply.dict();
        if(dict.getAsBoolean("success",false)){
            logger.info("set source address success");
            // Ready only after the server confirms. On failure ready stays false and
            // waitForReady() times out.
            setReady();
        } else {
            logger.error("set source address fail:{}",reply);
        }
    }

    private void setReady(){
        // The notify happens under the lock that waiters hold. The callback then runs outside the
        // lock on the thread that called setReady(), and its exceptions are logged.
        synchronized (readyLock) {
            this.ready = true;
            readyLock.notifyAll();
        }
        if (this.readyCallback != null) {
            try {
                this.readyCallback.run();
            } catch (Throwable throwable) {
                logger.error("readyCallback error", throwable);
            }
        }
    }

    private void setupTunnel() {
        tunnelStarted = true;
        sTunnelClientThread = new STunnelClientThread();
        sTunnelClientThread.start();
    }

    private void tearDownTunnel() {
        tearDownTunnel(false);
    }
    
    private void tearDownTunnelAsync() {
        tearDownTunnel(true);
    }

    private void tearDownTunnel(boolean async) {
        try {
            if (tunnelClient != null) {
            	// The field is nulled after stopping, so getChannel() returns null from then on.
            	if (async)tunnelClient.stopAsync(); else tunnelClient.stop();
                tunnelClient = null;
            }
        } catch (Exception e) {
            logger.error("stop rtunnel client error. ", e);
        }
        // Cleared even if stopping threw, so the retry thread always gets to start a fresh
        // attempt.
        this.tunnelEstablished = false;
        this.tunnelStarted = false;

    }

    public boolean isTunnelEstablished() {
        return this.tunnelEstablished;
    }

    public boolean isRegistered() {
        // Always false.
        return false;
    }

    public Channel getChannel(){
        // A local copy, so a concurrent teardown cannot null the field between the check and the
        // use.
        STunnelClient client = tunnelClient;
        if(client != null){
            return client.getChannel();
        }else{
            return null;
        }
    }

    public InetSocketAddress getServerSocketAddress() {
    	Channel channel = getChannel();
        if(channel != null){
            // Null while no client exists.
            return (InetSocketAddress)channel.remoteAddress();
        }
        return null;
    }

    public STunnelClient getSTunnelClient(){
        return tunnelClient;
    }

    public Endpoint getEndpoint(){
        return endpoint;
    }

    public RequestManager getRequestManager(){
        return requestManager;
    }

    @Override
    public boolean accept(EndpointAddress address){
        // Type Any matches any address. Otherwise the address must equal the configured one, so
        // before registration only Any matches.
        if(EndpointType.Any.equals(address.getType())){
            return true;
        }else{
            return address.equals(getEndpointAddress());
        }
    }

    @Override
    public boolean supportTarget(EndpointType targetType){
        return targetTypes.contains(targetType);
    }

    @Override
    public EndpointAddress getEndpointAddress() {
        return tunnelConfig.getEndpointAddress();
    }

    @Override
    public Channel getChannel(EndpointAddress target) {
        // Every target shares the single tunnel channel.
        return getChannel();
    }

    @Override
    public EndpointAddress getConnectedClientAddress4Remote(EndpointAddress remoteClientAddress){
        // Always null.
        return null;
    }
    
 	public FileUploader createFileUploader(){
    	// Returns null while no client exists.
    	STunnelClient client = this.tunnelClient;
    	if(client != null){
    		return client.createFileUploader();
    	} else {
    		return null;
    	}
    }
}
