package com.zentario.desktop.model;

import java.util.List;
import java.util.Map;

/**
 * An entity that may carry actions to run after it was obtained.
 */
public interface PostActionHolder {

    String getName();

    List<Map<String, Object>> getTfaData();

    int getUserId();

    /**
     * True when two-factor data is present (even an empty list) or any approval flag is set.
     */
    default boolean hasPostAction() {
        return getTfaData() != null || isApproveLog() || isApproveLogAudit() || isApproveLogAuditPassed();
    }

    default boolean isApproveLog() {
        return false;
    }

    default boolean isApproveLogAudit() {
        return false;
    }

    default boolean isApproveLogAuditPassed() {
        return false;
    }
}
