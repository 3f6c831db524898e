package com.zentario.provider;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class CloudProviderTest {

    @Test
    void fromShortNameIgnoresCaseButNotBlanks() {
        assertSame(CloudProvider.STANDARDS3, CloudProvider.fromShortName("STANDARDS3"));
        assertSame(CloudProvider.AWS_CN, CloudProvider.fromShortName("aws_cn"));
        assertNull(CloudProvider.fromShortName(" aws"));
        assertNull(CloudProvider.fromShortName(""));
        assertNull(CloudProvider.fromShortName(null));
        assertTrue(CloudProvider.ALIYUN.supportBucketMgr());
        assertFalse(CloudProvider.AWS.supportBucketMgr());
    }
}
