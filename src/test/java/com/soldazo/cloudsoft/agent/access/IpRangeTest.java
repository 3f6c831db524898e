package com.soldazo.cloudsoft.agent.access;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soldazo.cloudsoft.agent.common.util.GatewayUtil;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class IpRangeTest {

	@Test
	void parsesAndMatchesRangesMasksAndPorts() throws Exception {
		IpRange wildcard = IpRange.parseFromString("192.168.1.*", "80-90");
		assertTrue(wildcard.match(InetAddress.getByName("192.168.1.5"), 85));
		assertFalse(wildcard.match(InetAddress.getByName("192.168.1.5"), 91));
		assertFalse(wildcard.match("192.168.2.5", 85));

		IpRange masked = IpRange.parseFromString("10.1.2.0/24");
		assertTrue(masked.match("10.1.2.254"));
		assertFalse(masked.match("10.1.3.1"));
		assertEquals("10.1.2.1-10.1.2.254", IpMaskUtil.getIPRange("10.1.2.9", "255.255.255.0"));
		assertEquals("10.1.0.0/255.255.0.0", IpMaskUtil.getRouteIPMask("10.1.*.*", null));

		IpRange list = IpRange.parseFromString("172.16.0.3,7", "22,443");
		assertTrue(list.match("172.16.0.7", 443));
		assertFalse(list.match("172.16.0.5", 443));

		// the gateway of a matching rule, else the default route
		Map<String, String> rules = new HashMap<>();
		rules.put("10.1.2.0/24", "10.1.2.1");
		rules.put("0.0.0.0/0.0.0.0", "192.168.0.1");
		assertEquals("10.1.2.1", IpMaskUtil.getTargetUseGateway("10.1.2.77:3389", rules));
		assertEquals("192.168.0.1", IpMaskUtil.getTargetUseGateway("10.9.9.9", rules));
		assertTrue(IpMaskUtil.isPrivateIpAddress("172.31.0.1"));
		assertFalse(IpMaskUtil.isPrivateIpAddress("172.32.0.1"));
	}

	@Test
	void malformedRangesAreRefused() {
		for (String ip : new String[] { "", "10.1.2", "0.1.2.3", "10.*.2.3", "10.1.2.x", "10.1.2.3-", "10.1.2.0/33", "10.1.2.0/255.0.255.0" }) {
			assertThrows(IpRangeFormatException.class, () -> IpRange.parseFromString(ip), ip);
		}
		for (String port : new String[] { "", "0", "70000", "1-2-3", "22,x" }) {
			assertThrows(IpRangeFormatException.class, () -> IpRange.parseFromString("10.1.2.3", port), port);
		}
		assertThrows(IpRangeFormatException.class, () -> IpMaskUtil.getRouteIPMask("10.1.2.3", "255.255.255.1"));
	}

	@Test
	void mainsPrintTheirResults() throws Throwable {
		String out = run(() -> IpRange.main(new String[0]));
		assertTrue(out.startsWith("127.0.0.1-127.0.0.1"), out);
		assertTrue(out.contains("match = false"), out);
		assertTrue(run(() -> IpMaskUtil.main(new String[0])).startsWith("["));
		// no Windows ipconfig here, so no mask
		out = run(() -> GatewayUtil.main(new String[0])).trim();
		assertTrue(out.endsWith("\nnull") || out.equals("null"), out);
	}

	private static String run(org.junit.jupiter.api.function.Executable main) throws Throwable {
		PrintStream old = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true, "UTF-8"));
		try {
			main.execute();
		} finally {
			System.setOut(old);
		}
		return buf.toString("UTF-8");
	}
}
