package com.zentario.provider.aws;

import com.zentario.provider.CloudRegion;
import com.zentario.provider.Position;

/**
 * AWS regions, each holding an id, a display name, a city and a "lng,lat" coordinate string.
 */
public enum AwsRegion implements CloudRegion {
    CN_NORTH_1("cn-north-1", "中国(北京)", "北京", "116.40608,39.909685"),
    CN_NORTHWEST_1("cn-northwest-1", "中国(宁夏)", "中卫", "105.19,37.51"),
    US_EAST_1("us-east-1", "美国东部(弗吉尼亚北部)", "弗吉尼亚", "-77.49,39.04"),
    US_WEST_2("us-west-2", "美国西部(俄勒冈)", "俄勒冈", "-119.70,45.84"),
    AP_EAST_1("ap-east-1", "亚太地区(香港)", "香港", "114.172326,22.28235"),
    AP_NORTHEAST_1("ap-northeast-1", "亚太地区(东京)", "东京", "139.713038,35.706962"),
    AP_SOUTHEAST_1("ap-southeast-1", "亚太地区(新加坡)", "新加坡", "103.832241,1.30389"),
    EU_CENTRAL_1("eu-central-1", "欧洲(法兰克福)", "法兰克福", "8.683852,50.111291");

    private final String id;
    private final String location;
    private final String city;
    private final String coordinate;

    AwsRegion(String id, String location, String city, String coordinate) {
        this.id = id;
        this.location = location;
        this.city = city;
        this.coordinate = coordinate;
    }

    /**
     * Exact, case-sensitive id match. A null or unknown id returns null.
     */
    public static AwsRegion fromRegionId(String id) {
        for (AwsRegion value : values())
            if (value.getId().equals(id))
                return value;
        return null;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getLocation() {
        return location;
    }

    @Override
    public String getCity() {
        return city;
    }

    @Override
    public Position getPosition() {
        return Position.from(coordinate);
    }

    @Override
    public boolean supportCloudStorage() {
        return true;
    }
}
