package com.soldazo.cloudsoft.agent.common.properties;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.soldazo.cloudsoft.agent.common.util.AgentHelper;
import com.zentario.common.util.AdvancedProperties;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AgentdPropertiesHelperTest {
	@TempDir
	Path home;

	/** The agent's home as shipped (home/agent), with the user's home beside it. */
	@Test
	void userAndHomeSettingsAreReadUpdatedAndReloaded() throws Exception {
		for (String file : new String[] { "conf/agentd-user-default.properties", "data/agentd-user.properties" }) {
			Files.createDirectories(home.resolve(file).getParent());
			Files.copy(Paths.get("home/agent", file), home.resolve(file));
		}
		String userHome = System.getProperty("user.home");
		AgentHelper.setAgentdHome(home.toString());
		AdvancedProperties.setUserDir(home.toString());
		System.setProperty("user.home", home.toString());
		try {
			assertEquals("127.0.0.1:9999", AgentdPropertiesHelper.getAgentAddress());
			assertTrue(AgentdPropertiesHelper.getAutoStartAgentService());

			AgentdPropertiesHelper.setConsolePort(12345);
			assertEquals("127.0.0.1:12345", AgentdPropertiesHelper.getAgentAddress());
			assertTrue(Files.readAllLines(home.resolve("data/agentd-user.properties")).contains("agentconsole.port=12345"));

			AgentdPropertiesHelper.updateHomeProperty("vncPassword", "secret");
			assertEquals("secret", AgentdPropertiesHelper.getHomeConfig("vncPassword"));
			assertEquals("12345", AgentdPropertiesHelper.getHomeConfig("agentconsole.port"));
			assertTrue(Files.exists(home.resolve(".YiDaiWeiZhuShou/config.properties")));

			Files.delete(home.resolve("data/agentd-user.properties"));
			assertThrows(PropertiesException.class, () -> AgentdPropertiesHelper.setConsolePort(1));
		} finally {
			System.setProperty("user.home", userHome);
			System.clearProperty(AgentHelper.AGENTD_HOME);
			AdvancedProperties.setUserDir(null);
		}
	}
}
