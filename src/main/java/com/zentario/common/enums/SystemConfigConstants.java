/*
 * Enumerates the system configuration entries. Each entry pairs a dotted storage key with an
 * optional description, an optional default value of mixed type and the fully qualified class name
 * of a value validator. Three constructors let an entry leave the trailing fields out, and those
 * fields then stay null. The two static helpers work only on the constant list: getKeyList
 * collects every key in declaration order, and byKey maps a key back to its constant by a
 * case-insensitive linear scan. No validator is created here; only its class name is held.
 */
package com.zentario.common.enums;

import com.zentario.common.validator.systemconfig.validator.AclBlockPolicyValidator;
import com.zentario.common.validator.systemconfig.validator.AclPolicyValidator;
import com.zentario.common.validator.systemconfig.validator.BackupRestoreValidator;
import com.zentario.common.validator.systemconfig.validator.CheckboxValidator;
import com.zentario.common.validator.systemconfig.validator.DateValidator;
import com.zentario.common.validator.systemconfig.validator.DbFilterConfigValidtor;
import com.zentario.common.validator.systemconfig.validator.DoubleValidator;
import com.zentario.common.validator.systemconfig.validator.EntCustomerConfigValidator;
import com.zentario.common.validator.systemconfig.validator.GatewayUpgradeConfigValidator;
import com.zentario.common.validator.systemconfig.validator.IntegerValidator;
import com.zentario.common.validator.systemconfig.validator.LdapConfigValidator;
import com.zentario.common.validator.systemconfig.validator.LdapSyncConfigValidator;
import com.zentario.common.validator.systemconfig.validator.LocalOpenapiConfigValidator;
import com.zentario.common.validator.systemconfig.validator.LogArchiveConfigValidator;
import com.zentario.common.validator.systemconfig.validator.OpenAuthConfigValidator;
import com.zentario.common.validator.systemconfig.validator.OpenidConnectConfigValidator;
import com.zentario.common.validator.systemconfig.validator.PortValidator;
import com.zentario.common.validator.systemconfig.validator.ProductMailValitor;
import com.zentario.common.validator.systemconfig.validator.ProductSiteConfigValidator;
import com.zentario.common.validator.systemconfig.validator.ProductSmsValidator;
import com.zentario.common.validator.systemconfig.validator.ProductStorageConfigValidator;
import com.zentario.common.validator.systemconfig.validator.PwdPolicyValidator;
import com.zentario.common.validator.systemconfig.validator.RadiusConfigValidator;
import com.zentario.common.validator.systemconfig.validator.RemoteOpenapiConfigValidator;
import com.zentario.common.validator.systemconfig.validator.ScreenConfigValidator;
import com.zentario.common.validator.systemconfig.validator.SyslogConfigValidator;
import com.zentario.common.validator.systemconfig.validator.TenantTypeValidator;
import com.zentario.common.validator.systemconfig.validator.TfaMethodValidator;
import com.zentario.common.validator.systemconfig.validator.ThirdPartyAppConfigValidator;
import com.zentario.common.validator.systemconfig.validator.WBAclPolicyValidator;

import java.util.ArrayList;
import java.util.List;

public enum SystemConfigConstants {
    LDAP_SYNC_CONFIG("ldap.sync.config", null, null, LdapSyncConfigValidator.class.getName()),
    /**
     * The default is the Boolean false, not the string "false", even though the description lists
     * text values; getDefaultValue hands it back as an Object.
     */
    PORTAL_2FA_OPEN("portal.login.2fa.open", " 门户登录二次认证是否开启：false(默认),true", false, CheckboxValidator.class.getName()),
    PORTAL_ACL_POLICY("portal.login.acl.policy", " 门户安全策略：none(默认),whitelist,blacklist", "none", AclPolicyValidator.class.getName()),
    NOTICEBOARD_ENABLE("noticeboard.enable", null, null, CheckboxValidator.class.getName()),

