package com.zentario.stunnel.client;

import com.zentario.common.util.IpPortRange;
import com.zentario.common.util.Tuple;
import com.zentario.stunnel.BackupAddress;
import com.zentario.stunnel.EndpointType;
import com.zentario.stunnel.RegistrantProvider;
import com.zentario.stunnel.TunnelConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * Client settings. Host, port and TLS follow the current backup address once one is set.
 */
public class ClientTunnelConfig extends TunnelConfig {
	private boolean ssl = false;
	private int connectTimeout = 10000;
	private int writeBufferLowWaterMark = 32 * 1024;
	private int writeBufferHighWaterMark = 64 * 1024;
	private List<IpPortRange> localAddrList;
	private volatile ClientConnectionListener clientConnectionListener;
	private List<EndpointType> supportedTargetType = new ArrayList<>();
	private RegistrantProvider registrantProvider;
	private int workerCount = 0;
	private long reconnectInterval = 5000;
	private volatile List<BackupAddress> backupAddresses = new ArrayList<>();
	private volatile BackupAddress currentBackupAddress;

	public boolean isSsl() {
		return ssl;
	}

	public void setSsl(boolean ssl) {
		this.ssl = ssl;
	}

	public int getConnectTimeout() {
		return connectTimeout;
	}

	public int getWriteBufferLowWaterMark() {
		return writeBufferLowWaterMark;
	}

	public int getWriteBufferHighWaterMark() {
		return writeBufferHighWaterMark;
	}

	public List<IpPortRange> getLocalAddrList() {
		return localAddrList;
	}

	public ClientConnectionListener getClientConnectionListener() {
		return clientConnectionListener;
	}

	public void setClientConnectionListener(ClientConnectionListener clientConnectionListener) {
		this.clientConnectionListener = clientConnectionListener;
	}

	public List<EndpointType> getSupportedTargetType() {
		return supportedTargetType;
	}

	public void setSupportedTargetType(List<EndpointType> supportedTargetType) {
		this.supportedTargetType = supportedTargetType;
	}

	public RegistrantProvider getRegistrantProvider() {
		return registrantProvider;
	}

	public void setRegistrantProvider(RegistrantProvider registrantProvider) {
		this.registrantProvider = registrantProvider;
	}

	/** 0 lets netty choose. */
	public int getWorkerCount() {
		return workerCount;
	}

	public void setWorkerCount(int workerCount) {
		this.workerCount = workerCount;
	}

	public long getReconnectInterval() {
		return reconnectInterval;
	}

	public void setReconnectInterval(long reconnectInterval) {
		this.reconnectInterval = reconnectInterval;
	}

	public void setBackupAddresses(List<BackupAddress> backupAddresses) {
		this.backupAddresses = new ArrayList<>(backupAddresses);
	}

	public void setCurrentBackupAddress(BackupAddress address) {
		this.currentBackupAddress = address;
		setHost(address.getHost());
		setPort(address.getPort());
		setSsl(address.isSsl());
	}

	/**
	 * Moves to the address after the current one, wrapping around; an address no longer in the
	 * list moves to the first. Returns (previous, current); with no addresses nothing changes.
	 */
	public synchronized Tuple<BackupAddress, BackupAddress> changeBackupAddress() {
		BackupAddress prev = currentBackupAddress;
		List<BackupAddress> list = backupAddresses;
		if (list.isEmpty())
			return new Tuple<>(prev, prev);
		BackupAddress next = list.get((list.indexOf(prev) + 1) % list.size());
		setCurrentBackupAddress(next);
		return new Tuple<>(prev, next);
	}
}
