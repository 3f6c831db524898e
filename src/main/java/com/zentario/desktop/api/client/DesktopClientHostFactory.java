/*
 * Keeps a static registry of live desktop client hosts keyed by their client host index. create
 * builds a DefaultDesktopClientHost and registers it, close removes it and stamps the close time,
 * and findBySessionId scans the registered hosts. The map is a ConcurrentHashMap, so these calls
 * may come from several threads.
 */
package com.zentario.desktop.api.client;

import com.zentario.desktop.disk.DefaultDesktopClientHost;
import com.zentario.desktop.api.exception.DelegateException;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DesktopClientHostFactory {
	private static final Logger log = LoggerFactory.getLogger(DesktopClientHostFactory.class);

	/**
	 * Holds one host per index; a second host with the same index replaces the first.
	 */
	private static Map<Integer, DesktopClientHost> instanceMap = new ConcurrentHashMap<Integer, DesktopClientHost>();
	/**
	 * Starts at class load time, so before any close, getLastCloseTimeNano returns that load time;
	 * System.nanoTime values only mean something as differences.
	 */
	private static long lastCloseTimeNano = System.nanoTime();

	/**
	 * <p>
	 * 创建方法
	 * </P>
	 **/
	public static final DesktopClientHost create(DesktopClientChannel channel, InetAddress remoteAddr,
			int localPort) throws DelegateException {
		DesktopClientHost instance = new DefaultDesktopClientHost(channel, remoteAddr, localPort);
		instanceMap.put(instance.getClientHostIndex(), instance);
		log.info("new desktop delegate request come. clientIndex={}, remoteAddress={}, port=" + localPort,
				instance.getClientHostIndex(), remoteAddr);
		return instance;
	}

	/**
	 * <p>
	 * 移除一个delegate的引用
	 * </P>
	 * 
	 * @param delegate
	 **/
	public static final void close(DesktopClientHost delegate) {
		if (delegate != null) {
			int index = delegate.getClientHostIndex();
			DesktopClientHost inst = instanceMap.get(index);
			if (inst != null) {
				// Locks on the host and checks containsKey again, so when two threads close the
				// same host only one removes it, stamps the time and logs.
				synchronized (inst) {
					if (instanceMap.containsKey(index)) {
						instanceMap.remove(index);
						lastCloseTimeNano = System.nanoTime();
						log.info("desktop delegate closing, clientIndex={}, lastCloseTimeNano={}", index,
								lastCloseTimeNano);
					}
				}
			}
		}
	}

	public static final DesktopClientHost findBySessionId(int sessionId) {
		// Copies the values into a list so the loop scans a snapshot while other threads add or
		// remove hosts.
		List<DesktopClientHost> instanceList = new ArrayList<DesktopClientHost>(instanceMap.values());
		DesktopClientHost toFind = null;
		for (DesktopClientHost inst : instanceList) {
			Integer sid = inst.getSessionId();
			// Hosts without a session id are skipped, the first match wins, and null is returned
			// when none match.
			if (sid != null && sessionId == sid) {
				toFind = inst;
				break;
			}
		}
		return toFind;
	}

	/**
	 * 获取最后一个conn关闭的时间
	 */
	public static final long getLastCloseTimeNano() {
		return lastCloseTimeNano;
	}

	/**
	 * 返回会话数（没关闭）
	 */
	public static final int getSessionSize() {
		// Counts hosts created through this factory and not yet closed.
		return instanceMap.size();
	}
}
