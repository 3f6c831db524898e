package com.zentario.provider;

/**
 * A point given as longitude and latitude in degrees.
 */
public class Position {
    private final double longitude;
    private final double latitude;

    public Position(double longitude, double latitude) {
        this.longitude = longitude;
        this.latitude = latitude;
    }

    /**
     * Parses "lng,lat", the form of the region coordinate strings.
     */
    public static Position from(String coordinate) {
        String[] parts = coordinate.split(",");
        return new Position(Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim()));
    }

    public double getLongitude() {
        return longitude;
    }

    public double getLatitude() {
        return latitude;
    }
}
