package com.zentario.provider.qingcloud;

import com.zentario.provider.CloudRegion;
import com.zentario.provider.Position;

/**
 * QingCloud regions, each holding an id, a display name, a city and a "lng,lat" coordinate string.
 */
public enum QingCloudRegion implements CloudRegion {
    PEK3("pek3", "北京3区", "北京", "116.40608,39.909685"),
    SH1("sh1", "上海1区", "上海", "121.473913,31.237293"),
    GD2("gd2", "广东2区", "广州", "113.264385,23.129112"),
    AP2("ap2", "亚太2区", "新加坡", "103.832241,1.30389");

    private final String id;
    private final String location;
    private final String city;
    private final String coordinate;

    QingCloudRegion(String id, String location, String city, String coordinate) {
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
