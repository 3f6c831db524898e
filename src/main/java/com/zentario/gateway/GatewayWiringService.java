package com.zentario.gateway;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Service;

/**
 * Runs in Spring phase 1. It starts all GatewayPhased beans in ascending phase order and stops
 * them in reverse.
 */
@Service
public class GatewayWiringService extends GatewaySmartLifecycle {

	@Autowired
	private ApplicationContext appCtx;

	@Override
	protected void doStart() throws Exception {
		Map<String, GatewayPhased> beans = appCtx.getBeansOfType(GatewayPhased.class);
		log.info("starting {} gateway phases...", beans.size());

		List<Entry<String, GatewayPhased>> phases = new ArrayList<>(beans.entrySet());
		Collections.sort(phases, new Comparator<Map.Entry<String, GatewayPhased>>() {

			@Override
			public int compare(Entry<String, GatewayPhased> o1, Entry<String, GatewayPhased> o2) {
				// Only the sign of the difference is used. Ties are broken by bean name, so the
				// order is stable.
				int ret = o1.getValue().getPhase() - o2.getValue().getPhase();
				if (ret != 0) {
					return ret > 0 ? 1 : -1;
				}
				return o1.getKey().compareTo(o2.getKey());
			}
		});

		for (Entry<String, GatewayPhased> entry : phases) {
			log.info("starting gateway component {} of phase {}", entry.getKey(), entry.getValue().getPhase());
			// A throwing start() ends the loop, leaving later components unstarted, and the
			// superclass then force-stops the process.
			entry.getValue().start();
		}
	}

	@Override
	protected void doStop() {
		Map<String, GatewayPhased> beans = appCtx.getBeansOfType(GatewayPhased.class);
		log.info("stopping {} gateway phases...", beans.size());

		List<Entry<String, GatewayPhased>> phases = new ArrayList<>(beans.entrySet());
		// The exact reverse of the start order, with bean names descending within a phase.
		Collections.sort(phases, new Comparator<Map.Entry<String, GatewayPhased>>() {

			@Override
			public int compare(Entry<String, GatewayPhased> o1, Entry<String, GatewayPhased> o2) {
				int ret = o1.getValue().getPhase() - o2.getValue().getPhase();
				if (ret != 0) {
					return ret > 0 ? -1 : 1;
				}
				return o2.getKey().compareTo(o1.getKey());
			}
		});

		for (Entry<String, GatewayPhased> entry : phases) {
			log.debug("stopping gateway component {} of phase {}", entry.getKey(), entry.getValue().getPhase());
			// Each stop is isolated so that one failure does not leave later components running.
			try {
				entry.getValue().stop();
			} catch (Throwable e) {
				log.error("error stopping gateway component {} of phase {}", entry.getKey(), entry.getValue().getPhase(), e);
			}
		}
	}

	@Override
	public int getPhase() {
		return 1;
	}
}
