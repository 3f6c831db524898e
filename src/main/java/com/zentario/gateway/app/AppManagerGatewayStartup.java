/*
 * Runs the app-manager gateway on a host: it connects out to a central server through a tunnel
 * client, serves a local HTTP/SOCKS tunnel server on appManagerPort, and keeps a rail tunnel alive
 * with a repeating heartbeat. doStart creates the shared RequestManager first, because both the
 * outbound client and the local server are built with it, then derives hostVersion, which the
 * register, ping and start packets all report. HTTP handlers register or unregister the host using
 * a signed id_token and a Windows login check, while loopback-only handlers relay rail launch
 * parameters, proxy PAC text and launch callbacks to the server. Connection setup and teardown
 * from registration changes are both queued under the same "ServerConnection" job key.
 */
package com.zentario.gateway.app;

import com.zentario.common.app.RailHostVersion;
import com.zentario.common.crypto.DesCipher;
import com.zentario.common.util.Dict;
import com.zentario.common.util.JsonUtil;
import com.zentario.common.util.RequestResult;
import com.zentario.common.util.StringUtil;
import com.zentario.gateway.app.system.AppManagerSystemInfo;
import com.zentario.gateway.app.system.AppSystemInfoProvider;
import com.zentario.gateway.app.util.AccessRateUtil;
import com.zentario.gateway.app.util.AppManagerUtil;
import com.zentario.gateway.lifecycle.AbstractGatewayStartup;
import com.zentario.gateway.system.SystemInfoProvider;
import com.zentario.job.DefaultJobService;
import com.zentario.gateway.app.tunnel.RServerInfo;
import com.zentario.gateway.app.tunnel.RailTunnelService;
import com.zentario.socksproxy.SocksConfig;
import com.zentario.stunnel.BackupAddress;
import com.zentario.stunnel.Endpoint;
import com.zentario.stunnel.EndpointAddress;
import com.zentario.stunnel.EndpointType;
import com.zentario.stunnel.STunnelUtil;
import com.zentario.stunnel.bind.Request;
import com.zentario.stunnel.bind.RequestContext;
import com.zentario.stunnel.bind.RequestManager;
import com.zentario.stunnel.client.ClientTunnelConfig;
import com.zentario.stunnel.client.STunnelClient;
import com.zentario.stunnel.client.STunnelClientBootstrap;
import com.zentario.stunnel.client.STunnelTimeoutEvent;
import com.zentario.stunnel.http.HttpHelper;
import com.zentario.stunnel.packet.Packet;
import com.zentario.stunnel.server.STunnelServer;
import com.zentario.stunnel.server.ServerTunnelConfig;
import com.zentario.stunnel.util.NettyUtil;
import com.google.common.collect.ImmutableMap;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jws;
import io.jsonwebtoken.Jwts;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpObject;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpResponseStatus;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class AppManagerGatewayStartup extends AbstractGatewayStartup {

    /**
     * Local tunnel server created in startHttpServer; doStop stops it and sets it back to null.
     */
    private STunnelServer server;
    /**
     * Outbound connection to the server; it stays null when checkAndConnectServer finds no
     * identifier or endpoints, and stopConnectionToServer nulls it again, which makes getEndpoint
     * return null and addSTunnelHandlingBean and sighHttpHeader throw.
     */
    private STunnelClientBootstrap client;

    private ServerTunnelConfig serverConfig;
    /**
     * Also returned by getAddress, getSTunnelClientConfig and getREPOConfig, so all of them return
     * null while the host is not connected.
     */
    private ClientTunnelConfig clientConfig;

    /**
     * Used both as the local server's listen port and as the rail tunnel's SOCKS5 port; Spring
     * injects appManager.port after construction, so the injected value replaces the 8327
     * initializer.
     */
    @Value("${appManager.port}")
    private int appManagerPort = 8327;

    @Autowired
    private AppSystemInfoProvider appSystemInfoProvider;

    /**
     * Created in doStart with this bean as its handler; the client and the local server share this
     * one instance.
     */
    private RequestManager requestManager;

    private final RailTunnelService railTunnelService = new RailTunnelService();

    /**
     * Normalized through RailHostVersion, then matched case-insensitively against version lists in
     * supportVersions.
     */
    private String hostVersion;

    @Override
    protected void doStart() throws Exception {
        // Must exist before checkAndConnectServer and startHttpServer, since both pass it into
        // their tunnels.
        this.requestManager = new RequestManager(this);
        this.requestManager.setExecutor(DefaultJobService.getInstance().getTimeScheduler());

        this.requestManager.setVersion(this.systemInfoProvider.getGatewayVersion());
        this.requestManager.setBuildTimestamp(this.systemInfoProvider.getGatewayBuildTime());
        // The cast needs the provider to return an AppManagerSystemInfo; any other type throws
        // ClassCastException and aborts the start.
        AppManagerSystemInfo sysInfo = (AppManagerSystemInfo) this.systemInfoProvider.getSystemInfo();
        this.hostVersion = RailHostVersion.fromVersion(sysInfo.getHostVersion()).getVersion();

        // Returns early without connecting when the host has no identifier or endpoints yet, so an
        // unregistered host still goes on to start its HTTP server and can receive /register.
        checkAndConnectServer();
        startHttpServer();

        railTunnelService.setTimeScheduler(DefaultJobService.getInstance().getTimeScheduler());
        railTunnelService.setSocks5Port(appManagerPort); // the SOCKS server on the HTTP port
        railTunnelService.start();
        scheduleRailTunnelHeartbeat();
    }

    /**
     * Each run reschedules itself after its check, so heartbeats repeat with a 30000 delay between
     * runs rather than at a fixed rate.
     */
    private void scheduleRailTunnelHeartbeat() {
        DefaultJobService.getInstance().getTimeScheduler().schedule("RailTunnelHeartbeat", () -> {
            railTunnelService.checkAndHeartbeatRTunnel();
            scheduleRailTunnelHeartbeat();
        }, 30000L);
    }

    @Override
    protected void onStarted(Dict pkt) {
        super.onStarted(pkt);
        String hostStatus = pkt.getAsString("hostStatus");
        if ("WAIT_CLIENT_REGISTER".equals(hostStatus)) { // 等待客户端注册
            try {
                String versionsStr = pkt.requireString("supportVersions");
                boolean supported = this.supportVersions(versionsStr);
                Packet response = this.getEndpoint().fire(EndpointAddress.SERVER,
                        Packet.createRequest("/am/rail/register",
                                ImmutableMap.of("supported", supported, "hostVersion", this.hostVersion)
                        ), 10000L);

                // The remote IP report is queued as soon as the reply arrives, before the reply's
                // success is checked, so it runs even when registration is refused.
                DefaultJobService.getInstance().getTimeScheduler().execute("reportRemoteIp", ()->{
                    reportRemoteIp();
                });

                // A refused reply is turned into an exception so it is logged by the same catch;
                // nothing escapes onStarted.
                if (!response.isSuccess()) {
                    throw new RuntimeException(response.getMsg());
                }

                this.log.info("注册成功");
            } catch (Exception e) {
                this.log.error("注册失败", e);
            }
        }

    }

    @Override
    protected void onStartFail(Packet pkt) {
        Dict dict = pkt.dict();
        String msg = dict.getAsString("msg");
        this.log.error("connect YunGuanJia fail :{}", msg);

        if (msg == null) {
            msg = JsonUtil.toJson(pkt.getPacket());
        }

        RuntimeException ex = new RuntimeException("start fail:" + msg);

        // An ordinary failure saves the error and throws to fail the start; when the server marks
        // the host deleted or forceStop, the local registration is wiped and the connection
        // stopped instead, with no exception, e.g. deleted=true leads to clearRegisterData only.
        if (!dict.getAsBoolean("deleted", false) && !dict.getAsBoolean("forceStop", false)) {

            SystemInfoProvider.saveError(msg);

            throw ex;
        } else {
            clearRegisterData();
        }
    }

    @Override
    public boolean isDirectlyConnectedToServer() {
        return true;
    }

    /**
     * Builds the client from the stored identifier and endpoint list, with the first backup
     * address as the current one, heartbeat interval 3, heartbeat timeout 10, reconnect interval
     * 5000 and 4 workers, accepting only Server targets.
     */
    private void checkAndConnectServer(){
        String identifier = appSystemInfoProvider.getHostIdentifier();
        List<String> endpoints = appSystemInfoProvider.getBackupEndpoints();
        if (StringUtil.isEmpty(identifier) || endpoints == null || endpoints.size() == 0) {
            log.error("identifier or endpoints not ready,abort connect server");
            return ;
        }

        clientConfig = new ClientTunnelConfig();
        clientConfig.setEndpointAddress(EndpointAddress.createAppManagerEndpointAddress(identifier));

        List<BackupAddress> backupAddresses = STunnelUtil.fromEndpoints(endpoints);
        BackupAddress address = backupAddresses.get(0);
        clientConfig.setBackupAddresses(backupAddresses);
        clientConfig.setCurrentBackupAddress(address);

        clientConfig.setContextPath("/proxy");
        clientConfig.setHeartbeat(true);
        clientConfig.setHeartbeatInterval(3);
        clientConfig.setHeartbeatTimeout(10);
        clientConfig.setReconnectInterval(5000);
        clientConfig.setWorkerCount(4);
        clientConfig.setSupportedTargetType(Arrays.asList(EndpointType.Server));

        client = new STunnelClientBootstrap(clientConfig, requestManager, this, null);
        // When the client becomes ready the gateway start is queued; fireStartGateway checks
        // started, so a repeated ready callback does not start the gateway twice.
        client.setReadyCallback( () -> fireStartGateway());
        client.start();
        // Blocks the caller for at most 3 seconds while the connection comes up.
        client.waitForReady(3, TimeUnit.SECONDS);
    }

    /**
     * Runs the start on the scheduler so the ready callback's thread is not blocked; any Throwable
     * from startGateway is logged, not rethrown.
     */
    public void fireStartGateway(){
        DefaultJobService.getInstance().getTimeScheduler().execute("startAppManager", new Runnable() {
            @Override
            public void run() {
                if (!started) {
                    try {
                        startGateway();
                    }catch (Throwable t){
                        log.error("error startAgent",t);
                    }
                }
            }
        });
    }

    @Override
    protected void doStartGateway() throws Exception {
        // Sends hostVersion along with the /appManagerStart request.
        super.doStartGateway("/appManagerStart", ImmutableMap.of("hostVersion", this.hostVersion));
    }

    @Override
    public String getGatewayType() {
        return "RailHost";
    }

    /**
     * clientConfig is cleared before the client stops, so getAddress returns null from this point;
     * reading the field into a local keeps the stop call on one reference, and a null client only
     * resets the fields.
     */
    private void stopConnectionToServer() {
        clientConfig = null;
        STunnelClientBootstrap client = this.client;
        if (client != null) {
            client.stop();
        }
        this.client = null;
    }

    /**
     * Listens on every interface at appManagerPort with heartbeats, no client auth filter, no
     * context path and a SOCKS config without authentication; a start failure is printed and
     * rethrown, which fails doStart.
     */
    private void startHttpServer() throws InterruptedException {
        serverConfig = new ServerTunnelConfig();
        serverConfig.setPort(appManagerPort);
        serverConfig.setHost("0.0.0.0");
        serverConfig.setHeartbeat(true);
        serverConfig.setClientAuthFilter(null);
        serverConfig.setContextPath(null);

        addHttpHandler(serverConfig);

        SocksConfig socksConfig = new SocksConfig();
        socksConfig.setAuthentication(null);

        server = new STunnelServer(serverConfig, socksConfig, requestManager);

        try {
            server.start();
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    public int getAppManagerPort() {
        return this.appManagerPort;
    }

    @Override
    protected void addHttpHandler(ServerTunnelConfig config) {
        super.addHttpHandler(config);

        config.addHttpHandler("/ping", true, (ctx, request) -> {
            Map ret = new HashMap();
            ret.put("pong", "app manager available");
            ret.put("version", this.hostVersion);
            HttpHelper.sendOk(ctx, JsonUtil.toJson(ret));
        });

        config.addHttpHandler("/register", true, (ctx, request) -> onRegisterRequest(ctx, request));
        config.addHttpHandler("/unregister", true, (ctx, request) -> onUnregisterRequest(ctx, request));
        config.addHttpHandler("/checkIdentify", true, (ctx, request) -> checkWindowsIdentify(ctx, request));

        // Remote App Open Request
        config.addHttpHandler("/startRail", true, (ctx, request) -> onRemoteAppRequest(ctx, request));
        config.addHttpHandler("/chromeProxyPac", true, (ctx, request) -> onProxyPacRequest(ctx, request));
        config.addHttpHandler("/railCallback", true, (ctx, request) -> onRailCallback(ctx, request));
    }

    /**
     * Steps: 403 when the host holds no identifier, then token check, then the identifier claim,
     * decrypted when it carries the "{des}" prefix, must equal the stored one ignoring case
     * (stored "HOST-1" matches claim "host-1") before registration is cleared.
     */
    private void onUnregisterRequest(ChannelHandlerContext ctx, HttpObject request) {
        String hostIdentifier = appSystemInfoProvider.getHostIdentifier();
        if (StringUtil.isEmpty(hostIdentifier)) {
            HttpHelper.sendError(ctx, HttpHelper.newStatus(403, "Not Registered"));
            return;
        }

        Claims claims = checkAndGetClaims(ctx, request);
        if (claims == null) {
            return;
        }

        log.info("Authenticated unregister request from {}", ctx.channel().remoteAddress());

        String identifier = (String) claims.get("identifier");

        if (StringUtil.isAnyNullOrEmpty(identifier)) {
            log.error("unregister app manager fail from {}:identifier is null", ctx.channel().remoteAddress());
            HttpHelper.sendError(ctx, HttpHelper.newStatus(400, "subject or endpoint is null"));
            return;
        }

        if (identifier.startsWith("{des}")) {
            try {
                identifier = DesCipher.decrypt(identifier.substring("{des}".length()));
            }catch(java.lang.Throwable t){
                log.error("decrypt identifier {} error", identifier, t);
                HttpHelper.sendError(ctx, HttpHelper.newStatus(400, "invalid identifier"));
                return;
            }
        }

        if (!hostIdentifier.equalsIgnoreCase(identifier)) {
            HttpHelper.sendError(ctx, HttpHelper.newStatus(400, "identifier not match"));
            return;
        }

        clearRegisterData();
        HttpHelper.sendOk(ctx, JsonUtil.toJson(new RequestResult().success()));
    }

    /**
     * Reached through the RequestManager for the /am/host/unregister tunnel request; it clears
     * registration without the id_token check the HTTP route does.
     */
    @Request("/am/host/unregister")
    public void unregister(RequestContext context) {
        clearRegisterData();
    }

    /**
     * The stored identifier and endpoints are cleared at once, while stopping the connection is
     * queued on the "ServerConnection" job key shared with the register path's connect step.
     */
    private void clearRegisterData() {
        appSystemInfoProvider.setHostIdentifierAndEndpoint(null, null);
        DefaultJobService.getInstance().getTimeScheduler().executeSequentially("ServerConnection", new Runnable() {
            @Override
            public void run() {
                log.info("stopConnectionToServer due to unregister");
                stopConnectionToServer();
            }
        });
    }

    /**
     * Accepts only GET, answering 405 and returning null otherwise; a parse error is logged and
     * yields an empty map, so callers see missing keys instead of null. A null return means no
     * handler should reply further; for a message that is not an HttpRequest, null comes back
     * without any reply.
     */
    private Map<String, String> checkAndGetParams(ChannelHandlerContext ctx, HttpObject msg) {
        HttpRequest request = null;

        if (msg instanceof HttpRequest) {
            request = (HttpRequest) msg;
            String path = request.uri();

            if (request.method() != HttpMethod.GET) {
                HttpHelper.sendError(ctx, HttpResponseStatus.METHOD_NOT_ALLOWED);
                return null;
            }

            Map<String, String> paramMap = null;
            try {
                paramMap = NettyUtil.parse(request);
            } catch (IOException e) {
                this.log.error("parse param of path {} error from {}", path, ctx.channel().remoteAddress(), e);
            }

            if (paramMap == null) {
                paramMap = Collections.emptyMap();
            }

            return paramMap;
        }
        return null;
    }

    /**
     * Returns null whenever a reply was already sent or none is due; otherwise the id_token's
     * signature is verified with DesCipher.getDefaultKey, and any parse, signature or expiry error
     * becomes a 403 carrying the exception message.
     */
    private Claims checkAndGetClaims(ChannelHandlerContext ctx, HttpObject request) {

        Map<String, String> paramMap = checkAndGetParams(ctx, request);
        if (paramMap == null) {
            return null;
        }
        String token = paramMap.get("id_token");

        try {
            if (StringUtil.isEmpty(token)) {
                HttpHelper.sendError(ctx, HttpHelper.newStatus(400, "invalid id_token"));
                return null;
            }

            Jws<Claims> jws = Jwts.parser().setSigningKey(DesCipher.getDefaultKey()).parseClaimsJws(token);

            Claims claims = jws.getBody();
            return claims;
        } catch (Exception e) {
            this.log.error("register app manager fail:parse jwt of from {}", ctx.channel().remoteAddress(), e);
            HttpHelper.sendError(ctx, HttpHelper.newStatus(403, "invalid id_token：" + e.getMessage()));
            return null;
        }
    }

    /**
     * Sends the failure as HTTP 200 with a failed RequestResult body, so clients of these routes
     * must read the JSON result, unlike routes that reply with an error status.
     */
    private void sendErrorUseJson(ChannelHandlerContext ctx, String msg) {
        RequestResult result = new RequestResult().fail(msg);
        HttpHelper.sendOk(ctx, JsonUtil.toJson(result));
    }

    private void checkWindowsIdentify(ChannelHandlerContext ctx, HttpObject request) {
        String ip = ctx.channel().remoteAddress().toString();
        if (ip != null && ip.indexOf(':') != -1) {
            ip = ip.substring(0, ip.indexOf(':'));
        }

        if (!AccessRateUtil.getInstance().checkRate(ip)) {
            sendErrorUseJson(ctx, "Too Many Errors!");
            return;
        }

        // A bad token and a wrong password both count as errors for this address, and only a
        // verified login calls onOK.
        Claims claims = checkAndGetClaims(ctx, request);
        if (claims == null) {
            AccessRateUtil.getInstance().onError(ip);
            return;
        }
        // The username claim wins; when it is empty the JVM's user.name property is used.
        String username = StringUtil.getFirstNotEmptyStr(new String[]{(String) claims.get("username"), System.getProperty("user.name")});
        String password = (String) claims.get("password");
        if (AppManagerUtil.checkWindowsIdentify(username, password)) {
            HttpHelper.sendOk(ctx, JsonUtil.toJson(new RequestResult()));
            AccessRateUtil.getInstance().onOK(ip);
            return;
        }
        AccessRateUtil.getInstance().onError(ip);
        sendErrorUseJson(ctx, "Access Denied!");
    }

    /**
     * An already registered host refuses unless the force claim's text is "true", so both a
     * boolean true and the string "true" force it. identifier, endpoints and supportVersions
     * claims are all required, the host version must be listed, and a non-empty windowsPassword
     * must pass the Windows login check before anything is stored.
     */
    private void onRegisterRequest(ChannelHandlerContext ctx, HttpObject request) {
        String hostIdentifier = appSystemInfoProvider.getHostIdentifier();

        Claims claims = checkAndGetClaims(ctx, request);
        if (claims == null) {
            return;
        }

        log.info("Authenticated register request from {}", ctx.channel().remoteAddress());
        if (StringUtil.notEmpty(hostIdentifier)) {
            Object forceObj = claims.get("force");
            boolean forceRegister = false;
            if (forceObj != null) {
                forceRegister = StringUtil.equals("true",forceObj.toString());
            }
            if (!forceRegister) {
                String msg = "Already Registered";
                this.sendErrorUseJson(ctx, msg);
                return;
            }
        }

        String identifier = (String) claims.get("identifier");
        String endpoints = (String) claims.get("endpoints");

        final String versionsStr = (String) claims.get("supportVersions");

        if (StringUtil.isAnyNullOrEmpty(identifier, endpoints, versionsStr)) {
            this.log.error("register app manager fail:identifier or endpoints or versions is null");
            sendErrorUseJson(ctx, "Subject or endpoint is null");
            return;
        }
        if (identifier.startsWith("{des}")) {
            try {
                identifier = DesCipher.decrypt(identifier.substring("{des}".length()));
            }catch(java.lang.Throwable t){
                log.error("decrypt identifier {} error", identifier, t);
                sendErrorUseJson(ctx, "invalid identifier");
                return;
            }
        }
        if (!this.supportVersions(versionsStr)) {
            this.sendErrorUseJson(ctx, "Host version (" + this.hostVersion + ") is not supported!");
            return;
        }

        final String windowsUsername = StringUtil.getFirstNotEmptyStr(new String[]{(String) claims.get("username"), System.getProperty("user.name")});

        final String windowsPassword = (String) claims.get("windowsPassword");
        if (!StringUtil.isEmpty(windowsPassword) && AppManagerUtil.checkWindowsIdentify(windowsUsername, windowsPassword)) {
            try {
                if (StringUtil.notEmpty(hostIdentifier)) {
                    // On a forced re-register the old data is cleared and the old connection
                    // stopped before the new data is saved, so the queued connect reads the new
                    // identifier; errors from the stop are swallowed.
                    appSystemInfoProvider.setHostIdentifierAndEndpoint(null, null);
                    log.info("stopConnectionToServer due to force register");
                    try {
                        stopConnectionToServer();
                    } catch (Throwable t) {

                    }
                }
                // endpoints is split on commas as-is, e.g. "a:1,b:2" gives two entries.
                appSystemInfoProvider.setHostIdentifierAndEndpoint(identifier, Arrays.asList(endpoints.split(",")));

                // The connect runs later on the "ServerConnection" job key, so the HTTP reply does
                // not wait for it.
                DefaultJobService.getInstance().getTimeScheduler().executeSequentially("ServerConnection",new Runnable() {
                    @Override
                    public void run() {
                        log.info("checkAndConnectServer on register request");
                        checkAndConnectServer();
                    }
                });

                RequestResult result = new RequestResult().success().of(
                        "hostVersion", hostVersion,
                        "windowsUsername", windowsUsername
                );
                HttpHelper.sendOk(ctx, JsonUtil.toJson(result));
            } catch (Throwable throwable) {
                log.error("register app manager fail from {}:", new Object[]{ctx.channel().remoteAddress(), throwable});
                sendErrorUseJson(ctx, String.valueOf(throwable.getMessage()));
            }
        } else {
            this.sendErrorUseJson(ctx, "Password Not Valid!");
        }
    }

    /**
     * True when any comma-separated entry equals hostVersion ignoring case, e.g. "1.0,2.0" with
     * hostVersion "2.0" gives true.
     */
    private boolean supportVersions(String versionsStr) {
        String[] versions = versionsStr.split(",");
        Optional supported = Arrays.stream(versions).filter((v) -> {
            return StringUtil.equalsIgnoreCase(v, this.hostVersion);
        }).findAny();
        return supported.isPresent();
    }

    /**
     * Loopback-only; a missing or non-numeric sessionId throws NumberFormatException before the
     * try and before any reply.
     */
    private void onRemoteAppRequest(ChannelHandlerContext ctx, HttpObject request) {
        if (!this.isLocalInvoke(ctx)) {
            HttpHelper.sendError(ctx, HttpResponseStatus.FORBIDDEN);
            return;
        }
        Map<String, String> paramMap = checkAndGetParams(ctx, request);
        if (paramMap != null) {
            int sessionId = Integer.parseInt(paramMap.get("sessionId"));
            String token = paramMap.get("token");

            try {
                Packet response = this.getEndpoint().fire(EndpointAddress.SERVER,
                        Packet.createRequest("/am/rail/loadParams",
                                ImmutableMap.of("sessionId", sessionId, "token", token)),
                        10000L);
                if (response.isSuccess()) {
                    Dict dict = response.dict();
                    // When the server names an rserverEndpoint, the rail tunnel is pointed at the
                    // current endpoint and given transitId, gatewayId and forwardPort (0 when
                    // absent) before its client starts.
                    if (dict.get("rserverEndpoint") != null) { // the session goes through the transit server
                        railTunnelService.setEndpoint(getEndpoint());
                        railTunnelService.setRServerInfo(new RServerInfo(dict.requireInteger("transitId"), dict.requireInteger("gatewayId"),
                                dict.requireString("rserverEndpoint"), dict.getAsInteger("forwardPort", 0)));
                        railTunnelService.startRTunnelClient(10);
                    }
                    // The server's "response" string is passed to the caller unchanged as the
                    // body.
                    String params = dict.requireString("response");
                    HttpHelper.sendOk(ctx, params);
                } else {
                    HttpHelper.sendError(ctx, HttpHelper.newStatus(500, response.getMsg()));
                }

            } catch (Exception e) {
                HttpHelper.sendError(ctx, HttpHelper.newStatus(500, e.getMessage()));
            }
        }
    }

    /**
     * Same checks as /startRail; the PAC text from /am/rail/loadChromePac is returned unchanged,
     * and server errors map to 500.
     */
    private void onProxyPacRequest(ChannelHandlerContext ctx, HttpObject request) {
        if (!this.isLocalInvoke(ctx)) {
            HttpHelper.sendError(ctx, HttpResponseStatus.FORBIDDEN);
            return;
        }
        Map<String, String> paramMap = checkAndGetParams(ctx, request);
        if (paramMap != null) {
            int sessionId = Integer.parseInt(paramMap.get("sessionId"));
            String token = paramMap.get("token");
            try {
                Packet response = this.getEndpoint().fire(EndpointAddress.SERVER,
                        Packet.createRequest("/am/rail/loadChromePac",
                                ImmutableMap.of("sessionId", sessionId, "token", token)),
                        10000L);
                if (response.isSuccess()) {
                    String proxyPac = response.dict().requireString("proxyPac");
                    HttpHelper.sendOk(ctx, proxyPac);
                } else {
                    HttpHelper.sendError(ctx, HttpHelper.newStatus(500, response.getMsg()));
                }
            } catch (Exception e) {
                HttpHelper.sendError(ctx, HttpHelper.newStatus(500, e.getMessage()));
            }
        }
    }

    /**
     * Every query parameter is forwarded to /am/rail/appLaunchCallback only when a token is
     * present and the fire result is unused; the caller gets the success JSON either way.
     */
    private void onRailCallback(ChannelHandlerContext ctx, HttpObject request) {
        if (!this.isLocalInvoke(ctx)) {
            HttpHelper.sendError(ctx, HttpResponseStatus.FORBIDDEN);
            return;
        }
        Map<String, String> paramMap = checkAndGetParams(ctx, request);
        if (paramMap != null) {
            // rejects requests without a numeric sessionId
            Integer.parseInt(paramMap.get("sessionId"));
            String token = paramMap.get("token");
            if (!StringUtil.isEmpty(token)) {
                getEndpoint().fire(EndpointAddress.SERVER,Packet.createRequest("/am/rail/appLaunchCallback",paramMap));
            }
            HttpHelper.sendOk(ctx, "{\"success\":true}");
        }
    }

    private void ensureLocalInvoke(ChannelHandlerContext ctx) {
        ctx.channel().remoteAddress();
    }

    private boolean isLocalInvoke(ChannelHandlerContext ctx) {
        SocketAddress address = ctx.channel().remoteAddress();
        if (!(address instanceof InetSocketAddress)) {
            return false;
        }
        InetSocketAddress inetAddress = (InetSocketAddress) address;
        return inetAddress.getAddress() != null && inetAddress.getAddress().isLoopbackAddress();
    }

    @Override
    protected void doStop() {
        try {
            railTunnelService.stop();
        } catch (Exception e) {
            log.error("stop rail tunnel error", e);
        }
        try {
            stopConnectionToServer();
        } catch (Exception e) {
            log.error("stop connection to server error", e);
        }
        try {
            STunnelServer server = this.server;
            if (server != null) {
                server.stop();
            }
            this.server = null;
        } catch (Exception e) {
            log.error("stop http server error", e);
        }
    }

    @Override
    public EndpointAddress getAddress() {
        return clientConfig != null ? clientConfig.getEndpointAddress() : null;
    }

    @Override
    public Endpoint getEndpoint() {
        return client != null ? client.getEndpoint() : null;
    }

    @Override
    public void addSTunnelHandlingBean(Object bean) throws Exception {
        if (client != null) {
            client.getRequestManager().addHandlingBean(bean);
        } else {
            throw new IllegalStateException("client not started");
        }
    }

    @Override
    public Map<String, String> sighHttpHeader() {
        STunnelClient sTunnelClient = client != null ? client.getSTunnelClient() : null;
        if (sTunnelClient != null) {
            Map<String, String> headers = sTunnelClient.sighHttpHeader();
            headers.putAll(getDefaultHeaders());
            return headers;
        } else {
            throw new IllegalStateException("stunnel client not started");
        }
    }

    @Override
    public ClientTunnelConfig getSTunnelClientConfig() {
        return clientConfig;
    }

    @Override
    public boolean isWorkingUninterrupted() {
        return false;
    }

    @Override
    public EndpointType getEndpointType() {
        return EndpointType.AppManager;
    }

    @Override
    public void onSTunnelFailed(STunnelTimeoutEvent timeoutEvent) {
        // do nothing
    }

    @Override
    public void onEndpointChanged() {
        this.clientConfig.setBackupAddresses(reloadBackupAddresses());
    }

    @Override
    public int getPhase(){
        return AppPhases.PHASE_APP_STARTUP;
    }

    @Override
    public ClientTunnelConfig getREPOConfig() {
        return clientConfig;
    }


}
