package com.zentario.desktop.cache2;

import com.zentario.desktop.cmdstats.CommandBatch;
import com.zentario.desktop.cmdstats.Config;
import com.zentario.desktop.util.StackList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommandSliceAllocator extends AllocatorBase {
    private static final Logger LOG = LoggerFactory.getLogger(CommandSliceAllocator.class);
    private static Map<Integer, CommandSlicePool> pools;

    static {
        pools = new HashMap<Integer, CommandSlicePool>();
    }

    public static CommandBatch get() {
        // The pool is chosen from the current Config slice size, not from the batch itself.
        final int width = Config.gridCols;
        final int height = Config.gridRows;
        CommandSlicePool pool;
        final int key = computeKey(width, height);
        synchronized (pools) {
            pool = pools.get(key);
            if (pool == null) {
                pool = new CommandSlicePool(key, width, height);
                pools.put(key, pool);
            }
        }
        return pool.obtain();
    }

    public static void release(final CommandBatch commandBatch) {
        // Uses the Config size at release time, so if Config changes after get(), the batch lands
        // in the new size's pool.
        final int width = Config.gridCols;
        final int height = Config.gridRows;
        CommandSlicePool pool;
        final int key = computeKey(width, height);
        synchronized (pools) {
            pool = pools.get(key);
            if (pool == null) {
                pool = new CommandSlicePool(key, width, height);
                pools.put(key, pool);
            }
        }
        pool.recycle(commandBatch);
    }


    public static void cleanup() {
        try {
            final Collection<? extends CachePool> pools = poolsSnapshot();
            if (pools != null) {
                for (final CachePool pool : pools) {
                    if (pool != null) {
                        pool.clean();
                    }
                }
            }
        } catch (final Throwable t) {
            LOG.error("cleanup command slice allocator failed", t);
        }
    }

    private static int computeKey(int width, int height) {
        // Width takes the low 16 bits and height the high 16. Example: 64x64 gives 64 | 4194304 =
        // 4194368.
        return width | height << 16;
    }

    protected static Collection<? extends CachePool> poolsSnapshot() {
        final ArrayList<CommandSlicePool> list;
        synchronized (pools) {
            list = new ArrayList<CommandSlicePool>(pools.values());
        }
        return list;
    }


    private static class CommandSlicePool extends CachePool {
        StackList<CommandBatch> slices;
        int key;
        int width;
        int height;


        private CommandSlicePool(int key, int width, int height) {
            super("CommandSlice_" + width + "_" + height);
            this.slices = new StackList<>();
            this.key = key;
            this.width = width;
            this.height = height;
            // Example: 64x64 gives 8192000 / 16384 = 500.
            this.maxCache = 8000 * 1024 / (width * height * 4);
            reset();
        }

        CommandBatch obtain() {
            CommandBatch e = pollSlice();

            if (e != null) {
                // Only reused batches are touched; new ones are returned as constructed.
                e.touch();
                return e;
            } else {
                return new CommandBatch();
            }
        }

        @Nullable
        private synchronized CommandBatch pollSlice() {
            lastAccess = System.currentTimeMillis();
            outstanding++;
            getCount++;
            if (slices.size() > 0) {
                CommandBatch e = slices.remove(slices.size() - 1);
                minCache = Math.min(minCache, slices.size());
                return e;
            } else {
                minCache = 0;
                return null;
            }
        }


        synchronized void recycle(CommandBatch commandBatch) {
            lastAccess = System.currentTimeMillis();

            // Cleared under the pool lock before it becomes available again. There is no cap on
            // the count.
            commandBatch.clear();
            slices.add(commandBatch);
            outstanding--;
            putCount++;
        }

        @Override
        protected int size() {
            return slices.size();
        }

        @Override
        protected synchronized int trim(int fromIndex) {
            if (fromIndex < 0 || fromIndex >= this.slices.size()) return 0;
            final int size = this.slices.size();
            this.slices.removeRange(fromIndex, this.slices.size());
            return size - this.slices.size();
        }
    }
}
