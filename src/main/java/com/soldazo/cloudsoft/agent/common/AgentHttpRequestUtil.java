/*
 * Sends POST requests with optional retries and signing, returning the JSON reply as a Dict, and
 * picks transit servers by websocket ping. request builds a fresh RequestContext for each attempt,
 * with timeouts from agent properties, and throws the last failure once attempts run out. The ping
 * helpers run one worker per server on a caller-supplied executor and wait on a shared latch for
 * up to 5 s. They then cancel stragglers, freeze the results and sort them so the fastest comes
 * first. getFastestServer tries favorite servers before the rest, and getTargetTunnelInfo falls
 * back to the first listed server.
 */
package com.soldazo.cloudsoft.agent.common;

import com.zentario.common.cert.CertHelper;
import com.zentario.common.cert.SignUtil;
import com.zentario.common.remote.RequestContextProvider;
import com.zentario.common.service.HttpService;
import com.zentario.common.service.RequestContext;
import com.zentario.common.service.ResponseContext;
import com.zentario.common.service.impl.CipherHttpRequestSigner;
import com.zentario.common.service.impl.CipherHttpResponseVerifier;
import com.zentario.common.service.impl.DefaultRequestContext;
import com.zentario.common.util.Dict;
import com.zentario.common.util.impl.DictImpl;
import com.zentario.desktop.api.ping.WebsocketPingClientFactory;
import com.soldazo.cloudsoft.agent.AgentProperties;
import com.soldazo.cloudsoft.agent.common.exception.HttpReqException;
import com.soldazo.cloudsoft.agent.common.exception.HttpReqInvalidResponseException;
import com.soldazo.cloudsoft.agent.common.exception.HttpReqNetworkException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AgentHttpRequestUtil {

	public static final String UTF8 = "UTF-8";
	/**
	 * Read once from agent properties when the class is initialised; used as both the connection
	 * timeout and the socket timeout.
	 */
	public static final int HTTP_REQ_TIMEOUT = AgentProperties.getInstance().requireInteger("httpReqTimeout");
	/**
	 * Total attempts when retry is on, not extra retries: a value of 3 means at most three
	 * requests.
	 */
	public static final int HTTP_REQ_RETRY_COUNT = AgentProperties.getInstance().requireInteger("httpReqRetryCount");
	private static final int EXTERNAL_CMD_EXECUTE_TIMEOUT = AgentProperties.getInstance().getAsInteger("externalCmdExecuteTimeout");
	/**
	 * Pause in milliseconds between failed attempts.
	 */
	public static final int HTTP_RETRY_SLEEP = AgentProperties.getInstance().requireInteger("httpRetrySleep");

	private static final Logger logger = LoggerFactory.getLogger(AgentHttpRequestUtil.class);
	
	public static Dict request(String reqUrl, Map<String,String> reqParams, String reqid, boolean retry, boolean signed) throws HttpReqException{
		return request(reqUrl,reqParams,constructReqOptions(retry,signed));
	}
	
	/**
	 * request reads the keys 'retry' and 'signed'; a missing or non-TRUE value counts as false.
	 */
	public static Map<String,Object> constructReqOptions(boolean retry, boolean signed){
		Map<String,Object> result = new HashMap<String, Object>();
		result.put("retry", retry);
		result.put("signed", signed);
		return result;
	}
	
	public static Dict request(String reqUrl, Map<String,String> reqParams, Map<String, Object> reqOptions) throws HttpReqException{
		return request(null, reqUrl, reqParams, reqOptions);
	}
	
	/**
	 * Each attempt stops the loop at the first OK response. A non-OK reply becomes
	 * HttpReqException, an IOException becomes HttpReqNetworkException, and any other exception
	 * becomes HttpReqInvalidResponseException; only the latest is kept. With three attempts that
	 * all fail, it sleeps after the first and second, not after the third, then throws.
	 */
	public static Dict request(RequestContextProvider requestContextProvider, String reqUrl, Map<String,String> reqParams, Map<String, Object> reqOptions) throws HttpReqException{
		HttpService httpService = HttpService.getInstance();
		int attempts = 0;
		int maxAttempts = 0;
		if(Boolean.TRUE.equals(reqOptions.get("retry"))) {
			maxAttempts = HTTP_REQ_RETRY_COUNT; 
		} else {
			maxAttempts = 1;
		}
		boolean signed = Boolean.TRUE.equals(reqOptions.get("signed"));
		DictImpl impl = null;
		HttpReqException ex = null;
		while (attempts < maxAttempts){
			try {
				attempts++;
				// A new context for each attempt, so the params, timeouts and signer are set again
				// every time.
				RequestContext requestContext = requestContextProvider!=null?requestContextProvider.createRequest():new DefaultRequestContext();
				requestContext
					.addHttpParam("http.connection.timeout", HTTP_REQ_TIMEOUT)
					.addHttpParam("http.socket.timeout", HTTP_REQ_TIMEOUT)
					;
				for(Map.Entry<String, String> entry : reqParams.entrySet()){
					requestContext.addParam(entry.getKey(), entry.getValue());
				}
				requestContext.usingPost().usingUrl(reqUrl);
				// The request is signed with a cipher built from the communication public key, and
				// the response is checked with the matching decrypt cipher.
				if(signed){
					requestContext
						.setRequestSigner(new CipherHttpRequestSigner(SignUtil.getEncryptCipher(CertHelper.getCommunicatePublicKey())));//已签
					requestContext
						.setResponseVerifier(new CipherHttpResponseVerifier(SignUtil.getDecryptCipher(CertHelper.getCommunicatePublicKey())));
				}
				ResponseContext response = httpService.execute(requestContext);
				if(response.isOk()){
					impl = new DictImpl(response.getAsJsonMap());
					// Clears errors from earlier attempts so the post-loop check does not report a
					// success as a failure.
					ex = null;
					break;
				} else {
					logger.debug("invalid response."+response.toString());
					ex = new HttpReqException("invalid response."+response.toString());
				}
			} catch(IOException e){
				logger.debug("io error.",e);
				logger.error("io error. cause: " + e.getMessage());
				ex = new HttpReqNetworkException("io error",e);
			} catch(Exception e){
				logger.debug("invalid response.",e);
				logger.error("invalid response. cause: " + e.getMessage());
				ex = new HttpReqInvalidResponseException("invalid response",e);
			} finally {
				if(ex != null && attempts<maxAttempts){
					try {
						TimeUnit.MILLISECONDS.sleep(HTTP_RETRY_SLEEP);
					} catch (InterruptedException e) {
						logger.warn("thread is interrupted.");
					}
				}
			}
		}
		if(ex!=null){ //最后一次失败
			throw ex;
		}
		if(impl!=null){
			return (Dict)impl;
		}
		// Reached only when no attempt ran, i.e. the attempt count is zero or less.
		throw new HttpReqException("result is null");
	}
	
	/**
	 * Pings one transit server. pingMS stays Integer.MAX_VALUE unless a ping completes. The latch
	 * is counted down even if ping throws, except in immediate mode, where it is counted down only
	 * on success or by the last worker to finish.
	 */
	private static class WebsocketPingClientWorker implements Runnable, Comparable<WebsocketPingClientWorker>{
		
		private Map transitServer;
		/**
		 * Written by the pool thread and read by the caller in freeze, hence volatile.
		 */
		private volatile int result = Integer.MAX_VALUE;
		/**
		 * Snapshot taken by freeze; sorting and callers read this, so a late write from a
		 * cancelled ping cannot change the order during the sort.
		 */
		private int pingMS = Integer.MAX_VALUE;
		private int favorite = 0;
		private CountDownLatch cdl;
		/**
		 * Shared count of workers yet to finish, set only in immediate mode; when it is null,
		 * every worker counts the latch down.
		 */
		private AtomicInteger pending;
		
		protected WebsocketPingClientWorker(Map transitServer, CountDownLatch cdl){
			this.cdl = cdl;
			this.transitServer = transitServer;
			this.favorite = "true".equalsIgnoreCase(String.valueOf(transitServer.get("favorite")))?1:0;
		}
		
		@Override
		public void run() {
			try {
				String endpoint = (String) transitServer.get("endpoint");
				this.result = WebsocketPingClientFactory.single(endpoint).ping(5000);
			} finally {
				// The || chain short-circuits: a success counts down without touching pending,
				// while a failure decrements it. With three immediate-mode workers that all fail,
				// the third decrement reaches 0 and opens the latch; if the first succeeds, the
				// latch opens at once.
				if(pending==null || result!=Integer.MAX_VALUE || pending.decrementAndGet()==0) cdl.countDown();
			}
		}

		/**
		 * Copies the volatile result into pingMS once waiting and cancelling are done.
		 */
		private void freeze(){
			this.pingMS = result;
		}

		public int getPingMS() {
			return pingMS;
		}
		
		public Map getTransitServer(){
			return transitServer;
		}
		
		public int getFavorite(){
			return this.favorite;
		}
		
		@Override
		public int compareTo(WebsocketPingClientWorker o) {
			if(o==null) return -1;
			return this.pingMS - o.getPingMS();
		}
	}
	
	/**
	 * Falls back to the first listed server when no ping succeeded; an empty list throws
	 * RuntimeException instead.
	 */
	public static Map getTargetTunnelInfo(ExecutorService executorService, List<Map> transitAddresses) {
		Map fastProxy = getFastestServer(executorService, transitAddresses);
		if (fastProxy == null) {
			if (transitAddresses.size() == 0) {
				logger.warn("no available rserver");
				throw new RuntimeException("proxy连不上任何中转");
			}
			fastProxy = transitAddresses.get(0);
		}
		if (logger.isTraceEnabled())
			logger.debug("fastestServer : " + (String) fastProxy.get("serviceIp"));

		return fastProxy;
	}
	
	/**
	 * With immediately set, the latch of 1 opens when the first ping succeeds, or when every worker
	 * has failed. Otherwise it waits for every worker. The wait is capped at 5 s, and any
	 * worker still running is then cancelled with interrupt.
	 */
	private static List<WebsocketPingClientWorker> doPingTransitServer(ExecutorService executorService, List<Map> transitAddresses, boolean immediately){
		// An empty list in wait-all mode gives a latch of 0, which opens at once.
		CountDownLatch cdl = new CountDownLatch(immediately?1:transitAddresses.size());
		AtomicInteger pending = immediately?new AtomicInteger(transitAddresses.size()):null;
		List<WebsocketPingClientWorker> workers = new ArrayList<>();
		List<Future<?>> futures = new ArrayList<>();
		for(Map transitServer:transitAddresses){
			WebsocketPingClientWorker worker = new AgentHttpRequestUtil.WebsocketPingClientWorker(transitServer,cdl);
			// Set before submit so the worker sees it when run starts.
			worker.pending = pending;
			workers.add(worker);
			@SuppressWarnings("rawtypes")
			Future<?> f = executorService.submit(worker);
			futures.add(f);
		}
		try {
			cdl.await(5000, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			// Restores the interrupt flag but still cancels and freezes, so callers get results
			// either way.
			Thread.currentThread().interrupt();
		}
		for(Future<?> f:futures){
			// cancel(true) interrupts pings still running; their result stays MAX_VALUE unless it
			// was already written.
			if(!(f.isDone() || f.isCancelled())){
				f.cancel(true); //如果没有完成的，全部拉倒。
			}
		}
		// Every worker is frozen before the sort, so compareTo reads fixed values.
		for(WebsocketPingClientWorker w:workers) w.freeze();
		Collections.sort(workers);
		return workers;
	}
	
	/**
	 * Waits for all servers and maps each transitId to its ping in ms or to the text Timeout, e.g.
	 * 7 to 42 and 9 to Timeout.
	 */
	public static Map pingTransitServer(ExecutorService executorService, List<Map> transitAddresses){
		List<WebsocketPingClientWorker> workers = doPingTransitServer(executorService,transitAddresses,false);
		Map<String,Object> result = new HashMap<>();
		for(WebsocketPingClientWorker worker:workers){
			final String id = String.valueOf(worker.getTransitServer().get("transitId"));
			int pingMs = worker.getPingMS();
			if (pingMs==Integer.MAX_VALUE){ //超时
				result.put(id, "Timeout");
			} else {
				result.put(id, pingMs);
			}
		}
		return result;
	}
	
	/**
	 * 默认的规则
	 * <pre>
	 * 如果收藏服务器存在
	 * 		测试收藏，若成功立即返回最快者
	 * 	若，收藏服务器不存在或通通失败，则测试普通服务器
	 * 		测试普通服务器，如果成功立即返回最快者
	 * 	若，普通服务器失败
	 * 		返回null
	 * </pre>
	 * @param executorService
	 * @param transitAddresses
	 * @return
	 */
	public static Map getFastestServer(ExecutorService executorService, List<Map> transitAddresses) {
		// Logs the endpoints joined by commas, each favorite prefixed with [favorite], or 'empty'
		// when there are none.
		if(logger.isInfoEnabled()){
			logger.info("trying to choose a transit endpoint from list=[{}]",
					transitAddresses.stream().map(t->{
						final String endpoint = (String)t.get("endpoint");
						final boolean favorite = "true".equalsIgnoreCase(String.valueOf(t.get("favorite")));
						return (favorite?"[favorite]":"")+endpoint;
					}).reduce((p1,p2)->p1+","+p2).orElse("empty"));
		}
		
		// Uses the same case-insensitive 'true' test as the worker uses for its favorite flag.
		List<Map> favorites = new ArrayList<>(); //收藏
		List<Map> others = new ArrayList<>(); //普通
		for (Map transitServer : transitAddresses) {
			if("true".equalsIgnoreCase(String.valueOf(transitServer.get("favorite")))){
				favorites.add(transitServer);
			} else {
				others.add(transitServer);
			}
		}
		WebsocketPingClientWorker fastWorker = null;
		if(favorites.size()>0){
			List<WebsocketPingClientWorker> workers = doPingTransitServer(executorService,favorites,true);
			// Index 0 holds the lowest ping after the sort, and the list is non-empty here. In
			// immediate mode the latch opens at the first success, so another worker that also
			// finished before freeze can still come first.
			WebsocketPingClientWorker worker = workers.get(0);
			// MAX_VALUE here means no worker got a ping result in time.
			if(worker.getPingMS()!=Integer.MAX_VALUE) {
				fastWorker = worker;
			}
		} 
		// Other servers are pinged only when no favorite answered.
		if(fastWorker==null && others.size()>0){
			List<WebsocketPingClientWorker> workers = doPingTransitServer(executorService,others,true);
			WebsocketPingClientWorker worker = workers.get(0);
			if(worker.getPingMS()!=Integer.MAX_VALUE) {
				fastWorker = worker;
			}
		}
		if(fastWorker!=null){
			logger.info("our choose is {}, pingMS={}",fastWorker.getTransitServer().get("endpoint"), fastWorker.getPingMS());
			return fastWorker.getTransitServer();
		}
		logger.warn("no endpoint got. ");
		// A null return makes getTargetTunnelInfo fall back to the first listed server.
		return null;
	}
	
	
	
	
}
