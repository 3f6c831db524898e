/*
 * Holds debug connection configurations in memory, keyed by name and by protocol, and turns a
 * matching debug login key into a ready-made TransEnvironment. At construction it reads the base
 * path and the profiling switch from properties, then merges in the JSON config file found under
 * that base path. Saves write the configs back sorted by name. A separate list of recordings is
 * reread from a fixed JSON file on every getRecordList call and numbered by position, and
 * findRecord searches the last list read.
 */
package com.zentario.desktop.profiler.checkpoint;

import com.zentario.desktop.util.IoUtils;
import com.zentario.desktop.util.JsonUtils;
import com.zentario.desktop.util.StringUtils2;
import com.zentario.desktop.api.client.ssh.AuthMethod;
import com.zentario.desktop.api.constant.DeskProtocol;
import com.zentario.desktop.api.handlers.DesktopHandlerFactory;
import com.zentario.desktop.api.profiler.DesktopDebugConfig;
import com.zentario.desktop.api.profiler.DesktopDebugService;
import com.zentario.desktop.api.service.PropertyService;
import com.zentario.desktop.api.vo.RecordInfo;
import com.zentario.desktop.api.vo.TransEnvironment;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DebugConfigManager implements DesktopDebugService {

    /**
     * Login keys must start with this to be handled as debug logins.
     */
    public static final String DEBUG_PREFIX = "debug";
    private static final Logger log = LoggerFactory.getLogger(DebugConfigManager.class);

    /**
     * Copied into every built environment as its reconnect settings.
     */
    private int reconnectCount = 20;
    private int reconnectPeriod = 3;

    private Map<String, DesktopDebugConfig> debugConfigsByName = new ConcurrentHashMap<>();
    /**
     * First config added for each protocol; later configs with the same protocol do not replace
     * it.
     */
    private ConcurrentHashMap<DeskProtocol, DesktopDebugConfig> configsByProtocol = new ConcurrentHashMap<DeskProtocol, DesktopDebugConfig>();
    private boolean profileEnabled;
    private String basePath = "/opt/command_profile/";
    /**
     * Source of session ids for built environments, counting up from 0.
     */
    private int sessionCounter;
    private static final String DEFAULT_CONFIG_FILE = "desktop-debug-configs.json";
    /**
     * Relative name of the last config file that loaded successfully; the no-argument save uses
     * it.
     */
    private String configFile;
    private List<RecordInfo> recordList;

    public DebugConfigManager() {
        // A property failure leaves the defaults in place, and the default config file is still
        // loaded afterwards.
        try {
            PropertyService properties = DesktopHandlerFactory.getPropertyService();
            if (properties.hasProperty("cmdProfiler.basePath")) {
                this.basePath = properties.getAsString("cmdProfiler.basePath");
            }
            if (properties.hasProperty("cmdProfiler.enabled")) {
                this.profileEnabled = properties.getAsBoolean("cmdProfiler.enabled");
            }
        } catch (Exception e) {
            log.error("read properties failed", e);
        }
        this.loadDebugConfigs(DEFAULT_CONFIG_FILE);
    }

    @Override
    public void addDebugConfig(DesktopDebugConfig config) {
        // A config with an existing name replaces the earlier one in the name map, but the
        // protocol default keeps the first config added.
        this.debugConfigsByName.put(config.getName(), config);
        DeskProtocol protocol = DeskProtocol.byValue(config.getDeskProtocol());
        configsByProtocol.putIfAbsent(protocol, config);
    }

    @Override
    public void removeDebugConfig(String name) {
        // Only the name map changes; if the config was its protocol's default,
        // getDefaultDebugConfig still returns it.
        this.debugConfigsByName.remove(name);
    }

    @Override
    public DesktopDebugConfig getDefaultDebugConfig(DeskProtocol protocol) {
        return configsByProtocol.get(protocol);
    }

    @Override
    public List<DesktopDebugConfig> getAllDebugConfigs() {
        List<DesktopDebugConfig> configs = new ArrayList<DesktopDebugConfig>();
        for (DesktopDebugConfig config : debugConfigsByName.values()) {
            configs.add(config);
        }
        return configs;
    }

    @Override
    public List<String> getAllDebugConfigNames() {
        List<String> names = new ArrayList<String>();
        for (String name : debugConfigsByName.keySet()) {
            names.add(name);
        }
        // Names are sorted before returning because the concurrent map has no stable order.
        Collections.sort(names);
        return names;
    }

    @Override
    public List<String> getEnabledDebugConfigNames() {
        List<String> names = new ArrayList<String>();
        for (DesktopDebugConfig config : debugConfigsByName.values()) {
            if (config.isEnabled()) {
                names.add(config.getName());
            }
        }
        Collections.sort(names);
        return names;
    }

    @Override
    public DesktopDebugConfig getDebugConfig(String name) {
        return debugConfigsByName.get(name);
    }

    @Override
    public TransEnvironment createDebugTransEnv(String loginKey, DeskProtocol protocol, int deskType) {
        // Returns null unless profiling is enabled and the key starts with the debug prefix.
        if (!profileEnabled) {
            return null;
        }

        if (StringUtils2.isEmpty(loginKey) || !loginKey.startsWith(DEBUG_PREFIX)) {
            return null;
        }

        // The name is read after the prefix and one separator character, so a key such as
        // debug:office looks up office; the bare prefix or an unknown name falls back to the
        // protocol default.
        DesktopDebugConfig debugConfig = loginKey.length() > DEBUG_PREFIX.length()
                ? this.getDebugConfig(loginKey.substring(DEBUG_PREFIX.length() + 1)) : null;
        if (debugConfig == null) {
            debugConfig = this.getDefaultDebugConfig(protocol);
        }

        if (debugConfig != null) {
            return buildTransEnvironment(debugConfig, loginKey, protocol, deskType);
        }

        return null;
    }

    @Override
    public void loadDebugConfigs(String configFile) {
        // The file name is resolved under basePath, and the configs are merged into those already
        // held; configFile is recorded only when the file parsed.
        List<DesktopDebugConfig> configList = this.loadConfigFile(basePath + configFile);
        if (configList != null) {
            for (DesktopDebugConfig config : configList) {
                addDebugConfig(config);
            }
            this.configFile = configFile;
            log.info("loaded desktop debug config: " + configFile);
        }
    }

    @Override
    public void saveDebugConfigs(String configFile) {
        this.saveConfigFile(this.getAllDebugConfigs(), configFile);
    }

    @Override
    public void saveDebugConfigs() {
        // Unlike loading, the one-argument save uses its path as given, so basePath is added here.
        this.saveDebugConfigs(basePath + (configFile != null ? configFile : DEFAULT_CONFIG_FILE));
    }

    @SuppressWarnings("unchecked")
    private List<DesktopDebugConfig> loadConfigFile(String fileName) {
        FileInputStream input = null;
        try {
            input = new FileInputStream(fileName);
            BufferedReader br = new BufferedReader(new InputStreamReader(input, "UTF-8"));
            StringBuilder sb = new StringBuilder();

            String line = null;
            // Lines are joined without separators before the text is parsed as JSON.
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
            Type type = new TypeToken<List<DesktopDebugConfig>>() {
            }.getType();
            // A parse failure yields null, as does a missing or unreadable file below.
            return (List<DesktopDebugConfig>) JsonUtils.fromJsonOrNull(sb.toString(), type);
        } catch (FileNotFoundException e) {
            log.info("check point file not found: " + e.toString());
            return null;
        } catch (Exception e) {
            log.error("load check point from file failed", e);
            return null;
        } finally {
            if (input != null) {
                IoUtils.closeQuietly((Closeable) input);
            }
        }
    }

    private boolean saveConfigFile(List<DesktopDebugConfig> configList, String fileName) {
        // Sorts the caller's list in place by name; a config with a null name compares equal to
        // every other.
        Collections.sort(configList, new Comparator() {

            @Override
            public int compare(Object o1, Object o2) {
                return this.compareConfigs((DesktopDebugConfig) o1, (DesktopDebugConfig) o2);
            }

            private int compareConfigs(DesktopDebugConfig c1, DesktopDebugConfig c2) {
                if (c1 != null && c1.getName() != null && c2 != null && c2.getName() != null) {
                    return c1.getName().compareTo(c2.getName());
                } else {
                    return 0;
                }
            }
        });

        FileOutputStream output = null;
        File file = new File(fileName);
        try {
            // Overwrites any existing file; the boolean result reports whether the write
            // succeeded.
            output = new FileOutputStream(file);
            output.write(JsonUtils.toJsonValue(configList).getBytes("UTF-8"));
            return true;
        } catch (Exception e) {
            log.error("save check point to file failed", e);
            return false;
        } finally {
            if (output != null) {
                IoUtils.closeQuietly(output);
            }
        }
    }

    /**
     * Builds a session with fixed test identity values, password authentication and 16 bits per
     * pixel; only host, port, credentials and proxy settings come from the config.
     */
    private TransEnvironment buildTransEnvironment(DesktopDebugConfig debugConfig, String loginKey, DeskProtocol protocol, int deskType) {
        TransEnvironment env = new TransEnvironment();

        env.setProtocol(protocol);
        env.setDeskType(deskType);
        env.setController(true);
        env.setRecordEnable(false);
        env.setLoginKey(loginKey);
        env.setStartTime(System.currentTimeMillis());
        env.setTaskId(1);
        env.setSessionId(sessionCounter++);
        env.setExpertId(1);
        env.setExpertName("TestUser");
        env.setCreatorId(1);
        env.setOrgId(1);
        env.setTenantId(1);
        env.setNetworkId(1);
        env.setReconnectCount(this.reconnectCount);
        env.setReconnectPeriod(this.reconnectPeriod);
        env.setDebug(true);

        env.setHost(debugConfig.getHost());
        // Without a configured port, no port is set here.
        if (debugConfig.getPort() != null) {
            env.setPort(debugConfig.getPort());
        }

        env.setDesktopDelegated(true);
        env.setUserName(debugConfig.getUsername());
        env.setPassword(debugConfig.getPassword());
        env.setProxyHost(debugConfig.getProxyHost());
        env.setProxyPort(debugConfig.getProxyPort());
        env.setProxyUserName(debugConfig.getProxyUsername());
        env.setProxyPassword(debugConfig.getProxyPassword());
        env.setBpp(16);

        env.setAuthType(AuthMethod.PASSWORD.getId());
        env.setDebugConfig(debugConfig);

        return env;
    }

    @Override
    public boolean isProfileEnabled() {
        return profileEnabled;
    }

    @Override
    public List<RecordInfo> getRecordList() {
        this.reloadRecordList();
        return this.recordList;
    }

    @SuppressWarnings("unchecked")
    protected void reloadRecordList() {
        try {
            // Reads a fixed path, not one under basePath.
            String json = IoUtils.readString(new FileInputStream("/opt/profile/record-list.json"), "UTF-8");
            Type type = new TypeToken<List<RecordInfo>>() {
            }.getType();
            recordList = (List<RecordInfo>) JsonUtils.fromJsonOrNull(json, type);

            // Ids are reassigned by position on each reload: the first record gets 1001, the
            // second 1002.
            int rid = 1000;
            for (int i = 0; recordList != null && i < recordList.size(); i++) {
                RecordInfo info = recordList.get(i);
                info.setId(++rid + "");
            }

        } catch (IOException e) {
            // On a read failure the trace is printed and the previous list stays in place.
            e.printStackTrace();
        }
    }

    @Override
    public RecordInfo findRecord(String id) {
        // Searches only the list from the last reload; it returns null if no list has been loaded
        // or no id matches.
        if (recordList != null) {
            for (int i = 0; i < recordList.size(); i++) {
                RecordInfo info = recordList.get(i);
                if (StringUtils2.isEqual(info.getId(), id)) {
                    return info;
                }
            }
        }
        return null;
    }

}
