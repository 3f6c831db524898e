/*
 * Reduces the colors of an indexed palette to at most a requested number, using an octree keyed by
 * the bits of red, green and blue. quantize inserts each palette color, weighted by its pixel
 * count, down eight levels to a leaf, collapses single-child chains, then repeatedly merges the
 * leaf children of one parent until the leaf count is small enough or no merge is allowed.
 * assignIndices then numbers the leaves depth-first and turns their sums into average colors.
 * getColorIndex and fillColorTable read that final tree, so they must run after quantize.
 */
package com.zentario.desktop.quantize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 索引颜色量化
 */
public class OctreeQuantizer2 implements ColorQuantizer {
    private static final Logger logger = LoggerFactory.getLogger(OctreeQuantizer.class);
    /**
     * Tree node; a color's path picks one of eight children per level, and level 8 is where
     * inserted colors land.
     */
    private static class OctreeNode implements Comparable {
        int nodeId;
        /**
         * Depth from the root, 0 for the root and 8 for insertion leaves.
         */
        int level;
        /**
         * Set at level 8 on creation, and also on interior nodes that absorb their children during
         * shrinking or merging.
         */
        boolean leaf;

        /**
         * Stays -1 until assignIndices numbers the leaf.
         */
        int colorIndex;
        int pixelCount;
        /**
         * Count-weighted channel sums (value times pixels) until assignIndices divides them, after
         * which they hold the average channel value.
         */
        int redSum;
        int greenSum;
        int blueSum;
        OctreeNode children[];

        /**
         * Doubly linked list of non-leaf nodes on the same level, headed by levelHeads[level].
         */
        OctreeNode next;
        OctreeNode prev;
        /**
         * Set once in insertColor when the child is first linked; the root's parent stays null.
         */
        OctreeNode parent;

        OctreeNode() {
            colorIndex = -1;
            children = new OctreeNode[8];
        }

        int getChildCount() {
            int count = 0;
            for (OctreeNode child : children) {
                if (child != null) {
                    count++;
                }
            }
            return count;
        }

        List<OctreeNode> getChildren() {
            List<OctreeNode> ret = new ArrayList<OctreeNode>();
            for (OctreeNode child : children) {
                if (child != null) {
                    ret.add(child);
                }
            }
            return ret;
        }

        List<Integer> getChildIndexes() {
            List<Integer> ret = new ArrayList<>();
            for (OctreeNode child : children) {
                if (child != null) {
                    ret.add(child.nodeId);
                }
            }
            return ret;
        }

        /**
         * 清除所有子节点
         */
        public void clearChildren() {
            for (int i = 0; i < children.length; i++) {
                children[i] = null;
            }
        }

        /**
         * 统计出所有子节点的pixcels数量
         *
         * @return the total number of pixels of child nodes
         */
        public int sumChildPixels() {
            int sum = 0;
            for (OctreeNode child : children) {
                if (child != null) {
                    sum += child.pixelCount;
                }
            }

            return sum;
        }

        /**
         * 所有子节点是否都是叶节点
         */
        public boolean allChildrenLeaves() {
            // Null slots are skipped, so a node with no children also reports true.
            for (OctreeNode child : children) {
                if (child != null && !child.leaf) {
                    return false;
                }
            }
            return true;
        }

        /**
         * 统计出最大的两个子节点的pixcels数量之比值（第二大 / 最大），子节点不足两个时为0
         */
        public Double getChildRatio() {
            // Example: children with 10, 40 and 200 pixels sort to [10, 40, 200], giving 40 / 200
            // = 0.2; a ratio near 0 means one child dominates.
            List<Integer> values = new ArrayList<>();
            for (OctreeNode child : children) {
                if (child != null) {
                    values.add(child.pixelCount);
                }
            }
            if (values.size() >= 2) {
                Collections.sort(values);
                return 1.0 * values.get(values.size() - 2) / values.get(values.size() - 1);
            }
            return 0d;
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("OctreeNode{");
            sb.append("id=").append(nodeId);
            sb.append(", isLeaf=").append(leaf);
            sb.append(", colorIndex=").append(colorIndex);
            sb.append(", pixels=").append(pixelCount);
            sb.append(", redSum=").append(redSum);
            sb.append(", greenSum=").append(greenSum);
            sb.append(", blueSum=").append(blueSum);
            sb.append(", children=").append(getChildIndexes());
            sb.append(", next=").append(next != null ? next.nodeId : "");
            sb.append(", prev=").append(prev != null ? prev.nodeId : "");
            sb.append(", parent=").append(parent != null ? parent.nodeId : "");
            sb.append('}');
            return sb.toString();
        }

