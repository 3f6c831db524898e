/*
 * Holds the per-session connection and display settings of a remote desktop or shell session as
 * one serializable bean, populated through setters and read back through getters. Most accessors
 * store and return fields unchanged. A few getters derive a usable value instead: the AsInt
 * variants turn nullable numbers into primitives, the user name, password and session key fall
 * back to defaults, and canDownload and canUpload test the file-transfer scope string. setLocale
 * is the only setter that normalizes its input. toString prints most settings for logging and
 * masks the credential fields.
 */
package com.zentario.desktop.api.vo;

import com.zentario.desktop.util.StringUtils2;
import com.zentario.desktop.api.constant.DeskProtocol;
import com.zentario.desktop.api.constant.PolicySubItemScope;
import com.zentario.desktop.api.profiler.DesktopDebugConfig;
import com.zentario.desktop.api.sshd.auth.XAuthInfo;
import com.zentario.files.disk.SessionDisk;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 与用户会话相关的配置信息
 *
 */
public class TransEnvironment implements Serializable {

    /**
     * Fixed so that serialized instances keep deserializing after this class is recompiled;
     * changing it makes streams written with the old value fail with InvalidClassException.
     */
    private static final long serialVersionUID = -2989848793639441892L;

    private Integer networkId;
    private Integer orgId;
    private Integer tenantId;
    private Integer taskId;
    private int deskType;
    private String loginKey;

    /**
     * Numeric session id; it is also the fallback source for getSessionKey when no explicit key
     * has been set.
     */
    private int sessionId;
    private String title;

    private Integer authType;
    private String privateKey;
    private String keyFilePass;
    /**
     * Defaults to 1 for instances built with new, but it may be set to null. getColorProfileAsInt
     * maps null to 0, not to this default.
     */
    private Integer colorProfile = 1;
    /**
     * Tri-state: null means not set. getNativeUserAsBool reads null as false, while getNativeUser
     * returns the raw null.
     */
    private Boolean nativeUser;
    /**
     * Nullable on purpose; getWatch collapses null to false, so callers cannot tell "unset" from
     * "false" through the getter.
     */
    private Boolean watch;
    private String command;
    /**
     * Default command language for newly constructed instances; nothing in this class checks which
     * values are allowed.
     */
    private String commandLanguage = "shell";
    private boolean tty = true;
    private String parameter;
    /**
     * Default limit of 30 for instances made with new. This class only stores the number and does
     * not enforce any range.
     */
    private int maxExecuteSeconds = 30;
    private boolean windows = false;

    private AuditInfo auditInfo;
    private List<DesensitizeFragment> desensitizeInfo;
    private String startScript;

    private int railLevel;

    /**
     * May hold null. getUserName hides that from callers, but toString prints the raw field, so a
     * log line can show null while the getter returns a non-null value.
     */
    private String userName;
    /**
     * Read through getPassword with the same fallback as the user name; toString never prints it
     * in clear because it goes through mask.
     */
    private String password;

    /**
     * Raw colour depth as supplied. Any value other than 8, 16 or 24, including null, is replaced
     * by 16 in getBppAsInt.
     */
    private Integer bpp;
    private String suUser;  //高权限用户
    private String suPassword;
    private String suCommand;

    private boolean allowFileTransfer;
    private DataStorageInfo myStorageInfo;

    private String localDiskAccessType;


    private boolean useBitmapCache;
    private boolean enableGlyph = true;
    private boolean enableFrameMaker = true;
    private boolean adminSession = false; //是否为管理员会话

    /**
     * Created empty for each instance and never replaced, since no setter exists. Callers add
     * entries through the map returned by getNativeParams. It is a raw Map, so keys and values are
     * not type-checked, and toString does not include it.
     */
    private Map nativeParams = new HashMap();

    private int reconnectCount;
    private int reconnectPeriod;
    private DeskProtocol protocol;
    private String screenResolution;
    /**
     * Stays null until setLocale is called. Only the setter substitutes the JVM default, so
     * getLocale can return null on an instance whose setter was never used.
     */
    private Locale locale;
    private int expertId;
    private String expertName;
    private int userType;
    private boolean recordEnable;
    private int clipboardStatus;
    private boolean controller;
    private int creatorId;

