package com.zentario.provider.azure;

import com.zentario.provider.CloudRegion;
import com.zentario.provider.Position;

/**
 * Azure (China) regions, each holding an id, a display name, a city and a "lng,lat" coordinate string.
 */
public enum AzureRegion implements CloudRegion {
    CHINA_NORTH("chinanorth", "中国北部", "北京", "116.40608,39.909685"),
    CHINA_EAST("chinaeast", "中国东部", "上海", "121.473913,31.237293"),
    CHINA_NORTH2("chinanorth2", "中国北部2", "北京", "116.40608,39.909685"),
    CHINA_EAST2("chinaeast2", "中国东部2", "上海", "121.473913,31.237293");

    private final String id;
    private final String location;
    private final String city;
    private final String coordinate;

    AzureRegion(String id, String location, String city, String coordinate) {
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
