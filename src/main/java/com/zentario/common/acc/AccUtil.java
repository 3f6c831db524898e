/*
 * Client helpers for an external account service and its single sign-on exchange. requestLogin
 * builds an AccRequest with the caller's IP, and requestAcc posts it as JSON and parses the reply
 * into an AccResponse. The SSO methods put a timestamp, the application id and a return URL or
 * account result into a map, add a signed authenticator, and emit them as a query string or HTML
 * form; the validate methods recompute that authenticator and compare. Each authenticator is a
 * SHA-1 digest plus the original text, encrypted with triple DES under the hex-decoded application
 * secret.
 */
package com.zentario.common.acc;

import com.zentario.common.ent.AccConfig;
import com.zentario.common.service.HttpService;
import com.zentario.common.service.HttpServiceConfig;
import com.zentario.common.service.ResponseContext;
import com.zentario.common.service.impl.DefaultRequestContext;
import com.zentario.common.util.Base64Util;
import com.zentario.common.util.ChecksumUtil;
import com.zentario.common.util.DateUtil;
import com.zentario.common.util.HtmlUtil;
import com.zentario.common.util.HttpUtil;
import com.zentario.common.util.JsonUtil;
import com.zentario.common.util.StringUtil;
import com.zentario.common.util.Tick;
import com.zentario.common.util.Util;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.Key;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AccUtil {

	/**
	 * Used when Encrypt gets an empty IV array and always passed by both authenticator builders,
	 * so signer and verifier must share it.
	 */
	public final static byte[] defaultIV = { (byte) 0x01, (byte) 0x02, (byte) 0x03, (byte) 0x04, (byte) 0x05,
			(byte) 0x06, (byte) 0x07, (byte) 0x08 };

	private static Logger logger = LoggerFactory.getLogger(AccUtil.class);

	/**
	 * 向acc服务器发起请求,方式是http post 发起json串请求
	 * 
	 * @param url
	 *            接口地址
	 * @param request
	 *            请求正文
	 * @param timeout
	 *            超时时间,不能小于10s,否则使用10s
	 * @return 返回结果
	 * @throws IOException
	 */
	public static AccResponse requestAcc(String url, AccRequest request, int timeout) throws IOException {
		HttpService httpService = HttpService.getInstance();
		DefaultRequestContext requestContext = new DefaultRequestContext();
		// The whole request, password included, becomes the body; the logs below print only the
		// map produced by Util.getMaskedMap.
		String payload = JsonUtil.toJson(request);
		requestContext.usingPost().usingUrl(url).addPayload(payload);
		requestContext.addHeader("Content-type", "application/json; charset=UTF-8");
		requestContext.addHeader("Accept", "application/json");
		// 请求的设置
		HttpServiceConfig requestConfig = new HttpServiceConfig();

		// 超时不能小于10s
		if (timeout < 10) {
			timeout = 10;
			logger.warn("requestAcc timeout is {}.must be greater than 10 seconds", timeout);
		}
		// Timeout is in seconds and converted to milliseconds, so 30 gives 30000; anything below
		// 10, including zero or negatives, was raised to 10 above and gives 10000.
		requestConfig.setSocketTimeout(timeout * 1000);

		String ret;
		Tick tick = new Tick();
		ResponseContext responseContext = httpService.execute(requestConfig, requestContext);
		// A successful response body is parsed as AccResponse. Any other status is logged and
		// turned into an IOException that carries the status and body.
		if (responseContext.isOk()) {
			ret = responseContext.getAsString();
			logger.info("posting to acc {} using {} ms with payload {} success : {}", url, tick.elapsedTime(),
					Util.getMaskedMap(JsonUtil.convertAsMap(request)), ret);
			return JsonUtil.fromJson(ret, AccResponse.class);
		} else {
			String error = responseContext.getAsString();
			logger.error("posting to acc {} using {} ms with payload {} fail :{}", url, tick.elapsedTime(),
					Util.getMaskedMap(JsonUtil.convertAsMap(request)), responseContext.getStatus() + " - " + error);
			throw new IOException("request acc error: http code=" + responseContext.getStatus() + " " + error);
		}
	}

	/**
	 * 
	 * @param accConfig
	 * @param request
	 * @param account
	 * @param password
	 * @return
	 * @throws IOException
	 */
	public static AccResponse requestLogin(AccConfig accConfig, HttpServletRequest request, String account,
			String password) throws IOException {
		// ACC服务的请求
		AccRequest accRequest = AccRequest.createLoginRequest(account, password);

		// IP
		accRequest.setIpAddr(HttpUtil.getRemoteIP(request));
		// netIp gets the same address as ipAddr, both taken from the servlet request.
		accRequest.setNetIp(accRequest.getIpAddr());

		// 请求结果
		AccResponse response = null;
		// 日志
		Tick tick = new Tick();
		// The failure is logged here with the timing and rethrown unchanged, so it is logged once
		// inside requestAcc as well.
		try {
			response = requestAcc(accConfig.getLoginServerUrl(), accRequest, accConfig.getTimeout());
		} catch (IOException e) {
			logger.error("error requesting acc {} using {} ms", accConfig.getLoginServerUrl(), tick.elapsedTime(), e);
			throw e;
		}
		return response;
	}

	public static String getSsoHtml(AccConfig accConfig, String returnUrl) {
		// SSO的参数
		Map<String, String> parameters = getSsoParameters(accConfig, returnUrl);

		// Uses the same signed parameters as getSsoParameters, rendered by HtmlUtil as a form
		// aimed at the auth server URL.
		return HtmlUtil.getPostFormHtml(accConfig.getAuthServerUrl(), parameters);
	}

	public static Map<String, String> getSsoParameters(AccConfig accConfig, String returnUrl) {
		Map<String, String> map = new HashMap<String, String>();

		// 当前时间
		String timestamp = DateUtil.format(new Date(), "yyyy-MM-dd HH:mm:ss");
		// The exact timestamp string signed below is the one placed in the map, so a receiver
		// recomputing from TimeStamp, ReturnURL and IASID gets a match.
		map.put("TimeStamp", timestamp);
		map.put("ReturnURL", returnUrl);
		map.put("IASID", accConfig.getAppId());

		// Authenticator生成
		String sign = getRequestAuthenticator(accConfig.getAppId(), accConfig.getAppSecret(), timestamp, returnUrl);
		map.put("Authenticator", sign);

		return map;
	}

	public static boolean validateSsoParameter(String appId, String appSecret, String timestamp, String returnUrl,
			String Authenticator) {
		// Recomputes the request authenticator and compares ignoring case; a null Authenticator
		// makes equalsIgnoreCase return false.
		String sign = getRequestAuthenticator(appId, appSecret, timestamp, returnUrl);
		return sign.equalsIgnoreCase(Authenticator);
	}

	/**
	 * Encrypts the UTF-8 text with triple DES in CBC mode with PKCS5 padding, keyed from the hex
	 * strKey, and returns Base64 ciphertext. Any failure, from key creation to cipher setup,
	 * surfaces as an unchecked RuntimeException.
	 */
	public static String Encrypt(String strTobeEnCrypted, String strKey, byte[] byteIV) {
		byte[] encryptedData = null;
		byte[] input = null;
		try {
			input = strTobeEnCrypted.getBytes("UTF-8");
		} catch (UnsupportedEncodingException ex) {
			throw new RuntimeException(ex);
		}
		Key key;
		try {
			key = createAccKey(strKey);
		} catch (Exception ex) {
			throw new RuntimeException("inner Encrypt create key error::" + ex.getMessage());
		}

		try {
			IvParameterSpec IVSpec;
			// An empty array selects defaultIV; a non-empty one must be 8 bytes, the DESede block
			// size, or cipher.init fails and is rethrown below.
			if (byteIV.length == 0) {
				IVSpec = new IvParameterSpec(defaultIV);
			} else {
				IVSpec = new IvParameterSpec(byteIV);
			}
			Cipher cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, key, IVSpec);
			encryptedData = cipher.doFinal(input);
		} catch (Exception ex) {
			logger.error("acc encrypt error", ex);
			throw new RuntimeException("inner Encrypt error:" + ex.getMessage());
		}
		return Base64Util.encode(encryptedData);
	}

	/**
	 * 生成DESede密钥
	 * 
	 * @param keyStr
	 *            hex编码的密钥
	 * @return Key
	 * @throws AccException
	 */
	public static Key createAccKey(String keyStr) throws AccException {

		byte[] input = null;
		try {
			input = decodeAccSecret(keyStr);
		} catch (Exception ex) {
			throw new AccException("create key hex error:" + ex.getMessage());
		}

		DESedeKeySpec KeySpec;
		SecretKeyFactory KeyFactory;
		try {
			// DESedeKeySpec needs at least 24 bytes, that is 48 hex characters, and uses only the
			// first 24; a shorter key throws and is reported as AccException.
			KeySpec = new DESedeKeySpec(input);
			KeyFactory = SecretKeyFactory.getInstance("DESede");
			return (KeyFactory.generateSecret(KeySpec));
		} catch (Exception ex) {
			throw new AccException("create DESede key KeySpec error:" + ex.getMessage());
		}
	}

	/**
	 * 把密钥转换为byte[]
	 * 
	 * @param string
	 * @return
	 */
	public static byte[] decodeAccSecret(String string) {
		// Each pair of hex characters becomes one byte, high nibble first. For "1f", '1' gives
		// 1<<4 = 16 and 'f' gives 15, so the byte is 31. For "ff", 240 narrows to -16, and adding
		// 15 gives -1, which is 0xFF. An odd length makes charAt(i + 1) throw on the last pair.
		byte[] bys = new byte[string.length() / 2];// 因为是hex,所以长度减半
		string = string.toLowerCase(); // 变小写
		char a, b;
		int j = 0;
		for (int i = 0; i < string.length(); i += 2) { // 步长为2
			a = string.charAt(i);
			b = string.charAt(i + 1); // 取出每一位的两个字符
			j = i / 2; // 出来结果长度刚好为原长度的一半

			// Digits sort below 'a' and take the digit branch; after lowercasing, letters a to f
			// map to 10 to 15.
			if (a < 'a') {
				bys[j] = (byte) ((a - '0') << 4);
			} else {
				bys[j] = (byte) (((a - 'a') + 10) << 4);
			}

			if (b < 'a') {
				bys[j] += (byte) (b - '0');
			} else {
				bys[j] += (byte) ((b - 'a') + 10);
			}
		}
		return bys;
	}

	public static void redirectSsoServer(AccConfig accConfig, Map<String, String> parameters,
			HttpServletResponse response) throws IOException {
		// Sends the parameters to the auth server as a redirect with a query string, where
		// getSsoHtml renders a form instead.
		redirectUrl(accConfig.getAuthServerUrl(), parameters, response);
	}

	/**
	 * Builds a URL for the account with Result "0" and an empty ErrorDescription, signed with the
	 * response authenticator, so validateFromEac with the same appId and appSecret accepts these
	 * values.
	 */
	public static String generateOAuthUrl(String url, String appId, String appSecret, String account) {
		// 当前时间
		String timestamp = DateUtil.format(new Date(), "yyyy-MM-dd HH:mm:ss");
		// 验证结果
		String Result = "0";// 0,1,
		String ErrorDescription = "";

		// 生成新的Authenticator
		String AuthenticatorNew = getResponseAuthenticator(appId, appSecret, timestamp, account, Result,
				ErrorDescription);

		// 发给EAC的参数
		Map<String, String> formParams = new HashMap<String, String>();
		formParams.put("UserAccount", account);
		formParams.put("Result", Result);
		formParams.put("TimeStamp", timestamp);
		formParams.put("ErrorDescription", ErrorDescription);
		formParams.put("Authenticator", AuthenticatorNew);

		return generateUrl(url, formParams);
	}

	public static void redirectUrl(String url, Map<String, String> parameters, HttpServletResponse response)
			throws IOException {
		response.sendRedirect(generateUrl(url, parameters));
	}

	public static String generateUrl(String url, Map<String, String> parameters) {

		// Each pair is appended as key=URL-encoded value followed by '&', and the final '&' is cut
		// off; keys are not encoded. For example, {A: "x y"} on base /p gives /p?A=x+y. Pair order
		// follows HashMap iteration, which is not fixed, and a null value makes URLEncoder throw.
		if (parameters.size() > 0) {
			url = url + "?";
			for (Map.Entry<String, String> entry : parameters.entrySet()) {
				try {
					url = url + entry.getKey() + "=" + URLEncoder.encode(entry.getValue(), "UTF-8");
				} catch (UnsupportedEncodingException e) {
				}
				url = url + "&";
			}
		}
		// This check also runs for an empty map, so a url that already ends in '&' loses it.
		if (url.endsWith("&")) {
			url = url.substring(0, url.length() - 1);
		}
		return url;
	}

	/**
	 * sso时的验证
	 * 
	 * @param timeStamp
	 * @param account
	 * @param result
	 * @param errorDescription
	 * @param authenticator
	 * @return
	 */
	public static boolean validateFromEac(AccConfig accConfig, String timeStamp, String account, String result,
			String errorDescription, String authenticator) {
		return validateFromEac(accConfig.getAppId(), accConfig.getAppSecret(), timeStamp, account, result,
				errorDescription, authenticator);
	}

	/**
	 * sso时的验证
	 * 
	 * @param appId
	 * @param appSecret
	 * @param timeStamp
	 * @param account
	 * @param result
	 * @param errorDescription
	 * @param authenticator
	 * @return
	 */
	public static boolean validateFromEac(String appId, String appSecret, String timeStamp, String account,
			String result, String errorDescription, String authenticator) {

		// A missing timestamp, account or authenticator fails before any crypto runs; a null
		// result or errorDescription joins the signed text as "null".
		if (StringUtil.isAnyNullOrEmpty(timeStamp, account, authenticator)) {
			return false;
		}

		// 计算新的
		String AuthenticatorNew = getResponseAuthenticator(appId, appSecret, timeStamp, account, result,
				errorDescription);
		// Comparison ignores case; both sides come from getResponseAuthenticator with the fields
		// in the same order: appId, timeStamp, account, result, errorDescription.
		return AuthenticatorNew.equalsIgnoreCase(authenticator);

	}

	/**
	 * sso, eac成功回调时的 返回Authenticator的生成
	 * 
	 * @return String
	 */
	public static String getResponseAuthenticator(String appId, String appSecret, String timeStamp, String account,
			String result, String errorDescription) {
		// 原始串
		String OriginalAuthenticator = appId + timeStamp + account + result + errorDescription;
		// OriginalAuthenticator进行SHA-1加密
		String AuthenticatorDigest = ChecksumUtil.sha1Base64((OriginalAuthenticator));

		// AuthenticatorDigest+OriginalAuthenticator,然后再次进行加密
		String strTobeDeCrypted = AuthenticatorDigest + OriginalAuthenticator;

		// 生成加密后的当前传输的Authenticator
		return Encrypt(strTobeDeCrypted, appSecret, defaultIV);
	}

	/**
	 * Request-side counterpart of getResponseAuthenticator: it joins appId, timestamp and
	 * returnUrl with no separators and prepends their SHA-1 Base64 digest before encryption.
	 */
	public static String getRequestAuthenticator(String appId, String appSecret, String timestamp, String returnUrl) {
		String OriginalAuthenticator = appId + timestamp + returnUrl;
		String strTobeDeCrypted = ChecksumUtil.sha1Base64(OriginalAuthenticator) + OriginalAuthenticator;
		return Encrypt(strTobeDeCrypted, appSecret, defaultIV);
	}

	public static String getLoginErrorFromCode(String code) {
		// Concatenating "" turns a null code into "null", which falls to default instead of
		// throwing. Codes match as strings, so "01" and "1" differ, and "-1", "11" and unknown
		// codes all give null.
		switch (code + "") {
		case "1":
			return "您的密码为初始密码，请前往统一账号管理平台修改密码后重试";
		case "2":
			return "抱歉，您的工号不存在，请联系统一账号管理平台管理员";
		case "3":
			return "您输入的密码不正确";
		case "4":
			return "您的密码已过期，请前往统一账号管理平台修改密码后重试";
		case "5":
			return "您的工号不允许在当前IP登录";
		case "6":
			return "您的工号已被冻结，请联系统一账号管理平台管理员";
		case "7":
			return "您的工号已被注销，请联系统一账号管理平台管理员";
		case "8":
			return "您的账号已被转出，请联系统一账号管理平台管理员";
		case "9":
			return "当前IP不允许登录";
		case "10":
			return "当前时间段不允许登录";
		case "12":
			return "您的密码即将过期（<15天），请尽快前往统一账号管理平台修改您的密码";
		case "01":
			return "请使用本地密码系统登录";
		case "-1":
			return null;
		default:
			return null;
		}
	}

}