        /**
         * 按像素数升序，像素数相同时按树层、节点编号倒序
         *
         * @param n
         */
        public int compareByPixels(OctreeNode n) {
            // Ties on pixels put the deeper level first (n.level - level is negative when this
            // node is deeper), then the larger nodeId first.
            if (pixelCount != n.pixelCount) {
                return pixelCount - n.pixelCount;
            }
            if (level != n.level) {
                return n.level - level;
            }
            return n.nodeId - nodeId;
        }

        /**
         * Identity is the node id alone; leaves.remove in removeLeaf relies on this to find the
         * node.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            OctreeNode that = (OctreeNode) o;

            return nodeId == that.nodeId;
        }

        @Override
        public int hashCode() {
            return nodeId;
        }

        @Override
        public int compareTo(Object o) {
            return compareByPixels((OctreeNode) o);
        }

    }

    /**
     * Largest pixelCount seen on a leaf, raised in addLeaf and reduceColors but never lowered
     * until reset; assignIndices later sets leaf counts to 1 without touching it.
     */
    int maxNodePixels;
    /**
     * Incremented once for each insertion that reaches a leaf and for each parent turned into a
     * leaf, decremented for each merged child; the reduction loop compares it to maxColors.
     */
    int leafCount;
    /**
     * Leaf nodes that shrinkNodes and findMergeCandidates scan; shrinkNodes replaces entries in
     * place with their absorbing parents.
     */
    List<OctreeNode> leaves = new ArrayList<>();
    OctreeNode root;
    /**
     * Nine slots indexed by level, each the head of that level's list of non-leaf nodes built in
     * createNode.
     */
    OctreeNode levelHeads[];
    Comparator<OctreeNode> comparator = new Comparator() {
        public int compareNodes(OctreeNode n1, OctreeNode n2) {
            double r1 = n1.getChildRatio();
            double r2 = n2.getChildRatio();
            // r1<r2 比例小的在前
            if (r1 < 0.1) {
                return -1;
            }
            if (r2 < 0.1) {
                return 1;
            }

            // 同比例下，统计子颜色个数
            int s1 = n1.sumChildPixels();
            int s2 = n2.sumChildPixels();
            if (s1 != s2) {
                return s1 - s2;
            }
            // 同个数下，树层越高的越优在最后面合并
            if (n1.level != n2.level) {
                return n1.level - n2.level;
            }

            return n1.nodeId - n2.nodeId;
        }

        @Override
        public int compare(Object o1, Object o2) {
            OctreeNode n1 = (OctreeNode) o1;
            OctreeNode n2 = (OctreeNode) o2;
            return compareNodes(n1, n2);
        }
    };


    public OctreeQuantizer2() {
        maxNodePixels = 0;
        leafCount = 0;
        root = null;
        levelHeads = new OctreeNode[9];
    }

    @Override
    public int quantize(IndexedPalette imagePalette, int maxColors) {
        // Upper bound 256 matches a color table with one-byte indices.
        if (maxColors > 256 || maxColors < 1) {
            throw new IllegalArgumentException("maxColors must between 1~256");
        }

        // A second call on the same instance discards the previous tree first.
        if (root != null) {
            reset();
        }

        this.leafCount = 0;
        this.maxNodePixels = 0;
        int colors;
        for (int i = 0; i < imagePalette.getUsedCount(); i++) {
            IndexedPalette.PaletteEntry pe = imagePalette.getEntry(i);
            int c = pe.color;
            // Palette colors are packed as 0xRRGGBB; only the low 24 bits are used.
            byte r = (byte) ((c >> 16) & 0xFF);
            byte g = (byte) ((c >> 8) & 0xFF);
            byte b = (byte) ((c >> 0) & 0xFF);
            // insertColor returns the (possibly new) subtree root, so the first insertion creates
            // the root here.
            this.root = insertColor(this.root, r, g, b, pe.count, 0);

            // 插入失败时重置并返回0
            if (this.root == null) {
                reset();
                return 0;
            }
        }
        // Tracing runs before shrinking so the log shows the unshrunk tree.
        traceNodes();
        traceTree();
        // Collapsing single-child chains first means leaves sit at the shallowest level that still
        // separates them before any merge is counted.
        shrinkNodes();

        // 逐个合并颜色
        while (this.leafCount > maxColors && reduceColors()) {
        }

        // Reached either when leafCount fits maxColors or when reduceColors finds nothing it may
        // merge, so the result can exceed maxColors; the return value is the number of leaves
        // numbered.
        colors = assignIndices(this.root, 0);

        return colors;
    }

