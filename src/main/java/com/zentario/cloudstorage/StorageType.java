package com.zentario.cloudstorage;

public enum StorageType {
    cloud,
    local;

    /**
     * Case-insensitive lookup; a null or unknown name gives null.
     */
    public static StorageType byName(String name) {
        for (StorageType type : values()) {
            if (type.name().equalsIgnoreCase(name)) {
                return type;
            }
        }
        return null;
    }
}
