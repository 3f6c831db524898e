/*
 * Finds boxes of foreground pixels inside a rectangular area of a packed RGB pixel buffer and
 * keeps them as cells for an OCR detector. detectRegions stores the caller's buffer and the area's
 * geometry in fields, then extractColorRuns rewrites the area in place to black and white,
 * painting each horizontal color band's own color white and everything else black, and erasing
 * very long black lines. collectBoxes then labels 8-connected runs of non-white pixels and returns
 * one bounding box per label, and mergeNearby joins boxes lying within a few pixels of each other.
 * filterRegions can later join boxes across wider horizontal gaps, order them line by line and
 * rebuild the cell list that getCells exposes. The other helpers share the same fields and work
 * either on Rectangle lists or on Cell bounds and per-color pixel counts.
 */
package com.zentario.desktop.core.ocr.detect;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.imageio.ImageIO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.zentario.desktop.ocr.OcrDetector;
import com.zentario.desktop.ocr.OcrImageUtils;
import com.zentario.desktop.quantize.IndexedPalette;

/**
 * Per-call state lives in fields, so one detection's buffer, geometry and cells stay live until
 * the next call. detectRegions is synchronized, so two calls to it on one instance cannot
 * interleave on these fields; the other public methods carry no such lock.
 */
public class ColorRegionDetector implements OcrDetector {

    private static final Logger logger = LoggerFactory.getLogger(ColorRegionDetector.class);

    /**
     * Pixel distance that mergeNearby uses both as its farthest edge search and as the slack
     * allowed on a union's height or width. filterRegions uses it only as slack, with its own
     * search distance of 30.
     */
    private final int padding = 4;

    /**
     * Cells from the last detection. detectRegions clears this list at its start, filterRegions
     * replaces it with a new list, and getCells hands out this same object rather than a copy.
     */
    private List<Cell> regions = new ArrayList<Cell>();

    /**
     * The caller's array itself, not a copy. detectRegions and extractColorRuns write into it, so
     * after a call the caller sees the area turned black and white. It is indexed as row *
     * imageWidth + column over the whole image.
     */
    private int[] pixels;
    private int imageWidth;
    private int imageHeight;
    /**
     * Top-left corner of the area being processed, in whole-image coordinates. Together with
     * regionWidth and regionHeight it bounds the scans of detectRegions, collectBoxes and
     * extractColorRuns.
     */
    private int originX;
    private int originY;
    private int regionWidth;
    private int regionHeight;

    /**
     * These three flags are reached only through the interface accessors at the end of the class:
     * isInverted maps to horizontalSplit, isDenoised to verticalSplit and isDebug to merged.
     */
    private boolean horizontalSplit = true;
    private boolean verticalSplit = true;
    private boolean merged;

    /**
     * Component labels for the area, region-local and row-major (regionWidth per row), filled by
     * collectBoxes through labelComponents. 0xFFFFFF marks pixels that belong to no run.
     */
    private int[] labels;
    
    /**
     * Counter appended to each dump file name by ImageDumper. It is incremented before use, so the
     * first file gets the suffix 0001.
     */
    private int dumpCount = 0;

    /**
     * Returns merged foreground boxes in whole-image coordinates for the area at originX, originY
     * of size width by height, or null when width is 64 or less. The area's pixels in the caller's
     * array are rewritten in place, and regions is refilled with one Cell per returned box. The
     * area must lie inside the image, because every index is computed as row * imageWidth + column
     * with no clamping.
     */
    @Override
    public synchronized List<Rectangle> detectRegions(int[] pixels, int imageWidth, int imageHeight, int originX, int originY, int width, int height) {
        // Cleared first, so cells from an earlier call never mix with this one.
        regions.clear();

        this.pixels = pixels;
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
        this.originX = originX;
        this.originY = originY;
        this.regionWidth = width;
        this.regionHeight = height;
        
        int[] newPx = new int[pixels.length];
        
        // The null return comes before any pixel is touched, so an area this narrow leaves the
        // buffer unchanged. Height is not checked.
        if(width <= 64){
            return null;
        }
        
        //不能删除，用于标识处理区域
        for(int y=0; y<height; y++){
            for(int x=0; x<width; x++){
                // Dropping the top byte leaves plain 24-bit colors. Several later comparisons
                // against 0xFFFFFF and 0 skip the mask, and this step makes them see the same
                // values a masked read would. Pixels outside the area keep their top byte.
                this.pixels[(originY + y) * imageWidth + originX + x] = this.pixels[(originY + y) * imageWidth + originX + x] & 0xFFFFFF;
            }
        }
        
        // Turns the area into black and white in place. collectBoxes reads that result, so this
        // call must come first.
        this.extractColorRuns();
        
        // One box per connected group of non-white pixels, already shifted to whole-image
        // coordinates. Their order follows HashMap iteration, not position.
        List<Rectangle> joinedBoxes = this.collectBoxes();
        List<Rectangle> formerBoxes = new ArrayList<Rectangle>();
        
        List<Rectangle> filteredBoxes = joinedBoxes;

        // mergeNearby edits joinedBoxes in place: merged slots become null and surviving
        // rectangles take union bounds. So if the fallback below is taken, it returns that edited
        // list and not the raw boxes.
        List<Rectangle> boxes = mergeNearby(joinedBoxes);
        //没有合并到结果，则返回未合并结果
        if(boxes.size() == 0){
            boxes = joinedBoxes;
        }
        // Cell stores box bounds in its own field layout: right holds the left x, cellWidth the
        // exclusive right edge, bottom the top y and cellHeight the exclusive bottom edge. Every
        // Cell built in this class follows that layout.
        Iterator<Rectangle> bi = boxes.iterator();
        IndexedPalette palette = new IndexedPalette(1, 2);
        while(bi.hasNext()){
            Rectangle box = bi.next();
            Cell cell = new Cell();
            cell.right = box.x;
            cell.cellWidth = box.x + box.width;
            cell.bottom = box.y;
            cell.cellHeight = box.y + box.height;
            // left and top take black and white, the two colors extractColorRuns leaves in the
            // area. hasTwoColors fills these same fields from color counts for cells built
            // elsewhere.
            cell.left = 0;
            cell.top = 0xFFFFFF;
            this.regions.add(cell);
        }
       
        return boxes;
    }
    
    /**
     * Writes the whole current buffer as a PNG to a fixed directory, naming the file after the
     * running thread plus the counter. As a Runnable it reads the shared fields when it runs, not
     * when it is created, so it captures whatever state the detector holds at that moment. Write
     * failures are logged, not rethrown.
     */
    public class ImageDumper implements Runnable{

        @Override
        public void run() {
            try {
                // TYPE_INT_RGB matches the packed ints, so drawPixels takes its raster path and
                // the top byte of each int is ignored.
                BufferedImage image = new BufferedImage(imageWidth, imageHeight, BufferedImage.TYPE_INT_RGB);
                drawPixels(image, 0, 0, imageWidth, imageHeight, pixels);
                ImageIO.write(image, "png", new File("/home/demo/imagestream/"+Thread.currentThread().getName()+String.format("%04d.png",++dumpCount)));
            } catch (IOException ex) {
                logger.error("存储图片流错误");
            }
        }
        
    }
    
     /**
      * Copies a packed-int pixel array into a region of an image. For int-packed RGB or ARGB
      * images the ints go straight into the raster through setDataElements, with no color
      * conversion. Any other image type goes through setRGB, which converts from default ARGB and
      * uses pixelWidth as the scan size, so the array is read row by row.
      */
     public void drawPixels(BufferedImage image, int fromX, int fromY, int pixelWidth, int pixelHeight, int[] pixels) {
      int imageType = image.getType();
      if (imageType != BufferedImage.TYPE_INT_ARGB
        && imageType != BufferedImage.TYPE_INT_RGB) {
       image.setRGB(fromX, fromY, pixelWidth, pixelHeight, pixels, 0, pixelWidth);
      } else {
       image.getRaster().setDataElements(fromX, fromY, pixelWidth, pixelHeight, pixels);
      }
     }
    
     /**
      * Mutable bounding box of one component label while collectBoxes scans. Its color field holds
      * the label number, not a pixel color.
      */
     class ColorSpan{
         
         ColorSpan(int top,int bottom,int left,int right,int color){
             this.top = top;
             this.bottom = bottom;
             this.left = left;
             this.right = right;
             this.color = color;
         }
         
         int top;
         int bottom;
         int left;
         int right;
         
         int color;
     }
     
     /**
      * Labels the area's non-white pixels into 8-connected components and returns each component's
      * bounding box in whole-image coordinates. It copies the area into a region-local array
      * first, because labelComponents indexes its input as width by height starting at 0.
      */
     private List<Rectangle> collectBoxes(){
         
         // Every entry starts as 0xFFFFFF. labelComponents overwrites only pixels that belong to a
         // run, so background entries keep this value and are skipped below, while real labels
         // start at 1.
         this.labels = new int[this.regionWidth * this.regionHeight];
         HashMap<Integer,ColorSpan> spans = new HashMap<Integer,ColorSpan>();
         
         for(int i=0;i<regionWidth * regionHeight;i++){
             this.labels[i] = 0xFFFFFF;
         }
         
        int[] rawPixels = new int[this.regionWidth * this.regionHeight];
        
        // Copies the area row by row, so rawPixels[m] ends up at (i - originY) * regionWidth + (j
        // - originX).
        int m = 0;
        for(int i=this.originY; i<this.originY + this.regionHeight; i++){
            for(int j=this.originX; j<this.originX + this.regionWidth; j++){
               rawPixels[m++] = this.pixels[i * this.imageWidth + j]; 
            }
        }
    
        labelComponents(rawPixels, labels, regionWidth, regionHeight);

        // bounding box of every label
        for (int i = 0; i < regionHeight; i++) {
            // Rows are visited top-down, so a label's first pixel fixes its top, and only left,
            // right and bottom need widening afterwards. Example: pixels of label 3 at (row 2, col
            // 5), (2, 7) and (4, 4) give left 4, right 7, top 2 and bottom 4, which becomes
            // Rectangle(4, 2, 4, 3) before the origin shift.
            for (int j = 0; j < regionWidth; j++) {
                if (labels[i*regionWidth + j] != 0xFFFFFF) {
                    if (spans.containsKey(labels[i * regionWidth + j])) {
                        ColorSpan span = spans.get(labels[i * regionWidth + j]);
                        if (j < span.left) {
                            span.left = j;
                        } else if (j > span.right) {
                            span.right = j;
                        }
                        
                        if(i > span.bottom){
                            span.bottom = i;
                        }
                    } else {
                        spans.put(labels[i * regionWidth + j], new ColorSpan(i,i,j,j, (labels[i * regionWidth + j])));
                    }
                }
            }
        }

        Iterator<Map.Entry<Integer, ColorSpan>> itor = spans.entrySet().iterator();
        ArrayList<Rectangle> ps = new ArrayList<Rectangle>();
        while(itor.hasNext()){
            ColorSpan span = itor.next().getValue();
            ps.add(new Rectangle(span.left, span.top, span.right-span.left+1, span.bottom-span.top+1));
        }
        
        // Adding the origin moves the region-local boxes into whole-image coordinates, the same
        // frame the pixel indexes and the mergeNearby bucket keys use.
        for(Rectangle r : ps){
            r.x += this.originX;
            r.y += this.originY;
        }
        return ps;
    }
     
