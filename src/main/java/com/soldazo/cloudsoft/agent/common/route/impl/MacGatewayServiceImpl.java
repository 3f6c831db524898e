/*
 * Reads and changes the macOS IPv4 routing table by running the route command through ExecuteUtil
 * and parsing its text output with regular expressions. Lookups that take an ExecuteResult use the
 * route listing held by the shared RouteInfoCache when given null, so several parses can share one
 * command run. getCurrentRouteRules merges three sources into one map keyed "target/netmask":
 * parsed route lines, the IPv4 subnet of each non-virtual, non-loopback interface, and the default
 * gateway. Each write method deletes any existing route before adding the new one, and its
 * failures are logged and returned as false rather than thrown.
 */
package com.soldazo.cloudsoft.agent.common.route.impl;

import com.zentario.common.service.ExecuteResult;
import com.zentario.common.util.ExecuteUtil;
import com.soldazo.cloudsoft.agent.common.route.GatewayService;
import com.soldazo.cloudsoft.agent.common.route.RouteInfoCache;
import com.soldazo.cloudsoft.agent.common.util.GatewayUtil;

import java.io.BufferedReader;
import java.io.StringReader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MacGatewayServiceImpl extends AbstractGatewayService implements GatewayService {
  private static final Logger logger = LoggerFactory.getLogger(MacGatewayServiceImpl.class);
  /**
   * Finds each "default <address> UG" line in the route listing and captures the gateway address
   * that follows default.
   */
  private static final Pattern ALL_GATEWAYS_PATTERN = Pattern.compile("default\\s+([0-9\\.]+)\\s+UG");
  /**
   * Matches a line that starts with a possibly shortened destination, such as "192.168.1" or "10",
   * followed by a full dotted-quad gateway; rows whose gateway is not a dotted quad do not match.
   */
  private static final Pattern CURRRENT_ROUTE_RULES_PATTERN = Pattern.compile("^([0-9\\.]+)\\s+([0-9]+\\.[0-9]+\\.[0-9]+\\.[0-9]+)");
  private static final Pattern DEFAULT_GATEWAY_PATTERN = Pattern.compile("\\s+gateway:\\s+([0-9\\.]+)");

  /**
   * Used with String.matches, which must match the whole string, so the three shapes never overlap
   * and the order in which they are tested does not change the result.
   */
  private static final String C_TYPE_ADDRESS_PATTERN = "[0-9]+\\.[0-9]+\\.[0-9]+";
  private static final String B_TYPE_ADDRESS_PATTERN = "[0-9]+\\.[0-9]+";
  private static final String A_TYPE_ADDRESS_PATTERN = "[0-9]+";

  private static final Pattern GATEWAY_PATTERN1 = Pattern.compile("\\s+gateway:\\s+([0-9]+\\.[0-9]+\\.[0-9]+\\.[0-9]+)");
  private static final Pattern GATEWAY_PATTERN2 = Pattern.compile("\\s+route to:\\s+([0-9]+\\.[0-9]+\\.[0-9]+\\.[0-9]+)");

  /**
   * Singleton that supplies the cached route listing whenever a caller passes no result.
   */
  private RouteInfoCache routeInfoCache = RouteInfoCache.getInstance();

  @Override
  public Set<String> getAllGateways(ExecuteResult routeRulesResult) {
    // A set, so a gateway named by several default lines appears once; a failed listing gives an
    // empty set.
    Set<String> result = new HashSet<String>();
    if (routeRulesResult == null) {
      routeRulesResult = routeInfoCache.getRouteRulesResult();
    }

    int exitValue = routeRulesResult.getExitCode();
    if (exitValue == 0) {
      Matcher matcher = ALL_GATEWAYS_PATTERN.matcher(routeRulesResult.getExecuteOut());
      while (matcher.find()) {
        String gateway = matcher.group(1);

        result.add(gateway);
      }
    } else {
      logger.error("get all gateways failed. exitCode : " + routeRulesResult.getExitCode());
    }
    return result;
  }

  @Override
  public String getDefaultGateway(ExecuteResult resultHandler) {
    String result = null;
    // Runs route get default with a 10-second timeout and returns the address on its gateway line,
    // or null when the command fails or prints no such line.
    resultHandler = ExecuteUtil.executeCommand(new String[] {
        "route", "get", "default"
    }, 10000);

    int exitValue = resultHandler.getExitCode();
    if (exitValue == 0) {
      Matcher matcher = DEFAULT_GATEWAY_PATTERN.matcher(resultHandler.getExecuteOut());

      if (matcher.find()) {
        result = matcher.group(1);
      }
    } else {
      logger.error("get default gateway failed. exitCode : " + resultHandler.getExitCode());
    }

    return result;
  }

  @Override
  public boolean configureDefaultGateway(String gateway) {
    if (!GatewayUtil.isValidGateway(gateway)) {
      logger.error("invalid gateway : " + gateway);
      return false;
    }
    try {
      // The old default route is removed first; a failure here is only logged, so the add below
      // still runs.
      ExecuteResult resultHandler = ExecuteUtil.executeCommand(new String[] {
          "route", "delete", "default"
      }, 10000);

      int exitValue = resultHandler.getExitCode();
      if (exitValue != 0) {
        logger.error("remove default gateway failed. exitCode : " + resultHandler.getExitCode());
      }

    } catch (Exception e) {
      logger.error("remove default gateway failed. exception : " + e);
    }

    try {
      // The return value depends only on this add: true for exit code 0, false for a non-zero code
      // or an exception.
      ExecuteResult resultHandler = ExecuteUtil.executeCommand(new String[] {
          "route", "add", "default", gateway
      }, 10000);

      int exitValue = resultHandler.getExitCode();
      if (exitValue == 0) {
        return true;
      }
      logger.error("configure default gateway failed. exitCode : " + resultHandler.getExitCode());
      return false;
    } catch (Exception e) {
      logger.error("configure default gateway failed. exception : " + e);
      return false;
    }
  }

  @Override
  public boolean configureRouteRule(String target, String netmask, String gateway) {
    if (!GatewayUtil.isValidGateway(gateway)) {
      logger.error("invalid gateway : " + gateway);
      return false;
    }
    try {
      // Clears any existing route to the same target with a 2-second timeout; a failure is logged
      // and ignored.
      ExecuteResult resultHandler = ExecuteUtil.executeCommand(new String[] {
          "route", "delete", target
      }, 2000);

      int exitValue = resultHandler.getExitCode();
      if (exitValue != 0) {
        logger.error("remove subnet route failed. exitCode : " + resultHandler.getExitCode());
      }

    } catch (Exception e) {
      logger.error("remove subnet route failed. exception : " + e);
    }

    try {
      ExecuteResult resultHandler = ExecuteUtil.executeCommand(new String[] {
          "route", "add", "-net", target, "-netmask", netmask, gateway
      }, 2000);

      int exitValue = resultHandler.getExitCode();
      if (exitValue == 0) {
        return true;
      }
      logger.error("configure subnet route failed. exitCode : " + resultHandler.getExitCode());
      return false;
    } catch (Exception e) {
      logger.error("configure subnet route failed. exception : " + e);
      return false;
    }
  }

  @Override
  public Map<String, String> getCurrentRouteRules(ExecuteResult routeRulesResult) throws Exception {
    Map<String, String> result = new HashMap<String, String>();

    try {
      if (routeRulesResult == null) {
        routeRulesResult = routeInfoCache.getRouteRulesResult();
      }

      int exitValue = routeRulesResult.getExitCode();
      if (exitValue != 0) {
        logger.error("get all gateways failed. exitCode : " + exitValue);
        // A failed listing ends the method with an exception instead of a partial map; the outer
        // catch rewraps it.
        throw new Exception("exitCode : " + exitValue);
      }

      BufferedReader reader = null;

      try {
        reader = new BufferedReader(new StringReader(routeRulesResult.getExecuteOut()));
        String line = null;
        while ((line = reader.readLine()) != null) {
          Matcher matcher = CURRRENT_ROUTE_RULES_PATTERN.matcher(line);
          if (matcher.find()) {
            String target = matcher.group(1);
            String gateway = matcher.group(2);
            String netmask = null;
            // Routes whose gateway is the loopback address are dropped.
            if (!"127.0.0.1".equals(gateway)) {

              // netstat abbreviates class A/B/C networks, so pad them to full addresses; a full
              // address is a host route
              if (target.matches(B_TYPE_ADDRESS_PATTERN)) {
                target = target + ".0.0";
                netmask = "255.255.0.0";
              } else if (target.matches(C_TYPE_ADDRESS_PATTERN)) {
                target = target + ".0";
                netmask = "255.255.255.0";
              } else if (target.matches(A_TYPE_ADDRESS_PATTERN)) {
                target = target + ".0.0.0";
                netmask = "255.0.0.0";
              } else {
                netmask = "255.255.255.255";
              }
              // A later line with the same target and mask overwrites the earlier gateway.
              result.put(target + "/" + netmask, gateway);
            }
          }
        }
      } finally {
        if (reader != null) {
          reader.close();
        }
      }

      Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces();
      NetworkInterface iface = null;

      while (ifaces.hasMoreElements()) {
        iface = ifaces.nextElement();
        if (iface.isVirtual() || iface.isLoopback())
          continue;

        List<InterfaceAddress> iaddrs = iface.getInterfaceAddresses();

        for (InterfaceAddress iaddr : iaddrs) {

          InetAddress addr = iaddr.getAddress();
          if (addr instanceof Inet4Address) {

            // Mask and network address come from the inherited helpers, built from the interface's
            // prefix length, so each local subnet maps to the interface's own address.
            InetAddress netmaskAddr = getIPv4LocalNetMask(addr, iaddr.getNetworkPrefixLength());

            InetAddress localnetAddr = getIPv4LocalNet(addr, netmaskAddr);

            // Written after the parsed routes, so an interface subnet replaces a parsed route with
            // the same key.
            result.put(localnetAddr.getHostAddress() + "/" + netmaskAddr.getHostAddress(), addr.getHostAddress());
          }
        }
      }

      // Stored last under the all-zero key from a fresh route get default call; the value can be
      // null.
      result.put("0.0.0.0/0.0.0.0", getDefaultGateway(null));
      return result;
    } catch (Exception e) {
      logger.error("get all gateways failed. exception : " + e);
      // Any failure, including one from the interface scan, is rethrown with the original message
      // behind an "exitCode : " prefix.
      throw new Exception("exitCode : " + e.getMessage());
    }
  }

  @Override
  public boolean deleteRouteRule(String target) {
    try {
      ExecuteResult executeResult = ExecuteUtil.executeCommand(new String[] {
          "route", "delete", target
      }, 10000);

      int exitValue = executeResult.getExitCode();
      if (exitValue == 0) {
        return true;
      }
      logger.error("remove subnet route failed. exitCode : " + executeResult.getExitCode());
      return false;
    } catch (Exception e) {
      logger.error("remove subnet route failed. exception : " + e);
      return false;
    }
  }

  @Override
  public String getGateway(String remoteAddress) {
    String result = null;
    try {
      // The gateway line is preferred; when it is absent the address on the "route to:" line is
      // returned, and null comes back when neither appears or the command fails or throws.
      ExecuteResult executeResult = ExecuteUtil.executeCommand(new String[] {
          "route", "-n", "get", remoteAddress
      }, 2000);

      int exitValue = executeResult.getExitCode();
      if (exitValue == 0) {
        Matcher matcher = GATEWAY_PATTERN1.matcher(executeResult.getExecuteOut());

        if (matcher.find()) {
          result = matcher.group(1);
        } else {
          matcher = GATEWAY_PATTERN2.matcher(executeResult.getExecuteOut());

          if (matcher.find()) {
            result = matcher.group(1);
          }
        }
      } else {
        logger.error("get gateway failed. exitCode : " + executeResult.getExitCode());
      }
    } catch (Exception e) {
      logger.error("get gateway failed. exception : " + e);
    }

    return result;
  }
}
