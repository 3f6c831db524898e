/*
 * Holds one request and its reply, keyed by an index and an operation type. The caller stores the
 * request bytes, blocks in waitFor, and another thread delivers the reply through response, which
 * sets the present flag and wakes waiters under the shared lock. The reply can then be read raw or
 * wrapped as a stream.
 */
package com.zentario.common.cfs;

import com.zentario.common.io.CloudDataInputStream;

import java.io.ByteArrayInputStream;

public class FileRequest 
{
	private int index;
	private int type;
	private byte[] requestData;
	private byte[] responseData;

	private Object lock = new Object();

	private volatile boolean present = false;

	public FileRequest(int index, int type) {
		super();
		this.index = index;
		this.type = type;
	}

	public byte[] getRequestData() {
		return requestData;
	}

	public byte[] getResponseData() {
		return responseData;
	}
	
	public CloudDataInputStream getResponseDataAsStream(){
		if(responseData==null){
			// Null means no reply has been stored yet.
			return null;
		}
		return new CloudDataInputStream(new ByteArrayInputStream(responseData));
	}

	public void waitFor() throws InterruptedException
	{
		synchronized (lock) {
			if(present){
				return;
			}
			// Waits at most ten seconds and returns normally on timeout, so callers must check
			// isPresent afterwards.
			lock.wait(10 * 1000);
		}
	}


	public void request(byte[] requestData) {
		this.requestData = requestData;
	}
	
	public void response(byte[] responseData) {
		// Stored before the volatile flag is set, so a thread that sees present as true also sees
		// this data.
		this.responseData = responseData;
		
		synchronized(lock){
			present = true;
			lock.notifyAll();
		}
	}
	/**
	 * Unlike response, this sets the flag without the lock or notifyAll, so threads already in
	 * waitFor keep waiting until their timeout.
	 */
	public void setResponseData(byte[] responseData) {
		present = true;
		this.responseData = responseData;
	}
	
	public int getIndex() {
		return index;
	}

	public int getType() {
		return type;
	}

	public boolean isPresent() {
		return present;
	}

}
