/*
 * Holds client settings (team, filter with its value, numbering, recursion, language and a
 * platform per desktop type) and converts them to and from one text line of key=value pairs, each
 * ended by ';'. serialize writes that line and deserialize reads it back into the same object.
 * deserialize overwrites only the keys it finds, so any field without an entry keeps its current
 * value. Filter names are written lower-case and upper-cased again on read, so FilterType
 * constants round-trip.
 */
package com.zentario.desktop.command3;

import com.zentario.desktop.api.constant.DesktopType;
import com.zentario.desktop.login.ui.Messages;
import com.zentario.desktop.twofactor.filter.FilterType;
import com.zentario.desktop.util.StringUtils2;

public class ClientSettings {

    private int team;

    // filter
    private FilterType filter;
    /**
     * Written by serialize only when a filter is set and this is non-zero, so 0 also stands for an
     * absent entry.
     */
    private int value;

    // others
    private boolean number = true;
    private String lang = "zh_CN";
    private String platform;
    private String platformRdp;
    private boolean recursion = false;

    // ======== GETTER AND SETTER

    public int getTeam() {
        return team;
    }

    public void setTeam(int team) {
        this.team = team;
    }

    public FilterType getFilter() {
        return filter;
    }

    public void setFilter(FilterType filter) {
        this.filter = filter;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    public boolean isNumber() {
        return number;
    }

    public void setNumber(boolean number) {
        this.number = number;
    }

    public String getLang() {
        return lang;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    /**
     * RDP reads platformRdp; every other type, including null, reads platform, and setPlatform
     * stores by the same rule.
     */
    public String getPlatform(DesktopType type) {
        if (DesktopType.RDP == type) {
            return this.platformRdp;
        }
        return this.platform;
    }

    public void setPlatform(DesktopType type, String platitem) {
        if (DesktopType.RDP == type) {
            this.platformRdp = platitem;
        } else {
            this.platform = platitem;
        }
    }

    public boolean isRecursion() {
        return recursion;
    }

    public void setRecursion(boolean recursion) {
        this.recursion = recursion;
    }

    // ----------------- OTHER METHODS

    public Messages.Translator getLanguage() {
        return Messages.forLocale(lang);
    }

    public String serialize() {
        StringBuilder sb = new StringBuilder();
        // Example: team 3, filter CLOUD, value 0 and the other defaults give
        // team=3;filter=cloud;number=true;recursion=false;lang=zh_CN; with no value or platform
        // entries.
        sb.append("team=" + this.team + ";");
        if (this.filter != null) {
            sb.append("filter=" + this.filter.name().toLowerCase() + ";");
            if (this.value != 0) {
                sb.append("value=" + this.value + ";");
            }
        }
        sb.append("number=" + this.number + ";");
        sb.append("recursion=" + this.recursion + ";");
        sb.append("lang=" + this.lang + ";");
        if (!StringUtils2.isEmpty(this.platform)) {
            sb.append("platform=" + this.platform + ";");
        }
        if (!StringUtils2.isEmpty(this.platformRdp)) {
            sb.append("platformRdp=" + this.platformRdp + ";");
        }
        return sb.toString();
    }

    public void deserialize(String data) {
        // Filter becomes CLOUD before any parsing, so empty input, or input without a filter key,
        // ends with CLOUD instead of the previous filter.
        this.filter = FilterType.CLOUD;
        if (StringUtils2.isEmpty(data)) {
            return;
        }
        try {
            // A value may contain '=' because only the first '=' splits key from value, but a ';'
            // inside a value would split it into two entries.
            String[] sets = data.split(";");
            for (String set : sets) {
                if (StringUtils2.isEmpty(set) || set.indexOf('=') == -1) {
                    continue;
                }
                int idx = set.indexOf('=');
                String k = set.substring(0, idx);
                String v = set.substring(idx + 1);
                // Entries with an empty key or value, such as lang=, are skipped and leave that
                // field unchanged.
                if (StringUtils2.isAnyEmpty(new String[]{k, v})) {
                    continue;
                }
                // A non-numeric team or value, or a filter name that is no FilterType constant,
                // throws and ends parsing; fields read before it keep their new values, later
                // entries are not read, and unknown keys are ignored.
                switch (k) {
                    case "team":
                        this.team = Integer.parseInt(v);
                        break;
                    case "filter":
                        this.filter = FilterType.valueOf(v.toUpperCase());
                        break;
                    case "value":
                        this.value = Integer.parseInt(v);
                        break;
                    case "number":
                        this.number = StringUtils2.isEqual("true", v);
                        break;
                    case "lang":
                        this.lang = v;
                        break;
                    case "recursion":
                        this.recursion = StringUtils2.isEqual("true", v);
                        break;
                    case "platform":
                        this.platform = v;
                        break;
                    case "platformRdp":
                        this.platformRdp = v;
                        break;
                    default: 
                }

            }
        } catch (Exception e) {
            // keep whatever was parsed so far
        }
    }
}