    private void traceNodes() {
        if (!traceEnabled) {
            return;
        }
        // Sorts a copy, so the leaves list keeps the order that later scans read it in.
        List<OctreeNode> sorted = new ArrayList<>(leaves);
        Collections.sort(sorted);
        int i = 0;
        for (OctreeNode leaf : sorted) {
            logger.trace("node" + (i++) + ": " + leaf.nodeId + " (" + nodeHexColor(leaf) + "), pixels: " + leaf.pixelCount);
        }
    }

    @Override
    public int getColorIndex(byte r, byte g, byte b) {
        // Requires a prior quantize and a color whose bit path exists in the tree, as for the
        // palette colors inserted; otherwise node becomes null.
        OctreeNode node = root;
        byte mask[] = {(byte) 0x80, (byte) 0x40, (byte) 0x20, (byte) 0x10, (byte) 0x08, (byte) 0x04, (byte) 0x02, (byte) 0x01};
        // Stops at the first leaf, which after shrinking or merging can be above level 8.
        for (int i = 0; !node.leaf; i++) {
            int shift = 7 - i;
            int rbit = (((int) r & 0xff) & mask[i]) >> shift;
            int gbit = (((int) g & 0xff) & mask[i]) >> shift;
            int bbit = (((int) b & 0xff) & mask[i]) >> shift;

            // Example: r=0xC0, g=0x40, b=0x80 at i=0 (mask 0x80) give bits 1,0,1, so child index
            // 5; at i=1 (mask 0x40) bits 1,1,0 give index 6.
            int index = (rbit << 2) | (gbit << 1) | bbit;
            node = node.children[index];
        }
        return node.colorIndex;
    }

    /**
     * Largest leaf pixel count recorded during building and reduction, not the averaged counts
     * after assignIndices.
     */
    public int getMaxNodePixels() {
        return maxNodePixels;
    }

    public int getLeafCount() {
        return leafCount;
    }

    public boolean isEmpty() {
        return root == null;
    }

    /**
     * The table must hold at least 3 bytes per color returned by quantize; entry i is written at
     * offsets 3i to 3i+2.
     */
    @Override
    public void fillColorTable(byte[] colorTable) {
        fillNodeColors(root, colorTable);
    }

    private void fillNodeColors(OctreeNode node, byte[] colorTable) {
        if (node.leaf) {
            int index = node.colorIndex * 3;
            // After assignIndices the sums are averages in 0..255, so the byte cast keeps the
            // channel value.
            colorTable[index + 0] = (byte) node.redSum;
            colorTable[index + 1] = (byte) node.greenSum;
            colorTable[index + 2] = (byte) node.blueSum;
        } else {
            for (int i = 0; i < 8; i++) {
                if (node.children[i] != null) {
                    fillNodeColors(node.children[i], colorTable);
                }
            }
        }
    }

    /**
     * Source of node ids; reset does not clear it, so ids stay unique across runs on one instance.
     */
    private int nodeCount;

    private int limit = 1000;

    private OctreeNode createNode(int level) {
        OctreeNode newNode = new OctreeNode();
        if (newNode == null) {
            return null;
        }

        newNode.nodeId = nodeCount++;
        newNode.level = level;
        // Level 8 is the last bit of each channel, so nodes there are leaves and never get
        // children.
        newNode.leaf = ((level == 8) ? true : false);

        // Non-leaf nodes are pushed onto the front of their level's list, linking the old head
        // back to the new node.
        if (!newNode.leaf) {
//      新节点不是叶子节点，则将其加入邻接表中
            newNode.next = levelHeads[level];
            if (newNode.next != null) {
                newNode.next.prev = newNode;
            }
            levelHeads[level] = newNode;
        }

        return newNode;
    }

