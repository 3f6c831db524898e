package com.zentario.gateway;

import com.zentario.common.util.AdvancedProperties;
import com.zentario.common.util.DateFormatUtil;
import com.zentario.common.util.FileUtil;
import com.zentario.common.util.OsUtil;
import com.zentario.common.util.ThreadDumper;
import com.zentario.common.util.__;
import com.zentario.gateway.utils.GatewayUtils;

import java.io.File;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Base for gateway entry points. It refreshes the Spring context on a separate "Startup" thread so
 * that thread dumps can be taken if the refresh hangs.
 */
public abstract class AbstractApplication implements SpringApplication {
	protected Logger log = LoggerFactory.getLogger(getClass());

	private ClassPathXmlApplicationContext applicationContext;
	private volatile boolean running = false;

	private Thread monitorAndDumpThread;
	private Thread startup;

	protected int getLocalCommandServiceThreadCount() {
		return 2;
	}

	public final void run(String[] args) {
		init(args);
		log.info("starting Application...");
		GatewayUtils.initLog();
		log.info("home directory is {}", Env.getHomeDir().getAbsolutePath());
		System.setProperty("cloudGateway.home", Env.getHomeDir().getAbsolutePath());
		AdvancedProperties.setUserDir(Env.getHomeDir().getAbsolutePath());
		addShutdownHook();

		// The context is created with refresh=false, so the refresh happens later on the Startup
		// thread inside start() and not here.
		applicationContext = new ClassPathXmlApplicationContext(new String[] { "applicationContext.xml" }, false);
		
		start();
	}

	private void start() {
		final AtomicLong startupThreadId = new AtomicLong(0);
		// Capacity-1 queues serve as one-shot signals: offer never blocks, and poll waits with a
		// timeout.
		final BlockingQueue<Object> monitorLock = new ArrayBlockingQueue<>(1);
		final BlockingQueue<Object> startupLock = new ArrayBlockingQueue<>(1);

		this.running = true;
		startup = new Thread(new Runnable() {

			@Override
			public void run() {
				startupThreadId.set(Thread.currentThread().getId());
				try {
					applicationContext.refresh();
					log.info("started Application");
					startupLock.offer(new Object()); // do notify
				} catch (Throwable throwable) {
					log.error("error start application", throwable);
					// The Throwable itself is handed over, so the waiting caller can tell a
					// failure from a success.
					startupLock.offer(throwable); // do notify
				}
				// Signalled after both success and failure, so the monitor stops dumping once the
				// refresh ends either way.
				monitorLock.offer(new Object()); // do notify
			}
		}, "Startup");

		monitorAndDumpThread = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					if (!isRunning()) {
						return;
					}
					// While the refresh is unfinished, threads are dumped at most three times, at
					// about 20, 40 and 60 seconds.
					Object o = monitorLock.poll(20, TimeUnit.SECONDS);
					if (o == null) {
						log.warn("dumping threads(startup thread id={}) ...", startupThreadId.get());
						dump(0L);
						for (int i = 0; i < 2; i++) {
							if (!isRunning()) {
								return;
							}
							o = monitorLock.poll(20, TimeUnit.SECONDS);
							if (o != null) {
								return;
							}
							log.warn("dumping threads(startup thread id={}) ...", startupThreadId.get());
							dump(0L);
						}
					}
				} catch (InterruptedException e) {
				}
			}
		}, "StartupMonitor");

		startup.start();
		monitorAndDumpThread.start();

		try {
			// Waits at most 20 seconds. On timeout run() returns while the refresh goes on in the
			// background.
			Object o = startupLock.poll(20, TimeUnit.SECONDS);
			if (o == null) {
				log.warn("Application not started in 20 seconds...");
			} else {
				if (o instanceof Throwable) {
					log.error("Application start fail {}", o.toString());
				}
			}
		} catch (InterruptedException e) {
		}
	}

	private void dump(long tid) {
		String dump = null;
		// A non-positive id dumps all threads. start() only ever passes 0.
		if (tid > 0) {
			dump = ThreadDumper.dump(tid);
		} else {
			dump = ThreadDumper.dump();
		}
		// Both writes append, so dumps from earlier starts stay in the file.
		File file = Env.getRelative("logs/startup-dump.log");
		FileUtil.writeStringToFile(__.$("{} - start dumping jvm {}",
				DateFormatUtil.getDefaultDateFormat().format(System.currentTimeMillis()), OsUtil.getProcessId()),
				file.getAbsolutePath(), true);
		FileUtil.writeStringToFile(dump, file.getAbsolutePath(), true);
	}

	protected void init(String[] args) {
		File file = Env.getRelative("conf/.error");
		if (file.exists()) {
			String error = FileUtil.readStringFromFile(file.getAbsolutePath());
			log.error("error in conf/.error :{}", error);
		}
		String importKey = null;
		String repo = null;
		String downloadPrefix = null;
		// Out-of-range counts are replaced: 0 or less becomes 2 and anything above 10 becomes 10,
		// e.g. 15 gives 10.
		int threadCount = getLocalCommandServiceThreadCount();
		if (threadCount <= 0) {
			threadCount = 2;
		} else if (threadCount > 10) {
			threadCount = 10;
		}
		System.setProperty("localcommand.service.thread.count", threadCount + "");
		// Positional arguments are importKey, repo and downloadPrefix. Any that are missing are
		// stored as null.
		if (args.length > 0) {
			importKey = args[0];
		}
		if (args.length > 1) {
			repo = args[1];
		}
		if (args.length > 2) {
			downloadPrefix = args[2];
		}

		Env.addContext("importKey", importKey);
		Env.addContext("repo", repo);
		Env.addContext("downloadPrefix", downloadPrefix);

		initHttpsConfig();
	}

	private static void initHttpsConfig() {
		// Captured once here; every later verification delegates to this verifier.
		final HostnameVerifier platformVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
		HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier() {
			public boolean verify(String hostname, SSLSession sslSession) {
				return platformVerifier.verify(hostname, sslSession);
			}
		});
	}

	public boolean isRunning() {
		return this.running;
	}

	/**
	 * Can run twice, explicitly and from the shutdown hook. Nulling the context makes the second
	 * call skip closing it.
	 */
	@Override
	public void close() {
		running = false;
		if (startup != null) {
			startup.interrupt();
		}
		if (monitorAndDumpThread != null) {
			monitorAndDumpThread.interrupt();
		}
		if (applicationContext != null) {
			log.info("stopping Application...");
			applicationContext.close();
			applicationContext = null;
		}
	}

	private void addShutdownHook() {
		Runtime.getRuntime().addShutdownHook(new ShutdownHookThread());
	}

	private class ShutdownHookThread extends Thread {
		@Override
		public void run() {
			// Exceptions are dropped so they do not interfere with JVM shutdown.
			try {
				close();
			} catch (Exception e) {
			}
		}
	}
}
