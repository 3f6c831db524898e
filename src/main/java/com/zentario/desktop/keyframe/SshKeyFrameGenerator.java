/*
 * Key frame source for terminal sessions: an implementing generator captures the terminal screen
 * through snapshot, and createKeyFrame defaults to that snapshot. SshKeyFrame holds the captured
 * state: a frame id, the last command index, elapsed time, rows and columns, a screen buffer
 * command and a cursor command. It reports type 2 and an empty node list, so code that walks a
 * frame's nodes finds nothing to draw.
 */
package com.zentario.desktop.keyframe;

import com.zentario.desktop.api.record.KeyFrameGenerator;
import com.zentario.desktop.command.FullBufferCommand;
import com.zentario.desktop.command.CursorCommand;

import java.util.Collections;
import java.util.List;

public interface SshKeyFrameGenerator extends KeyFrameGenerator
{
    /**
     * Each call builds a new frame from the current screen; SshKeyFrameRecorder numbers them from
     * 0.
     */
    SshKeyFrame snapshot();

    @Override
    default KeyFrame createKeyFrame() {
        return this.snapshot();
    }

    public static class SshKeyFrame implements KeyFrame
    {
        private int id;
        private long cmdIndex;
        private long time;
        private int height;
        private int width;
        /**
         * Buffer command taken from the terminal renderer; SshKeyFrameRenderer replays it with
         * processRecord to rebuild the screen.
         */
        private FullBufferCommand cellBuffer;
        /**
         * Holds the terminal's cursor command, set from getCursor in SshKeyFrameRecorder and
         * applied with syncCursor when the frame is drawn.
         */
        private CursorCommand colorTable;
        /**
         * Stays 0 unless setDataLen is called, which SshKeyFrameRecorder does not do.
         */
        private int dataLen;

        @Override
        public int getType() {
            return 2;
        }

        @Override
        public List getNodes() {
            return Collections.emptyList();
        }

        @Override
        public int getNodeCount() {
            return 0;
        }

        @Override
        public int getWidth() {
            return this.width;
        }

        @Override
        public int getHeight() {
            return this.height;
        }

        @Override
        public int getId() {
            return this.id;
        }

        public void setId(final int id) {
            this.id = id;
        }

        @Override
        public long getCmdIndex() {
            return this.cmdIndex;
        }

        public void setCmdIndex(final long cmdIndex) {
            this.cmdIndex = cmdIndex;
        }

        @Override
        public long getTime() {
            return this.time;
        }

        public void setTime(final long time) {
            this.time = time;
        }

        public int getRawHeight() {
            return this.height;
        }

        public void setHeight(final int height) {
            this.height = height;
        }

        public int getRawWidth() {
            return this.width;
        }

        public void setWidth(final int width) {
            this.width = width;
        }

        public FullBufferCommand getCellBuffer() {
            return this.cellBuffer;
        }

        public void setCellBuffer(final FullBufferCommand cellBuffer) {
            this.cellBuffer = cellBuffer;
        }

        public CursorCommand getColorTable() {
            return this.colorTable;
        }

        public void setColorTable(final CursorCommand colorTable) {
            this.colorTable = colorTable;
        }

        public void setDataLen(final int dataLen) {
            this.dataLen = dataLen;
        }

        @Override
        public int getDataLen() {
            return this.dataLen;
        }

        /**
         * Does nothing, so freeing a frame leaves the buffer and cursor commands it refers to
         * untouched.
         */
        @Override
        public void free() {
        }
    }
}
