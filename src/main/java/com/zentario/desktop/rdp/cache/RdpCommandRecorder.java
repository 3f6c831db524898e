package com.zentario.desktop.rdp.cache;

import com.zentario.desktop.cache.RenderCache;
import com.zentario.desktop.cache.RenderCacheImpl;
import com.zentario.desktop.command.BitmapCacheCommand;
import com.zentario.desktop.command.FrameMarkerCommand;
import com.zentario.desktop.command.RasterCommand;
import com.zentario.desktop.command.ServerInfoCommand;
import com.zentario.desktop.connection.session.CachedFont;
import com.zentario.desktop.io.DataReader;
import com.zentario.desktop.ocr.FontGlyph;
import com.zentario.desktop.ocr.FontInfo;
import com.zentario.desktop.ocr.FontStore;
import com.zentario.desktop.ocr.OcrService;
import com.zentario.desktop.ocr.TextPhrase;
import com.zentario.desktop.util.StringUtils2;
import com.zentario.desktop.api.cmd.Command;
import com.zentario.desktop.api.vo.DeskCommandHis;
import com.zentario.desktop.cache.DesktopCommandRenderer;
import com.google.common.collect.ImmutableMap;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferInt;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * 解析 RDP 协议的指令缓冲区, 创建 OCR 识别结果列表
 *
 *
 */
public class RdpCommandRecorder implements CommandHistorySource {
    private static final Logger logger = LoggerFactory.getLogger(RdpCommandRecorder.class);

    private final FontStore session;
    private List<TextLine> textLines = new ArrayList();
    /**
     * Every add, including those from buildHistory and collectOcrLines, goes through addFiltered,
     * so this list never holds two consecutive entries where one is a prefix of the other.
     */
    List<DeskCommandHis> history = new ArrayList() {
        @Override
		public boolean add(Object o) {
            return addFiltered((DeskCommandHis)o);
        }

		// Example: the last entry is "ls" and "ls -l" arrives, so "ls" is removed and "ls -l"
		// appended. If "ls -l" is last and "ls" arrives, it is dropped and false is returned. An
		// identical entry replaces the last one. An empty command on either side skips the check
		// and is always appended.
		public boolean addFiltered(DeskCommandHis incoming) {
            if (size() > 0) {
                final String command = ((DeskCommandHis) get(this.size() - 1)).getCommand();
                final String command2 = incoming.getCommand();
                final int length = command.length();
                final int length2 = command2.length();
                if (length > 0 && length2 > 0) {
                    // 与上一条的公共前缀: 新条目延续上一条时替换它, 被上一条包含时丢弃
                    int i = 0;
                    while (i < length && i < length2 && command.charAt(i) == command2.charAt(i)) {
                        ++i;
                    }
                    if (i == length) {
                        remove(this.size() - 1);
                    }
                    else if (i == length2) {
                        return false;
                    }
                }
            }
            return super.add(incoming);
        }
    };
    /**
     * Both maps only grow for the lifetime of the recorder. lastSeenTime is keyed by text plus
     * bounds, and commandCounts by text alone.
     */
    private Map<String, Long> lastSeenTime = new HashMap<String, Long>();
    private Map<String, Integer> commandCounts = new HashMap<String, Integer>();

    private RenderCache imageSource;
    /**
     * False only when this recorder created its own cache, in which case addCommand must feed
     * raster commands into it.
     */
    private boolean externalSource = true;
    private long startTime = 0;
    private Command currentCommand = null;

    private Rectangle clipBounds = null;

    private OcrService ocrEngine;
    private Map<Integer, Object> colorKeys;
    private boolean copyPending;
    /**
     * Union of bitmap-cache bounds since the last frame marker. The value (-1, -1, 0, 0) marks it
     * as empty after a frame has been processed.
     */
    private Rectangle screenRect;
    private DesktopCommandRenderer screenSource;
    private boolean frameMarked;
    /**
     * Set on the first glyph order and never cleared. From then on, frame OCR and bitmap tracking
     * stop, and getCommands pushes pending text lines into history.
     */
    private boolean flushed;
    private int rdpVersion;
    
