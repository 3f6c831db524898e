/*
 * Client device kinds, each with an id and a lower-case name, found by either one through a linear
 * scan.
 */
package com.zentario.desktop.api.constant;

/**
 * 终端类型
 *
 */
public enum DeviceType {
    
    PC(0, "pc"),
    MOBILE(1, "mobile"),
    ;
    
    private final int id;
    private final String name;
    
    DeviceType(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
    
    /** 根据ID获取类型,如果取不到值,则返回PC */
    public static DeviceType byId(int id) {
        
        for (DeviceType client : DeviceType.values()) {
            if (client.getId() == id) {
                return client;
            }
        }
        return PC;
    }
    
    /** 根据名称获取类型,如果取不到值,则返回PC */
    public static DeviceType byName(String name) {
        
        for (DeviceType client : DeviceType.values()) {
            if (client.getName().equalsIgnoreCase(name)) {
                return client;
            }
        }
        return PC;
    }
}
