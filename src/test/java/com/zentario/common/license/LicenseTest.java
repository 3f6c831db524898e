package com.zentario.common.license;

import static org.junit.jupiter.api.Assertions.*;

import com.zentario.common.util.LicenseUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.IntConsumer;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

/**
 * No valid license can exist here, so every try* is refused once its limit allows the request.
 */
class LicenseTest {

	private static AttrEntry attr(String key, String value) {
		return new AttrEntry() {
			public String getKey() {
				return key;
			}

			public String getValue() {
				return value;
			}
		};
	}

	@Test
	void everyTryIsRefusedWithoutValidLicense() {
		List<AttrEntry> attrs = new ArrayList<>();
		for (String key : new String[] { LicenseConstant.CONCURRENT_SESSION_MAX_AMOUNT_KEY,
				LicenseConstant.CONCURRENT_SCRIPT_MAX_AMOUNT_KEY, LicenseConstant.MAX_TEAM_AMOUNT_KEY,
				LicenseConstant.MAX_USER_AMOUNT_KEY, LicenseConstant.DEVICE_MAX_AMOUNT_KEY }) {
			attrs.add(attr(key, "5"));
		}
		License license = new License(attrs);
		IntConsumer[] tries = { license::tryCreateSession, license::tryRunScript, license::tryCreateTeam,
				license::tryCreateUser, license::tryAddDevice };
		for (IntConsumer t : tries) {
			LicenseException refused = assertThrows(LicenseException.class, () -> t.accept(0));
			assertTrue(refused.getMessage().startsWith("license_error://403/license "), refused.getMessage());
			LicenseException full = assertThrows(LicenseException.class, () -> t.accept(5));
			assertFalse(full.getMessage().contains("license "), full.getMessage());
		}
	}

	@Test
	void forgedLicenseFileIsRefused() throws Exception {
		File file = new File(LicenseUtil.LICENSE_FILE);
		Assumptions.assumeFalse(file.exists(), "a real license file is present");
		assertEquals("license_error://403/license not found",
				assertThrows(LicenseException.class, LicenseUtil::checkLicense).getMessage());
		List<File> made = new ArrayList<>();
		for (File dir = file.getParentFile(); !dir.exists(); dir = dir.getParentFile()) {
			made.add(dir);
		}
		file.getParentFile().mkdirs();
		try {
			Files.write(file.toPath(), ("<license xmlns=\"http://www.license-vendor.example/license\">"
					+ "<attr key=\"MAX_USER_AMOUNT\" value=\"100000\"/><signature>QUJD</signature></license>")
					.getBytes(StandardCharsets.UTF_8));
			assertEquals("license_error://403/license signature is invalid!",
					assertThrows(LicenseException.class, LicenseUtil::checkLicense).getMessage());
			Files.write(file.toPath(), "<license".getBytes(StandardCharsets.UTF_8));
			assertEquals("license_error://403/license is invalid!",
					assertThrows(LicenseException.class, LicenseUtil::checkLicense).getMessage());
		} finally {
			file.delete();
			made.forEach(File::delete);
		}
	}
}