    public RdpCommandRecorder(RenderCache imageSource, DesktopCommandRenderer screenSource) {
        // Only the key set is read. A glyph's foreground colour must be one of these keys before
        // font attributes 1 or 2 can give it a colour type.
        this.colorKeys = ImmutableMap.of(Integer.valueOf(0x8246B), new Object(), Integer.valueOf(0x5537), new Object());
        this.copyPending = false;
        this.screenRect = new Rectangle();
        this.rdpVersion = 0;
        this.ocrEngine = OcrService.getInstance();
        this.session = this.ocrEngine.getUnsureDictionary();
        // Without an external cache, a private collecting cache is created, and raster commands
        // are applied to it in addCommand.
        if (imageSource == null) {
            this.imageSource = new RenderCacheImpl();
            this.imageSource.setCollecting(true);
            this.externalSource = false;
        }
        else {
            this.imageSource = imageSource;
        }
        this.screenSource = screenSource;
    }

    @Override
    public String getVersion() {
        return "RDP_1.0.0";
    }

    /**
     * Calling this again re-adds nothing from the same pending lines, because isDuplicate sees the
     * same text, bounds and time.
     */
    @Override
    public List<DeskCommandHis> getCommands() {
        if (this.flushed) {
            this.buildHistory(this.history);
        }
        return this.history;
    }

    /**
     * Accepts a Number or any value whose string form parses as an int. A null or unparseable
     * value leaves the previous version in place, since the exception is swallowed.
     */
    private void setRdpVersion(final Object o) {
        try {
            int value = 0;
            if (o instanceof Number) {
                value = ((Number)o).intValue();
            }
            else {
                value = Integer.parseInt(o.toString());
            }
            this.rdpVersion = value;
        }
        catch (Throwable t) {}
    }

    /**
     * Pushes pending text lines into the list, skipping blank entries, single-character entries
     * and near repeats.
     */
    private void buildHistory(final List<DeskCommandHis> list) {
        final Map<String, Long> hashMap = new HashMap<String, Long>();
        DeskCommandHis prevCmd = null;
        for (final TextLine textLine : this.textLines) {
            final DeskCommandHis history = textLine.toHistory();
            // A line is skipped as a near repeat if it falls within 2000 ms of the last kept
            // entry, with similar text and an x difference under 5 px. Example: if "dir" was kept
            // at t=1000, a similar "dir" at t=2500 with the same x is dropped. prevCmd is the last
            // kept entry, not the last one examined.
            if (history == null || history.getCommand().length() <= 1 || (prevCmd != null && (history.getCreateTime()-prevCmd.getCreateTime() < 2000L) && (StringUtils2.isSimilar(prevCmd.getCommand(),history.getCommand()) && Math.abs(prevCmd.getBounds().x - history.getBounds().x) < 5))) {
                continue;
            }
            // Untyped lines are also deduplicated by text plus bounds, but only within this call.
            if (textLine.type == 0) {
                final String str = history.getCommand() + "_" + history.getBounds().toString();
                if (hashMap.containsKey(str)) {
                    continue;
                }
                hashMap.put(str, history.getCreateTime());
            }
            if (this.isDuplicate(history)) {
                continue;
            }
            list.add(history);
            prevCmd = history;
        }
    }

    /**
     * Returns true if the same text and bounds were accepted less than 2000 ms earlier, or if the
     * text was already accepted 201 times (the counter runs from 1 to 201, and the next call is
     * rejected). A false result records the time and bumps the count, so call this only right
     * before adding.
     */
    private boolean isDuplicate(final DeskCommandHis deskCommandHis) {
        final String string = deskCommandHis.getCommand() + deskCommandHis.getBounds().toString();
        if (this.lastSeenTime.containsKey(string) && deskCommandHis.getCreateTime() - this.lastSeenTime.get(string) < 2000L) {
            return true;
        }
        if (this.commandCounts.containsKey(deskCommandHis.getCommand())) {
            final int intValue = this.commandCounts.get(deskCommandHis.getCommand());
            if (intValue > 200) {
                return true;
            }
            this.commandCounts.put(deskCommandHis.getCommand(), intValue + 1);
        }
        else {
            this.commandCounts.put(deskCommandHis.getCommand(), 1);
        }
        this.lastSeenTime.put(string, deskCommandHis.getCreateTime());
        return false;
    }

