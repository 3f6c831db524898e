package com.zentario.provider.qcloud;

import com.zentario.provider.CloudRegion;
import com.zentario.provider.Position;

/**
 * Tencent Cloud regions, each holding an id, a display name, a city and a "lng,lat" coordinate string.
 */
public enum QCloudRegion implements CloudRegion {
    AP_GUANGZHOU("ap-guangzhou", "华南地区(广州)", "广州", "113.264385,23.129112"),
    AP_SHANGHAI("ap-shanghai", "华东地区(上海)", "上海", "121.473913,31.237293"),
    AP_NANJING("ap-nanjing", "华东地区(南京)", "南京", "118.79,32.06"),
    AP_BEIJING("ap-beijing", "华北地区(北京)", "北京", "116.40608,39.909685"),
    AP_CHENGDU("ap-chengdu", "西南地区(成都)", "成都", "104.06,30.67"),
    AP_CHONGQING("ap-chongqing", "西南地区(重庆)", "重庆", "106.55,29.56"),
    AP_HONGKONG("ap-hongkong", "港澳台地区(中国香港)", "香港", "114.172326,22.28235"),
    AP_SINGAPORE("ap-singapore", "亚太东南(新加坡)", "新加坡", "103.832241,1.30389"),
    NA_SILICONVALLEY("na-siliconvalley", "美国西部(硅谷)", "硅谷", "-121.984231,37.384439"),
    EU_FRANKFURT("eu-frankfurt", "欧洲地区(法兰克福)", "法兰克福", "8.683852,50.111291");

    private final String id;
    private final String location;
    private final String city;
    private final String coordinate;

    QCloudRegion(String id, String location, String city, String coordinate) {
        this.id = id;
        this.location = location;
        this.city = city;
        this.coordinate = coordinate;
    }

    /**
     * Exact, case-sensitive id match. A null or unknown id returns null.
     */
    public static QCloudRegion fromRegionId(String id) {
        for (QCloudRegion value : values())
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
