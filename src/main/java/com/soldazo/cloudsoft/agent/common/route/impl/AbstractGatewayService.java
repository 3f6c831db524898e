/*
 * Provides shared helpers for gateway services: running a local command under a watchdog, and
 * deriving IPv4 masks and network addresses from interface data. getDefaultRouteRules walks the
 * non-loopback, non-virtual interfaces. For each IPv4 address it builds the mask with
 * getIPv4LocalNetMask, masks the address with getIPv4LocalNet, and maps "network/mask" to the
 * interface address.
 */
package com.soldazo.cloudsoft.agent.common.route.impl;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecuteResultHandler;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.exec.ExecuteException;
import org.apache.commons.exec.ExecuteWatchdog;
import org.apache.commons.exec.Executor;
import org.apache.commons.exec.PumpStreamHandler;

public class AbstractGatewayService {

	/**
	 * Watchdog limit in milliseconds for executeLocalCommand; the wait for the result is twice
	 * this.
	 */
	private static final int EXECUTE_TIMEOUT = 5000;

	/**
	 * allow developer could execute command in a simple way
	 * 
	 * @param cmdLine
	 * @param ps
	 * @return
	 * @throws ExecuteException
	 * @throws IOException
	 * @throws InterruptedException
	 */
	protected DefaultExecuteResultHandler executeLocalCommand(
			CommandLine cmdLine, PumpStreamHandler ps)
			throws ExecuteException, IOException, InterruptedException {
		// The command runs asynchronously and exit value 0 is the only success. The watchdog stops
		// the process after EXECUTE_TIMEOUT, and waitFor returns after at most 10000 ms, so the
		// handler may still lack a result.
		DefaultExecuteResultHandler resultHandler = new DefaultExecuteResultHandler();
		ExecuteWatchdog watchdog = new ExecuteWatchdog(EXECUTE_TIMEOUT);
		Executor executor = new DefaultExecutor();
		executor.setExitValue(0);
		executor.setWatchdog(watchdog);
		executor.setStreamHandler(ps);
		executor.execute(cmdLine, resultHandler);
		resultHandler.waitFor(EXECUTE_TIMEOUT * 2);
		return resultHandler;
	}

	/**
	 * get local net from ip and subnet mask
	 * 
	 * @param ipAddress
	 * @param netmaskAddr
	 * @return
	 */
	protected InetAddress getIPv4LocalNet(InetAddress ipAddress,
			InetAddress netmaskAddr) {
		byte[] ipAddressBytes = ipAddress.getAddress();
		byte[] maskAddressBytes = netmaskAddr.getAddress();
		byte[] result = new byte[ipAddressBytes.length];

		for (int i = 0; i < ipAddressBytes.length; i++) {
			result[i] = (byte) (ipAddressBytes[i] & maskAddressBytes[i]);
		}

		try {
			return InetAddress.getByAddress(result);
		} catch (UnknownHostException e) {
			e.printStackTrace();
			return null;
		}

	}

	/**
	 * get subnet mask
	 * 
	 * @param ip
	 * @param netPrefix
	 * @return
	 */
	protected InetAddress getIPv4LocalNetMask(InetAddress ip, int netPrefix) {
		try {
			// Each arithmetic right shift copies the sign bit, so netPrefix - 1 shifts leave the
			// top netPrefix bits set; prefix 24 gives 0xFFFFFF00, printed byte by byte as
			// 255.255.255.0.
			int shiftby = Integer.MIN_VALUE; // 0x80000000

			for (int i = netPrefix - 1; i > 0; i--) {
				shiftby >>= 1;
			}

			String maskString = Integer.toString((shiftby >> 24) & 255) + "."
					+ Integer.toString((shiftby >> 16) & 255) + "."
					+ Integer.toString((shiftby >> 8) & 255) + "."
					+ Integer.toString(shiftby & 255);

			// The string is a literal dotted address, so getByName parses it rather than looking
			// up a name; any failure yields null.
			return InetAddress.getByName(maskString);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * get default route rules
	 * 
	 * @return
	 * @throws SocketException
	 */
	public Map<String, String> getDefaultRouteRules() throws SocketException {
		Map<String, String> result = new HashMap<String, String>();
		Enumeration<NetworkInterface> ifaces = NetworkInterface
				.getNetworkInterfaces();
		while (ifaces.hasMoreElements()) {
			NetworkInterface iface = ifaces.nextElement();
			if (!iface.isVirtual() && !iface.isLoopback()) {
				List<InterfaceAddress> iaddrs = iface.getInterfaceAddresses();

				for (InterfaceAddress iaddr : iaddrs) {
					InetAddress addr = iaddr.getAddress();
					if (addr instanceof Inet4Address) {
						InetAddress netmaskAddr = getIPv4LocalNetMask(addr,
								iaddr.getNetworkPrefixLength());
						InetAddress localnetAddr = getIPv4LocalNet(addr,
								netmaskAddr);
						result.put(
								localnetAddr.getHostAddress() + "/"
										+ netmaskAddr.getHostAddress(),
								addr.getHostAddress());

					}
				}
			}
		}

		return result;
	}

}
