package com.zentario.provider.googlecloud;

import com.zentario.provider.CloudRegion;
import com.zentario.provider.Position;

/**
 * Google Cloud regions, each holding an id, a display name, a city and a "lng,lat" coordinate string.
 */
public enum GoogleCloudRegion implements CloudRegion {
    ASIA_EAST2("asia-east2", "香港", "香港", "114.172326,22.28235"),
    ASIA_NORTHEAST1("asia-northeast1", "东京", "东京", "139.713038,35.706962"),
    ASIA_SOUTHEAST1("asia-southeast1", "新加坡", "新加坡", "103.832241,1.30389"),
    US_CENTRAL1("us-central1", "艾奥瓦", "艾奥瓦", "-95.86,41.26"),
    EUROPE_WEST3("europe-west3", "法兰克福", "法兰克福", "8.683852,50.111291");

    private final String id;
    private final String location;
    private final String city;
    private final String coordinate;

    GoogleCloudRegion(String id, String location, String city, String coordinate) {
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