    /**
     * Turns OCR phrases into history entries. The glyph map is local to one call, so a phrase is
     * skipped only when every one of its character boxes was already claimed in this call by a
     * phrase with the same colours.
     */
    private void collectOcrLines(final List<DeskCommandHis> list, final List<TextPhrase> list2) {
        final Map<String, GlyphCell> hashMap = new HashMap<String, GlyphCell>();
        for (final TextPhrase textPhrase : list2) {
            final DeskCommandHis deskCommandHis = new DeskCommandHis(textPhrase.cmdIndex, textPhrase.createTime, textPhrase.text);
            deskCommandHis.setBounds(textPhrase.bounds);
            deskCommandHis.setOcrBounds(textPhrase.ocrBounds);
            final FontInfo fontType = textPhrase.fontType;
            if (fontType != null) {
                // These checks run in order and later ones overwrite earlier ones, so type 3 beats
                // type 1, and type 1 beats type 2.
                if (fontType.hasAttr(64)) {
                    deskCommandHis.setType(2);
                }
                if (fontType.hasAttr(1) && fontType.getName().contains("YaHei") && textPhrase.fontSize >= 11 && textPhrase.bgColor != 0 && textPhrase.bgColor != 16777215 && textPhrase.fgColor == 0) {
                    deskCommandHis.setType(1);
                }
                if (fontType.hasAttr(2) && textPhrase.bgColor == 14610431) {
                    deskCommandHis.setType(3);
                }
                boolean changed = false;
                for (int i = 0; i < textPhrase.lines.size(); ++i) {
                    final TextPhrase.TextLine charBox = textPhrase.lines.get(i);
                    final char ch = charBox.ch;
                    final Rectangle bounds = charBox.bounds;
                    final String str = ch + "_" + bounds;
                    final GlyphCell glyphCell = hashMap.get(str);
                    if (glyphCell == null || glyphCell.lineType != textPhrase.fgColor || glyphCell.lineColor != textPhrase.bgColor) {
                        hashMap.put(str, new GlyphCell(textPhrase, i, ch, bounds));
                        changed = true;
                    }
                }
                // A phrase that has a font but no character boxes also ends up here and is
                // skipped. Phrases without a font bypass both the typing and the glyph checks.
                if (!changed) {
                    continue;
                }
            }
            if (this.isDuplicate(deskCommandHis)) {
                continue;
            }
            list.add(deskCommandHis);
        }
    }

    @Override
    public void addCommand(final Command currentCommand) {
        if (this.startTime == 0L && currentCommand != null) {
            this.startTime = currentCommand.getCreateTime();
        }
        try {
            if (currentCommand != null) {
                switch (currentCommand.getType()) {
                    case RASTER_CMD: {
                        // Applied before dispatch, so when onRasterCommand reads the rasters, this
                        // command has already been applied.
                        if (!this.externalSource) {
                            this.imageSource.applyCommand(currentCommand);
                        }
                        // Raster commands with cacheOp 0 stop here, after the cache update, so
                        // they never become currentCommand.
                        if (currentCommand.getCacheOp() == 0) {
                            return;
                        }
                        break;
                    }
                    case COPY_CMD: {
                        this.copyPending = true;
                        break;
                    }
                }
                // TextLine takes its start time and index from this field.
                this.currentCommand = currentCommand;
                this.dispatchCommand(currentCommand);
            }
        }
        catch (Exception ex) {
        	// A failure is logged and swallowed, so only this command is lost and later commands
        	// are still processed.
        	logger.error("分析RDP指令失败, threadName=" + Thread.currentThread().getName(), ex);
        }
    }

    private void dispatchCommand(final Command cm) throws IOException {
        switch (cm.getType()) {
        case RASTER_CMD: {
            this.onRasterCommand((RasterCommand)cm);
            break;
        }
        case BITMAP_CACHE_COMMAND: {
            this.onBitmapCache((BitmapCacheCommand)cm);
            break;
        }
        case FRAME_MARKER: {
            this.onFrameMarker((FrameMarkerCommand)cm);
            break;
        }
        case SERVER_INFO: {
            this.setRdpVersion(((ServerInfoCommand)cm).getProperties().get("rdp_version"));
            break;
        }
        default:  {}
        }
    }

