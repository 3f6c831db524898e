/*
 * Rendering kinds, each with an id and a short name; both lookups scan all constants and fall back
 * to the first one.
 */
package com.zentario.desktop.api.constant;

/**
 * 渲染类型
 *
 */
public enum RenderType {
    
    HTML5(1, "html5"),
    FLASH(2, "flash"),
    XRENDER(3, "cpp"),
    AGENT(4, "agent"),
    RECORD(5, "record");
    
    private final int id;
    private final String name;
    
    private RenderType(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
    
    /** 根据ID获取类型,如果取不到值,则返回HTML5 */
    public static RenderType byId(int id) {
        
        for (RenderType client : RenderType.values()) {
            if (client.getId() == id) {
                return client;
            }
        }
        return HTML5;
    }
    
    /** 根据名称获取类型,如果取不到值,则返回HTML5 */
    public static RenderType byName(String name) {
        
        for (RenderType client : RenderType.values()) {
            if (client.getName().equals(name)) {
                return client;
            }
        }
        return HTML5;
    }
}
