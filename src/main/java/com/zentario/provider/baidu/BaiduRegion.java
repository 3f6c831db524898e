package com.zentario.provider.baidu;

import com.zentario.provider.CloudRegion;
import com.zentario.provider.Position;

/**
 * Baidu Cloud regions, each holding an id, a display name, a city and a "lng,lat" coordinate string.
 */
public enum BaiduRegion implements CloudRegion {
    BJ("bj", "华北-北京", "北京", "116.40608,39.909685"),
    BD("bd", "华北-保定", "保定", "115.46,38.87"),
    SU("su", "华东-苏州", "苏州", "120.58,31.30"),
    GZ("gz", "华南-广州", "广州", "113.264385,23.129112"),
    FWH("fwh", "华中-武汉", "武汉", "114.30,30.59"),
    HKG("hkg", "中国香港", "香港", "114.172326,22.28235");

    private final String id;
    private final String location;
    private final String city;
    private final String coordinate;

    BaiduRegion(String id, String location, String city, String coordinate) {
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
