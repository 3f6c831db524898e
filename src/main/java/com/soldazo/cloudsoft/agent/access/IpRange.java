/*
 * Parses IP and port range text and tests addresses and ports against the result. A static
 * parseFromString call builds an instance. parse then fills either an explicit list of addresses
 * (ipRange) or inclusive bounds (startIp, endIp), and ports go into portRange or
 * portStart/portEnd. The match methods check a list first and fall back to the bounds, comparing
 * IP bounds through ipToLong. Accepted IP forms are CIDR with '/', four octets with trailing '*'
 * wildcards, a last-octet 'a-b' range, or a last-octet comma list.
 */
package com.soldazo.cloudsoft.agent.access;

import com.zentario.common.util.StringUtil;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

public class IpRange {
	/** 起始端口，如果startPort = endPort 则表示的是同一个端口 */
	private int portStart = 0;
	/** 结束端口，如果startPort = endPort 则表示的是同一个端口 */
	private int portEnd = 0;
	/**
	 * When set, port matching uses only this list of port strings and ignores portStart/portEnd.
	 */
	private List<String> portRange;
	/** 起始ip */
	private String startIp = null;
	/** 结束ip */
	private String endIp = null;
	/**
	 * Full dotted addresses built from a last-octet comma list; when set, IP matching is exact
	 * string equality against it and startIp/endIp are ignored.
	 */
	private List<String> ipRange;

	public static long ipToLong(String strIp) {
		long[] ip = new long[4];
		int position1 = strIp.indexOf(".");
		int position2 = strIp.indexOf(".", position1 + 1);
		int position3 = strIp.indexOf(".", position2 + 1);
		ip[0] = Long.parseLong(strIp.substring(0, position1));
		ip[1] = Long.parseLong(strIp.substring(position1 + 1, position2));
		ip[2] = Long.parseLong(strIp.substring(position2 + 1, position3));
		ip[3] = Long.parseLong(strIp.substring(position3 + 1));
		return (ip[0] << 24) + (ip[1] << 16) + (ip[2] << 8) + ip[3];
	}

	public boolean match(InetAddress intetAddress){
		// Only IPv4 addresses can match; getHostAddress then gives the dotted form that ipRange
		// entries and ipToLong expect.
		if (!(intetAddress instanceof Inet4Address)) {
			return false;
		}
		byte[] addressBytes = intetAddress.getAddress();
		if (addressBytes.length != 4) {
			return false;
		}
		String clientIp = intetAddress.getHostAddress();
		if (ipRange != null) {
			return ipRange.contains(clientIp);
		}
		if(startIp!=null && endIp!=null){
			return ipToLong(startIp) <= ipToLong(clientIp) && ipToLong(clientIp) <= ipToLong(endIp);
		}
		return false;
	}

	public boolean match(InetAddress intetAddress, int port){
		if(!match(intetAddress)) return false;
		if(portRange != null) {
			return portRange.contains(String.valueOf(port));
		}
		// When only an IP was parsed, both port bounds stay 0, so only port 0 passes.
		return portStart<=port && portEnd>=port;
	}

	public boolean match(String ip, int port){
		if(!match(ip)) return false;
		return match(port);
	}

	public boolean match(int port){
		if(portRange != null) {
			return portRange.contains(String.valueOf(port));
		}
		return portStart<=port && portEnd>=port;
	}

	/**
	 * Same check as the InetAddress variant but on a dotted string, with no IPv4 type check.
	 */
	public boolean match(String ip){
		if(ipRange != null){
			return ipRange.contains(ip);
		}
		if(startIp!=null && endIp!=null){
			return ipToLong(startIp) <= ipToLong(ip) && ipToLong(ip) <= ipToLong(endIp);
		}
		return false;
	}

