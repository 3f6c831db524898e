/*
 * Recognizes one phrase of text inside a rectangle of a packed-int pixel buffer by scanning its
 * columns left to right, hashing the foreground-colored points of each group of columns into scan
 * codes, and narrowing glyph candidates from a library lookup until a grid-matrix match accepts a
 * character. render must run first to supply the pixels, size, glyph library, font store and
 * engine mode. createGlyph then drives scanColumns, assignCharacters and filterInvalidStrokes over
 * shared instance fields (points, codes, rects, candidates, strokes). buildWord joins the accepted
 * strokes into a TextPhrase with spacing, dominant font and a confidence score, and isWordValid
 * drops phrases that are all symbols or below the confidence floor.
 */
package com.zentario.desktop.ocr;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferInt;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.zentario.desktop.ocr.TextPhrase.TextLine;

/**
 * 扫描线字符识别器。
 *
 * <p>在指定区域内逐列扫描前景色像素，用扫描码从字库中查找候选字，再通过栅格矩阵匹配确定字符。
 * 具体的扫描码和栅格匹配算法参考{@link OcrImageUtils}。
 *
 * <p>识别出的字符被拼成短句，并统计出现最多的字体和字号，同时计算识别的可信度。
 *
 */
public class CharRecognizer implements TextRenderer {

    private static final Logger LOG = LoggerFactory.getLogger(CharRecognizer.class);

    private static final int STATE_IDLE = 0;
    private static final int STATE_ACTIVE = 1;
    private static final int STATE_CLOSED = 2;

    /** 源图像的像素数组 */
    private int[] pixels;
    /** 源图像的宽度 */
    private int imageWidth;

    /**
     * Accepted strokes of the current createGlyph call, in acceptance order, each holding its box
     * and its candidate glyphs; reset() replaces the list instead of clearing it, so a returned
     * TextPhrase keeps the list it was given.
     */
    private List<TextLine> strokes = new ArrayList<>();
    /**
     * One box per flushed group of columns since the last state reset, kept parallel to codes;
     * their union is the box of the character being built.
     */
    private List<Rectangle> rects = new ArrayList<>();
    /**
     * Scan code of each flushed group, compared position by position against a glyph's own scan
     * code list in matchCode.
     */
    private List<Integer> codes = new ArrayList<>();
    /**
     * Foreground points of the current group, relative to runStartX/runStartY, so the first pixel
     * found is (0,0) and points in later columns may have negative y.
     */
    private List<Point> points = new ArrayList<>();
    /**
     * Glyphs still consistent with every code in codes so far.
     */
    private List<FontGlyph> candidates = new ArrayList<>();
    /**
     * Set when a stroke is accepted or no match is possible; the finally block of flushScanLine
     * then clears candidates, codes and rects.
     */
    private boolean needReset = false;
    /**
     * True when the column just scanned had no foreground pixel.
     */
    private boolean blankLine = false;
    /**
     * When true, the next foreground pixel becomes the new run origin stored in
     * runStartX/runStartY; -1 means no pixel since the last reset.
     */
    private boolean atRunStart = true;
    private int runStartX = -1, runStartY = -1;
    /**
     * Columns scanned since the last flush; a flush is forced when it reaches 4.
     */
    private int scanLineCount = 0;
    private boolean lastColumn;

    /**
     * Current column; addStroke and tryBackScan move it back so the scan loop resumes right after
     * an accepted character.
     */
    private int scanX;
    private int left, top, right, bottom;
    /**
     * Foreground color with the alpha byte masked off, compared against each pixel's low 24 bits.
     */
    private int fgColor;
    private int imageHeight;
    private GlyphLookup charLibrary;
    private FontStore fontTable;
    /**
     * Only passed through to TextPhrase.bgColor.
     */
    private int threshold;
    private double minConfidence = 0.6;
    /**
     * Total width of overlapping '|' strokes removed by markOverlap; computeScore subtracts it
     * from the colored column count.
     */
    private int skippedPixels;
    private long startTime;
    /**
     * Back-scan attempts since the last accepted stroke; more than 8 stops the column scan.
     */
    private int backScanCount;
    /**
     * Chooses between matchGlyphAt and matchGlyphAtLenient in matchChar.
     */
    private int engineMode;

    @Override
    public void render(int[] pixels, int width, int height, GlyphLookup charLib, FontStore fontTable, int engineMode) {
        this.pixels = pixels;
        this.imageWidth = width;
        this.imageHeight = height;
        this.charLibrary = charLib;
        this.fontTable = fontTable;
        this.engineMode = engineMode;
    }

    /**
     * New lists are created rather than cleared so the strokes list handed to a previous
     * TextPhrase is not emptied; skippedPixels and startTime are set by createGlyph instead.
     */
    private void reset() {
        strokes = new ArrayList<>();
        codes = new ArrayList<>();
        rects = new ArrayList<>();
        points = new ArrayList<>();
        candidates = new ArrayList<>();
        needReset = false;
        blankLine = false;
        atRunStart = true;
        runStartX = -1;
        runStartY = -1;
        scanLineCount = 0;
        backScanCount = 0;
    }

    @Override
    public synchronized TextPhrase createGlyph(int left, int top, int right, int bottom, int fgColor, int threshold) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        this.fgColor = fgColor & 0xffffff;
        this.threshold = threshold;
        skippedPixels = 0;
        startTime = System.currentTimeMillis();
        reset();