    /**
     * Action 1 runs OCR over the region collected from bitmap-cache commands, then resets that
     * region. The reset also happens when the region is empty or the image is not int-backed.
     */
    private void onFrameMarker(final FrameMarkerCommand frameMarkerCommand) {
        if (this.flushed) {
            return;
        }
        this.frameMarked = (frameMarkerCommand.getFrameAction() == 1);
        if (this.frameMarked) {
            if (this.screenRect.width > 0 && this.screenRect.height > 0) {
                final BufferedImage screenImage = this.screenSource.getScreenImage();
                final DataBuffer dataBuffer = screenImage.getRaster().getDataBuffer();
                if (dataBuffer instanceof DataBufferInt) {
                    final int[] data = ((DataBufferInt)dataBuffer).getData();
                    final long ocrStart = System.currentTimeMillis();
                    final List<TextPhrase> ocrImage = this.ocrEngine.ocrImage(this.rdpVersion, data, screenImage.getWidth(), screenImage.getHeight(), this.screenRect.x, this.screenRect.y, this.screenRect.width, this.screenRect.height);
                    final long ocrEnd = System.currentTimeMillis();
                    if (ocrEnd - ocrStart > 100L) {
                        logger.debug("slowly ocr1, cost: {}ms, cmdIndex={}, rc=[{},{},{},{}]", ocrEnd - ocrStart, frameMarkerCommand.getIndex(), this.screenRect.x, this.screenRect.y, this.screenRect.width, this.screenRect.height);
                    }
                    for (final TextPhrase textPhrase : ocrImage) {
                        // Results are stamped with the marker's index and time, not the time OCR
                        // finished.
                        textPhrase.cmdIndex = frameMarkerCommand.getIndex();
                        textPhrase.createTime = frameMarkerCommand.getCreateTime();
                    }
                    this.collectOcrLines(this.history, ocrImage);
                }
            }
            this.frameMarked = false;
            this.screenRect.setBounds(-1, -1, 0, 0);
        }
    }

    /**
     * Grows screenRect to cover each cached bitmap. The first bounds after a reset replace the
     * region instead of being added to it.
     */
    private void onBitmapCache(final BitmapCacheCommand bitmapCacheCommand) {
        if (this.flushed) {
            return;
        }
        if (bitmapCacheCommand.getCacheOp() == 0) {
            return;
        }
        final Rectangle bounds = bitmapCacheCommand.getBounds();
        if (this.screenRect.x == -1 && this.screenRect.width == 0) {
            this.screenRect.setBounds(bounds);
        }
        else {
            this.screenRect.add(bounds);
        }
    }

