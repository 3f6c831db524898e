/*
 * Draws SshKeyFrames by replaying their captured screen into an SSH terminal renderer and exposing
 * the result as an image. init must run first: it stores the command store and renderer, and
 * creates a screen-mode SSH renderer when none is passed. A draw clears the display, sizes it to
 * the frame, replays the buffer and syncs the cursor; getImage then returns the screen image.
 */
package com.zentario.desktop.keyframe;

import com.zentario.desktop.api.constant.DeskProtocol;
import com.zentario.desktop.api.record.CommandStore;
import com.zentario.desktop.api.record.KeyFrameGenerator;
import com.zentario.desktop.cache.DesktopCommandRenderer;
import com.zentario.desktop.cache.TerminalRenderer;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SshKeyFrameRenderer implements KeyFrameRenderer2
{
    private static final Logger log;
    private DesktopCommandRenderer renderer;
    private CommandStore commandStore;

    @Override
    public synchronized void init(final CommandStore commandStore, final DesktopCommandRenderer renderer) {
        this.commandStore = commandStore;
        this.renderer = renderer;
        if (this.renderer == null) {
            (this.renderer = new DesktopCommandRenderer(DeskProtocol.SSH)).getSshRenderer().setUseScreen(true);
        }
    }

    @Override
    public void drawKeyFrame(final KeyFrameGenerator.KeyFrame keyFrame) {
        // The -1 offset is not used by the two-argument form.
        this.drawKeyFrame(keyFrame, -1);
    }

    @Override
    public synchronized void drawKeyFrame(final KeyFrameGenerator.KeyFrame keyFrame, final int i) {
        // Thrown before the try block, so unlike drawing errors it reaches the caller.
        if (!(keyFrame instanceof SshKeyFrameGenerator.SshKeyFrame)) {
            throw new IllegalArgumentException("only supported SSHKeyFrame");
        }
        try {
            // Holding the renderer's own lock as well keeps code that synchronizes on the same
            // renderer from seeing a half-drawn frame.
            synchronized (this.renderer) {
                final SshKeyFrameGenerator.SshKeyFrame sshKeyFrame = (SshKeyFrameGenerator.SshKeyFrame)keyFrame;
                final TerminalRenderer screen = this.renderer.getSshRenderer();
                // Order matters: the display is cleared and sized to the frame's rows and columns
                // before the buffer fills it, and the cursor is placed last.
                this.renderer.flushDisplay();
                this.renderer.resize(sshKeyFrame.getRawHeight(), sshKeyFrame.getRawWidth());
                screen.processRecord(sshKeyFrame.getCellBuffer());
                screen.syncCursor(sshKeyFrame.getColorTable());
            }
        }
        catch (Exception e) {
            SshKeyFrameRenderer.log.error("draw ssh keyframe failed", (Throwable)e);
        }
    }

    @Override
    public synchronized BufferedImage getImage() {
        return this.renderer.getScreenImage();
    }

    @Override
    public int getOffset() {
        return 0;
    }

    @Override
    public Rectangle getBounds() {
        return null;
    }

    public int getCharWidth2() {
        return this.renderer.getSshRenderer().getCharWidth();
    }

    public void setCharWidth(final int charWidth) {
        this.renderer.getSshRenderer().setCharWidth(charWidth);
    }

    public int getCharHeight2() {
        return this.renderer.getSshRenderer().getCharHeight();
    }

    public void setCharHeight(final int charHeight) {
        this.renderer.getSshRenderer().setCharHeight(charHeight);
    }

    static {
        log = LoggerFactory.getLogger((Class)SshKeyFrameRenderer.class);
    }
}
