/*
 * Declares network scan operations: a host-name lookup by IP, port scans over IP lists with or
 * without a port list or per-host ports, and listing reachable IPs in a network; each may throw
 * IOException.
 */
package com.soldazo.cloudsoft.agent.common;

import com.zentario.common.netscan.pojo.Host;
import com.zentario.common.netscan.pojo.HostName;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public interface NetkitService {

	Map<String, HostName> nbtscan(String ip) throws IOException;

	Map<String, Host> portscan(List<Integer> ports, List<String> ipList) throws IOException;
	
	Map<String, Host> portscan(List<String> ipList) throws IOException;

	Map<String, Host> portscan(String ip) throws IOException;

	Map<String, Float> portscan(Map<String, Integer> hostPorts) throws IOException;

	List<String> getReachableIps(String network) throws IOException;
}