     /**
      * Labels components with runs. Pass one lists horizontal runs of non-white pixels per row.
      * Pass two floods through those runs with an explicit stack, treating runs in adjacent rows
      * as connected when they overlap or touch diagonally. It writes each run pixel's label into
      * labels (width by height, row-major), leaves all other entries as they were, and returns the
      * number of components.
      */
     private int labelComponents(int[] pixels,int[] labels,int width,int height){

    // The image is padded by one white pixel on every side, so rows r-1 and r+1 and a white column
    // before and after every run always exist. Run coordinates below are in this padded space.
    int W = width + 2;
    int H = height + 2;
    
    int[] imageData = new int[W*H];
    
    for(int i=0;i<imageData.length;i++){
        imageData[i] = 0xFFFFFF;
    }

   
    int[] runCounts = new int[H];

        int r,c;
        int id, x, y;
        int numRuns, prevStart, prevEnd;
        int startCol;
        int endCol;
        int currentRow;
        int label;

        // copy the image into the buffer, leaving a white one pixel border
        for (y = 0; y < height; y++) {
            int src = y * width;
            int dst = (y + 1) * W + 1;
            for (x = 0; x < width; x++) {
                imageData[dst++] = pixels[src++];
            }
        }
        
        //计算每一行的连续次数（非白色色即所需要获取的色）
        for (r = 1; r < H - 1; r++) {
            // Counts a run wherever a non-white pixel follows a white one, and the white padding
            // column gives every run such a start. Example: a padded row of white, red, red,
            // white, black, white counts 2 runs.
            for (c = 0; c < W - 1; c++) {
                if (imageData[r*W + c + 1] != 0xFFFFFF && imageData[r*W + c] == 0xFFFFFF) {
                    ++runCounts[r];
                }
            }
        }

        // Each run takes four ints: padded row, first column, last column and label slot. Rows
        // with no runs keep null, which is never read because every loop is bounded by runCounts.
        // Rows 0 and H-1 always have no runs.
        int[][] runs = new int[H][];
        for (r = 0; r < H; r++) {
            int size = runCounts[r]<<2;
            if (size > 0) {
                runs[r] = new int[size];
            }
            else {
                runs[r] = null;
            }
        }

        for (r = 1; r < H - 1; r++) {
            numRuns = 0;
            for (c = 0; c < W - 1; c++) {
                if (imageData[r*W + c] != 0xFFFFFF) {
                    // The inner loop moves c to the first white pixel after the run, so endCol is
                    // c - 1, and the outer c++ then skips that white pixel. Because of the padding
                    // the last column is white, so a run never reaches W.
                    for (startCol = c, c++; c < W && imageData[r*W + c] != 0xFFFFFF; c++) {
                        ;
                    }

                    endCol = c-1;
                    // set the run structure
                    runs[r][(numRuns<<2)] = r;
                    runs[r][(numRuns<<2)+1] = startCol;
                    runs[r][(numRuns<<2)+2] = endCol;
                    // Label slot 0 means not yet visited, -1 means pushed on the stack, and any
                    // positive value is the final label.
                    runs[r][(numRuns<<2)+3] = 0;
                    numRuns++;
                }
            }
        }

        // An explicit stack replaces recursion, so the size of a component is not limited by call
        // depth.
        Stack stack = new Stack();
        StackEntry se;

        label = 1;
        for (r = 1; r < H - 1; r++) {
            for (id = 0; id < runCounts[r]; id++) {
                // Each run still unvisited at this point starts a new component under the current
                // label.
                if (runs[r][(id<<2)+3] == 0) {
                    runs[r][(id<<2)+3] = -1;
                    stack.push(new StackEntry(r,id<<2));
                    while (true) {
                        se = (StackEntry)(stack.peek());
                        currentRow = runs[se.row][se.offset];
                        startCol = runs[se.row][se.offset+1];
                        endCol = runs[se.row][se.offset+2];
                        // search neighbours
                        prevStart = startCol-1;
                        prevEnd = endCol+1;
                        numRuns = 0;
                        for (x = 0; x < runCounts[currentRow - 1]; x++) {
                            if ((runs[currentRow - 1][(x<<2)+1] <= prevEnd) && (runs[currentRow - 1][(x<<2)+2] >= prevStart) && (runs[currentRow - 1][(x<<2)+3] == 0)) {
                                runs[currentRow - 1][(x<<2)+3] = -1;
                                stack.push(new StackEntry(currentRow - 1,x<<2));
                                numRuns++;
                            }
                        }

                        for (x = 0; x < runCounts[currentRow + 1]; x++) {
                            if ((runs[currentRow + 1][(x<<2)+1] <= prevEnd) && (runs[currentRow + 1][(x<<2)+2] >= prevStart) && (runs[currentRow + 1][(x<<2)+3] == 0)) {
                                runs[currentRow + 1][(x<<2)+3] = -1;
                                stack.push(new StackEntry(currentRow + 1,x<<2));
                                numRuns++;
                            }
                        }
                        // A run gets its label only when it has no unvisited neighbours left, and
                        // is then popped, after which the search resumes from the new top. When
                        // the stack empties the component is complete and label moves on to the
                        // next number.
                        if (numRuns == 0) {
                            // no neighbours
                            if (stack.empty()) {
                                label++;
                                break;
                            }
                            else {
                                se = (StackEntry)(stack.peek());
                                runs[se.row][se.offset+3] = label;
                                stack.pop();
                                if (stack.empty()) {
                                    label++;
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }

        // write the labels back
        for (r = 1; r <= height; r++) {
            // Padded row r and column x map back to labels[(r-1)*width + (x-1)]. Rows 1..height
            // are the real image rows.
            for (id = 0; id < runCounts[r]; id++) {
                for (x = runs[r][(id<<2)+1]; x <= runs[r][(id<<2)+2]; x++) {
                    labels[(r-1)*width + (x-1)] = runs[r][(id<<2)+3];
                }
            }
        }

        // label was advanced once past the last component, so this is the component count.
        // collectBoxes does not use it.
        return label - 1;
    }
        /**
         * Points at one run: its padded row, and the offset of its four ints in runs[row].
         */
        private class StackEntry {
            public int row;
            public int offset;

            public StackEntry(int row,int offset) {
                this.row = row;
                this.offset = offset;
            }
        }
     
     private class Block{
         int top;
         int bottom;
         int left;
         int right;
         int color;
         
         Block(int top,int bottom,int left,int right,int color){
             this.top = top;
             this.bottom = bottom;
             this.left = left;
             this.right = right;
             this.color = color;
         }
    }
     
     /**
      * One horizontal run of a single color found by extractColorRuns. start and end are inclusive
      * whole-image columns, and row is the image row.
      */
     private class ColorRun{
         int start;
         int end;
         int color;
         int row;
         
         ColorRun(int start,int end,int color,int row){
             this.start = start;
             this.end = end;
             this.color = color;
             this.row = row;
         }
    }
     
     
     private class Pair{
         int first;
         int second;
         
         Pair(int first,int second){
             this.first = first;
             this.second = second;
         }
         
    }
     
    /**
     * A Point with an extra int that subdivide and mergeEdges use as a width. Equality and hashing
     * come from Point and compare only x and y, so rs.indexOf(new KindPoint(x, y)) finds a point
     * whatever its kind.
     */
    private class KindPoint extends Point{

        public int kind;
        
        public KindPoint(int x, int y) {
            super(x, y);
        }
        
        public KindPoint(int x,int y,int kind){
            super(x,y);
            this.kind = kind;
        }
    }
    
    /**
     * A Rectangle carrying a color and a tag. equals is Rectangle's and compares bounds only, so
     * ps.indexOf(r) and ps.remove(r) in extractColorRuns match the first rectangle with the same
     * bounds, whatever its color.
     */
    private class RectangleInfo extends Rectangle{

        public RectangleInfo(int x, int y, int width, int height) {
            super(x, y, width, height);
        }
        
        public RectangleInfo(int x, int y, int width, int height,int color) {
            super(x, y, width, height);
            this.color = color;
        }

        public int color;
        public int tag;
    }
    
    
    /**
     * Joins boxes that sit within padding pixels of each other, in two passes, and returns the
     * survivors with duplicate bounds removed. Four maps index every box by its top row, bottom
     * row, left column and right column, so the neighbours at a given distance are found with one
     * lookup, and mergeInto keeps these maps in step with every merge. A merged box's slot in
     * source is set to null instead of removed, so the indexes of boxes not yet visited stay
     * valid.
     */
    private List<Rectangle> mergeNearby(List<Rectangle> source){
        Iterator<Rectangle> ri = source.iterator();
        Map<Integer,List<Rectangle>> xToLefts = new HashMap<Integer,List<Rectangle>>();
        Map<Integer,List<Rectangle>> xTorights = new HashMap<Integer,List<Rectangle>>();
        Map<Integer,List<Rectangle>> yTotops = new HashMap<Integer,List<Rectangle>>();
        Map<Integer,List<Rectangle>> yTobottoms = new HashMap<Integer,List<Rectangle>>();
        while(ri.hasNext()){
            Rectangle r = ri.next();
            // Keys are inclusive edges: a box at x 10 with width 5 is filed under left 10 and
            // right 14.
            Integer top = (int)r.getY();
            Integer bottom = (int)r.getY()+(int)r.getHeight()-1;
            Integer left = (int)r.getX();
            Integer right = (int)r.getX()+(int)r.getWidth()-1;
            
            addToBucket(yTotops,top,r);
            addToBucket(yTobottoms,bottom,r);
            addToBucket(xToLefts, left, r);
            addToBucket(xTorights,right,r);
        }
        
        /*
         * 合并左侧
         * */
        for(int i=0;i<source.size();i++){
            Rectangle r = source.get(i);
            Integer left = (int)r.getX(); 
            int moveCursor = 1;
            outer_left:
            while(true){
                if(moveCursor <= this.padding){
                    // hitLeftEdge steps 1 to padding columns left of the box: distance 1 means the
                    // boxes touch, and distance 4 leaves three empty columns. When a step lands on
                    // column 0 the left search ends there and control drops to the right search.
                    Integer hitLeftEdge = left-moveCursor;
                    if(hitLeftEdge != 0){
                        if(xTorights.containsKey(hitLeftEdge)){
                            List<Rectangle> fallRights = xTorights.get(hitLeftEdge);
                            for(int j=0;j<fallRights.size();j++){
                                Rectangle fr = fallRights.get(j);
                                Rectangle union = fr.union(r);

                                // Side-by-side boxes merge only when their union is no taller than
                                // their summed heights plus padding, which allows a vertical gap
                                // of at most 4 rows. Example: two boxes of height 10 at y 10 and y
                                // 24 give a union of height 24 and merge; at y 25 the union is 25
                                // tall and they do not.
                                if(union.getHeight() <= fr.getHeight()+r.getHeight()+this.padding){
                                    mergeInto(r, fr, union, yTotops, yTobottoms, xToLefts, xTorights);
                                    source.remove(i);
                                    source.add(i,null);
                                    break outer_left;
                                }
                            }
                        }
                        moveCursor++;
                        continue;
                    }
                }
                Integer rightEdge = (int)r.getX()+(int)r.getWidth()-1;
                // Reached only when the left search found nothing. The labelled block lets a merge
                // on any of the three remaining sides skip the sides after it.
                right_truck:
                {
                    for(int moveRightCursor = 1; moveRightCursor <= this.padding; moveRightCursor++){
                        Integer hitRightEdge = rightEdge+moveRightCursor;
                        if(xToLefts.containsKey(hitRightEdge)){
                            List<Rectangle> fallLefts = xToLefts.get(hitRightEdge);
                            for(int j=0;j<fallLefts.size();j++){
                                Rectangle fl = fallLefts.get(j);
                                Rectangle union = fl.union(r);

                                if(union.getHeight() <= fl.getHeight()+r.getHeight()+this.padding){
                                    mergeInto(r, fl, union, yTotops, yTobottoms, xToLefts, xTorights);
                                    source.remove(i);
                                    source.add(i,null);
                                    break right_truck;
                                }
                            }
                        }
                    }

                    // Looks for a box whose bottom edge lies 1 to padding rows above this box's
                    // top. Stacked boxes merge only when their union is no wider than their summed
                    // widths plus padding.
                    Integer topEdge = (int)r.getY();
                    for(int topCursor = 1; topCursor <= this.padding; topCursor++){
                        Integer hitTopEdge = topEdge-topCursor;
                        if(yTobottoms.containsKey(hitTopEdge)){
                            List<Rectangle> fallBottoms = yTobottoms.get(hitTopEdge);
                            for(int j=0;j<fallBottoms.size();j++){
                                Rectangle fb = fallBottoms.get(j);
                                Rectangle union = fb.union(r);
                                if(union.getWidth() <= fb.getWidth()+r.getWidth()+this.padding){
                                    mergeInto(r, fb, union, yTotops, yTobottoms, xToLefts, xTorights);
                                    source.remove(i);
                                    source.add(i, null);
                                    break right_truck;
                                }
                            }
                        }
                    }

                    // Mirror of the top search: looks for a box whose top lies 1 to padding rows
                    // below this box's bottom.
                    Integer botEdge = (int) r.getY()+(int) r.getHeight() - 1;
                    for (int j = 1; j <= this.padding; j++) {
                        Integer bottomEdge = botEdge + j;
                        if (yTotops.containsKey(bottomEdge)) {
                            List<Rectangle> fallTops = yTotops.get(bottomEdge);
                            for (int k = 0; k < fallTops.size(); k++) {
                                Rectangle ft = fallTops.get(k);
                                Rectangle union = ft.union(r);
                                if (union.getWidth() <= ft.getWidth() + r.getWidth() + this.padding) {
                                    mergeInto(r, ft, union, yTotops, yTobottoms, xToLefts, xTorights);
                                    source.remove(i);
                                    source.add(i, null);
                                    break right_truck;
                                }
                            }
                        }
                    }
                }
                // Ends the while once the remaining sides have been tried; only the left search
                // loops through continue.
                break;
            }
        }

        // Drops the null slots left by pass one.
        List<Rectangle> source_result = new ArrayList<Rectangle>();
        int k=0;
        while (k<source.size()) {
            Rectangle s = source.get(k);
            if(s != null){
                source_result.add(s);
            }
            k++;
        }

        // Pass two catches boxes that overlap vertically instead of meeting at an edge. For every
        // row inside this box it looks at boxes whose top, and then boxes whose bottom, lies on
        // that row, and merges when both the union's width and its height stay within the summed
        // sizes plus padding.
        for(int m=0;m<source_result.size();m++){
            Rectangle ks =  source_result.get(m);
            Integer top = ((int) ks.getY());

            Integer bottom = (int) ks.getY()+(int) ks.getHeight() - 1;
            int h = top;

            bottom_hit:
            {
                while (h <= bottom) {
                    if (yTotops.containsKey(h)) {
                        List<Rectangle> fallTops = yTotops.get(h);
                        for (int g = 0; g < fallTops.size(); g++) {
                            Rectangle ft = fallTops.get(g);
                            // Skips any box with the same bounds as ks, the box itself included,
                            // since Rectangle.equals compares bounds.
                            if(ft.equals(ks)){
                                continue;
                            }
                            Rectangle union = ft.union(ks);
                            if (union.getWidth() <= ft.getWidth() + ks.getWidth() + this.padding && union.getHeight() <= ft.getHeight() + ks.getHeight() + this.padding) {
                                mergeInto(ks, ft, union, yTotops, yTobottoms, xToLefts, xTorights);
                                source_result.remove(m);
                                source_result.add(m,null);
                                break bottom_hit;
                            }
                        }
                    }
                    h++;
                }

                for (h = top; h <= bottom; h++) {
                    if (yTobottoms.containsKey(h)) {
                        List<Rectangle> fallBottoms = yTobottoms.get(h);
                        for (int g = 0; g < fallBottoms.size(); g++) {
                            Rectangle fb = fallBottoms.get(g);
                            if(fb.equals(ks)){
                                continue;
                            }
                            Rectangle union = fb.union(ks);
                            if (union.getWidth() <= fb.getWidth() + ks.getWidth() + this.padding
                                    && union.getHeight() <= fb.getHeight() + ks.getHeight() + this.padding) {
                                mergeInto(ks, fb, union, yTotops, yTobottoms, xToLefts, xTorights);
                                source_result.remove(m);
                                source_result.add(m,null);
                                break bottom_hit;
                            }
                        }
                    }
                }
            }
        }
        // Merged partners end up with identical bounds, and the HashSet keeps one of each because
        // Rectangle hashes and compares by bounds. All merges are finished before the set is
        // filled, so no rectangle changes while it is in the set. The returned order is the set's
        // iteration order.
        Set<Rectangle> set = new HashSet<Rectangle>();
        for(int i=0;i<source_result.size();i++){
            Rectangle r = source_result.get(i);
            if(r != null){
                set.add(r);
            }
        }
        
        List<Rectangle> rlist = new ArrayList<Rectangle>();
        Iterator<Rectangle> i = set.iterator();
        while(i.hasNext()){
            Rectangle r = i.next();
            rlist.add(r);
        }
        return rlist;
        
    }
    
    /**
     * Replaces two boxes with their union. Both are first removed from all four maps under their
     * current edges, which must happen before their fields change, since the keys come from those
     * fields. Then both take the union's bounds and only other is filed again. Each map lookup
     * finds a list, because every union edge equals an edge of one of the two inputs and emptied
     * lists are never removed from the maps. List.remove matches by bounds, so it removes the
     * first box with equal bounds from each list.
     */
    private void mergeInto(Rectangle that,Rectangle other,Rectangle union,Map<Integer,List<Rectangle>> yTotops,Map<Integer,List<Rectangle>> yTobottoms,Map<Integer,List<Rectangle>> xToLefts,Map<Integer,List<Rectangle>> xTorights){
        yTotops.get((int)that.getY()).remove(that);
        yTotops.get((int)other.getY()).remove(other);
        yTobottoms.get((int)that.getY()+(int)that.getHeight()-1).remove(that);
        yTobottoms.get((int)other.getY()+(int)other.getHeight()-1).remove(other);
        xToLefts.get((int)that.getX()).remove(that);
        xToLefts.get((int)other.getX()).remove(other);
        xTorights.get((int)that.getX()+(int)that.getWidth()-1).remove(that);
        xTorights.get((int)other.getX()+(int)other.getWidth()-1).remove(other);
        
        
        // that receives the union as well, although it is no longer filed in any map.
        that.x = union.x;
        that.y = union.y;
        that.height = union.height;
        that.width = union.width;
        
        other.x = union.x;
        other.y = union.y;
        other.height = union.height;
        other.width = union.width;
        
        yTotops.get((int)union.getY()).add(other);
        yTobottoms.get((int)union.getY()+(int)union.getHeight()-1).add(other);
        xToLefts.get((int)union.getX()).add(other);
        xTorights.get((int)union.getX()+(int)union.getWidth()-1).add(other);
        
    }
    
    /**
     * Appends r to the list under key, creating the list on first use, so the same box appears
     * once in each map.
     */
    private void addToBucket(Map<Integer,List<Rectangle>> bucket,Integer key,Rectangle r){
        if(bucket.containsKey(key)){
            List<Rectangle> rs = bucket.get(key);
            rs.add(r);
        }else{
            List<Rectangle> rs = new ArrayList<Rectangle>();
            rs.add(r);
            bucket.put(key, rs);
        }
    }
    
    

     /**
      * Groups boxes into line-shaped boxes in four stages. First stacked boxes that overlap
      * horizontally, then horizontal neighbours up to 15 columns apart, then boxes whose union
      * overlaps in columns and stays under 19 rows, and last, chains of boxes up to 20 rows tall
      * whose tops fall within 8 rows of each other. Boxes absorbed by a group are recorded in
      * arrBoxes and skipped when their own turn comes, and only chains taller than one row are
      * returned.
      */
     private List<Rectangle> groupRectangles(List<Rectangle> source){

        Set<Rectangle> arrBoxes = new HashSet<Rectangle>();
        List<Rectangle> lstBoxes = new ArrayList<Rectangle>();
        List<Rectangle> lstMerged = new ArrayList<Rectangle>();
        List<Rectangle> arrGrounped = new ArrayList<Rectangle>();

        // Stage one: a box absorbs any later box whose right edge lies within its column range, or
        // whose column range contains its own right edge. It does not when the two are more than 5
        // rows apart vertically or the union would exceed 18 rows. m is tried as the union and
        // reset to r when rejected.
        for (int i = 0; i < source.size(); i++) {
            Rectangle m = source.get(i);
            Rectangle r = m;
            if(!arrBoxes.contains(m)){
                if(i < source.size()-1){
                    for(int j=i+1;j<source.size();j++){
                        Rectangle sz = source.get(j);
                        boolean byLeft = sz.x+sz.width-1 >= r.x && sz.x+sz.width-1 <= r.x+r.width-1;
                        boolean byRight = r.x+r.width-1 >= sz.x && r.x+r.width-1 <= sz.x+sz.width-1;
                        if(byLeft || byRight){
                            m = m.union(sz);
                            // Example: r covering rows 10..19 and a box starting at row 26 are 7
                            // rows apart and stay separate. A one-row box starting at row 24 is 5
                            // apart and merges, since the union is 15 rows tall.
                            if (r.y + r.height - 1 < sz.y && sz.y - (r.y + r.height - 1) > 5) {
                                m = r;
                            }
                            else if (sz.y + sz.height - 1 < r.y && r.y - (sz.y + sz.height - 1) > 5) {
                                m = r;
                            }
                            else if (m.height > 18) {
                                m = r;
                            }
                            else {
                                r = m;
                                arrBoxes.add(sz);
                            }
                        }
                    }
                }
                lstMerged.add(r); 
            }
            
        }
        // Stage two: boxes whose facing edges are less than h_distance (15) columns apart, or
        // overlap by no more than that, merge unless the union grows more than 7 rows taller than
        // r or more than 6 rows taller than the other box.
        int h_distance = 15;
        arrBoxes.clear();
        for (int i = 0; i < lstMerged.size(); i++) {
              Rectangle m = lstMerged.get(i);
              Rectangle r = m;
              if (arrBoxes.contains(m)) {
                continue;
              }
              if (i < lstMerged.size() - 1)
              {
                for(int j=i+1;j<lstMerged.size();j++){
                    Rectangle ls = lstMerged.get(j);
                    boolean byLeft = (ls.x - (r.x + r.width - 1) >= -h_distance && (ls.x - (r.x + r.width)) < h_distance);
                    boolean byRight = (r.x - (ls.x + ls.width - 1) >= -h_distance && r.x - (ls.x + ls.width - 1) < h_distance);
                    if (byLeft || byRight)
                    {
                        m = m.union(ls);
                        if (m.height - r.height > 7 || m.height - ls.height > 6)
                        {
                            m = r;
                            continue;
                        }

                      r = m;
                      arrBoxes.add(ls);
                    }
                }
              }
              lstBoxes.add(r);
          }

          // Stage three joins boxes whose union is under 19 rows and narrower than their summed
          // widths, which holds only when their column ranges overlap. Each result is also merged
          // with earlier groups in arrGrounped that pass the same test, and those groups are
          // removed from the highest index down so lower indexes stay valid. The last box skips
          // the test and is added as it is.
          ArrayList<Integer> arrUseless = new ArrayList<Integer>();
          arrBoxes.clear();
          for (int i = 0; i < lstBoxes.size(); i++)
          {
              Rectangle m = lstBoxes.get(i);
              Rectangle r = m;
              if (arrBoxes.contains(m))
              {
                  continue;
              }

            if (i < lstBoxes.size() - 1)
            {
                for(int j=i+1;j<lstBoxes.size();j++){
                    Rectangle ls = lstBoxes.get(j);

                    Rectangle u = r.union(ls);
                    if (u.height < 19 && u.width < ls.width + r.width)
                    {
                      r = u;
                      arrBoxes.add(ls);
                    }
                }

                for (int j = 0; j < arrGrounped.size(); j++) {
                        Rectangle ls = arrGrounped.get(j);

                        Rectangle u = r.union(ls);
                        if (u.height < 19 && u.width < ls.width + r.width)
                        {
                          r = u;
                          arrUseless.add(Integer.valueOf(j));
                        }
                      }

                      for (int l = arrUseless.size() - 1; l >= 0; l--) {
                        arrGrounped.remove(arrUseless.get(l).intValue()); }
                      arrGrounped.add(r);
                      arrUseless.clear();
                    }  
            else {
                    arrGrounped.add(r);
                  }
           }
          // group the small boxes by their top row
          TreeMap tm = new TreeMap();
          for (int i = 0; i < arrGrounped.size(); i++)
          {
              Rectangle m = arrGrounped.get(i);
              // Only boxes at most 20 rows tall enter the map, and the TreeMap visits their tops
              // in ascending order.
              if (m.height <= 20)
              {
                  if (!tm.containsKey(Integer.valueOf(m.y)))
                  {
                      ArrayList list = new ArrayList();
                      list.add(m);
                      tm.put(Integer.valueOf(m.y), list);
                  }
                  else
                  {
                      ArrayList list = (ArrayList)tm.get(Integer.valueOf(m.y));
                      list.add(m);
                  }
              }
          }

          Iterator it = tm.entrySet().iterator();
          ArrayList temp = new ArrayList();
          ArrayList ltemp = new ArrayList();
          ArrayList sz = new ArrayList();
          Rectangle ps;
          while (it.hasNext())
          {
              Map.Entry entry = (Map.Entry)it.next();
              int js = ((Integer)entry.getKey()).intValue();

              // Collects every box whose top lies in js..js+7. Boxes already consumed by a kept
              // chain have been removed from their lists and are not collected again.
              for (int j = js; j < js + 8; j++)
              {
                  if ((tm.containsKey(Integer.valueOf(j))) && (((ArrayList)tm.get(Integer.valueOf(j))).size() != 0))
                  {
                      temp.addAll((Collection<?>)tm.get(Integer.valueOf(j)));
                  }
              }

              // Sorting by left edge lets each chain grow strictly from left to right.
              Collections.sort(temp, new Comparator(){
            	  
                  int compareByX(Rectangle r1,Rectangle r2){
                      return r1.x - r2.x;
                  }
            	  
                @Override  
                public int compare(Object o1, Object o2) {  
                     return compareByX((Rectangle)o1,(Rectangle)o2);  
                }  
            });

              ps = null;

              for (int j = 0; j < temp.size(); j++)
              {
                Rectangle ss = (Rectangle)temp.get(j);
                if (ps == null)
                {
                    ps = ss;
                    sz.add(ss);
                }
                else
                {
                    if (ss.x < ps.x + ps.width - 1)
                    {
                        ps = ps.union(ss);
                        sz.add(ss);
                        continue;
                    }

                    // A box joins the chain when it starts less than 15 columns past the chain's
                    // right edge, overlapping boxes included. Example: with the chain's right edge
                    // at 99, a box at x 110 joins (gap 11), while one at x 114 starts a new chain.
                    if (ss.x - (ps.x + ps.width - 1) < 15)
                    {
                        ps = ps.union(ss);
                        sz.add(ss);
                        continue;
                    }

                    if (ss.x - (ps.x + ps.width - 1) >= 15)
                    {
                        // A chain is kept only when its top is the window's own top row js. Its
                        // members are then removed from the map; chains that start lower stay in
                        // the map for the window that begins at their top.
                        if (ps.y == js)
                        {
                            ltemp.add(ps);
                            // r limits trimRectangle to the rows just under the top: three rows
                            // down, or the box's bottom when it is shorter. Example: top 100 and
                            // height 14 give r = 103, so rows 101 and 102 are checked first.
                            int r = ps.y + 3 < ps.y + ps.height ? ps.y + 3 : ps.y + ps.height;
                            for (int update = 0; update < sz.size(); update++)
                            {
                              ArrayList b = (ArrayList)tm.get(Integer.valueOf(((Rectangle)sz.get(update)).y));
                              b.remove(sz.get(update));
                            }
                            if (ps.height > 11) {
                                trimRectangle(ps, r);
                            }
                          }
                        sz.clear();
                        ps = ss;
                        sz.add(ss);
                      }
                  }
              }

              // The chain still open after the last box goes through the same test and trimming as
              // a chain closed by a wide gap.
              if ((ps != null) && (ps.y == js))
              {
                ltemp.add(ps);
                int r = ps.y + 3 < ps.y + ps.height ? ps.y + 3 : ps.y + ps.height;
                for (int update = 0; update < sz.size(); update++)
                {
                  ArrayList b = (ArrayList)tm.get(Integer.valueOf(((Rectangle)sz.get(update)).y));
                  b.remove(sz.get(update));
                }
                if (ps.height > 11)
                  trimRectangle(ps, r);
              }
              sz.clear();
              temp.clear();
           }

          // Drops chains one row tall or less. i is stepped back after each removal so the element
          // shifted into slot i is checked too.
          for (int i = 0; i < ltemp.size(); i++)
          {
            if (((Rectangle)ltemp.get(i)).height <= 1) {
                ltemp.remove(i);
                i--;
            }
          }
          return ltemp;
    }

    /**
     * Cuts a thin strip off the top of r when a fully white row separates it from the rest. Rows
     * from r.y + 1 up to maxheight are scanned; once an all-white row is seen the limit extends to
     * r's bottom, and the next row holding a non-white pixel becomes the new top. Example: r at y
     * 100 with height 14, row 101 all white and row 102 inked, becomes y 102 with height 12. r is
     * changed in place.
     */
    private void trimRectangle(Rectangle r,int maxheight){
        int x_count = 0;
        int flag = 0;
        for (int i = r.y + 1; i < maxheight; i++)
        {
          for (int j = r.x; j < r.x + r.width; j++)
          {
            // 16777215 is 0xFFFFFF, white. It is compared without masking, so it relies on the top
            // byte being clear, as detectRegions leaves it inside the area.
            if (this.pixels[(i * this.imageWidth + j)] == 16777215)
            {
              x_count++;
              continue;
            }
            if (flag != 0)
            {
              r.height = r.y + r.height - i;
              r.y = i;
            }
            else
            {
              x_count = 0;
            }
            break;
          }

          // A fully white row arms the trim and extends the scan limit to r's bottom. A row with
          // ink after that, handled above, ends the method.
          if (x_count == r.width)
          {
            flag = 1;
            maxheight = r.y + r.height;
          }
          else if ((x_count != r.width) && (flag == 1))
          {
            return;
          }
          x_count = 0;
        }
    }
    
     /**
      * Walks the whole image strip by strip, starting at the area's origin. rs holds edge points
      * in pairs, a top and a bottom at the same x, with kind used as a width; a match at an odd
      * index is a pair's bottom, which is why lookups step an odd index forward to the next pair's
      * top. Each pass scans the rows of the current strip, measuring the white margin before the
      * first black pixel; when that margin changes it calls findBlock or splitAt, rewrites the
      * affected pair in rs and adds the block's glyph bounds to all_rs. After mergeEdges, the
      * leftmost edge becomes the next strip.
      */
     private List<Rectangle> subdivide(){
    
    int executeY = this.originY;
    int executeX = this.originX;
    boolean finished = false;
    int countX = executeX;
    int countY = executeY;
    List<Rectangle> all_rs = new ArrayList<Rectangle>();
    List<KindPoint> rs = new ArrayList<KindPoint>();
    
    int rh = this.imageHeight;
    int rw = this.imageWidth;
    boolean betterRow = false;
    boolean sign = false;
    boolean updateEdges = true;
    // FixYet is the minimum white width, in pixels, for a margin to count. The width variables
    // below start at 10000, and several tests treat that value as not yet measured.
    int FixYet = 50;
    
    // rs starts with one pair spanning column 0 from the top row to the bottom row, while the
    // first pass starts at the area's origin with the full image height and width.
    rs.add(new KindPoint(0,0,0));
    rs.add(new KindPoint(0,this.imageHeight-1,0));
    while (!finished) {
      int startRow = -1;
      int startWidth = 10000;
      int minWidth = 10000;
      int sw = 10000;
      int row2 = -1;
      int width2 = 10000;
      int startRow2 = -1;
      int width3 = 10000;
      int runRows = 0;
      int white_pixels = 0;
      Point p = new Point();

      int kh = countY;
      rowLoop:
      while (kh < countY + rh) {
        int hp = kh * this.imageWidth;
        int kw = countX;
        while (true) {
          columnScan:
          {
            if (kw < rw + countX) {
              // White pixel: scanning continues until the margin reaches startWidth. A row whose
              // margin is at least that wide counts as one more row of the current run, with row2
              // and width2 first copied into startRow2 and width3 so that one step can be undone
              // later.
              if ((this.pixels[(hp + kw)] & 0xFFFFFF) == 16777215) {
                white_pixels++;
                if (kw < countX + startWidth - 1) {
                  kw++;
                  continue;
                }
                runRows++;
                startRow2 = row2;
                width3 = width2;
                row2 = kh;
                width2 = startWidth;
                minWidth = minWidth < width2 ? minWidth : width2;
                if (betterRow) {
                  sw = startWidth;
                }
              } else if (((this.pixels[(hp + kw)] & 0xFFFFFF) == 0) && (white_pixels >= FixYet)) {
                if (startRow != -1) {
                  runRows++;
                  startRow2 = row2;
                  width3 = width2;
                  row2 = kh;
                  width2 = kw - countX;
                  if (row2 - startRow != runRows) {
                    sw = kw - countX;
                    RectangleInfo prr = findBlock(this.pixels, this.imageWidth, startRow, startWidth, kh, countX);
                    // No block found: the row is taken back out of the run by restoring the saved
                    // row2 and width2, and the edge update after the pass is switched off.
                    if (prr == null) {
                      updateEdges = false;
                      runRows--;
                      row2 = startRow2;
                      width2 = width3;
                    } else {
                      // Point equality ignores kind, so this finds the pair whose top is the
                      // block's top-left corner. That top then moves to the block's bottom, or the
                      // pair is dropped when the moved top would equal its own bottom, and a new
                      // pair for the block's right edge is inserted in front of it.
                      int cwh = rs.indexOf(new KindPoint(prr.x, prr.y));
                      if (cwh % 2 == 1)
                        cwh++;
                      int k = rs.get(cwh).kind;
                      rs.remove(cwh);
                      if (new KindPoint(prr.x, prr.y + prr.height - 1, k).equals(rs.get(cwh)))
                        rs.remove(cwh);
                      else {
                        rs.add(cwh, new KindPoint(prr.x, prr.y + prr.height - 1, k));
                      }

                      KindPoint t0 = new KindPoint(prr.x + prr.width - 1, prr.y, prr.tag);
                      rs.add(cwh, new KindPoint(prr.x + prr.width - 1, prr.y + prr.height - 1, prr.tag));
                      rs.add(cwh, t0);

                      // Records what findGlyphBoundsVertical returns for the block's inclusive
                      // corners.
                      all_rs.add(OcrImageUtils.findGlyphBoundsVertical(this.pixels, this.imageWidth, prr.x, prr.y, prr.x + prr.width - 1, prr.y + prr.height - 1, 0));

                      // The run restarts at this row, with sw as its width.
                      startRow = kh;
                      startWidth = sw;
                      minWidth = startWidth;
                      betterRow = false;
                      runRows = 0;
                    }
                  } else if (row2 - startRow == runRows) {
                    minWidth = minWidth > kw - countX ? kw - countX : minWidth;
                    width2 = kw - countX;
                  }
                } else if (startRow == -1) {
                  startRow = kh;
                  startWidth = kw - countX;
                  row2 = startRow;
                  width2 = startWidth;
                }
              } else if (((this.pixels[(hp + kw)] & 0xFFFFFF) == 0) && (startWidth >= FixYet) && (startWidth != 10000) && (kh != countY + rh - 1)) {
                int whiteCount = 0;
                int ik = rs.indexOf(new KindPoint(countX, startRow));
                if (ik % 2 == 1) {
                  ik++;
                }
                KindPoint kp = rs.get(ik);
                // When the narrowest margin lies within FixYet of the stored edge and the start
                // margin exceeds it by at least FixYet, rows below are scanned from the stored
                // edge for a white stretch long enough to call findBlock. A block found there is
                // written into rs and all_rs, and sign ends the pass.
                if (countX + minWidth - 1 - (kp.x + kp.kind) < FixYet && startWidth - minWidth >= FixYet) {
                  boolean found = false;
                  int firstRow = startRow;
                  int s = kh + 1;
                  belowRows:
                  while (s <= countY + rh - 1) {
                    int kw2 = kp.x + kp.kind;
                    while (true) {
                      if (kw2 < countX + startWidth) {
                        if (this.pixels[this.imageWidth * s + kw2] == 16777215) {
                          whiteCount++;
                          if (found || whiteCount < FixYet) {
                            kw2++;
                            continue;
                          }
                          RectangleInfo tr = findBlock(this.pixels, this.imageWidth, startRow, startWidth, s, kp.x + kp.kind);
                          if (tr == null) {
                            updateEdges = false;
                          } else if (s == countY + rh - 1) {
                            rs.remove(ik);
                            rs.remove(ik);
                            KindPoint t0 = new KindPoint(tr.x + tr.width - 1, tr.y, tr.tag);
                            rs.add(ik, new KindPoint(tr.x + tr.width - 1, tr.y + tr.height - 1, tr.tag));
                            rs.add(ik, t0);
                            all_rs.add(OcrImageUtils.findGlyphBoundsVertical(this.pixels, this.imageWidth, tr.x, tr.y, tr.x + tr.width - 1, tr.y + tr.height - 1, 0));
                            sign = true;
                          } else {
                            rs.remove(ik);
                            rs.add(ik, new KindPoint(countX, s, kp.kind));
                            KindPoint t0 = new KindPoint(tr.x + tr.width - 1, tr.y, tr.tag);
                            rs.add(ik, new KindPoint(tr.x + tr.width - 1, tr.y + tr.height - 1, tr.tag));
                            rs.add(ik, t0);
                            all_rs.add(OcrImageUtils.findGlyphBoundsVertical(this.pixels, this.imageWidth, tr.x, tr.y, tr.x + tr.width - 1, tr.y + tr.height - 1, 0));
                            startRow = s;
                            s = s - 1;
                            found = true;
                            sign = true;
                          }
                        } else {
                          if (this.pixels[this.imageWidth * s + kw2] != 0) {
                            kw2++;
                            continue;
                          }
                          if (whiteCount < FixYet) {
                            whiteCount = 0;
                          } else {
                            if (!found || whiteCount <= FixYet) {
                              kw2++;
                              continue;
                            }
                            if (startRow != firstRow && s == startRow) {
                              startWidth = whiteCount;
                              found = false;
                            }
                            whiteCount = 0;
                          }
                        }
                      }
                      if (sign) {
                        break;
                      }
                      s++;
                      continue belowRows;
                    }
                    break;
                  }
                  if (sign) {
                    updateEdges = false;
                    break columnScan;
                  }
                }
                // First narrow row right after the run: a new pair, kit and kio, is inserted for
                // rows kh - runRows - 1 .. kh - 1 at the narrowest margin, clipped to the previous
                // pair's x range when they overlap, and the run restarts from row2.
                if ((kh == row2 + 1) && (startRow != row2))
                {
                  int ik2 = rs.indexOf(new KindPoint(countX, startRow));
                  if (ik2 % 2 == 1) {
                    ik2++;
                  }
                  KindPoint kit;
                  KindPoint kio;
                  if (ik2 != 0)
                  {
                    KindPoint kii = rs.get(ik2 - 1);

                    if (startRow == kh - runRows - 1) {
                      KindPoint newKii = rs.get(ik2);
                      rs.remove(ik2);
                      rs.add(ik2, new KindPoint(countX, kh - 1, newKii.kind));
                    }
                    // kind of the new pair is the width from the previous pair's x to the
                    // narrowest margin's last column, or FixYet or 0 in the other cases.
                    if (countX + minWidth > kii.x) {
                      if (countX + minWidth != this.imageWidth)
                      {
                        kit = new KindPoint(kii.x, kh - runRows - 1, countX + minWidth - 1 - kii.x);
                        kio = new KindPoint(kii.x, kh - 1, countX + minWidth - 1 - kii.x);
                      }
                      else
                      {
                        kit = new KindPoint(this.imageWidth - 1, kh - runRows - 1, 0);
                        kio = new KindPoint(this.imageWidth - 1, kh - 1, 0);
                      }
                    }
                    else if (countX + minWidth != this.imageWidth)
                    {
                      kit = new KindPoint(countX + minWidth - 1 - FixYet, kh - runRows - 1, FixYet);
                      kio = new KindPoint(countX + minWidth - 1 - FixYet, kh - 1, FixYet);
                    }
                    else
                    {
                      kit = new KindPoint(countX + minWidth - 1, kh - runRows - 1, 0);
                      kio = new KindPoint(countX + minWidth - 1, kh - 1, 0);
                    }
                  } else {
                    if (startRow == kh - runRows - 1) {
                      rs.remove(ik2);
                      rs.add(ik2, new KindPoint(countX, kh - 1));
                    }
                    if (countX + minWidth != this.imageWidth)
                    {
                      kit = new KindPoint(countX + minWidth - 1, kh - runRows - 1, 0);
                      kio = new KindPoint(countX + minWidth - 1, kh - 1, 0);
                    }
                    else
                    {
                      kit = new KindPoint(countX + minWidth - 1, kh - runRows - 1, 0);
                      kio = new KindPoint(countX + minWidth - 1, kh - 1, 0);
                    }
                  }
                  rs.add(ik2, kio);
                  rs.add(ik2, kit);
                  startRow = row2;
                  startWidth = width2;
                  runRows = 0;
                  minWidth = startWidth;
                  if (kw - countX + 1 != startWidth)
                    betterRow = true;
                }
                else if (kw - countX + 1 != startWidth)
                {
                  betterRow = true;
                }
              } else if (((this.pixels[(hp + kw)] & 0xFFFFFF) == 0) && (startWidth < FixYet) && (startWidth != 10000)) {
                if (kw - countX + 1 != startWidth) {
                  betterRow = true;
                }
              } else if (((this.pixels[(hp + kw)] & 0xFFFFFF) == 0) && (white_pixels < FixYet) && (startWidth == 10000)) {
                startRow = kh;
                startWidth = kw - countX;
                minWidth = startWidth;
                int bt = rs.indexOf(new KindPoint(countX, startRow));
                if (bt != 0 && bt != -1 && bt % 2 == 1) {
                  bt++;
                }
                int colours = 0;
                if (bt != 0 && bt != -1) {
                  KindPoint prev = rs.get(bt - 1);
                  for (int s = kh + 1; s <= startRow + rh - 1; s++) {
                    int kw2 = countX;
                    while (kw2 < countX + FixYet) {
                      colours++;
                      if ((this.pixels[(s * this.imageWidth + kw2)] & 0xFFFFFF) != 16777215) {
                        if ((this.pixels[(s * this.imageWidth + kw2)] & 0xFFFFFF) == 0) {
                          minWidth = minWidth < kw2 - countX - 1 ? minWidth : kw2 - countX - 1;
                          if (countX + minWidth < prev.x + prev.kind) {
                            sign = true;
                            // When the narrowed margin reaches left of the previous pair's right
                            // end, splitAt takes over the search for a block.
                            splitAt(countX, countY, startRow, startWidth, countY + rh - 1, sw, all_rs, rs);
                          } else if (colours > FixYet + 1) {
                            KindPoint kp = rs.get(bt);
                            rs.remove(bt);
                            rs.add(bt, new KindPoint(countX, s, kp.kind));
                            KindPoint kq = rs.get(bt - 1);
                            KindPoint t0 = new KindPoint(kq.x, s, countX + minWidth - 1 - prev.x);
                            KindPoint t1 = new KindPoint(kq.x, prev.y, countX + minWidth - 1 - prev.x);
                            rs.add(bt, t0);
                            rs.add(bt, t1);
                            sign = true;
                            colours = 0;
                          } else {
                            colours = 0;
                          }
                        }
                        break;
                      }
                      if (kw2 != this.imageWidth - 1) {
                        kw2++;
                        continue;
                      }
                      KindPoint kp = rs.get(bt);
                      rs.remove(bt);
                      rs.add(bt, new KindPoint(countX, s, kp.kind));
                      KindPoint kq = rs.get(bt - 1);
                      KindPoint t0 = new KindPoint(kq.x, s, countX + minWidth - 1 - prev.x);
                      KindPoint t1 = new KindPoint(kq.x, prev.y, countX + minWidth - 1 - prev.x);
                      rs.add(bt, t0);
                      rs.add(bt, t1);
                      sign = true;
                      break;
                    }
                    if (sign) {
                      break;
                    }
                    if (countX + FixYet == kw2)
                    {
                      KindPoint kp = rs.get(bt);
                      rs.remove(bt);
                      rs.add(bt, new KindPoint(countX, s, kp.kind));
                      KindPoint kq = rs.get(bt - 1);
                      KindPoint t0 = new KindPoint(kq.x, s, countX + minWidth - 1 - prev.x);
                      KindPoint t1 = new KindPoint(kq.x, prev.y, countX + minWidth - 1 - prev.x);
                      rs.add(bt, t0);
                      rs.add(bt, t1);
                      sign = true;
                      break;
                    }
                  }
                }
              } else {
                // Any other pixel keeps the scan moving, except on the strip's last row with a
                // wide start margin and no narrowing seen. In that case the columns before kw that
                // stay white from startRow to kh are gathered, and the pair at startRow is
                // replaced by one at the first gathered column at or after the next pair's x.
                if (minWidth != 10000 || startWidth <= FixYet || kh != countY + rh - 1) {
                  kw++;
                  continue;
                }
                int pointColor = 0;
                int count = 0;
                int runWidth = 0;
                TreeSet<Integer> set = new TreeSet<Integer>();
                for (int x = countX; x < kw; x++) {
                  int y;
                  for (y = startRow; y <= kh; y++) {
                    pointColor = this.pixels[this.imageWidth * y + x] & 0xFFFFFF;
                    if (pointColor == 0) {
                      break;
                    }
                  }
                  // --y undoes the loop's last step, so y == kh with a white pixel means the
                  // column held no black between startRow and kh.
                  if (--y == kh && pointColor == 16777215) {
                    set.add(x);
                  } else if (y == kh && pointColor == 0) {
                    break;
                  }
                }
                int ik = rs.indexOf(new KindPoint(countX, startRow));
                KindPoint kn = rs.get(ik + 2);
                rs.remove(ik);
                rs.remove(ik);
                // ceiling gives the smallest gathered column at or after the next pair's x. The
                // loop that follows measures how many consecutive columns follow it; runWidth ends
                // as that count minus one.
                int first = set.ceiling(kn.x);
                for (Integer v : set) {
                  int value = v;
                  if (value < first) {
                    continue;
                  }
                  count++;
                  if (value - first + 1 != count) {
                    break;
                  }
                  runWidth = value - first;
                }
                KindPoint t0 = new KindPoint(set.ceiling(Integer.valueOf(kn.x)).intValue(), countY, runWidth);
                rs.add(ik, new KindPoint(set.ceiling(Integer.valueOf(kn.x)).intValue(), kh, runWidth));
                rs.add(ik, t0);
                sign = true;
              }
            }
          }
          // sign marks that rs was rewritten in a way that ends this pass. Both loops are left,
          // and the pair list is merged and the next strip chosen below.
          if (sign) {
            break;
          }
          // End of row: the per-row white count is reset, and minWidth decides whether the run
          // continues, ends in a block through findBlock, or falls back to splitAt on the last
          // row.
          white_pixels = 0;
          if (startRow == -1)
          {
            // A row that got here with no run yet takes the rest of the image width as its margin.
            startRow = kh;
            startWidth = this.imageWidth - countX;
            minWidth = startWidth;
            white_pixels = 0;
          }
          else if (minWidth >= FixYet)
          {
            if (!betterRow && (minWidth != 10000))
            {
              row2 = kh;
              runRows = row2 - startRow;
              white_pixels = 0;
            }
            else if (betterRow && (row2 - runRows != startRow) && (row2 != -1))
            {
              RectangleInfo tr = findBlock(this.pixels, this.imageWidth, startRow, startWidth, kh, countX);

              // On the strip's last row with no block found, splitAt searches the rows above or
              // below for one instead.
              if ((tr == null) && (kh == countY + rh - 1)) {
                splitAt(countX, startRow, startRow, startWidth, kh, sw, all_rs, rs);
                updateEdges = false;
                break;
              }
              if ((tr != null) || (kh == countY + rh - 1))
              {
                int ik = rs.indexOf(new KindPoint(tr.x, tr.y));
                if (ik % 2 == 1)
                  ik++;
                int k = rs.get(ik).kind;
                rs.remove(ik);
                if (new KindPoint(tr.x, tr.y + tr.height - 1, k).equals(rs.get(ik)))
                  rs.remove(ik);
                else {
                  rs.add(ik, new KindPoint(tr.x, tr.y + tr.height - 1, k));
                }

                KindPoint t0 = new KindPoint(tr.x + tr.width - 1, tr.y, tr.tag);
                rs.add(ik, new KindPoint(tr.x + tr.width - 1, tr.y + tr.height - 1, tr.tag));
                rs.add(ik, t0);

                all_rs.add(OcrImageUtils.findGlyphBoundsVertical(this.pixels, this.imageWidth, tr.x, tr.y, tr.x + tr.width - 1, tr.y + tr.height - 1, 0));
                break;
              }
              row2 = startRow2;
              width2 = width3;
            }
          }
          else if (minWidth < FixYet)
          {
            if (betterRow && sw == startWidth)
            {
              RectangleInfo tr = findBlock(this.pixels, this.imageWidth, startRow, startWidth, kh, countX);
              if (tr == null) {
                splitAt(countX, countY, startRow, startWidth, kh, sw, all_rs, rs);
                updateEdges = false;
                break;
              }
              int ik = rs.indexOf(new KindPoint(tr.x, tr.y));
              if (ik % 2 == 1)
                ik++;
              int k = rs.get(ik).kind;
              rs.remove(new KindPoint(tr.x, tr.y));
              rs.add(ik, new KindPoint(tr.x, tr.y + tr.height - 1, k));
              KindPoint t0 = new KindPoint(tr.x + tr.width - 1, tr.y, tr.tag);
              rs.add(ik, new KindPoint(tr.x + tr.width - 1, tr.y + tr.height - 1, tr.tag));
              rs.add(ik, t0);
              all_rs.add(OcrImageUtils.findGlyphBoundsVertical(this.pixels, this.imageWidth, tr.x, tr.y, tr.x + tr.width - 1, tr.y + tr.height - 1, 0));
              white_pixels = 0;
              betterRow = false;
              startRow = kh;
              startWidth = sw;
              minWidth = startWidth;
              sw = 10000;
              runRows = 0;
            }
            else
            {
              white_pixels = 0;
            }
          }
          kh++;
          continue rowLoop;
        }
        break;
      }

      // After the pass, unless a branch switched it off, the pair at startRow is moved to the
      // narrowest margin seen, or to the previous pair's x range when they overlap. A margin
      // reaching the last column is placed at that column with kind 0.
      int ik = rs.indexOf(new KindPoint(countX, startRow));
      if (updateEdges && (ik != 0) && (ik != -1))
      {
        KindPoint kii = rs.get(ik - 1);

        if (countX + minWidth > kii.x) {
          rs.remove(ik);
          rs.remove(ik);
          if (countX + minWidth - 1 != this.imageWidth - 1)
          {
            if (row2 == -1) {
              row2 = startRow;
            }
            rs.add(ik, new KindPoint(kii.x, row2, countX + minWidth - 1 - kii.x));
            rs.add(ik, new KindPoint(kii.x, startRow, countX + minWidth - 1 - kii.x));
          }
          else if (countX + minWidth - 1 == this.imageWidth - 1)
          {
            if (row2 == -1) {
              row2 = startRow;
            }
            rs.add(ik, new KindPoint(this.imageWidth - 1, row2, 0));
            rs.add(ik, new KindPoint(this.imageWidth - 1, startRow, 0));
          }
        }
        else
        {
          rs.remove(ik);
          rs.remove(ik);
          if (countX + minWidth - 1 != this.imageWidth - 1)
          {
            if (row2 == -1) {
              row2 = startRow;
            }
            rs.add(ik, new KindPoint(countX + minWidth - 1, row2, 0));
            rs.add(ik, new KindPoint(countX + minWidth - 1, startRow, 0));
          }
          else if (countX + minWidth - 1 == this.imageWidth - 1)
          {
            if (row2 == -1) {
              row2 = startRow;
            }
            rs.add(ik, new KindPoint(this.imageWidth - 1, row2, 0));
            rs.add(ik, new KindPoint(this.imageWidth - 1, startRow, 0));
          }
        }
      }
      updateEdges = true;
      betterRow = false;
      sign = false;

      // mergeEdges collapses neighbouring pairs with overlapping x ranges, so the strip choice
      // below sees each edge once.
      rs = mergeEdges(rs, FixYet);
      // continue with the leftmost remaining edge
      Iterator<KindPoint> it = rs.iterator();
      KindPoint temp = null;
      // Strict < keeps the first of the points with equal x, which is a pair's top since both
      // points of a pair share x. The point after it is then that pair's bottom and gives the
      // strip height.
      while (it.hasNext()) {
        if (temp == null) {
          temp = it.next();
          continue;
        }
        KindPoint ti = it.next();
        if (ti.x < temp.x)
          temp = ti;
      }
      countX = temp.x;
      countY = temp.y;
      rh = rs.get(rs.indexOf(temp) + 1).y - temp.y + 1;
      rw = this.imageWidth - countX;
      // The loop ends only when the leftmost edge has reached the last column.
      if (countX == this.imageWidth - 1) {
        finished = true;
      }
    }

        return all_rs;
    }
    
    
    /**
     * Cuts the whole image into sub-images along wide white runs. One RowRun per image row goes to
     * splitRange, and each rectangle it returns is copied out row-major into its own array, which
     * is appended to subImages. m, n and max_length carry over from row to row, so each RowRun
     * holds the widest white run seen up to and including its row, and every RowRun shares the
     * same col_array list.
     */
    private void extractSubImages(int[] pixels,List<int[]> subImages){
       int m = 0;
       int n = 0;
       int run = 0;
       int run_start = 0;
       int max_length = 0;
       ArrayList<Integer> col_array = new ArrayList<Integer>();
       ArrayList<RowRun> flatList = new ArrayList<RowRun>();
       ArrayList<Rectangle> result = new ArrayList<Rectangle>();
       for (int p = 0; p < this.imageHeight; p++)
       {
         int q;
         for (q = 0; q < this.imageWidth; q++)
         {
           if (pixels[(p * this.imageWidth + q)] == 16777215)
           {
             run++;
             col_array.add(Integer.valueOf(q));
             if (run == 1)
               run_start = q;
           }
           else
           {
             if (run != 0)
             {
               int run_end = q - 1;
               if (run > max_length)
               {
                 max_length = run > max_length ? run : max_length;

                 m = run_start;
                 n = run_end;
               }
               run = 0;
             }
           }
         }
         if (run != 0) {
           int run_end = q - 1;
           if (run > max_length) {
             max_length = run > max_length ? run : max_length;

             m = run_start;
             n = run_end;
           }
         }
         flatList.add(new RowRun(p, m, n, n - m + 1, col_array));
       }

       // Covers all rows, from index 0 to the last.
       splitRange(result, flatList, 0, flatList.size() - 1);
       for (Rectangle r : result) {
         int[] ncol = new int[r.width * r.height];
         int p = 0;

         for (int h = r.y; h < r.y + r.height; h++) {
           for (int g = r.x; g < r.x + r.width; g++)
           {
             ncol[(p++)] = pixels[(this.imageWidth * h + g)];
           }
         }
         subImages.add(ncol);
       }
    }
    
    /**
     * Recursively looks for a rectangle of white columns between the row with the widest run in
     * the upper half of from..to and the row with the widest run in the lower half. Spans of ten
     * rows or fewer end the recursion. Columns from tr.start on are accepted while their downward
     * scan ends on ti.row with a white pixel, and the first column that fails stops the search.
     */
    private void splitRange(ArrayList<Rectangle> result,ArrayList<RowRun> flatList,int from,int to){
        RowRun tr = null;
        RowRun ti = null;
        double threshold = 0.8;

        if (to - from <= 10) {
          return;
        }
        // The upper half is from..mid-1, with mid = (to + from + 1) / 2, and strict < keeps the
        // first widest row. Example: from 0 and to 20 give mid 10, so the halves are 0..9 and
        // 10..20.
        for (int j = from; j < (to + from + 1) / 2; j++) {
          RowRun tj = flatList.get(j);
          if (tr == null) {
            tr = tj;
          }
          if (tr.length < tj.length) {
            tr = tj;
          }
        }

        for (int j = (to + from + 1) / 2; j < to + 1; j++) {
          RowRun tj = flatList.get(j);
          if (ti == null) {
            ti = tj;
          }
          // <= keeps the last widest row of the lower half.
          if (ti.length <= tj.length) {
            ti = tj;
          }
        }
        int start = tr.start;
        int row = tr.row;
        int min_end = tr.end < ti.end ? tr.end : ti.end;

        ArrayList<Integer> location = new ArrayList<Integer>();
        for (int u = start; u < min_end; u++) {
          int y;
          for (y = row; (y < ti.row - tr.row + 1) && (this.pixels[(this.imageWidth * y + u)] != 0); y++) {
            ;
          }
          y--;

          if ((y != ti.row) || (this.pixels[(this.imageWidth * y + u)] != 16777215)) {
            break;
          }
          location.add(Integer.valueOf(u));
        }

        if (location.get(0) != null) {
          Rectangle r = new Rectangle(location.get(0).intValue(), tr.row,
            location.get(location.size() - 1).intValue(), ti.row - tr.row + 1);

          // r is kept when it reaches 80% of either run's length. Example: runs of 100 and 90
          // columns give limits 80 and 72, so a 75-wide r is kept because it is not below 72.
          if ((r.width < (int)(tr.length * threshold)) && (r.width < (int)(ti.length * threshold)))
          {
            splitRange(result, flatList, row, (to + from + 1) / 2);
            splitRange(result, flatList, (to + from + 1) / 2, to);
          } else {
            result.add(r);
          }
        }
    }
    
   /**
    * One row's widest white run as recorded by extractSubImages: start and end are inclusive, and
    * length is end - start + 1.
    */
   private class RowRun{
        
        int row;
        ArrayList<Integer> columns;
        int start;
        int end;
        int length;
        
        RowRun(int row,int start,int end,int length,ArrayList<Integer> cols){
            this.row = row;
            this.start = start;
            this.end = end;
            this.columns = cols;
            this.length = length;
        }
    }
     
    
   /**
    * Finds a block that findBlock could not find directly, moving one row at a time: up from
    * startRow when startWidth is at most width, otherwise down from row, until a row's white
    * margin from countX is wider. On success the pair at (countX, countY) in rs is replaced by the
    * block's right edge, with neighbouring points moved to startRow or row as needed, and glyph
    * bounds for the block go to rrs. Each recursive call moves one more row, and the method
    * returns only after a block has been recorded.
    */
   private void splitAt(int countX, int countY, int startRow, int startWidth, int row, int width, List<Rectangle> rrs, List<KindPoint> rs){
     int times = 0;
     // A width of 10000 means the caller had no measurement, so it is first taken from row's white
     // margin. Margin counting stops at the first black pixel and skips pixels that are neither
     // white nor black.
     if (width == 10000) {
       for (int kw2 = countX; kw2 < this.imageWidth; kw2++) {
         if (this.pixels[(row * this.imageWidth + kw2)] == 16777215)
         {
           times++;
           if (kw2 == this.imageWidth - 1)
             break;
         }
         else if (this.pixels[(row * this.imageWidth + kw2)] == 0)
           break;
       }
       width = times;
       times = 0;
     }

     // shrinkTop picks the direction: a start margin no wider than the end margin moves the start
     // row up.
     boolean shrinkTop = startWidth <= width;
     if (shrinkTop)
     {
       startRow--;
       for (int kw2 = countX; kw2 < this.imageWidth; kw2++) {
         if (this.pixels[(startRow * this.imageWidth + kw2)] == 16777215)
         {
           times++;
           if (kw2 == this.imageWidth - 1)
             break;
         }
         else if (this.pixels[(startRow * this.imageWidth + kw2)] == 0) {
           break;
         }
       }

       if (startWidth < times)
       {
         RectangleInfo tr = findBlock(this.pixels, this.imageWidth, startRow, times, row, countX);
         if (tr == null) {
           splitAt(countX, countY, startRow, times, row, width, rrs, rs);
           return;
         }

         int ik = rs.indexOf(new KindPoint(countX, countY));
         if (ik % 2 == 1)
           ik++;
         int ij = ik + 1;
         KindPoint t = rs.get(ik);
         KindPoint s = rs.get(ij);

         // Three cases keep the pair joined to its neighbours: if only the bottom already sits at
         // row, the previous point moves to startRow; if only the top sits at startRow, the
         // following point moves to row; if neither, both move. The pair itself becomes the
         // block's right edge. When both already match, rs is left as it is.
         if ((t.y != startRow) && (s.y == row))
         {
           KindPoint r = rs.get(ik - 1);
           rs.remove(ik - 1);
           rs.add(ik - 1, new KindPoint(r.x, startRow, r.kind));
           rs.remove(ik);
           rs.add(ik, new KindPoint(tr.x + tr.width - 1, tr.y, tr.tag));
           rs.remove(ij);
           rs.add(ij, new KindPoint(tr.x + tr.width - 1, tr.y + tr.height - 1, tr.tag));
         }
         else if ((s.y != row) && (t.y == startRow))
         {
           t = rs.get(ij + 1);
           rs.remove(ij + 1);
           rs.add(ij + 1, new KindPoint(t.x, row, t.kind));
           rs.remove(ij);
           rs.add(ij, new KindPoint(tr.x + tr.width - 1, tr.y + tr.height - 1, tr.tag));
           rs.remove(ik);
           rs.add(ik, new KindPoint(tr.x + tr.width - 1, tr.y, tr.tag));
         }
         else if ((s.y != row) && (t.y != startRow))
         {
           t = rs.get(ik - 1);
           rs.remove(ik - 1);
           rs.add(ik - 1, new KindPoint(t.x, startRow, t.kind));
           rs.remove(ik);
           rs.add(ik, new KindPoint(tr.x + tr.width - 1, tr.y, tr.tag));

           s = rs.get(ij + 1);
           rs.remove(ij + 1);
           rs.add(ij + 1, new KindPoint(s.x, row, s.kind));
           rs.remove(ij);
           rs.add(ij, new KindPoint(tr.x + tr.width - 1, tr.y + tr.height - 1, tr.tag));
         }
         rrs.add(OcrImageUtils.findGlyphBounds(this.pixels, this.imageWidth, tr.x, tr.y, tr.x + tr.width - 1, tr.y + tr.height - 1, 0));
         return;
       }
       // The margin on the new row is not wider, so the search keeps moving up with the same
       // widths.
       splitAt(countX, countY, startRow, startWidth, row, width, rrs, rs);
     }
     else
     {
       // The downward direction mirrors the branch above, comparing the new row's margin with
       // width.
       row++;
       for (int kw2 = countX; kw2 < this.imageWidth; kw2++) {
         if (this.pixels[(row * this.imageWidth + kw2)] == 16777215)
         {
           times++;
           if (kw2 == this.imageWidth - 1)
             break;
         }
         else if (this.pixels[(row * this.imageWidth + kw2)] == 0)
           break;
       }
       if (width < times)
       {
         RectangleInfo tr = findBlock(this.pixels, this.imageWidth, startRow, startWidth, row, countX);
         if (tr == null) {
           splitAt(countX, countY, startRow, startWidth, row, times, rrs, rs);
           return;
         }

         int ik = rs.indexOf(new KindPoint(countX, countY));
         if (ik % 2 == 1)
           ik++;
         int ij = ik + 1;
         KindPoint t = rs.get(ik);
         KindPoint s = rs.get(ij);

         if ((t.y != startRow) && (s.y == row))
         {
           KindPoint r = rs.get(ik - 1);
           rs.remove(ik - 1);
           rs.add(ik - 1, new KindPoint(r.x, startRow, r.kind));
           rs.remove(ik);
           rs.add(ik, new KindPoint(tr.x + tr.width - 1, tr.y, tr.tag));
           rs.remove(ij);
           rs.add(ij, new KindPoint(tr.x + tr.width - 1, tr.y + tr.height - 1, tr.tag));
         }
         else if ((s.y != row) && (t.y == startRow))
         {
           t = rs.get(ij + 1);
           rs.remove(ij + 1);
           rs.add(ij + 1, new KindPoint(t.x, row, t.kind));
           rs.remove(ij);
           rs.add(ij, new KindPoint(tr.x + tr.width - 1, tr.y + tr.height - 1, tr.tag));
           rs.remove(ik);
           rs.add(ik, new KindPoint(tr.x + tr.width - 1, tr.y, tr.tag));
         }
         else if ((s.y != row) && (t.y != startRow))
         {
           t = rs.get(ik - 1);
           rs.remove(ik - 1);
           rs.add(ik - 1, new KindPoint(t.x, startRow, t.kind));
           rs.remove(ik);
           rs.add(ik, new KindPoint(tr.x + tr.width - 1, tr.y, tr.tag));

           s = rs.get(ij + 1);
           rs.remove(ij + 1);
           rs.add(ij + 1, new KindPoint(s.x, row, s.kind));
           rs.remove(ij);
           rs.add(ij, new KindPoint(tr.x + tr.width - 1, tr.y + tr.height - 1, tr.tag));
         }

         rrs.add(OcrImageUtils.findGlyphBounds(this.pixels, this.imageWidth, tr.x, tr.y, tr.x + tr.width - 1, tr.y + tr.height - 1, 0));
         return;
       }
       splitAt(countX, countY, startRow, startWidth, row, width, rrs, rs);
     }
   }

   /**
    * Collapses runs of consecutive points whose x ranges, x..x+kind, overlap into one pair. The
    * group's first point is narrowed in place to the intersection of the ranges, so the input list
    * sees that change. Each group is emitted as a top point at its first member's y and a bottom
    * point at its last member's y. The list must not be empty: firstKey on an empty table throws
    * NoSuchElementException.
    */
   private List<KindPoint> mergeEdges(List<KindPoint> rs,int nFix){
     Iterator<KindPoint> it = rs.iterator();
     KindPoint tp = null;
     List<KindPoint> arr = new ArrayList<KindPoint>();
     TreeMap<Integer,KindPoint> tmp = new TreeMap<Integer,KindPoint>();
     TreeMap<Integer,KindPoint> table = new TreeMap<Integer,KindPoint>();
     int count = -1;

     // Copies the list into an index-keyed map, so that table stays ordered and firstKey and
     // lastKey give a group's first and last member.
     while (it.hasNext()) {
       KindPoint ps = it.next();
       tmp.put(Integer.valueOf(++count), ps);
     }
     for (int i = 0; i < tmp.size(); i++) {
       KindPoint ps = tmp.get(Integer.valueOf(i));
       if (tp == null) {
         tp = ps;
         table.put(Integer.valueOf(i), ps);
       } else if ((ps.x <= tp.x + tp.kind) && (ps.x + ps.kind >= tp.x) && (tp.x + tp.kind - (ps.x + ps.kind) <= nFix))
       {
         table.put(Integer.valueOf(i), ps);
         int x = ps.x < tp.x ? tp.x : ps.x;
         int kind = (ps.x + ps.kind < tp.x + tp.kind ? ps.x + ps.kind : tp.x + tp.kind) - x;
         tp.kind = kind;
         tp.x = x;
       }
       else {
         KindPoint pt = table.get(table.firstKey());
         KindPoint ph = table.get(table.lastKey());
         KindPoint ns = new KindPoint(tp.x, pt.y, tp.kind);
         KindPoint ne = new KindPoint(tp.x, ph.y, tp.kind);
         arr.add(ns);
         arr.add(ne);
         table.clear();
         tp = ps;
         table.put(Integer.valueOf(i), ps);
       }
     }
     KindPoint pt = table.get(table.firstKey());
     KindPoint ph = table.get(table.lastKey());
     KindPoint ns = new KindPoint(tp.x, pt.y, tp.kind);
     KindPoint ne = new KindPoint(tp.x, ph.y, tp.kind);
     arr.add(ns);
     arr.add(ne);
     table.clear();
     return arr;
   }
   
  /**
   * Measures endRow's white margin from countX, stopping at the first black pixel and skipping
   * other colors, and caps it at startWidth. In that span it collects the columns with no black
   * from startRow to endRow that are white on endRow. findRun then picks two runs of those
   * columns, and the block spans from the first collected column to the start of the second run,
   * over rows startRow..endRow; the result is null when no second run forms. Example: collected
   * columns 0..5 and 30..35 give x 0 and width 31.
   */
  private RectangleInfo findBlock(int[] pixels,int width,int startRow,int startWidth,int endRow,int countX){
     List<Integer> black_points = new ArrayList<Integer>();
     int black_point = 0;
     int times = 0;

      for (int s = countX; s < width; s++) {
        if (pixels[(endRow * width + s)] == 16777215)
        {
          times++;
          if (s == width - 1)
            break;
        }
        else if (pixels[(endRow * width + s)] == 0) {
          break;
        }
      }
      int restWidth = times;
      int minWidth = (restWidth < startWidth) ? restWidth : startWidth;

      // columns that stay white from startRow down to endRow
      for (int i = countX; i < countX + minWidth; i++) {
        int j;
        for (j = startRow; j <= endRow; j++) {
          black_point = pixels[(j * width + i)] & 0xFFFFFF;
          if (black_point == 0)
          {
            break;
          }
        }
        // --j undoes the loop's last increment, so j equals endRow only when no black pixel ended
        // the scan, and the endRow pixel must then be white.
        if ((--j == endRow) && (black_point == 16777215))
        {
          black_points.add(Integer.valueOf(i));
        }
        else if ((j == endRow) && (black_point == 0))
        {
          break;
        }
     }

      int[] result = findRun(black_points, width);

      if (result[1] == -1) {
        return null;
      }
      else {
        // result[2], the second run's length minus one, lands in the color field of the
        // five-argument constructor.
        return new RectangleInfo(result[0], startRow, result[1] - result[0] + 1, endRow - startRow + 1, result[2]);
      }

  }
  
   /**
    * Reads a sorted list of columns as runs of consecutive values. result[0] is the list's first
    * value; result[1] becomes the first value of the next run that reaches two columns, and
    * result[2] that run's length minus one, updated as it grows. The walk stops at the next break
    * after that run; if the run reaches column width - 1 instead, result[1] becomes width - 1 and
    * result[2] 0. With no second run result[1] stays -1 and result[2] is set to 0.
    */
   private int[] findRun(List<Integer> arr, int width){
     int[] result = {-1, -1, -1};
     int count = 0;
     int start = -1;
     int neededCount = 0;

     ListIterator<Integer> ii = arr.listIterator();
     while (ii.hasNext()){
       int temp = ii.next().intValue();
       if (start == -1){
         start = temp;
         count++;
         result[0] = start;
         neededCount++;
         continue;
       }
       if (temp - start == count) {
         count++;
         int end = temp;
         // temp - 1 equals result[0] only inside the first run, so this fires when a later run
         // reaches its second column.
         if ((count == 2) && (temp - 1 != result[0])) {
           neededCount++;
           result[1] = start;
         }
         if (neededCount != 2) {
           continue;
         }
         result[2] = end - result[1];
         if (end != width - 1) {
           continue;
         }
         result[1] = end;
         result[2] = 0;
       } else if (neededCount != 2) {
         // Before a second run forms, any break starts a new candidate run; single columns between
         // breaks never count.
         count = 1;
         start = temp;
         continue;
       }
       break;
     }
     if (result[2] == -1) {
       result[2] = 0;
     }
     return result;
   }

    /**
     * Prints the columns 0..5, 30..35, 60..65 and 90..95, then findRun's first two results for
     * width 20. Trace: the first run sets result[0] to 0, column 31 makes 30..35 the second run
     * with result[1] 30, and 60 breaks the walk, so the output ends with 0,30.
     */
    public static void main(String args[]){
        List<Integer> arr = new ArrayList<Integer>();

        for(int i=0;i<100;i+=30){
            for(int j=i;j<i+6;j++){
                arr.add(j);
            }
        }

        ListIterator<Integer> ii = arr.listIterator();
        while(ii.hasNext()){
            System.out.println(ii.next());
        }

        int[] result = new ColorRegionDetector().findRun(arr, 20);
        System.out.println(result[0]+","+result[1]);
    }
    
    private class Triple{
        int column;
        int row;
        
        int count;
        
        Triple(int column,int row,int count){
            this.column = column;
            this.row = row;
            this.count = count;
        }
    }
    
     /**
      * Turns the area black and white in place, band by band. Pass one records, per row, every
      * single-color run at least fix pixels long. Pass two keeps ps, a left-to-right list of
      * colored rectangles covering the area's width: a row's long runs split a rectangle where a
      * new color appears, and a replaced rectangle's finished rows are painted white where a pixel
      * equals its color and black elsewhere. Rectangles still open at the end are painted whole,
      * then black runs of 100 or more pixels in a row, or 30 or more in a column, are whitened.
      */
     private void extractColorRuns(){
        int black_count = 0;
        
        int systemFix = 50;
        
        // fix is 50 for any area wider than 50. detectRegions returns early for widths up to 64,
        // so on that path fix is always 50.
        int fix = systemFix > this.regionWidth ? this.regionWidth : systemFix;
        // -1 never equals a masked color, so the first pixel of each row always starts a new run.
        int curcolor = -1;
        int color_start = -1;
        int color_end = -1;
        HashMap<Integer,ArrayList<ColorRun>> rs = new HashMap<Integer,ArrayList<ColorRun>>();
        TreeMap<Integer,ArrayList<ColorRun>> crs = new TreeMap<Integer,ArrayList<ColorRun>>();
        
        // collect the long single-color runs of every row
        for(int i=this.originY;i<this.originY+this.regionHeight;i++){
            ArrayList<ColorRun> list = new ArrayList<ColorRun>();
            
            for(int j=this.originX;j<this.originX+this.regionWidth;j++){
                if(curcolor == ((this.pixels[i * this.imageWidth + j])&0xFFFFFF)){
                    black_count++;
                    color_end = j;
                }
                else{
                    // A run is recorded when the color changes, and black_count holds the length
                    // of the run just ended. Example with fix 50: a row of 60 red, 10 white and 70
                    // blue pixels from the area's left edge x0 yields runs x0..x0+59 and
                    // x0+70..x0+139.
                    if(black_count >= fix){
                      
                      ColorRun span = new ColorRun(color_start,color_end,curcolor,i);
                      
                      list.add(span);
                      
                      if(!crs.containsKey(curcolor)){
                          ArrayList<ColorRun> spanlist = new ArrayList<ColorRun>();
                          spanlist.add(span);
                          crs.put(curcolor, spanlist);
                      }else{
                          crs.get(curcolor).add(span);
                      }
                    }
                    curcolor = (this.pixels[i * this.imageWidth + j])&0xFFFFFF;
                    color_start = j;
                    color_end = j;
                    black_count = 1;
                }
            }
            
            // The run still open at the row's end is checked here, since no color change closes
            // it.
            if(black_count >= fix){
                ColorRun span = new ColorRun(color_start,color_end,curcolor,i);
                list.add(span);
                if(!crs.containsKey(curcolor)){
                  ArrayList<ColorRun> spanlist = new ArrayList<ColorRun>();
                  spanlist.add(span);
                  crs.put(curcolor, spanlist);
                }else{
                  crs.get(curcolor).add(span);
                }
            }
            
            black_count = 0;
            color_start = -1;
            color_end = -1;
            curcolor = -1;
            // Every row gets an entry, an empty list when it has no long run, so rs.get(h) below
            // never returns null inside the area.
            rs.put(i, list);
        }
        
        ArrayList<RectangleInfo> ps = new ArrayList<RectangleInfo>();
        int psCount = ps.size();
        ArrayList<ColorRun> temp = new ArrayList<ColorRun>();
        int h = this.originY;
        loop0:
        while (h < this.originY + this.regionHeight) {
            ArrayList<ColorRun> ks = rs.get(h);
            boolean merged = false;

            for (int qq = 0; qq < psCount; qq++)
            {
              ps.get(qq).height++;
            }

            // Taken when ps is empty, as on the first row: ps is seeded from the first row's runs,
            // with white rectangles (16777215, 0xFFFFFF) filling the gaps before, between and
            // after them, or with one white rectangle across the area when that row has no long
            // run.
            if (ps.size() == 0)
            {
              if (rs.get(this.originY).size() != 0)
              {
                Iterator<ColorRun> iq = rs.get(this.originY).iterator();

                int k = this.originX;
                while (iq.hasNext())
                {
                  ColorRun is = iq.next();
                  if (k < is.start)
                  {
                    ps.add(new RectangleInfo(k, this.originY, is.start - k, 1, 16777215));
                  }

                  ps.add(new RectangleInfo(is.start, this.originY, is.end - is.start + 1, 1, is.color));

                  k = is.end + 1;
                }
                // dt is the last rectangle, and a white filler closes any gap up to the area's
                // right edge.
                RectangleInfo dt = ps.get(ps.size() - 1);
                if (dt.x + dt.width != this.originX + this.regionWidth)
                {
                  ps.add(new RectangleInfo(dt.x + dt.width, dt.y, this.originX + this.regionWidth - (dt.x + dt.width), 1, 16777215));
                }
              }
              else
              {
                ps.add(new RectangleInfo(this.originX, this.originY, this.regionWidth, 1, 16777215));
              }
            }

            int k = 0;
            psCount = ps.size();

            // Each row gets a budget of 1000 milliseconds, measured from here. When it runs out,
            // every loop below leaves through scan and the row loop stops, so rows after h keep
            // their original colors apart from the final passes.
            long startTime = System.currentTimeMillis();
            long fixCount = 1000L;

            int j = 0;
            scan:
            while (true) {
              if (j >= psCount) {
                // join neighbouring rectangles of the same color
                if (ps.size() >= 2) {
                  RectangleInfo first = null;
                  ArrayList<ArrayList<Integer>> groups = new ArrayList<ArrayList<Integer>>();
                  ArrayList<Integer> group = new ArrayList<Integer>();
                  for (int gi = 0; gi < ps.size(); gi++) {
                    if (System.currentTimeMillis() - startTime > fixCount) {
                      break scan;
                    }
                    RectangleInfo cur;
                    if (first == null) {
                      first = ps.get(gi);
                      cur = first;
                    } else {
                      cur = ps.get(gi);
                    }
                    if (cur.color == first.color) {
                      group.add(Integer.valueOf(gi));
                    } else {
                      groups.add(group);
                      group = new ArrayList<Integer>();
                      first = cur;
                      group.add(Integer.valueOf(gi));
                    }
                  }
                  groups.add(group);
                  ArrayList<RectangleInfo> joined = new ArrayList<RectangleInfo>();
                  for (int gi = 0; gi < groups.size(); gi++) {
                    if (System.currentTimeMillis() - startTime > fixCount) {
                      break scan;
                    }
                    ArrayList<Integer> members = groups.get(gi);
                    int gx = ps.get(members.get(0)).x;
                    int gEnd = ps.get(members.get(members.size() - 1)).x + ps.get(members.get(members.size() - 1)).width - 1;
                    for (int mi = 0; mi < members.size(); mi++) {
                      first = ps.get(members.get(mi));
                      for (int yj = first.y; yj < first.y + first.height - 1; yj++)
                        for (int wj = first.x; wj < first.x + first.width; wj++)
                          if ((this.pixels[(yj * this.imageWidth + wj)] & 0xFFFFFF) == first.color)
                          {
                            this.pixels[(yj * this.imageWidth + wj)] = 16777215;
                          }
                          else
                            this.pixels[(yj * this.imageWidth + wj)] = 0;
                    }
                    // With two or more rectangles in ps, each ends at height 1 on row h, so the
                    // next row paints exactly row h.
                    joined.add(new RectangleInfo(gx, h, gEnd - gx + 1, 1, first.color));
                  }
                  ps.clear();
                  groups.clear();
                  for (int gi = 0; gi < joined.size(); gi++) {
                    if (System.currentTimeMillis() - startTime > fixCount) {
                      break scan;
                    }
                    ps.add(joined.get(gi));
                  }
                  psCount = ps.size();
                }
                h++;
                continue loop0;
              }
              if (System.currentTimeMillis() - startTime > fixCount) {
                break;
              }
              RectangleInfo r = ps.get(j);

              // Runs of row h are consumed in order, and k is the first run not yet matched, so
              // each rectangle only looks at runs from where the previous one stopped.
              if (k < ks.size()) {
                int runIndex = k;
                while (runIndex < ks.size())
                {
                  if (System.currentTimeMillis() - startTime > fixCount) {
                    break scan;
                  }
                  ColorRun s = ks.get(runIndex);

                  if (!merged)
                  {
                    // A run lying wholly inside r with a different color splits r. That run and
                    // any later runs of other colors inside r are gathered in temp, r's finished
                    // rows are painted, and r is replaced by one-row pieces for row h: r's color
                    // for the gaps and each run's color for the runs. A run of r's own color
                    // changes nothing.
                    if (s.start >= r.x && s.end <= r.x + r.width - 1)
                    {
                      if (s.color != r.color)
                      {
                        temp.add(s);
                        for (int i2 = runIndex + 1; i2 < ks.size(); i2++) {
                          if (ks.get(i2).end <= r.x + r.width - 1)
                          {
                            if (ks.get(i2).color != r.color)
                            {
                              temp.add(ks.get(i2));
                            }
                            if (ks.get(i2).end == r.x + r.width - 1)
                            {
                              runIndex = i2 + 1;
                              merged = false;
                              break;
                            }
                          }
                          else
                          {
                            if ((ks.get(i2).start <= r.x + r.width - 1) && (ks.get(i2).end > r.x + r.width - 1))
                            {
                              temp.add(ks.get(i2));
                              merged = true;
                              runIndex = i2 + 1;
                              break;
                            }
                            if (ks.get(i2).start > r.x + r.width - 1)
                            {
                              runIndex = i2;
                              merged = false;
                              break;
                            }
                          }
                        }

                        // Painting rule used throughout: over the finished rows only, a pixel
                        // equal to the rectangle's color becomes white (16777215, 0xFFFFFF) and
                        // any other pixel becomes black.
                        for (int yj = r.y; yj < r.y + r.height - 1; yj++) {
                          for (int wj = r.x; wj < r.x + r.width; wj++)
                            if (this.pixels[(yj * this.imageWidth + wj)] == r.color)
                            {
                              this.pixels[(yj * this.imageWidth + wj)] = 16777215;
                            }
                            else
                              this.pixels[(yj * this.imageWidth + wj)] = 0;
                        }
                        int ik = ps.indexOf(r);
                        ps.remove(ik);

                        int lp;
                        // lp is the first column the new pieces may use. It starts after the
                        // previous rectangle when that one already reaches into r, so pieces never
                        // overlap it.
                        if ((j != 0) && (ps.get(j - 1).x + ps.get(j - 1).width - 1 >= r.x))
                          lp = ps.get(j - 1).x + ps.get(j - 1).width;
                        else
                          lp = r.x;
                        for (ColorRun ct : temp) {
                          if (ct.start > lp)
                          {
                            ps.add(ik, new RectangleInfo(lp, h, ct.start - lp, 1, r.color));
                            ik++;
                          }
                          ps.add(ik, new RectangleInfo(ct.start, ct.row, ct.end - ct.start + 1, 1, ct.color));
                          lp = ct.end + 1;
                          ik++;
                        }

                        // Fills the gap between the last new piece and the next rectangle, or up
                        // to the area's right edge when r was last, with r's color, so ps keeps
                        // covering the whole row.
                        if ((ik < ps.size()) && (lp < ps.get(ik).x))
                        {
                          ps.add(ik, new RectangleInfo(lp, h, ps.get(ik).x - lp, 1, r.color));
                          ik++;
                        }
                        else if ((ik == ps.size()) && (lp < this.originX + this.regionWidth))
                        {
                          ps.add(ik, new RectangleInfo(lp, h, this.originX + this.regionWidth - lp, 1, r.color));
                          ik++;
                        }

                        // j jumps past the inserted pieces so they are not matched again on this
                        // row.
                        k = runIndex;
                        psCount = ps.size();
                        j = ik;
                        temp.clear();
                        break;
                      }
                    }
                    else
                    {
                      // A run starting inside r but ending beyond it closes r: r's finished rows
                      // are painted, and r is replaced by the run's rectangle, preceded by a piece
                      // of r's color when the run does not start at r.x. merged records that the
                      // run reaches into the following rectangles.
                      if ((s.start >= r.x) && (s.start <= r.x + r.width - 1) && (s.end > r.x + r.width - 1))
                      {
                        merged = true;

                        int ik = ps.indexOf(r);
                        for (int h2 = r.y; h2 < r.y + r.height - 1; h2++)
                          for (int w2 = r.x; w2 < r.x + r.width; w2++)
                            if ((this.pixels[(h2 * this.imageWidth + w2)] & 0xFFFFFF) == r.color)
                            {
                              this.pixels[(h2 * this.imageWidth + w2)] = 16777215;
                            }
                            else
                              this.pixels[(h2 * this.imageWidth + w2)] = 0;
                        ps.remove(ik);

                        ps.add(ik, new RectangleInfo(s.start, s.row, s.end - s.start + 1, 1, s.color));

                        if (s.start - r.x != 0)
                        {
                          ps.add(ik, new RectangleInfo(r.x, h, s.start - r.x, 1, r.color));
                          j++;
                        }

                        k = runIndex + 1;
                        psCount = ps.size();
                        break;
                      }
                      // A run starting right of r belongs to a later rectangle, so r carries on
                      // unchanged.
                      if (s.start > r.x + r.width - 1)
                      {
                        k = runIndex;
                        break;
                      }
                    }
                    runIndex++;
                    continue;
                  }

                  // the previous run overlaps this rectangle
                  merged = !merged;
                  int ik = ps.indexOf(r);
                  if (r.x + r.width < s.end)
                  {
                    for (int i12 = ik; i12 < ps.size(); i12++) {
                      if (System.currentTimeMillis() - startTime > fixCount) {
                        break scan;
                      }
                      r = ps.get(i12);
                      if (r.x + r.width < s.end)
                      {
                        for (int yj = r.y; yj < r.y + r.height - 1; yj++)
                          for (int wj = r.x; wj < r.x + r.width; wj++)
                            if ((this.pixels[(yj * this.imageWidth + wj)] & 0xFFFFFF) == r.color)
                            {
                              this.pixels[(yj * this.imageWidth + wj)] = 16777215;
                            }
                            else
                              this.pixels[(yj * this.imageWidth + wj)] = 0;
                        ps.remove(i12);
                        i12--;
                      }
                      else if (r.x + r.width >= s.end)
                      {
                        ps.remove(i12);
                        ik = i12;
                        break;
                      }
                    }
                  }
                  for (int yj = r.y; yj < r.y + r.height - 1; yj++)
                    for (int wj = r.x; wj < r.x + r.width; wj++)
                      if ((this.pixels[(yj * this.imageWidth + wj)] & 0xFFFFFF) == r.color)
                      {
                        this.pixels[(yj * this.imageWidth + wj)] = 16777215;
                      }
                      else
                        this.pixels[(yj * this.imageWidth + wj)] = 0;

                  for (int i2 = runIndex + 1; i2 < ks.size(); i2++) {
                    if (ks.get(i2).end <= r.x + r.width - 1)
                    {
                      if (ks.get(i2).color != r.color)
                      {
                        temp.add(ks.get(i2));
                      }
                      if (ks.get(i2).end == r.x + r.width - 1)
                      {
                        runIndex = i2 + 1;
                        merged = false;
                        break;
                      }
                    }
                    else
                    {
                      if ((ks.get(i2).start <= r.x + r.width - 1) && (ks.get(i2).end > r.x + r.width - 1))
                      {
                        temp.add(ks.get(i2));
                        merged = true;
                        runIndex = i2 + 1;
                        break;
                      }
                      if (ks.get(i2).start > r.x + r.width - 1)
                      {
                        runIndex = i2;
                        merged = false;
                        break;
                      }
                    }
                  }

                  // lp starts after the previous rectangle, j - 1, which this branch needs to
                  // exist.
                  int lp = ps.get(j - 1).x + ps.get(j - 1).width;
                  for (ColorRun ct : temp) {
                    if (ct.start > lp)
                    {
                      ps.add(ik, new RectangleInfo(lp, h, ct.start - lp, 1, r.color));
                      ik++;
                    }
                    ps.add(ik, new RectangleInfo(ct.start, ct.row, ct.end - ct.start + 1, 1, ct.color));
                    lp = ct.end + 1;
                    ik++;
                  }

                  if ((ik < ps.size()) && (lp < ps.get(ik).x))
                  {
                    ps.add(ik, new RectangleInfo(lp, h, ps.get(ik).x - lp, 1, r.color));
                    ik++;
                  }
                  else if (lp < this.originX + this.regionWidth)
                  {
                    ps.add(ik, new RectangleInfo(lp, h, this.originX + this.regionWidth - lp, 1, r.color));
                    ik++;
                  }

                  k = runIndex;
                  psCount = ps.size();
                  j = ik;
                  temp.clear();
                  break;
                }
              }
              else if (j != 0)
              {
                // No runs left for this row. A rectangle lying wholly before the previous one's
                // right edge lp is painted and removed, and one that starts before lp is painted
                // and replaced by its part from lp on, so rectangles stay disjoint.
                int lp = ps.get(j - 1).x + ps.get(j - 1).width;

                if (r.x + r.width <= lp)
                {
                  for (int yj = r.y; yj < r.y + r.height - 1; yj++)
                    for (int wj = r.x; wj < r.x + r.width; wj++)
                      if ((this.pixels[(yj * this.imageWidth + wj)] & 0xFFFFFF) == r.color)
                      {
                        this.pixels[(yj * this.imageWidth + wj)] = 16777215;
                      }
                      else
                        this.pixels[(yj * this.imageWidth + wj)] = 0;
                  merged = true;
                  ps.remove(r);
                  j--;
                  psCount = ps.size();
                }
                else if ((r.x < lp) && (r.x + r.width - 1 >= lp))
                {
                  for (int yj = r.y; yj < r.y + r.height - 1; yj++)
                    for (int wj = r.x; wj < r.x + r.width; wj++)
                      if ((this.pixels[(yj * this.imageWidth + wj)] & 0xFFFFFF) == r.color)
                      {
                        this.pixels[(yj * this.imageWidth + wj)] = 16777215;
                      }
                      else
                        this.pixels[(yj * this.imageWidth + wj)] = 0;
                  ps.remove(r);
                  ps.add(j, new RectangleInfo(lp, h, r.x + r.width - lp, 1, r.color));
                  psCount = ps.size();
                  merged = false;
                }
              }
              j++;
            }
            break;
        }

        // Rectangles still open at the end are painted over their whole height, last row included.
        for (int n = 0; n < ps.size(); n++) {
          RectangleInfo r = ps.get(n);

          for (int y = r.y; y < r.y + r.height; y++)
            for (int x = r.x; x < r.x + r.width; x++)
              if ((this.pixels[(y * this.imageWidth + x)] & 0xFFFFFF) == r.color)
              {
                this.pixels[(y * this.imageWidth + x)] = 16777215;
              }
              else
                this.pixels[(y * this.imageWidth + x)] = 0;
        }
        // Horizontal pass: in each row, a black run that reaches 100 pixels is turned white, the
        // first 100 at once and any further ones pixel by pixel. Pixels that are neither black nor
        // white leave the count unchanged. Example: a 120-pixel black run is whitened completely,
        // while a 99-pixel run stays.
        int MaxVerticalBlankLineLength =100;
        for (int y = this.originY; y < this.originY + this.regionHeight; y++){
          int count = 0;

          for (int x = this.originX; x < this.originX + this.regionWidth; x++)
          {
            int color = this.pixels[(y * this.imageWidth + x)] & 0xFFFFFF;

            if (color == 0)
            {
              count++;

              if (count > MaxVerticalBlankLineLength)
              {
                this.pixels[(y * this.imageWidth + x)] = 16777215;
                continue;
              }
              if (count == MaxVerticalBlankLineLength)
              {
                for (int z = x - count + 1; z <= x; z++)
                {
                  this.pixels[(this.imageWidth * y + z)] = 16777215;
                }
              }

            }
            else if (color == 16777215)
            {
              count = 0;
            }
          }
        }

        // Vertical pass with the same rule applied per column, with a limit of 30 rows.
        int MaxHorizontalBlankLineLength = 30;
        for (int x = this.originX; x < this.originX + this.regionWidth; x++)
        {
          int count = 0;

          for (int y = this.originY; y < this.originY + this.regionHeight; y++)
          {
            int color = this.pixels[(y * this.imageWidth + x)] & 0xFFFFFF;

            if (color == 0)
            {
              count++;

              if (count > MaxHorizontalBlankLineLength)
              {
                this.pixels[(y * this.imageWidth + x)] = 16777215;
                continue;
              }
              if (count == MaxHorizontalBlankLineLength)
              {
                for (int z = y - count + 1; z <= y; z++)
                {
                  this.pixels[(this.imageWidth * z + x)] = 16777215;
                }
              }

            }
            else if (color == 16777215)
            {
              count = 0;
            }

          }

        }

        return;
     }
     
     private void prepareBuckets(int row,ArrayList<ColorRun> list,HashMap<Integer,HashSet<Integer>> xLeft,TreeMap<Integer,ArrayList<ColorRun>> xRight){
    }
     
    /**
     * Makes the area black and white by color frequency. A color that repeats 100 times after its
     * first pixel, 101 pixels in a row, is treated as background, and the count carries across row
     * ends. In the second pass background colors become white except black, which stays black, and
     * every other color becomes black.
     */
    private void thresholdColors() {

        HashMap<Integer, Integer> colors = new HashMap<Integer, Integer>();
        int last_color = 0;
        int black_count = 0;

        int beginY = this.originY;
        int endY = beginY + this.regionHeight;
        int beginX = this.originX;
        int endX = beginX + this.regionWidth;

        for (int i = beginY; i < endY; i++) {
            int pi = i * this.imageWidth;
            for (int j = beginX; j < endX; j++) {
                if (this.pixels[pi + j] != last_color) {
                    last_color = this.pixels[pi + j];
                    black_count = 0;
                } else if (this.pixels[pi + j] == last_color) {
                    black_count++;

                    if (black_count >= 100) {

                        if (colors.containsKey(last_color)) {
                            colors.put(last_color, colors.get(last_color) + 1);
                        } else {
                            colors.put(last_color, 0);
                        }
                    }
                }
            }
        }
        for (int i = beginY; i < endY; i++) {
            int pi = i * this.imageWidth;
            for (int j = beginX; j < endX; j++) {
                if (colors.containsKey(this.pixels[pi + j])) {
                    if (this.pixels[pi + j] == 0) {
                        this.pixels[pi + j] = 0;
                    } else {
                        this.pixels[pi + j] = 0xFFFFFF;
                    }
                } else {
                    this.pixels[pi + j] = 0;
                }
            }
        }

        return;
        
    }

    /**
     * Scans each row of the area while keeping a two-color palette of the current segment, which
     * starts at runX. When addColor returns null, the segment up to x goes to fillRegionRow if
     * canExtendRow accepts it, and a new segment starts at x; otherwise the new segment starts
     * with the last run of palette color 1 when isSolidRun confirms it, or at x. The row's last
     * segment is checked the same way.
     */
    private void scanRows() {
        IndexedPalette palette = new IndexedPalette(1, 2);
        int startY = originY;
        int endY = startY + regionHeight;
        int startX = originX;
        int endX = startX + regionWidth;
        for (int y = startY; y < endY; y++) {
            int yi = y * imageWidth;
            int runX = startX;
            palette.clear();
            for (int x = startX; x < endX; x++) {
                int color = pixels[yi + x] & 0xFFFFFF;

                IndexedPalette.PaletteEntry entry = palette.addColor(color, 1);
                if (entry == null) {
                    if (canExtendRow(pixels, y, yi, runX, x, palette)) {
                        fillRegionRow(pixels, y, yi, runX, x, palette);
                        palette.clear();
                        palette.addColor(color, 1);
                        runX = x;
                    } else {
                        entry = palette.getEntry(1);
                        int entryColor = entry.color;
                        int count = entry.count;
                        palette.clear();
                        // isSolidRun checks count pixels starting at x - count - 1. Example: count
                        // 5 at x 40 checks columns 34..38.
                        if (isSolidRun(pixels, yi + x - count - 1, count, entryColor)) {
                            palette.addColor(entryColor, count);
                            runX = x - count - 1;
                        } else {
                            runX = x;
                        }
                        palette.addColor(color, 1);
                    }
                }
            }

            if (canExtendRow(pixels, y, yi, runX, endX, palette)) {
                fillRegionRow(pixels, y, yi, runX, endX, palette);
            }
        }

    }

    /**
     * True when ca lies within cb on both axes, edges included, using the Cell layout where bottom
     * and right are the top and left edges. Identical cells count as inside each other.
     */
    private boolean isInside(Cell ca, Cell cb) {
        return ca.bottom >= cb.bottom && ca.cellHeight <= cb.cellHeight && ca.right >= cb.right && ca.cellWidth <= cb.cellWidth;
    }

    /**
     * Splits cells 20 or more rows tall into horizontal bands. Rows that are not a single color
     * form bands, and a band is cut off as a new cell when a uniform row ends it after more than 4
     * rows; a cell that yields a band is removed, and a last band is added when the cell ends
     * inside one. Cells 31 or more rows tall with no band, and new cells that tall, are cut into
     * 16-row strips. Strips without exactly two colors are not added.
     */
    private void splitTallRegions() {

        List<Integer> removes = new ArrayList<Integer>();

        int previous_region_count = regions.size();
        for (int i = regions.size() - 1; i >= 0; i--) {
            Cell cell = regions.get(i);
            if ((cell.cellHeight - cell.bottom) >= 20) {
                int start = -1;
                int end = -1;
                boolean madeNew = false;
                for (int y = cell.bottom; y < cell.cellHeight; y++) {
                    if (!isRowUniform(y, cell.right, cell.cellWidth)) {
                        if (start == -1) {
                            start = y;
                        }
                    } else {
                        if (start > -1 && y - start > 4) {
                            if (end == -1) {
                                removes.add(i);
                                madeNew = true;
                            }
                            createRegionWithColors(start, y, cell.right, cell.cellWidth);
                            start = -1;
                            end = y;
                        }
                    }
                }

                if (start > -1 && end > -1 && cell.cellHeight > end) {
                    createRegionWithColors(start, cell.cellHeight, cell.right, cell.cellWidth);
                }

                if (!madeNew && (cell.cellHeight - cell.bottom) >= 31) {
                    removes.add(i);
                    int offset = 1;
                    int length = 16;
                    // Example: a cell from row 100 to 140 becomes strips 100..116, 116..132 and
                    // 132..140, ends exclusive.
                    for (int y = cell.bottom; y < cell.cellHeight;) {
                        int heightLimit = Math.min(y + length, cell.cellHeight);
                        createRegionWithColors(y, heightLimit, cell.right, cell.cellWidth);
                        y = heightLimit;
                    }
                }
            }
        }

        // Visits only the cells appended by the loop above. Cells appended here lie beyond the
        // loop's starting index and are not revisited.
        for (int i = regions.size() - 1; i >= previous_region_count; i--) {
            Cell cell = regions.get(i);
            if ((cell.cellHeight - cell.bottom) >= 31) {
                removes.add(i);
                int length = 16;
                for (int y = cell.bottom; y < cell.cellHeight;) {
                    int heightLimit = Math.min(y + length, cell.cellHeight);
                    createRegionWithColors(y, heightLimit, cell.right, cell.cellWidth);
                    y = heightLimit;
                }
            }
        }

        // Sorting lets the descending loop remove higher indexes before lower ones, so each
        // removal leaves the remaining indexes valid.
        Collections.sort(removes);
        for (int i = removes.size() - 1; i >= 0; i--) {
            regions.remove(removes.get(i).intValue());
        }
    }

    /**
     * For each cell, hasTwoColors refreshes left and top from its counts, the bounds are replaced
     * by what OcrImageUtils.findGlyphBounds returns for the cell and its left color, and
     * expandRegion grows it vertically. Then the left and right edges move outward, as far as
     * spanX and spanY, until a column holds a color missing from the cell's charMap, and
     * expandRegion runs again with the new width. width is used as the row stride.
     */
    private void refineRegions(int[] pixels, int width) {
        for (int i = 0; i < regions.size(); i++) {
            Cell cell = regions.get(i);
            hasTwoColors(cell);
            int maxLeft = cell.spanX;
            int maxRight = cell.spanY;
            Rectangle rect = OcrImageUtils.findGlyphBounds(pixels, this.imageWidth, cell.right, cell.bottom, cell.cellWidth, cell.cellHeight, cell.left);
            cell.right = rect.x;
            cell.bottom = rect.y;
            cell.cellWidth = rect.x + rect.width;
            cell.cellHeight = rect.y + rect.height;
            expandRegion(pixels, width, cell);

            boolean found = false;
            for (int x = cell.right - 1; x >= maxLeft; x--) {
                int i_source = cell.bottom * width + x;
                for (int y = cell.bottom; y < cell.cellHeight; y++) {
                    int color = pixels[i_source] & 0xFFFFFF;
                    if (cell.charMap.get(color) == null) {
                        found = true;
                        cell.right = x + 1;
                        break;
                    }
                    i_source += width;
                }
                if (found) {
                    break;
                }
            }

            if (!found) {
                cell.right = maxLeft;
            }

            found = false;
            for (int x = cell.cellWidth; x < maxRight; x++) {
                int i_source = cell.bottom * width + x;
                for (int y = cell.bottom; y < cell.cellHeight; y++) {
                    int color = pixels[i_source] & 0xFFFFFF;
                    if (cell.charMap.get(color) == null) {
                        found = true;
                        cell.cellWidth = x;
                        break;
                    }
                    i_source += width;
                }
                if (found) {
                    break;
                }
            }

            if (!found) {
                cell.cellWidth = maxRight;
            }

            expandRegion(pixels, width, cell);
        }
    }

    /**
     * Grows a cell up and down through rows made only of its own colors. Upward, it stops below
     * the first row with a foreign color or the first uniform row, and the top stays put if
     * neither appears before row 0. Downward, it stops at a row with a foreign color, at the end
     * of the buffer, or at a uniform row that is the image's last row or is followed by another
     * uniform row.
     */
    private void expandRegion(int[] pixels, int width, Cell cell) {

        boolean found = false;

        int minTop = 0;
        for (int y = cell.bottom - 1; y >= minTop; y--) {
            int i_source = y * width;
            for (int x = cell.right; x < cell.cellWidth; x++) {
                int color = pixels[i_source + x] & 0xFFFFFF;
                if (cell.charMap.get(color) == null) {
                    cell.bottom = y + 1;
                    found = true;
                    break;
                }
            }
            if (found) {
                break;
            }

            if (isRowUniform(y, cell.right, cell.cellWidth)) {
                cell.bottom = y + 1;
                break;
            }

        }

        found = false;
        int maxSearch = Integer.MAX_VALUE;
        for (int y = cell.cellHeight; y < maxSearch; y++) {
            int i_source = y * width;
            if (i_source >= pixels.length) {
                cell.cellHeight = y;
                break;
            }

            for (int x = cell.right; x < cell.cellWidth; x++) {
                int color = pixels[i_source + x] & 0xFFFFFF;
                if (cell.charMap.get(color) == null) {
                    cell.cellHeight = y;
                    found = true;
                    break;
                }
            }

            if (found) {
                break;
            }

            if (isRowUniform(y, cell.right, cell.cellWidth)) {
                if (y == imageHeight - 1 || isRowUniform(y + 1, cell.right, cell.cellWidth)) {
                    cell.cellHeight = y;
                    break;
                }
            }

        }

    }

    /**
     * Sorts cells by top, then bottom, left and right. It then removes cells contained in another
     * cell, and afterwards cells under 6 rows, under 24 columns or with a single color.
     * Containment is checked against the last kept cell, earlier cells back to one ending above
     * this cell's top, and later cells up to one starting below its bottom; walking from the end
     * means that of two identical cells only the earlier stays.
     */
    private void sortAndPrune() {
        Collections.sort(regions, new Comparator<Cell>() {

            public int compare(Cell ca, Cell cb) {
                if (ca.bottom != cb.bottom) {
                    return ca.bottom - cb.bottom;
                }

                if (ca.cellHeight != cb.cellHeight) {
                    return ca.cellHeight - cb.cellHeight;
                }

                if (ca.right != cb.right) {
                    return ca.right - cb.right;
                }
                return ca.cellWidth - cb.cellWidth;

            }
        });
        Cell last = null;

        for (int i = regions.size() - 1; i >= 0; i--) {
            Cell cell = regions.get(i);
            boolean drop = false;

            if (last != null && isInside(cell, last)) {
                drop = true;
            } else {
                for (int s = i - 1; s >= 0; s--) {
                    Cell cs = regions.get(s);
                    if (isInside(cell, cs)) {
                        drop = true;
                        break;
                    } else if (cs.cellHeight < cell.bottom) {
                        break;
                    }
                }
            }

            if (!drop) {

                for (int s = i + 1; s < regions.size(); s++) {
                    Cell cs = regions.get(s);
                    if (isInside(cell, cs)) {
                        drop = true;
                        break;
                    } else if (cs.bottom > cell.cellHeight) {
                        break;
                    }
                }

            }

            if (drop) {
                regions.remove(i);
            } else {
                last = cell;
            }
        }

        for (int i = regions.size() - 1; i >= 0; i--) {
            Cell cell = regions.get(i);
            int width = cell.cellWidth - cell.right;
            if ((cell.cellHeight - cell.bottom) < 6 || (width < 24) || cell.charMap.size() == 1) {
                regions.remove(i);
            }
        }
    }

    /**
     * True when every pixel of row in [start, end) matches the one at start, ignoring the top
     * byte; a range of one pixel or less counts as uniform. Reads the shared pixels field, not a
     * passed array.
     */
    private boolean isRowUniform(int row, int start, int end) {
        int i = row * imageWidth;
        int color = pixels[i + start] & 0xFFFFFF;
        for (int x = start + 1; x < end; x++) {
            if ((pixels[i + x] & 0xFFFFFF) != color) {
                return false;
            }
        }
        return true;
    }

    /**
     * Decides whether a two-color segment of at least 4 pixels is kept. It is rejected when
     * palette color 0 appears once and is the first pixel, when color 1 appears once and is the
     * last pixel, or when a color appearing twice fills both the first and the last pixel. endX is
     * exclusive, so endX - 1 is the last pixel. Example: a five-pixel segment whose two outer
     * pixels are the only ones of their color fails the last test.
     */
    private boolean canExtendRow(int[] pixels, int y, int yi, int startX, int endX, IndexedPalette palette) {
        if (palette.getTotalCount() < 4) {
            return false;
        }

        if (palette.getCount(0) == 1 && (pixels[yi + startX] & 0xFFFFFF) == (palette.getColor(0) & 0xFFFFFF)) {
            return false;
        }

        if (palette.getCount(1) == 1 && (pixels[yi + endX - 1] & 0xFFFFFF) == (palette.getColor(1) & 0xFFFFFF)) {
            return false;
        }

        if (palette.getCount(0) == 2 || palette.getCount(1) == 2) {
            int exclude = palette.getColor(0) & 0xffffff;
            if (palette.getCount(1) == 2) {
                exclude = palette.getColor(1) & 0xffffff;
            }
            if ((pixels[yi + startX] & 0xFFFFFF) == exclude && (pixels[yi + endX - 1] & 0xFFFFFF) == exclude) {
                return false;
            }
        }
        return true;
    }

    /**
     * Adds the segment fromX..toX-1 of row y to a cell that ends right above it (cellHeight == y)
     * and overlaps it in columns, trying cells newest first and stopping at the first that
     * accepts; otherwise it starts a new one-row cell. The accepted cell is narrowed to the
     * overlap, parts sticking out more than 4 columns become cells of their own with their colors
     * subtracted, spanX and spanY widen to cover the segment, and the cell grows down to y + 1.
     */
    private void fillRegionRow(int[] pixels, int y, int yi, int fromX, int toX, IndexedPalette palette) {

        List<Integer> colorSet = new ArrayList<Integer>();
        for (int i = 0; i < palette.getUsedCount(); i++) {
            IndexedPalette.PaletteEntry entry = palette.getEntry(i);
            if (entry.index != -1) {
                colorSet.add(entry.color);
            }
        }

        Collections.sort(colorSet);

        for (int i = regions.size() - 1; i >= 0; i--) {
            Cell cell = regions.get(i);
            if (cell.cellHeight != y || cell.right >= toX || cell.cellWidth <= fromX) {
                continue;
            }

            // The color test runs only when the segment or the cell has more than one color. It
            // counts at most one missing color, so a cell is passed over when it already has two
            // colors and the segment adds another, or when it has more than two.
            if (colorSet.size() > 1 || cell.charMap.size() > 1) {
                int missed = 0;
                for (int c = 0; c < colorSet.size(); c++) {
                    Integer color = colorSet.get(c);
                    if (cell.charMap.get(color) == null) {
                        missed++;
                        break;
                    }
                }
                if ((missed + cell.charMap.size() > 2)) {
                    continue;
                }
            }

            applyColors(cell, palette);

            int newRight = Math.max(cell.right, fromX);
            int newWidth = Math.min(cell.cellWidth, toX);

            int newLeft = Math.min(cell.spanX, fromX);
            int newTop = Math.max(cell.spanY, toX);

            // Example: a cell over columns 10..59 (right 10, cellWidth 60) and a segment over
            // 20..69 give newRight 20 and newWidth 60. The 10 columns 10..19 exceed 4 and become
            // their own cell, and nothing is cut on the right.
            if (newRight - cell.right > 4) {
                Map<Integer, Integer> charMap = countColors(cell.bottom, cell.cellHeight, cell.right, newRight);
                createRegionFromMap(cell.bottom, cell.cellHeight, cell.right, newRight, charMap);
                if (charMap != null) {
                    subtractColors(cell, charMap);
                }
            }

            if (cell.cellWidth - newWidth > 4) {
                Map<Integer, Integer> charMap = countColors(cell.bottom, cell.cellHeight, newWidth, cell.cellWidth);
                createRegionFromMap(cell.bottom, cell.cellHeight, newWidth, cell.cellWidth, charMap);
                if (charMap != null) {
                    subtractColors(cell, charMap);
                }
            }

            cell.cellHeight = y + 1;
            cell.right = newRight;
            cell.cellWidth = newWidth;

            cell.spanX = newLeft;
            cell.spanY = newTop;

            return;
        }

        createRegion(y, y + 1, fromX, toX, palette);

    }

    /**
     * Takes the counts in used away from the cell's charMap, deleting colors that drop to zero or
     * below. A color the cell lacks counts as 0, so it is never added. A null map changes nothing.
     */
    private void subtractColors(Cell cell, Map<Integer, Integer> used) {
        if (used == null) {
            return;
        }

        Iterator<Map.Entry<Integer, Integer>> i = used.entrySet().iterator();
        while (i.hasNext()) {
            Map.Entry<Integer, Integer> entry = i.next();
            Integer key = entry.getKey();
            Integer current_value = cell.charMap.get(key);
            if (current_value == null) {
                current_value = 0;
            }
            int copy_value = current_value - entry.getValue();
            if (copy_value > 0) {
                cell.charMap.put(key, copy_value);
            } else {
                cell.charMap.remove(key);
            }
        }
    }

    /**
     * Counts the colors of rows startY..endY-1 and columns startX..endX-1 in a fresh two-color
     * palette and returns them as a color-to-pixel-count map. It returns null, with a debug log,
     * as soon as addColor returns null.
     */
    private Map<Integer, Integer> countColors(int startY, int endY, int startX, int endX) {
        IndexedPalette palette = new IndexedPalette(1, 2);
        for (int y = startY; y < endY; y++) {
            int yi = y * imageWidth;
            for (int x = startX; x < endX; x++) {
                int color = pixels[yi + x] & 0xFFFFFF;
                IndexedPalette.PaletteEntry entry = palette.addColor(color, 1);
                if (entry == null) {
                    logger.debug("calc color num failed, large than 2 colors. rc=[{},{},{},{}]", new Object[]{startX, startY, endX - startX, endY - startY});
                    return null;
                }
            }
        }

        Map<Integer, Integer> charMap = new HashMap<Integer, Integer>();
        accumulateColors(charMap, palette);

        return charMap;
    }

    /**
     * Adds the palette's counts on top of the cell's existing charMap instead of replacing it.
     */
    private void applyColors(Cell cell, IndexedPalette palette) {
        accumulateColors(cell.charMap, palette);
    }

    /**
     * Adds each palette entry whose index is not -1 to the map, summing with any count already
     * there.
     */
    private void accumulateColors(Map<Integer, Integer> charMap, IndexedPalette palette) {
        for (int i = 0; i < palette.getUsedCount(); i++) {
            IndexedPalette.PaletteEntry color_entry = palette.getEntry(i);
            if (color_entry.index != -1) {
                Integer count = charMap.get(color_entry.color);
                if (count == null) {
                    count = 0;
                }
                charMap.put(color_entry.color, count + color_entry.count);
            }
        }
    }

    /**
     * Builds a cell over rows y..endY-1 and columns startX..endX-1 with spanX 0 and spanY the
     * image width. It registers the cell only when it has exactly two colors; otherwise it returns
     * null and regions is unchanged.
     */
    private Cell createRegion(int y, int endY, int startX, int endX, IndexedPalette palette) {
        Cell cell = new Cell();
        cell.right = startX;
        cell.cellWidth = endX;
        cell.bottom = y;
        cell.cellHeight = endY;

        cell.spanX = 0;
        cell.spanY = imageWidth;

        applyColors(cell, palette);
        if (!hasTwoColors(cell)) {
            return null;
        }

        regions.add(cell);

        return cell;
    }

    /**
     * Counts the colors from the pixels first, so a range with more colors than the palette holds
     * yields null and no cell.
     */
    private Cell createRegionWithColors(int y, int endY, int startX, int endX) {
        return createRegionFromMap(y, endY, startX, endX, countColors(y, endY, startX, endX));
    }

    private Cell createRegionFromMap(int y, int endY, int startX, int endX, Map<Integer, Integer> charMap) {
        Cell cell = new Cell();
        cell.right = startX;
        cell.cellWidth = endX;
        cell.bottom = y;
        cell.cellHeight = endY;
        cell.spanX = 0;
        cell.spanY = imageWidth;

        // Null counts mean the range could not be counted, so no cell is made or registered.
        if (charMap == null) {
            return null;
        }
        cell.charMap.putAll(charMap);
        if (!hasTwoColors(cell)) {
            return null;
        }
        regions.add(cell);
        return cell;
    }

    /**
     * Accepts a cell only when charMap holds exactly two colors, and then sets left to the rarer
     * color and top to the more frequent one. With equal counts neither comparison changes
     * anything, so both fields get the color the map iterates first.
     */
    private boolean hasTwoColors(Cell cell) {
        if (cell.charMap.size() < 2) {
            return false;
        }

        if (cell.charMap.size() > 2) {
            return false;
        }

        Iterator<Map.Entry<Integer, Integer>> i = cell.charMap.entrySet().iterator();
        Map.Entry<Integer, Integer> min_entry = i.next();
        Map.Entry<Integer, Integer> max_entry = min_entry;

        while (i.hasNext()) {
            Map.Entry<Integer, Integer> entry = i.next();
            if (entry.getValue() < min_entry.getValue()) {
                min_entry = entry;
            } else if (entry.getValue() > max_entry.getValue()) {
                max_entry = entry;
            }
        }

        cell.left = min_entry.getKey();
        cell.top = max_entry.getKey();

        return true;
    }

    /**
     * True when the length pixels from flat index from all share color's low 24 bits; a length of
     * 0 gives true.
     */
    private boolean isSolidRun(int[] pixels, int from, int length, int color) {
        int end = from + length;
        for (int i = from; i < end; i++) {
            if ((pixels[i] & 0xFFFFFF) != (color & 0xFFFFFF)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Joins boxes that sit side by side with their edges up to 30 columns apart, when their union
     * is no taller than their summed heights plus padding. It returns the survivors ordered into
     * lines, left to right, and rebuilds the cell list from them. The regions parameter shadows
     * the field of the same name, and its merged slots are set to null in place.
     */
    @Override
    public List<Rectangle> filterRegions(List<Rectangle> regions) {
        Iterator<Rectangle> ri = regions.iterator();
        Map<Integer,List<Rectangle>> xToLefts = new HashMap<Integer,List<Rectangle>>();
        Map<Integer,List<Rectangle>> xTorights = new HashMap<Integer,List<Rectangle>>();
        Map<Integer,List<Rectangle>> yTotops = new HashMap<Integer,List<Rectangle>>();
        Map<Integer,List<Rectangle>> yTobottoms = new HashMap<Integer,List<Rectangle>>();
        while(ri.hasNext()){
            Rectangle r = ri.next();
            Integer top = (int)r.getY();
            Integer bottom = (int)r.getY()+(int)r.getHeight()-1;
            Integer left = (int)r.getX();
            Integer right = (int)r.getX()+(int)r.getWidth()-1;
            
            addToBucket(yTotops,top,r);
            addToBucket(yTobottoms,bottom,r);
            addToBucket(xToLefts, left, r);
            addToBucket(xTorights,right,r);
        }
        
        /*
         * 合并左侧
         * */
        for(int i=0;i<regions.size();i++){
            Rectangle r = regions.get(i);
            Integer left = (int)r.getX(); 
            int moveCursor = 1;
            outer_left:
            while(true){
                // Same left search as in mergeNearby but reaching 30 columns; landing on column 0
                // ends it and moves on to the right search.
                if(moveCursor <= 30){
                    Integer hitLeftEdge = left-moveCursor;
                    if(hitLeftEdge != 0){
                        if(xTorights.containsKey(hitLeftEdge)){
                            List<Rectangle> fallRights = xTorights.get(hitLeftEdge);
                            for(int j=0;j<fallRights.size();j++){
                                Rectangle fr = fallRights.get(j);
                                Rectangle union = fr.union(r);

                                if(union.getHeight() <= fr.getHeight()+r.getHeight()+this.padding){
                                    mergeInto(r, fr, union, yTotops, yTobottoms, xToLefts, xTorights);
                                    regions.remove(i);
                                    regions.add(i,null);
                                    break outer_left;
                                }
                            }
                        }
                        moveCursor++;
                        continue;
                    }
                }
                Integer rightEdge = (int)r.getX()+(int)r.getWidth()-1;
                right_truck:
                for(int moveRightCursor = 1; moveRightCursor <= 30; moveRightCursor++){
                    Integer hitRightEdge = rightEdge+moveRightCursor;
                    if(xToLefts.containsKey(hitRightEdge)){
                        List<Rectangle> fallLefts = xToLefts.get(hitRightEdge);
                        for(int j=0;j<fallLefts.size();j++){
                            Rectangle fl = fallLefts.get(j);
                            Rectangle union = fl.union(r);

                            if(union.getHeight() <= fl.getHeight()+r.getHeight()+this.padding){
                                mergeInto(r, fl, union, yTotops, yTobottoms, xToLefts, xTorights);
                                regions.remove(i);
                                regions.add(i,null);
                                break right_truck;
                            }
                        }
                    }
                }
                break;
            }
        }

        // order the remaining boxes line by line, left to right
        Map<Integer,List<Rectangle>> rows = new TreeMap<Integer,List<Rectangle>>();
        for(int i=0;i<regions.size();i++){
            Rectangle r = regions.get(i);
            if(r != null){
                addToBucket(rows, Integer.valueOf((int)r.getY()), r);
            }
        }
        TreeMap<Integer,TreeMap<Integer,Rectangle>> lines = new TreeMap<Integer,TreeMap<Integer,Rectangle>>();
        int lineIndex = -1;
        TreeMap<Integer,Rectangle> line = new TreeMap<Integer,Rectangle>();
        int lastY = -1;
        // A top fewer than 4 rows below the previous top joins the current line. Since lastY moves
        // with each top, tops 10, 13 and 16 all end up on one line. Within a line boxes are keyed
        // by x, so a box with the same x as an earlier one on that line replaces it.
        for (Map.Entry<Integer,List<Rectangle>> entry : rows.entrySet()) {
            int y = entry.getKey();
            if (lastY < 0) {
                lastY = y;
                for (Rectangle r : entry.getValue()) {
                    line.put((int)r.getX(), r);
                }
                continue;
            }
            if (y - lastY < 4) {
                lastY = y;
                for (Rectangle r : entry.getValue()) {
                    line.put((int)r.getX(), r);
                }
                continue;
            }
            lastY = y;
            lineIndex++;
            lines.put(lineIndex, line);
            line = new TreeMap<Integer,Rectangle>();
            for (Rectangle r : entry.getValue()) {
                line.put((int)r.getX(), r);
            }
        }
        // The last line is stored after the loop; with no boxes an empty line is stored and the
        // result is empty.
        lineIndex++;
        lines.put(lineIndex, line);
        Iterator<Map.Entry<Integer,TreeMap<Integer,Rectangle>>> li = lines.entrySet().iterator();
        List<Rectangle> rlist = new ArrayList<Rectangle>();
        while (li.hasNext()) {
            for (Map.Entry<Integer,Rectangle> entry : li.next().getValue().entrySet()) {
                rlist.add(entry.getValue());
            }
        }
        // The field gets a fresh list, so a list obtained earlier from getCells no longer changes.
        this.regions = new ArrayList<Cell>();
        for (Rectangle box : rlist) {
            Cell cell = new Cell();
            cell.right = box.x;
            cell.cellWidth = box.x + box.width;
            cell.bottom = box.y;
            cell.cellHeight = box.y + box.height;
            cell.left = 0;
            cell.top = 0xFFFFFF;
            this.regions.add(cell);
        }
        return rlist;
    }
    
    @Override
    public boolean isInverted() {
        return horizontalSplit;
    }

    @Override
    public void setInverted(boolean split) {
        horizontalSplit = split;
    }

    @Override
    public boolean isDenoised() {
        return verticalSplit;
    }

    @Override
    public void setDenoised(boolean deep) {
        verticalSplit = deep;
    }

    @Override
    public boolean isDebug() {
        return merged;
    }

    @Override
    public void setDebug(boolean debug) {
        merged = debug;
    }

    /**
     * Returns the live list, not a copy: the next detectRegions clears it, while filterRegions
     * swaps in a new list.
     */
    @Override
    public List<Cell> getCells() {
        return regions;
    }

    /**
     * index must be below getCells().size(); otherwise List.get throws IndexOutOfBoundsException.
     */
    @Override
    public Cell getCell(int index) {
        return regions.get(index);
    }

    /**
     * Draws the area's current pixels into an image imageWidth wide and regionHeight tall, one row
     * per area row starting at column 0. It overlays each cell as a translucent red fill with a
     * more opaque red border, writes the image as a timestamped PNG to a temporary directory and
     * returns it. Write errors are printed, not thrown.
     */
    private BufferedImage renderPreview() {
        int imageHeight = this.regionHeight;
        int[] rowPixels = new int[this.regionWidth];
        BufferedImage image = new BufferedImage(imageWidth, imageHeight, BufferedImage.TYPE_INT_RGB);
        for (int i = 0; i < imageHeight; i++) {
            int idx = (i + this.originY) * this.imageWidth + this.originX;
            System.arraycopy(this.pixels, idx, rowPixels, 0, this.regionWidth);
            image.getRaster().setDataElements(0,i,this.regionWidth,1,rowPixels);
        }

        // Alpha 64 and 128 out of 255 make the fill about a quarter opaque and the border about
        // half, blended by Graphics2D over the opaque pixels.
        Color fInner = new Color(255, 0, 0, 64);
        Color fBorder = new Color(255, 0, 0, 128);

        Graphics2D g = image.createGraphics();
        for (int i = 0; i < regions.size(); i++) {
            Cell region = regions.get(i);
            g.setColor(fInner);
            g.fillRect(region.right, region.bottom, region.cellWidth - region.right, region.cellHeight - region.bottom);
            g.setColor(fBorder);
            g.drawRect(region.right, region.bottom, region.cellWidth - region.right, region.cellHeight - region.bottom);
        }

        g.dispose();
        try {
            ImageIO.write(image, "png", new File("/tmp/divide-" + System.currentTimeMillis() + ".png"));
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return image;
    }
}
