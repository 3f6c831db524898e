package com.zentario.common.util;

import com.zentario.common.license.AttrEntry;
import com.zentario.common.license.EntryComparator;
import com.zentario.common.license.License;
import com.zentario.common.license.LicenseException;
import com.zentario.common.license.xml.LicenseType;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;

/**
 * The product license check. The license file must carry the vendor's signature over its attrs,
 * and must not have expired.
 */
public class LicenseUtil {

	public static final String LICENSE_FILE = "/opt/zentario/conf/license.xml";

	/**
	 * The vendor's license-signing public key, X.509 encoded in Base64. It is the vendor's and is not
	 * part of this source, so no license verifies here.
	 */
	private static final String VENDOR_PUBLIC_KEY = "";

	private LicenseUtil() {
	}

	/**
	 * Throws LicenseException unless the license file is present, signed by the vendor and not
	 * expired.
	 */
	public static void checkLicense() {
		License license = loadLicense(new File(LICENSE_FILE));
		Date expired = license.getExpiredDate();
		if (expired != null && expired.getTime() + 24 * 3600 * 1000L < System.currentTimeMillis()) {
			throw error("license has expired");
		}
	}

	private static License loadLicense(File file) {
		if (!file.isFile()) {
			throw error("license not found");
		}
		LicenseType xml;
		try {
			xml = XmlUtil.loadXmlFromFile(LicenseType.class, file.getAbsolutePath());
		} catch (Exception e) {
			throw error("license is invalid!");
		}
		List<AttrEntry> attrs = new ArrayList<AttrEntry>(xml.getAttr());
		String signature = xml.getSignature() == null ? null : xml.getSignature().getValue();
		if (StringUtil.isEmpty(signature) || !verify(attrs, signature.trim())) {
			throw error("license signature is invalid!");
		}
		License license = new License(attrs);
		license.setSignature(signature.trim());
		return license;
	}

	/**
	 * SHA256withRSA over the lines key=value of the attrs sorted by key.
	 */
	private static boolean verify(List<AttrEntry> attrs, String signature) {
		if (VENDOR_PUBLIC_KEY.isEmpty()) {
			return false;
		}
		List<AttrEntry> sorted = new ArrayList<AttrEntry>(attrs);
		sorted.sort(new EntryComparator());
		StringBuilder content = new StringBuilder();
		for (AttrEntry attr : sorted) {
			content.append(attr.getKey()).append('=').append(attr.getValue()).append('\n');
		}
		try {
			PublicKey key = KeyFactory.getInstance("RSA")
					.generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(VENDOR_PUBLIC_KEY)));
			Signature verifier = Signature.getInstance("SHA256withRSA");
			verifier.initVerify(key);
			verifier.update(content.toString().getBytes(StandardCharsets.UTF_8));
			return verifier.verify(Base64.getDecoder().decode(signature));
		} catch (Exception e) {
			return false;
		}
	}

	private static LicenseException error(String msg) {
		return new LicenseException("license_error://403/" + msg);
	}
}
