/*
 * Authenticates FTP logins against a remote identity service and shares one transit environment
 * among concurrent sessions with the same credentials. authenticate keys each login by user name
 * joined with password: the first session for a key calls the identity service and fetches the
 * environment, later ones reuse the stored one, and each success raises a per-key counter. As an
 * ftplet, onDisconnect lowers that counter and drops both counter and environment when it reaches
 * zero.
 */
package com.zentario.desktop.ftp;

import com.zentario.desktop.api.constant.DesktopType;
import com.zentario.desktop.api.handlers.DesktopHandlerFactory;
import com.zentario.desktop.api.vo.TransEnvironment;
import com.zentario.desktop.util.JsonUtils;
import com.zentario.desktop.xrdp.session.ResponseChecker;

import java.io.IOException;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.ftpserver.ftplet.Authentication;
import org.apache.ftpserver.ftplet.AuthenticationFailedException;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.ftplet.User;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.usermanager.UsernamePasswordAuthentication;

public class FtpUserManager extends DefaultFtplet implements UserManager {
	
	//session counters
	private ConcurrentMap<String, AtomicInteger> sessionCounts = null;
	/**
	 * Keyed like sessionCounts; an environment stays until its key's counter drops to zero on
	 * disconnect.
	 */
	private ConcurrentMap<String, TransEnvironment> environments = null;
	
	public FtpUserManager() {
		sessionCounts = new ConcurrentHashMap<String, AtomicInteger>();
		environments = new ConcurrentHashMap<String, TransEnvironment>();
	}
	
	/**
	 * No user list is kept here; the lookup methods return empty results and the write methods
	 * ignore their input.
	 */
	@Override
	public User getUserByName(String username) throws FtpException {
		return null;
	}
	
	@Override
	public String[] getAllUserNames() throws FtpException {
		return new String[0];
	}
	
	@Override
	public void delete(String username) throws FtpException {
		
	}
	
	@Override
	public void save(User user) throws FtpException {
		
	}
	
	@Override
	public boolean doesExist(String username) throws FtpException {
		return false;
	}
	
	@Override
	public User authenticate(Authentication authentication) throws AuthenticationFailedException {
		// Other authentication types get null.
		if(authentication instanceof UsernamePasswordAuthentication) {
			UsernamePasswordAuthentication upAuth = (UsernamePasswordAuthentication) authentication;
			
			String userName = upAuth.getUsername();
			String password = upAuth.getPassword();
			
			//session counter key
			String skey = userName + password;
			
			//get or create counter...
			AtomicInteger newCounter = new AtomicInteger(0);
			AtomicInteger sessionCount = sessionCounts.putIfAbsent(skey, newCounter);
			if(sessionCount == null) {
				sessionCount = newCounter;
			}
			
			TransEnvironment te = null;
			// A positive count means an earlier session stored the environment, so the remote
			// check is skipped; if none is stored, te stays null and the login fails below.
			if(sessionCount.get() > 0) {	//session exists
				//retrieve 'TransEnvironment'...
				te = this.environments.get(skey);
			}else {
				Map<String, Object> parameters = new HashMap<String, Object>();
				
				//add 'clientIP' to parameters
				try {
					// Any failure getting the client address is ignored, leaving the parameters
					// without clientIP.
					InetAddress ipAddr = upAuth.getUserMetadata().getInetAddress();
					parameters.put("clientIP", ipAddr.getHostAddress());
				}catch(Throwable e) {}	//catch exception...
				
				//do auth with user identity...
				Map<String, Object> response = DesktopHandlerFactory.getHandler().authIdentity(userName, password, parameters);
				// Each failure releases the counter first, so a counter still at 0 is not left in
				// the map.
				if(!ResponseChecker.isSuccess(response)) {
					releaseCounter(skey, sessionCount);
					throw new AuthenticationFailedException((String) response.get("msg"));
				}
				// The token from the identity check authorizes the environment fetch.
				String token = (String) response.get("token");
				
				//do fetch transit environment...
				Map<String, Object> transResponse = DesktopHandlerFactory.getHandler().fetchTransitEnv(DesktopType.FTP, token);
				if(!ResponseChecker.isSuccess(transResponse)) {
					releaseCounter(skey, sessionCount);
					throw new AuthenticationFailedException((String) transResponse.get("msg"));
				}
				
				//retrieve 'transitEnvironment'...
				te = JsonUtils.fromJsonOrNull((String) transResponse.get("env"), TransEnvironment.class);
				
				//record for the session...
				if(te != null) {
					this.environments.put(skey, te);
				}
			}
			
			// The count rises only here, once an environment is known, so a failed login never
			// counts as a session; the user carries name and password so onDisconnect can rebuild
			// the key.
			if(te != null) {	//session creation success
				//increase session count...
				sessionCount.incrementAndGet();
				
				FtpUser user = new FtpUser();
				
				//initialize user information
				user.setName(userName);
				user.setPassword(password);
				user.setEnvironment(te);
				
				return user;
			}else {
				releaseCounter(skey, sessionCount);
				throw new AuthenticationFailedException("can not create ftp environment");
			}
			
		}else {
			return null;
		}
	}
	
	/**
	 * Removes the counter only while it is still 0 and still the mapped instance, so a counter
	 * another login has raised or replaced is kept.
	 */
	private void releaseCounter(String skey, AtomicInteger counter) {
		if(counter.get() <= 0) {
			sessionCounts.remove(skey, counter);
		}
	}
	
	@Override
	public String getAdminName() throws FtpException {
		return "undefined";
	}
	
	@Override
	public boolean isAdmin(String username) throws FtpException {
		return false;
	}
	
	
	@Override
	public FtpletResult onDisconnect(FtpSession session) throws FtpException, IOException {
		// Sessions that never logged in have no user and change nothing. Example: two sessions
		// with one key take the count to 2; the first disconnect leaves 1, the second reaches 0
		// and clears both maps.
		User user = session.getUser();
		if(user != null) {
			//session counter key
			String skey = user.getName() + user.getPassword();
			
			//retrieve the counter reference
			AtomicInteger sessionCount = sessionCounts.get(skey);
			
			if(sessionCount != null) {
				//decrease reference...
				int count = sessionCount.decrementAndGet();
				
				if(count <= 0) {
					//remove both counter and environments...
					sessionCounts.remove(skey);
					environments.remove(skey);
				}
			}
		}
		
		return super.onDisconnect(session);
	}
}
