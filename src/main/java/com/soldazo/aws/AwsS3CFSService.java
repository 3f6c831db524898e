/*
 * Object-storage service that reuses the MinIO/COS base class except for four overrides: paths
 * lose a leading slash, the store reports itself as key-value, object metadata passes through
 * unchanged, and setAttribute only logs a warning without changing anything.
 */
package com.soldazo.aws;

import com.zentario.cloudstorage.CloudObjectMetadata;
import com.zentario.cloudstorage.CloudStorageFactory;
import com.soldazo.minio.MinioCosCFSService;
import com.soldazo.oss.CFSServiceListener;

import java.io.IOException;

public class AwsS3CFSService extends MinioCosCFSService {

	public AwsS3CFSService(CloudStorageFactory ossAccountFactory,
						   String stsRoleSession, int sessionId,
						   CFSServiceListener listener) {
		super(ossAccountFactory, stsRoleSession, sessionId, listener);
	}

	protected String preparePath(String path) {
		// Only one leading slash is removed: "/a/b" becomes "a/b", while "//a" becomes "/a".
		if(path.startsWith("/")){
			path = path.substring(1);
		}
		return path;
	}

	@Override
	public boolean isKeyValueFS() {
		return true;
	}

	protected CloudObjectMetadata prepareCloudObjectMetadata(CloudObjectMetadata objectMetadata){
		return objectMetadata;
	}

	@Override
	public void setAttribute(String path, long createTime, long accessTime,
			long modifyTime, int attributes) throws IOException {
		log.warn("S3 未实现setAttribute : {}",realPath(path));
	}

}
