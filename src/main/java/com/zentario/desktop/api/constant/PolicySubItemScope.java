/*
 * Policy scope items with consecutive ids 0 to 20 in declaration order, looked up by id or by
 * constant name.
 */
package com.zentario.desktop.api.constant;

public enum PolicySubItemScope {

    //控制台
    cmdConsole(0),
    scriptConsole(1),
    accessHost(2),
    restartHost(3),
    stopHost(4),
    reInitOsPWD(5),
    reInitConsolePWD(6),
    rollBackSnapshot(7),
    changSysDis(8),
    initDisk(9),
    deTachDisk(10),
    attachDisk(11),

    //跳板机
    hostSession(12),
    rdp(13),
    vnc(14),
    sshShell(15),
    sshFileTrans(16),
    ftp(17),
    upload(18),
    download(19),
    backup(20)

    ;

    private int id;

    private PolicySubItemScope(int id) {
        this.id = id;
    }

    /**
     * Returns null, not a default, for any id outside 0 to 20.
     */
    public static PolicySubItemScope byId(int id){
        for (PolicySubItemScope policySubItemScope : PolicySubItemScope.values()) {
            if (policySubItemScope.id == id) {
                return policySubItemScope;
            }
        }
        return null;
    }

    /**
     * Matches the exact constant identifier, such as "sshShell". A null name throws
     * NullPointerException because equals is called on it.
     */
    public static PolicySubItemScope byName(String name){
        for (PolicySubItemScope policySubItemScope : PolicySubItemScope.values()) {
            if (name.equals(policySubItemScope.name())) {
                return policySubItemScope;
            }
        }
        return null;
    }

    public int getId() {
        return id;
    }
}