	/**
	 * 解析IP范围字符串
	 * @param ip
	 * @throws IpRangeFormatException
	 */
	private void parse(String ip) throws IpRangeFormatException{
		if(StringUtil.isEmpty(ip)){
			throw new IpRangeFormatException("IP范围输入["+ip+"]不合规则，不能为空");
		}
		// CIDR form: the address and mask go to IpMaskUtil, whose 'start-end' result is split into
		// the two bounds.
		if(ip.contains("/")){
			String[] rangNumbers = ip.split("\\/");
			String ipRange = IpMaskUtil.getIPRange(rangNumbers[0],rangNumbers[1]);
			if(StringUtil.isEmpty(ipRange)) {
				throw new IpRangeFormatException("IP范围输入："+"["+ip+"]不合规则，必须是有效的IP/子网掩码格式");
			}
			String[] ipArray = ipRange.split("\\-");
			this.startIp = ipArray[0];
			this.endIp = ipArray[1];
			return;
		}
		// Limit -1 keeps trailing empty parts, so '10.0.0.' yields four parts and then fails as a
		// number error instead of slipping past the count check.
		String[] s = ip.split("\\.", -1);
		if(s.length != 4){
			throw new IpRangeFormatException("IP范围输入："+"["+ip+"]不合规则，必须是4位IP");
		}
		try {
			StringBuffer startStr = new StringBuffer("");
			StringBuffer endStr = new StringBuffer("");
			for(int i=0;i<3;i++){
				if(s[i].equals("*") && !s[i+1].equals("*")){
					throw new IpRangeFormatException("IP范围输入："+"["+ip+"]不合规则，IP*后的位数必须全部为*");
				}
				if(s[i].equals("*")){
					startStr.append("0.");
					endStr.append("255.");
					continue;
				} else {
					int val = Integer.parseInt(s[i]);
					if(i==0 && val==0){
						throw new IpRangeFormatException("IP范围输入："+"["+ip+"]不合规则，IP中的首位不能是0");
					}				
					if(val < 0 || val > 255){
						throw new IpRangeFormatException("IP范围输入："+"["+ip+"]不合规则，IP中的每位必须是1到255之间的数字");
					}
				}
				startStr.append(s[i]).append(".");
				endStr.append(s[i]).append(".");
			}
			// A wildcard last octet spans 1 to 254, not 0 to 255.
			if(s[3].equals("*")){
				startStr.append("1");
				endStr.append("254");
			} else {
				if(s[3].contains("-")){
					String[] rangNumbers = s[3].split("\\-");
					if(rangNumbers.length!=2){
						throw new IpRangeFormatException("IP范围输入："+"["+ip+"]不合规则，使用-处理范围必须输入起始和结束范围数字");
					}
					int start = Integer.parseInt(rangNumbers[0]);
					int end = Integer.parseInt(rangNumbers[1]);
					if(start < 1 || start > 255 || end < 0 || end > 255){
						throw new IpRangeFormatException("IP范围输入："+"["+ip+"]不合规则，起始和结束范围数字必须介于1到255");
					}
					startStr.append(rangNumbers[0]);
					endStr.append(rangNumbers[1]);
				} else if(s[3].contains(",")){
					String[] splitNumbers = s[3].split("\\,");
					this.ipRange = new ArrayList<String>();
					String ipPrefix = startStr.toString();
					for(String number:splitNumbers){
						if(!StringUtil.isEmpty(number)){
							this.ipRange.add(ipPrefix+number);
						}						
					}
					return;
				} else {
					int val = Integer.parseInt(s[3]);
					if(val < 0 || val > 254){
						throw new IpRangeFormatException("IP范围输入："+"["+ip+"]不合规则，IP中的每位必须是1到255之间的数字");
					}
					startStr.append(s[3]);
					endStr.append(s[3]);
				}
			}
			this.startIp = startStr.toString();
			this.endIp = endStr.toString();
		} catch (NumberFormatException n){
			throw new IpRangeFormatException("IP范围输入["+ip+"]不合规则，ip必须是数字");
		}
	}
	
	/**
	 * 解析IP范围字符串
	 * @param ip
	 * @param port
	 * @throws IpRangeFormatException 
	 */
	private void parse(String ip,String port) throws IpRangeFormatException{
		// The IP part is parsed first, so its errors are reported before any port error.
		parse(ip);
		if(StringUtil.isEmpty(port)){
			throw new IpRangeFormatException("端口范围输入["+port+"]不合规则，不能为空");
		}
		try{
			if(port.contains("-")){
				String[] rangNumbers = port.split("\\-");
				if(rangNumbers.length!=2){
					throw new IpRangeFormatException("端口范围输入："+"["+port+"]不合规则，使用-处理范围必须输入起始和结束范围数字");
				}
				int start = Integer.parseInt(rangNumbers[0]);
				int end = Integer.parseInt(rangNumbers[1]);
				if(start < 1 || end > 65535){
					throw new IpRangeFormatException("端口范围输入："+"["+port+"]不合规则，端口必须是1到65535之间的数字");
				}
				this.portStart = start;
				this.portEnd = end;
			} else if(port.contains(",")){
				String[] splitNumbers = port.split("\\,");
				this.portRange = new ArrayList<String>();
				for(String number:splitNumbers){
					int val = Integer.parseInt(number);
					if(val < 1 || val > 65535){
						throw new IpRangeFormatException("端口范围输入："+"["+port+"]不合规则，端口必须是1到65535之间的数字");
					}
					if(!StringUtil.isEmpty(number)){
						this.portRange.add(number);
					}
				}
			} else if("*".equals(port)){
				this.portStart = 1;
				this.portEnd = 65535;
			} else {
				int val = Integer.parseInt(port);
				if(val < 1 || val > 65535){
					throw new IpRangeFormatException("端口范围输入："+"["+port+"]不合规则，端口必须是1到65535之间的数字");
				}
				this.portStart = val;
				this.portEnd = this.portStart;
			}
		}catch (NumberFormatException n){
			throw new IpRangeFormatException("端口范围输入["+port+"]不合规则，端口必须是数字");
		}
	}
	
	/**
	 * 解析IP范围字符串
	 * @param ip
	 * @throws IpRangeFormatException 
	 */
	public static IpRange parseFromString(String ip) throws IpRangeFormatException{
		IpRange range = new IpRange();
		range.parse(ip);
		return range;
	}

	public static IpRange parseFromString(String ip,String port) throws IpRangeFormatException{
		IpRange range = new IpRange();
		range.parse(ip,port);
		return range;
	}

	public static void main(String[] args) throws UnknownHostException, IpRangeFormatException{
		InetAddress addr = InetAddress.getByName("188.188.100.4");
		IpRange portRange = new IpRange();
		portRange.parse("127.0.0.1");
		System.out.println(portRange.startIp+"-"+portRange.endIp);
		System.out.println("match = " + portRange.match(addr));
	}
}
