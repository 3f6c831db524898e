package com.zentario.desktop.impl.cache;

import com.zentario.desktop.core.client.telnet.TelnetTerminalClient;
import com.zentario.desktop.core.client.RecordPlayerClient;
import com.zentario.desktop.core.client.vnc.EncodingClient;
import com.zentario.desktop.ssh.terminal.SshTerminalClient;
import com.zentario.desktop.api.cache.CloudCache;
import com.zentario.desktop.api.cache.DeskCacheService;
import com.zentario.desktop.api.client.Client;
import com.zentario.desktop.api.constant.DeskProtocol;
import com.zentario.desktop.api.constant.SessionHeartbeatStatus;
import com.zentario.desktop.api.exception.ZentarioException;
import com.zentario.desktop.api.vo.HeartBeatResult;
import com.zentario.desktop.api.vo.TransEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registry of the live sessions by key (the environment's session key) and session id, and of the
 * environments handed in ahead of a session (addDeskEnv) for the native listeners to find by
 * host, protocol and port.
 */
public class DeskCacheServiceImpl implements DeskCacheService {

    private static final Logger logger = LoggerFactory.getLogger(DeskCacheServiceImpl.class);

    private final Map<String, CloudCache> caches = new ConcurrentHashMap<>();
    private final Map<String, TransEnvironment> envs = new ConcurrentHashMap<>();

    private static String envKey(String host, DeskProtocol protocol, int port) {
        return host + "|" + protocol + "|" + port;
    }

    @Override
    public void addDeskEnv(TransEnvironment env) {
        envs.put(envKey(env.getHost(), env.getProtocol(), env.getPort()), env);
    }

    @Override
    public TransEnvironment loadDeskEnv(String hostname, DeskProtocol protocol, int port) {
        return envs.remove(envKey(hostname, protocol, port));
    }

    @Override
    public void executeShell(TransEnvironment env) throws ZentarioException {
        ShellCache cache = new ShellCache(env);
        caches.put(cache.getKey(), cache);
        cache.execute();
    }

    /**
     * The session of the environment's key, made and connected on first use. Null when the
     * target can't be reached; the reason has gone to the host with onSessionClosed.
     */
    @Override
    public CloudCache loadCache(TransEnvironment env) {
        String key = env.getSessionKey();
        CloudCache cache;
        synchronized (caches) {
            cache = caches.get(key);
            if (cache == null) {
                try {
                    if (env.getRecordInfo() != null) {
                        // playback of a recording: the player hands its commands to this cache
                        DesktopCache[] player = new DesktopCache[1];
                        player[0] = new DesktopCache(env, new RecordPlayerClient(env, cmd -> player[0].broadcastCommand(cmd)), CloudCache.CacheType.RECORD);
                        cache = player[0];
                    } else {
                        cache = new DesktopCache(env, createClient(env), env.isDebug() ? CloudCache.CacheType.DEBUG : CloudCache.CacheType.NORMAL);
                    }
                } catch (ZentarioException e) {
                    logger.error("session {}: {}", key, e.getMessage());
                    return null;
                }
                caches.put(key, cache);
            }
        }
        try {
            cache.init(env.getSessionId());
        } catch (ZentarioException e) {
            logger.info("session {} refused: {}", key, e.getMessage());
        }
        return cache;
    }

    private static Client createClient(TransEnvironment env) throws ZentarioException {
        switch (env.getProtocol()) {
            case VNC:
                return new EncodingClient(env);
            case SSH:
                return new SshTerminalClient(env, 80, 24);
            case TELNET:
                return new TelnetTerminalClient(env);
            case RDP:
                return new RdpClient(env);
            default:
                throw new ZentarioException("no client for " + env.getProtocol());
        }
    }

    @Override
    public CloudCache getCache(String key) {
        return caches.get(key);
    }

    @Override
    public CloudCache getCacheBySessionId(int sessionId) {
        for (CloudCache c : caches.values()) {
            if (c.getSessionId() == sessionId && !c.isDebugSession()) {
                return c;
            }
        }
        return null;
    }

    @Override
    public CloudCache getDebugCacheBySessionId(int sessionId) {
        for (CloudCache c : caches.values()) {
            if (c.getSessionId() == sessionId && c.isDebugSession()) {
                return c;
            }
        }
        return null;
    }

    @Override
    public ShellCache getShellCache(String key) {
        CloudCache c = caches.get(key);
        return c instanceof ShellCache ? (ShellCache) c : null;
    }

    @Override
    public void removeCache(String key) {
        caches.remove(key);
    }

    @Override
    public int getSize() {
        return caches.size();
    }

    @Override
    public void onSessionHoldFire() {
        for (CloudCache c : caches.values()) {
            if (!c.checkDeskHold()) {
                c.fireDeskHoldAction();
            }
        }
    }

    @Override
    public void onEnvCheckFire() {
        for (CloudCache c : caches.values()) {
            if (c.isStopped()) {
                caches.remove(c.getKey());
            }
        }
    }

    @Override
    public List<Integer> getSessions() {
        return sessionIds(false);
    }

    @Override
    public List<Integer> getDebugSessions() {
        return sessionIds(true);
    }

    private List<Integer> sessionIds(boolean debug) {
        List<Integer> ids = new ArrayList<>();
        for (CloudCache c : caches.values()) {
            if (c.isDebugSession() == debug) {
                ids.add(c.getSessionId());
            }
        }
        return ids;
    }

    @Override
    public void closeSessions(List<Integer> sessionIdList) {
        for (Integer id : sessionIdList) {
            CloudCache c = getCacheBySessionId(id);
            if (c != null) {
                c.setInitiativeClose(true);
                c.close();
            }
        }
    }

    @Override
    public void closeDebugSessions(List<Integer> sessionIdList) {
        for (Integer id : sessionIdList) {
            CloudCache c = getDebugCacheBySessionId(id);
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * The server's answer to a session's heartbeat: a session it has closed is closed here, and
     * the disk quotas it gives go to the session disk.
     */
    @Override
    public void handleHeartbeatResult(HeartBeatResult heartBeatResult) {
        logger.debug("heartbeat of session {}: status {}", heartBeatResult.getSessionId(), heartBeatResult.getStatus());
        CloudCache cache = getCacheBySessionId(heartBeatResult.getSessionId());
        if (cache == null) {
            return;
        }
        if ((heartBeatResult.getStatus() & SessionHeartbeatStatus.STATUS_CLOSED) != 0) {
            closeSessions(Collections.singletonList(heartBeatResult.getSessionId()));
        } else if (cache.getSessionDisk() != null && heartBeatResult.getDiskQuotaMap() != null) {
            cache.getSessionDisk().setDiskQuotaMap(heartBeatResult.getDiskQuotaMap());
        }
    }

    @Override
    public void handleHeartbeatResult(List<HeartBeatResult> heartBeatResults) {
        for (HeartBeatResult r : heartBeatResults) {
            handleHeartbeatResult(r);
        }
    }
}