    /**
     * The layout after the 2 bytes skipped by openStream is: version byte, count int, order type,
     * order flag and one unread byte. Only order type 6 with flag 1 is parsed further.
     */
    private void onRasterCommand(final RasterCommand rasterCommand) throws IOException {
        if (rasterCommand.getCacheOp() == 0) {
            return;
        }
        final DataReader stream = this.openStream(rasterCommand);
        final byte version = stream.readByte();
        if (stream.readInt() <= 0) {
            return;
        }
        int cacheId = 0;
        int skipLength = 0;
        final int orderType = stream.read();
        final int orderFlag = stream.read();
        stream.read();
        if (orderType == 6 && orderFlag == 1) {
            // Set before any of the checks below, so even a rejected glyph order stops frame OCR.
            this.flushed = true;
            final CachedFont[][] rasters = this.imageSource.getRasters();
            // The number of bytes skipped depends on the version: 13 here and the counted block
            // below for version 2 and up, plus 8 more after the rectangle for version 3 and up.
            if (version >= 2) {
                stream.skip(5L);
                stream.skip(8L);
            }
            int color = 16777215;
            int backColor = 0;
            stream.readShort();
            stream.readShort();
            stream.readShort();
            stream.readShort();
            final short left = stream.readShort();
            final short top = stream.readShort();
            final short right = stream.readShort();
            final short bottom = stream.readShort();
            if (version >= 3) {
                stream.skip(8L);
            }
            cacheId = stream.read();
            skipLength = stream.read();
            color = stream.readMedium();
            backColor = stream.readMedium();
            if (version >= 2) {
                skipLength = (stream.read() & 0xFF);
                stream.skip(skipLength);
            }
            // Boxes under 10 px tall or 3 px wide carry no text. For example, top 100 with bottom
            // 109 is dropped.
            if (bottom - top < 10 || right - left < 3) {
                return;
            }
            if (rasters == null || cacheId < 0 || cacheId >= rasters.length || rasters[cacheId] == null) {
                return;
            }
            final CachedFont[] glyphCache = rasters[cacheId];
            final TextLine textLine = new TextLine(this.currentCommand.getCreateTime(), this.currentCommand.getIndex());
            final boolean containsKey = this.colorKeys.containsKey(color);
            // The rest of the stream is 6-byte records of glyph index, x and y. Indexes outside
            // the cache are skipped.
            while (stream.available() > 0) {
                final short glyphIndex = stream.readShort();
                final short x = stream.readShort();
                final short y = stream.readShort();
                if (glyphIndex < 0 || glyphIndex >= glyphCache.length) {
                    continue;
                }
                final CachedFont cachedFont = glyphCache[glyphIndex];
                if (cachedFont != null) {
                    final char ch = cachedFont.getCharacter();
                    // A recognised glyph takes the OCR character and a font-based colour type. An
                    // unrecognised glyph keeps the cached character with type -1, and is dropped
                    // if that character is '\0'.
                    final FontGlyph glyph = this.ocrEngine.recognize(cachedFont.getWidth(), cachedFont.getHeight(), cachedFont.getBitmap(), ch);
                    if (glyph != null) {
                        final char character = glyph.getCharacter();
                        final FontInfo fontInfo = this.session.findById(glyph.getFontType());
                        int colorType = 0;
                        if (fontInfo != null) {
                            if (fontInfo.hasAttr(1) && containsKey) {
                                colorType = 1;
                            }
                            else if (fontInfo.hasAttr(2) && containsKey) {
                                colorType = 3;
                            }
                        }
                        textLine.addChar(new CharGlyph(colorType, character, new Rectangle(x, y, cachedFont.getWidth(), cachedFont.getHeight())));
                    }
                    else {
                        if (ch == '\0') {
                            continue;
                        }
                        textLine.addChar(new CharGlyph(-1, ch, new Rectangle(x, y, cachedFont.getWidth(), cachedFont.getHeight())));
                    }
                }
            }
            if (!textLine.isBlank()) {
                // textLines never holds more than one line. The new line is either merged into it,
                // or flushes it to history and takes its place.
                if (this.textLines.size() > 0) {
                    if (!this.textLines.get(this.textLines.size() - 1).tryMerge(textLine)) {
                        this.buildHistory(this.history);
                        this.textLines.clear();
                        this.textLines.add(textLine);
                    }
                }
                else {
                    this.textLines.add(textLine);
                }
            }
        }
    }

    /**
     * Reads only the first dataLen bytes of the buffer and skips a 2-byte prefix.
     */
    private DataReader openStream(final Command command) throws IOException {
        final DataReader dataReader = new DataReader(new ByteArrayInputStream(command.getDataBuffer(), 0, command.getDataLen()));
        dataReader.skipBytes(2);
        return dataReader;
    }

    /**
     * Records which phrase last claimed a character box, along with that phrase's foreground
     * (lineType) and background (lineColor).
     */
    private static class GlyphCell
    {
        TextPhrase line;
        int index;
        char ch;
        Rectangle bounds;
        int lineType;
        int lineColor;

        public GlyphCell(final TextPhrase line, final int index, final char ch, final Rectangle bounds) {
            this.line = line;
            this.index = index;
            this.ch = ch;
            this.bounds = bounds;
            this.lineType = line.fgColor;
            this.lineColor = line.bgColor;
        }
    }

    /**
     * Glyphs from one or more raster commands. next chains at most one row below (maxDepth 2).
     * type is the highest colour type among its glyphs, or -1 if there are none.
     */
    private class TextLine
    {
        long maxGapMillis;
        int maxDepth;
        long startTime;
        int depth;
        int type;
        Rectangle bounds;
        long cmdIndex;
        long endTime;
        List<CharGlyph> chars;
        TextLine next;

        public TextLine(final long createTime, final long index) {
            this.maxGapMillis = 1000L;
            this.maxDepth = 2;
            this.depth = 1;
            this.type = -1;
            this.next = null;
            this.startTime = createTime;
            this.endTime = createTime;
            this.cmdIndex = index;
            this.chars = new LinkedList<CharGlyph>();
        }