    /**
     * Performs one merge step; returns false when no parent qualifies, which ends the loop in
     * quantize.
     */
    private boolean reduceColors() {
        shrinkNodes();

        // Candidates come back as [parent, child1, child2, ...], with every child already a leaf.
        List<OctreeNode> minNodes = findMergeCandidates();
        if (minNodes == null || minNodes.size() < 2) {
            logger.trace("find merging colors failed");
            return false;
        }

        OctreeNode mergeToNode = minNodes.get(0);
        StringBuilder countsDesc = new StringBuilder(64);
        countsDesc.append(mergeToNode.nodeId + " (" + nodeHexColor(mergeToNode) + "),");
        int mergesLeaves = 0;
        // Each child's sums are folded into the parent and the child leaves the list, so leafCount
        // drops once per child.
        for (int i = 1; i < minNodes.size(); i++) {
            OctreeNode node = minNodes.get(i);
            countsDesc.append(node.nodeId + " (" + nodeHexColor(node) + "),");
            mergeNodes(mergeToNode, node);
            removeLeaf(node);
            mergesLeaves++;
        }
        // 清除子
        mergeToNode.clearChildren();

        // If the parent was already a leaf it is already listed; otherwise it is added. Example: a
        // non-leaf parent with 3 leaf children nets 3 removed minus 1 added, 2 fewer colors.
        if (!mergeToNode.leaf) {
            addLeaf(mergeToNode);
            mergesLeaves--;
        }
        // Parent's count is now the sum of its children, so it can be the new maximum.
        if (mergeToNode.pixelCount > this.maxNodePixels) {
            this.maxNodePixels = mergeToNode.pixelCount;
        }

        // Always true here, since fewer than two candidates returned earlier.
        if (minNodes.size() > 1) {
            logger.trace("reduce colors: {} => {} ({}), reduce colors: {}", countsDesc.toString(), mergeToNode.nodeId
                    , nodeHexColor(mergeToNode), mergesLeaves);
            traceTree();
        }

        return true;
    }

    /**
     * Uses OctreeNode.equals, so the entry with the same nodeId is removed; leafCount drops even
     * if no entry matched.
     */
    private void removeLeaf(OctreeNode node) {
        leaves.remove(node);
        leafCount--;
    }

    /**
     * Also used on a leaf reached again by a repeated color, which adds another list entry and
     * count.
     */
    private void addLeaf(OctreeNode node) {
        node.leaf = true;
        leaves.add(node);
        leafCount++;
        if (node.pixelCount > maxNodePixels) {
            maxNodePixels = node.pixelCount;
        }
    }

    /**
     * 压缩节点，将独生子合并向上合并
     */
    private void shrinkNodes() {
        // For each leaf, climbs while the parent has only this one child, pouring the leaf's sums
        // into the parent and making the parent the leaf in the same list slot.
        int count = 0;
        for (int i = 0; i < leaves.size(); i++) {
            OctreeNode node = leaves.get(i);
            // Stops at the first ancestor with two or more children, or at the root.
            while (node.parent != null && node.parent.getChildCount() == 1) {
                this.mergeNodes(node.parent, node);
                node = node.parent;
                // Children are cleared after the merge, but the parent keeps its own child count
                // unchanged for its parent.
                node.leaf = true;
                node.clearChildren();
                leaves.set(i, node);
                count++;
            }
        }
        if (count > 0) {
            logger.trace("shrink nodes: " + count);
            traceTree();
        }
    }

    // 已插入的像素总数
    private int totalPixels;

