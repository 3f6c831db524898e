/*
 * Process-wide cache of OS routing command output, so readers within ten seconds share one command
 * run instead of each spawning a process. Each getter is synchronized on the single instance and
 * returns the stored result while it is fresh. Otherwise it stamps the time, reruns the command
 * with a ten-second timeout, and stores the new result.
 */
package com.soldazo.cloudsoft.agent.common.route;

import com.zentario.common.service.ExecuteResult;
import com.zentario.common.util.ExecuteUtil;
import com.soldazo.cloudsoft.agent.common.util.OSUtil;

public class RouteInfoCache {	
	private long routeLastUpdateTime = System.currentTimeMillis();
	private long ipconfigLastUpdateTime = System.currentTimeMillis();
	private final long refreshMillis = 10000L;
	
	private ExecuteResult routeRulesResult = null;
	private ExecuteResult ipconfigResultHandler = null;
	
	/**
	 * volatile is needed for the double-checked locking in getInstance, so other threads never see
	 * a partly built instance.
	 */
	private static volatile RouteInfoCache instance = null;
	
	//singleton
	private RouteInfoCache(){
	}
	
	public static RouteInfoCache getInstance(){
		if(instance==null){
			synchronized(RouteInfoCache.class){
				if(instance==null){
					instance = new RouteInfoCache();
				}
			}
		}
		return instance;
	}
	
	public synchronized ExecuteResult getRouteRulesResult(){
		if(routeRulesResult!=null && !shouldUpdate(routeLastUpdateTime))
			return routeRulesResult;
		
		// The time is stamped before the command runs, so a slow or failed run still counts as
		// fresh for the next ten seconds.
		routeLastUpdateTime = System.currentTimeMillis();
		if (OSUtil.isWindows()) {
			routeRulesResult = ExecuteUtil.executeCommand(new String[]{"cmd.exe", "/c","chcp 437 & route print"}, 10000L);
		} else if (OSUtil.isMac()) {
			routeRulesResult = ExecuteUtil.executeCommand(new String[]{"netstat", "-f", "inet", "-r", "-n"}, 10000L);
		} else if (OSUtil.isUnix()) {
			routeRulesResult = ExecuteUtil.executeCommand(new String[]{"ip", "route"}, 10000L);
		}
		return routeRulesResult;
	}
	
	public synchronized ExecuteResult getIpconfigResultHandler(){
		if(ipconfigResultHandler!=null && !shouldUpdate(ipconfigLastUpdateTime)){
			return ipconfigResultHandler;
		}
		ipconfigLastUpdateTime = System.currentTimeMillis();
		ipconfigResultHandler = ExecuteUtil.executeCommand(new String[]{"cmd.exe", "/c","chcp 437&ipconfig"}, 10000L);
		return ipconfigResultHandler;
	}
	
	private boolean shouldUpdate(long lastUpdateTime){
		boolean should = false;
		long now = System.currentTimeMillis();
		// The comparison is strict, so a result exactly 10000 ms old is still treated as fresh.
		if(now-lastUpdateTime>refreshMillis){
			should = true;
		}
		return should;
	}
}
