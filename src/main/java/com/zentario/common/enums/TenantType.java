/*
 * Maps the two tenant modes to numeric ids and resolves a mode from its constant name ignoring
 * case, returning null when the name is unknown.
 */
package com.zentario.common.enums;

public enum TenantType {
    TEAM_QUOTA_MODE(1),
    TEAM_SHARE_MODE(2);


    private int id;
    TenantType(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }


    public static TenantType byName(String name) {
        for (TenantType t : TenantType.values()) {
            if (t.name().equalsIgnoreCase(name)) {
                return t;
            }
        }
        return null;
    }
}
