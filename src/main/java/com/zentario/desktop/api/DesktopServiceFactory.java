/*
 * Lazily builds and hands out one shared instance each of the desk cache, checkpoint and debug
 * services, and passes on the job pooling service from TaskScheduler. Each getter reads its
 * volatile field without locking. Only when the field is still null does it call a synchronized
 * creator, which checks again before constructing, so concurrent first calls build at most one
 * instance per service.
 */
package com.zentario.desktop.api;

import com.zentario.desktop.impl.cache.DeskCacheServiceImpl;
import com.zentario.desktop.profiler.checkpoint.CheckPointStore;
import com.zentario.desktop.profiler.checkpoint.DebugConfigManager;
import com.zentario.desktop.api.cache.DeskCacheService;
import com.zentario.desktop.api.profiler.CheckPointService;
import com.zentario.desktop.api.profiler.DesktopDebugService;
import com.zentario.desktop.api.service.JobPoolingService;
import com.zentario.desktop.task.pool.TaskScheduler;

/**
 * desktop services with singleton implementation
 */
public class DesktopServiceFactory {

    /**
     * Volatile so that the unlocked read in a getter sees an instance fully built by the
     * synchronized creator, not a half-initialised one.
     */
    private static volatile DesktopDebugService desktopDebugServiceInstance = null;

    private static volatile CheckPointService checkPointServiceInstance = null;

    private static volatile DeskCacheService deskCacheServiceInstance = null;



    public static DeskCacheService getDeskCacheService() {
        if (deskCacheServiceInstance == null) {
            createDeskCacheService();
        }

        return deskCacheServiceInstance;
    }


    /**
     * Two threads can both see null in the getter; the class lock lets only the first construct,
     * and the second finds the field set.
     */
    synchronized private static void createDeskCacheService() {
        if (deskCacheServiceInstance == null) {
            deskCacheServiceInstance = new DeskCacheServiceImpl();
        }
    }


    public static CheckPointService getCheckPointService() {
        if (checkPointServiceInstance == null) {
            createCheckPointService();
        }

        return checkPointServiceInstance;
    }


    synchronized private static void createCheckPointService() {
        if (checkPointServiceInstance == null) {
            checkPointServiceInstance = new CheckPointStore();
        }
    }


    public static DesktopDebugService getDesktopDebugService() {
        if (desktopDebugServiceInstance == null) {
            createDesktopDebugService();
        }

        return desktopDebugServiceInstance;
    }

    synchronized private static void createDesktopDebugService() {
        if (desktopDebugServiceInstance == null) {
            desktopDebugServiceInstance = new DebugConfigManager();
        }
    }

    /**
     * No field or lock here: the instance is whatever TaskScheduler.getInstance() returns.
     */
    public static JobPoolingService getJobPoolingService() {
        return TaskScheduler.getInstance();
    }


}
