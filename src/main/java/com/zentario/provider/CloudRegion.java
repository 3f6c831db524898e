/*
 * Describes a region by id, location label, city, map position and whether it offers cloud
 * storage. RegionLocal is a fixed built-in instance, and PrivateRegion builds one from a location
 * and position the caller gives.
 */
package com.zentario.provider;

public interface CloudRegion {
    String getLocation();

    String getId();

    Position getPosition();

    String getCity();

    boolean supportCloudStorage();

    /**
     * Shared constant whose id and location are both "local" and which reports cloud storage
     * support; its toString marks it as a test region.
     */
    CloudRegion RegionLocal = new CloudRegion() {
        @Override
        public String getLocation() {
            return "local";
        }

        @Override
        public String getId() {
            return "local";
        }

        @Override
        public Position getPosition() {
            return new Position(114.066112,22.548515);
        }

        @Override
        public boolean supportCloudStorage() {
            return true;
        }

        @Override
        public String getCity() {
            return "深圳";
        }

        @Override
        public String  toString(){
            return "RegionLocal@深圳 for test";
        }
    };

    /**
     * Uses the location as its id, reports no cloud storage and always returns the same city
     * whatever its position.
     */
    class PrivateRegion implements CloudRegion {

        private String location;
        private Position position;

        public PrivateRegion(String location, Position position) {
            this.location = location;
            this.position = position;
        }

        @Override
        public String getLocation() {
            return location;
        }

        @Override
        public String getId() {
            return location;
        }

        @Override
        public Position getPosition() {
            return position;
        }

        @Override
        public boolean supportCloudStorage() {
            return false;
        }

        @Override
        public String getCity() {
            return "深圳";
        }

    }
}
