package com.zentario.provider.huawei;

import com.zentario.provider.CloudRegion;
import com.zentario.provider.Position;

/**
 * Huawei Cloud regions, each holding an id, a display name, a city and a "lng,lat" coordinate string.
 */
public enum HuaweiCloudRegion implements CloudRegion {
    CN_NORTH_1("cn-north-1", "华北-北京一", "北京", "116.40608,39.909685"),
    CN_NORTH_4("cn-north-4", "华北-北京四", "北京", "116.40608,39.909685"),
    CN_EAST_2("cn-east-2", "华东-上海二", "上海", "121.473913,31.237293"),
    CN_EAST_3("cn-east-3", "华东-上海一", "上海", "121.473913,31.237293"),
    CN_SOUTH_1("cn-south-1", "华南-广州", "广州", "113.264385,23.129112"),
    CN_SOUTHWEST_2("cn-southwest-2", "西南-贵阳一", "贵阳", "106.63,26.65"),
    AP_SOUTHEAST_1("ap-southeast-1", "中国-香港", "香港", "114.172326,22.28235");

    private final String id;
    private final String location;
    private final String city;
    private final String coordinate;

    HuaweiCloudRegion(String id, String location, String city, String coordinate) {
        this.id = id;
        this.location = location;
        this.city = city;
        this.coordinate = coordinate;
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
