/*
 * Integer codes for user attributes and session states, grouped by the comment above each block.
 * The later groups are boxed Integer constants rather than int.
 */
package com.zentario.desktop.api.constant;

public interface UserConstant {
    
    // * 性别: {1:'男',2:'女'}
    int USER_SEX_MALE = 1;
    int USER_SEX_FEMALE = 2;
    
    // * status 1:正常,2:禁用,0:未激活,3:删除
    int USER_STATUS_NONACTIVATED = 0;
    int USER_STATUS_ENABLED = 1;
    int USER_STATUS_DISABLED = 2;
    int USER_STATUS_DELETED = 3;
    
    // * user type
    int USER_TYPE_NORMAL = 0;
    int USER_TYPE_OPERATOR = 1;
    int USER_TYPE_INCOMING = 2;
    
    // * login type
    int USER_LOGIN_TYPE_NORMAL = 1;
    int USER_LOGIN_TYPE_SHORTCUT = 2;
    int USER_LOGIN_TYPE_EXPERT = 3;
    int USER_LOGIN_TYPE_EXPERIENCE = 4;
    int USER_LOGIN_TYPE_WEIXIN_AUTO = 5;
    
    // * session status
    int USER_SESSION_STATUS_DISABLED = 0;
    int USER_SESSION_STATUS_ENABLED = 1;
    int USER_SESSION_STATUS_PRELOGIN = 2;
    
    // * status of client when session expired  1.session 过期 2.其他地方登录
    int USER_SESSION_EXPIRED = 1;
    int USER_SESSION_OTHER_PLACE_LOGIN = 2;
    /**
     * Codes 3 to 6 continue the session-end reasons past the two listed above, covering disabled,
     * deleted or expired accounts and an admin kick-off.
     */
    int USER_SESSION_ACCOUNT_DISABLED = 3;
    int USER_SESSION_ACCOUNT_DELETE = 4;
    int USER_SESSION_ACCOUNT_EXPIRED = 5;
    int USER_SESSION_ADMIN_KICKOFF = 6;
    
    // * 会话关闭时 客户端类型
    int USER_SESSION_CLIENT_PC = 1;
    int USER_SESSION_CLIENT_WEIXIN = 2;
    
    // user icon
    int USER_ICON_USE_OLD_ICON = -1;
    int USER_ICON_USE_DEFAULT_ICON = 0;
    /**
     * Icon codes -1, 0 and +1 select the old, default or uploaded icon.
     */
    int USER_ICON_USE_UPLOAD_ICON = +1;
    
    Integer USER_EMAIL_VERIFIED = 1;
    Integer USER_EMAIL_NOT_VERIFIED = 0;

    // * user online status
    Integer USER_OFFLINE = 0;
    Integer USER_ONLINE_PC = 1;
    Integer USER_ONLINE_WEIXIN = 2;
    /**
     * The online codes 1, 2 and 4 skip 3, so each one sits on its own bit.
     */
    Integer USER_ONLINE_NATIVE_TOOL = 4;
    
    Integer ORG_SCOPE_ALL = 0;
    Integer ORG_SCOPE_INNER_ORG = 1;
}
