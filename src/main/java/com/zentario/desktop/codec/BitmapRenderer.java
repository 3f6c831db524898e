/*
 * Renders remote-desktop drawing orders and bitmap updates into an in-memory desktop image and
 * mirrors each change to the client. Most handlers clip the order, paint pixels into the
 * BufferedImage, and then report the change in one of two ways. They either build a command and
 * hand it to the session's enqueue, falling back to the callbacks' send when enqueue returns
 * false, or push a cropped image region through invalidateRegion. Shared state is the image with
 * its cached width and height, an optional palette colour model for turning indices into RGB, a
 * lazily built colour table, and a pixel cache used by save and restore orders. Glyph orders pass
 * from paintGlyphOrder through paintGlyphRun and paintGlyph down to paintMaskedBits, and glyph
 * records are written into one OutputWriter as the glyphs are painted.
 */
package com.zentario.desktop.codec;

import com.zentario.desktop.connection.session.BitmapFactory;
import com.zentario.desktop.connection.session.BitmapData;
import com.zentario.desktop.protocol.contracts.Bounds;
import com.zentario.desktop.protocol.contracts.IndexedLookup;
import com.zentario.desktop.protocol.contracts.ChannelProcessor;
import com.zentario.desktop.protocol.contracts.Lifecycle;
import com.zentario.desktop.protocol.contracts.PatBltOrder;
import com.zentario.desktop.protocol.contracts.RopFunction;
import com.zentario.desktop.protocol.contracts.StreamHeader;
import com.zentario.desktop.core.protocol.rdp.codec.pdu.order.fastpath.drawing.base.primary.kind.DstBlt;
import com.zentario.desktop.core.protocol.rdp.codec.pdu.order.fastpath.drawing.base.primary.kind.OpaqueRect;
import com.zentario.desktop.core.protocol.rdp.codec.pdu.order.fastpath.drawing.base.primary.kind.Polyline;
import com.zentario.desktop.core.protocol.rdp.codec.pdu.order.fastpath.drawing.base.primary.kind.SaveBitmap;
import com.zentario.desktop.core.protocol.rdp.codec.pdu.order.fastpath.drawing.base.primary.kind.LineTo;
import com.zentario.desktop.core.protocol.rdp.codec.pdu.order.fastpath.drawing.base.primary.kind.Mem3Blt;
import com.zentario.desktop.core.protocol.rdp.codec.pdu.order.fastpath.drawing.base.primary.kind.MemBlt;
import com.zentario.desktop.core.protocol.rdp.codec.pdu.order.fastpath.drawing.base.primary.kind.GlyphIndex;
import com.zentario.desktop.core.protocol.rdp.codec.pdu.order.fastpath.drawing.base.primary.kind.ScrBlt;
import com.zentario.desktop.core.protocol.rdp.codec.pdu.order.fastpath.drawing.base.secondary.CacheColorTableOrder;
import com.zentario.desktop.app.remote.protocol.codec.graphics.drawing.orders.decoding.blocks.list.PaintedBitmap;
import com.zentario.desktop.app.clipboard.model.BoundingBox;
import com.zentario.desktop.app.clipboard.model.IndexPair;
import com.zentario.desktop.app.clipboard.model.Rectangle2;
import com.zentario.desktop.protocol.info.ExtendedInfo;
import com.zentario.desktop.core.protocol.rdp.codec.pdu.order.fastpath.drawing.base.alternate.AlternateSecondaryOrder;
import com.zentario.desktop.client.rdp.core.codec.pdu.fastpath.output.update.record.type.NoopUpdate;
import com.zentario.desktop.client.rdp.core.codec.pdu.fastpath.output.update.record.type.PaletteUpdate;
import com.zentario.desktop.core.protocol.rdp.codec.pdu.basic.update.fastpath.message.kind.BitmapDataUpdate;
import com.zentario.desktop.core.protocol.rdp.codec.pdu.basic.update.fastpath.message.kind.SurfaceCommandsUpdate;
import com.zentario.desktop.image.header.ImageHeader;
import com.zentario.desktop.counter.api.Counter;
import com.zentario.desktop.command.RasterCommand;
import com.zentario.desktop.command.RectCommand;
import com.zentario.desktop.command.BitmapCacheCommand;
import com.zentario.desktop.command.Frame;
import com.zentario.desktop.command.ControlCommand;
import com.zentario.desktop.command.CopyCommand;
import com.zentario.desktop.command.ImageChunker;
import com.zentario.desktop.core.command.OutputWriter;
import com.zentario.desktop.util.IntArrayCache;
import com.zentario.desktop.util.PixelCacheFactory;
import com.zentario.desktop.util.ClientCallbacks;
import com.zentario.desktop.util.ImageCodec;
import com.zentario.desktop.api.cmd.Command;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BitmapRenderer extends ContextCodec implements Lifecycle {

    private static final Logger LOG = LoggerFactory.getLogger(BitmapRenderer.class);
    /**
     * Desktop-sized backing image that every order paints into and that invalidateRegion crops
     * from.
     */
    BufferedImage image;
    /**
     * Palette set by a palette update; while it is null, pixel values are used as RGB without
     * conversion.
     */
    IndexColorModel colorModel;
    /**
     * Built once on first use by getColorTable, from the session's desktop depth at that moment.
     */
    IndexedLookup colorTable;
    int[] brushPixels;
    /**
     * Width and height mirror the current image and are kept in step by setImage; they bound line
     * drawing, masked bits and cache rectangles.
     */
    int width;
    int height;
    /**
     * Flat pixel store for save and restore orders, created only when the first such order
     * arrives.
     */
    IntArrayCache pixelCache;
    /**
     * High-water mark of cache cells written so far; getCachedPixels returns exactly this many
     * values.
     */
    int pixelCacheSize = 0;
    int pendingOffset;
    /**
     * Client-side receiver for commands that the session does not queue, and for cropped image
     * updates.
     */
    ClientCallbacks sink;

    /**
     * Starts with an image of the session's current desktop size, so orders can be painted before
     * any refresh.
     */
    public BitmapRenderer(RdpSession session, ClientCallbacks callbacks) {
        super(session);
        sink = callbacks;
        setImage(BitmapFactory.create(session.getDesktopWidth(), session.getDesktopHeight(), 1));
    }

    /**
     * Replaces the image only when the desktop size has changed, so a size change discards
     * everything painted so far while an unchanged size keeps it.
     */
    public void refreshBitmap() {
        RdpSession session = getContext();
        BufferedImage current = getImage();
        if (current == null || current.getWidth() != session.getDesktopWidth()
                || current.getHeight() != session.getDesktopHeight()) {
            setImage(BitmapFactory.create(session.getDesktopWidth(), session.getDesktopHeight(), 1));
        }
    }

    /**
     * Installs the update's palette; later bitmap, glyph, line and raster-op paths read it through
     * getColorModel.
     */
    public void paintBitmapRequest(PaletteUpdate paletteUpdate) {
        setColorModel(paletteUpdate.getPalette().getColorModel());
    }

    /**
     * Paints every rectangle with the palette that is current when the update arrives.
     */
    public void paintBitmapRects(BitmapDataUpdate rectangleUpdate) {
        IndexColorModel model = getColorModel();
        for (com.zentario.desktop.bitmap.rle.BitmapData bitmap : rectangleUpdate.getRectangles().getEntries()) {
            paintBitmapRect(bitmap, model);
        }
    }

    /**
     * Paints one decoded bitmap rectangle, whose bounds are inclusive, into the image and reports
     * it either as a raw-data command or as a pushed image crop.
     */
    public void paintBitmapRect(com.zentario.desktop.bitmap.rle.BitmapData bitmap, IndexColorModel model) {
        BufferedImage image = getImage();
        int left = bitmap.getLeft();
        int top = bitmap.getTop();
        int right = bitmap.getRight();
        int bottom = bitmap.getBottom();
        // Edges are inclusive, so left 10 and right 19 give a width of 10.
        int rectWidth = right - left + 1;
        int rectHeight = bottom - top + 1;
        int imageWidth = image.getWidth();
        int imageHeight = image.getHeight();
        int bitmapWidth;
        int bitmapHeight;
        int minX = 0;
        int minY = 0;
        // The destination origin is the rectangle's left and top, capped at the image size. For
        // example, with left 10 and top 0 on a 100x100 image, the origin is (10,0).
        int clipX = (bitmapWidth = imageWidth) > left ? left : bitmapWidth;
        int clipY = (bitmapHeight = imageHeight) > top ? top : bitmapHeight;
        // The far edge is the rectangle's right and bottom, floored at zero; with right 19 and
        // destX 10, destWidth becomes 10.
        int maxX = minX < right?right:minX;
        int maxY = minY < bottom?bottom:minY;
        int destX = clipX;
        int destY = clipY;
        int destWidth = maxX - clipX + 1;
        int destHeight = maxY - clipY + 1;
        // Trims the area so it ends at the image edge. For example, destX 95 with width 10 on a
        // 100-wide image leaves 5 columns.
        if((destX + destWidth) > imageWidth) {
            destWidth = imageWidth - destX;
        }
        if((destY + destHeight) > imageHeight) {
            destHeight = imageHeight - destY;
        }
        int[] pixels = bitmap.getPixels();
        // When a palette is present, each entry is turned from a colour index into RGB in place
        // before it is drawn.
        if(model!=null) {
            for(int p=0; p<pixels.length; p++) {
                pixels[p] = getColorModel().getRGB(pixels[p]);
            }
        }
        if(destWidth > -1 && destHeight > -1) {
            // The row stride is the bitmap's own width, so the source rows line up even when the
            // drawn width has been trimmed.
            image.setRGB(destX, destY, destWidth, destHeight, pixels, 0, bitmap.getWidth());
            BitmapData data = bitmap.getBitmap();
            // When encoded data is attached, the client gets it as a type 3 raster command and
            // decodes it itself. The image is then not pushed, which is why the notify flag is
            // FALSE.
            if(data!=null){
                // The last argument is bytes per pixel rounded up: depth 15 or 16 gives 2, 24
                // gives 3 and 32 gives 4.
                RasterCommand cmd = new RasterCommand(3, data.getCacheKey(), (getContext().getDesktopDepth() + 7) / 8);
                cmd.setBounds(destX, destY, destWidth, destHeight);
                cmd.write(bitmap.getBpp());
                cmd.writeShort(bitmap.getLeft());
                cmd.writeShort(bitmap.getTop());
                cmd.writeShort(bitmap.getWidth());
                cmd.writeShort(bitmap.getHeight());
                cmd.writeShort(right - left + 1);
                cmd.writeShort(bottom - top + 1);
                cmd.writeInt(data.getDataLength());
                cmd.write(data.getData(), 0, data.getDataLength());
                sink.send(cmd);
                invalidateRegion(destX, destY, destWidth, destHeight, Boolean.FALSE);
            } else {
                // Without encoded data the client can only learn of the change from a cropped copy
                // of the painted image.
                invalidateRegion(destX, destY, destWidth, destHeight, Boolean.TRUE);
            }
        }
    }

    /**
     * Applies a destination-only raster operation. Clipping happens first, so both the pixel work
     * and any command use the clipped rectangle.
     */
    public void dstBlt(DstBlt record) {
        int x = record.getFirst();
        int y = record.getSecond();
        int w = record.getThird();
        int h = record.getFourth();

        if (record.hasClip()) {
            if (isOutOfClip(x, y, record.getClip())) {
                return;
            }
            int[] clipped = clipRect(x, y, w, h, record.getClip());
            x = clipped[0];
            y = clipped[1];
            w = clipped[2];
            h = clipped[3];
        }

        // Source offsets are zero because there is no source; rop values that performRasterOp does
        // not turn into a command fall back to pushing the image area.
        Command command = performRasterOp(record.getFifth(), x, y, w, h, 0, 0, "DstBlt");
        if (command != null) {
            // A false result from enqueue means the session did not take the command, so it goes
            // straight to the sink.
            if (!getContext().enqueue(command)) {
                sink.send(command);
            }
        } else {
            invalidateRect(x, y, w, h);
        }
    }

    /**
     * Copies a cached bitmap into the desktop through a raster operation, optionally using the
     * palette from a cache colour table order in place of the current one.
     */
    public void memBlt(MemBlt reading, PaintedBitmap painted, CacheColorTableOrder palette) {
        int destX = reading.getPrimaryValue();
        int destY = reading.getSecondaryValue();
        int destW = reading.getTertiaryValue();
        int destH = reading.getRangeA();
        int srcX = reading.getRangeC();
        int srcY = reading.getRangeD();
        int rop = reading.getRangeB();
        IndexColorModel model = getColorModel();
        // The order's own palette takes precedence over the one from the last palette update.
        if (palette != null) {
            model = palette.getColorModel();
        }
        if (reading.hasClip()) {
            Rectangle2 clipRect = reading.getClip();
            if (isOutOfClip(destX, destY, clipRect)) {
                return;
            }
            int[] clipped = clipRect(destX, destY, destW, destH, clipRect);
            destX = clipped[0];
            destY = clipped[1];
            destW = clipped[2];
            destH = clipped[3];
        }

        // Clipping can leave a zero or negative size when the order lies left of or above the
        // clip, and such an order draws nothing.
        if(destW <= 0 || destH <= 0) {
            return;
        }
        // When clipping moves the destination origin, the source origin moves by the same amount.
        // For example, dest x 100 clipped to 120 with srcX 10 reads from column 30.
        int offsetX = srcX + (destX - reading.getPrimaryValue());
        int offsetY = srcY + (destY - reading.getSecondaryValue());
        int[] pixels = painted.getPixels();
        // The bitmap is passed as both source and pattern, so rop values that use either one read
        // the same pixels.
        drawWithRasterOp(rop, destX, destY, destW, destH, pixels, painted.getStride(), offsetX, offsetY, pixels, painted.getStride(), offsetX, offsetY, model);
        BitmapData data = painted.getBitmap();
        // With rop 102, or when no encoded data is attached, the client is given the rendered
        // pixels rather than a command.
        if (data != null && rop != 102) {
            Command command = null;

            // large bitmaps are sent as a cropped frame instead of a cache reference
            if (data.getDataLength() > 512 && destX >= 0 && destY >= 0 && destW > 0 && destH > 0) {
                Rectangle rectangle = new Rectangle(destX, destY, destW, destH);
                command = new Frame(destX, destY, new ImageChunker(ImageCodec.cropImage(getImage(), rectangle)));
            }

            if (command == null) {
                // Small bitmaps go out as a reference to their cache slot, with the clipped
                // destination as bounds and the source offset in the clip fields.
                BitmapCacheCommand cacheCommand = new BitmapCacheCommand(1, painted.getSourceX(), painted.getSourceY(), data.getCacheSlot(), null);
                cacheCommand.setBounds(destX, destY, destW, destH);
                cacheCommand.setClip(0, 0, offsetX, offsetY);
                command = cacheCommand;
            }
            if (!getContext().enqueue(command)) {
                sink.send(command);
            }
            invalidateRegion(destX, destY, destW, destH, Boolean.FALSE);
        } else {
            invalidateRegion(destX, destY, destW, destH, Boolean.TRUE);
        }
    }

    /**
     * Fills an opaque rectangle with a colour-table colour; fillRectPattern already sends the
     * rectangle command, so no image push is requested.
     */
    public void paintMultiRects(OpaqueRect order) {
        int[] rect = fillRectPattern(order.getFirstValue(), order.getSecondValue(), order.getThirdValue(), order.getFourthValue(), order.getEighthValue(), order.getClip(), order.hasClip(), true);
        invalidateRegion(rect[0], rect[1], rect[2], rect[3], Boolean.FALSE);
    }

    /**
     * Copies a screen area to another place on the screen, shifting the source origin by however
     * much clipping moved the destination.
     */
    public void scrBlt(ScrBlt order) {
        int x = order.getLeft();
        int y = order.getTop();
        int w = order.getWidth();
        int h = order.getHeight();
        int srcLeft = order.getSrcLeft();
        int srcTop = order.getSrcTop();
        if (order.hasClip()) {
            Rectangle2 clip = order.getClip();
            if (isOutOfClip(x, y, clip)) {
                return;
            }
            int[] clipped = clipRect(x, y, w, h, clip);
            x = clipped[0];
            y = clipped[1];
            w = clipped[2];
            h = clipped[3];
        }
        // Example: left 50 clipped to 60 with srcLeft 200 reads from column 210.
        int srcX = srcLeft + (x - order.getLeft());
        int srcY = srcTop + (y - order.getTop());

        Command command = performRasterOp(order.getRop(), x, y, w, h, srcX, srcY, "ScrBlt");
        if (command != null) {
            if (!getContext().enqueue(command)) {
                sink.send(command);
            }
        } else {
            invalidateRect(x, y, w, h);
        }
    }

    /**
     * Draws consecutive segments from the start point through each listed point, blending each
     * pixel with the processor for the order's mode.
     */
    public void paintMultiPolyline(Polyline order) {
        int colorIndex = getColorTable().getFirst(order.getColor());
        Rectangle2 clip = order.getClip();
        boolean hasClip = order.hasClip();
        ChannelProcessor processor = ColorDepthValidator.resolveProcessor(order.getMode());
        int[][] points = order.getPoints();
        int[] previous = new int[] { order.getStartX(), order.getStartY() };
        for (int[] point : points) {
            drawLineWithRop(order, previous[0], previous[1], point[0], point[1], colorIndex, processor, clip, hasClip);
            // Each point becomes the start of the next segment, so N points produce N segments.
            previous = point;
        }
    }

    /**
     * Cache mode 0 saves a screen area and 1 restores it; any other mode is ignored.
     */
    public void paintCacheBitmap(SaveBitmap order) {
        int cacheMode = order.getCacheMode();
        if (cacheMode == 0) {
            saveBitmapToCache(order);
        } else if (cacheMode == 1) {
            loadBitmapFromCache(order);
        }
    }

    /**
     * Copies a screen rectangle, with inclusive edges, into the pixel cache starting at cacheIndex
     * and tells the client to do the same.
     */
    public void saveBitmapToCache(SaveBitmap order) {
        if (pixelCache == null) {
            pixelCache = PixelCacheFactory.create();
        }
        int cacheIndex = order.getCacheIndex();
        int w = order.getRight() - order.getLeft() + 1;
        int h = order.getBottom() - order.getTop() + 1;
        // An invalid rectangle or index is logged and skipped, so the cache and the client stay
        // unchanged.
        if (!isCacheRectInBounds(cacheIndex, order.getLeft(), order.getTop(), w, h)) {
            LOG.warn("SaveBitmap. rectangle or cache index out of range.");
            return;
        }
        int count = w * h;
        int[] rgb = getImage().getRGB(order.getLeft(), order.getTop(), w, h, null, 0, w);
        pixelCache.write(rgb, 0, cacheIndex, count);
        // Keeps the high-water mark. For example, index 100 with a 10x5 area writes 50 cells and
        // raises the size to at least 150.
        pixelCacheSize = Math.max(cacheIndex + count, pixelCacheSize);
        // Command type 4 with sub-code 0 marks a save; loadBitmapFromCache sends sub-code 1 for a
        // restore.
        RasterCommand cmd = new RasterCommand(4, 0, 0);
        cmd.setBounds(order.getLeft(), order.getTop(), w, h);
        cmd.writeInt(cacheIndex);
        cmd.writeShort(order.getLeft());
        cmd.writeShort(order.getTop());
        cmd.writeShort(w);
        cmd.writeShort(h);
        if (!getContext().enqueue(cmd)) {
            sink.send(cmd);
        }
    }

    /**
     * Writes cached pixels back to the screen rectangle and tells the client to restore the same
     * block.
     */
    public void loadBitmapFromCache(SaveBitmap order) {
        if (pixelCache == null) {
            pixelCache = PixelCacheFactory.create();
        }
        int cacheIndex = order.getCacheIndex();
        int left = order.getLeft();
        int top = order.getTop();
        int w = order.getRight() - left + 1;
        int h = order.getBottom() - top + 1;
        if (!isCacheRectInBounds(cacheIndex, left, top, w, h)) {
            LOG.warn("RestoreBitmap. rectangle or cache index out of range.");
            return;
        }
        int count = w * h;
        int[] pixels = new int[count];
        pixelCache.read(pixels, 0, cacheIndex, count);
        getImage().setRGB(left, top, w, h, pixels, 0, w);
        // When the restored block reaches the end of the tracked data, the tracked size drops back
        // to its start. For example, a size of 150 and a restore of 50 cells at 100 leave 100.
        if (cacheIndex + count >= pixelCacheSize) {
            pixelCacheSize = cacheIndex;
        }
        RasterCommand cmd = new RasterCommand(4, 1, 0);
        cmd.setBounds(left, top, w, h);
        cmd.writeInt(cacheIndex);
        cmd.writeShort(left);
        cmd.writeShort(top);
        cmd.writeShort(w);
        cmd.writeShort(h);
        if (!getContext().enqueue(cmd)) {
            sink.send(cmd);
        }
    }

    /**
     * Checks that the index is non-negative, the rectangle is non-empty and inside the image, and
     * the cache end fits in an int. Written as w <= width - left and with long arithmetic, the
     * sums cannot overflow.
     */
    private boolean isCacheRectInBounds(int cacheIndex, int left, int top, int w, int h) {
        return cacheIndex >= 0 && left >= 0 && top >= 0 && w > 0 && h > 0
                && w <= getWidth() - left && h <= getHeight() - top
                && (long) cacheIndex + (long) w * h <= Integer.MAX_VALUE;
    }

    /**
     * Returns a copy of the cache up to its high-water mark, or an empty array if no save or
     * restore has ever run.
     */
    public int[] getCachedPixels() {
        int[] pixels = new int[0];
        if (pixelCache != null) {
            pixels = new int[pixelCacheSize];
            if (pixelCacheSize > 0) {
                pixelCache.read(pixels, 0, 0, pixelCacheSize);
            }
        }
        return pixels;
    }

    /**
     * Draws a single line order. The pen colour is resolved through the colour table and then
     * through the palette when one is set.
     */
    public void paintGlyphRunStart(LineTo status) {
        // LineTo fields: start (level, count), end (flagA, limit), ROP2 (endTime), pen colour (gain)
        int cacheX = status.getLevel();
        int cacheY = status.getCount3();
        int fg = getColorTable().getFirst(status.getGain());
        IndexColorModel model = getColorModel();
        if (model != null) {
            fg = model.getRGB(fg);
        }
        drawLineWithRop(status, cacheX, cacheY, status.getFlagA(), status.getLimit(), fg, ColorDepthValidator.resolveProcessor(status.getEndTime()), status.getClip(), status.hasClip());
    }

    /**
     * Steps along the line in fixed point, one pixel per step along the longer axis, blends each
     * visible pixel with the processor, and then pushes the touched bounding box.
     */
    public void drawLineWithRop(Object order, int x1, int y1, int x2, int y2, int color, ChannelProcessor processor, Rectangle2 clip, boolean hasClip) {
        BufferedImage image = getImage();
        int dx = Math.abs(x2 - x1);
        int dy = Math.abs(y2 - y1);
        int steps;
        // The step count is the larger of the two spans, so the line has no gaps along its main
        // axis.
        if (dx > dy) {
            steps = dx;
        } else {
            steps = dy;
        }
        // 20.12 fixed-point coordinates, shifted to the pixel centre
        int fixedX = (x1 << 12) + 2048;
        int fixedY = (y1 << 12) + 2048;
        int fixedEndX = (x2 << 12) + 2048;
        int fixedEndY = (y2 << 12) + 2048;
        int stepX;
        int stepY;
        if (steps != 0) {
            // Example from (0,0) to (4,2): steps is 4, stepX is 4096 and stepY is 2048, so y takes
            // the values 0,1,1,2,2 across x values 0 to 4.
            stepX = (fixedEndX - fixedX) / steps;
            stepY = (fixedEndY - fixedY) / steps;
        } else {
            stepX = 0;
            stepY = 0;
        }
        int x = fixedX >> 12;
        int y = fixedY >> 12;
        int startX = x;
        int startY = y;
        int lastX = x;
        int lastY = y;
        // A start point beyond the clip's right or bottom edge draws nothing and pushes nothing.
        if (hasClip && isOutOfClip(x, y, clip)) {
            return;
        }
        int step = 0;
        // The walk stops at the first point beyond the clip's right or bottom edge, so only the
        // leading run inside the clip is drawn.
        while (step <= steps && (!hasClip || !isOutOfClip(x, y, clip))) {
            // Points outside the image are stepped over but still count toward the pushed bounding
            // box.
            if (x >= 0 && y >= 0 && x < getWidth() && y < getHeight()) {
                image.setRGB(x, y, processor.apply(image.getRGB(x, y), color));
            }
            lastX = x;
            lastY = y;
            fixedX += stepX;
            fixedY += stepY;
            x = fixedX >> 12;
            y = fixedY >> 12;
            step++;
        }
        // Orders the first and last drawn points so the pushed rectangle has a positive size
        // whichever way the line runs.
        if (startX > lastX) {
            int swap = startX;
            startX = lastX;
            lastX = swap;
        }
        if (startY > lastY) {
            int swap = startY;
            startY = lastY;
            lastY = swap;
        }
        invalidateRect(startX, startY, lastX - startX + 1, lastY - startY + 1);
    }

    /**
     * Walks a glyph byte stream. Byte 255 defines a fragment and stores it in the session, byte
     * 254 replays a stored fragment, and any other byte is drawn as a glyph index.
     */
    public void paintGlyphRun(OutputWriter writer, GlyphIndex order, byte[] data, Counter cursor, int[] position, int fg, int bg, IndexPair glyphKey, IndexPair fragmentKey, Rectangle2 clip, boolean hasClip, BoundingBox region) {
        int glyphIndex = -1;
        ExtendedInfo info;
        Object placeholder = null;
        RdpSession session = getContext();
        // Marks where the current fragment's bytes begin; it moves forward after each definition.
        int markedPos = cursor.get();
        while (cursor.get() < data.length) {
            int code = readByteValue(data, cursor);
            // A definition reads the fragment id and byte count, copies that many bytes from the
            // marked start, and caches them. Nothing is drawn.
            if (code == 255) {
                int first = readByteValue(data, cursor);
                int count = readByteValue(data, cursor);
                info = new ExtendedInfo(session);
                info.setValue(first);
                info.setData(readBytes(data, newCursorAt(markedPos), count));
                markedPos = cursor.get();
                session.cacheExtendedInfo(info);
                continue;
            }
            if (code == 254) {
                // A replay looks up the fragment by id, advances the pen, and, if the fragment
                // exists, paints its bytes recursively from a fresh cursor with the same position
                // array.
                info = (ExtendedInfo) session.getExtendedInfo(fragmentKey.withSecond(readByteValue(data, cursor)));
                advanceGlyphOffset(order, data, cursor, position);
                if (info == null) {
                    continue;
                }
                paintGlyphRun(writer, order, info.getData(), newCursor(), position, fg, bg, glyphKey, fragmentKey, clip, hasClip, region);
                continue;
            }
            paintGlyph(writer, order, data, cursor, position, fg, bg, code, glyphKey, clip, hasClip, region);
        }
    }

    /**
     * Draws one cached glyph. The pen is advanced before drawing, and the glyph's cache index and
     * absolute position are appended to the writer.
     */
    public void paintGlyph(OutputWriter writer, GlyphIndex order, byte[] data, Counter cursor, int[] position, int fg, int bg, int glyphIndex, IndexPair glyphKey, Rectangle2 clip, boolean hasClip, BoundingBox region) {
        // The glyph is looked up under the font key combined with the glyph index. A missing glyph
        // is only logged, but the pen has still moved.
        StreamHeader header = (StreamHeader) getContext().lookupCache(glyphKey.withSecond(glyphIndex));
        advanceGlyphOffset(order, data, cursor, position);
        if (header != null) {
            writer.writeShort(header.getCacheIndex());
            // The header's getVersion and getFlags values serve as the glyph's x and y offsets
            // from the pen.
            writer.writeShort(position[0] + header.getVersion());
            writer.writeShort(position[1] + header.getFlags());
            paintMaskedBits(header.getHeaderBytes(), order.getEnabled(), position[0] + header.getVersion(), position[1] + header.getFlags(), header.getCount(), header.getLength(), fg, bg, clip, hasClip, region);
            // This branch adds the glyph's width to x after drawing, instead of reading a
            // per-glyph offset from the stream.
            if (sameValue(order.getLevel(), 32)) {
                position[0] = position[0] + header.getCount();
            }
        } else {
            LOG.warn("Glyph index(" + glyphIndex + " is not found");
        }
    }

    /**
     * Turns alternate-secondary values 0 and 1 into matching control commands for the session;
     * other values are ignored.
     */
    public void onControlOrder(AlternateSecondaryOrder order) {
        switch (order.getValue()) {
            case 0:
                getContext().addInstruction(new ControlCommand(0));
                break;
            case 1:
                getContext().addInstruction(new ControlCommand(1));
                break;
            default:
                break;
        }
    }

    public void onSkippedUpdate(SurfaceCommandsUpdate skip) {
    }

    public void onNoopUpdate(NoopUpdate noop) {
    }

    public void onIgnoredImageHeader(ImageHeader header) {
    }

    /**
     * Moves the pen before each glyph unless sameValue(level, 32) holds. The step comes from the
     * order's fixed spacing when it is non-zero, otherwise from the stream.
     */
    public void advanceGlyphOffset(GlyphIndex order, byte[] data, Counter cursor, int[] position) {
        int offset = 0;
        if (!sameValue(order.getLevel(), 32)) {
            if (order.getCount2() != 0) {
                offset = order.getCount2();
            } else if (cursor.get() < data.length) {
                offset = readByteValue(data, cursor);
                if ((offset & 0x80) != 0) {
                    offset = readIntCursor(data, cursor, true);
                }
            }
            // For level 4 the pen moves down the y axis; otherwise it moves along x.
            if (sameValue(order.getLevel(), 4)) {
                position[1] = position[1] + offset;
            } else {
                position[0] = position[0] + offset;
            }
        }
    }

    /**
     * Paints a 1-bit-per-pixel mask, most significant bit first, and grows the bounding box by the
     * full glyph rectangle whether or not any pixel fell inside the clip.
     */
    public void paintMaskedBits(byte[] bits, boolean notify, int x, int y, int w, int h, int offColor, int onColor, Rectangle2 clip, boolean hasClip, BoundingBox bounds) {
        int bitsLeft = 0;
        int currentByte = 0;
        int clipLeft = 0;
        // With no clip, the image edges serve as clip bounds.
        int clipRight = getWidth() - 1;
        int clipTop = 0;
        int clipBottom = getHeight() - 1;
        if (hasClip) {
            clipLeft = clip.getLeft();
            clipRight = clip.getRight();
            clipTop = clip.getTop();
            clipBottom = clip.getBottom();
        }
        BufferedImage image = getImage();
        Counter cursor = newCursor();

        for (int row = 0; row < h; row++) {
            for (int col = 0; col < w; col++) {
                int inClip = x + col >= clipLeft && x + col <= clipRight && y + row >= clipTop && y + row <= clipBottom ? 1 : 0;
                // bitsLeft is the mask of the bit being read and runs from 128 down to 1. When it
                // reaches 0, the next byte is read.
                if (bitsLeft == 0) {
                    currentByte = readByteValue(bits, cursor);
                    bitsLeft = 128;
                }
                if (inClip != 0) {
                    // Pixels whose bit sameValue matches get onColor. The others get offColor only
                    // when notify is set, and are otherwise left as they are.
                    if (sameValue(currentByte, bitsLeft)) {
                        image.setRGB(x + col, y + row, onColor);
                    } else if (notify) {
                        image.setRGB(x + col, y + row, offColor);
                    }
                }
                bitsLeft = bitsLeft >> 1;
            }

            // Each row starts on a fresh byte, so a row 10 pixels wide uses 2 bytes.
            bitsLeft = 0;
        }
        bounds.expandTo(x, y, w, h);
    }

    /**
     * Fills a rectangle with a solid or 8x8 pattern brush through the order's raster operation.
     * Mem3Blt orders may replace the source with a cached brush bitmap.
     */
    public void patBlt(PatBltOrder order) {
        RdpSession session = getContext();
        IndexColorModel model = getColorModel();
        int brushStyle = order.getRetries();
        IndexedLookup lookup = getColorTable();
        int fg = lookup.getFirst(order.getLimit());
        int bg = lookup.getFirst(order.getMinimum());
        int x = order.getStatus();
        int y = order.getMode();
        int w = order.getLevel();
        int h = order.getIndex();
        if (order.hasClip()) {
            Rectangle2 clip = order.getClip();
            if (isOutOfClip(x, y, clip)) {
                return;
            }
            int[] clipped = clipRect(x, y, w, h, clip);
            x = clipped[0];
            y = clipped[1];
            w = clipped[2];
            h = clipped[3];
        }
        // Returns early when clipping has left no area to fill.
        if (w <= 0 || h <= 0) {
            return;
        }

        // Inactive orders are only logged, with different messages for the enabled and disabled
        // cases.
        if (order.isActive()) {
            int pixelStride = w;
            int brushOffsetX = 0;
            int brushOffsetY = 0;
            // Brush styles 1 and 2 are logged and skipped; only styles 0 and 3 are painted.
            if (brushStyle == 1) {
                LOG.warn("PatBlt. brushStyle is BS_NULL.");
                return;
            }

            if (brushStyle == 2) {
                LOG.warn("PatBlt. brushStyle is BS_HATCHED");
                return;
            }

            if (brushStyle == 0 || brushStyle == 3) {
                RasterCommand cmd = null;
                Object placeholder = null;
                boolean notify = true;
                int[] pixels;
                int[] patternPixels;
                if (brushStyle == 0) {
                    // Style 0 uses a plain background fill as both source and pattern.
                    patternPixels = pixels = createSolidPixels(w, h, bg);
                } else {
                    patternPixels = pixels = buildPatternBrush(w, h, bg, fg, order.getMaximum(), order.getTimeout(), order.getKey(), order.getDelay());
                }

                if (order instanceof Mem3Blt) {
                    Mem3Blt reading = (Mem3Blt) order;
                    // If the session has a cached bitmap for this brush, that bitmap becomes the
                    // source, with its own stride and the order's brush offsets.
                    Bounds bounds = session.lookupBrush((Bounds) reading);
                    if (bounds instanceof PaintedBitmap) {
                        PaintedBitmap painted = (PaintedBitmap) bounds;
                        brushOffsetX = reading.getMinimum2();
                        brushOffsetY = reading.getMaximum2();
                        pixelStride = painted.getStride();
                        pixels = painted.getPixels();
                    }
                    Bounds patternBounds = session.lookupPattern(reading.getListener());
                    if (patternBounds != null && patternBounds instanceof CacheColorTableOrder) {
                        model = ((CacheColorTableOrder) patternBounds).getColorModel();
                    }

                } else if (order.getTotal() == 90) {
                    int bpp = session.getDesktopDepth() / 8;
                    cmd = new RasterCommand(0, 6, bpp);
                    cmd.setBounds(x, y, w, h);
                    // Builds a colour mask from the desktop's bytes per pixel: 2 bytes give 0xFFFF
                    // and 3 give 0xFFFFFF.
                    cmd.writeInt(16777215 >> 8 * (3 - bpp));
                    cmd.writeShort(w);
                    cmd.writeShort(x);
                    cmd.writeShort(y);
                    cmd.writeShort(w);
                    cmd.writeShort(h);
                    cmd.writeInt24WithLen(pixels);
                    cmd.writeShort(w);
                    cmd.writeShort(0);
                    cmd.writeShort(0);
                    notify = false;

                } else if (order.getTotal() == 240) {
                    int bpp = session.getDesktopDepth() / 8;
                    cmd = new RasterCommand(0, 12, bpp);
                    cmd.setBounds(x, y, w, h);
                    cmd.writeShort(x);
                    cmd.writeShort(y);
                    cmd.writeShort(w);
                    cmd.writeShort(h);
                    cmd.writeShort(order.getMaximum());
                    cmd.writeShort(order.getTimeout());
                    // The count includes one extra byte because the seed byte is written just
                    // before the pattern bytes.
                    cmd.writeInt(order.getKey().length + 1);
                    cmd.write(intToByte(order.getDelay()));
                    cmd.write(order.getKey());
                    cmd.writeInt(bg);
                    cmd.writeInt(fg);
                    notify = false;
                }

                // The pattern stride is always w and the pattern offset 0, since the generated
                // pattern covers exactly the clipped area.
                drawWithRasterOp(order.getTotal(), x, y, w, h, pixels, pixelStride, brushOffsetX, brushOffsetY, patternPixels, w, 0, 0, model);
                invalidateRegion(x, y, w, h, Boolean.valueOf(notify));
                if (cmd != null) {
                    if (!session.enqueue(cmd)) {
                        sink.send(cmd);
                    }
                }
            }
        } else {
            if (order.isEnabled()) {
                LOG.warn("PatBlt. isCachedBrushType.");
            } else {
                LOG.warn("PatBlt. !!!!! not correct.");
            }
        }
    }

    int[] scratchColors = new int[4];

    /**
     * Paints a text order. It fills the background box without sending a rectangle command, writes
     * a header into one OutputWriter, lets the glyph run append glyph records and draw them, and
     * then sends the writer.
     */
    public void paintGlyphOrder(GlyphIndex order) {
        int[] scratch = scratchColors;
        IndexedLookup lookup = getColorTable();
        int fg = lookup.getFirst(order.getLimit());
        int bg = lookup.getFirst(order.getStartTime());
        IndexColorModel model = getColorModel();
        // Glyph colours are resolved through the colour table and then through the palette when
        // one is set, just as for lines.
        if (model != null) {
            fg = model.getRGB(fg);
            bg = model.getRGB(bg);
        }
        int[] rect;
        // The enabled flag chooses which of the order's two rectangles is filled as the
        // background. Fields are given as edges, so width and height are computed as differences.
        if (order.getEnabled()) {
            rect = fillRectPattern(order.getEndTime(), order.getInterval(), order.getOffset2() - order.getEndTime(), order.getGain() - order.getInterval(), order.getLimit(), order.getClip(), order.hasClip(), false);
        } else {
            rect = fillRectPattern(order.getBias(), order.getRange(), order.getScale() - order.getBias(), order.getDelay() - order.getRange(), order.getLimit(), order.getClip(), order.hasClip(), false);
        }
        BoundingBox bounds = new BoundingBox(rect);
        byte[] template = order.getTemplate();
        Rectangle2 clip = order.getClip();
        int left = clip.getLeft();
        int top = clip.getTop();
        int right = clip.getRight();
        int bottom = clip.getBottom();
        // Without a clip, the bounds sent to the client fall back to the order's first rectangle,
        // and the height written for the fill is zero.
        if (!order.hasClip()) {
            left = order.getEndTime();
            top = order.getInterval();
            right = order.getOffset2();
            bottom = order.getGain();
            rect[3] = 0;
        }

        OutputWriter writer = new OutputWriter(3, 1);
        writer.setBounds(left, top, right - left, bottom - top);
        writer.writeShort(order.getSlot());
        writer.writeShort(order.getIndex());
        writer.write(order.getLevel());
        writer.writeShort(rect[0]);
        writer.writeShort(rect[1]);
        writer.writeShort(rect[2]);
        writer.writeShort(rect[3]);
        writer.writeShort(order.getEndTime());
        writer.writeShort(order.getInterval());
        writer.writeShort(order.getOffset2());
        writer.writeShort(order.getGain());
        writer.writeShort(left);
        writer.writeShort(top);
        writer.writeShort(right);
        writer.writeShort(bottom);
        writer.writeShort(order.getBias());
        writer.writeShort(order.getRange());
        writer.writeShort(order.getScale());
        writer.writeShort(order.getDelay());
        writer.write(order.getMode());
        writer.write(order.getEnabled() ? 1 : 0);
        writer.writeInt24(fg);
        writer.writeInt24(bg);
        writer.write(template.length);
        writer.write(template);
        // Glyph lookups use a key built from the order's mode, fragments use key 0, and the pen
        // starts at the order's slot and index values.
        paintGlyphRun(writer, order, template, newCursor(), new int[] { order.getSlot(), order.getIndex() }, fg, bg, new IndexPair(order.getMode()), new IndexPair(0), order.getClip(), order.hasClip(), bounds);
        if (!getContext().enqueue(writer)) {
            sink.send(writer);
        }
        // Only the box actually touched by the fill and the glyphs is reported, with no image
        // push, because the writer already describes it.
        invalidateRegion(bounds.getOriginX(), bounds.getOriginY(), bounds.getExtentX(), bounds.getExtentY(), Boolean.FALSE);
    }

    /**
     * Expands an 8x8 monochrome brush to w*h pixels. The seed supplies row 0 and the pattern
     * supplies rows 1 to 7, so the pattern may hold at most 7 bytes or the copy fails.
     */
    int[] buildPatternBrush(int w, int h, int fg, int bg, int xOffset, int yOffset, byte[] pattern, int seed) {
        int[] pixels = new int[w * h];
        byte[] bits = new byte[8];
        bits[0] = intToByte(seed);
        System.arraycopy(pattern, 0, bits, 1, pattern.length);
        int index = 0;
        for (int row = 0; row < h; row++) {
            for (int col = 0; col < w; col++) {
                // Row and column wrap at 8 after the offsets are added. A clear bit selects the
                // first colour parameter and a set bit selects the second.
                if ((bits[(row + yOffset) % 8] & 1 << (col + xOffset) % 8) == 0) {
                    pixels[index] = fg;
                } else {
                    pixels[index] = bg;
                }
                index++;
            }
        }

        return pixels;
    }

    int[] createSolidPixels(int w, int h, int color) {
        int[] pixels = new int[w * h];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = color;
        }
        return pixels;
    }

    /**
     * Fills a rectangle with a colour-table colour, optionally tells the client, and returns the
     * clipped rectangle, or the original one when it is skipped.
     */
    public int[] fillRectPattern(int x, int y, int w, int h, int color, Rectangle2 clip, boolean hasClip, boolean notify) {
        int[] rect = { x, y, w, h };
        int pixel = getColorTable().getFirst(color);
        if (hasClip) {
            // An origin beyond the clip returns the unclipped rectangle without painting.
            if (isOutOfClip(x, y, clip)) {
                return rect;
            }
            rect = clipRect(x, y, w, h, clip);
            x = rect[0];
            y = rect[1];
            w = rect[2];
            h = rect[3];
        }
        if (w <= 0 || h <= 0) {
            return rect;
        }

        int[] pixels = new int[w * h];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = pixel;
        }
        // The client is told before the image is painted, and only when the caller asks for it.
        if (notify) {
            RectCommand cmd = new RectCommand(x, y, w, h, pixel);
            if (!getContext().enqueue(cmd)) {
                sink.send(cmd);
            }
        }
        getImage().setRGB(x, y, w, h, pixels, 0, w);
        return rect;
    }

    /**
     * Only the right and bottom edges are tested. A point left of or above the clip passes, and
     * clipRect then shrinks the rectangle.
     */
    public boolean isOutOfClip(int x, int y, Rectangle2 clip) {
        return x > clip.getRight() || y > clip.getBottom();
    }

    /**
     * Intersects a rectangle with the inclusive clip edges. For example, x 5 and w 10 against a
     * clip from 8 to 12 gives x 8 and w 5. The result can have a zero or negative size when the
     * rectangle misses the clip.
     */
    public int[] clipRect(int x, int y, int w, int h, Rectangle2 clip) {
        int clipRight = clip.getRight();
        int clipBottom = clip.getBottom();
        int clipTop = clip.getTop();
        int clipLeft = clip.getLeft();
        int newRight = x + w - 1;
        if (newRight > clipRight) {
            newRight = clipRight;
        }
        if (x < clipLeft) {
            x = clipLeft;
        }
        int newWidth = newRight - x + 1;
        int newBottom = y + h - 1;
        if (newBottom > clipBottom) {
            newBottom = clipBottom;
        }
        if (y < clipTop) {
            y = clipTop;
        }
        return new int[] { x, y, newWidth, newBottom - y + 1 };
    }

    public int getDefaultRopColor() {
        return maskForDepth(getContext().getDesktopDepth());
    }

    /**
     * Returns an all-ones mask for the depth's pixel bits; depths 15 and 16 share 0xFFFF. An
     * unknown depth is logged and gives 0.
     */
    public int maskForDepth(int depth) {
        if (depth == 8) {
            return 255;
        }

        if (depth == 15) {
            return 65535;
        }

        if (depth == 16) {
            return 65535;
        }

        if (depth == 24) {
            return 16777215;
        }

        if (depth == 32) {
            return -1;
        }

        LOG.warn("Bad depth(" + depth + ")");
        return 0;
    }


    public void invalidateRect(int x, int y, int w, int h) {
        invalidateRegion(x, y, w, h, Boolean.TRUE);
    }

    /**
     * Ignores areas with a negative origin or no size. When notify is TRUE, it sends the client a
     * cropped copy of that image area; FALSE means a command already describes the change.
     */
    public void invalidateRegion(int x, int y, int w, int h, Boolean notify) {
        if (x < 0 || y < 0 || w <= 0 || h <= 0) {
            return;
        }
        if (Boolean.TRUE.equals(notify)) {
            Rectangle rectangle = new Rectangle(x, y, w, h);
            BufferedImage cropped = ImageCodec.cropImage(getImage(), rectangle);
            sink.deliverImage(cropped, rectangle);
        }
    }

    /**
     * Applies a screen-only raster operation. A command is returned only for rop 204 and rop 85;
     * for the others the caller pushes the image area instead.
     */
    public Command performRasterOp(int rop, int x, int y, int w, int h, int srcX, int srcY, String name) {
        Command command = null;
        if (rop == 204) {
            copyArea2(x, y, w, h, srcX, srcY);
            command = new CopyCommand(srcX, srcY, w, h, x, y);

        } else if (rop == 85) {
            int bpp = getContext().getDesktopDepth() / 8;
            RasterCommand cmd = new RasterCommand(0, 5, 1);
            cmd.setBounds(x, y, w, h);
            // The shift is clamped at zero, so a depth of 32 bits still gives the full 24-bit mask
            // rather than a negative shift.
            cmd.writeInt(0xFFFFFF >> 8 * Math.max(0, 3 - bpp));
            cmd.writeShort(0);
            cmd.writeShort(x);
            cmd.writeShort(y);
            cmd.writeShort(w);
            cmd.writeShort(h);
            cmd.writeInt(0);
            cmd.writeShort(0);
            cmd.writeShort(srcX);
            cmd.writeShort(srcY);
            command = cmd;
            invertArea(x, y, w, h, srcX, srcY);

        } else if (rop == 0) {
            // Rop 0 and rop 255 fill with black and white locally and return no command.
            fillArea(x, y, w, h, srcX, srcY, 0);

        } else if (rop == 255) {
            fillArea(x, y, w, h, srcX, srcY, 0xFFFFFF);

        } else {
            // Unhandled rop values leave the image untouched, but the caller still pushes the
            // area.
            LOG.warn("ROP Code=" + rop + " , is not handled.");
        }
        return command;
    }

    /**
     * Rop 204 copies the source and rop 240 copies the pattern directly. Every other rop value
     * goes through the per-pixel function that ColorDepthValidator resolves.
     */
    public void drawWithRasterOp(int rop, int x, int y, int w, int h, int[] src, int srcStride, int srcX, int srcY, int[] pattern, int patStride, int patX, int patY, IndexColorModel model) {
        if (rop == 204) {
            blitPixels(x, y, w, h, src, srcStride, srcX, srcY, model);

        } else if (rop == 240) {
            blitPixels(x, y, w, h, pattern, patStride, patX, patY, model);

        } else {
            drawPatternRasterOp(ColorDepthValidator.resolveRop(rop), x, y, w, h, src, srcStride, srcX, srcY, pattern, patStride, patX, patY, model);
        }
    }

    /**
     * Combines source, destination and pattern pixel by pixel, keeping the low 24 bits. Pixels
     * beyond the image's right or bottom edge are skipped.
     */
    public void drawPatternRasterOp(RopFunction ropFunction, int x, int y, int w, int h, int[] src, int srcStride, int srcX, int srcY, int[] pattern, int patStride, int patX, int patY, IndexColorModel model) {
        int unusedA = 0;
        int unusedB = 0;
        int unusedC = 0;
        int unusedD = 0;
        int unusedE = 0;
        int mask = 16777215;
        BufferedImage image = getImage();
        if (model == null) {
            for (int row = 0; row < h; row++) {
                for (int col = 0; col < w; col++) {
                    int dy = y + row;
                    int dx = x + col;
                    if (dx < getWidth() && dy < getHeight()) {
                        image.setRGB(
                                dx,
                                dy,
                                ropFunction.compute(src[srcX + col + (srcY + row) * srcStride], image.getRGB(dx, dy), pattern[patX + col + (patY + row) * patStride]) & mask);
                    }
                }
            }

        } else {
            // With a palette, the destination pixel is mapped back to its palette index first, the
            // rop function works on indices, and the result is mapped back to RGB.
            int spare = 0;
            int[] rgb = new int[3];
            for (int row = 0; row < h; row++) {
                for (int col = 0; col < w; col++) {
                    int dy = y + row;
                    int dx = x + col;
                    if (dx < getWidth() && dy < getHeight()) {
                        int srcIndex = srcX + col + (srcY + row) * srcStride;
                        int patIndex = patX + col + (patY + row) * patStride;
                        int background = getImage().getRGB(dx, dy) & 0xffffff;
                        rgb[0] = (background >> 16) & 0xFF;
                        rgb[1] = (background >> 8) & 0xFF;
                        rgb[2] = background & 0xFF;
                        int dataElement = model.getDataElement(rgb, 0);
                        image.setRGB(dx, dy, model.getRGB(ropFunction.compute(src[srcIndex], dataElement, pattern[patIndex]) & mask));
                    }
                }
            }
        }
    }


    /**
     * Writes a strided pixel block into the image, first converting palette indices to RGB when a
     * model is given.
     */
    public void blitPixels(int x, int y, int w, int h, int[] src, int srcStride, int srcX, int srcY, IndexColorModel model) {
        BufferedImage image = getImage();
        // setRGB's offset argument can only carry the column offset, so a row offset is handled by
        // copying the array from srcY rows down and padding the tail with zeros. For example, srcY
        // 2 with stride 64 skips 128 entries.
        if (srcY > 0) {
            int[] shifted = new int[src.length];
            int k = 0;
            int offset = srcY * srcStride;

            for (; k < shifted.length - offset; k++) {
                shifted[k] = src[k + offset];
            }
            for (; k < shifted.length; k++) {
                shifted[k] = 0;
            }

            if (model == null) {
                image.setRGB(x, y, w, h, shifted, srcX, srcStride);
            } else {
                for (int m = 0; m < shifted.length; m++) {
                    shifted[m] = model.getRGB(shifted[m]);
                }
                image.setRGB(x, y, w, h, shifted, srcX, srcStride);
            }
        } else if (model == null) {
            image.setRGB(x, y, w, h, src, srcX, srcStride);
        } else {
            int[] converted = new int[src.length];
            for (int m = 0; m < src.length; m++) {
                converted[m] = model.getRGB(src[m]);
            }
            image.setRGB(x, y, w, h, converted, srcX, srcStride);
        }
    }

    /**
     * Graphics.copyArea takes a delta, so shifting by (x - srcX, y - srcY) places the source block
     * at (x, y).
     */
    public void copyArea2(int x, int y, int w, int h, int srcX, int srcY) {
        getImage().getGraphics().copyArea(srcX, srcY, w, h, x - srcX, y - srcY);
    }

    /**
     * Inverts the low 24 bits of each pixel read at (x, y) and writes it shifted back by the
     * source offset; with the zero offsets used by dstBlt, the inversion happens in place.
     */
    public void invertArea(int x, int y, int w, int h, int srcX, int srcY) {
        int unused = 0;
        BufferedImage image = getImage();
        for (int row = 0; row < h; row++) {
            for (int col = 0; col < w; col++) {
                image.setRGB(x - srcX + col, y - srcY + row, (~image.getRGB(x + col, y + row)) & 0xffffff);
            }
        }
    }

    public void fillArea(int x, int y, int w, int h, int srcX, int srcY, int color) {
        BufferedImage image = getImage();
        for (int row = 0; row < h; row++) {
            for (int col = 0; col < w; col++) {
                image.setRGB(x + col, y + row, color);
            }
        }
    }

    public BufferedImage getImage() {
        return image;
    }

    /**
     * Keeps the cached width and height in step with the image. A null image gives 0x0, which
     * makes isCacheRectInBounds reject every rectangle.
     */
    public void setImage(BufferedImage img) {
        image = img;
        if (img != null) {
            setWidth(img.getWidth());
            setHeight(img.getHeight());
        } else {
            setWidth(0);
            setHeight(0);
        }
    }

    public IndexColorModel getColorModel() {
        return colorModel;
    }

    public void setColorModel(IndexColorModel model) {
        colorModel = model;
    }

    /**
     * Lazily created on first use, so the desktop depth must already be known by the first colour
     * lookup.
     */
    public IndexedLookup getColorTable() {
        if (colorTable == null) {
            colorTable = ColorDepthValidator.createLookup(getContext().getDesktopDepth());
        }
        return colorTable;
    }

    /**
     * Built on first call and reused after that.
     */
    public int[] getBrushPixels() {
        if (brushPixels == null) {
            byte[] pattern = encodeValue(24);
            brushPixels = ColorDepthValidator.generateBrush(this, 9, 1, 1, new byte[] { (byte) 0x80 }, pattern, 24, getContext().getServerRdpVersion());
        }
        return brushPixels;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int w) {
        this.width = w;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int h) {
        this.height = h;
    }

    @Override
    public void reset() {
        if (pixelCache != null){
            pixelCache.clear();
            pixelCacheSize = 0;
        }
    }
}
