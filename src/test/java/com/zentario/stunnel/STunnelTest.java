package com.zentario.stunnel;

import static org.junit.jupiter.api.Assertions.*;

import com.zentario.common.util.RequestResult;
import com.zentario.stunnel.auth.HMACService;
import com.zentario.stunnel.auth.SimpleHMACServiceService;
import com.zentario.stunnel.bind.Request;
import com.zentario.stunnel.bind.RequestContext;
import com.zentario.stunnel.bind.RequestManager;
import com.zentario.stunnel.bind.SequentialType;
import com.zentario.stunnel.client.ClientAuthResultEvent;
import com.zentario.stunnel.client.ClientConnectionEvent;
import com.zentario.stunnel.client.ClientConnectionListener;
import com.zentario.stunnel.client.ClientTunnelConfig;
import com.zentario.stunnel.client.STunnelClientBootstrap;
import com.zentario.stunnel.client.STunnelClientInitializer;
import com.zentario.stunnel.packet.Packet;
import com.zentario.stunnel.server.STunnelServer;
import com.zentario.stunnel.server.ServerTunnelConfig;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;

import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class STunnelTest {
	static final EndpointAddress CLIENT = EndpointAddress.createAppManagerEndpointAddress("am-1");

	public static class ServerBean {
		final Map<String, AtomicInteger> active = new ConcurrentHashMap<>();
		final Map<String, Integer> maxActive = new ConcurrentHashMap<>();

		@Request("/t/inline")
		public Map<String, Object> inline(RequestContext ctx) {
			return new RequestResult().of("thread", Thread.currentThread().getName(), "x", ctx.dict().get("x"));
		}

		@Request(value = "/t/pooled", async = true)
		public void pooled(RequestContext ctx) throws Exception {
			busy("pooled");
		}

		@Request(value = "/t/ordered", async = true, sequentialType = SequentialType.PacketKey, sequentialKey = "k")
		public void ordered(RequestContext ctx) throws Exception {
			busy("ordered");
		}

		private void busy(String name) throws InterruptedException {
			AtomicInteger count = active.computeIfAbsent(name, n -> new AtomicInteger());
			maxActive.merge(name, count.incrementAndGet(), Math::max);
			Thread.sleep(100);
			count.decrementAndGet();
		}
	}

	public static class ClientBean {
		@Request(value = "/c/echo", sources = EndpointType.Server)
		public Map<String, Object> echo(RequestContext ctx) {
			return new RequestResult().of("echo", ctx.dict().get("text"), "from", ctx.connectedAddress().getType().name());
		}
	}

	static STunnelServer startServer(int port, RequestManager rm, boolean heartbeat) throws Exception {
		ServerTunnelConfig config = new ServerTunnelConfig();
		config.setHost("127.0.0.1");
		config.setPort(port);
		config.setContextPath("/tunnel");
		config.setHeartbeat(heartbeat);
		config.setHeartbeatInterval(1);
		config.setHeartbeatTimeout(2);
		config.setRegisterService(params -> new RegisteredIdentity(
				EndpointAddress.createAppManagerEndpointAddress((String) params.get("name")), new HashMap<>()));
		STunnelServer server = new STunnelServer(config, null, rm);
		server.start();
		return server;
	}

	static ClientTunnelConfig clientConfig(int... ports) {
		ClientTunnelConfig config = new ClientTunnelConfig();
		List<BackupAddress> list = new ArrayList<>();
		for (int port : ports)
			list.add(new BackupAddress("127.0.0.1", port, false));
		config.setBackupAddresses(list);
		config.setCurrentBackupAddress(list.get(0));
		config.setContextPath("/tunnel");
		config.setSupportedTargetType(Arrays.asList(EndpointType.Server));
		return config;
	}

	@Test
	void registersAndExchangesRequestsBothWays() throws Exception {
		ServerBean bean = new ServerBean();
		RequestManager serverRm = new RequestManager(null);
		serverRm.addHandlingBean(bean);
		int port = TestNet.freePort();
		STunnelServer server = startServer(port, serverRm, true);

		ClientTunnelConfig config = clientConfig(port);
		List<RegisteredIdentity> registered = new CopyOnWriteArrayList<>();
		config.setRegistrantProvider(new RegistrantProvider() {
			public Map<String, Object> provide() {
				return Collections.singletonMap("name", "am-1");
			}

			public void onRegistered(RegisteredIdentity identity) {
				registered.add(identity);
			}

			public void onRegisterFail(Channel channel, String msg) {
			}
		});
		RequestManager clientRm = new RequestManager(null);
		clientRm.addHandlingBean(new ClientBean());
		STunnelClientBootstrap client = new STunnelClientBootstrap(config, clientRm);
		CountDownLatch ready = new CountDownLatch(1);
		client.setReadyCallback(ready::countDown);
		client.start();
		try {
			assertTrue(ready.await(10, TimeUnit.SECONDS));
			assertEquals(CLIENT, registered.get(0).getAddress());
			Endpoint endpoint = client.getEndpoint();

			Packet reply = endpoint.fire(EndpointAddress.SERVER, Packet.createRequest("/t/inline", Collections.singletonMap("x", "y")), 5000);
			assertTrue(reply.isSuccess());
			assertEquals("y", reply.dict().get("x"));
			assertTrue(reply.dict().getAsString("thread").startsWith("NioWorkerSTServer"), reply.dict().getAsString("thread"));

			List<CompletableFuture<Packet>> replies = new ArrayList<>();
			for (int i = 0; i < 8; i++) {
				CompletableFuture<Packet> f = new CompletableFuture<>();
				endpoint.fire(EndpointAddress.SERVER, Packet.createRequest(i % 2 == 0 ? "/t/pooled" : "/t/ordered",
						Collections.singletonMap("k", "same")), f::complete);
				replies.add(f);
			}
			for (CompletableFuture<Packet> f : replies)
				assertTrue(f.get(5, TimeUnit.SECONDS).isSuccess());
			assertTrue(bean.maxActive.get("pooled") > 1, "pooled requests run side by side");
			assertEquals(1, bean.maxActive.get("ordered"), "requests of one key run one after another");

			Packet unknown = endpoint.fire(EndpointAddress.SERVER, Packet.createRequest("/t/none", null), 5000);
			assertFalse(unknown.isSuccess());

			Packet echo = server.getEndpoint().fire(CLIENT, Packet.createRequest("/c/echo", Collections.singletonMap("text", "hi")), 5000);
			assertTrue(echo.isSuccess(), echo.toString());
			assertEquals("hi", echo.dict().get("echo"));
			assertEquals("Server", echo.dict().get("from"));
		} finally {
			client.stop();
			server.stop();
		}
	}

	@Test
	void wrongSignatureIsRefused() throws Exception {
		int port = TestNet.freePort();
		STunnelServer server = startServer(port, new RequestManager(null), true);
		NioEventLoopGroup group = new NioEventLoopGroup(1);
		try {
			ClientTunnelConfig config = clientConfig(port);
			config.setEndpointAddress(CLIENT);
			assertRefused(config, group, port, new SimpleHMACServiceService() {
				@Override
				public String generateHmac(String clientInfo, Map<String, Object> params) {
					return super.generateHmac(clientInfo + "x", params);
				}
			});

			// a signature over a timestamp an hour old is refused too
			assertRefused(config, group, port, new SimpleHMACServiceService() {
				@Override
				public String generateHmac(String clientInfo, Map<String, Object> params) {
					params.put("timestamp", String.valueOf(System.currentTimeMillis() - 3600_000L));
					return super.generateHmac(clientInfo, params);
				}
			});
		} finally {
			group.shutdownGracefully();
			server.stop();
		}
	}

	private static void assertRefused(ClientTunnelConfig config, NioEventLoopGroup group, int port, HMACService hmac) throws Exception {
		CompletableFuture<ClientAuthResultEvent> auth = new CompletableFuture<>();
		config.setClientConnectionListener(new ClientConnectionListener() {
			public void dispatchConnectionEvent(ClientConnectionEvent event) {
			}

			public void dispatchAuthEvent(ClientAuthResultEvent event) {
				auth.complete(event);
			}
		});
		Channel ch = new Bootstrap().group(group).channel(NioSocketChannel.class)
				.handler(new STunnelClientInitializer(config, null, hmac)).connect("127.0.0.1", port).sync().channel();
		assertFalse(auth.get(5, TimeUnit.SECONDS).isSuccess());
		assertTrue(ch.closeFuture().await(5, TimeUnit.SECONDS));
	}
}
