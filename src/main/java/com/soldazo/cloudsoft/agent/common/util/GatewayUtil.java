/*
 * Decides whether a gateway lies on the same IPv4 subnet as any local interface, and reads Windows
 * subnet masks from ipconfig output. isValidGateway walks every interface address, takes its mask
 * from ipconfig text on Windows or from the prefix length elsewhere, and compares network parts
 * byte by byte. The ipconfig text comes from the shared RouteInfoCache singleton, so both mask
 * lookups read the same captured output instead of running a command.
 */
package com.soldazo.cloudsoft.agent.common.util;

import com.zentario.common.service.ExecuteResult;
import com.soldazo.cloudsoft.agent.common.route.RouteInfoCache;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GatewayUtil {
    private static final Logger logger = LoggerFactory.getLogger(GatewayUtil.class);

    private static RouteInfoCache routeInfoCache = RouteInfoCache.getInstance();
    /**
     * Returns true at the first interface address whose network matches; an IPv6 gateway, a
     * failure to list interfaces, or no match gives false.
     */
    public static boolean isValidGateway(String gateway) {
        //先检查是IPv4地址
        boolean isIPv4 = IPAddressUtil.isIPv4LiteralAddress(gateway);
        if(isIPv4) {
            try {
                //循环获取本机网卡IP
                Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces();
                while (ifaces.hasMoreElements()) {
                    NetworkInterface iface = ifaces.nextElement();
                    List<InterfaceAddress> addresses = iface.getInterfaceAddresses();
                    for (InterfaceAddress address : addresses) {
                        // 跳过为空的地址
                        if (address == null) {
                            continue;
                        }

                        // 当前仅处理IPv4
                        InetAddress ipAddress = address.getAddress();
                        // IPv6 addresses are skipped, so only IPv4 interface addresses take part
                        // in the comparison.
                        if (ipAddress instanceof Inet6Address) {
                            continue;
                        }

                        InetAddress netmaskAddress = null;
                        //如果是windows的话，从ipconfig的输出中查询subnet mask
                        if(OSUtil.isWindows()) {
                            String netMask = getWinNetMaskByIp(ipAddress.getHostAddress());
                            // An interface address with no mask found in the ipconfig text is
                            // skipped.
                            if (netMask == null) {
                                continue;
                            }
                            try {
                                netmaskAddress = InetAddress.getByName(netMask);
                            } catch (UnknownHostException e1) {
                                // 应该不会发生该异常
                            }
                        }
                        else {
                            //linux和mac直接获取subnet mask
                            short netPrefix = address.getNetworkPrefixLength();
                            netmaskAddress = IPAddressUtil.getIPv4LocalNetMask(ipAddress, netPrefix);
                        }

                        byte[] ipAddressBytes = ipAddress.getAddress();
                        byte[] netmaskAddressBytes = netmaskAddress.getAddress();
                        byte[] gatewayAddressBytes = IPAddressUtil.textToNumericFormatV4(gateway);
                        boolean result = true;
                        for (int i = 0; i < ipAddressBytes.length; i++) {
                            byte b1 = (byte) (ipAddressBytes[i] & netmaskAddressBytes[i]);
                            byte b2 = (byte) (gatewayAddressBytes[i] & netmaskAddressBytes[i]);
                            if (b1 != b2) {
                                result = false;
                                break;
                            }
                        }
                        //判断gateway是否跟本网卡IP的网络地址一致，如果任一网卡通过，就算做合法的gateway，否则为非法
                        if (result) {
                            return result;
                        }
                    }
                }
                return false;
            }
            catch (SocketException e) {
                logger.error("get network interfaces failed, exception : " + e);
                return false;
            }
        }
        else {
            //暂不支持IPv6格式
            logger.error("only support IPv4 address, gateway : " + gateway);
            return false;
        }
    }

    public static String getWinNetMaskByIp(String ip) {
        BufferedReader br = null;
        String line = null;
        try {
            ExecuteResult resultHandler = routeInfoCache.getIpconfigResultHandler();
            br = new BufferedReader(new StringReader(resultHandler.getExecuteOut()));
            boolean findFlag= false;
            while((line = br.readLine()) != null) {
                if(holdsAddress(line, ip)) {
                    findFlag = true;
                    continue;
                }

                if(findFlag && line.indexOf("Subnet Mask") != -1) {
                    Matcher mc = Pattern.compile("\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}").matcher(line);
                    if(mc.find()) {
                        return mc.group();
                    }
                    else {
                        // A mask line without a dotted quad disarms the search, so the address
                        // must appear again before another mask is accepted.
                        findFlag = false;
                    }
                }
            }
        }
        catch (IOException ioex) {
            logger.error("读取ipconfg错误：", ioex);
        }
        return null;
    }

    /**
     * Batch form that maps each IPv4 address to its mask; null entries and IPv6 addresses are
     * skipped, and an address whose mask is not found gets no entry.
     */
    public static Map<String, String> getWinNetMaskByIps(List<InterfaceAddress> iaddrs) {
        Map<String, String> ipMaskMap = new HashMap<String, String>();
        List<String> ips = new ArrayList<String>();
        for (InterfaceAddress iaddr : iaddrs) {
            if (iaddr == null) {
                continue;
            }
            InetAddress addr = iaddr.getAddress();
            if (addr instanceof Inet4Address) {
                ips.add(addr.getHostAddress());
            }
        }

        if (ips.isEmpty()) {
            return ipMaskMap;
        }

        String line = null;
        ExecuteResult resultHandler = routeInfoCache.getIpconfigResultHandler();
        BufferedReader br = new BufferedReader(new StringReader(resultHandler.getExecuteOut()));
        // One reader is shared by all addresses, so each search resumes after the line where the
        // previous mask was found; once the text is exhausted, the remaining addresses get no
        // entry.
        for (String addr : ips) {
            boolean findFlag = false;
            try {
                while ((line = br.readLine()) != null) {
                    if (holdsAddress(line, addr)) {
                        findFlag = true;
                        continue;
                    }
                    if (findFlag && line.indexOf("Subnet Mask") != -1) {
                        Matcher mc = Pattern.compile("\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}").matcher(line);
                        if (mc.find()) {
                            ipMaskMap.put(addr, mc.group());
                            break;
                        } else {
                            findFlag = false;
                        }
                    }
                }
            } catch (IOException ioex) {
                logger.error("读取ipconfg错误：", ioex);
            }
        }
        return ipMaskMap;
    }

    /** Whether the line holds the address whole, so 10.0.0.1 is not found in 10.0.0.10 or 110.0.0.1. */
    private static boolean holdsAddress(String line, String address) {
        // Pattern.quote makes the dots literal; the lookbehind rejects a preceding digit or dot,
        // and the lookahead a following digit.
        return Pattern.compile("(?<![\\d.])" + Pattern.quote(address) + "(?!\\d)").matcher(line).find();
    }

    /**
     * Prints the mask looked up for one hard-coded address, or null.
     */
    public static void main(String[] args) {
        System.out.println(getWinNetMaskByIp("192.168.9.222"));
    }
}
