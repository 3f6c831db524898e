/*
 * Models one host in a client listing and renders it as a single fixed-column text line.
 * toLocalString reads the filter and a numeric value from ClientSettings. Under the TAG filter the
 * last column shows tag text picked by that value; otherwise it shows the region string built from
 * the cloud or provider name and the group name. The rest of the class is plain getters and
 * setters.
 */
package com.zentario.desktop.api.sshd.md;

import com.zentario.desktop.twofactor.filter.FilterType;
import com.zentario.desktop.command3.ClientSettings;
import com.zentario.desktop.command3.TextLayoutUtils;
import com.zentario.desktop.util.StringUtils2;

import java.util.Map;

/**
 * Host object
 *
 */
public class THost implements TItem {
    private int id;
    private int cloudId;
    private int groupId;

    private String groupName;
    private String instanceName;
    private String publicIp;
    private String innerIp;
    private String platform;
    private String providerName;
    private String cloudName;
    /**
     * Tags keyed by an integer; the key is matched against ClientSettings.getValue() in
     * toLocalString.
     */
    private Map<Integer, String> tags1;

    @Override
    public String toLocalString(ClientSettings settings) {
        FilterType filter = settings.getFilter();
        // A value of 0 means show every tag; any other value selects the tag stored under that
        // key.
        int type = settings.getValue();
        StringBuilder builder = new StringBuilder();
        // Columns come in a fixed order: name at width 30 plus two spaces, then public and inner
        // IP at width 18 each.
        builder.append(TextLayoutUtils.fitToWidth(instanceName, 30) + "  ");
        builder.append(TextLayoutUtils.fitToWidth(publicIp, 18));
        builder.append(TextLayoutUtils.fitToWidth(innerIp, 18));
        if (FilterType.TAG == filter) {
            String tagStr = "";
            if (tags1 != null && tags1.size() > 0) {
                if (type == 0) {
                    // Values are joined in the map's iteration order with no colon stripping, e.g.
                    // {1:"a:b", 2:"c"} gives "a:b/c".
                    tagStr = StringUtils2.join(tags1.values().toArray(), "/");
                } else {
                    // only the part after the first ':' of the selected tag is shown
                    String tag = tags1.get(type);
                    // E.g. "env:prod:eu" yields "prod:eu"; a missing key or a tag without any
                    // colon leaves tagStr empty.
                    if (tag != null && tag.indexOf(":") != -1) {
                        tagStr = tag.substring(tag.indexOf(":") + 1);
                    }
                }
            }


            // An empty tagStr, including the case of a null or empty tags1, is shown as "--".
            builder.append(StringUtils2.firstNonEmpty(new String[] {tagStr, "--"}));
        } else {
            builder.append(TextLayoutUtils.fitToWidth(getRegionString(), 0));
        }
        return builder.toString();
    }

    public String getRegionString() {
        // cloudName wins over providerName, followed by "#" and the group name, e.g. cloudName
        // "c1" with groupName "web" gives "c1#web".
        return StringUtils2.firstNonEmpty(new String[] {cloudName, providerName}) + "#" + groupName;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getInstanceName() {
        return instanceName;
    }

    public void setInstanceName(String instanceName) {
        this.instanceName = instanceName;
    }

    public String getPublicIp() {
        return publicIp;
    }

    public void setPublicIp(String publicIp) {
        this.publicIp = publicIp;
    }

    public String getInnerIp() {
        return innerIp;
    }

    public void setInnerIp(String innerIp) {
        this.innerIp = innerIp;
    }

    public int getCloudId() {
        return cloudId;
    }

    public void setCloudId(int cloudId) {
        this.cloudId = cloudId;
    }

    public int getGroupId() {
        return groupId;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public String getProviderName() {
        return providerName;
    }

    public void setProviderName(String providerName) {
        this.providerName = providerName;
    }

    public String getCloudName() {
        return cloudName;
    }

    public void setCloudName(String cloudName) {
        this.cloudName = cloudName;
    }

    public Map<Integer, String> getTags1() {
        return tags1;
    }

    public void setTags1(Map<Integer, String> tags1) {
        this.tags1 = tags1;
    }
}
