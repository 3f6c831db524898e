/*
 * Runs a reverse tunnel client toward a relay server and keeps the local and remote status in
 * step. start only marks the service started, while stop also shuts the client down.
 * startRTunnelClient stops any old client, launches an RTunnelClientThread that builds a
 * ClientConfig from the relay info and agent properties, and waits for the first connection event.
 * Events are handled on the time scheduler, which updates the status and notifies the server.
 * Connected SOCKS clients are counted, and checkAndHeartbeatRTunnel either closes a tunnel idle
 * for two minutes or sends a heartbeat.
 */
package com.zentario.gateway.app.tunnel;

import com.cloubility.util.concurrent.RichTimeScheduler;
import com.zentario.common.model.agent.TunnelServiceStatus;
import com.zentario.common.util.StringUtil;
import com.zentario.common.util.Tuple;
import com.zentario.stunnel.Endpoint;
import com.zentario.stunnel.EndpointAddress;
import com.zentario.stunnel.packet.Packet;
import com.google.common.collect.ImmutableMap;
import com.soldazo.cloudsoft.agent.AgentProperties;
import com.soldazo.cloudsoft.agent.common.AgentResources;
import com.soldazo.cloudsoft.console.exception.AgentTunnelException;
import com.soldazo.rtunnel.client.ClientConfig;
import com.soldazo.rtunnel.client.RTunnelClientBootstrap;
import com.soldazo.rtunnel.client.RTunnelClientConnectionEvent;
import com.soldazo.rtunnel.client.RTunnelClientConnectionListener;
import com.soldazo.rtunnel.common.TunnelMode;
import com.soldazo.socks.ClientCounterHolder;
import com.soldazo.socks.SocksClientCounter;

