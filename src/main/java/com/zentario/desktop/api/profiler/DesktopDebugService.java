package com.zentario.desktop.api.profiler;

import com.zentario.desktop.api.constant.DeskProtocol;
import com.zentario.desktop.api.vo.RecordInfo;
import com.zentario.desktop.api.vo.TransEnvironment;

import java.util.List;

/**
 * Debug desktops for profiling: configs by name and the test environments built from them.
 */
public interface DesktopDebugService {

	void addDebugConfig(DesktopDebugConfig config);

	void removeDebugConfig(String name);

	DesktopDebugConfig getDefaultDebugConfig(DeskProtocol protocol);

	List<DesktopDebugConfig> getAllDebugConfigs();

	List<String> getAllDebugConfigNames();

	List<String> getEnabledDebugConfigNames();

	DesktopDebugConfig getDebugConfig(String name);

	TransEnvironment createDebugTransEnv(String loginKey, DeskProtocol protocol, int deskType);

	void loadDebugConfigs(String configFile);

	void saveDebugConfigs(String configFile);

	void saveDebugConfigs();

	boolean isProfileEnabled();

	List<RecordInfo> getRecordList();

	RecordInfo findRecord(String id);
}
