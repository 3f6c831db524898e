/*
 * Static registry for the process-wide desktop handler, property service and message source.
 * Startup code registers each one, and the getters throw ConfigurationException if asked before
 * registration. Registration is a plain static assignment, so a later call replaces the earlier
 * value.
 */
package com.zentario.desktop.api.handlers;

import com.zentario.desktop.api.exception.ConfigurationException;
import com.zentario.desktop.api.service.PropertyService;
import com.zentario.desktop.api.util.MessageSource;
import com.zentario.desktop.api.util.StringValueResolver;
import com.zentario.desktop.ocr.OcrService;
import com.zentario.desktop.task.pool.NullPropertyService;
import com.zentario.desktop.task.pool.ResolvingPropertyService;

import java.util.Properties;

public class DesktopHandlerFactory {

    /**
     * Throws instead of returning null, so a missing registerHandler call surfaces at the first
     * lookup.
     */
    public static CloudDesktopHandler getHandler() throws ConfigurationException {
        if (desktopHandler == null) {
            throw new ConfigurationException("CloudDesktopHandler is not register");
        }
        return desktopHandler;
    }

    public static PropertyService getPropertyService() throws ConfigurationException {
        if (propertyService == null) {
            throw new ConfigurationException("PropertyService is not register");
        }
        return propertyService;
    }

    public static MessageSource getMessageSource() throws ConfigurationException {
        if (messageSource == null) {
            throw new ConfigurationException("MessageSource is not register");
        }
        return messageSource;
    }

    public static void registerHandler(CloudDesktopHandler cloudDesktopHandler) {
        DesktopHandlerFactory.desktopHandler = cloudDesktopHandler;
    }

    public static void registerMessageSource(MessageSource messageSource) {
        DesktopHandlerFactory.messageSource = messageSource;
    }

    /**
     * Wraps the raw Properties in a ResolvingPropertyService that uses the given resolver,
     * replacing any service registered before.
     */
    public static void registerPropertyService(Properties properties, StringValueResolver valueResolver) {
        propertyService = new ResolvingPropertyService(properties, valueResolver);
    }

    public static void registerPropertyService(PropertyService propertyService) {
        DesktopHandlerFactory.propertyService = propertyService;
    }

    /**
     * Installs NullPropertyService so getPropertyService stops throwing even when no real
     * configuration exists.
     */
    public static void registerEmptyPropertyService() {
        propertyService = new NullPropertyService();
    }

    private static CloudDesktopHandler desktopHandler;

    private static PropertyService propertyService;

    private static MessageSource messageSource;

    public static void registerRDPOCRService() {
        rdpocrService = new OcrService();
    }

    private static OcrService rdpocrService;
}
