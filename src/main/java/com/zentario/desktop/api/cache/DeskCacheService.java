/*
 * Registry of live session caches. Environments are added, or looked up by host, protocol and
 * port. Caches are loaded for an environment and found by key or session id, with debug sessions
 * listed and closed apart from normal ones. It also reacts to session-hold and environment-check
 * triggers, and applies heartbeat results one at a time or in batches.
 */
package com.zentario.desktop.api.cache;

import com.zentario.desktop.impl.cache.ShellCache;
import com.zentario.desktop.api.constant.DeskProtocol;
import com.zentario.desktop.api.exception.ZentarioException;
import com.zentario.desktop.api.vo.HeartBeatResult;
import com.zentario.desktop.api.vo.TransEnvironment;

import java.util.List;

public interface DeskCacheService {

    void addDeskEnv(TransEnvironment env);

    void executeShell(TransEnvironment env) throws ZentarioException;

    TransEnvironment loadDeskEnv(String hostname, DeskProtocol protocol, int port);

    CloudCache loadCache(TransEnvironment env);
    CloudCache getCache(String key);

    CloudCache getCacheBySessionId(int sessionId);

    ShellCache getShellCache(String key);

    CloudCache getDebugCacheBySessionId(int sessionId);

    void removeCache(String key);

    int getSize();

    void onSessionHoldFire();

    void onEnvCheckFire();

    List<Integer> getSessions();
    List<Integer> getDebugSessions();

    void closeSessions(List<Integer> sessionIdList);
    void closeDebugSessions(List<Integer> sessionIdList);

    void handleHeartbeatResult(HeartBeatResult heartBeatResult);
    void handleHeartbeatResult(List<HeartBeatResult> heartBeatResults);
}
