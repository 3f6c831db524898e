package com.soldazo.cloudsoft.agent.common;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Messages of the agent, from the bundle com/soldazo/cloudsoft/agent/common/messages*.properties
 * of the default locale. A key the bundle lacks is returned as it is.
 */
public class AgentResources {

	private static final String BUNDLE = "com.soldazo.cloudsoft.agent.common.messages";

	public static String getString(String key) {
		try {
			return ResourceBundle.getBundle(BUNDLE).getString(key);
		} catch (MissingResourceException e) {
			return key;
		}
	}
}
