package com.zentario.stunnel;

import static org.junit.jupiter.api.Assertions.*;

import com.zentario.stunnel.bind.RequestManager;
import com.zentario.stunnel.client.ClientTunnelConfig;
import com.zentario.stunnel.client.STunnelClientBootstrap;
import com.zentario.stunnel.server.STunnelServer;

import io.netty.channel.Channel;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class STunnelFailoverTest {

	@Test
	void silentServerIsLeftForTheNextOneWhoseHeartbeatKeepsTheTunnel() throws Exception {
		int portA = TestNet.freePort(), portB = TestNet.freePort();
		// A does not answer heartbeats, B does
		STunnelServer a = STunnelTest.startServer(portA, new RequestManager(null), false);
		STunnelServer b = STunnelTest.startServer(portB, new RequestManager(null), true);
		ClientTunnelConfig config = STunnelTest.clientConfig(portA, portB);
		config.setEndpointAddress(STunnelTest.CLIENT);
		config.setHeartbeat(true);
		config.setHeartbeatInterval(1);
		config.setHeartbeatTimeout(1);
		STunnelClientBootstrap client = new STunnelClientBootstrap(config, new RequestManager(null));
		Semaphore ready = new Semaphore(0);
		client.setReadyCallback(ready::release);
		client.start();
		try {
			assertTrue(ready.tryAcquire(10, TimeUnit.SECONDS));
			assertEquals(portA, client.getServerSocketAddress().getPort());

			assertTrue(ready.tryAcquire(15, TimeUnit.SECONDS));
			assertEquals(portB, client.getServerSocketAddress().getPort());
			Channel channel = client.getChannel();
			Thread.sleep(3500);
			assertSame(channel, client.getChannel());
			assertTrue(channel.isActive());
		} finally {
			client.stop();
			a.stop();
			b.stop();
		}
	}
}
