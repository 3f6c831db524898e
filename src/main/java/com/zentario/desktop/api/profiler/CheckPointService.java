package com.zentario.desktop.api.profiler;

import java.util.List;

/**
 * Check points of a replayed recording, kept in memory and saved to a ".check" file.
 */
public interface CheckPointService {

	CheckPoint getCheckPoint(long cmdIndex);

	void addCheckPoint(CheckPoint cp);

	void updateCheckPointList();

	void removeCheckPoint(long cmdIndex);

	void removeCheckPoint(CheckPoint checkPoint);

	void clearAll();

	List<CheckPoint> getCheckPointList();

	boolean load(String filePath);

	boolean save(String checkFilePath);

	String guestCheckPointFile(String cmdFile);

	boolean isLastCheckPoint(CheckPoint cp);
}
