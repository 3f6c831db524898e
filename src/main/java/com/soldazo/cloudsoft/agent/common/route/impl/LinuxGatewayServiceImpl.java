package com.soldazo.cloudsoft.agent.common.route.impl;

import com.zentario.common.service.ExecuteResult;
import com.zentario.common.util.ExecuteUtil;
import com.soldazo.cloudsoft.agent.common.route.GatewayService;
import com.soldazo.cloudsoft.agent.common.route.RouteInfoCache;
import com.soldazo.cloudsoft.agent.common.util.GatewayUtil;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LinuxGatewayServiceImpl extends AbstractGatewayService implements
		GatewayService {
	private final static Logger logger = LoggerFactory
			.getLogger(LinuxGatewayServiceImpl.class);
	/**
	 *中间匹配的gateway信息关键字
	 */
	private static final Pattern ALL_GATEWAYS_PATTERN = Pattern
			.compile("[0-9\\.]+\\s+([0-9\\.]+)\\s+[0-9\\.]+\\s+UG");

	/**
	 * 起始的gateway的信息关键字
	 */
	private static final Pattern DEFAULT_GATEWAY_PATTERN = Pattern
			.compile("0\\.0\\.0\\.0\\s+([0-9\\.]+)\\s+0\\.0\\.0\\.0\\s+UG");

	/**
	 * 0.0.0.0 192.168.1.206 255.255.255.255 UGH 0 0 0 eth1
	 */
	private static final Pattern CURRENT_ROUTE_RULES_PATTERN = Pattern
			.compile("^([0-9\\.]+)\\s+([0-9\\.]+)\\s+([0-9\\\\.]+)\\s+");

	/**
	 * 相關gateway 訊息的規則樣式： 10.10.2.99 via 192.168.1.207 dev eth1 src 192.168.1.204
	 * uid 0 cache
	 */
	private static final Pattern GATEWAY_PATTERN1 = Pattern
			.compile("\\s+via\\s+([0-9]+\\.[0-9]+\\.[0-9]+\\.[0-9]+)");

	/**
	 * 相關gateway 訊息的規則樣式： 10.10.2.184 dev eth0 src 10.10.2.124 uid 0 cache
	 */
	private static final Pattern GATEWAY_PATTERN2 = Pattern
			.compile("\\s+src\\s+([0-9]+\\.[0-9]+\\.[0-9]+\\.[0-9]+)");

	/**
	 * Singleton source of route-table output for every read method that receives null.
	 */
	private RouteInfoCache routeInfoCache = RouteInfoCache.getInstance();

	/**
	 * 執行的結果信息： # netstat -rn| grep ^0.0.0.0 0.0.0.0 172.17.79.254 0.0.0.0 UG
	 * 0 0 0 eth0 0.0.0.0 172.27.0.249 128.0.0.0 UG 0 0 0 eth2 0.0.0.0
	 * 172.26.31.250 128.0.0.0 UG 0 0 0 eth1
	 */
	@Override
	public Set<String> getAllGateways(ExecuteResult routeRulesResult) {
		Set<String> result = new HashSet<String>();
		// A null argument falls back to the cached route-table output, so callers can skip running
		// the command themselves.
		if (null == routeRulesResult) {
			routeRulesResult = routeInfoCache.getRouteRulesResult();
		}
		int exitValue = routeRulesResult.getExitCode();
		if (exitValue == 0) {
			// find() scans the whole output for every row whose flags begin with UG and captures
			// the second column; the Set keeps one copy when several routes share a gateway.
			Matcher matcher = ALL_GATEWAYS_PATTERN.matcher(routeRulesResult
					.getExecuteOut());
			while (matcher.find()) {
				String gateway = matcher.group(1);
				result.add(gateway);
			}
		} else {
			// A failed command yields an empty set rather than null.
			logger.error("get all gateways failed. exitCode : " + exitValue);
		}
		return result;
	}

	/**
	 * 執行的結果信息： # netstat -rn| grep ^0.0.0.0.* 0.0.0.0 172.17.79.254 0.0.0.0
	 * UG 0 0 0 eth0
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

	/**
	 * 執行的結果信息： // route add default gw gateway
	 */
	@Override
	public boolean configureDefaultGateway(String gateway) {
		// Validation happens before any command, so an invalid gateway leaves the current default
		// route untouched.
		if (!GatewayUtil.isValidGateway(gateway)) {
			logger.error("invalid gateway : " + gateway);
			return false;
		}
		// route del default
		try {
			// Deletes the current default first. Failure here is only logged, so the add still
			// runs, e.g. when no default route exists yet.
			ExecuteResult resultHandler = ExecuteUtil.executeCommand(
					new String[] { "route", "del", "default" },
					10000L);

			int exitValue = resultHandler.getExitCode();
			if (exitValue != 0) {
				logger.error("configure default gateway failed. exitCode : "
						+ resultHandler.getExitCode());
			}
		} catch (Exception e) {
			logger.error("configure default gateway failed. exception : " + e);
		}
		try {
			ExecuteResult resultHandler = ExecuteUtil.executeCommand(new String[] {
							"route", "add", "default", "gw", gateway },
							10000L);

			// The return value reflects only the add command.
			int exitValue = resultHandler.getExitCode();
			if (exitValue != 0) {
				logger.error("configure default gateway failed. exitCode : "
						+ resultHandler.getExitCode());
				return false;
			} else {
				return true;
			}
		} catch (Exception e) {
			logger.error("configure default gateway failed. exception : " + e);
			return false;
		}

	}

	/**
	 * 執行的結果信息： route add -net target netmask netmask gw gateway metric 0
	 */
	@Override
	public boolean configureRouteRule(String target, String netmask,
			String gateway) {
		// Only the gateway is validated; target and netmask go to the command as given.
		if (!GatewayUtil.isValidGateway(gateway)) {
			logger.error("invalid gateway : " + gateway);
			return false;
		}
		try {
			// Removes any route for the target before adding. A failed delete, such as when there
			// is no existing route, is logged and ignored.
			ExecuteResult resultHandler = ExecuteUtil.executeCommand(
					new String[] { "route", "del", target },
					10000L);

			int exitValue = resultHandler.getExitCode();
			if (exitValue != 0) {
				logger.error("configure subnet route failed. exitCode : "
						+ resultHandler.getExitCode());
			}
		} catch (Exception e) {
			logger.error("configure subnet route failed. exception : " + e);
		}
		try {
			// Adds the network route with metric 0, using a shorter timeout argument than the
			// delete.
			ExecuteResult resultHandler = ExecuteUtil.executeCommand(new String[] {
									"route", "add", "-net", target,
									"netmask", netmask, "gw",
									gateway, "metric", "0" },
					2000L);

			int exitValue = resultHandler.getExitCode();
			if (exitValue != 0) {
				logger.error("configure subnet route failed. exitCode : "
						+ resultHandler.getExitCode());
				return false;
			} else {
				return true;
			}
		} catch (Exception e) {
			logger.error("configure subnet route failed. exception : " + e);
			return false;
		}

	}

	/**
	 * Parses "target gateway netmask" rows of the route table, skipping rows
	 * with 0.0.0.0 in any of these columns, then adds the local networks and
	 * the default gateway.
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
						// The pattern is anchored at the line start and needs digits or dots, so
						// header lines do not match. Groups 1, 2 and 3 are destination, gateway
						// and mask.
						if (matcher.find()) {
							String target = matcher.group(1);
							String gateway = matcher.group(2);
							String netmask = matcher.group(3);
							if ("0.0.0.0".equals(target)
									|| "0.0.0.0".equals(gateway)
									|| "0.0.0.0".equals(netmask)) {
								continue;
							}

							result.put(target + "/" + netmask, gateway);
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

			// Local networks overwrite parsed entries with the same key. The default entry is
			// added last and holds null when no default row matches.
			result.putAll(getDefaultRouteRules());
			result.put("0.0.0.0/0.0.0.0", getDefaultGateway(routeRulesResult));
			return result;
		} catch (Exception e) {
			logger.error("get all gateways failed. exception : " + e);
			// Any failure is rethrown as a plain Exception whose message starts with "exitCode :
			// ", including an interface SocketException or a null cached result.
			throw new Exception("exitCode : " + e.getMessage());

		}
	}

	/**
	 * 執行的結果信息： route del target
	 */
	@Override
	public boolean deleteRouteRule(String target) {
		try {
			// A single route del: true only on exit code 0, and exceptions are turned into false.
			ExecuteResult executeResult = ExecuteUtil.executeCommand(
					new String[] { "route", "del", target },
					10000L);
			int exitValue = executeResult.getExitCode();
			if (exitValue != 0) {
				logger.error("configure subnet route failed. exitCode : "
						+ executeResult.getExitCode());
				return false;
			} else {
				return true;
			}
		} catch (Exception e) {
			logger.error("configure subnet route failed. exception : " + e);
			return false;
		}

	}

	@Override
	public String getGateway(String remoteAddress) {
		String result = null;
		try {
			ExecuteResult executeResult = ExecuteUtil.executeCommand(
					new String[] { "ip", "route", "get", remoteAddress },
					2000L);

			int exitValue = executeResult.getExitCode();
			if (exitValue == 0) {

				Matcher matcher = GATEWAY_PATTERN1.matcher(executeResult
						.getExecuteOut());
				if (matcher.find()) {

					result = matcher.group(1);
				} else {
					matcher = GATEWAY_PATTERN2.matcher(executeResult
							.getExecuteOut());
					if (matcher.find()) {
						result = matcher.group(1);
					}
				}

			} else {
				logger.error("get gateway failed. exitCode : "
						+ executeResult.getExitCode());
			}

		} catch (Exception e) {
			logger.error("get gateway failed. exception : " + e);
		}

		// Null when the command fails, throws, or neither pattern matches.
		return result;
	}

}
