/*
 * Creates websocket ping clients that all share one static Netty worker event loop group, built
 * when the class loads. Single clients take only an identify; pipe clients also take a URL.
 */
package com.zentario.desktop.api.ping;

import com.zentario.desktop.api.ping.client.PipeWebsocketPingClient;
import com.zentario.desktop.api.ping.client.SingleWebsocketPingClient;
import com.zentario.desktop.task.NamedThreadFactory;

import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;

public class WebsocketPingClientFactory {

    private static EventLoopGroup bossGroup = null;
    private static EventLoopGroup workGroup = null;

    static {
        // Capping at 4 and then taking the max with 4 always yields 4 threads. For example, 1 core
        // gives 2, which is raised to 4; 8 cores give 16, which is lowered to 4.
        int worker = Runtime.getRuntime().availableProcessors() * 2;
        if (worker > 4) {
            worker = 4;
        }
        worker = Math.max(worker, 4);

        bossGroup = new NioEventLoopGroup(1, new NamedThreadFactory("NioBossWebsocketPing"));
        workGroup = new NioEventLoopGroup(worker, new NamedThreadFactory("NioWorkerWebsocketPing"));
    }

    public static SingleWebsocketPingClient single(String identify) {
        SingleWebsocketPingClient client = new SingleWebsocketPingClient(identify);
        client.setWorkGroup(workGroup);
        return client;
    }

    public static PipeWebsocketPingClient pipe(String identify, String url) {
        // The constructor takes url first and identify second, the reverse of this method's
        // parameter order.
        PipeWebsocketPingClient client = new PipeWebsocketPingClient(url, identify);
        client.setWorkGroup(workGroup);
        return client;
    }

}
