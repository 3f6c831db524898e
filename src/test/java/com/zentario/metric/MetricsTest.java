package com.zentario.metric;

import static org.junit.jupiter.api.Assertions.*;

import com.zentario.provider.aliyun.AliyunCdnMetric;
import com.zentario.provider.aliyun.AliyunEipMetric;
import com.zentario.provider.aliyun.AliyunHostMetric;
import com.zentario.provider.lan.LanHostMetric;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class MetricsTest {

    @Test
    void catalogue() {
        assertEquals("aliyun.acs_ecs_dashboard.vm.LoadAverage", AliyunHostMetric.CpuLoadAvg.getMeasurement());
        assertSame(AliyunHostMetric.CpuLoadAvg, Metrics.fromMeasurement(" aliyun.acs_ecs_dashboard.vm.LoadAverage "));
        assertNull(Metrics.fromMeasurement(null));

        assertTrue(Metrics.getMetrics("aliyun").containsAll(Arrays.asList(AliyunHostMetric.values())));
        assertTrue(Metrics.getMetrics("aliyun").contains(AliyunCdnMetric.CdnUv));
        assertEquals(Arrays.asList(AliyunEipMetric.values()), Metrics.getEipMetrics("aliyun"));
        assertTrue(Metrics.getMetrics("nowhere").isEmpty());

        assertEquals(60, Metrics.getMetricInterval(AliyunCdnMetric.CdnUv.getMeasurement()));
        assertEquals(1, Metrics.getMetricInterval(LanHostMetric.CpuUsage.getMeasurement()));
        assertEquals(5, Metrics.getMetricInterval(AliyunHostMetric.CPUUtilization.getMeasurement()));
    }

    @Test
    void linesRoundTrip() {
        CloudMetricData one = MetricHelper.create(AliyunHostMetric.CPUUtilization, 1000L, 12.5, "instance id", "i-1,a");
        String lines = MetricHelper.toLines(Arrays.asList(one));
        assertEquals("aliyun.acs_ecs_dashboard.CPUUtilization,instance\\ id=i-1\\,a value=12.5 1000\n", lines);

        CloudMetricData back = MetricHelper.fromLine(lines);
        assertEquals("CPUUtilization", back.getMetric());
        assertEquals("acs_ecs_dashboard", back.getNamespace());
        assertEquals(12.5, back.getValue());
        assertEquals(1000L, back.getTime());

        // a line without tags, as toLine writes it, reads back too
        CloudMetricData plain = MetricHelper.fromLine(MetricHelper.toLines(Arrays.asList(
                MetricHelper.create(LanHostMetric.Load, 5L, 0.75))));
        assertEquals("load", plain.getMetric());
        assertEquals(0.75, plain.getValue());
        CloudMetricData multi = MetricHelper.fromLine("lan.host.net in=1.5,out=2 42");
        assertTrue(multi.getMultiFields());
        assertEquals(2.0, multi.getFields().get("out"));
        assertEquals(42L, multi.getTime());
        // a field that did not parse is left out, and an empty field map keeps the tags whole
        Map<String, Double> fields = new LinkedHashMap<>();
        fields.put("in", 1.5);
        fields.put("name", null);
        fields.put("out", 2.0);
        multi.setFields(fields);
        assertEquals("lan.host.net in=1.5,out=2.0 42\n", MetricHelper.toLines(Arrays.asList(multi)));
        multi.setFields(new LinkedHashMap<>());
        multi.setTags(Collections.singletonMap("host", "h"));
        assertTrue(MetricHelper.toLines(Arrays.asList(multi)).startsWith("lan.host.net,host=h "));

        // unparsable lines are dropped
        assertEquals(1, MetricHelper.fromLines(Arrays.asList("no dots here", "a.b.c value=x 1", "a.b.c value=3 7")).size());
    }

    @Test
    void queries() {
        Map<String, Object> tags = new LinkedHashMap<>();
        tags.put("teamId", 3);
        tags.put("instance", "i'1");
        tags.put("region", "cn");
        assertEquals("select mean(value) as value from \"m\" where \"instance\"='i\\'1' and \"region\"='cn'  "
                        + "and time >= '1970-01-01T00:00:00Z'  and time <= '1970-01-01T00:01:00Z'  group by time(5m)",
                MetricHelper.getInfluxQuery("m", tags, 0L, 60000L, 5));
        assertEquals(" where \"region\"='cn' ", MetricHelper.commonWhere(Collections.singletonMap("region", "cn\\")));
        // no tag but the team: the time section alone follows where
        assertEquals("select value as value from \"m\" where time >= '1970-01-01T00:00:00Z' ",
                MetricHelper.getInfluxRawQuery("m", Collections.singletonMap("teamId", 3), 0L, null));
    }
}
