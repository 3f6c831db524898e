/*
 * Reduces a set of RGB colors to at most maxColorCount representative colors with an octree.
 * Colors arrive either as palette entries weighted by their counts (quantize) or as packed R,G,B
 * byte triples weighted once each (quantizePixels). insertColor routes each color down eight
 * levels, choosing a child from one bit of each channel, and sums channels into leaves at level 8.
 * Interior nodes sit in per-level linked lists, from which reduceOnce repeatedly folds the
 * lightest node of the deepest level into a leaf. assignIndex then numbers the leaves and turns
 * their sums into averages, which getColorIndex and fillColorTable read, so a quantize call must
 * come first.
 */
package com.zentario.desktop.quantize;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OctreeQuantizer implements ColorQuantizer {

    private static final Logger logger = LoggerFactory.getLogger(OctreeQuantizer.class);

    /**
     * node struct for octree
     */
    private static class OctreeNode {
        int nodeId; //sequential id, used in trace output
        boolean isLeaf;                 /* Is this an interior or leaf node */
        int colorIndex = -1;            /* Index into palette */
        int pixelCount;                 /* Number of pixels represented by this leaf */
        int redSum, greenSum, blueSum;  /* Sum of red, green, and blue values */

        OctreeNode[] children = new OctreeNode[8];   /* Pointers to any child nodes */
        OctreeNode nextNode;              /* Pointer to next reducible node */
        OctreeNode prevNode;              /* Pointer to prev reducible node */
        OctreeNode parentNode;

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("OctreeNode{");
            sb.append("id=").append(nodeId);
            sb.append(", blIsLeaf=").append(isLeaf);
            sb.append(", inColorIndex=").append(colorIndex);
            sb.append(", uiPixelCount=").append(pixelCount);
            sb.append(", uiRedSum=").append(redSum);
            sb.append(", uiGreenSum=").append(greenSum);
            sb.append(", uiBlueSum=").append(blueSum);
            final List ids = new ArrayList<>();
            for (int i = 0; i < children.length; i++) {
                if (children[i] != null) {
                    ids.add(children[i].nodeId);
                }
            }
            sb.append(", childs=").append(ids);
            sb.append(", ptrNext=").append(nextNode != null ? nextNode.nodeId : "");
            sb.append(", ptrPrev=").append(prevNode != null ? prevNode.nodeId : "");
            sb.append(", parent=").append(parentNode != null ? parentNode.nodeId : "");
            sb.append('}');
            return sb.toString();
        }
    }

    /**
     * Largest pixelCount any leaf reached during insertion or reduction, zeroed at the start of
     * each run.
     */
    int maxWeight; //max pixel count in one quantize color;

    /**
     * Incremented by createNode for each level-8 node and lowered when reduceOnce folds several
     * children into one leaf.
     */
    int leafCount;

    /**
     * Head of a doubly linked list of interior nodes for each depth, chained through nextNode and
     * prevNode. Slot 8 stays empty because level-8 nodes are leaves.
     */
    OctreeNode[] reducibleNodes; /* Array of reducible nodes */

    OctreeNode root; /* Palette octree */

    private int nodeCount;

    /**
     * Read once per instance, so a later log level change does not switch tree dumps or merge
     * tracing on or off.
     */
    private boolean traceEnabled = logger.isTraceEnabled();

    public OctreeQuantizer() {
        maxWeight = 0;
        leafCount = 0;
        root = null;
        reducibleNodes = new OctreeNode[9];
    }

    /**
     * Each entry's color is split into channel bytes and inserted with its count as weight. The
     * result is the number of palette indexes assigned, which equals the leaf count after
     * reduction.
     */
    @Override
    public int quantize(IndexedPalette colorTable, int maxColorCount) {
        if (maxColorCount > 256 || maxColorCount < 1) {
            throw new IllegalArgumentException("maxColors must between 1~256");
        }
        if (root != null) {
            reset();
        }
        leafCount = 0;
        maxWeight = 0;
        for (int i = 0; i < colorTable.getUsedCount(); i++) {
            IndexedPalette.PaletteEntry entry = colorTable.getEntry(i);
            final int color = entry.color;
            final byte r = (byte) ((color >> 16) & 0xff);
            final byte g = (byte) ((color >> 8) & 0xff);
            final byte b = (byte) ((color >> 0) & 0xff);
            root = insertColor(root, r, g, b, entry.count, 0);

            if (root == null) {
                reset();
                return 0;
            }
        }

        // The loop body is empty because reduceOnce does the work. A false return ends reduction
        // even if leafCount still exceeds maxColorCount.
        while (leafCount > maxColorCount && reduceOnce()) {
        }
        // Assign palette indexes
        return assignIndex(root, 0);
    }

    /**
     * Reads pixelCount pixels as consecutive R,G,B bytes, so pixels must hold at least pixelCount
     * * 3 elements. Each pixel has weight 1.
     */
    public int quantizePixels(byte[] pixels, int pixelCount, int maxColorCount) {
        if (maxColorCount > 256 || maxColorCount < 1) {
            throw new IllegalArgumentException("maxColors must between 1~256");
        }
        if (root != null) {
            reset();
        }

        OctreeNode tempRoot = null;
        leafCount = 0;
        maxWeight = 0; //pixel count for the max color
        byte r, g, b;
        final int ndxPixel = pixelCount * 3;
        for (int i = 0; i < ndxPixel; i += 3) {
            r = pixels[i];
            g = pixels[i + 1];
            b = pixels[i + 2];
            tempRoot = insertColor(tempRoot, r, g, b, 1, 0);
            if (tempRoot == null) {
                reset();
                return 0;
            }
        }

        //reduce to max color count
        while (leafCount > maxColorCount && reduceOnce()) {
        }

        // Assign palette indexes
        final int colorCount = assignIndex(tempRoot, 0);
        // The tree built in tempRoot is stored in root only once indexes are assigned.
        root = tempRoot;

        return colorCount;
    }

    /**
     * Follows the same bit path insertColor used, most significant bit first, and stops at the
     * first leaf, so a color whose subtree was folded maps to the folded node's index. For
     * example, at level 0, red 0x80, green 0x00 and blue 0xFF select child 4|0|1 = 5. Any inserted
     * color has such a path.
     */
    @Override
    public int getColorIndex(byte red, byte green, byte blue) {
        int level = 0;
        int pixel;
        byte[] k = {(byte) 0x80, (byte) 0x40, (byte) 0x20, (byte) 0x10, (byte) 0x08,
                (byte) 0x04, (byte) 0x02, (byte) 0x01};
        OctreeNode node = root;

        while (!node.isLeaf) {
            int shift = 7 - level;
            int r = red & 0xff;
            int g = green & 0xff;
            int b = blue & 0xff;
            pixel = (((r & k[level]) >> shift) << 2)
                    | (((g & k[level]) >> shift) << 1)
                    | ((b & k[level]) >> shift);
            node = node.children[pixel];
            level++;
        }
        return node.colorIndex;
    }

    public int getMaxWeight() {
        return maxWeight;
    }

    public int getLeafCount() {
        return leafCount;
    }

    public boolean isEmpty() {
        return root == null;
    }

    /**
     * Needs assignIndex to have run, and colorTable needs three bytes per assigned index.
     */
    @Override
    public void fillColorTable(byte[] colorTable) {
        fillPalette(root, colorTable);
    }

    /**
     * traverse all leaf node for fill image palette
     */
    private void fillPalette(OctreeNode node, byte[] colorTable) {

        // After assignIndex the sums hold averages from 0 to 255, so the byte casts keep the whole
        // value.
        if (node.isLeaf) {
            final int index = node.colorIndex * 3;
            colorTable[index] = (byte) node.redSum;
            colorTable[index + 1] = (byte) node.greenSum;
            colorTable[index + 2] = (byte) node.blueSum;
        } else {
            for (int i = 0; i < 8; i++) {
                if (node.children[i] != null) {
                    fillPalette(node.children[i], colorTable);
                }
            }
        }
    }

    /**
     * A level-8 node becomes a leaf and is counted in leafCount. Every other node is pushed at the
     * head of its level's reducible list, and the old head's prevNode is fixed. The root lands in
     * slot 0, which reduceOnce never reads. nodeCount keeps growing across runs and only labels
     * trace output.
     */
    private OctreeNode createNode(int level) {

        OctreeNode node = new OctreeNode();
        if (node == null) {
            return null;
        }

        node.nodeId = nodeCount++;
        node.isLeaf = (level == 8);
        if (node.isLeaf) {
            leafCount++;
        } else {
            node.nextNode = reducibleNodes[level];
            if (node.nextNode != null) {
                node.nextNode.prevNode = node;
            }
            reducibleNodes[level] = node;
        }
        return node;
    }

    /**
     * The deepest non-empty level is chosen, so every node below it is already a leaf, and the
     * popped node's children are all leaves carrying pixel counts. Folding n children into the
     * node leaves one leaf where there were n, so leafCount drops by n - 1, and a single child
     * leaves it unchanged.
     */
    private boolean reduceOnce() {
        int i;

        // Find the deepest level containing at least one reducible node
        for (i = 7; i > 0 && reducibleNodes[i] == null; i--) ;

        // The search stops above level 0, so the root is never folded. False means no level from 1
        // to 7 has a node left.
        if (i == 0) {
            logger.trace("cann't merge last level colors");
            return false;
        }

        // only merge the node which has min pixel count
        OctreeNode node = popLeastNode(reducibleNodes, i);

        // Captured before the merge so the trace line can show the node's prior state.
        StringBuilder sb = new StringBuilder(64);
        sb.append(node);

        // Remove children and accumulate colors
        int nColors = 0;
        for (i = 0; i < 8; i++) {
            if (node.children[i] != null) {
                mergeNodes(node, node.children[i]);
                node.children[i] = null;
                ++nColors;
            }
        }

        // The node keeps its slot in its parent's children and is now the leaf where getColorIndex
        // stops.
        node.isLeaf = true;

        if (node.pixelCount > maxWeight) {
            maxWeight = node.pixelCount;
        }

        //colors tobe reduced
        if (nColors > 1) {
            leafCount -= (nColors - 1);
            logger.trace("reduce node: {} => {}, reduce colors: {}", sb.toString(), node, nColors - 1);
            traceTree(node);
        }
        return true;
    }

    /**
     * Climbs parentNode links to the root and logs an indented dump of the whole tree, only when
     * trace logging was on at construction.
     */
    private void traceTree(OctreeNode node) {
        // trace the color tree that node belongs to, from its top
        if (!traceEnabled) {
            return;
        }
        while (node.parentNode != null) {
            node = node.parentNode;
        }
        StringBuilder sb = new StringBuilder(256);
        sb.append("\n");
        dumpNode(sb, node, 0, false);
        logger.trace(sb.toString());
    }

    /**
     * A node with several children starts new lines, each child indented by (depth - 1) * 8
     * spaces. A single child continues on the same line, so an unbranched path prints as one row.
     * Leaves show id, average color and pixel count.
     */
    private void dumpNode(StringBuilder sb, OctreeNode node, int depth, boolean isOneChild) {
        if (depth > 0 && !isOneChild) {
            sb.append(StringUtils.rightPad("", (depth - 1) * 8));
        }
        if (node.isLeaf) {
            sb.append(StringUtils.rightPad(String.valueOf(node.nodeId), 4)).append("(" + nodeHexColor(node) + "," + node.pixelCount + ")");
        } else {
            sb.append(StringUtils.rightPad(String.valueOf(node.nodeId), 8));
        }
        if (node.children != null) {
            int childCount = 0;
            OctreeNode oneChildNode = null;

            for (int i = 0; i < node.children.length; i++) {
                if (node.children[i] != null) {
                    oneChildNode = node.children[i];
                    childCount++;
                }
            }
            if (childCount > 1) {
                sb.append("\n");
                for (int i = 0; i < node.children.length; i++) {
                    if (node.children[i] != null) {
                        dumpNode(sb, node.children[i], depth + 1, false);
                    }
                }
            } else if (childCount == 1) {
                dumpNode(sb, oneChildNode, depth + 1, true);
            } else {
                sb.append("\n");
            }
        }
    }

    /**
     * find the node with the least child pixel count among the level's siblings
     * and remove it from the reducible list
     */
    private OctreeNode popLeastNode(OctreeNode[] nodes, int level) {

        //if only one node, than no choice
        OctreeNode leastNode = nodes[level];
        OctreeNode node = leastNode;

        // Uses a strict less-than, so among equal sums the node nearest the list head wins.
        while (node.nextNode != null) {
            node = node.nextNode;
            if (childPixelSum(node) < childPixelSum(leastNode)) {
                leastNode = node;
            }
        }

        //remove from list
        if (leastNode == nodes[level]) {
            //move to head
            nodes[level] = leastNode.nextNode;
            // The new head must not point back at the removed node.
            if (nodes[level] != null) {
                nodes[level].prevNode = null;
            }
        } else {
            // A node that is not the head always has a prevNode, since createNode links every node
            // behind the previous head.
            leastNode.prevNode.nextNode = leastNode.nextNode;
            if (leastNode.nextNode != null) {
                leastNode.nextNode.prevNode = leastNode.prevNode;
            }
        }
        return leastNode;
    }

    /**
     * Sums only the direct children's pixelCount. Interior nodes hold 0 until folded, but
     * reduceOnce only asks when the children are leaves.
     */
    private int childPixelSum(OctreeNode node) {

        int size = 0;
        if (node.children != null) {

            for (int i = 0; i < node.children.length; i++) {
                if (node.children[i] != null) {
                    size += node.children[i].pixelCount;
                }
            }
            return size;
        }
        return 0;
    }

    /**
     * Creates missing nodes on the way down. At level 8 it adds the color weighted by pixelCount,
     * so red 10 with pixelCount 3 adds 30 to redSum. A null from a deeper level is passed back up
     * so that callers reset and return 0.
     */
    private OctreeNode insertColor(OctreeNode node, final byte r, final byte g, final byte b, int pixelCount, int level) {
        byte[] k = new byte[]{(byte) 0x80, (byte) 0x40, (byte) 0x20, (byte) 0x10, (byte) 0x08,
                (byte) 0x04, (byte) 0x02, (byte) 0x01};
        int pixel;
        if (node == null) {
            //use empty node
            node = createNode(level);
        }

        if (node == null) {
            return null;
        }

        if (node.isLeaf) {
            accumulateColor(node, (r & 0xFF) * pixelCount,
                    (g & 0xFF) * pixelCount,
                    (b & 0xFF) * pixelCount, pixelCount, true);
            if (node.pixelCount > maxWeight) {
                maxWeight = node.pixelCount;
            }
        } else {
            // At level 1 the mask is 0x40 and shift is 6, so each channel contributes one bit and
            // the child index is 0 to 7.
            int shift = 7 - level;
            int rr = r & 0xff;
            int gg = g & 0xff;
            int bb = b & 0xff;
            pixel = (((rr & k[level]) >> shift) << 2) |
                    (((gg & k[level]) >> shift) << 1) |
                    ((bb & k[level]) >> shift);

            //insert into the child subtree
            node.children[pixel] = insertColor(node.children[pixel], r, g, b, pixelCount, level + 1);
            // Sets parentNode on every descent, which traceTree uses to find the root.
            if (node.children[pixel] == null) {
                return null;
            } else {
                node.children[pixel].parentNode = node;
            }
        }
        return node;
    }

    /**
     * Hands the child's raw sums and count to accumulateColor with insert tracing off, and logs
     * its own before-and-after line instead.
     */
    private void mergeNodes(OctreeNode nodeAccept, final OctreeNode nodeHit) {
        // Accumulate weights
        final int redSum = nodeHit.redSum;
        final int greenSum = nodeHit.greenSum;
        final int blueSum = nodeHit.blueSum;
        final int pixelCount = nodeHit.pixelCount;

        // An empty side makes the merge trivial, so it is not logged.
        boolean emptyNode = (nodeAccept.pixelCount == 0 || nodeHit.pixelCount == 0);

        StringBuilder sb = null;
        if (!emptyNode && traceEnabled) {
            sb = new StringBuilder(64);
            sb.append(String.format("%s + %s => ", describeNode(nodeAccept), describeNode(nodeHit)));
        }

        accumulateColor(nodeAccept, redSum, greenSum, blueSum, pixelCount, false);

        if (!emptyNode && traceEnabled) {
            sb.append(describeNode(nodeAccept));
            logger.trace("mergeColors: " + sb.toString());
        }
    }

    /**
     * Only traced leaf inserts log here; merges pass trace false.
     */
    private void accumulateColor(OctreeNode node, int redSum, int greenSum, int blueSum, int pixelCount, boolean trace) {

        boolean emptyNode = (node.pixelCount == 0);

        StringBuilder sb = null;
        if (trace && !emptyNode && traceEnabled) {
            sb = new StringBuilder(64);
            sb.append(String.format("%s + %s => ", describeNode(node), formatColor(redSum, greenSum, blueSum, pixelCount)));
        }

        //merge the existing color based on weight ratio
        double sizeRadio = 1;
        // An empty node keeps sizeRadio at 1, so its first color always takes the plain-sum
        // branch.
        if (node.pixelCount > 0) {
            sizeRadio = (1d * pixelCount / node.pixelCount);
        }
        // When the incoming weight is under a tenth of the node's, its color is dropped and the
        // node's current average is extended by the extra count. For example, a node with redSum
        // 20000 over 100 pixels, receiving 5 pixels, gets 20000 + 200 * 5 = 21000 and keeps
        // average 200.
        if (sizeRadio < 0.1) {
            //ignore the less accumulate
            node.redSum += (node.redSum / node.pixelCount) * pixelCount;
            node.greenSum += (node.greenSum / node.pixelCount) * pixelCount;
            node.blueSum += (node.blueSum / node.pixelCount) * pixelCount;
            node.pixelCount += pixelCount;
        } else if (sizeRadio >= 10) {
            //override the cumulate
            node.redSum = (redSum / pixelCount) * node.pixelCount;
            node.greenSum = (greenSum / pixelCount) * node.pixelCount;
            node.blueSum = (blueSum / pixelCount) * node.pixelCount;
            node.pixelCount += pixelCount;
            node.redSum += (redSum);
            node.greenSum += (greenSum);
            node.blueSum += (blueSum);
        } else {
            //normal accumulate
            node.pixelCount += pixelCount;
            node.redSum += redSum;
            node.greenSum += greenSum;
            node.blueSum += blueSum;
        }

        if (trace && !emptyNode && traceEnabled) {
            sb.append(describeNode(node));
            logger.trace("newColor: " + sb.toString());
        }

    }

    /**
     * Divides by pixelCount to show the incoming average before its raw sums.
     */
    private String formatColor(int redSum, int greenSum, int blueSum, int pixelCount) {
        String hex = Integer.toHexString((redSum / pixelCount) << 16 | (greenSum / pixelCount) << 8 | (blueSum / pixelCount));

        return String.format("(#%s){r:%d, g:%d, b:%d, num: %d}", hex, redSum, greenSum, blueSum, pixelCount);
    }

    private String describeNode(OctreeNode node) {
        if (node.pixelCount == 0) {
            return String.format("node:%d-(empty)", node.nodeId);
        }
        return String.format("node:%d-(#%s){r:%d, g:%d, b:%d, num: %d}", node.nodeId, nodeHexColor(node),
                node.redSum, node.greenSum, node.blueSum, node.pixelCount);
    }

    /**
     * Averages use integer division, so they truncate, and the hex is left-padded to six digits.
     */
    private String nodeHexColor(OctreeNode node) {
        if (node.pixelCount == 0) {
            return "nocolor";
        }
        int r = node.redSum / node.pixelCount;
        int g = node.greenSum / node.pixelCount;
        int b = node.blueSum / node.pixelCount;

        return "#" + StringUtils.leftPad(Integer.toHexString(r << 16 | g << 8 | b), 6, '0');
    }

    /**
     * assign palette index for every leaf node
     */
    private int assignIndex(OctreeNode node, int index) {
        //find the node which is leaf
        if (node.isLeaf) {
            // Leaves take consecutive indexes in depth-first order over children 0 to 7, and the
            // next free index is returned, so the top call returns the leaf count. Sums become
            // averages and pixelCount becomes 1, so sums of 600, 300 and 0 over 3 pixels become
            // 200, 100 and 0.
            node.colorIndex = index;
            node.redSum /= node.pixelCount;
            node.greenSum /= node.pixelCount;
            node.blueSum /= node.pixelCount;
            node.pixelCount = 1;
            return index + 1;
        } else {
            // The running index is threaded through the children so numbering continues across
            // subtrees.
            int newIndex = index;
            for (int i = 0; i < 8; i++) {
                if (node.children[i] != null) {
                    newIndex = assignIndex(node.children[i], newIndex);
                }
            }
            return newIndex;
        }
    }

    /**
     * Detaches every descendant in post-order; the node passed in keeps its own fields.
     */
    private void clearChildren(OctreeNode node) {
        if (node == null) {
            return;
        }

        for (int i = 0; i < 8; i++) {
            if (node.children[i] != null) {
                clearChildren(node.children[i]);
                node.children[i] = null;
            }
        }
    }

    /**
     * root keeps its reference and only its descendants are detached, while the counters and every
     * reducible list are cleared.
     */
    private void reset() {
        clearChildren(root);
        leafCount = 0;
        maxWeight = 0;
        for (int i = 0; i < 9; i++) {
            reducibleNodes[i] = null;
        }
    }
}
