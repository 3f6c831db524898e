package com.zentario.desktop.event;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Named registry of {@link Recordable}s. One thread per bus calls onTrafficReport on every
 * registered recordable that is still alive, every PERIOD_MS milliseconds.
 */
public class EventBus {

    private static final Logger logger = LoggerFactory.getLogger(EventBus.class);
    private static final long PERIOD_MS = 200;
    private static final Map<String, EventBus> buses = new ConcurrentHashMap<>();

    private final CopyOnWriteArrayList<Recordable> recordables = new CopyOnWriteArrayList<>();

    private EventBus(String name) {
        ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "EventBus-" + name);
            t.setDaemon(true);
            return t;
        });
        timer.scheduleWithFixedDelay(this::fire, PERIOD_MS, PERIOD_MS, TimeUnit.MILLISECONDS);
    }

    public static EventBus getInstance(String name) {
        return buses.computeIfAbsent(name, EventBus::new);
    }

    public void register(Recordable recordable) {
        recordables.addIfAbsent(recordable);
    }

    public void unregister(Recordable recordable) {
        recordables.remove(recordable);
    }

    private void fire() {
        for (Recordable r : recordables) {
            try {
                if (r.initBitmapCache()) {
                    r.onTrafficReport();
                }
            } catch (Throwable e) {
                logger.error("traffic report failed", e);
            }
        }
    }
}
