/*
 * Reads and changes the Windows IPv4 routing table by launching route and tracert through cmd.exe
 * and parsing their English text output. Every command line starts with chcp 437 so the console
 * uses a fixed code page, and values spliced into it pass isSafeArgument or
 * GatewayUtil.isValidGateway first. Listing methods use the route output cached in RouteInfoCache
 * when given null, and getCurrentRouteRules reuses one output for both the route rows and the
 * default gateway. Add methods delete the existing route first, and treat output containing
 * "failed" as failure even when the exit code is 0.
 */
package com.soldazo.cloudsoft.agent.common.route.impl;

import com.zentario.common.service.ExecuteResult;
import com.zentario.common.util.ExecuteUtil;
import com.zentario.common.util.StringUtil;
import com.soldazo.cloudsoft.agent.access.IpMaskUtil;
import com.soldazo.cloudsoft.agent.common.route.GatewayService;
import com.soldazo.cloudsoft.agent.common.route.RouteInfoCache;
import com.soldazo.cloudsoft.agent.common.util.GatewayUtil;
import com.soldazo.cloudsoft.agent.common.util.OSUtil;

import java.io.BufferedReader;
import java.io.StringReader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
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

public class WindowsGatewayServiceImpl extends AbstractGatewayService implements GatewayService {
  private static final Logger logger = LoggerFactory.getLogger(WindowsGatewayServiceImpl.class);
  /**
   * Captures the gateway column, the third column, of each row whose destination is 0.0.0.0.
   */
  private static Pattern ALL_GATEWAYS_PATTERN = Pattern.compile("\\s+0\\.0\\.0\\.0\\s+[0-9\\.]+\\s+([0-9\\.]+)\\s+");
  private static Pattern DEFAULT_GATEWAY_PATTERN_WIN7 = Pattern.compile("\\s+0\\.0\\.0\\.0\\s+[0-9\\.]+\\s+([0-9\\.]+|On-link)\\s+([0-9\\.]+)\\s+(\\d{1,9})");
  /**
   * Used when the output has "Default Gateway:" lines; the last such line found is returned.
   */
  private static Pattern DEFAULT_GATEWAY_PATTERN = Pattern.compile("Default Gateway:\\s+([0-9\\.]+)");
  /**
   * A route table row of destination, netmask, gateway or On-link, and interface, each a full
   * dotted quad except On-link.
   */
  private static final Pattern CURRRENT_ROUTE_RULES_PATTERN = Pattern.compile("^\\s+([0-9]+\\.[0-9]+\\.[0-9]+\\.[0-9]+)\\s+([0-9]+\\.[0-9]+\\.[0-9]+\\.[0-9]+)\\s+([0-9]+\\.[0-9]+\\.[0-9]+\\.[0-9]+|On-link)\\s+([0-9]+\\.[0-9]+\\.[0-9]+\\.[0-9]+)\\s+");
  /**
   * Matches a first-hop line of tracert output and captures the last dotted quad on that line.
   */
  private static final Pattern GATEWAY_PATTERN = Pattern.compile("\\s+1.*\\s+([0-9]+\\.[0-9]+\\.[0-9]+\\.[0-9]+)");
  // arguments spliced into a cmd.exe command line must not carry shell metacharacters
  private static final Pattern SAFE_ARGUMENT_PATTERN = Pattern.compile("[0-9A-Za-z\\.:\\-]+");

  private RouteInfoCache routeInfoCache = RouteInfoCache.getInstance();

  private static boolean isSafeArgument(String value) {
    return value != null && SAFE_ARGUMENT_PATTERN.matcher(value).matches();
  }

  @Override
  public Set<String> getAllGateways(ExecuteResult routeRulesResult) {
    // Exceptions are caught and logged, so callers get an empty or partial set instead of an
    // error.
    Set<String> result = new HashSet<String>();
    try {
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
        logger.error("get all gateways failed. exitValue : " + exitValue);
      }
    } catch (Exception e) {
      logger.error("get all gateways failed. exception : " + e);
    }

