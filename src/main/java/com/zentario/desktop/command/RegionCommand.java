/*
 * Abstract base for commands that cover a list of screen rectangles and can be ordered among
 * themselves through Comparable. Subclasses supply the priority, regions and other ordering
 * values. The constructors only pick the version and initial buffer size, which defaults to 512
 * bytes.
 */
package com.zentario.desktop.command;

import com.zentario.desktop.api.cmd.Command;

import java.awt.Rectangle;
import java.util.List;

abstract public class RegionCommand extends Command implements Comparable<RegionCommand> {
    public static final int KIND_FIRST = 1;
    public static final int KIND_SECOND = 2;

    public static final int LEVEL_FIRST = 1;
    public static final int LEVEL_SECOND = 2;
    public static final int LEVEL_THIRD = 3;
    public static final int LEVEL_FOURTH = 4;
    public static final int LEVEL_FIFTH = 5;

    protected RegionCommand(int version) {
        super(version, 512);
    }

    protected RegionCommand(int version, int initialBufferSz) {
        super(version, initialBufferSz);
    }

    protected RegionCommand(byte[] byteData, int offset) {
        super(byteData, offset);
    }

    abstract public int getPriority();

    abstract public int getIndex2();

    abstract public List<Rectangle> getRegions();

    abstract public int getDepth();

    abstract public int getSpan();
}