    private String proxyHost;
    /**
     * Nullable port. getProxyPortAsInt maps null to 0, so a caller using the int form must treat 0
     * as "no proxy port".
     */
    private Integer proxyPort;
    private String host;
    private int port;
    private long startTime;
    private boolean passSaved;

    private String proxyUserName;
    private String proxyPassword;
    /**
     * True by default for new instances; Java deserialization restores the streamed value rather
     * than rerunning this initializer.
     */
    private boolean desktopDelegated = true;
    /**
     * Nullable; getDesktopVersionAsInt returns 0 for null.
     */
    private Integer desktopVersion;

    private boolean debug;
    private boolean fontSmoothing;
    /**
     * Nullable; getImageQualityAsInt returns 0 for null, which callers must handle as "not set".
     */
    private Integer imageQuality;
    private boolean bpgSupported;
    private boolean holdSession;
    /**
     * Stored separately from holdSession; nothing here links the two values, so a positive count
     * with holdSession false is accepted as is.
     */
    private int sessionHoldSeconds;
    /**
     * Default charset name for new instances, kept as a plain string and not validated against
     * java.nio charsets here.
     */
    private String charset = "utf8";
    private DesktopDebugConfig debugConfig;
    private RecordInfo recordInfo;
    private String waterMark;
    /**
     * Kept as a long, unlike the int second counts above; this class places no limit on it.
     */
    private long maxAliveSeconds;
    private Integer fileCopySessionId;
    /**
     * Free-form scope text. canDownload and canUpload search it for the enum constant names, so
     * its exact separators do not matter to them.
     */
    private String fileTransScopes;

    private int hostId;
    private boolean providerConsole = false;
    private boolean autoFetchProviderConsolePwd = false;

    //存储配额设置
    private Map<SessionDisk.DiskQuota, String> diskQuotaMap;

    private boolean sslFtp;

    /**
     * Each element is a raw Map, so the entries are not type-checked here.
     */
    private List<Map> telnetParameters;

    private XAuthInfo xAuthInfo;

    /**
     * Optional. When it is null or empty according to StringUtils2.isEmpty, getSessionKey derives
     * a key from sessionId instead.
     */
    private String sessionKey ;

    public Integer getNetworkId() {
        return networkId;
    }

    public void setNetworkId(Integer networkId) {
        this.networkId = networkId;
    }

    public Integer getOrgId() {
        return orgId;
    }

    public void setOrgId(Integer orgId) {
        this.orgId = orgId;
    }

    public Integer getTenantId() {
        return tenantId;
    }

    public void setTenantId(Integer tenantId) {
        this.tenantId = tenantId;
    }

    public Integer getTaskId() {
        return taskId;
    }

    public void setTaskId(Integer taskId) {
        this.taskId = taskId;
    }

    public int getDeskType() {
        return deskType;
    }

    public void setDeskType(int deskType) {
        this.deskType = deskType;
    }

    public String getLoginKey() {
        return loginKey;
    }

    public void setLoginKey(String loginKey) {
        this.loginKey = loginKey;
    }

    public int getSessionId() {
        return sessionId;
    }

