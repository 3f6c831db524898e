/*
 * Stores distinct RGB colors with pixel counts in insertion order. An array of entries serves
 * lookups by index, and a chained hash table over the same entry objects serves lookups by color.
 * addColor either adds to an existing color's count or appends a new entry until capacity is
 * reached, and clear hands entries to a small pool that later inserts reuse. JSON round trips go
 * through Gson, after which fromJson relinks the hash chains from the entries array.
 */
package com.zentario.desktop.quantize;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class IndexedPalette {

    /**
     * The palette type decides both how many entries fit and how many hash buckets exist.
     */
    public static final int TYPE_ADAPTIVE = 0;
    public static final int TYPE_8BIT = 1;
    public static final int TYPE_16BIT = 2;

    private static final int MAX_SHORT = 0xFFFF;
    private static final int MAX_BYTE = 0xFF;
    /**
     * Doubles as the hash mask, so buckets always has maxIndex + 1 slots.
     */
    private int type;
    private int maxIndex;
    private int capacity;
    /**
     * Slots entries[0..size-1] are filled; each entry's index equals its slot unless markRemoved
     * set it to -1.
     */
    private int size;
    private PaletteEntry[] entries;
    private PaletteEntry[] buckets;
    /**
     * Sum of every count passed to addColor since the last clear, including counts merged into
     * existing colors.
     */
    private int totalCount;

    /**
     * Acts as both a palette record and a hash-chain node, where next links entries sharing a
     * bucket. compareTo orders by descending count: with this.count 5 and that.count 9 it returns
     * 4, so the 9 sorts first.
     */
    public static class PaletteEntry implements Comparable {
        PaletteEntry next;
        public int index;
        public int color;
        public int count;

        public int compareCount(PaletteEntry that) {
            return that.count - this.count;
        }

        public void reset() {
            next = null;
            index = 0;
            color = 0;
            count = 0;
        }

        @Override
        public int compareTo(Object o) {
            return compareCount((PaletteEntry) o);
        }
    }


    /**
     * For example, TYPE_ADAPTIVE with capacity 300 takes the wide branch and gets capacity 300 and
     * 65536 buckets, while capacity 100 gets capacity 100 and 256 buckets. TYPE_8BIT caps capacity
     * at 255, and any other type throws IllegalArgumentException.
     */
    public IndexedPalette(int type, int capacity) {
        this.type = type;
        int size;
        switch (type) {
            case TYPE_ADAPTIVE:
                if (capacity > MAX_BYTE) {
                    size = Math.min(capacity, MAX_SHORT);
                    maxIndex = MAX_SHORT;
                } else {
                    size = Math.min(capacity, MAX_BYTE);
                    maxIndex = MAX_BYTE;
                }
                break;
            case TYPE_8BIT:
                size = Math.min(capacity, MAX_BYTE);
                maxIndex = MAX_BYTE;
                break;
            case TYPE_16BIT:
                size = Math.min(capacity, MAX_SHORT);
                maxIndex = MAX_SHORT;
                break;
            default:
                throw new IllegalArgumentException("unsupported palette type: " + type);
        }
        buckets = new PaletteEntry[maxIndex + 1];
        this.capacity = Math.min(size, MAX_SHORT);
        entries = new PaletteEntry[this.capacity];
    }

    /**
     * XORs the color with itself shifted right by 13 to fold high bits into low ones, then masks.
     * Each branch masks to the same width as maxIndex, so the result is always a valid bucket.
     */
    int hashIndex(int color) {
        switch (type) {
            case TYPE_ADAPTIVE:
                return (color ^ (color >> 13)) & maxIndex;
            case TYPE_8BIT:
                return (color ^ (color >> 13)) & 0xFF;
            case TYPE_16BIT:
                return (color ^ (color >> 13)) & 0xFFFF;
            default:
                return (color ^ (color >> 13)) & maxIndex;
        }
    }

    /**
     * Walks the bucket chain, and a matching color gets the count added and its existing entry
     * returned. A new color is linked at the chain tail, given index = size and stored in
     * entries[size].
     */
    public PaletteEntry addColor(int color, int count) {
        int hash = hashIndex(color);
        PaletteEntry prev = null;
        PaletteEntry entry = buckets[hash];
        while (entry != null) {
            if (entry.color == color) {
                entry.count += count;
                totalCount += count;
                return entry;
            }
            prev = entry;
            entry = entry.next;
        }
        // Only new colors are refused when full; this returns null and leaves totalCount
        // unchanged.
        if (size >= capacity) {
            return null;
        }
        entry = obtainEntry();
        if (prev != null) {
            prev.next = entry;
        } else {
            buckets[hash] = entry;
        }
        entry.next = null;
        entry.index = size;
        entry.color = color;
        entry.count = count;
        entries[size] = entry;
        totalCount += count;
        size++;
        return entry;
    }

    public int getType() {
        return type;
    }

    public int getCapacity() {
        return capacity;
    }

    public int size() {
        return size;
    }

    /**
     * Unlike getCount and getEntry, which return 0 or null for indexes at or past size, this
     * throws for any index outside 0..size-1.
     */
    public int getColor(int index) {
        if (index < 0 || index >= size) {
            throw new IndexOutOfBoundsException("color index out of bounds: " + index + ", valid color index: 0~" + (size - 1));
        }
        return entries[index].color;
    }

    public int getCount(int index) {
        return index < size ? entries[index].count : 0;
    }

    public PaletteEntry getEntry(int index) {
        return index < size ? entries[index] : null;
    }

    /**
     * The entry stays in entries and is still counted by size, getColors and writeColors. Only
     * indexOf reports the color as absent.
     */
    public void markRemoved(int index) {
        getEntry(index).index = -1;
    }

    public int getUsedCount() {
        return size;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public static void warmUp() {
    }

    /**
     * Returns the entry's index field rather than its slot, so it yields -1 both for unknown
     * colors and for entries hit by markRemoved.
     */
    public int indexOf(int color) {
        PaletteEntry entry = buckets[hashIndex(color)];
        while (entry != null) {
            if (entry.color == color) {
                return entry.index;
            }
            entry = entry.next;
        }
        return -1;
    }

    public int[] getColors() {
        int[] colors = new int[getUsedCount()];
        for (int i = 0; i < size; i++) {
            colors[i] = entries[i].color;
        }
        return colors;
    }

    /**
     * Writes three bytes per used color: red, green and blue from bits 16-23, 8-15 and 0-7. For
     * example, 0x123456 becomes 0x12, 0x34, 0x56, so bytes needs at least size * 3 elements.
     */
    public void writeColors(byte[] bytes) {
        int color;
        int offset = 0;
        for (int i = 0; i < size; i++) {
            color = entries[i].color;
            bytes[offset] = (byte) ((color >> 16) & 0xFF);
            bytes[offset + 1] = (byte) ((color >> 8) & 0xFF);
            bytes[offset + 2] = (byte) ((color >> 0) & 0xFF);
            offset += 3;
        }
    }

    /**
     * Type and capacity stay unchanged. Entries go to the pool only while it has room, and any
     * beyond poolCapacity are dropped.
     */
    public void clear() {
        size = 0;
        totalCount = 0;
        for (int i = 0; i < buckets.length; i++) {
            buckets[i] = null;
        }
        for (int i = 0; i < entries.length; i++) {
            if (entries[i] != null) {
                recycleEntry(entries[i]);
                entries[i] = null;
            }
        }
    }

    private int poolCapacity;
    private PaletteEntry[] entryPool;
    private int poolSize;

    {
        // Runs before the constructor body, so obtainEntry and recycleEntry can rely on the pool
        // array.
        poolCapacity = 1024;
        entryPool = new PaletteEntry[poolCapacity];
    }

    /**
     * Takes the most recently recycled entry and resets it, or allocates when the pool is empty.
     */
    private PaletteEntry obtainEntry() {
        if (poolSize > 0) {
            PaletteEntry entry = entryPool[--poolSize];
            entry.reset();
            return entry;
        } else {
            return new PaletteEntry();
        }
    }

    /**
     * Silently drops the entry once the pool holds poolCapacity entries.
     */
    private void recycleEntry(PaletteEntry entry) {
        if (poolSize < poolCapacity) {
            entryPool[poolSize++] = entry;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        IndexedPalette that = (IndexedPalette) o;
        if (size != that.size) return false;
        for (int i = 0; i < size; i++) {
            if (entries[i].color != that.entries[i].color) {
                return false;
            }
        }
        return true;
    }

    /**
     * The strategy applies only when writing JSON and matches by field name in every class it
     * serializes.
     */
    private static Gson GSON = new GsonBuilder()
            .addSerializationExclusionStrategy(new ExclusionStrategy() {
                @Override
                public boolean shouldSkipField(FieldAttributes attributes) {
                    // Chain links named next are not written, so fromJson rebuilds bucket chains
                    // from the entries.
                    return attributes.getName().equals("m_hash")
                            || attributes.getName().equals("insertPixelsTable")
                            || attributes.getName().equals("insertPixelsCount")
                            || attributes.getName().equals("next");
                }

                @Override
                public boolean shouldSkipClass(Class<?> aClass) {
                    return false;
                }
            })
            .create();

    public static String toJson(IndexedPalette palette) {
        return GSON.toJson(palette);
    }

    /**
     * Gson keeps no shared references, so the bucket slots read back are separate copies with no
     * chains; rebuildBuckets replaces them with chains over the entries objects. A null result
     * from Gson is returned as is.
     */
    public static IndexedPalette fromJson(String str) {
        IndexedPalette palette = GSON.fromJson(str, IndexedPalette.class);
        if (palette != null) {
            palette.rebuildBuckets();
        }
        return palette;
    }

    /**
     * Re-inserts in index order and appends at chain tails, which gives the same chain order
     * addColor produced.
     */
    private void rebuildBuckets() {
        buckets = new PaletteEntry[maxIndex + 1];
        for (int i = 0; i < size; i++) {
            PaletteEntry entry = entries[i];
            entry.next = null;
            int hash = hashIndex(entry.color);
            if (buckets[hash] == null) {
                buckets[hash] = entry;
            } else {
                PaletteEntry tail = buckets[hash];
                while (tail.next != null) {
                    tail = tail.next;
                }
                tail.next = entry;
            }
        }
    }
}
