package com.zentario.desktop.cache2;

import com.zentario.desktop.util.StackList;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * BufferedImage对象池分配器
 */
public class BufferedImageAllocator extends AllocatorBase {
    private static final Logger LOG = LoggerFactory.getLogger(BufferedImageAllocator.class);
    private static Map<Integer, BufferedImagePool> pools;

    static {
        pools = new HashMap<>();
    }

    /**
     * 从缓存池中获取图片
     *
     * @param width  图片宽度
     * @param height 图片高度
     * @param type   图片类型
     * @return 直接返回或新建一个
     */
    public static BufferedImage get(int width, int height, int type) {
        BufferedImagePool pool;
        synchronized (pools) {
            // Pools are found or created under the map lock; obtaining the image happens outside
            // it, under the pool's own lock.
            pool = pools.get(computeKey(width, height, type));
            if (pool == null) {
                pool = new BufferedImagePool(computeKey(width, height, type), width, height, type);
                pools.put(computeKey(width, height, type), pool);
            }
        }
        return pool.obtain();
    }

    /**
     * 回收图片到池中
     *
     * @param image
     */
    public static void release(final BufferedImage image) {
        BufferedImagePool pool;
        synchronized (pools) {
            pool = pools.get(computeKey(image.getWidth(), image.getHeight(), image.getType()));
            if (null == pool) {
                // A released image of an unseen size gets a new pool rather than being dropped.
                pool = new BufferedImagePool(computeKey(image.getWidth(), image.getHeight(), image.getType()), image.getWidth(), image.getHeight(), image.getType());
                pools.put(computeKey(image.getWidth(), image.getHeight(), image.getType()), pool);
            }
        }
        pool.recycle(image);
    }

    public static void cleanup() {
        try {
            Collection<? extends CachePool> pools = poolsSnapshot();
            if (pools != null) {
                for (CachePool pool : pools) {
                    if (pool != null) {
                        pool.clean();
                    }
                }
            }
        } catch (Throwable t) {
            LOG.error("cleanup buffered image allocator failed", t);
        }
    }

    protected static Collection<? extends CachePool> poolsSnapshot() {
        final ArrayList<BufferedImagePool> list;
        synchronized (pools) {
            list = new ArrayList<>(pools.values());
        }
        return list;
    }

    // 宽、高、类型按位拼成池的键
    private static int computeKey(int width, int height, int type) {
        // Width takes bits 0-13, height starts at bit 14 and type at bit 28, so keys are distinct
        // only for width and height below 16384 and type below 16. Example: 100x50 type 2 gives
        // 100 | 819200 | 536870912 = 537690212.
        return (width | (height << 14) | (type << 28));
    }

    private static class BufferedImagePool extends CachePool {
        StackList<BufferedImage> images;
        int key;
        int width;
        int height;
        int imageType;

        /**
         * 按约8000KB的内存（每像素按4字节计）确定池的额定数量
         *
         * @param key       池的标识
         * @param width     图片宽度
         * @param height    图片高度
         * @param imageType 图片类型
         */
        BufferedImagePool(int key, int width, int height, int imageType) {
            super("BufferImage_" + width + "_" + height + "_" + imageType);
            images = new StackList<>();
            this.key = key;
            this.width = width;
            this.height = height;
            this.imageType = imageType;
            // Example: 640x480 gives 8192000 / 1228800 = 6. At about 2 million pixels and above
            // the result is 0.
            this.maxCache = 8000 * 1024 / (4 * width * height);
            if (this.maxCache == 0) {
            }
            reset();
        }

        /**
         * 从对象池取出可用图片
         *
         * @return BufferedImage 直接返回或新建一个
         */
        BufferedImage obtain() {
            BufferedImage img = pollImage();
            if (img != null) return img;
            else return new BufferedImage(width, height, imageType);
        }

        /**
         * 从池中移除一个BufferedImage
         *
         * @return BufferedImage
         */
        @Nullable
        private synchronized BufferedImage pollImage() {
            lastAccess = System.currentTimeMillis();
            outstanding++;
            getCount++;
            if (images.size() > 0) {
                // Takes from the top (LIFO). trim removes from the top as well.
                BufferedImage img = images.remove(images.size() - 1);
                minCache = Math.min(minCache, images.size());
                return img;
            } else {
                // An empty pool sets the low-water mark to 0, so the next clean() trims nothing.
                minCache = 0;
                return null;
            }
        }

        /**
         * 压入
         *
         * @param image
         */
        synchronized void recycle(final BufferedImage image) {
            lastAccess = System.currentTimeMillis();

            // Keeps at most 2 * maxCache images; extra ones are dropped, but outstanding is still
            // decremented.
            if (this.images.size() < maxCache * 2) {
                this.images.add(image);
                this.putCount++;
            }
            this.outstanding--;
        }

        @Override
        protected int size() {
            return images.size();
        }

        @Override
        protected synchronized int trim(final int fromIndex) {

            // An out-of-range start removes nothing and returns 0.
            if (fromIndex < 0 || fromIndex >= this.images.size()) return 0;
            final int size0 = this.images.size();
            this.images.removeRange(fromIndex, this.images.size());
            return size0 - this.images.size();
        }
    }
}
