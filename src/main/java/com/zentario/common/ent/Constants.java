/*
 * Shared keys and defaults for product configuration. Keys lists property names and session
 * attribute names, several marked deprecated, while StorageType turns a cloud provider short name
 * into a storage kind and that kind into a persistence label. The two steps are used in order,
 * fromCloudProvider then getPersistentMethod, so an unrecognized provider ends as unknown and then
 * as NONE.
 */
package com.zentario.common.ent;

import com.zentario.common.util.Util;
import com.zentario.provider.CloudProvider;

public interface Constants
{
	/**
	 * Property keys begin with product. or console., while names wrapped in double underscores are
	 * session attribute names rather than property keys.
	 */
	interface Keys
	{
		final String productVersion = "product.version";

		final String productBuildNumber = "product.build.number";

		final String productImageProvider = "product.image.provider";

		final String productKey = "product.key";

		final String productKeyCrypt = "product.key.crypt";

		@Deprecated
		final String productLoginPassword = "product.login.password";

		final String productStartDate = "product.startDate";

		/**
		 * The string does not follow the constant's name, so callers must use the constant rather
		 * than build the key from its name.
		 */
		final String productStartDateEncryption = "product.venus.sign";

		final String productLoginHint = "product.login.hint";

		final String sessionKeyLoginSuccess = "__LOGIN_SUCCESS__";

		final String sessionKeyLoginUserAccount = "__LOGIN_USER_ACCOUNT__";

		final String sessionKeyLdapConfig = "__LDAP_CONFIG__";

		final String sessionNeedChangePassword = "__NeedChangePassword__";

		final String sessionKeyConsoleTfaSuccess = "__CONSOLE_LOGIN_TFA_SUCCESS__";

		@Deprecated
		final String productSiteHttpPort = "product.host.port";

		@Deprecated
		final String productSiteHttpsPort = "product.host.https_port";

		@Deprecated
		final String productSiteHttps = "product.host.https";

		@Deprecated
		final String productSiteEndpointsLocal = "product.site.endpoints.local";

		@Deprecated
		final String productSiteEndpointsNat = "product.site.endpoints.nat";

		@Deprecated
		final String productSiteEndpointsDomain = "product.site.endpoints.domain";

		@Deprecated
		final String productStorageType = "product.storage.type";

		@Deprecated
		final String productStorageMinioPath = "product.storage.minio.path";

		@Deprecated
		final String productStorageMinioEndpoint = "product.storage.minio.endpoint";

		@Deprecated
		final String productStorageMinioPort = "product.storage.minio.port";

		@Deprecated
		final String productStorageBucket = "product.storage.bucket";

		@Deprecated
		final String productStorageOssKey = "product.storage.oss.key";

		@Deprecated
		final String productStorageOssSecret = "product.storage.oss.secret";

		@Deprecated
		final String productSmsProvider = "product.sms.provider";

		@Deprecated
		final String productSmsEnabled = "product.sms.enabled";

		@Deprecated
		final String productSmsEndpoint = "product.sms.endpoint";

		final String openapiEndpoint = "product.openapi.endpoint";

		final String productScannerUrl = "product.scanner.url";

		@Deprecated
		final String localopenapiAccessKeyId = "product.localopenapi.accessKeyId";

		@Deprecated
		final String localopenapiAccessKeySecret = "product.localopenapi.accessKeySecret";

		@Deprecated
		final String localopenapiEnabled = "product.localopenapi.enabled";

		@Deprecated
		final String localopenapiAllowOAuthToken = "product.localopenapi.allowOAuthToken";

		@Deprecated
		final String localopenapiMaxRequestsPerDay = "product.localopenapi.maxRequestsPerDay";

		final String productFetchLatestVersion = "product.fetchLatestVersion";

		final String portalUserImportInConsole = "console.portalUser.import";
	}

	int defaultMinioPort = 9199;

	String productStorageLocalBucketName = "zentario";

	/**
	 * Order of constants fixes their ordinal values; getPersistentMethod must gain a case when one
	 * is added.
	 */
	enum StorageType
	{
		unknown,
		minio,
		oss,
		cos,
		s3,
		standardS3,
		blob;

		public static StorageType fromCloudProvider(String cloudProvider) {
			// The ALIYUN, QCLOUD and AZURE branches use equalsIgnoreCase, which returns false for
			// a null name; the other branches go through Util.in.
			if(CloudProvider.ALIYUN.getShortName().equalsIgnoreCase(cloudProvider)){
				return oss;
			}else if(Util.in(cloudProvider, CloudProvider.AWS_CN.getShortName(), CloudProvider.AWS.getShortName())){
				return s3;
			}else if(CloudProvider.QCLOUD.getShortName().equalsIgnoreCase(cloudProvider)){
				return cos;
			}else if(Util.in(cloudProvider, CloudProvider.STANDARDS3.getShortName())){
				return standardS3;
			}else if(Util.in(cloudProvider, CloudProvider.MINIO.getShortName())){
				return minio;
			}else if(CloudProvider.AZURE.getShortName().equalsIgnoreCase(cloudProvider)){
				return blob;
			}
			// Any other name gives unknown, which getPersistentMethod turns into NONE.
			return unknown;

		}

		/**
		 * Maps the kind to an upper-case label; standardS3 and s3 share S3, so the label alone
		 * cannot tell them apart.
		 */
		public String getPersistentMethod() {
			switch (this) {
			case oss:
				return "OSS";
			case minio:
				return "MINIO";
			case standardS3:
			case s3:
				return "S3";
			case cos:
				return "COS";
			case blob:
				return "BLOB";
			// default catches any constant without its own case here and yields NONE, the same as
			// unknown.
			case unknown:
			default:
				return "NONE";
			}
		}
	}
}