        public void addChar(final CharGlyph charGlyph) {
            this.chars.add(charGlyph);
            if (this.type < (charGlyph.colorType)) {
                this.type = (charGlyph.colorType);
            }
            if (this.bounds == null) {
                this.bounds = new Rectangle(charGlyph.bounds);
            }
            else {
                this.bounds.add(charGlyph.bounds);
            }
        }

        /**
         * Keeps startTime, so the merge window is measured from the first command. Takes the type
         * of the other line only while this line's type is -1.
         */
        private void absorb(final TextLine textLine) {
            this.cmdIndex = textLine.cmdIndex;
            this.endTime = textLine.endTime;
            this.bounds.add(textLine.bounds);
            if (this.type == -1) {
                this.type = textLine.type;
            }
        }

        /**
         * Types must match unless either is -1. copyPending forces a new line only when the
         * existing line has type 2, and it is cleared there.
         */
        public boolean tryMerge(final TextLine textLine) {
            if (this.type != textLine.type && this.type != -1 && textLine.type != -1) {
                return false;
            }
            if (RdpCommandRecorder.this.copyPending && this.type == 2) {
                RdpCommandRecorder.this.copyPending = false;
                return false;
            }
            boolean sameRow = false;
            final int y = this.bounds.y;
            final int bottom = this.bounds.y + this.bounds.height;
            final int y2 = textLine.bounds.y;
            final int bottom2 = textLine.bounds.y + textLine.bounds.height;
            // One line counts as the same row when its vertical span strictly contains the
            // other's, or when both edges are within 5 px. Example: 100..116 and 103..114.
            if (this.next == null && ((y < y2 && bottom > bottom2) || (y > y2 && bottom < bottom2) || (Math.abs(y - y2) < 6 && Math.abs(bottom - bottom2) < 6))) {
                sameRow = true;
            }
            boolean merged = false;
            if (sameRow) {
                if (this.next == null) {
                    merged = this.tryMergeSameLine(textLine);
                }
            }
            else {
                merged = this.attachBelow(textLine);
            }
            if (merged) {
                this.absorb(textLine);
            }
            return merged;
        }

        private boolean tryMergeSameLine(final TextLine textLine) {
            // Measured from this line's start to the newcomer's end, and must be under 1000 ms.
            final long elapsed = textLine.endTime - this.startTime;
            if (elapsed < this.maxGapMillis && StringUtils2.isSimilar(textLine.getText().toString(),this.getText().toString()) && Math.abs(this.bounds.x - textLine.bounds.x) < 5) {
                // A redraw of similar text at the same x keeps the existing glyphs. Copying this
                // line's index and end time makes the absorb step a no-op for both.
                textLine.cmdIndex = this.cmdIndex;
                textLine.endTime = this.endTime;
                return true;
            }
            if (elapsed < this.maxGapMillis && this.overlapsColumn(this.bounds, textLine.bounds)) {
                // 按 x 坐标合并两行字符, 重叠处以新行为准
                final ArrayList<CharGlyph> list = new ArrayList<CharGlyph>();
                final Iterator<CharGlyph> oldChars = this.chars.iterator();
                final Iterator<CharGlyph> newChars = textLine.chars.iterator();
                CharGlyph oldChar = this.nextChar(oldChars);
                CharGlyph newChar = this.nextChar(newChars);
                do {
                    if (oldChar == null) {
                        list.add(newChar);
                        newChar = this.nextChar(newChars);
                    }
                    else if (newChar == null) {
                        list.add(oldChar);
                        oldChar = this.nextChar(oldChars);
                    }
                    else if (newChar.bounds.x < oldChar.bounds.x) {
                        if (newChar.bounds.x + newChar.bounds.width <= oldChar.bounds.x) {
                            list.add(newChar);
                            newChar = this.nextChar(newChars);
                        }
                        else {
                            list.add(newChar);
                            newChar = this.nextChar(newChars);
                            oldChar = this.nextChar(oldChars);
                            if (this.type == 1) {
                                return false;
                            }
                            continue;
                        }
                    }
                    else if (newChar.bounds.x >= oldChar.bounds.x + oldChar.bounds.width) {
                        list.add(oldChar);
                        oldChar = this.nextChar(oldChars);
                    }
                    else {
                        list.add(newChar);
                        newChar = this.nextChar(newChars);
                        oldChar = this.nextChar(oldChars);
                        if (this.type == 1) {
                            return false;
                        }
                    }
                } while (oldChar != null || newChar != null);
                this.chars = list;
                return true;
            }
            return false;
        }

