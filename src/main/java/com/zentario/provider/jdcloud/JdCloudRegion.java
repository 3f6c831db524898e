package com.zentario.provider.jdcloud;

import com.zentario.provider.CloudRegion;
import com.zentario.provider.Position;

/**
 * JD Cloud regions, each holding an id, a display name, a city and a "lng,lat" coordinate string.
 */
public enum JdCloudRegion implements CloudRegion {
    CN_NORTH_1("cn-north-1", "华北-北京", "北京", "116.40608,39.909685"),
    CN_EAST_1("cn-east-1", "华东-宿迁", "宿迁", "118.27,33.96"),
    CN_EAST_2("cn-east-2", "华东-上海", "上海", "121.473913,31.237293"),
    CN_SOUTH_1("cn-south-1", "华南-广州", "广州", "113.264385,23.129112");

    private final String id;
    private final String location;
    private final String city;
    private final String coordinate;

    JdCloudRegion(String id, String location, String city, String coordinate) {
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