    PORTAL_REMOTE_LOGIN("portal.user.remote.login", "门户登录异地登录通知：false(默认),true", null, CheckboxValidator.class.getName()),
    /**
     * The value is three comma-separated integers. Per its description, the default 1,3,30 locks
     * the account for 30 minutes after three wrong passwords within one hour. A last field of 0
     * locks permanently, and a first field of 0 disables the rule.
     */
    PORTAL_ACL_BLOCK_ACCOUNT_POLICY("portal.login.acl.blockAccount.policy", "门户黑名单，锁定账户的策略:格式:'int,int,int’，假设值为'i1,i2,i3'，表示在i1小时内，连续输错密码i2次，账号锁定i3分钟,i3=0时永久锁定。当i1=0时，表示规则未启用", "1,3,30", AclBlockPolicyValidator.class.getName()),
    /**
     * Same three-integer layout as the account rule, but the last field counts hours: the default
     * 1,5,1 blacklists an IP for one hour after five failed logins within one hour.
     */
    PORTAL_ACL_BLOCK_IP_POLICY("portal.login.acl.blockIp.policy", "门户黑名单，锁定特定ip登录策略：格式'int,int,int'，假设值为'i1,i2,i3'，表示在i1小时内，特定ip尝试登录错误i2次，将ip加入黑名单i3小时，i3=0永久保留黑名单。当i1=0时，表示规则未启用", "1,5,1", AclBlockPolicyValidator.class.getName()),
    /**
     * Nine comma-separated fields. The default 6,20,true,true,true,true,6,-1,false allows lengths
     * 6 to 20, requires digits, letters and special characters, forbids reuse of the last 6
     * passwords and sets validity -1, meaning no expiry. The ninth field is explained in the
     * PORTAL_USER_PWD_POLICY description.
     */
    CONSOLE_USER_PWD_POLICY("console.user.pwd.policy", "用户密码策略:格式:\"int,int,true,boolean,boolean,boolean,int,int，false\"； \"密码长度最小值,密码长度最大值,密码包含任意字符(true),是否强制包含数字,是否强制包含字母(区分大小写?),是否强制特殊字符,密码不能与前N次重复,密码有效期(-1永久有效)\"", "6,20,true,true,true,true,6,-1,false", PwdPolicyValidator.class.getName()),
    CONSOLE_ACL_POLICY("console.login.acl.policy", "控制台安全策略：none(默认),whitelist,blacklist", "none", AclPolicyValidator.class.getName()),
    CONSOLE_ACL_BLOCK_ACCOUNT_POLICY("console.login.acl.blockAccount.policy", "门户黑名单，锁定账户的策略:格式:'int,int,int’，假设值为'i1,i2,i3'，表示在i1小时内，连续输错密码i2次，账号锁定i3分钟,i3=0时永久锁定。当i1=0时，表示规则未启用", "1,3,30", AclBlockPolicyValidator.class.getName()),
    CONSOLE_ACL_BLOCK_IP_POLICY("console.login.acl.blockIp.policy", "门户黑名单，锁定特定ip登录策略：格式'int,int,int'，假设值为'i1,i2,i3'，表示在i1小时内，特定ip尝试登录错误i2次，将ip加入黑名单i3小时，i3=0永久保留黑名单。当i1=0时，表示规则未启用", "1,5,1", AclBlockPolicyValidator.class.getName()),
    CONSOLE_ADMIN_PASSWORD_LAST_UPDATED("console.admin.passwordLastUpdated", "管理控制台admin用户密码最后更新时间", null, DateValidator.class.getName()),
    /**
     * byKey compares the whole key, so stored keys must use this exact spelling, case aside.
     */
    LDAP_CONFIG("ldap.confg", null, null, LdapConfigValidator.class.getName()),
    OPENID_CONNECT_CONFIG("openid.connect.config", null, null, OpenidConnectConfigValidator.class.getName()),
    CAS_CONFIG("cas.config", null, null, OpenidConnectConfigValidator.class.getName()),
    OPEN_AUTH_CONFIG("openAuth.config", null, null, OpenAuthConfigValidator.class.getName()),
    RADIUS_CONFIG("radius.config", null, null, RadiusConfigValidator.class.getName()),
    /**
     * Passes null explicitly as the validator name, so getValueValidatorName returns null here, as
     * it does for entries built with the shorter constructors.
     */
    ACC_CONFIG("acc.config", null, null, null),
    SCREEN_CONFIG("portal.screen.config", "门户大屏配置", null, ScreenConfigValidator.class.getName()),
    DOLLAR_RMB_RATE("dollar.rmb.rate", "美元对人民币的汇率", null, DoubleValidator.class.getName()),
    /**
     * The key is a String.format template whose %d takes a number; for example, 42 gives
     * portal.login.acl.user.42.ip. byKey matches only the unexpanded template text, so an expanded
     * key returns null.
     */
    PORTAL_USER_IP_ACL("portal.login.acl.user.%d.ip", "none(默认),whitelist,blacklist", "none", AclPolicyValidator.class.getName()),
    PORTAL_USER_MAC_ACL("portal.login.acl.user.%d.mac", "none(默认),whitelist,blacklist", "none", AclPolicyValidator.class.getName()),
    CONSOLE_USER_IP_ACL("console.login.acl.user.%d.ip", "none(默认),whitelist,blacklist", "none", AclPolicyValidator.class.getName()),
    CONSOLE_USER_MAC_ACL("console.login.acl.user.%d.mac", "none(默认),whitelist,blacklist", "none", AclPolicyValidator.class.getName()),
    PORTAL_USER_PWD_POLICY("portal.user.pwd.policy", "格式:\"int,int,true,boolean,boolean,boolean,int,int,false\",密码长度最小值,密码长度最大值,密码包含任意字符(true),是否强制包含数字,是否强制包含字母(区分大小写?),是否强制特殊字符,密码不能与前N次重复,密码有效期(-1永久有效),密码非永久有效时是否自动更新密码并推送（默认false）", "6,20,true,true,true,true,6,-1,false", PwdPolicyValidator.class.getName()),
    SYSLOG_CONFIG("syslog.config", null, null, SyslogConfigValidator.class.getName()),

