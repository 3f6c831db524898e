package com.zentario.gateway.utils;

import com.zentario.gateway.Env;

import java.io.File;
import java.net.URL;

import org.slf4j.LoggerFactory;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;

public class GatewayUtils {

	/**
	 * Configures logback from conf/logback.xml under the home folder, else from the built-in
	 * gateway-logback.xml. Log files go to logs/ under the home folder.
	 */
	public static void initLog() {
		LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
		JoranConfigurator configurator = new JoranConfigurator();
		configurator.setContext(context);
		context.reset();
		context.putProperty("LOG_HOME", Env.getRelative("logs").getAbsolutePath());
		try {
			File conf = Env.getRelative("conf/logback.xml");
			if (conf.exists()) {
				configurator.doConfigure(conf);
			} else {
				URL url = GatewayUtils.class.getClassLoader().getResource("gateway-logback.xml");
				configurator.doConfigure(url);
			}
		} catch (Exception e) {
			System.err.println("init log fail : " + e);
		}
	}
}
