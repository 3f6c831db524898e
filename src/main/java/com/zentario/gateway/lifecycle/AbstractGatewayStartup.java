package com.zentario.gateway.lifecycle;

import com.zentario.common.bean.BeanProvider;
import com.zentario.common.util.Dict;
import com.zentario.gateway.AbstractGatewayPhrased;
import com.zentario.gateway.system.EndpointSupportSystemInfoProvider;
import com.zentario.gateway.system.SystemInfoProvider;
import com.zentario.stunnel.BackupAddress;
import com.zentario.stunnel.Endpoint;
import com.zentario.stunnel.EndpointAddress;
import com.zentario.stunnel.EndpointType;
import com.zentario.stunnel.STunnelUtil;
import com.zentario.stunnel.bind.Request;
import com.zentario.stunnel.client.ClientAuthResultEvent;
import com.zentario.stunnel.client.ClientConnectionEvent;
import com.zentario.stunnel.client.ClientConnectionListener;
import com.zentario.stunnel.client.ClientTunnelConfig;
import com.zentario.stunnel.client.STunnelFailureEventListener;
import com.zentario.stunnel.client.STunnelTimeoutEvent;
import com.zentario.stunnel.packet.Packet;
import com.zentario.stunnel.server.ServerTunnelConfig;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationContext;

/**
 * Start of a gateway: it connects to the management server over STunnel, announces itself with a
 * start request, and handles the server's requests through the beans annotated with @Request.
 */
public abstract class AbstractGatewayStartup extends AbstractGatewayPhrased
		implements GatewayContext, BeanProvider, ClientConnectionListener, STunnelFailureEventListener {

	@Autowired
	protected SystemInfoProvider systemInfoProvider;

	@Autowired
	private ApplicationContext applicationContext;

	@Value("${gateway.saas:false}")
	private boolean saas;

	protected volatile boolean started = false;

	public abstract boolean isDirectlyConnectedToServer();

	public abstract String getGatewayType();

	public abstract EndpointAddress getAddress();

	public abstract Endpoint getEndpoint();

	public abstract void addSTunnelHandlingBean(Object bean) throws Exception;

	/**
	 * Signed headers, so the server's HTTP handlers accept the request.
	 */
	public abstract Map<String, String> sighHttpHeader();

	public abstract ClientTunnelConfig getSTunnelClientConfig();

	public abstract boolean isWorkingUninterrupted();

	public abstract EndpointType getEndpointType();

	public abstract void onEndpointChanged();

	public abstract ClientTunnelConfig getREPOConfig();

	@Override
	public boolean isSaas() {
		return saas;
	}

	@Override
	public Map<String, String> getDefaultHeaders() {
		Map<String, String> headers = new HashMap<>();
		headers.put("User-Agent", "cloudGateway/" + getGatewayType() + "/" + systemInfoProvider.getGatewayVersion());
		return headers;
	}

	/**
	 * The beans whose @Request methods serve the server's requests: this startup and the beans
	 * annotated with @Request.
	 */
	@Override
	public Collection<Object> listBeans() {
		List<Object> beans = new ArrayList<>();
		beans.add(this);
		for (Object bean : applicationContext.getBeansWithAnnotation(Request.class).values()) {
			if (bean != this) {
				beans.add(bean);
			}
		}
		return beans;
	}

	protected void startGateway() throws Exception {
		doStartGateway();
	}

	protected abstract void doStartGateway() throws Exception;

	/**
	 * Sends the start request to the server. A success marks the gateway started.
	 */
	protected void doStartGateway(String path, Map<String, ?> params) throws Exception {
		Map<String, Object> request = new HashMap<>(params);
		request.put("gatewayType", getGatewayType());
		request.put("version", systemInfoProvider.getGatewayVersion());
		log.info("starting gateway {} with {}", getGatewayType(), path);
		Packet response = getEndpoint().fire(EndpointAddress.SERVER, Packet.createRequest(path, request), 10000L);
		if (response.isSuccess()) {
			started = true;
			onStarted(response.dict());
		} else {
			onStartFail(response);
		}
	}

	protected void onStarted(Dict pkt) {
		log.info("gateway {} started", getGatewayType());
	}

	protected void onStartFail(Packet pkt) {
		throw new RuntimeException("start fail:" + pkt.getMsg());
	}

	protected void addHttpHandler(ServerTunnelConfig config) {
	}

	protected List<BackupAddress> reloadBackupAddresses() {
		List<String> endpoints = ((EndpointSupportSystemInfoProvider) systemInfoProvider).getBackupEndpoints();
		return STunnelUtil.fromEndpoints(endpoints);
	}

	/**
	 * Asks the server's /reportRemoteIp which address this gateway connects from; the server keeps
	 * it for the gateway's identifier.
	 */
	protected void reportRemoteIp() {
		ClientTunnelConfig config = getSTunnelClientConfig();
		if (config == null) {
			return;
		}
		HttpURLConnection conn = null;
		try {
			URL url = new URL((config.isSsl() ? "https" : "http") + "://" + config.getHost() + ":" + config.getPort()
					+ "/reportRemoteIp");
			conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			for (Map.Entry<String, String> header : sighHttpHeader().entrySet()) {
				conn.setRequestProperty(header.getKey(), header.getValue());
			}
			try (InputStream in = conn.getInputStream()) {
				log.info("remote ip reported : {}", new String(in.readAllBytes()).trim());
			}
		} catch (Exception e) {
			log.error("report remote ip fail : {}", e.toString());
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	@Override
	public void dispatchConnectionEvent(ClientConnectionEvent evt) {
		if (!evt.isTunnelEstablished()) {
			// announce again once the tunnel is back
			started = false;
		}
	}

	@Override
	public void dispatchAuthEvent(ClientAuthResultEvent evt) {
		if (!evt.isSuccess()) {
			log.error("stunnel auth fail : {}", evt.getMsg());
		}
	}

	@Override
	public void onSTunnelFailed(STunnelTimeoutEvent timeoutEvent) {
	}
}