        // The order matters: scanning leaves strokes that may carry several glyphs,
        // assignCharacters picks one glyph and ch per stroke, and filterInvalidStrokes then relies
        // on singleGlyph and ch.
        scanColumns();
        assignCharacters();
        filterInvalidStrokes();

        if (strokes.size() > 0) {
            TextPhrase word = buildWord();
            Rectangle bounds = word.bounds;
            if (isWordValid(word)) {
                word.startTime = startTime;
                word.endTime = System.currentTimeMillis();
                LOG.debug("识别短句：text={}, font={}({})  rc=[{},{},{},{}]", word.text,
                    word.fontType, word.fontSize, bounds.x, bounds.y, bounds.width, bounds.height);
                return word;
            } else {
                LOG.debug("忽略短句：text={}, rc=[{},{},{},{}]", word.text,
                    bounds.x, bounds.y, bounds.width, bounds.height);
            }
        }
        return null;
    }

    /** 为每个线条分配字符 */
    private void assignCharacters() {
        // The previous stroke has already been resolved by this loop, while the following one may
        // still have no character.
        for (int i = 0; i < strokes.size(); i++) {
            TextLine line = strokes.get(i);
            if (line.singleGlyph == null) { // 未识别的线条
                pickCandidate(line, i > 0 ? strokes.get(i - 1) : null, i < strokes.size() - 1 ? strokes.get(i + 1) : null);
            }
        }
    }

    /**
     * 根据相邻线条的字符和字体，分配候选字。
     *
     * @param line 当前线条
     * @param pre 前面线条
     * @param follow 后面线条
     */
    private void pickCandidate(TextLine line, TextLine pre, TextLine follow) {
        // Glyphs narrower than the stroke box are dropped first, for example a 6-pixel glyph on a
        // 7-pixel stroke; if none remain, singleGlyph stays null and filterInvalidStrokes removes
        // the stroke.
        List glyphs = line.glyphs;
        // 去除过窄的字符
        for (int i = glyphs.size() - 1; i >= 0; i--) {
            FontGlyph glyph = (FontGlyph) glyphs.get(i);
            if (glyph.getWidth() < line.bounds.width) {
                glyphs.remove(i);
            }
        }
        if (glyphs.size() == 0) {
            return;
        }
        
        // Neighbor context prefers the same class of character: after 'A', a list holding '0' then
        // 'O' resolves to 'O'; if no glyph of that class exists, the following stroke is tried,
        // then the first glyph.
        if (pre != null) {
            if (isLetter(pre.ch)) {
                if (pickLetter(line)) {
                    return;
                }
            } else if (isDigit(pre.ch)) {
                if (pickDigit(line)) {
                    return;
                }
            }
        }
        // A following stroke whose ch is still '\0' gives no context and is skipped.
        if (follow != null && follow.ch != '\0') {
            if (isLetter(follow.ch)) {
                if (pickLetter(line)) {
                    return;
                }
            } else if (isDigit(follow.ch)) {
                if (pickDigit(line)) {
                    return;
                }
            }
        }
        
        // 默认选择第一个字符
        line.singleGlyph = (FontGlyph) glyphs.get(0);
        line.ch = line.singleGlyph.getCharacter();
    }

    /**
     * Picks the first digit in list order and reports whether one existed.
     */
    private boolean pickDigit(TextLine line) {
        for (Iterator iter = line.glyphs.iterator(); iter.hasNext();) {
            FontGlyph glyph = (FontGlyph) iter.next();
            if (isDigit(glyph.getCharacter())) {
                line.singleGlyph = glyph;
                line.ch = glyph.getCharacter();
                return true;
            }
        }
        return false;
    }

    private boolean pickLetter(TextLine line) {
        for (Iterator iter = line.glyphs.iterator(); iter.hasNext();) {
            FontGlyph glyph = (FontGlyph) iter.next();
            if (isLetter(glyph.getCharacter())) {
                line.singleGlyph = glyph;
                line.ch = glyph.getCharacter();
                return true;
            }
        }
        return false;
    }

    /**
     * Only ASCII letters count, so CJK characters give no letter context.
     */
    private boolean isLetter(char ch) {
        return (ch >= 'A' && ch <= 'Z') || (ch >= 'a' && ch <= 'z');
    }

    private boolean isDigit(char ch) {
        return ch >= '0' && ch <= '9';
    }

    /**
     * Indexes to drop are gathered first and removed afterwards so the neighbor boxes seen by
     * isStrokeValid are those of the full list.
     */
    private void filterInvalidStrokes() {
        final List removeList = new ArrayList();

        Rectangle pre = null;
        Rectangle curr = null;
        Rectangle next = null;
        for (int i = 0; i < strokes.size(); i++) {
            curr = rectAt(i);
            if (i < strokes.size() - 1) {
                next = rectAt(i + 1);
            } else {
                next = null;
            }
            FontGlyph glyph = fontAt(i);
            // A null glyph is a stroke pickCandidate could not resolve.
            if (glyph == null || !isStrokeValid(glyph, curr, pre, next)) {
                removeList.add(i);
            }
            // The previous box advances even when the current stroke was marked for removal.
            pre = curr;
        }
        markPipeRuns(removeList);

        // markPipeRuns appends indexes out of order and may repeat none, so sorting and removing
        // from the highest index keeps the lower indexes valid.
        Collections.sort(removeList);
        for (int i = removeList.size() - 1; i >= 0; i--) {
            TextLine line = removeStroke(((Integer) removeList.get(i)).intValue());
            FontGlyph glyph = line.singleGlyph;
            if (glyph != null) {
                LOG.debug("remove invalid stroke:  char={}, font={}[{}, rc={}]", line.ch,
                    fontTable.findById(glyph.getFontType()), glyph.getFontSize(), line.bounds);
            } else {
                LOG.debug("remove invalid stroke:  char={}, rc={}]", line.ch, line.bounds);
            }
        }
    }

    private Rectangle rectAt(int i) {
        return strokes.get(i).bounds;
    }

    private FontGlyph fontAt(int i) {
        return strokes.get(i).singleGlyph;
    }

    private char charAt(int i) {
        return strokes.get(i).ch;
    }

    private TextLine removeStroke(int i) {
        return strokes.remove(i);
    }

    /**
     * Finds each maximal run of consecutive '|' strokes as a half-open range [start, end) and
     * passes it to markOverlap, including a run that reaches the end of the list.
     */
    private void markPipeRuns(List removeList) {
        int start = -1;
        for (int i = 0; i < strokes.size(); i++) {
            char ch = charAt(i);
            if (ch == '|') {
                if (start == -1) {
                    start = i;
                }
            } else {
                if (start >= 0) {
                    markOverlap(removeList, start, i);
                    start = -1;
                }
            }
        }
        if (start >= 0) {
            markOverlap(removeList, start, strokes.size());
        }
    }

    /**
     * Marks a '|' stroke whose right edge reaches within one pixel of the next stroke's left edge,
     * and the last stroke of the run when its predecessor was marked; for example x=10 width 2 and
     * next x=13 gives 12 >= 12, so it is marked. Each marked width is added to skippedPixels.
     */
    private void markOverlap(List removeList, int start, int end) {
        int removeIndex = -1;
        for (int i = start; i < end; i++) {
            Rectangle rc = rectAt(i);
            if ((i < end - 1 && rc.x + rc.width >= rectAt(i + 1).x - 1)
                || (i == end - 1 && removeIndex == i - 1)) {
                if (!removeList.contains(i)) {
                    removeList.add(i);
                }
                removeIndex = i;
                skippedPixels += rc.width;
            }
        }
    }

    /** 遍历每列像素，识别其中的字符线 */
    private void scanColumns() {
        // Each column is read from top to bottom; foreground points accumulate across columns
        // until a flush.
        for (scanX = left; scanX < right; scanX++) {
            blankLine = true;
            for (int y = top; y < bottom; y++) {
                int color = pixels[y * imageWidth + scanX];
                if ((color & 0xffffff) == fgColor) {
                    if (atRunStart) {
                        atRunStart = false;
                        runStartX = scanX;
                        runStartY = y;
                    }
                    // Coordinates are stored relative to the run origin so the hashed scan code
                    // does not depend on where the character sits.
                    points.add(new Point(scanX - runStartX, y - runStartY));
                    blankLine = false;
                }
            }
            scanLineCount++;
            lastColumn = scanX == right - 1;
            // A group is flushed at a blank column, after 4 inked columns, or at the last column,
            // so four consecutive inked columns produce one code.
            if (blankLine || scanLineCount == 4 || lastColumn) {
                flushScanLine();
                // Stopping early still lets resolveLineEnd try the pending candidates below.
                if (backScanCount > 8) {
                    LOG.debug("too much back scan line");
                    break;
                }
            }
        }

        // 在行尾，有未匹配的字符，尝试对整行扫描码进行匹配。
        resolveLineEnd();
    }

    /** 处理一条扫描线的识别结果 */
    private void flushScanLine() {
        // Snapshot of the candidates before this group narrows them, which resolveMulti needs when
        // narrowing leaves none.
        final List preCandidates = new ArrayList(candidates);
        // A group without any foreground pixel still gets a zero-size box at scanX so rects stays
        // parallel to codes.
        Rectangle bounds = boundsOf(points, runStartX, runStartY);
        if (runStartX != -1) {
            rects.add(bounds);
        } else {
            rects.add(new Rectangle(scanX, top, 0, 0));
        }
        Rectangle rc = unionRects(rects, 0, rects.size());

        try {
            // A code is appended for every group, empty ones included, while the library is
            // queried only when points exist.
            int code = OcrImageUtils.hashPointList(points);
            codes.add(code);
            List list = null;
            if (points.size() > 0) {
                // 从词库中查找扫描码相同的字符
                list = charLibrary.findByScanCode(code);
            }

            if (list != null) { // 扫描码和某些字符相同
                // The first matching group seeds the candidates; later groups keep only glyphs
                // present in both lists.
                if (candidates.size() == 0) {
                    candidates.addAll(list);
                } else if (codes.indexOf(code) <= codes.size() - 1) {
                    // 扫描码与codes的某个码相同
                    retainCommon(candidates, list);
                }
                
                // 扫描码相同，同时根据文字出现的位置过滤
                if (candidates.size() > 0) {
                    filterByPosition(rc);
                }
                
                // One remaining candidate goes straight to the grid match; none remaining means
                // this group broke the previous character, which resolveMulti then tries to close.
                if (candidates.size() == 1) {
                    // 按顺序唯一匹配
                    resolveUnique(rc);
                } else if (candidates.size() == 0) {
                    // 按顺序多选匹配
                    rc = resolveMulti(preCandidates, bounds, code, list);
                }
            } else if (list == null) { // 扫描码与当前的任何字符都不相同
                // With no library entry, the fallbacks run in order: alternate scan (only for the
                // first group), boundary match with the current candidates, then back scan; if all
                // fail the state is reset.
                final HashSet set = new HashSet(candidates);
                if (points.size() > 0 && codes.size() == 1 && tryAlternateScan(set)) {
                    // 尝试另一种扫描码成功
                    return;
                }
                if (candidates.size() > 0 && codes.size() > 1 && resolveBoundary()) {
                    // 按顺序分界匹配成功
                    return;
                }
                if (points.size() > 0 && tryBackScan(bounds, set)) {
                    // 后退扫描码成功
                    return;
                }
                needReset = true;
                return;
            }

            /** 未触发重置且本线段不是空白线时，将本线段的外框并入rc */
            if (!needReset && !blankLine) {
                rc.add(boundsOf(points, runStartX, runStartY));
            }
            // After a successful lookup a new group starts, so the next points are measured from a
            // fresh origin.
            atRunStart = true;
            points.clear();
            scanLineCount = 0;
        } finally {
            // Also runs on the early returns above. A reset clears all pending state; a blank
            // column only trims leading zero codes with their boxes, for example codes [0, 0, c]
            // become [c].
            if (needReset || blankLine) {
                points.clear();
                scanLineCount = 0;
                atRunStart = true;
                if (needReset) {
                    candidates.clear();
                    codes.clear();
                    rects.clear();
                } else if (blankLine) {
                    int code;
                    while (codes.size() > 0 && (code = codes.get(0)) == 0) {
                        codes.remove(0);
                        rects.remove(0);
                    }
                }
                needReset = false;
            }
        }
    }

    /**
     * 按顺序，且满足唯一匹配条件时，使用此方法。
     *
     * @param rc 字符的外框
     */
    private void resolveUnique(Rectangle rc) {
        // filterByPosition has already removed glyphs whose matchCode is 0, so code here is 1 or 2
        // and tells matchChar which variant and width to use.
        FontGlyph ch = candidates.get(0);
        char unicode = ch.getCharacter();
        int code = matchCode(ch, codes, codes.size());
        // 用栅格矩阵匹配，选取最终识别结果
        if (matchChar(rc, ch, code)) {
            List list = new ArrayList();
            list.add(ch);
            addStroke(rc, list);
            LOG.trace("识别字符（顺序唯一匹配_{}）：char={}, rc=[{},{},{},{}]", code, unicode, rc.x, rc.y,
                rc.width, rc.height);
        } else {
            LOG.trace("识别字符失败（顺序唯一匹配_{}）：char={}, rc=[{},{},{},{}]", code, unicode, rc.x, rc.y,
                rc.width, rc.height);
        }
    }

    /** 按文字出现的位置过滤匹配结果 */
    private void filterByPosition(Rectangle rc) {
        // Iterates backwards so removals do not shift indexes still to be visited; a glyph must
        // both match all codes and sit at a valid height.
        for (int j = candidates.size() - 1; j >= 0; j--) {
            FontGlyph ch = candidates.get(j);
            if (matchCode(ch, codes, codes.size()) == 0) {
                // 未命中
                candidates.remove(j);
            } else if (!isPositionValid(ch, rc)) {
                candidates.remove(j);
            }
        }
    }

    /**
     * 按顺序多选匹配。
     *
     * @param preCandidates 前一个匹配集合
     * @param bounds 当前的匹配位置
     * @param code 当前的匹配扫描码
     * @param list 当前的匹配字符集合
     * @return 除最后一条扫描线外的合并外框
     */
    private Rectangle resolveMulti(final List preCandidates, Rectangle bounds, int code, List list) {
        // The box and the codes exclude the last group, because that group emptied the candidates;
        // each earlier candidate is matched on what came before it.
        Rectangle rc;
        rc = unionRects(rects, 0, rects.size() - 1);
        final List candidateList = new ArrayList();
        for (Iterator iter = preCandidates.iterator(); iter.hasNext();) {
            FontGlyph ch = (FontGlyph) iter.next();
            char unicode = ch.getCharacter();
            int len = matchCode(ch, codes, codes.size() - 1);
            if (len != 0 && matchChar(rc, ch, len)) {
                candidateList.add(ch);
                LOG.trace("识别字符（顺序多选匹配）：char={}, rc=[{},{},{},{}]", unicode, rc.x, rc.y,
                    rc.width, rc.height);
            }
        }
        // On success needReset makes the finally clear the state and addStroke moves scanX back,
        // so the last group's columns are scanned again for the next character.
        if (candidateList.size() > 0) {
            addStroke(rc, candidateList);
        } else {
            // 没有匹配成功，重设为当前状态
            candidates.addAll(list);
            // On failure the state restarts from the current group alone, with its library list as
            // candidates.
            codes.clear();
            codes.add(code);
            rects.clear();
            rects.add(bounds);
        }
        return rc;
    }

    /**
     * 按顺序且原有候选集不止一个才扫描到新字符的情况下，按分界匹配。
     *
     * @return 分界是否匹配成功了
     */
    private boolean resolveBoundary() {
        // Like resolveMulti but with the candidates still held, used when the new group has no
        // library entry at all; the match covers every group except the last.
        Rectangle rc;
        rc = unionRects(rects, 0, rects.size() - 1);
        final List candidateList = new ArrayList();
        for (Iterator iter = candidates.iterator(); iter.hasNext();) {
            FontGlyph ch = (FontGlyph) iter.next();
            int len = matchCode(ch, codes, codes.size() - 1);
            if (len != 0) {
                char unicode = ch.getCharacter();
                if (matchChar(rc, ch, len)) {
                    candidateList.add(ch);
                    if (blankLine) {
                        LOG.trace("识别字符（分界匹配）：char={}, rc=[{},{},{},{}]", unicode, rc.x, rc.y,
                            rc.width, rc.height);
                    }
                }
            }
        }
        if (candidateList.size() > 0) {
            addStroke(rc, candidateList);
            return true;
        }
        return false;
    }

    /**
     * 尝试另一种扫描码：去掉首列的点，以其后的第一个点为起点重新计算扫描码。
     *
     * @param set 原来候选字组成的集合。
     */
    private boolean tryAlternateScan(final HashSet set) {
        // Drops points in the group's first column and rebases at the first point of a later
        // column. For points (0,0),(0,1),(1,2),(2,2), the start is (1,2), points2 is (0,0),(1,0)
        // and the origin moves by (1,2). If every point is in the first column, points2 stays
        // empty.
        Point start = null;
        List points2 = new ArrayList();
        int baseX = (points.get(0)).x;
        int startX = runStartX;
        int startY = runStartY;
        for (int i = 1; i < points.size(); i++) {
            Point point = points.get(i);
            if (point.x - baseX >= 1) {
                if (start == null) {
                    start = point;
                    startX += point.x;
                    startY += point.y;
                }
                points2.add(new Point(point.x - start.x, point.y - start.y));
            }
        }

        // 将当前扫描行对边界的点缺失，重新计算边界
        List newCodes = new ArrayList(codes);
        List newRects = new ArrayList(rects);
        int code = OcrImageUtils.hashPointList(points2);
        Rectangle bounds = boundsOf(points2, startX, startY);
        newCodes.set(newCodes.size() - 1, code);
        newRects.set(newRects.size() - 1, bounds);
        Rectangle rc = unionRects(newRects, 0, newRects.size());
        List list = charLibrary.findByScanCode(code);
        if (list != null) {
            if (candidates.size() > 0) {
                retainMatches(list, set);
            }
            LOG.trace("使用alternate扫描码：" + code);
            // 找到了新值，重新匹配
            candidates.clear();
            candidates.addAll(list);
            rc.add(bounds);
            // Only on success is the last code and box replaced and the group closed.
            codes.set(newCodes.size() - 1, code);
            rects.set(newRects.size() - 1, bounds);
            atRunStart = true;
            points.clear();
            scanLineCount = 0;
            return true;
        }
        return false;
    }

    /**
     * 向后逐行回退，进行后退匹配。
     *
     * @param bounds 当前的识别区域
     * @param set 原来候选字的集合
     * @return 是否识别成功
     */
    private boolean tryBackScan(Rectangle bounds, final HashSet set) {
        // Each attempt counts toward the limit checked in scanColumns until addStroke resets it.
        backScanCount++;

        // Tries prefixes of at most 3 columns and no wider than the group, longest first.
        int maxLen = Math.min(bounds.width, 3);
        for (int len = maxLen; len > 0; len--) {
            // 获取指定长度范围内的扫描码
            int index = findGapIndex(points, len);
            // Stops when no point lies more than len columns from the first point, leaving no
            // shorter prefix to cut.
            if (index < 1) {
                break;
            }
            int code = OcrImageUtils.hashPointPrefix(points, index);
            Rectangle bounds2 = boundsOfPoints(points, runStartX, runStartY, index);
            // The last code and box are overwritten for this trial and stay so for the next
            // shorter len, or until the state is reset.
            codes.set(codes.size() - 1, code);
            rects.set(rects.size() - 1, bounds2);
            Rectangle rc = unionRects(rects, 0, rects.size());
            List list = charLibrary.findByScanCode(code);
            if (list != null) {
                if (candidates.size() > 0) {
                    retainMatches(list, set);
                }

                // 按栅格匹配是否有效
                boolean scanCodeHit = false;
                List candidater = new ArrayList();
                for (int i = 0; list != null && i < list.size(); i++) {
                    FontGlyph ch = (FontGlyph) list.get(i);
                    int len2 = matchCode(ch, codes, codes.size());
                    if (len2 != 0) {
                        scanCodeHit = true;
                        // The glyph width must equal the combined box width exactly before the
                        // grid match is tried.
                        if (ch.getWidth() != rc.width) {
                            continue;
                        }
                        if (matchChar(rc, ch, len2)) {
                            LOG.trace("识别字符（后退扫描线匹配）：char={}, charRect=[{},{},{},{}], font={}({})",
                                ch.getCharacter(), rc.x, rc.y, rc.width, rc.height,
                                ch.getFontType(), ch.getFontSize());
                            candidater.add(ch);
                        }
                    }
                }
                // 找到了新值，重新匹配
                if (candidater.size() > 0) {
                    addStroke(rc, candidater);
                    return true;
                } else if (scanCodeHit && codes.size() == 1) {
                    // 仅扫描码命中，但栅格矩阵不匹配
                    candidates.clear();
                    candidates.addAll(list);
                    codes.set(codes.size() - 1, code);
                    rects.set(codes.size() - 1, bounds2);
                    scanX = bounds2.x + bounds2.width - 1;
                    atRunStart = true;
                    points.clear();
                    scanLineCount = 0;
                    return true;
                }
            }
        }
        return false;
    }

    /** 求交集 */
    private void retainCommon(List list1, List list2) {
        // Wrapping the second list in a HashSet keeps the intersection's membership checks cheap.
        list1.retainAll(new HashSet(list2));
    }

    /** 求交集 */
    private void retainMatches(List list, final Set set) {
        list.retainAll(set);
    }

    /** 在行尾，用整行扫描码重新栅格矩阵匹配。 */
    private void resolveLineEnd() {
        // 用整行扫描码重新栅格矩阵匹配
        if (codes.size() > 0 && candidates.size() > 0) {
            // The box covers every group, while the codes compared exclude the last group.
            Rectangle rc = unionRects(rects, 0, rects.size());
            List list = new ArrayList();
            for (Iterator iter = candidates.iterator(); iter.hasNext();) {
                FontGlyph ch = (FontGlyph) iter.next();
                char unicode = ch.getCharacter();
                int len = matchCode(ch, codes, codes.size() - 1);
                if (len != 0) {
                    if (matchChar(rc, ch, len)) {
                        list.add(ch);
                        LOG.trace("识别字符（行末匹配）：char={}, rc=[{},{},{},{}]", unicode, rc.x, rc.y,
                            rc.width, rc.height);
                    }
                }
            }
            if (list.size() > 0) {
                // 将当前状态编入正常的识别结果
                addStroke(rc, list);
            }
        }
    }

    /** 查找第一个与首点列距（含首列）超过len的点的下标，找不到时返回-1 */
    private int findGapIndex(List points, int len) {
        // For base column 0 and len 3, returns the index of the first point in column 3 or later,
        // so the prefix before it spans columns 0 to 2.
        int vacancy = -1;
        int base = ((Point) points.get(0)).x;
        for (int j = 1; j < points.size(); j++) {
            if (((Point) points.get(j)).x - base + 1 > len) {
                vacancy = j;
                break;
            }
        }
        return vacancy;
    }

    /** 添加一个成功识别的线条 */
    private void addStroke(Rectangle rc, List list) {
        // Setting needReset makes flushScanLine clear the pending state; scanX moves to the
        // character's last column so the loop continues with the next one.
        TextLine line = new TextLine(rc, list);
        strokes.add(line);
        needReset = true;
        scanX = rc.x + rc.width - 1;
        backScanCount = 0;
    }

    /** 识别结果的有效性初步检测 */
    private boolean isStrokeValid(FontGlyph glyph, Rectangle rc, Rectangle prevRc, Rectangle nextRc) {
        // Only symbols and characters below 256 are checked. A stroke more than one pixel from its
        // predecessor is rejected when containsColorLine reports a hit on its first column, and
        // one more than one pixel from its successor when the column just right of it hits but is
        // not fully colored.
        char ch = glyph.getCharacter();
        if (OcrImageUtils.isSymbol(ch) || ch < 256) {
            // 下面检查只处理符号和编码小于256的字符

            // 与前一线条不相邻时，检查线条的起始列
            if (prevRc == null || rc.x > prevRc.x + prevRc.width + 1) {
                if (OcrImageUtils.containsColorLine(pixels, imageWidth, rc.x, top, bottom, fgColor)) {
                    return false;
                }
            }
            // 与后一线条不相邻时，检查线条右侧紧邻的列
            if (nextRc == null || rc.x + rc.width < nextRc.x - 1) {
                if (OcrImageUtils.containsColorLine(
                    pixels, imageWidth, rc.x + rc.width, top, bottom, fgColor)) {
                    if (!OcrImageUtils.isColumnAllColor(
                        pixels, imageWidth, rc.x + rc.width, top, bottom, fgColor)) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * 栅格矩阵匹配。前面通过扫描码的匹配可以从词库中找到一批相同扫描码的字，我们将这批字尝试进行
     * 栅格矩阵匹配。匹配成功时，按字的尺寸调整rc的宽高。
     *
     */
    private boolean matchChar(Rectangle rc, FontGlyph glyph, int len) {
        // A len of 2 selects the unicode variant of the glyph pattern; any other len selects the
        // plain one.
        boolean ok = false;
        boolean bUnicode = false;

        if (len == 2) {
            bUnicode = true;
        }

        // The match works on a copy, so only the resize below changes the caller's box, which
        // becomes the stroke box passed to addStroke.
        Rectangle matchRect = new Rectangle(rc);
        if (engineMode != 0 && engineMode <= 524292) {
            ok = OcrImageUtils.matchGlyphAt(glyph, bUnicode ? 1 : 0, pixels, imageWidth, matchRect, fgColor);
        } else {
            ok = OcrImageUtils.matchGlyphAtLenient(glyph, bUnicode ? 1 : 0, pixels, imageWidth, matchRect, fgColor);
        }
        
        if (ok) {
            if (!isPositionValid(glyph, rc)) {
                return false;
            } else {
                // The box takes the glyph's size; for the unicode variant one pixel narrower.
                if (len == 1) {
                    rc.width = glyph.getWidth();
                    rc.height = glyph.getHeight();
                } else if (len == 2) {
                    rc.width = glyph.getWidth() - 1; // 像素比字宽小1 
                    rc.height = glyph.getHeight();
                }
                return true;
            }
        }
        return false;
    }

    /**
     * 检查标点等字符在行内的垂直位置是否有效，比如逗号、句号必须出现在行的下部。
     */
    private boolean isPositionValid(FontGlyph glyph, Rectangle rc) {
        // The ratio is the box top's position within the scanned rows: with top 0 and bottom 20, a
        // comma at y 14 gives 0.7 and passes the lower-part rule. Characters not listed always
        // pass.
        double ratio = 1.0 * (rc.y - top) / (bottom - top);
        char ch = glyph.getCharacter();
        switch (ch) {
            case ',':
            case '_':
            case '.':
            case '、':
            case '。':
            case '，':
                if (ratio > 0.6) {// 必须出现在下部
                    return true;
                }
                break;
            case '-':
            case '·':
            case '—':
            case '一':
                if (ratio > 0.3 && ratio < 0.7) { // 必须出现在中间
                    return true;
                }
                break;
            case '"':
            case '\'':
            case '`':
            case '‘':
            case '’':
            case '“':
            case '”':
                if (ratio < 0.3) { // 必须出现在上部
                    return true;
                }
                break;
            default:
                return true;
        }
        return false;
    }

    /**
     * Unions list entries from 'from' up to but not including 'to', clipped to the list size,
     * skipping nulls; returns null when no entry exists at 'from'. The union only grows while the
     * start box has positive width and height.
     */
    private Rectangle unionRects(List list, int from, int to) {
        if (list.size() > from) {
            Rectangle rc = new Rectangle((Rectangle) list.get(from));
            for (int i = from + 1; i < to && i < list.size(); i++) {
                Rectangle r1 = (Rectangle) list.get(i);
                if (r1 != null && rc.width > 0 && rc.height > 0) {
                    rc.add(r1);
                }
            }
            return rc;
        }
        return null;
    }

    /**
     * 将一串字符拼成短句。根据相邻字符的间距，填充空格。
     *
     * @return 识别出的短句
     */
    private TextPhrase buildWord() {
        // Every stroke reaching here has a glyph, because filterInvalidStrokes removed those
        // without one.
        StringBuilder sb = new StringBuilder();
        Rectangle bounds = null;
        Rectangle preRect = null;
        Map map = new HashMap();
        for (int i = 0; i < strokes.size(); i++) {
            Rectangle curRect = rectAt(i);
            if (preRect != null) {
                // Spaces are inserted by gap per character width (at least 4): previous x 10 width
                // 6 ends at 16, current x 30 width 8 gives gap 14, which is 1 space.
                int pixels = Math.max(curRect.width, 4);
                int len = curRect.x - (preRect.x + preRect.width);
                if (len >= pixels && curRect.x - preRect.x > pixels) {
                    len = (curRect.x - (preRect.x + preRect.width)) / pixels;
                    while (len > 0) {
                        sb.append(' ');
                        len--;
                    }
                }
            }
            sb.append(charAt(i));
            if (bounds == null) {
                bounds = new Rectangle(curRect);
            } else {
                bounds.add(curRect);
            }
            preRect = curRect;

            FontGlyph glyph = fontAt(i);
            // Font type and size are counted together as one key, and the most frequent pair wins;
            // ties go to whichever entry the HashMap iterates first.
            String key = glyph.getFontType() + "##" + glyph.getFontSize();
            Integer ct = (Integer) map.get(key);
            if (ct == null) {
                ct = 0;
            }
            map.put(key, ct + 1);
        }

        String type = "";
        int size = -1;
        for (Iterator iter = map.entrySet().iterator(); iter.hasNext();) {
            Map.Entry entry = (Map.Entry) iter.next();
            if ((Integer) entry.getValue() > size) {
                type = (String) entry.getKey();
                size = (Integer) entry.getValue();
            }
        }
        // The winning key is split back into its font id and size.
        String[] fields = type.split("##");

        TextPhrase word = new TextPhrase();
        word.fontType = fontTable.findById(Integer.parseInt(fields[0]));
        word.fontSize = Integer.parseInt(fields[1]);
        word.fgColor = fgColor;
        word.bgColor = threshold;
        word.lines = strokes;
        word.text = sb.toString();

        word.bounds = bounds;
        word.ocrBounds = new Rectangle(left, top, right - left, bottom - top);
        computeScore(word);
        return word;
    }

    /** 计算识别的可信度 */
    private float computeScore(TextPhrase word) {
        // Counts the scanned columns that contain any foreground pixel, minus skippedPixels, and
        // divides the summed stroke widths, capped at that count, by it: 38 colored columns and
        // strokes of total width 30 give about 0.79.
        int k = 0;
        Rectangle rc = word.ocrBounds;
        List list = word.lines;
        for (int i = rc.x; i < rc.x + rc.width; i++) {
            if (!OcrImageUtils.isColumnFreeOfColor(pixels, imageWidth, i, top, bottom, fgColor)) {
                k++;
            }
        }

        /** 含有色彩的列数，减去被跳过的宽度 */
        int totalColor = k - skippedPixels;
        /** 已识别线条的宽度总和 */
        int correct = 0;
        for (int i = 0; i < list.size(); i++) {
            TextLine line = (TextLine) list.get(i);
            correct += line.bounds.width;
        }

        if (correct > totalColor) {
            correct = totalColor;
        }

        float confidence = (float) (1.0 * correct / totalColor);
        // The colored count and the covered width are kept in the rotation and wrapWidth fields as
        // named.
        word.rotation = totalColor;
        word.wrapWidth = correct;
        word.confidence = confidence;
        return confidence;
    }

    /**
     * 检查扫描码相匹配的长度。
     *
     * @return 0：未匹配成功，1：顺序匹配成功，2：首个扫描码换为unicode码后匹配成功。
     */
    private int matchCode(final FontGlyph ch, final List candidateCodes, final int count) {
        // Compares the glyph's first count scan codes with the collected ones; a count of 0 always
        // yields 1. Glyphs with fewer codes than count never match.
        final List codes = ch.getScanCodes();
        if (codes.size() < count) { // 字符的扫描码少于待比较的数量，返回0
            return 0;
        }
        boolean ok = true;
        int len = 0;
        for (int i = 0; i < count; i++) {
            if (((Integer) codes.get(i)).intValue() != ((Integer) candidateCodes.get(i)).intValue()) {
                ok = false;
                break;
            }
            len++;
        }
        if (ok) {
            return 1;
        } else {
            // The second pass repeats the comparison with the glyph's unicode value standing in
            // for its first code, which yields 2.
            if (ch.getUnicode() != null) {
                ok = true;
                int code;
                for (int i = 0; i < count; i++) {
                    if (i == 0) { // 首个扫描码使用unicode码代替
                        code = ch.getUnicode();
                    } else {
                        code = ((Integer) codes.get(i)).intValue();
                    }
                    if (code != ((Integer) candidateCodes.get(i)).intValue()) {
                        ok = false;
                        break;
                    }
                    len++;
                }
                if (ok) {
                    return 2;
                }
            }
        }
        return 0;
    }

    private Rectangle boundsOf(List list, int left, int top) {
        return boundsOfPoints(list, left, top, list.size());
    }

    /**
     * Starting from an empty box at (0,0) makes the run origin part of the bounds; adding 1 turns
     * the largest offset into a pixel count, so points (0,0) and (2,3) give a 3 by 4 box moved to
     * the given origin.
     */
    private Rectangle boundsOfPoints(List list, int left, int top, int len) {
        Rectangle bounds = new Rectangle();
        for (int i = 0; i < len; i++) {
            Point point = (Point) list.get(i);
            bounds.add(point);
        }

        // 如果有数据，矩形的长宽则+1
        if (len > 0) {
            bounds.width += 1;
            bounds.height += 1;
        }
        bounds.x += left;
        bounds.y += top;
        return bounds;
    }

    /**
     * 检查字符串的有效性。如果字符都是符号，或可信度低于下限，那么这个字符串视为误判。
     */
    private boolean isWordValid(TextPhrase word) {
        // A phrase of only symbols, or with confidence below minConfidence, counts as a misread.
        List list = word.lines;
        int signCount = 0;
        for (int i = 0; i < list.size(); i++) {
            TextLine line = (TextLine) list.get(i);
            if (OcrImageUtils.isSymbol(line.ch)) {
                signCount++;
            }
        }
        if (signCount == list.size()) {
            return false;
        }
        if (word.confidence < minConfidence) {
            return false;
        }
        return true;
    }

    /** 识别可信度的下限 */
    @Override
    public double getScale() {
        return minConfidence;
    }

    /**
     * 设置识别可信度的下限，可信度低于此值的短句被忽略。
     *
     * @param scale 可信度下限
     */
    @Override
    public void setScale(final double scale) {
        minConfidence = scale;
    }

    /** 保存识别辅助图像 */
    private BufferedImage saveDebugImage(int x, int y, int w, int h) {
        // Copies the source pixels into an RGB image, so pixels must hold at least width times
        // height values, then overlays the given rectangle in translucent red.
        BufferedImage image = new BufferedImage(imageWidth, imageHeight, BufferedImage.TYPE_INT_RGB);
        DataBuffer buffer = image.getRaster().getDataBuffer();
        System.arraycopy(pixels, 0, ((DataBufferInt) buffer).getData(), 0, imageWidth * imageHeight);

        Color fillColor = new Color(255, 0, 0, 64);
        Color borderColor = new Color(255, 0, 0, 128);

        Graphics2D g2d = image.createGraphics();
        g2d.setColor(fillColor);
        g2d.fillRect(x, y, w, h);
        g2d.setColor(borderColor);
        g2d.drawRect(x, y, w, h);
        g2d.dispose();

        // The PNG is named with the current millisecond time; a write failure is printed and the
        // image is still returned.
        try {
            String path = "/tmp/char-ocr-" + System.currentTimeMillis() + ".png";
            ImageIO.write(image, "png", new File(path));
            LOG.info("save debug image: " + path);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return image;
    }

}