    return result;
  }

  @Override
  public boolean configureDefaultGateway(String gateway) {
    if (!GatewayUtil.isValidGateway(gateway)) {
      logger.error("invalid gateway : " + gateway);
      return false;
    }

    // Removes the current default route first; its result is not checked, so a failed delete does
    // not stop the add.
    this.deleteRouteRule("0.0.0.0");

    try {
      // The gateway is appended only after the isValidGateway check above, and the route gets
      // metric 1.
      StringBuffer command = new StringBuffer("chcp 437 & route add 0.0.0.0 mask 0.0.0.0 ");

      command.append(gateway).append(" metric 1");
      ExecuteResult resultHandler = ExecuteUtil.executeCommand(new String[] {
          "cmd.exe", "/c", command.toString()
      }, 10000);

      int exitValue = resultHandler.getExitCode();
      if (exitValue == 0) {
        // Exit code 0 alone is not taken as success: output containing "failed" makes the call
        // return false.
        String errput = resultHandler.getExecuteOut();
        if (!StringUtil.isEmpty(errput) && errput.contains("failed")) {
          logger.error("configure default gateway failed. exception : " + errput);
          return false;
        }
        return true;
      }
      logger.error("configure default gateway failed. exception : " + resultHandler.getExitCode());
      return false;
    } catch (Exception e) {
      logger.error("configure default gateway failed. exception : " + e);
      return false;
    }
  }

  @Override
  public String getDefaultGateway(ExecuteResult routeRulesResult) {
    String result = null;

    try {
      if (routeRulesResult == null) {
        routeRulesResult = routeInfoCache.getRouteRulesResult();
      }

      int exitValue = routeRulesResult.getExitCode();
      if (exitValue == 0) {
        // OSUtil.isWinHighThanXp selects the route-table pattern; otherwise the last "Default
        // Gateway:" value is used.
        if (OSUtil.isWinHighThanXp()) {
          Matcher matcher = DEFAULT_GATEWAY_PATTERN_WIN7.matcher(routeRulesResult.getExecuteOut());
          // Starts at the largest int so the first match is always taken; with metrics 25 then 10
          // the result moves to the metric-10 row, and on equal metrics the later row wins because
          // of <=.
          int metric = Integer.MAX_VALUE;

          // pick the default route with the lowest metric
          while (matcher.find()) {
            int temp = Integer.parseInt(matcher.group(3));
            if (temp <= metric) {
              metric = temp;
              result = matcher.group(1);
              // An On-link default route names no next hop, so the interface address is returned
              // as the gateway.
              if ("On-link".equals(result)) {
                result = matcher.group(2);
              }

            }
          }

        } else {
          Matcher matcher = DEFAULT_GATEWAY_PATTERN.matcher(routeRulesResult.getExecuteOut());

          while (matcher.find()) {
            result = matcher.group(1);
          }
        }
      } else {
        logger.error("get default gateway failed. exception : " + exitValue);
      }
    } catch (Exception e) {
      logger.error("get default gateway failed. exception : " + e);
    }
    return result;
  }

  @Override
  public boolean configureRouteRule(String target, String netmask, String gateway) {
    if (!GatewayUtil.isValidGateway(gateway)) {
      logger.error("invalid gateway : " + gateway);
      return false;
    }
    // target and netmask reach cmd.exe unquoted, so both must pass isSafeArgument; the gateway was
    // checked by isValidGateway.
    if (!isSafeArgument(target) || !isSafeArgument(netmask)) {
      logger.error("invalid route rule : " + target + "/" + netmask);
      return false;
    }
    // Clears an existing route to the same target first; its result is ignored.
    this.deleteRouteRule(target);

    try {
      StringBuffer command = new StringBuffer("chcp 437 & route add ");

      command.append(target).append(" mask ").append(netmask).append(" ").append(gateway).append(" metric 1");

      ExecuteResult resultHandler = ExecuteUtil.executeCommand(new String[] {
          "cmd.exe", "/c", command.toString()
      }, 10000);

      int exitValue = resultHandler.getExitCode();
      if (exitValue == 0) {
        String errput = resultHandler.getExecuteOut();
        if (!StringUtil.isEmpty(errput) && errput.contains("failed")) {
          logger.error("configure subnet route failed. exception : " + errput);
          return false;
        }
        return true;
      }
      logger.error("configure subnet route failed. exception : " + resultHandler.getExitCode());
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
        // The log carries the command output while the exception carries the exit code.
        logger.error("get all gateways failed. exception : " + routeRulesResult.getExecuteOut());
        throw new Exception("exitCode : " + exitValue);
      }

      String output = routeRulesResult.getExecuteOut();
      BufferedReader reader = null;

      try {
        reader = new BufferedReader(new StringReader(output));
        String line = null;
        while ((line = reader.readLine()) != null) {
          Matcher matcher = CURRRENT_ROUTE_RULES_PATTERN.matcher(line);

          if (matcher.find()) {
            String target = matcher.group(1);
            String netmask = matcher.group(2);
            String gateway = matcher.group(3);
            String iface = matcher.group(4);
            if (iface.equals(gateway) || iface.equals(target) || "0.0.0.0".equals(target) || "127.0.0.1".equals(target) || "127.0.0.0".equals(target) || "224.0.0.0".equals(target)) {
              continue;
            }
            if ("127.0.0.1".equals(gateway)) {
              continue;
            }
            if (!IpMaskUtil.isValidIP(target)) {
              continue;
            }
            if ("On-link".equals(gateway)) {
              gateway = iface;
            }
            result.put(target + "/" + netmask, gateway);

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
        if (iface.isVirtual() || iface.isLoopback()) {
          continue;
        }

        List<InterfaceAddress> iaddrs = iface.getInterfaceAddresses();
        // Masks come from GatewayUtil.getWinNetMaskByIps keyed by host address rather than from
        // the prefix length; an address with no entry is skipped just below.
        Map<String, String> ipMaskMap = GatewayUtil.getWinNetMaskByIps(iaddrs);
        for (InterfaceAddress iaddr : iaddrs) {
          if (iaddr == null) {
            continue;
          }
          InetAddress addr = iaddr.getAddress();

          if (addr instanceof Inet4Address) {
            InetAddress netmaskAddr = null;
            String netMask = ipMaskMap.get(addr.getHostAddress());

            if (StringUtil.isEmpty(netMask)) {
              continue;
            }
            try {
              netmaskAddr = InetAddress.getByName(netMask);
            } catch (UnknownHostException e) {

            }

            // The subnet entry maps to the interface's own address and, written after the parsed
            // rows, replaces any parsed row with the same key.
            InetAddress localnetAddr = getIPv4LocalNet(addr, netmaskAddr);

            result.put(localnetAddr.getHostAddress() + "/" + netmaskAddr.getHostAddress(), addr.getHostAddress());
          }
        }
      }

      // Read from the same route output rather than a new command and stored under the all-zero
      // key; the value may be null.
      result.put("0.0.0.0/0.0.0.0", this.getDefaultGateway(routeRulesResult));

      return result;
    } catch (Exception e) {
      logger.error("get all gateways failed. exception : " + e);
      // Any failure is rethrown as a plain Exception whose message is "exitCode : " plus the
      // original message.
      throw new Exception("exitCode : " + e.getMessage());
    }
  }

  @Override
  public boolean deleteRouteRule(String target) {
    if (!isSafeArgument(target)) {
      logger.error("invalid target : " + target);
      return false;
    }
    try {
      StringBuffer command = new StringBuffer("chcp 437 & route delete ");

      command.append(target);

      ExecuteResult executeResult = ExecuteUtil.executeCommand(new String[] {
          "cmd.exe", "/c", command.toString()
      }, 10000);

      // True only for exit code 0; unlike the add methods, the output text is not checked for
      // "failed".
      int exitValue = executeResult.getExitCode();
      if (exitValue == 0) {
        return true;
      }
      logger.error("delete routeRule failed. exception : " + executeResult.getExitCode());
      return false;
    } catch (Exception e) {
      logger.error("delete routeRule failed. exception : " + e);
      return false;
    }
  }

  @Override
  public String getGateway(String remoteAddress) {
    String result = null;
    if (!isSafeArgument(remoteAddress)) {
      logger.error("invalid remote address : " + remoteAddress);
      return result;
    }

    try {
      // -d skips name lookups, -h 1 stops after the first hop and -w 1 waits 1 ms per reply, so
      // the first-hop router is taken as the gateway; the whole run has a 2-second timeout.
      StringBuffer command = new StringBuffer("chcp 437 & tracert -d -h 1 -w 1 ");
      command.append(remoteAddress);
      ExecuteResult executeResult = ExecuteUtil.executeCommand(new String[] {
          "cmd.exe", "/c", command.toString()
      }, 2000);

      int exitValue = executeResult.getExitCode();
      if (exitValue == 0) {
        Matcher matcher = GATEWAY_PATTERN.matcher(executeResult.getExecuteOut());

        // Each later match replaces the earlier one, so the last match is returned; null when
        // nothing matches or the command fails.
        while (matcher.find()) {
          result = matcher.group(1);
        }
      } else {
        logger.error("get gateway failed. exception : " + executeResult.getExitCode());
      }
    } catch (Exception e) {
      logger.error("get gateway failed. exception : " + e);
    }
    return result;
  }
}
