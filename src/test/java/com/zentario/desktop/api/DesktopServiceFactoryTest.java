package com.zentario.desktop.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zentario.desktop.api.handlers.DesktopHandlerFactory;
import com.zentario.desktop.api.service.PropertyService;
import com.zentario.desktop.api.util.StringValueResolver;
import com.zentario.desktop.profiler.checkpoint.CheckPointStore;
import com.zentario.desktop.profiler.checkpoint.DebugConfigManager;
import com.zentario.desktop.task.pool.TaskScheduler;

import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.core.env.StandardEnvironment;

class DesktopServiceFactoryTest {

    @AfterEach
    void unregister() {
        DesktopHandlerFactory.registerPropertyService((PropertyService) null);
    }

    @Test
    void handsOutItsSingletonsWithTheHostSettings() throws Exception {
        // the host's settings, resolved by its Spring environment
        Properties settings = new Properties();
        settings.setProperty("cmdProfiler.basePath", "${java.io.tmpdir}/profile");
        DesktopHandlerFactory.registerPropertyService(settings, StringValueResolver.of(new StandardEnvironment()::resolvePlaceholders));
        assertEquals(System.getProperty("java.io.tmpdir") + "/profile",
                DesktopHandlerFactory.getPropertyService().getAsString("cmdProfiler.basePath"));

        assertNotNull(DesktopServiceFactory.getDeskCacheService());
        assertSame(DesktopServiceFactory.getDeskCacheService(), DesktopServiceFactory.getDeskCacheService());
        assertTrue(DesktopServiceFactory.getCheckPointService() instanceof CheckPointStore);
        assertSame(DesktopServiceFactory.getCheckPointService(), DesktopServiceFactory.getCheckPointService());
        assertTrue(DesktopServiceFactory.getDesktopDebugService() instanceof DebugConfigManager);
        assertSame(TaskScheduler.getInstance(), DesktopServiceFactory.getJobPoolingService());
        assertEquals(1, DesktopServiceFactory.getJobPoolingService().submit(() -> 1).get(5, TimeUnit.SECONDS));
    }
}
