package com.zentario.gateway.proxy;

import com.zentario.common.util.StringUtil;
import com.zentario.desktop.api.DesktopServiceFactory;
import com.zentario.desktop.api.RDPServer;
import com.zentario.desktop.api.handlers.DesktopHandlerFactory;
import com.zentario.desktop.api.util.MessageSource;
import com.zentario.desktop.api.vncd.VncServiceConfig;
import com.zentario.desktop.api.vncd.VncServiceStartUp;
import com.zentario.desktop.ftp.FtpServerService;
import com.zentario.desktop.ssh.SshJumpServer;
import com.zentario.desktop.task.pool.TaskScheduler;
import com.zentario.gateway.lifecycle.AbstractGatewayStartup;
import com.zentario.job.DefaultJobService;
import com.zentario.stunnel.BackupAddress;
import com.zentario.stunnel.Endpoint;
import com.zentario.stunnel.EndpointAddress;
import com.zentario.stunnel.EndpointType;
import com.zentario.stunnel.STunnelUtil;
import com.zentario.stunnel.bind.RequestManager;
import com.zentario.stunnel.client.ClientTunnelConfig;
import com.zentario.stunnel.client.STunnelClient;
import com.zentario.stunnel.client.STunnelClientBootstrap;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.support.StaticMessageSource;
import org.springframework.stereotype.Service;

/**
 * Start of the proxy: connects to the management server over STunnel as the identifier of
 * conf/endpoint.properties, announces itself with /proxyStart, registers the desktop handler that
 * asks the server, and serves the browsers' session WebSocket, the SSH jump host and the native
 * clients' listeners: the VNC server, the FTP proxy and the xrdp bridge.
 */
@Service
public class ProxyGatewayStartup extends AbstractGatewayStartup {

	@Value("${proxy.websocket.host:127.0.0.1}")
	private String websocketHost = "127.0.0.1";

	@Value("${proxy.websocket.port:8328}")
	private int websocketPort = 8328;

	@Value("${proxy.ssh.port:2222}")
	private int sshPort = 2222;

	@Value("${proxy.ssh.hostKey:conf/ssh_jump_hostkey}")
	private String sshHostKey = "conf/ssh_jump_hostkey";

	@Value("${proxy.record.dir:records}")
	private String recordDir = "records";

	@Value("${proxy.vnc.host:127.0.0.1}")
	private String vncHost = "127.0.0.1";

	@Value("${proxy.vnc.port:5900}")
	private int vncPort = 5900;

	@Value("${proxy.ftp.port:8021}")
	private int ftpPort = 8021;

	@Value("${proxy.ftp.sslPort:8121}")
	private int ftpSslPort = 8121;

	@Value("${proxy.ftp.passivePorts:7001-7099}")
	private String ftpPassivePorts = "7001-7099";

	@Value("${proxy.ftp.keystore:conf/ftpserver.jks}")
	private String ftpKeystore = "conf/ftpserver.jks";

	@Value("${proxy.ftp.keystorePassword:changeit}")
	private String ftpKeystorePassword = "changeit";

	@Value("${proxy.rdp.port:3390}")
	private int rdpPort = 3390;

	@Value("${proxy.rdp.certPath:#{null}}")
	private String rdpCertPath;

	@Value("${proxy.rdp.keyPath:#{null}}")
	private String rdpKeyPath;

	private STunnelClientBootstrap client;
	private ClientTunnelConfig clientConfig;
	private DesktopWebSocketServer webSocketServer;
	private SshJumpServer sshJumpServer;
	private VncServiceStartUp vncServer;
	private FtpServerService ftpServer;
	private RDPServer rdpServer;

	@Override
	protected void doStart() throws Exception {
		Properties desktop = new Properties();
		try (InputStream in = getClass().getResourceAsStream("/desktop.properties")) {
			desktop.load(in);
		}
		DesktopHandlerFactory.registerPropertyService(desktop, null);
		DesktopHandlerFactory.registerMessageSource(MessageSource.of(new StaticMessageSource()));
		DesktopHandlerFactory.registerHandler(new ProxyDesktopHandler(this::getEndpoint, new File(recordDir)));
		connectServer();
		webSocketServer = new DesktopWebSocketServer(websocketHost, websocketPort);
		sshJumpServer = new SshJumpServer(DesktopHandlerFactory.getHandler(), TaskScheduler.getJobPoolingService());
		sshJumpServer.setPort(sshPort);
		sshJumpServer.setHostKeyPath(Paths.get(System.getProperty("cloudGateway.home", "."), sshHostKey));
		try {
			sshJumpServer.start();
		} catch (Exception e) {
			log.error("SSH jump host not started on port " + sshPort, e);
		}
		startNativeListeners();
		scheduleSessionHeartbeat();
	}

