package com.zentario.gateway;

import com.zentario.common.util.StringUtil;
import com.zentario.gateway.system.Shell;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import org.tanukisoftware.wrapper.WrapperListener;
import org.tanukisoftware.wrapper.WrapperManager;

/**
 * Java Service Wrapper listener. main picks the SpringApplication class from the gateway.identity
 * system property and runs it.
 */
public class Application implements WrapperListener {

	private static SpringApplication application;

	public static void main(String[] args) throws Exception {
		String gatewayIdentity = System.getProperty("gateway.identity");
		if (StringUtil.isEmpty(gatewayIdentity)) {
			throw new RuntimeException("gateway.identity not set");
		}
		if (!StringUtil.in(gatewayIdentity, "proxy", "agent", "appManager")) {
			throw new RuntimeException("unsupported gateway.identity:" + gatewayIdentity);
		}
		String appClass = null;
		try {
			switch (gatewayIdentity) {
			case "proxy":
				appClass = "com.zentario.gateway.proxy.CloudProxyApplication";
				break;
			case "agent":
				appClass = "com.zentario.gateway.agent.CloudAgentApplication";
				break;
			case "appManager":
				appClass = "com.zentario.gateway.app.AppManagerApplication";
				break;
			// Unreachable, because the identity was checked above.
			default:
				break;
			}
			
			Class<?> clazz = Application.class.getClassLoader().loadClass(appClass);
			Object app = clazz.newInstance();
			if (!(app instanceof SpringApplication)) {
				throw new RuntimeException("class " + gatewayIdentity + " not a " + SpringApplication.class.getName());
			}
			application = (SpringApplication) app;
			// Returns once the refresh ends or after 20 seconds, before the wrapper is started.
			application.run(args);

			WrapperManager.start(new Application(), args);
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	public static void log(String msg) {
		log("INFO", msg, null);
	}

	public static void log(String level, String msg, Throwable e) {
		if (level == null) {
			level = "INFO";
		}
		if (msg == null) {
			msg = "";
		}
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		pw.println("[" + Thread.currentThread().getName() + "] " + level.toUpperCase() + " - " + msg);
		if (e != null) {
			e.printStackTrace(pw);
		}
		System.out.print(sw.toString());
	}

	/**
	 * stop, forceStop and restart assume main has already set application.
	 */
	public static void stop() {
		application.close();
		try {
			WrapperManager.stop(0);
		} catch (Throwable throwable) {
			throwable.printStackTrace();
		}
		System.exit(0);
	}

	public static void forceStop(int exitCode) {
		application.close();
		try {
			WrapperManager.stop(exitCode);
		} catch (Throwable throwable) {
			throwable.printStackTrace();
		}
		System.exit(exitCode);
	}

	/**
	 * Unlike stop, this does not call System.exit and leaves the restart to the wrapper.
	 */
	public static void restart() {
		application.close();
		try {
			WrapperManager.restart();
		} catch (Throwable throwable) {
			throwable.printStackTrace();
		}
	}

	public void controlEvent(int event) {
		log("on JWS controlEvent(" + event + ")");
		// a logoff event is ignored when running as a service
		if (event != WrapperManager.WRAPPER_CTRL_LOGOFF_EVENT || !WrapperManager.isLaunchedAsService()) {
			log("on JWS WrapperManager.stop(0)");
			WrapperManager.stop(0);
		}
	}

	public Integer start(String[] args) {
		log("started by JWS with args:" + Arrays.asList(args) + "");
		// Null reports a successful start to the wrapper.
		return null;
	}

	private static String getCmd() {
		String home = Env.getHomeDir().getAbsolutePath();
		Path linux = Paths.get(home, "wrapper", "bin", "cloudGateway.sh");
		Path windows = Paths.get(home, "wrapper", "bin", "AppCommand.bat");
		// The shell script is used whenever it exists, whatever the OS.
		if (Files.exists(linux)) {
			return linux.toString();
		}
		return windows.toString();
	}

	public int stop(int exitCode) {
		log("stop by JWS with exitCode " + exitCode + "");
		return exitCode;
	}

	public static void shellStart() {
		Shell.exec(new String[] { getCmd(), "start" });
	}

	public static void shellstop() {
		Shell.exec(new String[] { getCmd(), "stop" });
	}
}
