/*
 * Lists the regions of one provider with id, display location, country, city and a coordinate
 * string, and implements CloudRegion over them. Lookups scan values() in declaration order, the CN
 * helpers filter by the "cn-" id prefix, and getPosition turns the stored coordinate string into a
 * Position through Position.from. Regions.get and Regions.listRegions reach these constants
 * through fromRegionId and values().
 */
package com.zentario.provider.aliyun;

import com.zentario.provider.CloudRegion;
import com.zentario.provider.Position;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public enum AliyunRegion implements CloudRegion {
    CN_QINGDAO("cn-qingdao", "华北1(青岛)", "中国(大陆地区)", "青岛", "120.388295,36.071424"),
    CN_BEIJING("cn-beijing", "华北2(北京)", "中国(大陆地区)", "北京", "116.40608,39.909685"),
    CN_ZHANGJIAKOU("cn-zhangjiakou", "华北3(张家口)", "中国(大陆地区)", "张家口", "114.889278,40.773157"),
    CN_HUHEHAOTE("cn-huhehaote", "华北5(呼和浩特)", "中国(大陆地区)", "呼和浩特", "111.75091,40.84493"),
    CN_HANGZHOU("cn-hangzhou", "华东1(杭州)", "中国(大陆地区)", "杭州", "120.166292,30.278562"),
    CN_SHANGHAI("cn-shanghai", "华东2(上海)", "中国(大陆地区)", "上海", "121.473913,31.237293"),
    /**
     * Its coordinate string holds the same two numbers that CloudRegion.RegionLocal passes to its
     * Position.
     */
    CN_SHENZHEN("cn-shenzhen", "华南1(深圳)", "中国(大陆地区)", "深圳", "114.066112,22.548515"),
    CN_HEYUAN("cn-heyuan", "华南2(河源)", "中国(大陆地区)", "河源", "114.68,23.73"),
    CN_CHENGDU("cn-chengdu", "西南1(成都)", "中国(大陆地区)", "成都", "104.06,30.67"),
    CN_HONGKONG("cn-hongkong", "香港", "中国(港澳台)", "香港", "114.172326,22.28235"),
    AP_NORTHEAST_1("ap-northeast-1", "亚太东北1(东京)", "日本", "东京", "139.713038,35.706962"),
    AP_SOUTHEAST_1("ap-southeast-1", "亚太东南1(新加坡)", "新加坡", "新加坡", "103.832241,1.30389"),
    AP_SOUTHEAST_2("ap-southeast-2", "亚太东南2(悉尼)", "澳大利亚", "悉尼", "151.169661,-33.879968"),
    AP_SOUTHEAST_3("ap-southeast-3", "亚太东南3(吉隆坡)", "马来西亚", "吉隆坡", "101.689026,3.140094"),
    AP_SOUTHEAST_5("ap-southeast-5", "亚太东南5(雅加达)", "印度尼西亚", "雅加达", "106.853115,-6.242331"),
    AP_SOUTH_1("ap-south-1", "亚太南部1(孟买)", "印度", "孟买", "72.851533,19.032803"),
    US_EAST_1("us-east-1", "美国东部1(弗吉尼亚)", "美国", "弗吉尼亚", "-77.094827,38.866757"),
    US_WEST_1("us-west-1", "美国西部1(加利福尼亚)", "美国", "加利福尼亚", "-121.984231,37.384439"),
    ME_EAST_1("me-east-1", "中东东部1(迪拜)", "阿联酋", "迪拜", "55.26664,25.18366"),
    EU_CENTRAL_1("eu-central-1", "欧洲中部1(法兰克福)", "德国", "法兰克福", "8.683852,50.111291"),
    EU_WEST_1("eu-west-1", "欧洲西部1(伦敦)", "英国", "伦敦", "0.183852,51.311291"),
    ;
    private String id;
    private String location;
    private String country;
    private String city;
    private String coordinate;
    /**
     * Constants built with the five-argument constructor keep this true; only the six-argument
     * constructor sets it.
     */
    private boolean supportOss = true;   // 是否支持对象存储

    AliyunRegion(String id, String location, String country, String city, String coordinate, boolean supportOss) {
        // Delegates so the five shared fields are set in one place before the storage flag is
        // overridden.
        this(id, location, country, city, coordinate);
        this.supportOss = supportOss;
    }

    AliyunRegion(String id, String location, String country, String city, String coordinate) {
        this.id = id;
        this.location = location;
        this.country = country;
        this.city = city;
        this.coordinate = coordinate;
    }

    public static AliyunRegion fromRegionId(String id) {
        AliyunRegion[] values = values();
        // Exact, case-sensitive match on id; an unknown or null id returns null, since
        // equals(null) is false.
        for (AliyunRegion value : values)
            if (value.getId().equals(id))
                return value;
        return null;
    }

    /**
     * Includes CN_HONGKONG because its id also starts with "cn-". The list keeps declaration order
     * and, unlike getAliyunCNRegions, is typed for CloudRegion callers.
     */
    public static List<CloudRegion> getCNRegions() {
        String header = "cn-";
        List<CloudRegion> cnRegions = new ArrayList<>();
        AliyunRegion[] values = values();
        for (AliyunRegion value : values) {
            if (value.getId().startsWith(header)) {
                cnRegions.add(value);
            }
        }
        return cnRegions;
    }

    public static List<AliyunRegion> getAliyunCNRegions() {
        String header = "cn-";
        List<AliyunRegion> cnRegions = new ArrayList<>();
        AliyunRegion[] values = values();
        for (AliyunRegion value : values) {
            if (value.getId().startsWith(header)) {
                cnRegions.add(value);
            }
        }
        return cnRegions;
    }

    public static List<AliyunRegion> getAliyunRegions() {

        // Fixed-size list over a fresh values() array; adding or removing throws.
        return Arrays.asList(values());
    }

    @Override
    public String getId() {
        return id;
    }

    /**
     * Enum constants are single shared instances, so this changes the id for every user and
     * changes what fromRegionId matches.
     */
    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String getLocation() {
        return location;
    }

    /**
     * Same shared-instance rule as setId: the new location is seen everywhere.
     */
    public void setLocation(String location) {
        this.location = location;
    }

    public String getCountry() {
        return country;
    }

    @Override
    public String getCity() {
        return city;
    }


    public String getCoordinate() {
        return coordinate;
    }

    @Override
    public boolean supportCloudStorage() {
        return supportOss;
    }

    @Override
    public Position getPosition() {
        // Parses the stored coordinate string through Position.from on each call; Regions.distance
        // and nearest rely on the result.
        return Position.from(getCoordinate());
    }


}
