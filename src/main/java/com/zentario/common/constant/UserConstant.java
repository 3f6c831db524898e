/*
 * Integer codes for users: sex, account status, user type, login type, session status, why a
 * session ended, client kind, avatar choice, email verification, online state and organization
 * scope. Numbering restarts in each group, so one number means different things in different
 * groups; for example 1 is male, enabled, operator, normal login, expired session and PC client. A
 * stored code must therefore only be compared with constants from its own group. The later groups
 * are declared as Integer objects rather than int.
 */
package com.zentario.common.constant;

/**
 * 用户相关常量定义
 */
public interface UserConstant {
	/**
	 * 用户性别，男
	 */
	final static int USER_SEX_MALE = 1;

	/**
	 * 用户性别，女
	 */
	final static int USER_SEX_FEMALE = 2;

	/**
	 * 用户状态，未激活
	 */
	final static int USER_STATUS_NONACTIVATED = 0;

	/**
	 * 用户状态，已启用
	 */
	final static int USER_STATUS_ENABLED = 1;

	/**
	 * 用户状态，已禁用
	 */
	final static int USER_STATUS_DISABLED = 2;

	/**
	 * 用户状态，已删除
	 */
	final static int USER_STATUS_DELETED = 3;

	/**
	 * 用户类型，普通用户
	 */
	final static int USER_TYPE_NORMAL = 0;
	/**
	 * 用户类型 运营用户
	 */
	final static int USER_TYPE_OPERATOR = 1;
	/**
	 * 用户类型，平台的用户开通的子用户
	 */
	final static int USER_TYPE_INCOMING = 2;
	/**
	 * 用户登录类型， 普通登录
	 */
	final static int USER_LOGIN_TYPE_NORMAL = 1;
	/**
	 * 用户登录类型， 快登录
	 */
	final static int USER_LOGIN_TYPE_SHORTCUT = 2;
	/**
	 * 用户登录类型， 专家模式登录
	 */
	final static int USER_LOGIN_TYPE_EXPERT = 3;

	/**
	 * 用户登录类型， 体验登录
	 */
	final static int USER_LOGIN_TYPE_EXPERIENCE = 4;

	/**
	 * 用户登录类型， 微信自动登录
	 */
	final static int USER_LOGIN_TYPE_WEIXIN_AUTO = 5;

	/**
	 * 用户Session状态，禁用
	 */
	final static int USER_SESSION_STATUS_DISABLED = 0;
	/**
	 * 用户Session状态，启用
	 */
	final static int USER_SESSION_STATUS_ENABLED = 1;
	/**
	 * 用户Session状态，预登陆
	 */
	final static int USER_SESSION_STATUS_PRELOGIN = 2;
	
	/**
	 * 用户Session过期状态，过期
	 */
	final static int USER_SESSION_EXPIRED = 1;
	/**
	 * 用户Session过期状态，异地登陆
	 */
	final static int USER_SESSION_OTHER_PLACE_LOGIN = 2;
	/**
	 * 用户Session过期状态，禁用
	 */
	final static int USER_SESSION_ACCOUNT_DISABLED = 3;
	
	/**
	 * Session-end reason between 3, account disabled, and 6, kicked off by an admin, for a deleted
	 * account.
	 */
	final static int USER_SESSION_ACCOUNT_DELETE = 4;
	
	/**
	 * Session-end reason for an expired account, distinct from 1, which marks the session itself
	 * as expired.
	 */
	final static int USER_SESSION_ACCOUNT_EXPIRED = 5;
	
	/**
	 * 管理在线用户导致下线状态
	 */
	final static int USER_SESSION_ADMIN_KICKOFF = 6;
	/**
	 * 用户session client,web版本
	 */
	final static int USER_SESSION_CLIENT_PC =1;
	/**
	 * 用户session client,微信版本
	 */
	final static int USER_SESSION_CLIENT_WEIXIN=2;

	/**
	 * 保持使用旧头像(头像不变)
	 */
	final static int USER_ICON_USE_OLD_ICON = -1;
	/**
	 * 使用默认头像
	 */
	final static int USER_ICON_USE_DEFAULT_ICON = 0;
	/**
	 * 使用上传头像
	 */
	final static int USER_ICON_USE_UPLOAD_ICON = 1;

	/**
	 * 邮箱已验证
	 */
	final static Integer USER_EMAIL_VERIFIED = 1;
	/**
	 * 邮箱未验证
	 */
	final static Integer USER_EMAIL_NOT_VERIFIED = 0;

	/**
	 * 用户离线
	 */
	final static Integer USER_OFFLINE = 0;
	/**
	 * 用户在线(PC,默认)
	 */
	final static Integer USER_ONLINE_PC = 1;
	/**
	 * 用户在线(微信)
	 */
	final static Integer USER_ONLINE_WEIXIN  = 2;
	/**
	 * 用户在线(CloudApp)
	 */
	final static Integer USER_ONLINE_NATIVE_TOOL = 4;
	/**
	 * 用户组织可用范围：所有
	 */
	public final static Integer ORG_SCOPE_ALL = 0;
	/**
	 * 用户组织可用范围：团队内部
	 */
	public final static Integer ORG_SCOPE_INNER_ORG = 1;
	

}
