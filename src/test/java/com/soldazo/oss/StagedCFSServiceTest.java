package com.soldazo.oss;

import com.soldazo.aws.AwsS3CFSService;
import com.soldazo.cos.CosCFSService;
import com.soldazo.minio.MinioCosCFSService;

import org.junit.jupiter.api.Test;

/**
 * COS, MinIO and S3 stage writes in a local file and upload it at the last close.
 */
class StagedCFSServiceTest extends AbstractCFSServiceTest {

    @Test
    void writesAreUploadedAtTheLastClose() throws Exception {
        exercise(new CosCFSService(factory("cos"), "sts", 3, listener), "cos", true);
        exercise(new MinioCosCFSService(factory("minio"), "sts", 4, listener), "minio", true);
        exercise(new AwsS3CFSService(factory("s3"), "sts", 5, listener), "s3", true);
    }
}
