/*
 * Produces terminal key frames by replaying commands into its own screen-mode SSH renderer and
 * capturing that renderer's state on demand. processCommand renders only the listed terminal
 * command types and tracks the last index and the time since the first command; snapshot packs the
 * screen buffer, cursor, size and these counters into an SshKeyFrame. The constructor runs clear,
 * so the renderer is ready before the first command.
 */
package com.zentario.desktop.keyframe;

import com.zentario.desktop.api.cmd.Command;
import com.zentario.desktop.api.constant.DeskProtocol;
import com.zentario.desktop.cache.DesktopCommandRenderer;
import com.zentario.desktop.cache.TerminalRenderer;
import com.zentario.desktop.command.FullBufferCommand;

public class SshKeyFrameRecorder implements SshKeyFrameGenerator
{
    private DesktopCommandRenderer commandRenderer;
    private long lastCmdIndex;
    private long startTime;
    private long elapsed;
    private int frameCounter;

    public SshKeyFrameRecorder() {
        this.clear();
    }

    @Override
    public String getName() {
        return "SSH_1.1.0";
    }

    @Override
    public boolean processCommand(final Command command) throws Exception {
        // The first command's create time is the zero point; if that time is 0 the start stays
        // unset and the next command takes its place.
        if (this.startTime == 0L) {
            this.startTime = command.getCreateTime();
        }
        switch (command.getType()) {
            case STATEMENT_CMD:
            case COPY_CMD:
            case SSH_STRING_CMD:
            case SSH_CURSOR_CMD:
            case SSH_FULL_BUFFER:
            case SSH_SCROLL:
            case SSH_CLEAR:
            case SSH_COMBINE:
            case SIZE_CMD: {
                this.commandRenderer.renderCommand(command);
                this.lastCmdIndex = command.getIndex();
                // Example: a first command at 1000 and this one at 1500 give elapsed 500.
                this.elapsed = command.getCreateTime() - this.startTime;
                return true;
            }
            // Other types are not rendered and leave index and time unchanged; false reports them
            // as unhandled.
            default: {
                return false;
            }
        }
    }

    @Override
    public void clear() {
        (this.commandRenderer = new DesktopCommandRenderer(DeskProtocol.SSH)).getSshRenderer().setUseScreen(true);
        // -1 means nothing has been rendered yet, and a snapshot taken now carries it.
        this.lastCmdIndex = -1L;
        this.elapsed = 0L;
        this.startTime = 0L;
        this.frameCounter = 0;
    }

    @Override
    public SshKeyFrame snapshot() {
        final TerminalRenderer screen = this.commandRenderer.getSshRenderer();
        final FullBufferCommand buffer = screen.getScreenBuffer();
        final SshKeyFrame keyframe = new SshKeyFrame();
        // Ids go 0, 1, 2 and restart at 0 after clear.
        keyframe.setId(this.frameCounter++);
        keyframe.setCmdIndex(this.lastCmdIndex);
        keyframe.setTime(this.elapsed);
        keyframe.setHeight(screen.getRows());
        keyframe.setWidth(screen.getColumns());
        keyframe.setCellBuffer(buffer);
        keyframe.setColorTable(screen.getCursor());
        return keyframe;
    }

    @Override
    public DesktopCommandRenderer getCommandRendererImpl() {
        return this.commandRenderer;
    }

    @Override
    public KeyFrame createKeyFrame() {
        return this.snapshot();
    }
}