    PRODUCT_LOCAL_OPENAPI("product.localopenapi", null, null, LocalOpenapiConfigValidator.class.getName()),
    PRODUCT_REMOTE_OPENAPI("product.remoteopenapi", null, null, RemoteOpenapiConfigValidator.class.getName()),
    PRODUCT_STORAGE("product.storage", null, null, ProductStorageConfigValidator.class.getName()),

    PRODUCT_INITED("product.inited", null, null, CheckboxValidator.class.getName()),
    PRODUCT_SITE("product.site", null, null, ProductSiteConfigValidator.class.getName()),
    PRODUCT_SMS("product.sms", null, null, ProductSmsValidator.class.getName()),

    /**
     * The trailing dot marks a key prefix. This entry has no validator, and byKey matches only the
     * prefix itself, not longer keys that start with it.
     */
    PRODUCT_LICENSE_PREFIX("product.license.", null, null),

    USERDEFINE_DEFAULT_CONFIG("userdefine.default_config", null, null, EntCustomerConfigValidator.class.getName()),
    PRODUCT_MAIL("product.mail", null, null, ProductMailValitor.class.getName()),

    THIRD_PARTY_APP("third.party.app", null, null, ThirdPartyAppConfigValidator.class.getName()),
    PORTAL_TENANT_TYPE("portal.tenant.type", null, null,TenantTypeValidator.class.getName()),

    DB_FILTER("db.filter", null, null, DbFilterConfigValidtor.class.getName()),
    /**
     * The default is the Integer 10, while AUTO_LOGOUT_TIME and DB_TOOL_IDLE_CLOSE_TIMEOUT store
     * numeric defaults as Strings such as "30", so readers of getDefaultValue must handle both
     * types.
     */
    DB_SESSION_IDLE_TIME("db.session_idle_time", "长时间没有sql操作断开数据库会话", 10, IntegerValidator.class.getName()),
    DB_AUTH_FAIL_TIME("db.auth_fail_time", "proxy验证数据库失败在多长时间内会记录失败次数", 1,IntegerValidator.class.getName()),


    LOG_ARCHIVE("log.archive", null, null, LogArchiveConfigValidator.class.getName()),

    // 二维码登录开关
    QRCODE_LOGIN("qrcode.login", "通过第三方应用扫码登录门户", true, CheckboxValidator.class.getName()),

    /**
     * Three-argument form: the description and a null default are set, and valueValidatorName
     * stays null.
     */
    TFA_METHOD_RADIUS("tfa.method.radius", "radius二次认证进行登陆", null),

