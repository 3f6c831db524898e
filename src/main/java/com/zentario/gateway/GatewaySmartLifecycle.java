package com.zentario.gateway;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.SmartLifecycle;

/**
 * Gateway Phased Lifecycle Bean
 */
public abstract class GatewaySmartLifecycle implements SmartLifecycle {

	/**
	 * A failure in init() or doStart() stops the whole process with exit code 1 instead of
	 * throwing.
	 */
	protected final Logger log = LoggerFactory.getLogger(this.getClass());
	private volatile boolean running = false;

	@Override
	public boolean isAutoStartup() {
		return true;
	}

	protected void doStart() throws Exception {
	}

	protected void init() throws Exception {
	}

	@Override
	public final void start() {
		if (running) {
			return;
		}
		running = true;
		log.info("starting {} at spring phrase {}", this, getPhase());

		try {
			init();
			doStart();
		} catch (Exception e) {
			log.error("starting {} fail", this, e);
			Application.forceStop(1);
			return;
		}
		log.info("started {}", this);
	}

	private static void exit(int exitCode, String fatalError) {
		if (fatalError != null) {
			System.setProperty("ha.fatal_error", fatalError);
		}
		new Thread(new Runnable() {

			@Override
			public void run() {
				System.exit(1);
			}
		}, "EXIT").start();
	}

	@Override
	public final void stop() {
		running = false;
		log.info("stopping {}", this);
		doStop();
		log.info("stopped {}", this);
	}

	protected void doStop() {
	}

	@Override
	public final void stop(Runnable callback) {
		// The callback runs even if stop() throws, so Spring's shutdown is not left waiting.
		try {
			stop();
		} finally {
			callback.run();
		}
	}

	@Override
	public boolean isRunning() {
		return running;
	}

	@Override
	public abstract int getPhase();
}
