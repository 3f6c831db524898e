package com.zentario.gateway;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Gateway Phased Lifecycle Bean
 */
public abstract class AbstractGatewayPhrased implements GatewayPhased {

	protected final Logger log = LoggerFactory.getLogger(getClass());
	private volatile boolean running;

	protected void init() throws Exception {
	}

	protected void doStart() throws Exception {
	}

	@Override
	public final void start() throws Exception {
		// running is set before init(), so a failed start still reports running, and further
		// start() calls do nothing until stop().
		if (running) {
			return;
		}
		running = true;
		log.trace("starting {}", this);

		try {
			init();
			doStart();
		} catch (Exception e) {
			log.error("error starting {}", this, e);
			throw e;
		}
		log.trace("started {}", this);
	}

	@Override
	public final void stop() {
		running = false;
		log.trace("stopping {}", this);
		try {
			doStop();
		} catch (Exception e) {
			log.error("error stopping {}", this, e);
		}
		log.trace("stopped {}", this);
	}

	protected void doStop() throws Exception {
	}

	@Override
	public abstract int getPhase();

	public final boolean isRunning() {
		return running;
	}
}
