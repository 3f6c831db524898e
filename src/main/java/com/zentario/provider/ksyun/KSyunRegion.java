package com.zentario.provider.ksyun;

import com.zentario.provider.CloudRegion;
import com.zentario.provider.Position;

/**
 * Kingsoft Cloud regions, each holding an id, a display name, a city and a "lng,lat" coordinate string.
 */
public enum KSyunRegion implements CloudRegion {
    CN_BEIJING_6("cn-beijing-6", "华北1(北京)", "北京", "116.40608,39.909685"),
    CN_SHANGHAI_2("cn-shanghai-2", "华东1(上海)", "上海", "121.473913,31.237293"),
    CN_GUANGZHOU_1("cn-guangzhou-1", "华南1(广州)", "广州", "113.264385,23.129112"),
    CN_HONGKONG_2("cn-hongkong-2", "香港", "香港", "114.172326,22.28235");

    private final String id;
    private final String location;
    private final String city;
    private final String coordinate;

    KSyunRegion(String id, String location, String city, String coordinate) {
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
