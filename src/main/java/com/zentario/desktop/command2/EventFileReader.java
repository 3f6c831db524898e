/*
 * Loads a recorded event file fully into memory and serves the events by index. load first clears
 * the state; readEvents then reads the UTF header and asks CommandParser for record after record
 * until the reader has no bytes left or hits end of file. The new list then replaces the current
 * one. Any other failure is logged and makes load return false, leaving the list empty because
 * reset already ran. getHeader, isEof and isFinished reflect the last load.
 */
package com.zentario.desktop.command2;

import com.zentario.desktop.io.DataReader;
import com.zentario.desktop.util.IoUtils;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventFileReader {
    private static Logger logger = LoggerFactory.getLogger(EventFileReader.class);

    private CommandParser parser = new CommandParser();
    private List<RecordedEvent> events = new ArrayList<RecordedEvent>();
    private String header;
    private boolean eof = false;

    private boolean finished = false;

    private void reset() {
        this.events.clear();
        this.eof = false;
        this.finished = false;
    }

    /**
     * An index outside 0..size()-1 throws EOFException, so a caller stepping through the events
     * can stop on that exception.
     */
    public synchronized RecordedEvent getEvent(int i) throws IOException {
        if (i >= 0 && i < events.size()) {
            return events.get(i);
        } else {
            throw new EOFException("事件读取完毕");
        }
    }

    public boolean load(String fileName) {
        reset();
        List<RecordedEvent> newEvents = this.readEvents(fileName);
        if (null != newEvents) {
            this.events = newEvents;
            return true;
        }
        return false;
    }

    private List<RecordedEvent> readEvents(String fileName) {
        FileInputStream fileIn = null;
        DataReader reader = null;

        try {
            fileIn = new FileInputStream(fileName);
            reader = new DataReader(new BufferedInputStream(fileIn));

            // The header is stored before any event is parsed, so it stays set even if a later
            // record fails.
            header = reader.readUTF();
            List<RecordedEvent> events = new ArrayList<RecordedEvent>(1024);

            while (!eof) {
                try {
                    RecordedEvent event = parser.readCommand(reader);
                    if (null != event) {
                        events.add(event);
                    } else {
                        logger.info("桌面事件读取完毕");
                        this.eof = true;
                        this.finished = true;
                        break;
                    }
                } catch (EOFException e) {
                    logger.info("桌面事件读取完毕: " + e.toString());
                    this.eof = true;
                    this.finished = true;
                    break;
                }
            }

            // eof is true whenever the loop has ended, so this returns the parsed list. Failures
            // leave through the catch blocks and return null.
            return eof ? events : null;

        } catch (FileNotFoundException e) {
            logger.info("desktop event file not found: " + e.toString());
        } catch (Exception e) {
            logger.error("load desktop events from file failed", e);
        } finally {
            if (fileIn != null) {
                IoUtils.closeQuietly(fileIn);
            }
            if (reader != null) {
                IoUtils.closeQuietly(reader);
            }
        }
        return null;
    }

    public String getHeader() {
        return header;
    }

    public boolean isEof() {
        return eof;
    }

    public boolean isFinished() {
        return finished;
    }

    public int size() {
        return events.size();
    }

    public void close() {
        this.reset();
    }
}
