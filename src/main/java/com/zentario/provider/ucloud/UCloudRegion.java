package com.zentario.provider.ucloud;

import com.zentario.provider.CloudRegion;
import com.zentario.provider.Position;

/**
 * UCloud regions, each holding an id, a display name, a city and a "lng,lat" coordinate string.
 */
public enum UCloudRegion implements CloudRegion {
    CN_BJ2("cn-bj2", "华北一", "北京", "116.40608,39.909685"),
    CN_SH2("cn-sh2", "上海二", "上海", "121.473913,31.237293"),
    CN_GD("cn-gd", "广州", "广州", "113.264385,23.129112"),
    HK("hk", "香港", "香港", "114.172326,22.28235"),
    US_CA("us-ca", "洛杉矶", "洛杉矶", "-118.24,34.05");

    private final String id;
    private final String location;
    private final String city;
    private final String coordinate;

    UCloudRegion(String id, String location, String city, String coordinate) {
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
