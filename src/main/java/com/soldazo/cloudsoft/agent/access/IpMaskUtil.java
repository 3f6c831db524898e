/*
 * Static IPv4 helpers that convert between dotted masks and prefix lengths, validate addresses and
 * masks, derive host ranges and route keys, classify private addresses, and choose the agent's own
 * address. getMask and isValidMask feed getIPRange and getRouteIPMask. getAgentIp() ties the rest
 * together: it fetches route rules from the gateway service, follows them twice from the
 * configured portal host through getTargetUseGateway, and keeps that result only if
 * isPrivateIpAddress accepts it. Otherwise it falls back to the private IPv4 addresses found on
 * the local interfaces. The only shared state is the logger.
 */
package com.soldazo.cloudsoft.agent.access;

import com.zentario.common.util.StringUtil;
import com.soldazo.cloudsoft.agent.common.properties.AgentdPropertiesHelper;
import com.soldazo.cloudsoft.agent.common.route.GatewayHelper;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IpMaskUtil {

    private static Logger log = LoggerFactory.getLogger(IpMaskUtil.class);

    /**
     * 根据子网掩码计算掩码位数
     *
     * @param maskStr
     * @return
     */
    public static int maskStr2InetMask(String maskStr) {
        StringBuffer sb;
        String str;
        int inetmask = 0;
        int count = 0;
        /**
         * 这里是将子网掩码192.255.255.0分解成整数192 255 255 0
         */
        String[] ipSegment = maskStr.split("\\.");
        for (int n = 0; n < ipSegment.length; n++) {
            sb = new StringBuffer(Integer.toBinaryString(Integer.parseInt(ipSegment[n])));
            str = sb.reverse().toString();
            count = 0;
            // indexOf jumps to the next '1' at or after i, and the loop's i++ then steps past it,
            // so each 1 bit is counted once.
            for (int i = 0; i < str.length(); i++) {
                i = str.indexOf("1", i);
                if (i == -1)
                    break;
                count++;
            }
            inetmask += count;
        }
        return inetmask;
    }

    /**
     * 根据掩码位数计算出对应的常规的点分子网掩码
     *
     * @param mask
     * @return
     */
    public static String getMask(String mask) {
        StringBuffer netMask = new StringBuffer();
        // A non-numeric argument throws NumberFormatException; a number outside 0..32 skips the
        // block and yields an empty string.
        int maskInt = Integer.parseInt(mask);

        // 将掩码位数填入4字节（32）
        if (maskInt >= 0 && maskInt <= 32) {
            // A long shift uses only the low six bits of ~n, which equal 63-n here. For n = 24,
            // -2L << 39 sets bits 40..63, and >>> 32 leaves 0xFFFFFF00. n = 0 shifts the single 0
            // bit to the top, giving 0, and n = 32 gives 0xFFFFFFFF.
            maskInt = (int) (-2L << ~maskInt >>> 32);
            int sect1 = maskInt >> 24 & 0xff;
            int sect2 = maskInt >> 16 & 0xff;
            int sect3 = maskInt >> 8 & 0xff;
            int sect4 = maskInt & 0xff;

            netMask.append(sect1);
            netMask.append('.');
            netMask.append(sect2);
            netMask.append('.');
            netMask.append(sect3);
            netMask.append('.');
            netMask.append(sect4);
        }
        return netMask.toString();
    }

    /**
     * 验证IP地址是否合法的IP
     *
     * @param ip 输入的IP地址
     * @return true:为合法的IP地址 false:非法的IP地址
     */
    public static boolean isValidIP(String ip) {
        // 判断是否有"."字符
        if (ip.indexOf(".") == -1)
            return false;

        // 判断是否符合规则
        String[] ip_split = ip.split("\\.");
        int IP = 0;

        // 判断是否是4位IP
        if (ip_split.length != 4)
            return false;

        // 判断每一段是否在0-255
        for (int i = 0; i < ip_split.length; i++) {
            // Empty or non-numeric parts fail here: "1..2.3" splits into four parts, but parsing
            // "" throws, so it is rejected.
            try {
                IP = Integer.parseInt(ip_split[i]);
            } catch (Exception e) {
                return false;
            }

            if (IP < 0 || IP > 255)
                return false;

            // 判断输入的IP是否有0或255在第一位
            if (i == 0 && (IP == 0 || IP == 255))
                return false;

            // 判断输入的IP是否有255在第四位
            if (i == 3 && IP == 255)
                return false;
        }
        return true;
    }

    /**
     * 验证子网掩码是否合法
     *
     * @param mask
     * @return
     */
    public static boolean isValidMask(String mask) {
        String mask_bit = "";
        int MASK = 0;
        int mask_byte = 0;

        // Without a dot, the mask is read as a prefix length. Byte.parseByte fails above 127, so
        // "300" returns false through the catch, and "33" fails the range check.
        if (mask.indexOf(".") == -1) {
            try {
                mask_byte = Byte.parseByte(mask);
            } catch (Exception e) {
                return false;
            }

            if (mask_byte > 32 || mask_byte < 0)
                return false;
            else
                return true;
        } else {
            String[] mask_split = mask.split("\\.");
            String mask_string = "";

            // 判断是否是4位子网掩码
            if (mask_split.length != 4)
                return false;

            // 判断每一段是否为0或在128-255
            for (int i = 0; i < mask_split.length; i++) {
                try {
                    MASK = Integer.parseInt(mask_split[i]);
                } catch (Exception e) {
                    return false;
                }
                // Only 0 (32 leading zeros) and 128..255 (24 leading zeros) pass, so 64, negatives
                // and values over 255 are rejected here.
                if (Integer.numberOfLeadingZeros(MASK) != 24 && Integer.numberOfLeadingZeros(MASK) != 32)
                    return false;
                else
                    mask_bit = Integer.toBinaryString(MASK);

                mask_string = mask_string.concat(mask_bit);
            }
            // the ones must all come before the zeros
            return !mask_string.contains("01");
        }
    }

    /**
     * 查找目标所使用的路由网关
     *
     * @param target
     * @param routeRules
     * @return
     */
    public static String getTargetUseGateway(String target, Map<String, String> routeRules) {
        // Returns null for an empty target or a name that cannot be resolved; getByName may do a
        // DNS lookup for host names.
        if (StringUtil.isEmpty(target)) {
            return null;
        }
        if (target.contains(":")) {
            target = target.substring(0, target.indexOf(":"));
        }
        InetAddress targetAddr = null;
        try {
            targetAddr = InetAddress.getByName(target);
        } catch (UnknownHostException e) {
            return null;
        }
        String gatway = null;
        for (String key : routeRules.keySet()) {
            if ("0.0.0.0/0.0.0.0".equals(key)) {
                continue;
            }
            IpRange range = null;
            try {
                range = IpRange.parseFromString(key);
                if (!range.match(targetAddr)) {
                    continue;
                }
                gatway = routeRules.get(key);
                break;
            } catch (IpRangeFormatException ipex) {
                continue;
            }
        }

        // Also applies when a rule matched but its gateway value is empty; the result is null if
        // there is no default rule.
        if (StringUtil.isEmpty(gatway)) {
            gatway = routeRules.get("0.0.0.0/0.0.0.0");
        }
        return gatway;
    }

    /**
     * Collects IPv4 addresses from interfaces that are neither virtual (sub-interfaces) nor
     * loopback, keeping the order in which they are enumerated.
     */
    public static List<String> getLocalIp(){
        List<String> ips = new ArrayList<String>();
        try {

            Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces();
            while(ifaces.hasMoreElements()){
                NetworkInterface iface = ifaces.nextElement();
                // 过滤虚拟网卡
                if(iface.isVirtual()){
                    continue;
                }

                // 过滤回路网卡
                if(iface.isLoopback()){
                    continue;
                }

                List<InterfaceAddress> iaddrs = iface.getInterfaceAddresses();
                boolean haveGotAddress = false;
                for(InterfaceAddress iaddr: iaddrs){
                    if(iaddr==null){
                        continue;
                    }
                    InetAddress addr = iaddr.getAddress();
                    if(addr instanceof Inet4Address){
                        ips.add(addr.getHostAddress());
                        haveGotAddress = true;
                    }
                }

                // When getInterfaceAddresses gave no IPv4 address, the interface's plain address
                // list is tried instead.
                if(!haveGotAddress){
                    Enumeration<InetAddress> inetAddrs = iface.getInetAddresses();
                    while(inetAddrs.hasMoreElements()){
                        InetAddress iaddress = inetAddrs.nextElement();
                        if(iaddress==null) continue;
                        if(iaddress instanceof Inet4Address){
                            ips.add(iaddress.getHostAddress());
                        }
                    }
                }

            }

        } catch (SocketException e) {

        }

        // A SocketException is swallowed, so the caller gets whatever had been collected, possibly
        // an empty list.
        return ips;
    }

    public static String getAgentIp(Map<String, String> routeRules) {
        String portal = AgentdPropertiesHelper.getPortalHost();
        if (portal.contains(":")) {
            portal = portal.substring(0, portal.indexOf(":"));
        }
        // Two lookups: first the gateway that routes to the portal host, then the gateway that
        // routes to that gateway's own address.
        String portalGatway = getTargetUseGateway(portal, routeRules);
        portalGatway = getTargetUseGateway(portalGatway,routeRules);
        return portalGatway;
    }

    public static String getAgentIp() throws Exception {
        String gatewayIp = null;
        try {
            // Passes null to getCurrentRouteRules; any exception is logged and the local-interface
            // fallback runs instead.
            Map<String, String> routeRules = GatewayHelper.getGatewayService().getCurrentRouteRules(null);
            gatewayIp = getAgentIp(routeRules);
            if(isPrivateIpAddress(gatewayIp)){
                return gatewayIp;
            }
        } catch (Exception e) {
            log.error("get route rules error",e);
        }
        List<String> ipList = getLocalIp();
        List<String> privateIplist = new ArrayList<String>(ipList.size());
        for (String ipAddr : ipList) {
            if(isPrivateIpAddress(ipAddr)){
                privateIplist.add(ipAddr);
            }
        }
        if(privateIplist.size()>0){
            Collections.sort(privateIplist);
            return privateIplist.get(privateIplist.size()-1);
        }else{
            // Reached when no local address is private; this may return the route-based result
            // even though it is not private, or null.
            return gatewayIp;
        }
    }

    /**
     * 根据IP地址、子网掩码，计算IP范围
     *
     * @param ipAddr
     * @param maskAddr
     * @return IPRange 返回ip范围， 如null-null 或 192.168.1.2-192.168.1.100
     */
    public static String getIPRange(String ipAddr, String maskAddr) {
        if (isValidIP(ipAddr) && isValidMask(maskAddr)) {
            if (maskAddr.indexOf(".") == -1) {
                maskAddr = getMask(maskAddr);
            }

            StringBuffer IPRange = new StringBuffer();
            // 掩码为255.255.255.255或255.255.255.254时，范围即为该IP本身
            if ("255.255.255.255".equals(maskAddr) || "255.255.255.254".equals(maskAddr)) {
                IPRange.append(ipAddr).append("-").append(ipAddr);
                return IPRange.toString();
            } else {
                String[] ip_split = {"0", "0",
                        "0", "0"};
                String[] mask_split = {"0", "0",
                        "0", "0"};
                ip_split = ipAddr.split("\\.");
                mask_split = maskAddr.split("\\.");

                String startIP = "";
                String endIP = "";
                for (int i = 0; i < 4; i++) {
                    int ip_temp = Integer.parseInt(ip_split[i]);
                    int mask_temp = Integer.parseInt(mask_split[i]);

                    if (i < 3) {
                        startIP = startIP.concat(Integer.toString(ip_temp & mask_temp)).concat(".");
                        endIP = endIP.concat(Integer.toString(((~mask_temp) + 256) | ip_temp)).concat(".");
                    } else if (i == 3) {
                        // 子网掩码的最后一段，特殊处理
                        if (mask_temp != 254) {
                            startIP = startIP.concat(Integer.toString((ip_temp & mask_temp) + 1)).concat(".");
                            endIP = endIP.concat(Integer.toString((((~mask_temp) + 256) | ip_temp) - 1)).concat(".");
                        } else {
                            startIP = "null".concat(".");
                            endIP = "null".concat(".");
                        }
                    }
                }
                // Drops the trailing dot that each loop step appended.
                IPRange.append(startIP.substring(0, startIP.length() - 1)).append("-").append(endIP.substring(0, endIP.length() - 1));
                return IPRange.toString();
            }
        } else {
            return null;
        }
    }

    /**
     * 根据IP地址、子网掩码转换成用户输入的形式
     *
     * @param ipAddr
     * @param maskAddr
     * @return 格式如192.168.1.0/255.255.255.0
     * @throws IpRangeFormatException
     */
    public static String getRouteIPMask(String ipAddr, String maskAddr) throws IpRangeFormatException {
        StringBuffer ip = new StringBuffer();
        // A limit of -1 keeps trailing empty parts, so "1.2.3." still splits into four parts.
        String[] ipArray = ipAddr.split("\\.", -1);
        if (ipArray.length != 4) {
            throw new IpRangeFormatException("IP范围输入：[" + ipAddr + "]不合规则，必须是4位IP");
        }
        // 整网段
        if (ipAddr.contains("*")) {
            if ("*".equals(ipArray[0])) {
                ip.append("0.0.0.0");
                maskAddr = "0.0.0.0";
            } else if ("*".equals(ipArray[1])) {
                ip.append(ipArray[0]).append(".0.0.0");
                maskAddr = "255.0.0.0";
            } else if ("*".equals(ipArray[2])) {
                ip.append(ipArray[0]).append(".").append(ipArray[1]).append(".0.0");
                maskAddr = "255.255.0.0";
            } else {
                ip.append(ipArray[0]).append(".").append(ipArray[1]).append(".").append(ipArray[2]).append(".0");
                maskAddr = "255.255.255.0";
            }
        } else {
            if (isValidMask(maskAddr)) {
                if (maskAddr.indexOf(".") == -1) {
                    maskAddr = getMask(maskAddr);
                }
                ip.append(ipAddr);
            } else {
                throw new IpRangeFormatException("子网掩码输入：[" + maskAddr + "]不合规则");
            }
        }

        return ip.append("/").append(maskAddr).toString();
    }

    /**
     * private ip addresses include: 10.0.0.0 ~ 10.255.255.255: 167772160
     * ~184549375 172.16.0.0 ~ 172.31.255.255: 2886729728 ~ 2887778303
     * 192.168.0.0 ~ 192.168.255.255: 3232235520 ~ 3232301055
     *
     * @return if the ip is private
     */
    public static boolean isPrivateIpAddress(long ip_addr) {
        // && binds tighter than ||, so each pair forms one closed range; -1 from ipToLong lies
        // outside all of them and yields false.
        if (ip_addr >= 0x0A000000L && ip_addr <= 0x0AFFFFFFL
                || ip_addr >= 0xAC100000L && ip_addr <= 0xAC1FFFFFL
                || ip_addr >= 0xC0A80000L && ip_addr <= 0xC0A8FFFFL) {
            return true;
        }
        return false;
    }

    /**
     * private ip addresses include: 10.0.0.0 ~ 10.255.255.255: 167772160
     * ~184549375 172.16.0.0 ~ 172.31.255.255: 2886729728 ~ 2887778303
     * 192.168.0.0 ~ 192.168.255.255: 3232235520 ~ 3232301055
     *
     * @return if the ip is private
     */
    public static boolean isPrivateIpAddress(String ipAddr) {
        if (StringUtil.isEmpty(ipAddr)) {
            return false;
        }
        // A malformed address surfaces as UnknownHostException from ipToLong and counts as not
        // private.
        try {
            long ip = ipToLong(ipAddr);
            return isPrivateIpAddress(ip);
        } catch (UnknownHostException e) {
            return false;
        }
    }

    /**
     * return the long value of an address, or -1 if it is not an IPV4 address.
     *
     * @return the long representation of ipAddress.
     */
    public static long ipToLong(InetAddress ipAddress) {
        try {
            // An IPv6 host address has no dots, so it splits into one part, throws, and yields -1.
            return ipToLong(ipAddress.getHostAddress());
        }
        catch (UnknownHostException ex) {
            return -1l;
        }
    }

    /**
     * Returns the integer address for ipAddress.
     *
     * @param ipAddress in the standard ip-address syntax (A.B.C.D).
     * @return the integer value of ipAddress.
     * @throws UnknownHostException if ipAddress is not an IPV4 address.
     */
    public static long ipToLong(String ipAddress) throws UnknownHostException {
        long result = 0;
        String[] ipAddressInArray = ipAddress.split("\\.");
        if(ipAddressInArray.length!=4){
            throw new UnknownHostException(ipAddress);
        }

        try{
            for (int i = 3; i >= 0; i--) {
                long ip = Long.parseLong(ipAddressInArray[3 -i]);
                // An empty or non-numeric part makes parseLong throw NumberFormatException, which
                // is rethrown as UnknownHostException.
                result |= ip << (i * 8);
            }
        }catch(NumberFormatException ex){
            throw new UnknownHostException(ipAddress);
        }

        return result;
    }

    public static void main(String[] args) {
        // Prints the detected local IPv4 addresses as a quick manual check.
        System.out.println(getLocalIp());
    }

}
