package com.zentario.desktop.api.service;

import com.zentario.desktop.api.sshd.auth.ApproveResult;

import java.util.Map;

/**
 * Host calls of the SSH jump host's login flow: two-factor codes and login approvals. The code
 * methods return null (or blank) on success, else the error text.
 */
public interface SSHJumpHandler {
    String checkTFACode(Map params);

    String sendTFACode(Map params);

    ApproveResult sendHostApprove(String hostId, String reason, String kind);

    ApproveResult finishApproveByCode(String hostId, Integer workflowId, String code);

    ApproveResult checkApproveStatus(String hostId, Integer workflowId);

    void cancelApprove(String hostId, Integer workflowId);
}
