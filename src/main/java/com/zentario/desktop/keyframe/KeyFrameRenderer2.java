/*
 * Contract for drawing a recorded key frame and reading back the result: init supplies the command
 * store and renderer, drawKeyFrame applies a frame, and getImage, getOffset and getBounds report
 * what was drawn.
 */
package com.zentario.desktop.keyframe;

import com.zentario.desktop.api.record.CommandStore;
import com.zentario.desktop.api.record.KeyFrameGenerator;
import com.zentario.desktop.cache.DesktopCommandRenderer;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;

public interface KeyFrameRenderer2
{
    void init(final CommandStore commandStore, final DesktopCommandRenderer renderer);

    void drawKeyFrame(final KeyFrameGenerator.KeyFrame keyFrame) throws Exception;

    void drawKeyFrame(final KeyFrameGenerator.KeyFrame keyFrame, final int lastNodeOffset) throws Exception;

    BufferedImage getImage();

    int getOffset();

    Rectangle getBounds();
}
