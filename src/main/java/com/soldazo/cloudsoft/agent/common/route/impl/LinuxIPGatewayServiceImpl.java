package com.soldazo.cloudsoft.agent.common.route.impl;

import com.zentario.common.service.ExecuteResult;
import com.zentario.common.util.IOUtil;
import com.soldazo.cloudsoft.agent.common.route.RouteInfoCache;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Parses "ip route" output instead of netstat. Route changes and lookups reuse the parent's route
 * and ip commands.
 */
public class LinuxIPGatewayServiceImpl extends LinuxGatewayServiceImpl {
    /**
     * These private fields hide the parent's. Methods reached through super still use the parent's
     * patterns.
     */
    private final static Logger logger = LoggerFactory
            .getLogger(LinuxIPGatewayServiceImpl.class);
    /**
     * 中間匹配的gateway信息關鍵字
     */
    private static final Pattern ALL_GATEWAYS_PATTERN = Pattern.compile("via\\s+([0-9]+\\.[0-9]+\\.[0-9]+\\.[0-9]+)\\s+dev");

    /**
     * 起始的gateway的信息關鍵字
     */
    private static final Pattern DEFAULT_GATEWAY_PATTERN = Pattern
            .compile("default\\s+via\\s+([0-9]+\\.[0-9]+\\.[0-9]+\\.[0-9]+)\\s+dev");

	/**
	 * 規則： 100.125.129.0/24 dev eth1 scope link 192.168.10.0/24 dev eth0 proto kernel
	 * scope link src 192.168.1.204 100.125.0.0/16 via 192.168.10.231 dev xenbr0; a route
	 * through a gateway gives the gateway, a local network its src address. A host route
	 * has no prefix, e.g. 10.10.2.99 via 192.168.10.231 dev xenbr0.
	 */
	private static final Pattern CURRENT_ROUTE_RULES_PATTERN = Pattern
			.compile("^([0-9]+\\.[0-9]+\\.[0-9]+\\.[0-9]+(?:/[0-9]+)?)\\s+(?:via\\s+|dev.*\\s+src\\s+)([0-9]+\\.[0-9]+\\.[0-9]+\\.[0-9]+)");

	private RouteInfoCache routeInfoCache = RouteInfoCache.getInstance();

	/*
	 * 100.125.129.0/24 dev eth1 scope link 192.168.10.0/24 dev eth0 proto kernel
	 * scope link src 192.168.1.204 192.168.10.0/24 dev xenbr0 proto kernel scope
	 * link src 192.168.10.199 169.254.0.0/16 dev my1 scope link metric 1004
	 * 169.254.0.0/16 dev my0 scope link metric 1006 169.254.0.0/16 dev eth0 scope
	 * link metric 1008 10.10.3.0/24 dev br7311 scope link metric 1009 100.125.0.0/16
	 * via 192.168.10.231 dev xenbr0 default via 192.168.10.1 dev xenbr0
	 */
	@Override
	public Set<String> getAllGateways(ExecuteResult routeRulesResult) {
		Set<String> result = new HashSet<String>();
		if (null == routeRulesResult) {
			routeRulesResult = routeInfoCache.getRouteRulesResult();
		}
		int exitValue = routeRulesResult.getExitCode();
		if (exitValue == 0) {
			BufferedReader reader = null;
			try {
				reader = new BufferedReader(new StringReader(routeRulesResult
						.getExecuteOut()));
				String line = null;
				while ((line = reader.readLine()) != null) {
					Matcher matcher = ALL_GATEWAYS_PATTERN.matcher(line);
					if (matcher.find()) {
						String target = matcher.group(1);
						result.add(target);
					}
				}
			} catch (IOException e) {
				// A read error leaves the set with whatever lines were parsed before it.
				e.printStackTrace();
			} finally {
				if (reader != null) {
					IOUtil.closeQuietly(reader);
				}
			}
		} else {
			logger.error("get all gateways failed. exitCode : " + exitValue);
		}

		return result;
	}

	/*
	 * default via 192.168.10.1 dev xenbr0
	 */
	@Override
	public String getDefaultGateway(ExecuteResult routeRulesResult) {
		String result = null;
		if (null == routeRulesResult) {
			routeRulesResult = routeInfoCache.getRouteRulesResult();
		}
		int exitValue = routeRulesResult.getExitCode();
		if (exitValue == 0) {

			Matcher matcher = DEFAULT_GATEWAY_PATTERN.matcher(routeRulesResult
					.getExecuteOut());
			if (matcher.find()) {

				result = matcher.group(1);
			}
		} else {
			logger.error("get default gateway failed. exitCode : "
					+ routeRulesResult.getExitCode());
		}
		return result;

	}

	@Override
	public boolean configureDefaultGateway(String gateway) {
		return super.configureDefaultGateway(gateway);

	}

	@Override
	public boolean configureRouteRule(String target, String netmask,
			String gateway) {
		return super.configureRouteRule(target, netmask, gateway);
	}

	/*
	 * 100.125.129.0/24 dev eth1 scope link 192.168.10.0/24 dev eth0 proto kernel
	 * scope link src 192.168.1.204 192.168.10.0/24 dev xenbr0 proto kernel scope
	 * link src 192.168.10.199 169.254.0.0/16 dev my1 scope link metric 1004
	 * 169.254.0.0/16 dev my0 scope link metric 1006 169.254.0.0/16 dev eth0 scope
	 * link metric 1008 10.10.3.0/24 dev br7311 scope link metric 1009 100.125.0.0/16
	 * via 192.168.10.231 dev xenbr0 default via 192.168.10.1 dev xenbr0
	 */
	@Override
	public Map<String, String> getCurrentRouteRules(
			ExecuteResult routeRulesResult) throws Exception {
		Map<String, String> result = new HashMap<String, String>();
		try {
			if (null == routeRulesResult) {
				routeRulesResult = routeInfoCache.getRouteRulesResult();
			}

			int exitValue = routeRulesResult.getExitCode();
			if (exitValue == 0) {
				BufferedReader reader = null;
				try {
					reader = new BufferedReader(new StringReader(
							routeRulesResult.getExecuteOut()));
					String line = null;
					while ((line = reader.readLine()) != null) {
						Matcher matcher = CURRENT_ROUTE_RULES_PATTERN
								.matcher(line);
						if (matcher.find()) {
							String target = matcher.group(1);
							String ip = matcher.group(2);
							result.put(target, ip);
						}
					}
				} finally {
					if (reader != null) {
						reader.close();
					}
				}
			} else {
				logger.error("get all gateways failed. exitCode : " + exitValue);
			}

			result.putAll(getDefaultRouteRules());
			// The default entry uses the dotted key, and its value is null when no "default via"
			// row exists.
			result.put("0.0.0.0/0.0.0.0", getDefaultGateway(routeRulesResult));
			return result;
		} catch (Exception e) {
			logger.error("get all gateways failed. exception : " + e);
			throw new Exception("exitCode : " + e.getMessage());

		}
	}

	/*
	 * Deleting network or host
	 */
	@Override
	public boolean deleteRouteRule(String target) {
		return super.deleteRouteRule(target);

	}

	@Override
	public String getGateway(String remoteAddress) {
		return super.getGateway(remoteAddress);
	}

}
