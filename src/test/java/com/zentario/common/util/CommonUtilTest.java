package com.zentario.common.util;

import com.zentario.common.util.io.LengthListenerInputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import static org.junit.jupiter.api.Assertions.*;

class CommonUtilTest {

	@TempDir
	File dir;

	@Test
	void agentSettingsAreReadTypedAndReloadedAfterUpdate() throws Exception {
		File conf = new File(dir, "conf/agentd.properties");
		conf.getParentFile().mkdirs();
		Files.write(conf.toPath(), Arrays.asList("# agent", "heartbeatInterval=3000", "ssl=true",
				"tunnel_mode=rtunnel", "url=http://h:${agentconsole.port}/x"), StandardCharsets.UTF_8);
		AdvancedProperties.setUserDir(dir.getAbsolutePath());
		AdvancedProperties props = AdvancedProperties.getInstance("conf/agentd.properties");

		assertEquals(3000, props.getAsInteger("heartbeatInterval", 2000));
		assertEquals(12000, props.getAsInteger("heartbeatTimeout", 12000));
		assertTrue(props.getAsBoolean("ssl", false));
		assertEquals("rtunnel", props.requireString("tunnel_mode"));
		assertEquals("http://h:${agentconsole.port}/x", props.getAsString("url"));
		assertThrows(IllegalArgumentException.class, () -> props.requireString("socksServer_bindAddress"));
		assertThrows(IllegalArgumentException.class, () -> props.requireInteger("httpReqTimeout"));

		PropertiesUtil.updateProperties(conf.getAbsolutePath(), "heartbeatInterval", "5000");
		PropertiesUtil.updateProperties(conf.getAbsolutePath(), "path", "C:\\a b");
		AdvancedProperties.reloadAll();
		assertEquals(5000, props.requireInteger("heartbeatInterval"));
		assertEquals("C:\\a b", props.getAsString("path"));
		assertSame(props, AdvancedProperties.getInstance(conf.getAbsolutePath()));
		assertEquals("# agent", Files.readAllLines(conf.toPath()).get(0));
		AdvancedProperties.setUserDir(null);
	}

	@Test
	void requestResultSurvivesJsonAsDict() {
		String json = JsonUtil.toJson(new RequestResult().fail("no").of("count", 10, "name", "a"));
		@SuppressWarnings("unchecked")
		Dict dict = Dicts.fromMap(JsonUtil.fromJson(json, Map.class));
		assertFalse(dict.getAsBoolean("success", true));
		assertEquals("no", dict.getAsString("msg"));
		assertEquals(10, dict.requireInteger("count"));
		assertEquals("10", dict.getAsString("count"));
		assertTrue(Dicts.fromMap(JsonUtil.fromJson(JsonUtil.toJson(new RequestResult()), Map.class))
				.getAsBoolean("success", false));
	}

	@Test
	void pathsEndpointsAndMessages() {
		assertEquals("http://h/downloads/cloudGateway", StringUtil.joinPath("http://h/", "/downloads/cloudGateway"));
		assertEquals("a/b", StringUtil.joinPath("a", "b"));
		assertEquals("b", StringUtil.joinPath(null, "b"));
		assertEquals("https://site", StringUtil.getEndpoint("site", true, 443));
		assertEquals("http://site:8080", StringUtil.getEndpoint("site", false, 8080));
		assertEquals("checksum 1 not match expected {}", __.$("checksum {} not match expected {}", 1));
		Map<String, Object> masked = Util.getMaskedMap(Maps.build().of("user", "u").of("password", "secret"));
		assertEquals("******", masked.get("password"));
		assertEquals("u", masked.get("user"));
	}

	@Test
	void lengthIsReportedOnceAtEndOfStream() throws Exception {
		AtomicLong reported = new AtomicLong(-1);
		AtomicLong calls = new AtomicLong();
		InputStream in = new LengthListenerInputStream(new ByteArrayInputStream(new byte[10000]), n -> {
			reported.set(n);
			calls.incrementAndGet();
		});
		byte[] buf = new byte[4096];
		while (in.read(buf) != -1) {
			assertEquals(-1, reported.get());
		}
		in.read();
		assertEquals(10000, reported.get());
		assertEquals(1, calls.get());
	}
}