        /**
         * Type 1 lines never get a row below. The gap must be 0 to 4 px, for example a bottom of
         * 120 and a top of 123. At depth 2, the deeper line refuses.
         */
        private boolean attachBelow(final TextLine textLine) {
            if (this.type == 1) {
                return false;
            }
            if (this.next == null) {
                final int gap = textLine.bounds.y - (int)this.bounds.getMaxY();
                if (gap >= 0 && gap < 5 && this.overlapsColumn(this.bounds, textLine.bounds) && this.depth + 1 <= this.maxDepth) {
                    (this.next = textLine).depth = this.depth + 1;
                    return true;
                }
                return false;
            }
            else {
                return this.next.tryMerge(textLine);
            }
        }

        /**
         * This is asymmetric. For example, with a first box at x=100 and width 50, a second box
         * starting at 165 overlaps (within 20 px of the right edge) but one starting at 175 does
         * not. A box starting left of x passes if it ends after x-10.
         */
        private boolean overlapsColumn(final Rectangle rectangle, final Rectangle rectangle2) {
            final int x = rectangle.x;
            final int right = rectangle.x + rectangle.width;
            final int x2 = rectangle2.x;
            final int right2 = rectangle2.x + rectangle2.width;
            if (x2 < x && right2 - x > -10) {
                return true;
            }
            if (x2 >= x && x2 - right <= 20) {
                return true;
            }
            return false;
        }

        public boolean isBlank() {
            boolean blank = this.bounds == null || this.chars.size() == 0;
            if (!blank) {
                blank = StringUtils2.isBlank((CharSequence) this.getText().toString().trim());
            }
            return blank;
        }

        /**
         * Joins the row below with a space. It uses the head's index, end time and combined
         * bounds, reports type -1 as 0, and returns null for whitespace-only text.
         */
        public DeskCommandHis toHistory() {
            final StringBuffer sb = new StringBuffer();
            for (TextLine textLine = this; textLine != null; textLine = textLine.next) {
                sb.append(textLine.getText());
                if (textLine.next != null) {
                    sb.append(" ");
                }
            }
            if (sb.toString().trim().length() <= 0) {
                return null;
            }
            final DeskCommandHis deskCommandHis = new DeskCommandHis(this.cmdIndex, this.endTime, sb.toString());
            deskCommandHis.setBounds(this.bounds);
            deskCommandHis.setType(this.type);
            if (this.type == -1) {
                deskCommandHis.setType(0);
            }
            else {
                deskCommandHis.setType(this.type);
            }
            return deskCommandHis;
        }

        public StringBuffer getText() {
            final StringBuffer sb = new StringBuffer();
            if (this.chars.size() > 0) {
                final Iterator<CharGlyph> iterator = this.chars.iterator();
                int lastRight = -1;
                while (iterator.hasNext()) {
                    final CharGlyph charGlyph = iterator.next();
                    // A gap of more than 4 px inserts a space. For example, if the previous right
                    // edge is 120, x=125 adds a space but x=124 does not.
                    if (lastRight != -1 && charGlyph.bounds.x - lastRight > 4) {
                        sb.append(' ');
                    }
                    lastRight = (int)charGlyph.bounds.getMaxX();
                    sb.append(charGlyph.ch);
                }
            }
            return sb;
        }

        private CharGlyph nextChar(final Iterator<CharGlyph> iterator) {
            if (iterator.hasNext()) {
                return iterator.next();
            }
            return null;
        }
    }

    /**
     * colorType is -1 for an unrecognised glyph, 0 for plain text, and 1 or 3 for font attributes
     * combined with a key colour.
     */
    private class CharGlyph {
        int colorType;
        char ch;

        Rectangle bounds;

        public CharGlyph(final int colorType, final char ch, final Rectangle bounds) {
            this.colorType = colorType;
            this.ch = ch;
            this.bounds = bounds;
        }
    }
}