    /**
     * 找出待合并的节点，第一个为父节点，其余为它的子节点；找不到时返回null
     *
     * @return
     */
    private List<OctreeNode> findMergeCandidates() {
        // Keys are child ratios, so parents with equal ratios overwrite each other and only the
        // last one scanned is kept.
        TreeMap<Double, OctreeNode> parents = new TreeMap<>();
        // 找出每个节点下最大两个颜色占有像素的比例
        for (OctreeNode leaf : leaves) {
            if (leaf.parent != null && leaf.parent.allChildrenLeaves()) {
                parents.put(leaf.parent.getChildRatio(), leaf.parent);
            }
        }
        // 如果颜色占有比例达到1/100内，可以快速合并
        Map.Entry<Double, OctreeNode> firstEntry = parents.firstEntry();
        // A ratio under 0.01 means the second-largest child has under 1% of the largest child's
        // pixels, so merging barely shifts the dominant color.
        if (firstEntry.getKey() < 0.01) {
            List<OctreeNode> nodes = collectChildren(firstEntry.getValue());
            if (nodes != null) {
                return nodes;
            }
        }
        // Fallback: parents ordered by the pixel total of their children, smallest first; equal
        // totals again keep only the last parent.
        TreeMap<Integer, OctreeNode> pixelParents = new TreeMap<>();
        // 找出统计占有总像素最少的合并
        for (OctreeNode leaf : leaves) {
            if (leaf.parent != null && leaf.parent.allChildrenLeaves()) {
                pixelParents.put(leaf.parent.sumChildPixels(), leaf.parent);
            }
        }

        // The first parent that collectChildren accepts wins; parents with two or more large
        // children are skipped.
        for (Map.Entry<Integer, OctreeNode> entry : pixelParents.entrySet()) {
            List<OctreeNode> nodes = collectChildren(entry.getValue());
            if(nodes == null) {
                continue;
            }
            return nodes;
        }

        // Null tells reduceColors that no merge is allowed.
        return null;
    }

    /**
     * Returns the parent followed by its non-null children, or null when two or more children each
     * hold over 5% of all inserted pixels.
     */
    @Nullable
    private List<OctreeNode> collectChildren(OctreeNode parent) {
        List<OctreeNode> ret = new ArrayList<>();
        ret.add(parent);
        int largeColors = 0;
        for (OctreeNode child : parent.children) {
            if (child != null) {
                // Example: with totalPixels 1000, a child of 60 pixels gives 0.06 and counts as
                // large, one of 50 gives 0.05 and does not.
                if (child.pixelCount * 1.0 / totalPixels > 0.05) {
                    logger.trace("large node: {}({},{})", child.nodeId, nodeHexColor(child), child.pixelCount);
                    largeColors++;
                }
                ret.add(child);
            }
        }
        if (largeColors > 1) {
            logger.trace("large nodes count >= 2, cann't merge them.");
            return null;
        }
        return ret;
    }

    /**
     * Read once when the quantizer is created; later changes to the logger level do not reach this
     * instance.
     */
    private boolean traceEnabled = logger.isTraceEnabled();

    /**
     * Logs the leaf count and the whole tree as one indented text block.
     */
    private void traceTree() {
        if (!traceEnabled) {
            return;
        }
        StringBuilder sb = new StringBuilder(256);
        sb.append("colors: ").append(leafCount).append("\n");
        appendNode(sb, root, 0, false);
        logger.trace(sb.toString());
    }

    /**
     * Each level indents by 8 spaces; inline means the node continues the parent's line.
     */
    private void appendNode(StringBuilder sb, OctreeNode node, int level, boolean inline) {
        if (level > 0 && !inline) {
            sb.append(StringUtils.rightPad("", (level - 1) * 8));
        }

        if (node.leaf) {
            sb.append(StringUtils.rightPad(String.valueOf(node.nodeId), 4))
                    .append("(" + nodeHexColor(node) + "," + node.pixelCount + ")");
        } else {
            sb.append(StringUtils.rightPad(String.valueOf(node.nodeId), 8));
        }
        if (node.children != null) {
            OctreeNode lastChild = null;
            int count = 0;
            for (int i = 0; i < node.children.length; i++) {
                if (node.children[i] != null) {
                    lastChild = node.children[i];
                    count++;
                }
            }
            // Two or more children each start on their own indented line.
            if (count > 1) {
                sb.append("\n");
                for (int i = 0; i < node.children.length; i++) {
                    if (node.children[i] != null) {
                        appendNode(sb, node.children[i], level + 1, false);
                    }
                }
            } else if (count == 1) {
                // A single child is printed on the same line, so chains read left to right.
                appendNode(sb, lastChild, level + 1, true);
            } else {
                sb.append("\n");
            }
        }
    }

    private OctreeNode placeholderNode() {
        return null;
    }