	/**
	 * The VNC server, the FTP proxy (its FTPS keystore is made under the home on the first start)
	 * and the xrdp bridge; one that can't start is logged and the others still start.
	 */
	private void startNativeListeners() {
		VncServiceConfig vncConfig = new VncServiceConfig();
		vncConfig.setHost(vncHost);
		vncConfig.setPort(vncPort);
		vncServer = new VncServiceStartUp();
		vncServer.setConfig(vncConfig);
		try {
			vncServer.start();
		} catch (Exception e) {
			log.error("VNC server not started on " + vncHost + ":" + vncPort, e);
		}
		ftpServer = new FtpServerService();
		ftpServer.setPort(ftpPort);
		ftpServer.setPassivePorts(ftpPassivePorts);
		try {
			File keystore = Paths.get(System.getProperty("cloudGateway.home", "."), ftpKeystore).toFile();
			if (ftpSslPort > 0 && (keystore.exists() || makeKeystore(keystore))) {
				ftpServer.setSslPort(ftpSslPort);
				ftpServer.setKeystoreFile(keystore.getPath());
				ftpServer.setKeystorePassword(ftpKeystorePassword);
			}
			ftpServer.start();
		} catch (Exception e) {
			log.error("FTP proxy not started on port " + ftpPort + "/" + ftpSslPort, e);
		}
		rdpServer = RDPServer.create();
		rdpServer.setPort(rdpPort);
		rdpServer.setCertPath(rdpCertPath);
		rdpServer.setKeyPath(rdpKeyPath);
		try {
			rdpServer.start();
		} catch (Exception e) {
			log.error("xrdp bridge not started on port " + rdpPort, e);
		}
	}

	/** A self-signed key pair made with the JDK's keytool; false when it could not be made. */
	private boolean makeKeystore(File keystore) throws Exception {
		keystore.getParentFile().mkdirs();
		Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
				"-alias", "ftpserver", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=ftpserver",
				"-keystore", keystore.getPath(), "-storepass", ftpKeystorePassword, "-keypass", ftpKeystorePassword)
				.redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		if (p.waitFor() != 0) {
			log.error("FTPS keystore {} not made: {}", keystore, out);
			return false;
		}
		log.info("FTPS keystore {} made", keystore);
		return true;
	}

	/** Every 30 s the server hears of each live session, and its answer is handed on. */
	private void scheduleSessionHeartbeat() {
		DefaultJobService.getInstance().getTimeScheduler().schedule("SessionHeartbeat", () -> {
			for (int id : DesktopServiceFactory.getDeskCacheService().getSessions()) {
				DesktopHandlerFactory.getHandler().sessionHeartBeat(id);
			}
			scheduleSessionHeartbeat();
		}, 30000L);
	}

	@Override
	protected void doStop() throws Exception {
		if (webSocketServer != null) {
			webSocketServer.close();
		}
		if (sshJumpServer != null) {
			sshJumpServer.stop();
		}
		if (vncServer != null) {
			vncServer.stop();
		}
		if (ftpServer != null) {
			ftpServer.stop();
		}
		if (rdpServer != null) {
			rdpServer.stop();
		}
		if (client != null) {
			client.stop();
		}
	}

	private void connectServer() {
		ProxySystemInfoProvider info = (ProxySystemInfoProvider) systemInfoProvider;
		String identifier = info.getHostIdentifier();
		List<String> endpoints = info.getBackupEndpoints();
		if (StringUtil.isEmpty(identifier) || endpoints.isEmpty()) {
			log.error("identifier or endpoints not ready, abort connect server");
			return;
		}
		clientConfig = new ClientTunnelConfig();
		clientConfig.setEndpointAddress(EndpointAddress.create(EndpointType.AppManager, identifier));
		List<BackupAddress> backupAddresses = STunnelUtil.fromEndpoints(endpoints);
		clientConfig.setBackupAddresses(backupAddresses);
		clientConfig.setCurrentBackupAddress(backupAddresses.get(0));
		clientConfig.setContextPath("/proxy");
		clientConfig.setHeartbeat(true);
		clientConfig.setHeartbeatInterval(3);
		clientConfig.setHeartbeatTimeout(10);
		clientConfig.setReconnectInterval(5000);
		clientConfig.setWorkerCount(4);
		clientConfig.setSupportedTargetType(Arrays.asList(EndpointType.Server));

		RequestManager requestManager = new RequestManager(this);
		requestManager.setExecutor(DefaultJobService.getInstance().getTimeScheduler());
		client = new STunnelClientBootstrap(clientConfig, requestManager, this, null);
		client.setReadyCallback(() -> DefaultJobService.getInstance().getTimeScheduler().execute("startProxy", () -> {
			if (!started) {
				try {
					startGateway();
				} catch (Throwable t) {
					log.error("error start proxy", t);
				}
			}
		}));
		client.start();
		client.waitForReady(3, TimeUnit.SECONDS);
	}

	@Override
	protected void doStartGateway() throws Exception {
		doStartGateway("/proxyStart", Collections.singletonMap("websocketPort", webSocketServer == null ? websocketPort : webSocketServer.getPort()));
	}

	public DesktopWebSocketServer getWebSocketServer() {
		return webSocketServer;
	}

	@Override
	public boolean isDirectlyConnectedToServer() {
		return true;
	}

	@Override
	public String getGatewayType() {
		return "Proxy";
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
		if (client == null) {
			throw new IllegalStateException("client not started");
		}
		client.getRequestManager().addHandlingBean(bean);
	}

	@Override
	public Map<String, String> sighHttpHeader() {
		STunnelClient sTunnelClient = client != null ? client.getSTunnelClient() : null;
		if (sTunnelClient == null) {
			throw new IllegalStateException("stunnel client not started");
		}
		Map<String, String> headers = sTunnelClient.sighHttpHeader();
		headers.putAll(getDefaultHeaders());
		return headers;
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
	public void onEndpointChanged() {
		clientConfig.setBackupAddresses(reloadBackupAddresses());
	}

	@Override
	public ClientTunnelConfig getREPOConfig() {
		return clientConfig;
	}

	@Override
	public int getPhase() {
		return 0;
	}
}
