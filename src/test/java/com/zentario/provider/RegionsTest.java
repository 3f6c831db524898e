package com.zentario.provider;

import static org.junit.jupiter.api.Assertions.*;

import com.zentario.provider.aliyun.AliyunRegion;
import com.zentario.provider.aws.AwsRegion;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class RegionsTest {

    @Test
    void getListAndNearest() {
        assertSame(AliyunRegion.CN_HANGZHOU, Regions.get("ALIYUN", "cn-hangzhou"));
        assertSame(AwsRegion.CN_NORTH_1, Regions.get("aws_cn", "cn-north-1"));
        assertNull(Regions.get("ucloud", "cn-bj2"));
        assertNull(Regions.get("nowhere", "cn-hangzhou"));

        assertArrayEquals(AwsRegion.values(), Regions.listRegions(CloudProvider.AWS_CN));
        assertEquals(0, Regions.listRegions(CloudProvider.PRIVATE).length);
        assertEquals(0, Regions.listRegions(null).length);

        // Shenzhen is nearer to Hong Kong than to Beijing, Shanghai or Tokyo.
        CloudRegion nearest = Regions.nearest(CloudRegion.RegionLocal, Arrays.asList(
                AliyunRegion.CN_BEIJING, AliyunRegion.AP_NORTHEAST_1, AliyunRegion.CN_HONGKONG, AliyunRegion.CN_SHANGHAI));
        assertSame(AliyunRegion.CN_HONGKONG, nearest);
        assertEquals(0.2866, Regions.distance(CloudRegion.RegionLocal, AliyunRegion.CN_HONGKONG), 1e-4);
        assertNull(Regions.nearest(CloudRegion.RegionLocal, Arrays.asList()));
    }
}
