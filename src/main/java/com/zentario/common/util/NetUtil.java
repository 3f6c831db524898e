package com.zentario.common.util;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.SocketException;
import java.net.UnknownHostException;

public class NetUtil {

	private NetUtil() {
	}

	/**
	 * The address of ip when one of this machine's interfaces holds it, else null.
	 */
	public static InetAddress getLocalAddress(String ip) {
		try {
			InetAddress address = InetAddress.getByName(ip);
			if (address.isAnyLocalAddress() || address.isLoopbackAddress()
					|| NetworkInterface.getByInetAddress(address) != null) {
				return address;
			}
		} catch (UnknownHostException | SocketException e) {
			// not a local address
		}
		return null;
	}

	/**
	 * True when a TCP server socket can be bound to port on address (null: all addresses).
	 */
	public static boolean isPortAvailable(InetAddress address, int port) {
		try (ServerSocket socket = new ServerSocket()) {
			socket.setReuseAddress(false);
			socket.bind(new InetSocketAddress(address, port), 1);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * A TCP port that is free on address (null: all addresses), or 0 when none can be had.
	 */
	public static int findAvailableTcpPort(InetAddress address) {
		try (ServerSocket socket = new ServerSocket()) {
			socket.bind(new InetSocketAddress(address, 0), 1);
			return socket.getLocalPort();
		} catch (IOException e) {
			return 0;
		}
	}
}
