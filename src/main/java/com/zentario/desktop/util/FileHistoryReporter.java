/*
 * Records file operations of a transfer session as history events. Each report method hands a
 * lambda to the shared job pool service; the lambda builds one DeskFileHisEvent with an action
 * name, path, name, protocol and session id, marks it successful, and passes it as a one-element
 * immutable list to the desktop handler's triggerFileHis for the given target. Building and
 * sending therefore happen when the pool service runs the task, not in the calling method itself.
 */
package com.zentario.desktop.util;

import com.zentario.desktop.api.handlers.DesktopHandlerFactory;
import com.zentario.desktop.api.service.JobPoolingService;
import com.zentario.desktop.api.vo.DeskFileHisEvent;
import com.zentario.desktop.task.pool.TaskScheduler;
import com.google.common.collect.ImmutableList;

import java.util.List;

public class FileHistoryReporter {

    /**
     * Obtained once at class load and shared by every report call.
     */
    private static JobPoolingService jobPoolingService = TaskScheduler.getScheduler();

    /**
     * UPLOAD event: only the destination path is set, never the source.
     */
    public static void reportUpload(String dst, String name, boolean folder, long size,
                                    String protocol, Integer fileCopySessionId, Integer targetId) {
        jobPoolingService.execute(() -> {
            DeskFileHisEvent event = new DeskFileHisEvent();
            event.setAction("UPLOAD");
            event.setDst(dst);
            event.setName(name);
            // Folders carry no size, so the size argument is ignored when folder is true.
            if (!folder) {
                event.setSize(size);
            }
            event.setFolder(folder);
            event.setProtocol(protocol);
            event.setFileCopySessionId(fileCopySessionId);
            event.setSuccess(true);
            DesktopHandlerFactory.getHandler().triggerFileHis(targetId, ImmutableList.of(event));
        });
    }

    /**
     * DOWNLOAD mirrors upload but fills src instead of dst.
     */
    public static void reportDownload(String src, String name, boolean folder, long size,
                                      String protocol, Integer fileCopySessionId, Integer targetId) {
        jobPoolingService.execute(() -> {
            DeskFileHisEvent event = new DeskFileHisEvent();
            event.setAction("DOWNLOAD");
            event.setSrc(src);
            event.setName(name);
            if (!folder) {
                event.setSize(size);
            }
            event.setFolder(folder);
            event.setProtocol(protocol);
            event.setFileCopySessionId(fileCopySessionId);
            event.setSuccess(true);
            DesktopHandlerFactory.getHandler().triggerFileHis(targetId, ImmutableList.of(event));
        });

    }

    /**
     * MKDIR always marks the entry as a folder and records no size.
     */
    public static void reportMkdir(String dst, String name, String protocol,
                                   Integer fileCopySessionId, Integer targetId) {
        jobPoolingService.execute(() -> {
            DeskFileHisEvent event = new DeskFileHisEvent();
            event.setAction("MKDIR");
            event.setDst(dst);
            event.setName(name);
            event.setFolder(true);
            event.setProtocol(protocol);
            event.setFileCopySessionId(fileCopySessionId);
            event.setSuccess(true);
            DesktopHandlerFactory.getHandler().triggerFileHis(targetId, ImmutableList.of(event));

        });
    }

    /**
     * RENAME is the only single-event action that sets both src and dst.
     */
    public static void reportRename(String src, String dst, String name, boolean folder, long size,
                                    String protocol, Integer fileCopySessionId, Integer targetId) {
        jobPoolingService.execute(() -> {
            DeskFileHisEvent event = new DeskFileHisEvent();
            event.setAction("RENAME");
            event.setSrc(src);
            event.setDst(dst);
            event.setName(name);
            event.setFolder(folder);
            if (!folder) {
                event.setSize(size);
            }
            event.setProtocol(protocol);
            event.setFileCopySessionId(fileCopySessionId);
            event.setSuccess(true);
            DesktopHandlerFactory.getHandler().triggerFileHis(targetId, ImmutableList.of(event));

        });
    }

    /**
     * Forwards a caller-built list unchanged; the list is captured by reference, so changes made
     * to it before the task runs are sent too.
     */
    public static void reportEvents(List<DeskFileHisEvent> events, Integer targetId) {
        jobPoolingService.execute(() -> {
            DesktopHandlerFactory.getHandler().triggerFileHis(targetId, events);

        });
    }

    /**
     * DELETE records the removed path in dst, not src, and reads the folder flag back from the
     * event itself.
     */
    public static void reportDelete(String dst, String name, boolean folder, long size,
                                    String protocol, Integer fileCopySessionId, Integer targetId) {

        jobPoolingService.execute(() -> {
            DeskFileHisEvent event = new DeskFileHisEvent();
            event.setAction("DELETE");
            event.setDst(dst);
            event.setName(name);
            event.setFolder(folder);
            if (!event.isFolder()) {
                event.setSize(size);
            }
            event.setProtocol(protocol);
            event.setSuccess(true);
            event.setFileCopySessionId(fileCopySessionId);
            DesktopHandlerFactory.getHandler().triggerFileHis(targetId, ImmutableList.of(event));

        });
    }
}
