package com.zentario.desktop.api.vo;

/**
 * A command audit rule from the host. type: 0 path, 1 regex, 2 wildcard, 3 exact; action is the risk level code.
 */
public class AuditRuleVo {
    private int id;
    private int type;
    private String cmd;
    private int action;

    public int getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    public String getCmd() {
        return cmd;
    }

    public int getAction() {
        return action;
    }
}