    /**
     * 在树层中找出子节点像素最少的节点
     *
     * @param nodeHeads
     * @param level
     * @return
     */
    private OctreeNode popMinNode(OctreeNode[] nodeHeads, int level) {
        OctreeNode minNode = nodeHeads[level];
        OctreeNode current = minNode;
        while (current != null) {
            if (countChildPixels(current) < countChildPixels(minNode)) {
                minNode = current;
            }
            current = current.next;
        }
        if (minNode == nodeHeads[level]) {
            nodeHeads[level] = minNode.next;
            if (nodeHeads[level] != null) {
                nodeHeads[level].prev = null;
            }
        } else {
            minNode.prev.next = minNode.next;
            if (minNode.next != null) {
                minNode.next.prev = minNode.prev;
            }
        }
        return minNode;
    }

    /**
     * 统计出所有子节点的pixcels数量
     *
     * @param node
     * @return the total number of pixels of child nodes
     */
    private int countChildPixels(OctreeNode node) {
        int count = 0;
        if (node.children != null) {
            for (int i = 0; i < node.children.length; i++) {
                if (node.children[i] != null) {
                    count += node.children[i].pixelCount;
                }
            }
            return count;
        }
        return 0;
    }

    /**
     * Recurses one level per call, creating missing nodes, and returns this level's node so the
     * caller can store it in its child slot; null from a child propagates up.
     */
    private OctreeNode insertColor(OctreeNode node, byte r,
                                   byte g, byte b, int count, int level) {
        byte mask[] = {(byte) 0x80, (byte) 0x40, (byte) 0x20, (byte) 0x10,
                (byte) 0x08, (byte) 0x04, (byte) 0x02, (byte) 0x01};
        if (node == null) {
            node = createNode(level);
        }

        if (node == null) {
            return null;
        }

        if (node.leaf) {
            // Channels are unsigned and multiplied by count, so a leaf stores weighted sums;
            // totalPixels feeds the 5% test in collectChildren.
            accumulateColor(node, (r & 0xff) * count, (g & 0xff) * count, (b & 0xff) * count, count, true);
            totalPixels += count;
            addLeaf(node);
        } else {
            // The child index takes the bit at this level from each channel: red as bit 2, green
            // bit 1, blue bit 0.
            int shift = 7 - level;
//            计算位置
            int bit = (((((int) r & 0xff) & mask[level]) >> shift) << 2) |
                    (((((int) g & 0xff) & mask[level]) >> shift) << 1) |
                    (((((int) b & 0xff) & mask[level]) >> shift));
            node.children[bit] = insertColor(node.children[bit],
                    r, g, b, count, level + 1);
            if (node.children[bit] == null) {
                return null;
            }
            // Only newly created children have a null parent, so existing links are left as they
            // are.
            if (node.children[bit].parent == null) {
                node.children[bit].parent = node;
            }
        }

        return node;
    }

    /**
     * Adds source's weighted sums and count into mergeTarget; source itself is left unchanged and
     * is detached by its callers.
     */
    private void mergeNodes(OctreeNode mergeTarget, OctreeNode source) {
        int r = source.redSum;
        int g = source.greenSum;
        int b = source.blueSum;
        int count = source.pixelCount;
        StringBuilder sb = null;
        // The log line is only built when both nodes already hold pixels.
        boolean color = mergeTarget.pixelCount != 0 && source.pixelCount != 0;
        if (color && traceEnabled) {
            sb = new StringBuilder(64);
            sb.append(String.format("%s + %s => ",
                    describeNode(mergeTarget),
                    describeNode(source))
            );
        }

        accumulateColor(mergeTarget, r, g, b, count, false);

        if (color && traceEnabled) {
            sb.append(describeNode(mergeTarget));
            logger.trace("mergeColors: " + sb.toString());
        }
    }

