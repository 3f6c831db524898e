package com.soldazo.rtunnel.common;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One instance per type and port, held in static maps for the life of the process. Each status
 * change is logged.
 */
public class TunnelStatusInfo {
	private static Logger logger = LoggerFactory.getLogger(TunnelStatusInfo.class);
	
	private static Map<Integer,TunnelStatusInfo> clientMap = new ConcurrentHashMap<>();
	private static Map<Integer,TunnelStatusInfo> serverMap = new ConcurrentHashMap<>();
	

	private TunnelStatus status;
	private TunnelType type;
	private int port;
	
	private TunnelStatusInfo(){}
	
	
	/**
	 * Synchronized so two callers for the same port get the same instance. A null type returns
	 * null.
	 */
	public static synchronized TunnelStatusInfo getTunnelStatusInfo(TunnelType type,int port){
		TunnelStatusInfo op = null;
		if(TunnelType.CLIENT.equals(type)){
			 op = clientMap.get(port);
			 if(op==null){
				op = new TunnelStatusInfo();
				op.setPort(port);
				op.setType(type);
				clientMap.put(port, op);
			 }
		}else if(TunnelType.SERVER.equals(type)){
			op = serverMap.get(port);
			if(op==null){
				op = new TunnelStatusInfo();
				op.setPort(port);
				op.setType(type);
				serverMap.put(port, op);
			}
		}
		return op;
	}
	
	/**
	 * Never creates an entry. Returns null for an unknown port or a null type.
	 */
	public static synchronized TunnelStatusInfo get(TunnelType type,int port){
		if(TunnelType.CLIENT.equals(type)){
			return clientMap.get(port);
		}else if(TunnelType.SERVER.equals(type)){
			return serverMap.get(port);
		}
		return null;
	}
	
	public void writeStatus(TunnelStatus status){
		// A repeated status is ignored, so only changes are logged. A null status throws
		// NullPointerException.
		if(status.equals(this.status)){
			return;
		}
		this.status = status;
		whenNewStatus(status);
	}
	
	public TunnelStatus getStatus(){
		return status;
	}

	public void setType(TunnelType type) {
		this.type = type;
	}
	public void setPort(int port) {
		this.port = port;
	}
	
	void whenNewStatus(TunnelStatus status){ 
		// OK and ALIVE are both logged as connected.
		if(TunnelStatus.ERROR.equals(status)){
			logger.info(String.format("Tunnel[%s,%d] is disconnected.",type.toString(),port));
		}else{
			logger.info(String.format("Tunnel[%s,%d] is connected.",type.toString(),port));
		}
	}
 
    
    public static Map<Integer, String> getAllStatus(TunnelType type) {
		Map<Integer, String> status = new HashMap<>();
		// Any type other than CLIENT reads the server map. The result is a copy.
		Map<Integer, TunnelStatusInfo> maps = type == TunnelType.CLIENT ? clientMap : serverMap;
		for (Map.Entry<Integer, TunnelStatusInfo> map : maps.entrySet()) {
			status.put(map.getKey(), map.getValue().getStatus().toString());
		}
		return status;
	}
  

}
