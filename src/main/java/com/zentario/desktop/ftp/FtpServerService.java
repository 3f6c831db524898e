/*
 * Configures and runs an embedded FTP server whose files live on other FTP servers. Setters fill
 * ports, passive data settings and keystore details, which start reads, so they must come first;
 * start then builds a plain listener, an implicit-SSL listener or both, and wires in
 * FtpUserManager for logins and disconnect tracking and UserFileSystemFactory for each user's file
 * view. stop halts a running server.
 */
package com.zentario.desktop.ftp;

import com.zentario.desktop.api.exception.JumpServerException;
import com.zentario.desktop.api.ftp.FtpServiceStartup;
import com.zentario.desktop.api.service.JobPoolingService;
import com.zentario.desktop.task.pool.TaskScheduler;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.apache.ftpserver.DataConnectionConfiguration;
import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Ftplet;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.impl.DefaultConnectionConfig;
import org.apache.ftpserver.listener.Listener;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FtpServerService implements FtpServiceStartup {
	
	private final static Logger logger = LoggerFactory.getLogger(FtpServerService.class);
	
	/**
	 * A port of 0 or less disables that listener; start fails if neither listener is set up.
	 */
	private int port = 0;
	private int sslPort = 0;
	
	//ssl certification setting...
	private String keystoreFile = null;
	private String keystorePassword = null;
	
	/**
	 * Passive data ports, given as a range string.
	 */
	private String passivePorts = "7001-7099";
	private String passiveExternalAddress = null;
	
	//internal
	private FtpServer ftpServer;
	private JobPoolingService jobPoolingService;
	
	@Override
	public void start() {
		
		logger.info("starting ftp service...");
		
		//initialize job pooling service...
		this.jobPoolingService = TaskScheduler.getInstance();
		
		// The system property is JVM-wide and is used by Commons Net FTP clients as the default
		// system type when choosing a listing parser; it is set before the server starts, so no
		// session's client has been made yet.
		try {
			//keep the ftp client in 'WINDOWS' system type
			System.setProperty("org.apache.commons.net.ftp.systemType.default", "WINDOWS");
			
			FtpServerFactory serverFactory = new FtpServerFactory();
			boolean listening = false;
			
			DataConnectionConfigurationFactory dcFactory = new DataConnectionConfigurationFactory();
			// By default a passive connection must come from the control connection's IP; with an
			// external address set, passive sockets bind on all interfaces, the external address
			// is advertised to clients, and the IP check is turned off.
			dcFactory.setPassiveIpCheck(true);
			if (this.passiveExternalAddress != null) {
                dcFactory.setPassiveExternalAddress(this.passiveExternalAddress);
                dcFactory.setPassiveAddress("0.0.0.0");
                dcFactory.setPassiveIpCheck(false);
            }
			dcFactory.setPassivePorts(passivePorts);
            DataConnectionConfiguration dcc = dcFactory.createDataConnectionConfiguration();
			
			//initial listener...
			if(this.port > 0){
				// Both listeners share the same data connection settings.
				ListenerFactory factory = new ListenerFactory();
				factory.setPort(this.port);
				factory.setDataConnectionConfiguration(dcc);
				Listener listener = factory.createListener();
				//add listener...
				serverFactory.addListener("default", listener);
				listening = true;
			}
			
			//initial ssl listener...
			if(this.sslPort > 0 && this.keystoreFile != null && this.keystorePassword != null){
				// Added only with an SSL port and both keystore settings; implicit SSL means TLS
				// starts as soon as a client connects.
				ListenerFactory factory = new ListenerFactory();
				factory.setPort(this.sslPort);

				// set the SSL configuration for the listener
				SslConfigurationFactory ssl = new SslConfigurationFactory();
				ssl.setKeystoreFile(new File(this.keystoreFile));
				ssl.setKeystorePassword(this.keystorePassword);
				factory.setSslConfiguration(ssl.createSslConfiguration());
				factory.setImplicitSsl(true);
				factory.setDataConnectionConfiguration(dcc);

				// set the listener on the server
				Listener listener = factory.createListener();
				//add listener...
				serverFactory.addListener("ssl", listener);
				listening = true;
			}
			
			if(!listening){
				//no port is listening...
				throw new JumpServerException("no ftp port listening");
			}
			
			//initialize user manager
			UserManager userManager = new FtpUserManager();
			
			//initialize ftplet(s)
			Map<String, Ftplet> ftplets = new HashMap<String, Ftplet>();
			// The same FtpUserManager object serves as user manager and as ftplet, so its
			// onDisconnect sees sessions end and can release the login counters.
			ftplets.put("default", (Ftplet)userManager);
			
			//create ftp server
			ftpServer = serverFactory.createServer();
			
			//configure server...
			serverFactory.setUserManager(userManager);
			serverFactory.setFileSystem(new UserFileSystemFactory());
			// Arguments in order: anonymous login off, 500 ms delay after a failed login, at most
			// 1024 logins, 0 anonymous logins, 3 failed logins allowed, and 0 for the thread
			// limit.
			serverFactory.setConnectionConfig(new DefaultConnectionConfig(false, 500, 1024, 0, 3, 0));
			serverFactory.setFtplets(ftplets);
			
			//start ftp server
			ftpServer.start();
			
			logger.info("starting ftp service done, listen on port {} and port {}(ssl)",this.port,this.sslPort);
			
		} catch (Exception e) {
			logger.error("failed to start ftp server", e);
			// Exceptions of the project's own type pass through as they are; any other is wrapped
			// in it, so callers see one exception type.
			if(e instanceof JumpServerException) {
				throw ((JumpServerException)e);
			}else{
				throw new JumpServerException(e);
			}
		}//exception try
	}//start
	
	@Override
	public void stop() {
		logger.info("stopping ftp service...");
		
		// Calling stop before start, or on a stopped server, does nothing.
		if(ftpServer != null && !ftpServer.isStopped()){
			ftpServer.stop();
		}
	}//stop
	
	@Override
	public void setPort(int port) {
		this.port = port;
	}
	
	@Override
	public void setPassivePorts(String passivePorts) {
		this.passivePorts = passivePorts;
	}
	
	@Override
	public void setPassiveExternalAddress(String passiveExternalAddress) {
		this.passiveExternalAddress = passiveExternalAddress;
	}
	
	public void setSslPort(int port) {
		this.sslPort = port;
	}
	
	public void setKeystoreFile(String keystoreFile) {
		this.keystoreFile = keystoreFile;
	}
	
	public void setKeystorePassword(String keystorePassword) {
		this.keystorePassword = keystorePassword;
	}
	
	/**
	 * Runs a service with a plain listener on 8021 and an implicit-SSL listener on 8121, using a
	 * fixed keystore path.
	 */
	public static void main(String[] args) {
		
		FtpServerService fss = new FtpServerService();
		fss.setPort(8021);
		fss.setSslPort(8121);
		fss.setKeystoreFile("/opt/acmegate/conf/ftpserver.jks");
		fss.setKeystorePassword("<keystore-password>");
		
		fss.start();
		
		CountDownLatch lock = new CountDownLatch(1);
		
		lock.countDown();
	}
}
