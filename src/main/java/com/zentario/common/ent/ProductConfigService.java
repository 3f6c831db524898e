package com.zentario.common.ent;

import com.zentario.common.crypto.DesCipher;

/**
 * Bean holding the product settings that nodes share; productKey may be given as "{des}" + the
 * DES-encrypted key.
 */
public class ProductConfigService {
	private String productKey;

	public String getProductKey() {
		if (productKey != null && productKey.startsWith("{des}")) {
			return DesCipher.decrypt(productKey.substring(5));
		}
		return productKey;
	}

	public void setProductKey(String productKey) {
		this.productKey = productKey;
	}
}