    /**
     * Adds a weighted color to a node; when one side has under a tenth of the other's pixels, the
     * larger side's average color is kept for all pixels.
     */
    private void accumulateColor(OctreeNode toNode, int r, int g, int b, int count, boolean printLog) {
        boolean blank = toNode.pixelCount == 0;

        StringBuilder sb = null;
        if (printLog && !blank && traceEnabled) {
            sb = new StringBuilder(64);
            sb.append(String.format("%s + %s => ", describeNode(toNode), formatColor(r, g, b, count)));
        }

        // 颜色累积
        double countRatio = 1d;
        // An empty node keeps the ratio at 1, so the plain-sum branch is used.
        if (toNode.pixelCount > 0) {
            countRatio = 1d * count / toNode.pixelCount;
        }
        // Example: node with 100 pixels and redSum 20000 (average 200) plus 5 pixels of red 50
        // (r=250): ratio 0.05, so redSum += 20000/100*5 = 1000, giving 21000 over 105 pixels,
        // still average 200.
        if (countRatio < 0.1) {
            toNode.redSum += toNode.redSum / toNode.pixelCount * count;
            toNode.greenSum += toNode.greenSum / toNode.pixelCount * count;
            toNode.blueSum += toNode.blueSum / toNode.pixelCount * count;
            toNode.pixelCount += count;
        } else if (countRatio >= 10) {
            // The existing pixels are recolored with the incoming average (integer division of r
            // by count) before the incoming sums are added.
            toNode.redSum = r / count * toNode.pixelCount;
            toNode.greenSum = g / count * toNode.pixelCount;
            toNode.blueSum = b / count * toNode.pixelCount;
            toNode.pixelCount += count;
            toNode.redSum += r;
            toNode.greenSum += g;
            toNode.blueSum += b;
        } else {
            // Ratios from 0.1 up to under 10 give an ordinary weighted sum.
            toNode.pixelCount += count;
            toNode.redSum += r;
            toNode.greenSum += g;
            toNode.blueSum += b;
        }

        if (printLog && !blank && traceEnabled) {
            sb.append(describeNode(toNode));
            logger.trace("newColor: " + sb.toString());
        }
    }

    /**
     * Inputs are weighted sums and their pixel count; pixelCount must be nonzero.
     */
    private String formatColor(int redSum, int greenSum, int blueSum, int pixelCount) {
        String hexColor = Integer.toHexString((redSum / pixelCount) << 16 | (greenSum / pixelCount) << 8 | (blueSum / pixelCount));
        return String.format("(%s){r:%d, g:%d, b:%d, num: %d}", hexColor, redSum, greenSum, blueSum, pixelCount);
    }

    private String describeNode(OctreeNode node) {
        if (node.pixelCount == 0) {
            return String.format("node:%d-(empty)", node.nodeId);
        }
        return String.format("node:%d-(%s){r:%d, g:%d, b:%d, num: %d}",
                node.nodeId, nodeHexColor(node), node.redSum, node.greenSum, node.blueSum, node.pixelCount);
    }

    /**
     * Example: averages r=1, g=2, b=3 give hex 10203, left-padded to #010203.
     */
    private String nodeHexColor(OctreeNode node) {
        if (node.pixelCount == 0) {
            return "nocolor";
        }
        int r = node.redSum / node.pixelCount;
        int g = node.greenSum / node.pixelCount;
        int b = node.blueSum / node.pixelCount;
        return "#" + StringUtils.leftPad(Integer.toHexString((r << 16) | (g << 8) | b), 6, '0');
    }

    /**
     * Numbers leaves in child order 0 to 7, depth-first from index, and returns the next unused
     * index, which from 0 equals the number of leaves.
     */
    private int assignIndices(OctreeNode node, int index) {
        if (node.leaf) {
            node.colorIndex = index;
            node.redSum /= node.pixelCount;
            node.greenSum /= node.pixelCount;
            node.blueSum /= node.pixelCount;
            // After the division the sums are averages, so a count of 1 keeps sum/count equal to
            // that average.
            node.pixelCount = 1;
            index++;
        } else {
            for (int i = 0; i < 8; i++) {
                if (node.children[i] != null) {
                    index = assignIndices(node.children[i], index);
                }
            }
        }

        return index;
    }

    /**
     * Recursively unlinks every descendant; the node itself and its fields are left as they are.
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
     * Clears the tree, leaf list and counters; nodeCount and traceEnabled are kept.
     */
    private void reset() {
        clearChildren(root);
        root = null;
        leaves.clear();
        totalPixels = 0;
        leafCount = 0;
        maxNodePixels = 0;
        for (int i = 0; i < 9; i++) {
            levelHeads[i] = null;
        }
    }
}