import io.netty.channel.EventLoopGroup;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RailTunnelService implements SocksClientCounter, ClientCounterHolder {

    private final static Logger logger = LoggerFactory.getLogger(RailTunnelService.class);

    private Endpoint endpoint;

    private RichTimeScheduler timeScheduler;

    /**
     * Starts at status code 6, the same code stop uses with the stopped message.
     */
    private final TunnelServiceStatus serviceStatus = new TunnelServiceStatus(6, "");

    protected ClientConfig config;

    /**
     * Set by startService and cleared by stopService. start uses it to ignore a second call.
     */
    private volatile boolean serviceStarted = false;

    /**
     * Set only after the server accepts a tunnelOpen or tunnelClose notification, and cleared
     * whenever a client is stopped. isTunnelEstablished requires it as well as a live tunnel.
     */
    private volatile boolean tunnelStatusSynced = false;

    private volatile RServerInfo rServerInfo;
    /**
     * Identifies the current client thread. A thread that no longer matches it discards or stops
     * the client it built.
     */
    private volatile Thread rtunnelClientThread;
    private volatile RTunnelClientBootstrap rtunnelClient;
    /**
     * Guards rtunnelClient and rtunnelClientThread between stopRTunnelClient and the client
     * thread.
     */
    private final Object clientLock = new Object();
    /**
     * Read each time a client config is built, to choose tunneling over HTTP. It starts out true.
     */
    private AtomicBoolean httpTunneling = new AtomicBoolean(true);

    /** 关闭延时 **/
    private long CLOSE_TUNNEL_TIMEOUT = 1000l * 60 * 2;

    /**
     * The local TCP port given to each client config. It stays 0 until setSocks5Port is called.
     */
    private int socks5Port = 0;

    /**
     * Read once, when the class loads. When true, the client thread uses port 8324 whatever the
     * URL says.
     */
    private static boolean developMode = StringUtil.equals("true", System.getProperty("cloudGateway.developMode"));

    /**
     * Serializes starting, stopping and heartbeat checks. When both locks are held, this one is
     * taken before clientLock.
     */
    private Object startTunnelLock = new Object();

    private EventLoopGroup bossGroup = null;

    private EventLoopGroup wokerGroup = null;

    /**
     * The number of active SOCKS clients, and, on the next line, the time of the last change to
     * it; both feed the idle check.
     */
    private AtomicInteger clientCount = new AtomicInteger(0);
    private volatile long lastInactiveClientTime = System.currentTimeMillis();

    public synchronized void start() throws AgentTunnelException {
        if (serviceStarted) {
            logger.warn("Tunnel service is already started,ignore!");
            return;
        }
        init();
        startService();
    }

    public synchronized void stop() throws AgentTunnelException {
        logger.info("Tunnel shutdown normally, clean system resource.");
        // Unlike start, stop carries on after the warning and still passes through the stopping
        // and stopped statuses.
        if (!serviceStarted) {
            logger.warn("Tunnel service is already stoped,ignore!");
        }
        updateStatus(10, AgentResources.getString("tunnel.status.stopping"));
        stopService();
        updateStatus(6, AgentResources.getString("tunnel.status.stopped"));
    }

    public boolean isTunnelEstablished() {
        if (rtunnelClient != null && rtunnelClient instanceof RTunnelClientBootstrap) {
            RTunnelClientBootstrap clientBootstrap = rtunnelClient;
            // Requires both the bootstrap's own tunnel state and a successful server notification.
            return clientBootstrap.isTunnelEstablished() && tunnelStatusSynced;
        }
        return false;
    }

    private void init() throws AgentTunnelException {
        String info = AgentResources.getString("tunnel.status.starting");
        updateStatus(7, info);
        logger.info("Device tunnel service initializing ...");
        // Clears any config from an earlier run; the client thread later builds a fresh one.
        config = null;
    }

    /**
     * Only marks the service started and reports the connecting status; no tunnel is opened here.
     */
    private void startService() {
        serviceStarted = true;
        logger.info("Tunnel starting ...");
        updateStatus(8, AgentResources.getString("tunnel.status.connecting"));
        logger.info("RTunnel SocksServer started.");
    }

    private void stopService() {
        serviceStarted = false;
        logger.info("Tunnel stopping ...");
        // Stop rtunnel here
        synchronized (startTunnelLock) {
            stopRTunnelClient();
        }
        logger.info("Tunnel stopped.");
    }

    public RServerInfo getRServerInfo() {
        return rServerInfo;
    }

    public void setRServerInfo(RServerInfo rServerInfo) {
        this.rServerInfo = rServerInfo;
    }

    /**
     * 启动rtunnelClient， 并返回在超时等待时间是否成功建立socket通道
     */
    public Tuple<Boolean, Integer> startRTunnelClient(int timeout) {
        // Restarting the idle clock now keeps the next heartbeat check from closing a freshly
        // started tunnel because of an old timestamp.
        refreshLastCloseTime();
        synchronized (startTunnelLock) {
            int transitId = 0;
            // An established tunnel is reused, returning true with the current transit id, or 0
            // when no relay info is set.
            if (isTunnelEstablished()) {
                RServerInfo rServerInfo = this.rServerInfo;
                transitId = rServerInfo != null ? rServerInfo.transitId : 0;
                return new Tuple<Boolean, Integer>(true, transitId);
            }

            // setRServerInfo must have been called first; with a null rServerInfo this line throws
            // NullPointerException.
            transitId = this.rServerInfo.transitId;

            // Receives one Boolean per connection event; only the first one decides the result.
            final BlockingQueue<Boolean> result = new LinkedBlockingQueue<>();
            // Any previous client and thread are stopped first, so only one client thread is
            // current at a time.
            stopRTunnelClient();
            rtunnelClientThread = new RTunnelClientThread(rServerInfo, new RTunnelClientConnectionListener() {

                @Override
                public void dispatchRTunnelConnectionEvent(RTunnelClientConnectionEvent evt) {
                    result.offer(evt.isTunnelEstablished());
                }

            });
            rtunnelClientThread.start();
            try {
                // The timeout is in seconds; zero or less waits without limit. With 30, poll waits
                // up to 30 seconds and returns false with the transit id if no event arrives.
                if (timeout > 0) {
                    // 在result上等待，直到超时
                    Boolean ret = result.poll(timeout, TimeUnit.SECONDS);
                    if (ret != null) {
                        return new Tuple<Boolean, Integer>(ret, transitId);
                    } else {
                        logger.error("startRTunnelClient timeout after {} seconds.", timeout);
                        return new Tuple<Boolean, Integer>(false, transitId);
                    }
                } else {
                    return new Tuple<Boolean, Integer>(result.take(), transitId);
                }
            } catch (InterruptedException e) {
                // 打断，或者超时都返回false
                return new Tuple<Boolean, Integer>(false, transitId);
            }
        }
    }

    /**
     * 关闭控制通道
     */
    public void stopRTunnelClient() {
        synchronized (clientLock) {
            try {
                // The stopped client stays referenced in rtunnelClient, so isTunnelEstablished
                // then relies on the bootstrap's state and the cleared sync flag.
                if (rtunnelClient != null) {
                    rtunnelClient.stop();
                    logger.info("rtunnel stopped");

                    // 关闭rtunnel后需重新同步状态
                    tunnelStatusSynced = false;
                }
            } catch (Exception e) {
                logger.error("stop rtunnel client error. ", e);
            }

            // Interrupting the thread and clearing its reference lets a thread still inside run
            // see that it is no longer current and drop or stop its client. A thread that is
            // already interrupted keeps its reference.
            if (rtunnelClientThread != null && !rtunnelClientThread.isInterrupted()) {
                rtunnelClientThread.interrupt();
                rtunnelClientThread = null;
            }
        }
    }

    /**
     * 心跳检测
     *
     */
    public void checkAndHeartbeatRTunnel() {
        final SocksClientCounter counter = this;
        // Does nothing unless a tunnel is both established and synced.
        if (!isTunnelEstablished()) {
            return;
        }
        synchronized (startTunnelLock) {
            long closedTimeTillNowMs = System.currentTimeMillis() - counter.getLastInactiveClientTime();
            // Example: with no clients and a last change 150000 ms ago, which exceeds 120000 ms,
            // the tunnel closes. With one client connected, a heartbeat is sent however old the
            // time.
            if (counter.getConnectedClientCount() == 0 && closedTimeTillNowMs > CLOSE_TUNNEL_TIMEOUT) {
                logger.info("closing rtunnel client because of expired.");
                stopRTunnelClient();
            } else {
                try {
                    // The heartbeat carries the relay transit and gateway ids, and a send failure
                    // is only logged.
                    endpoint.fire(EndpointAddress.SERVER,
                            Packet.createRequest("/am/rail/tunnelHeartbeat",
                                    ImmutableMap.of("transitId", rServerInfo.transitId, "gatewayId", rServerInfo.gatewayId)));
                } catch (Exception e) {
                    logger.warn("tunnel send heartbeat failed", e);
                }
            }
        }

    }

    /**
     * Builds and starts one tunnel client on its own thread and acts as that client's connection
     * listener. Each event is handled locally first and then forwarded to the listener given for
     * this start.
     */
    private class RTunnelClientThread extends Thread implements RTunnelClientConnectionListener {

        private RServerInfo rServerInfo;

        private RTunnelClientConnectionListener clientConnectionListener;

        public RTunnelClientThread(RServerInfo rServerInfo, RTunnelClientConnectionListener clientConnectionListener) {
            super("RTunnelClientThread");
            this.rServerInfo = rServerInfo;
            this.clientConnectionListener = clientConnectionListener;
        }

        @Override
        public void run() {
            try {
                // Both properties are required; a missing one lands in the catch block, which
                // reports a failed connection.
                String rTcpHost = AgentProperties.getInstance().requireString("socksServer_bindAddress");
                String tunnelModeStr = AgentProperties.getInstance().requireString("tunnel_mode");

                URL url = new URL(rServerInfo.rserverEndpoint);
                boolean ssl = "https".equalsIgnoreCase(url.getProtocol());
                int port = url.getPort();
                if (developMode) {
                    port = 8324;
                } else if (port <= 0) {
                    port = ssl ? 443 : 80;
                }

                // Assigns the outer service's config field, replacing the one cleared by init.
                config = new ClientConfig();
                config.setCloseTunnelWaitTimeout(AgentProperties.getInstance().getAsInteger("closeTunnelWaitTimeout"));
                config.setRtunnelServerHost(url.getHost());
                config.setRtunnelServerPort(port);
                config.setSsl(ssl);
                config.setRtunnelServerEndpoint(rServerInfo.rserverEndpoint);
                config.setForwardPort(rServerInfo.forwardPort);
                config.setTcpHost(rTcpHost);
                config.setTcpPort(socks5Port);
                config.setOverHttp(httpTunneling.get());

                // The mode is set only for r or l, in any case; other values leave the config's
                // default mode.
                if ("r".equalsIgnoreCase(tunnelModeStr)) {
                    config.setMode(TunnelMode.R_MODE);
                } else if ("l".equalsIgnoreCase(tunnelModeStr)) {
                    config.setMode(TunnelMode.L_MODE);
                }

                config.setRTunnelConnectionListener(this);

                // Shares the injected event loop groups and passes the service as the SOCKS client
                // counter.
                RTunnelClientBootstrap client = new RTunnelClientBootstrap(config, bossGroup, wokerGroup, RailTunnelService.this);
                // Publishes the client only while this thread is still current; if a stop ran in
                // the meantime, the thread returns without starting it.
                synchronized (clientLock) {
                    if (rtunnelClientThread != this) {
                        return;
                    }
                    rtunnelClient = client;
                }
                client.start();
                // Checks again after start returns, and stops the client if this thread was
                // replaced while it was starting.
                synchronized (clientLock) {
                    if (rtunnelClientThread != this) {
                        client.stop();
                    }
                }
            } catch (Throwable e) {
                // Any failure, such as a bad URL or a missing property, is reported as a
                // not-established event, so a waiting startRTunnelClient gets false instead of
                // timing out.
                logger.error("start rtunnel client error. ", e);
                // notify connect client failed
                this.dispatchRTunnelConnectionEvent(new RTunnelClientConnectionEvent(false));
            }
        }

        @Override
        public void dispatchRTunnelConnectionEvent(final RTunnelClientConnectionEvent evt) {
            // Handling runs on the scheduler rather than the client's thread. The per-start
            // listener is called in finally, so the waiting queue gets the event even if status
            // handling throws.
            timeScheduler.execute("RTunnelEvent", new Runnable() {

                @Override
                public void run() {
                    try {
                        if (!evt.isTunnelEstablished()) {
                            // Code 50 means disconnected and code 9 means connected; each change
                            // is also reported to the server.
                            updateStatus(50, AgentResources.getString("tunnel.status.disconnected"));
                            updateTunnelStatusRemote(false);
                        } else {
                            updateStatus(9, AgentResources.getString("tunnel.status.connected"));
                            updateTunnelStatusRemote(true);
                        }
                    } catch (Throwable e) {
                        logger.error("dispatchRTunnelConnectionEvent error", e);
                    } finally {
                        if (clientConnectionListener != null) {
                            try {
                                clientConnectionListener.dispatchRTunnelConnectionEvent(evt);
                            } catch (Throwable t) {
                                logger.error("dispatchRTunnelConnectionEvent error", t);
                            }
                        }

                    }
                }

            });

        }

    }

    /**
     * 更新tunnel运行状态
     */
    private boolean updateStatus(int statusCode, String message) {
        // Only a change of code or message is applied and logged; the return value tells whether
        // anything changed.
        if (serviceStatus.getStatusCode() != statusCode || !StringUtils.equals(serviceStatus.getMessage(), message)) {
            logger.info("updateStatus: " + statusCode + ", " + message);
            serviceStatus.updateStatus(statusCode, message);
            return true;
        }
        return false;
    }

    /**
     * 更新远端rserver中的tunnel状态
     */
    private void updateTunnelStatusRemote(boolean opened) {
        String path = opened ? "/am/rail/tunnelOpen" : "/am/rail/tunnelClose";
        Map<String, Object> map = new HashMap<String, Object>();
        RServerInfo rServerInfo = getRServerInfo();
        // Without relay info nothing is sent, and tunnelStatusSynced keeps its value.
        if (rServerInfo == null) {
            return;
        }
        if (opened) {
            // On open, the forward port held by the running client's config replaces the stored
            // one before it is reported.
            rServerInfo.forwardPort = rtunnelClient.getConfig().getForwardPort();
        }
        map.put("proxySrvId", rServerInfo.transitId);
        // The port is sent as a string, while the transit id stays a number.
        map.put("proxyPort", String.valueOf(rServerInfo.forwardPort));
        try {
            // Waits up to 10000 ms for the reply. Success marks the tunnel synced, and a failure
            // reply only logs the server's msg.
            Packet packet = endpoint.fire(EndpointAddress.SERVER, Packet.createRequest(path, map), 10000l);
            if (packet.isSuccess()) {
                tunnelStatusSynced = true;
                logger.info("{} notification success.", opened ? "connect" : "disconnect");
            } else {
                logger.error("{} notification fail :{}", opened ? "connect" : "disconnect", packet.dict().getAsString("msg"));
            }
        } catch (Exception e) {
            // Status 110 records that the server could not be reached; the sync flag is left
            // unchanged.
            updateStatus(110, AgentResources.getString("common.message.connect.server.failed"));
            logger.info("{} notification fails: " + e.toString(), opened ? "connect" : "disconnect");
        }
    }

    /**
     * The endpoint, scheduler, event loop groups and SOCKS port are injected through these setters
     * and are used by heartbeats, event handling and client startup.
     */
    public void setEndpoint(Endpoint endpoint) {
        this.endpoint = endpoint;
    }

    public void setTimeScheduler(RichTimeScheduler timeScheduler) {
        this.timeScheduler = timeScheduler;
    }

    public void setBossGroup(EventLoopGroup bossGroup) {
        this.bossGroup = bossGroup;
    }

    public void setWokerGroup(EventLoopGroup wokerGroup) {
        this.wokerGroup = wokerGroup;
    }

    public void setSocks5Port(int socks5Port) {
        this.socks5Port = socks5Port;
    }

    @Override
    public int getConnectedClientCount() {
        return clientCount.get();
    }

    @Override
    public long getLastInactiveClientTime() {
        return lastInactiveClientTime;
    }

    /**
     * Zeroes the client count and restarts the idle clock.
     */
    public void resetCounter() {
        clientCount.set(0);
        refreshLastCloseTime();
    }

    public void refreshLastCloseTime() {
        lastInactiveClientTime = System.currentTimeMillis();
    }

    /**
     * Each client connect or disconnect adjusts the count and restarts the idle clock, so the
     * two-minute idle period counts from the last change.
     */
    public void onClientActive() {
        clientCount.incrementAndGet();
        refreshLastCloseTime();
    }

    public void onClientInactive() {
        clientCount.decrementAndGet();
        refreshLastCloseTime();
    }

}
