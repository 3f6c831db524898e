package com.zentario.standin.acc;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * STAND-IN for the unified account platform (ACC) that AccUtil signs users in with. It is not that
 * service: a plain loopback server that checks the password of a VERIFY_PWD request against its own
 * account list and answers {"code":"0"} on success, "2" for an unknown account and "3" for a wrong
 * password (the codes AccUtil.getLoginErrorFromCode explains). Other requests get HTTP 400.
 * <p>
 * {@code AccServerStandIn port account:password...}; the login URL is then
 * http://127.0.0.1:port/acc/login, for AccConfig.loginServerUrl.
 */
public class AccServerStandIn {
	private final Map<String, String> accounts = new ConcurrentHashMap<>();
	private HttpServer server;

	public void addAccount(String account, String password) {
		accounts.put(account, password);
	}

	/**
	 * Listens on 127.0.0.1 at port, or on a free port when it is 0.
	 */
	public void start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/acc/login", this::onLogin);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public String getLoginUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/acc/login";
	}

	private void onLogin(HttpExchange exchange) throws IOException {
		JsonObject request;
		try {
			request = JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8))
					.getAsJsonObject();
		} catch (RuntimeException e) {
			request = null;
		}
		if (!"POST".equals(exchange.getRequestMethod()) || request == null || !request.has("staffId")
				|| !request.has("moduleType") || !"VERIFY_PWD".equals(request.get("moduleType").getAsString())) {
			reply(exchange, 400, "{\"error\":\"unsupported request\"}");
			return;
		}
		String expected = accounts.get(request.get("staffId").getAsString());
		String password = request.has("staffPwd") ? request.get("staffPwd").getAsString() : null;
		String code = expected == null ? "2" : expected.equals(password) ? "0" : "3";
		reply(exchange, 200, "{\"code\":\"" + code + "\"}");
	}

	private static void reply(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	public static void main(String[] args) throws IOException {
		AccServerStandIn standIn = new AccServerStandIn();
		for (int i = 1; i < args.length; i++) {
			String[] pair = args[i].split(":", 2);
			standIn.addAccount(pair[0], pair.length > 1 ? pair[1] : "");
		}
		standIn.start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println("ACC stand-in listening, login URL " + standIn.getLoginUrl());
	}
}
