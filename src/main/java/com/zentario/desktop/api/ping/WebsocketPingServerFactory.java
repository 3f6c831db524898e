/*
 * Keeps a static map of websocket ping servers keyed by identify and runs one background scanner
 * that calls checkTimeout on each server every second while any remain. Pipe servers are started
 * explicitly on a port, and pipe websockets are served only by an already registered pipe server.
 * Single servers are created per call in createWebsocket. Every put into the map triggers
 * onServerAdded, which starts the scanner if none is running. The scanner exits once the map is
 * empty and restarts itself if a server was added meanwhile.
 */
package com.zentario.desktop.api.ping;

import com.zentario.desktop.api.handlers.DesktopHandlerFactory;
import com.zentario.desktop.api.ping.event.PingResultListener;
import com.zentario.desktop.api.ping.server.PipeWebsocketPingServer;
import com.zentario.desktop.api.ping.server.SingleWebsocketPingServer;
import com.zentario.desktop.api.ping.server.WebsocketPingServer;
import com.zentario.desktop.api.websocket.WebSocket;
import com.zentario.desktop.task.pool.TaskScheduler;
import com.zentario.desktop.util.StringUtils2;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebsocketPingServerFactory {
    private static final Logger log = LoggerFactory.getLogger(WebsocketPingServerFactory.class);

    // 每次添加服务后确保超时扫描线程已启动
    private static ConcurrentMap<String, WebsocketPingServer> servers = new ConcurrentHashMap<String, WebsocketPingServer>() {
        @Override
        public WebsocketPingServer put(@NotNull String key, @NotNull WebsocketPingServer server) {
            WebsocketPingServer result = super.put(key, server);
            // Runs after the insert, so a scanner started here sees servers.size() above zero and
            // does not exit at once.
            onServerAdded();
            return result;
        }
    };

    /**
     * 创建底层转发
     */
    public static WebsocketPingServer startPipeWebsocketPing(int pingPort, PingResultListener listener) {
        WebsocketPingServer server = new PipeWebsocketPingServer(pingPort);
        if (listener != null) {
            server.setListener(listener);
        }
        // Keyed by the server's own identify; a server with an identify already present replaces
        // the old entry.
        servers.put(server.getIdentify(), server);
        return server;
    }

    /**
     * @param params 参数格式: {'type': 'single', 'identify': ''}
     */
    public static WebSocket createWebsocket(Map<String, String> params) {
        // getHandler throws when no handler is registered. Without an STunnel connection the
        // method returns null.
        if (DesktopHandlerFactory.getHandler().isSTunnelConnected()) {
            String type = "single";
            // Any type other than exactly "pipe", including a missing one, falls back to single.
            if (StringUtils2.isEqual("pipe", params.get("type"))) {
                type = "pipe";
            }

            if (StringUtils2.isEqual("pipe", type)) {
                String identify = params.get("identify");
                // A missing identify, an unknown one, or one that belongs to a single server all
                // end in the error log and a null result.
                WebsocketPingServer found = identify == null ? null : servers.get(identify);
                if (!(found instanceof PipeWebsocketPingServer)) {
                    log.error("no pipe ping server for identify {}", identify);
                    return null;
                }
                PipeWebsocketPingServer pingProxy = (PipeWebsocketPingServer) found;
                return pingProxy.createWebsocket(params);
            } else {
                // Each single request gets its own server, registered so the scanner can time it
                // out.
                SingleWebsocketPingServer pingProxy = new SingleWebsocketPingServer();
                servers.put(pingProxy.getIdentify(), pingProxy);
                return pingProxy.createWebsocket(params);
            }
        }
        return null;
    }

    /**
     * Null is ignored. Removing servers by identify is what lets the scanner stop once the map is
     * empty.
     */
    public static void remove(WebsocketPingServer pingServer) {
        if (pingServer != null) {
            servers.remove(pingServer.getIdentify());
        }
    }

    private static AtomicBoolean isScanning = new AtomicBoolean(false);

    private static void onServerAdded() {
        // compareAndSet ensures at most one scanner is submitted at a time. If submission fails,
        // the flag is reset so a later put can try again.
        if (isScanning.compareAndSet(false, true)) {
            try {
                TaskScheduler.getInstance().execute("ping-timeout-scanner", new ScanTimeoutThread());
            } catch (Throwable e) {
                isScanning.set(false);
                log.error("start scan thread failed", e);
            }
        }
    }

    private static class ScanTimeoutThread implements Runnable {
        @Override
        public void run() {
            boolean completed = false;
            try {
                // ConcurrentHashMap iteration is weakly consistent, so servers added or removed
                // during a pass cause no exception.
                while (servers.size() > 0) {
                    for (Iterator iterator = servers.values().iterator(); iterator.hasNext(); ) {
                        WebsocketPingServer desktopPingServer = (WebsocketPingServer) iterator.next();
                        desktopPingServer.checkTimeout();
                    }
                    Thread.sleep(1000);
                }
                completed = true;
            } catch (Exception e) {
                log.error("scan time out error", e);
            } finally {
                isScanning.set(false);
                // Covers a server added after the loop saw an empty map but while the flag was
                // still true. That put could not start a scanner, so this one does.
                if (completed && !servers.isEmpty()) {
                    onServerAdded();
                }
            }
        }
    }
}