    TFA_METHOD("tfa.method", "二次身份认证方式", "all", TfaMethodValidator.class.getName()),
    AUTO_LOGOUT_TIME("auto.logout.time", "长时间不操作自动注销", "30"),
    CONSOLE_AUTO_LOGOUT_TIME("console.auto.logout.time", "长时间不操作自动注销", "30"),
    UPGRADE_PROXY("upgrade.proxy", "Proxy升级配置", null, GatewayUpgradeConfigValidator.class.getName()),
    UPGRADE_AGENT("upgrade.agent", "Agent升级配置", null, GatewayUpgradeConfigValidator.class.getName()),
    BACKUP_RESTORE("product.backuprestore", "备份与还原", null, BackupRestoreValidator.class.getName()),
    /**
     * The key is used exactly as spelled, "opt.time_shift"; the default is the Integer 0, with no
     * validator.
     */
    OTP_TIME_SHIFT("opt.time_shift", "OTP时间偏移量", 0),
    OPS_2FA_SUCCESS_DURATION("ops.2fa.success_duration", "运维操作双因子认证成功无需重复认证的时间（分钟）", 30),
    INVITE_LINK_EXPIRATION("invite.link_expiration", "成员邀请链接有效期（小时）", 5),
    CAPTCHA_COMPLEXITY("captcha.complexity", "图形验证码强度（0-6）", 4),
    JUMP_FTP_ENABLED("jump.ftp_enabled", "是否支持FTP协议会话跳板机", true),
    SESSION_ANONYMOUS_JOIN_ENABLED("session.anonymous_join_enabled", "会话共享是否允许匿名(访客)加入", true),
    SSH_JUMP_PASSWORD_ENABLED("product.ssh.jumper.password.enabled", "是否允许使用密码登录SSH跳板机", true),
    PORTAL_LOGIN_REPEAT_ENABLE("portal.login.repeat.enable", "门户用户是否允许重复登录", true),
    CONSOLE_2FA_OPEN("console.login.2fa.open", " 管理控制台登录二次认证是否开启：false(默认),true", false, CheckboxValidator.class.getName()),
    CONSOLE_TFA_METHOD("console.tfa.method", "二次身份认证方式", "all", TfaMethodValidator.class.getName()),
    DB_TOOL_IDLE_CLOSE_TIMEOUT("db_tool.idle_close.timeout", "数据库工具闲置断开时间(单位：分钟）", "10"),
    /**
     * The default is the literal text ${hostip}; nothing in this enum substitutes it.
     */
    RDP_TITLE_USER_DEFINE("rdp.title.user_define", "自定义RDP会话标题", "${hostip}"),
    SSH_TITLE_USER_DEFINE("ssh.title.user_define", "自定义SSH会话标题", "${hostip}"),
    VNC_TITLE_USER_DEFINE("vnc.title.user_define", "自定义VNC会话标题", "${hostip}"),
    TELNET_TITLE_USER_DEFINE("telnet.title.user_define", "自定义TELNET会话标题", "${hostip}"),
    DB_PROXY_PORT_ACL("db.proxy_port_acl", "whitelist,blacklist", "whitelist", WBAclPolicyValidator.class.getName()),
    /**
     * The default 9000-65535 is a port range; the description shows that a single port and a range
     * are both accepted written forms.
     */
    DB_PROXY_PORT_DEFINE("db.proxy_port_define", "9000,9000-65535", "9000-65535", PortValidator.class.getName()),


    /**
     * Deprecated constants stay in values(), so getKeyList still returns their keys and byKey
     * still resolves them.
     */
    @Deprecated PRODUCT_LICENSE("product.license", null, null),

    @Deprecated MAI_LSENDER_INDEX_PAGE("mailsender.indexPage", null, null),
    @Deprecated MAIL_SENDER_PREFIX("mailsender.", null, null),
    /**
     * Single-argument constructor: only the key is set, and desc, defaultValue and
     * valueValidatorName remain null.
     */
    @Deprecated MAIL_SENDER_HOST("mailsender.host"),
    @Deprecated MAIL_SENDER_PORT("mailsender.port"),
    @Deprecated MAIL_SENDER_USERNAME("mailsender.username"),
    @Deprecated MAIL_SENDER_PASSWORD("mailsender.password"),
    @Deprecated MAIL_SENDER_MAIL_SMTP_SSL_ENABLE("mailsender.mail.smtp.ssl.enable"),
    @Deprecated MAIL_SENDER_ENABLED("mailsender.enabled"),
    @Deprecated MAIL_SENDER_FROM("mailsender.from");



    /**
     * Each field is assigned only by a constructor; there are no setters.
     */
    private String key;
    private String desc;
    private Object defaultValue;

    public String getKey() {
        return key;
    }

    public String getDesc() {
        return desc;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    /**
     * Returns a fully qualified class name string, or null when the entry was built without a
     * validator.
     */
    public String getValueValidatorName() {
        return valueValidatorName;
    }

    private String valueValidatorName;

    SystemConfigConstants(String key) {
        this.key = key;
    }

    SystemConfigConstants(String key, String desc, Object defaultValue) {
        this.key = key;
        this.desc = desc;
        this.defaultValue = defaultValue;
    }

    SystemConfigConstants(String key, String desc, Object defaultValue, String valueValidatorName) {
        this.key = key;
        this.desc = desc;
        this.defaultValue = defaultValue;
        this.valueValidatorName = valueValidatorName;
    }
    /**
     * Builds a fresh mutable list on each call, one key per constant in declaration order,
     * including deprecated, template and prefix keys.
     */
    public static List<String> getKeyList() {
        List<String> result = new ArrayList<>();
        for (SystemConfigConstants systemConfigConstants : SystemConfigConstants.values()) {
            result.add(systemConfigConstants.getKey());
        }
        return result;
    }

    /**
     * Scans in declaration order and returns the first constant whose key matches ignoring case,
     * or null when none does. A null argument also yields null, because every key is non-null and
     * equalsIgnoreCase(null) is false. For example, "PRODUCT.MAIL" resolves to PRODUCT_MAIL.
     */
    public static SystemConfigConstants byKey(String key) {
        for (SystemConfigConstants systemConfigConstants : SystemConfigConstants.values()) {
            if (systemConfigConstants.getKey().equalsIgnoreCase(key)) {
                return systemConfigConstants;
            }
        }
        return null;
    }

}
