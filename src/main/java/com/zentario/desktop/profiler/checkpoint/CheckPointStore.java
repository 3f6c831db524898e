/*
 * Keeps checkpoints in memory as a list plus a map keyed by command index, and persists them as a
 * JSON array in a UTF-8 file. Adding or removing updates both collections together.
 * updateCheckPointList and load rebuild the map from the list. save sorts the list, renumbers ids
 * and writes the file, or deletes the file when there is nothing to save. When two checkpoints
 * share a command index, the list keeps both but the map points only at the one put last.
 */
package com.zentario.desktop.profiler.checkpoint;

import com.zentario.desktop.util.IoUtils;
import com.zentario.desktop.util.JsonUtils;
import com.zentario.desktop.util.StringUtils2;
import com.zentario.desktop.api.DesktopServiceFactory;
import com.zentario.desktop.api.profiler.CheckPoint;
import com.zentario.desktop.api.profiler.CheckPointService;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CheckPointStore implements CheckPointService {
    private static final String CHECK_SUFFIX = ".check";
    private static final Logger log = LoggerFactory.getLogger(CheckPointStore.class);

    /**
     * Lookup index over the same objects held in points; every mutator below keeps the two in
     * step.
     */
    private Map<Long, CheckPoint> pointsByIndex = new HashMap<Long, CheckPoint>();
    private List<CheckPoint> points = new ArrayList<CheckPoint>();

    @Override
    public CheckPoint getCheckPoint(long cmdIndex) {
        return pointsByIndex.get(cmdIndex);
    }

    @Override
    public void addCheckPoint(CheckPoint cp) {
        points.add(cp);
        pointsByIndex.put(cp.getCmdIndex(), cp);
    }

    @Override
    public void updateCheckPointList() {
        // Sorting uses CheckPoint's natural order; the map is rebuilt afterwards so it matches the
        // sorted list, and for a duplicate index the later entry in sorted order wins.
        Collections.sort(points);
        pointsByIndex.clear();
        for (CheckPoint point : points) {
            pointsByIndex.put(point.getCmdIndex(), point);
        }
    }

    @Override
    public void removeCheckPoint(long cmdIndex) {
        CheckPoint cp = getCheckPoint(cmdIndex);
        if (cp != null) {
            removeCheckPoint(cp);
        }
    }

    @Override
    public void removeCheckPoint(CheckPoint checkPoint) {
        points.remove(checkPoint);
        pointsByIndex.remove(checkPoint.getCmdIndex());
    }

    @Override
    public void clearAll() {
        points.clear();
        pointsByIndex.clear();
    }

    @Override
    public List<CheckPoint> getCheckPointList() {
        // Returns the internal list itself, so changes made by the caller change the store without
        // updating the map.
        return points;
    }

    @Override
    public boolean load(String filePath) {
        List<CheckPoint> loaded = readPoints(filePath);
        if (loaded != null) {
            // The loaded list replaces the old one wholesale; an empty JSON array leaves the store
            // empty but still returns true.
            points = loaded;
            pointsByIndex.clear();
            for (CheckPoint check : points) {
                pointsByIndex.put(check.getCmdIndex(), check);
            }
            return true;
        } else {
            // When the file is missing or unreadable, existing checkpoints are dropped rather than
            // kept.
            clearAll();
            return false;
        }
    }

    @Override
    public boolean save(String checkFilePath) {
        if (points != null && points.size() > 0) {
            // Ids follow sorted order from zero, so three checkpoints get ids 0, 1 and 2
            // regardless of their previous ids.
            Collections.sort(points);
            // renumber ids while saving
            int cpIndex = 0;
            for (CheckPoint cp : points) {
                cp.setId(cpIndex++);
            }
            return writePoints(points, checkFilePath);
        } else {
            // With no checkpoints, a stale file is removed so a later load does not bring back old
            // points; the result is still false.
            File checkFile = new File(checkFilePath);
            if (checkFile.exists()) {
                checkFile.delete();
            }
            return false;
        }
    }

    @Override
    public String guestCheckPointFile(String cmdFile) {
        // String.replace swaps every occurrence, so "run.cmddata" becomes "run.check"; a name
        // without that extension, such as "run.log", falls through to "run.log.check".
        String checkFile = cmdFile.replace(".cmddata", CHECK_SUFFIX);
        if (!StringUtils2.isEqual(checkFile, cmdFile)) {
            return checkFile;
        }
        checkFile = cmdFile + CHECK_SUFFIX;
        return checkFile;
    }

    @Override
    public boolean isLastCheckPoint(CheckPoint cp) {
        if (points.size() > 0) {
            // Compares references, not equality; an empty list counts any argument as last.
            return points.get(points.size() - 1) == cp;
        }
        return true;
    }

    private List<CheckPoint> readPoints(String filePath) {
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(filePath);
            final BufferedReader br = new BufferedReader(new InputStreamReader(
                    fis, "UTF-8"));
            StringBuilder sb = new StringBuilder();
            String line = null;
            // readLine strips line terminators, so the lines are joined with no separator before
            // parsing.
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
            String content = sb.toString();

            Type type = new TypeToken<List<CheckPoint>>() {
            }.getType();
            return JsonUtils.fromJsonOrNull(content, type);
        } catch (FileNotFoundException ex) {
            // A missing file is logged at info level as an expected case; other failures are
            // logged at error; both return null.
            log.info("check point file not found: " + ex.toString());
            return null;
        } catch (Exception ex) {
            log.error("load check point from file failed", ex);
            return null;
        } finally {
            if (fis != null) {
                IoUtils.close((Closeable) fis);
            }
        }
    }

    private boolean writePoints(List<CheckPoint> cachedPoints, String filePath) {
        FileOutputStream fos = null;
        File checkFile = new File(filePath);
        try {
            // FileOutputStream truncates an existing file, so the write replaces previous
            // contents.
            fos = new FileOutputStream(checkFile);
            String json = JsonUtils.toJsonValue(cachedPoints);
            byte[] bytes = json.getBytes("UTF-8");
            fos.write(bytes);
            return true;
        } catch (Exception e) {
            log.error("save check point to file failed", e);
            return false;
        } finally {
            if (fos != null) {
                IoUtils.close(fos);
            }
        }
    }

    public static void runSaveLoadCheck(String[] args)  throws IOException{
        List<CheckPoint> points = new ArrayList<CheckPoint>();

        // Works on the service returned by the factory, not on this instance. The local list holds
        // the same objects, so the ids that save renumbers to 0 and 1 show up in both, and the
        // final check relies on List.equals and CheckPoint.equals.
        CheckPointService service = DesktopServiceFactory.getCheckPointService();
        CheckPoint cp = new CheckPoint();
        cp.setId(1);
        cp.setName("图片测试-1");
        cp.setCmdIndex(11382);
        cp.setCmdTime(System.currentTimeMillis());
        service.addCheckPoint(cp);
        points.add(cp);

        cp = new CheckPoint();
        cp.setId(2);
        cp.setName("图片测试-2");
        cp.setCmdIndex(14657);
        cp.setCmdTime(System.currentTimeMillis());
        service.addCheckPoint(cp);
        points.add(cp);

        String filePath = "test.check";
        service.save(filePath);
        service.load(filePath);
        if(points.equals(service.getCheckPointList()) ) {
            System.out.printf("load check points successfully.");
        } else {
            System.out.printf("load check points failed.");
        }
    }
}
