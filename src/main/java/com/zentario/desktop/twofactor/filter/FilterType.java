/*
 * Lists the three filter kinds, each pairing an i18n key with a Chinese display name.
 */
package com.zentario.desktop.twofactor.filter;

public enum FilterType {

    CLOUD("s.filter.cloud", "云账户"),
    TAG("s.filter.tag", "标签"),
    GROUP("s.filter.group", "分组");

    private String i18nKey;
    private String name;

    FilterType(String key, String name) {
        this.i18nKey = key;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getI18n() {
        return i18nKey;
    }

    @Override
    public String toString() {
        // Prefixes "按" to the name, so TAG prints as "按标签".
        return "按" + getName();
    }
}