    public void setSessionId(int sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * Returns the explicit key when one is set. Otherwise it returns the numeric id as text: with
     * sessionId 42 and no key, the result is "42". toString prints the raw field, not this getter,
     * so a log line can show null while this method returns "42".
     */
    public String getSessionKey() {
        if(StringUtils2.isEmpty(sessionKey))
            return String.valueOf(sessionId);
        return sessionKey;
    }

    public void setSessionKey(String sessionKey) {
        this.sessionKey = sessionKey;
    }

    public Integer getAuthType() {
        return authType;
    }

    public void setAuthType(Integer authType) {
        this.authType = authType;
    }

    public String getPrivateKey() {
        return privateKey;
    }

    public void setPrivateKey(String privateKey) {
        this.privateKey = privateKey;
    }

    public String getKeyFilePass() {
        return keyFilePass;
    }

    public void setKeyFilePass(String keyFilePass) {
        this.keyFilePass = keyFilePass;
    }

    public Integer getColorProfile() {
        return colorProfile;
    }

    public void setColorProfile(Integer colorProfile) {
        this.colorProfile = colorProfile;
    }

    /**
     * Converts the nullable profile to a primitive: null gives 0 and 3 gives 3. Because the field
     * starts at 1, a fresh instance yields 1.
     */
    public int getColorProfileAsInt() {
        return colorProfile != null ? colorProfile : 0;
    }

    public Boolean getNativeUser() {
        return nativeUser;
    }

    public void setNativeUser(Boolean nativeUser) {
        this.nativeUser = nativeUser;
    }

    /**
     * Unboxes safely. null and false both give false, and only an explicit TRUE gives true.
     */
    public boolean getNativeUserAsBool() {
        return nativeUser != null ? nativeUser : false;
    }

    public String getStartScript() {
        return startScript;
    }

    public void setStartScript(String startScript) {
        this.startScript = startScript;
    }

    /**
     * Hands the raw field and an empty-string fallback to StringUtils2.firstNonEmpty, so callers
     * receive the fallback rather than the raw field when no name is stored.
     */
    public String getUserName() {
        return StringUtils2.firstNonEmpty(userName,"");
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    /**
     * Uses the same fallback as getUserName, so code building a login request gets the fallback
     * value in place of a null password.
     */
    public String getPassword() {
        return StringUtils2.firstNonEmpty(password,"");
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public Integer getBpp() {
        return bpp;
    }

    public void setBpp(Integer bpp) {
        this.bpp = bpp;
    }

    /**
     * Allows only 8, 16 or 24 bits per pixel. For example, 24 returns 24, while 32 and null both
     * return 16. The null check comes first, so the comparisons never unbox null.
     */
    public int getBppAsInt() {
        return (bpp != null) && ((8 == bpp) || (16 == bpp) || (24 == bpp)) ? bpp : 16;
    }

    public DataStorageInfo getMyStorageInfo() {
        return myStorageInfo;
    }

    public void setMyStorageInfo(DataStorageInfo myStorageInfo) {
        this.myStorageInfo = myStorageInfo;
    }

    public boolean isUseBitmapCache() {
        return useBitmapCache;
    }

    public void setUseBitmapCache(boolean useBitmapCache) {
        this.useBitmapCache = useBitmapCache;
    }

    public int getReconnectCount() {
        return reconnectCount;
    }

    public void setReconnectCount(int reconnectCount) {
        this.reconnectCount = reconnectCount;
    }

    public int getMaxExecuteSeconds() {
        return maxExecuteSeconds;
    }

    public void setMaxExecuteSeconds(int maxExecuteSeconds) {
        this.maxExecuteSeconds = maxExecuteSeconds;
    }

    public int getReconnectPeriod() {
        return reconnectPeriod;
    }

    public void setReconnectPeriod(int reconnectPeriod) {
        this.reconnectPeriod = reconnectPeriod;
    }

    public DeskProtocol getProtocol() {
        return protocol;
    }

    public void setProtocol(DeskProtocol protocol) {
        this.protocol = protocol;
    }

    public String getScreenResolution() {
        return screenResolution;
    }

    public void setScreenResolution(String screenResolution) {
        this.screenResolution = screenResolution;
    }

    public Locale getLocale() {
        return locale;
    }

    /**
     * Stores the argument, then replaces it with Locale.getDefault() when it is null or its
     * language tag is reported empty by StringUtils2.isEmpty. After any call to this setter, the
     * field is therefore non-null.
     */
    public void setLocale(Locale locale) {
        this.locale = locale;
        if((null == this.locale) || StringUtils2.isEmpty(this.locale.toLanguageTag()))
            this.locale = Locale.getDefault();
    }

    public int getExpertId() {
        return expertId;
    }

    public void setExpertId(int expertId) {
        this.expertId = expertId;
    }

    public String getExpertName() {
        return expertName;
    }

    public void setExpertName(String expertName) {
        this.expertName = expertName;
    }

    public int getUserType() {
        return userType;
    }

    public void setUserType(int userType) {
        this.userType = userType;
    }

    public boolean isRecordEnable() {
        return recordEnable;
    }

    public void setRecordEnable(boolean recordEnable) {
        this.recordEnable = recordEnable;
    }

    public boolean isController() {
        return controller;
    }

    public void setController(boolean controller) {
        this.controller = controller;
    }

    public int getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(int creatorId) {
        this.creatorId = creatorId;
    }

    public String getProxyHost() {
        return proxyHost;
    }

    public void setProxyHost(String proxyHost) {
        this.proxyHost = proxyHost;
    }

    public Integer getProxyPort() {
        return proxyPort;
    }

    public void setProxyPort(Integer proxyPort) {
        this.proxyPort = proxyPort;
    }

    /**
     * null maps to 0 and 8080 stays 8080, so callers that need a primitive port avoid unboxing a
     * null.
     */
    public int getProxyPortAsInt() {
        return proxyPort != null ? proxyPort : 0;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public boolean isPassSaved() {
        return passSaved;
    }

    public void setPassSaved(boolean passSaved) {
        this.passSaved = passSaved;
    }

    public String getProxyUserName() {
        return proxyUserName;
    }

    public void setProxyUserName(String proxyUserName) {
        this.proxyUserName = proxyUserName;
    }

    public String getProxyPassword() {
        return proxyPassword;
    }

    public void setProxyPassword(String proxyPassword) {
        this.proxyPassword = proxyPassword;
    }

    public boolean isDesktopDelegated() {
        return desktopDelegated;
    }

    public void setDesktopDelegated(boolean desktopDelegated) {
        this.desktopDelegated = desktopDelegated;
    }

    public Integer getDesktopVersion() {
        return desktopVersion;
    }

    public void setDesktopVersion(Integer desktopVersion) {
        this.desktopVersion = desktopVersion;
    }

    /**
     * Returns 0 when no version has been set, which callers compare against real versions.
     */
    public int getDesktopVersionAsInt() {
        return desktopVersion != null ? desktopVersion : 0;
    }

    public boolean isDebug() {
        return debug;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public DesktopDebugConfig getDebugConfig() {
        return debugConfig;
    }

    public void setDebugConfig(DesktopDebugConfig debugConfig) {
        this.debugConfig = debugConfig;
    }

    public boolean isFontSmoothing() {
        return fontSmoothing;
    }

    public void setFontSmoothing(boolean fontSmoothing) {
        this.fontSmoothing = fontSmoothing;
    }

    public Integer getImageQuality() {
        return imageQuality;
    }

    public void setImageQuality(Integer imageQuality) {
        this.imageQuality = imageQuality;
    }

    /**
     * Returns 0 for an unset quality so callers always get a primitive.
     */
    public int getImageQualityAsInt() {
        return imageQuality != null ? imageQuality : 0;
    }

    public boolean isBpgSupported() {
        return bpgSupported;
    }

    public void setBpgSupported(boolean bpgSupported) {
        this.bpgSupported = bpgSupported;
    }

    public boolean isHoldSession() {
        return holdSession;
    }

    public void setHoldSession(boolean holdSession) {
        this.holdSession = holdSession;
    }

    public int getSessionHoldSeconds() {
        return sessionHoldSeconds;
    }

    public void setSessionHoldSeconds(int sessionHoldSeconds) {
        this.sessionHoldSeconds = sessionHoldSeconds;
    }

    public String getCharset() {
        return charset;
    }

    public void setCharset(String charset) {
        this.charset = charset;
    }

    public boolean isAllowFileTransfer() {
        return allowFileTransfer;
    }

    public void setAllowFileTransfer(boolean allowFileTransfer) {
        this.allowFileTransfer = allowFileTransfer;
    }

    public RecordInfo getRecordInfo() {
        return recordInfo;
    }

    public void setRecordInfo(RecordInfo recordInfo) {
        this.recordInfo = recordInfo;
    }

    public int getHostId() {
        return hostId;
    }

    public void setHostId(int hostId) {
        this.hostId = hostId;
    }

    public boolean isProviderConsole() {
        return providerConsole;
    }

    public void setProviderConsole(boolean providerConsole) {
        this.providerConsole = providerConsole;
    }

    public boolean isAutoFetchProviderConsolePwd() {
        return autoFetchProviderConsolePwd;
    }

    public void setAutoFetchProviderConsolePwd(boolean autoFetchProviderConsolePwd) {
        this.autoFetchProviderConsolePwd = autoFetchProviderConsolePwd;
    }

    public Map<SessionDisk.DiskQuota, String> getDiskQuotaMap() {
        return diskQuotaMap;
    }

    public void setDiskQuotaMap(Map<SessionDisk.DiskQuota, String> diskQuotaMap) {
        this.diskQuotaMap = diskQuotaMap;
    }

    public String getCommand() {
        return command;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public String getParameter() {
        return parameter;
    }

    public void setParameter(String parameter) {
        this.parameter = parameter;
    }

    public String getCommandLanguage() {
        return commandLanguage;
    }

    public void setCommandLanguage(String commandLanguage) {
        this.commandLanguage = commandLanguage;
    }

    public boolean isTty() {
        return tty;
    }

    public void setTty(boolean tty) {
        this.tty = tty;
    }

    public boolean isWindows() {
        return windows;
    }

    public void setWindows(boolean windows) {
        this.windows = windows;
    }

    public AuditInfo getAuditInfo() {
        return auditInfo;
    }

    public void setAuditInfo(AuditInfo auditInfo) {
        this.auditInfo = auditInfo;
    }

    public List<DesensitizeFragment> getDesensitizeInfo() {
        return desensitizeInfo;
    }

    public void setDesensitizeInfo(List<DesensitizeFragment> desensitizeInfo) {
        this.desensitizeInfo = desensitizeInfo;
    }

    public String getWaterMark() {
        return waterMark;
    }

    public void setWaterMark(String waterMark) {
        this.waterMark = waterMark;
    }

    public boolean isSslFtp() {
        return sslFtp;
    }

    public void setSslFtp(boolean sslFtp) {
        this.sslFtp = sslFtp;
    }

    /**
     * Returns a primitive even though the setter accepts Boolean: setWatch(null) followed by
     * getWatch() gives false.
     */
    public boolean getWatch() {
        return watch != null ? watch : false;
    }

    public void setWatch(Boolean watch) {
        this.watch = watch;
    }

    public XAuthInfo getxAuthInfo() {
        return xAuthInfo;
    }

    public void setxAuthInfo(XAuthInfo xAuthInfo) {
        this.xAuthInfo = xAuthInfo;
    }

    @Override
    public String toString() {
        // Builds a single-line description of most settings for logs. privateKey, keyFilePass,
        // password and proxyPassword go through mask, and every other listed value is printed as
        // stored. A newly added field shows up in this output only if it is appended here, and any
        // credential-like value should be wrapped in mask the same way.
        return "TransEnvironment{" +
                "networkId=" + networkId +
                ", orgId=" + orgId +
                ", tenantId=" + tenantId +
                ", taskId=" + taskId +
                ", deskType=" + deskType +
                ", loginKey='" + loginKey + '\'' +
                ", sessionId=" + sessionId +
                ", sessionKey=" + sessionKey +
                ", authType=" + authType +
                ", privateKey='" + mask(privateKey) + '\'' +
                ", keyFilePass='" + mask(keyFilePass) + '\'' +
                ", colorProfile=" + colorProfile +
                ", nativeUser=" + nativeUser +
                ", startScript='" + startScript + '\'' +
                ", userName='" + userName + '\'' +
                ", password='" + mask(password) + '\'' +
                ", bpp=" + bpp +
                ", allowFileTransfer=" + allowFileTransfer +
                ", myStorageInfo=" + myStorageInfo +
                ", useBitmapCache=" + useBitmapCache +
                ", reconnectCount=" + reconnectCount +
                ", reconnectPeriod=" + reconnectPeriod +
                ", protocol=" + protocol +
                ", screenResolution='" + screenResolution + '\'' +
                ", locale=" + locale +
                ", expertId=" + expertId +
                ", expertName='" + expertName + '\'' +
                ", userType=" + userType +
                ", recordEnable=" + recordEnable +
                ", controller=" + controller +
                ", creatorId=" + creatorId +
                ", proxyHost='" + proxyHost + '\'' +
                ", proxyPort=" + proxyPort +
                ", host='" + host + '\'' +
                ", port=" + port +
                ", startTime=" + startTime +
                ", passSaved=" + passSaved +
                ", proxyUserName='" + proxyUserName + '\'' +
                ", proxyPassword='" + mask(proxyPassword) + '\'' +
                ", desktopDelegated=" + desktopDelegated +
                ", desktopVersion=" + desktopVersion +
                ", debug=" + debug +
                ", debugConfig=" + debugConfig +
                ", fontSmoothing=" + fontSmoothing +
                ", imageQuality=" + imageQuality +
                ", bpgSupported=" + bpgSupported +
                ", holdSession=" + holdSession +
                ", sessionHoldSeconds=" + sessionHoldSeconds +
                ", charset='" + charset + '\'' +
                ", recordInfo=" + recordInfo +
                ", hostId=" + hostId +
                ", providerConsole=" + providerConsole +
                ", autoFetchProviderConsolePwd=" + autoFetchProviderConsolePwd +
                ", diskQuotaMap=" + diskQuotaMap +
                '}';
    }

    /**
     * Returns an empty or null value unchanged, so logs still show whether a secret was set. Any
     * other value becomes exactly six asterisks whatever its length: a three-character password
     * and a long private key both print as "******".
     */
    private static String mask(String value) {
        return StringUtils2.isEmpty(value) ? value : "******";
    }

    public long getMaxAliveSeconds() {
        return maxAliveSeconds;
    }

    public void setMaxAliveSeconds(long maxAliveSeconds) {
        this.maxAliveSeconds = maxAliveSeconds;
    }

    public List<Map> getTelnetParameters() {
        return telnetParameters;
    }

    public void setTelnetParameters(List<Map> telnetParameters) {
        this.telnetParameters = telnetParameters;
    }

    public int getClipboardStatus() {
        return clipboardStatus;
    }

    public void setClipboardStatus(int clipboardStatus) {
        this.clipboardStatus = clipboardStatus;
    }

    public Integer getFileCopySessionId() {
        return fileCopySessionId;
    }

    public void setFileCopySessionId(Integer fileCopySessionId) {
        this.fileCopySessionId = fileCopySessionId;
    }

    public String getFileTransScopes() {
        return fileTransScopes;
    }

    public void setFileTransScopes(String fileTransScopes) {
        this.fileTransScopes = fileTransScopes;
    }

    /**
     * True only when the scope text is non-empty and contains "download", the name() of the enum
     * constant, anywhere in it. For example, "upload,download" gives true and "upload" gives
     * false. A null or empty scope gives false before lastIndexOf runs, so no NullPointerException
     * occurs.
     */
    public boolean canDownload(){
        return !StringUtils2.isEmpty(fileTransScopes) && fileTransScopes.lastIndexOf(PolicySubItemScope.download.name()) != -1;
    }

    /**
     * Same test as canDownload with the upload constant's name: "download,upload" gives true here,
     * while a null scope string gives false.
     */
    public boolean canUpload(){
        return !StringUtils2.isEmpty(fileTransScopes) && fileTransScopes.lastIndexOf(PolicySubItemScope.upload.name()) != -1;
    }
    public int getRailLevel() {
        return railLevel;
    }

    public void setRailLevel(int railLevel) {
        this.railLevel = railLevel;
    }

    public String getSuUser() {
        return suUser;
    }

    public void setSuUser(String suUser) {
        this.suUser = suUser;
    }

    public String getSuPassword() {
        return suPassword;
    }

    public void setSuPassword(String suPassword) {
        this.suPassword = suPassword;
    }

    public String getSuCommand() {
        return suCommand;
    }

    public void setSuCommand(String suCommand) {
        this.suCommand = suCommand;
    }

    public String getLocalDiskAccessType() {
        return localDiskAccessType;
    }

    public void setLocalDiskAccessType(String localDiskAccessType) {
        this.localDiskAccessType = localDiskAccessType;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isEnableGlyph() {
        return enableGlyph;
    }

    public void setEnableGlyph(boolean enableGlyph) {
        this.enableGlyph = enableGlyph;
    }

    public boolean isEnableFrameMaker() {
        return enableFrameMaker;
    }

    public void setEnableFrameMaker(boolean enableFrameMaker) {
        this.enableFrameMaker = enableFrameMaker;
    }

    /**
     * Returns the field itself rather than a copy, so entries that callers put into the returned
     * map become part of this session's settings and are serialized with it.
     */
    public Map getNativeParams() {
        return nativeParams;
    }

    public boolean isAdminSession() {
        return adminSession;
    }

    public void setAdminSession(boolean adminSession) {
        this.adminSession = adminSession;
    }
}
