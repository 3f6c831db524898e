/*
 * Command-line tool that reads product.key from the product properties file and uses it as the
 * password of a PasswordServiceImpl with the default CryptConfig. It then prints the encryption of
 * the first argument.
 */
package com.zentario.common;

import com.zentario.common.crypto.DesCipher;
import com.zentario.common.crypto.PasswordServiceImpl;
import com.zentario.common.ent.config.CryptConfig;
import com.zentario.common.util.IOUtil;
import com.zentario.common.util.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

/**
 * 对输入参数进行加密.
 */
public class EncryptStringUtil {

	public static final String productConfigFile = "/opt/zentario/conf/product.properties";

	public static void main(String[] args) {
		if (args.length < 1) {
			System.err.println("please input string to encrypt");
			return;
		}
		File file = new File(productConfigFile);
		if (!file.exists()) {
			System.err.println(productConfigFile + " is not found!");
		}
		FileInputStream fis = null;
		Properties pro = new Properties();
		try {
			fis = new FileInputStream(file);
			pro.load(fis);
		} catch (Exception e) {
			e.printStackTrace();
			System.err.println("read " + productConfigFile + " failed");
			return;
		} finally {
			IOUtil.closeQuietly(fis);
		}

		String inner = pro.getProperty("product.key");

		// An absent or empty key ends the run with nothing printed.
		if (StringUtil.isEmpty(inner)) {
			return;
		}
		// The prefix is five characters long, hence substring(5); any other value is used as the
		// password unchanged.
		if (inner.startsWith("{des}")) {
			inner = DesCipher.decrypt(inner.substring(5));
		}
		PasswordServiceImpl pwdService = new PasswordServiceImpl();
		pwdService.setPassword(CryptConfig.defaultConfig(), inner.toCharArray());
		System.out.println(pwdService.encrypt(args[0]));
	}
}
