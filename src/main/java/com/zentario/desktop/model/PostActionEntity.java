/*
 * Named entity whose post-action state (user id, two-factor data and three approval-log flags) is
 * filled from a metadata map by fromMap and read through PostActionHolder. hasPostAction there is
 * true when the two-factor list is non-null or any flag is true.
 */
package com.zentario.desktop.model;

import com.zentario.desktop.util.JsonUtils;
import com.zentario.desktop.util.StringUtils2;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;

public class PostActionEntity extends BaseEntity implements PostActionHolder {

    private int userId;

    /**
     * null means no two-factor data; fromMap replaces it whenever its key is present.
     */
    private List<Map<String, Object>> tfaData = null;

    private boolean approveLog = false;

    private boolean approveLogAudit = false;

    private boolean approveLogAuditPassed = false;

    public PostActionEntity(String name) {
        super(name);
    }

    @Override
    public List<Map<String, Object>> getTfaData() {
        return this.tfaData;
    }

    public void setTfaData(List<Map<String, Object>> tfaData) {
        this.tfaData = tfaData;
    }

    @Override
    public boolean isApproveLog() {
        return this.approveLog;
    }

    public void setApproveLog(boolean approveLog) {
        this.approveLog = approveLog;
    }

    @Override
    public boolean isApproveLogAudit() {
        return this.approveLogAudit;
    }

    @Override public int getUserId() {
        return this.userId;
    }

    public void setApproveLogAudit(boolean approveLogAudit) {
        this.approveLogAudit = approveLogAudit;
    }

    @Override
    public boolean isApproveLogAuditPassed() {
        return this.approveLogAuditPassed;
    }

    public void setApproveLogAuditPassed(boolean approveLogAuditPassed) {
        this.approveLogAuditPassed = approveLogAuditPassed;
    }

    // JSON type of the two-factor data
    private static Type LIST_TYPE = new TypeToken<List<Map<String, Object>>>() {
    }.getType();

    /**
     * metadata must be non-null; keys absent from it leave their fields untouched.
     */
    @SuppressWarnings("unchecked")
    public void fromMap(Map metadata) {
        if (metadata.containsKey("postAction_userId")) {
            // Parsing through double accepts both 42 and 42.0, and the int cast drops any
            // fraction, so 7.9 becomes 7.
            this.userId = (int) Double.parseDouble(metadata.get("postAction_userId").toString());
        }
        if (metadata.containsKey("postAction_tfa")) {
            // The value must be a String holding a JSON array of objects; any other type throws
            // ClassCastException.
            String json = (String) metadata.get("postAction_tfa");
            setTfaData((List) JsonUtils.fromJsonOrNull(json, LIST_TYPE));
        }
        // Flags are only switched on here: a missing key leaves the current setting, and nothing
        // here sets a flag back to false.
        if (metadata.containsKey("postAction_approveLog") && StringUtils2.isEqual("true", metadata.get("postAction_approveLog").toString())) {
            setApproveLog(true);
        }
        if (metadata.containsKey("postAction_approveLogAudit") && StringUtils2.isEqual("true", metadata.get("postAction_approveLogAudit").toString())) {
            setApproveLogAudit(true);
        }
        if (metadata.containsKey("postAction_approveLogAuditPassed") && StringUtils2.isEqual("true", metadata.get("postAction_approveLogAuditPassed").toString())) {
            setApproveLogAuditPassed(true);
        }
    }
}
