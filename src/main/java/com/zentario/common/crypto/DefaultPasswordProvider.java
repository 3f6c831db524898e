/*
 * Supplies the encryption password from a product key, preferring a key set through setProductKey
 * over the product.key system property and decrypting values that start with {des}. The result is
 * cached in passArray on first use, so later changes to the key or property have no effect unless
 * setPassArray resets the cache.
 */
package com.zentario.common.crypto;

import com.zentario.common.ent.config.CryptConfig;

public class DefaultPasswordProvider implements PasswordProvider {

	private char[] passArray;

	private String productKey;

	@Override
	public char[] getPassword() {
		if (passArray == null) {
			String productKeyCripted = productKey;
			if (productKeyCripted == null) {
				productKeyCripted = System.getProperty("product.key");
			}
			// The five-character prefix is cut off before decrypting, so '{des}abc' passes 'abc'.
			if (productKeyCripted != null && productKeyCripted.startsWith("{des}")) {
				productKeyCripted = DesCipher.decrypt(productKeyCripted.substring(5));
			}
			if (productKeyCripted == null) {
				throw new RuntimeException("product.key not set");
			}
			passArray = productKeyCripted.toCharArray();
		}
		return passArray;
	}

	@Override
	public CryptConfig getCryptConfig() {
		return CryptConfig.defaultConfig();
	}

	public char[] getPassArray() {
		return passArray;
	}

	public void setPassArray(char[] passArray) {
		this.passArray = passArray;
	}

	public String getProductKey() {
		return productKey;
	}

	public void setProductKey(String productKey) {
		this.productKey = productKey;
	}

}
