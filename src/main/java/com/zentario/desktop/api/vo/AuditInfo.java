/*
 * Holds one audit sub-policy: whether its rule list acts as a blacklist or a whitelist, what to do
 * in whitelist mode, and how a command is cancelled. Blacklist actions use 0 and 1 and whitelist
 * actions 2 to 4, so the action codes do not overlap.
 */
package com.zentario.desktop.api.vo;

import java.util.List;

public class AuditInfo {

    //黑名单模式
    public static final int BLACK_MODE = 0;
    //白名单模式
    public static final int WHITE_MODE = 1;

    //黑名单动作：仅提醒
    public static final int NONE_ACTION = 0;
    //黑名单动作：弹框警告
    public static final int WARN_ACTION = 1;


    //白名单动作：执行
    public static final int APPLY_ACTION = 2;
    //白名单动作：禁止
    public static final int REFUSE_ACTION = 3;
    //白名单动作：退出保护
    public static final int EXIT_ACTION = 4;

    //取消方式：ctrl+c
    public static final int M_Ctrl_C = 0;
    //取消方式：清空本行字符
    public static final int M_Clear_Chars = 1;

    /**
     * 策略模式
     * 黑名单模式、白名单模式
     */
    private int mode = BLACK_MODE;
    /**
     * Defaults to refusing; setWhiteAction stores any int without checking it against the action
     * codes.
     */
    private int whiteAction = REFUSE_ACTION;
    private int cancelMethod = M_Ctrl_C;

    private int subPolicyId;

    private List<AuditRuleVo> ruleList;

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getWhiteAction() {
        return whiteAction;
    }

    public void setWhiteAction(int whiteAction) {
        this.whiteAction = whiteAction;
    }

    public List<AuditRuleVo> getRuleList() {
        return ruleList;
    }

    public void setRuleList(List<AuditRuleVo> ruleList) {
        this.ruleList = ruleList;
    }

    public int getSubPolicyId() {
        return subPolicyId;
    }

    public void setSubPolicyId(int subPolicyId) {
        this.subPolicyId = subPolicyId;
    }

    public int getCancelMethod() {
        return cancelMethod;
    }

    public void setCancelMethod(int cancelMethod) {
        // Only 0 (Ctrl+C) and 1 (clear the line) are accepted; setCancelMethod(5) leaves the
        // previous value in place.
        switch (cancelMethod) {
            case M_Ctrl_C:
            case M_Clear_Chars:{
                this.cancelMethod = cancelMethod;
                break;
            }
            default:
                break;
        }
    }
}
