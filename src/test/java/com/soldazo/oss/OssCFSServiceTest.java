package com.soldazo.oss;

import com.soldazo.blob.AzureBlobCFSService;

import org.junit.jupiter.api.Test;

/**
 * OSS and Azure Blob put out-of-order writes back in order and stream them into one upload.
 */
class OssCFSServiceTest extends AbstractCFSServiceTest {

    @Test
    void writesAreReorderedIntoOneUpload() throws Exception {
        exercise(new OssCFSService(factory("oss"), "sts", 1, listener), "oss", false);
        exercise(new AzureBlobCFSService(factory("blob"), "sts", 2, listener), "blob", false);
    }
}
