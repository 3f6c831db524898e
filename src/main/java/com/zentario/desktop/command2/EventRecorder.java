/*
 * Writes events to a file in the format EventFileReader reads: a UTF header holding the file name,
 * then each event as a writeMedium length followed by its encoded bytes. start must run first. It
 * opens the file only when the desktopEventRecorder.enabled property is true; otherwise record
 * fails because no writer exists. stop closes the file.
 */
package com.zentario.desktop.command2;

import com.zentario.desktop.api.handlers.DesktopHandlerFactory;
import com.zentario.desktop.api.service.PropertyService;
import com.zentario.desktop.io.DataWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventRecorder {
    private static final Logger logger = LoggerFactory.getLogger(EventRecorder.class);
    private DataWriter writer;
    private String fileName;
    private boolean started = false;
    private boolean enabled = false;
    /**
     * This is joined to fileName by plain concatenation, so a replacement from
     * cmdRecorder.basePath needs its own trailing separator.
     */
    private String basePath = "/opt/command_record/";
    private boolean closed = true;

    public EventRecorder(String fileName) {
        this.fileName = fileName;
    }

    public void start() throws IOException {
        PropertyService propertyService = DesktopHandlerFactory.getPropertyService();
        enabled = propertyService.getAsBoolean("desktopEventRecorder.enabled");

        if (enabled) {
            if (propertyService.hasProperty("cmdRecorder.basePath")) {
                basePath = propertyService.getAsString("cmdRecorder.basePath");
            }

            String fullFileName = basePath + fileName;
            // 确保父目录存在
            File f = new File(fullFileName);
            // Creates any missing directories so that opening the output stream below does not
            // fail on a new subdirectory.
            f.getParentFile().mkdirs();

            writer = new DataWriter(new FileOutputStream(fullFileName));
            closed = false;
            writeHeader();
        }

        // Set even when recording is disabled, so isStarted only tells that start ran, not that a
        // file is open.
        started = true;
    }

    public String getFileName() {
        return fileName;
    }

    public void record(RecordedEvent desktopEvent) throws IOException {
        if (null == writer) {
            throw new IllegalStateException("recordOut is null point");
        }

        logger.debug("record desktop_event, type: {}, data_len: {}, content: {}",
                desktopEvent.getType().getName(), desktopEvent.getLength(),
                desktopEvent.getTag() );
        // The prefix comes from getLength, which encodes the event if needed, so the bytes written
        // next match this count.
        writer.writeMedium(desktopEvent.getLength());
        desktopEvent.writeTo(writer);
    }

    public boolean isStarted() {
        return started;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void writeHeader() throws IOException {
        writer.writeUTF(fileName);
    }

    public synchronized void stop() {
        try {
            if (null != writer) {
                writer.close();
                closed = true;
                logger.info("closed record file: {}", fileName);
            }
        } catch (IOException e) {
            logger.error("close record file failed: " + e.toString(), e);
        }
    }

    public boolean isClosed() {
        return closed;
    }
}
