/*
 * Shares one CommandStore per command file path among callers and counts how many callers hold
 * each store. get loads a new CachedCommandStore on a miss, first closing idle stores, or raises
 * the count on a hit. put lowers the count and either closes the store at once or leaves it cached
 * at zero until the next clean. All three methods synchronize on the class, which keeps the two
 * maps in step.
 */
package com.zentario.desktop.api.record;

import com.zentario.desktop.api.record.codec.RecordCodecException;
import com.zentario.desktop.player.CachedCommandStore;
import com.zentario.files.CloudFile;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 命令存储缓存管理，按文件路径共享命令存储并进行引用计数
 */
public class CommandStoreFactory {

    /**
     * Store per file path, keyed by CloudFile.getFilePath in get.
     */
    private static final Map<String, CommandStore> storeMap = new HashMap<String, CommandStore>();
    /**
     * Open references per store; a value of zero or less marks the store as idle, and clean closes
     * it.
     */
    private static final Map<CommandStore, Integer> storeRefMap = new HashMap<CommandStore, Integer>();

    public synchronized static CommandStore get(CloudFile cmdFile) throws IOException, RecordCodecException {
        CommandStore ret = storeMap.get(cmdFile.getFilePath());
        if (ret == null) {
            // Idle stores are closed before a new one is loaded. If load then throws, neither map
            // gets an entry for the new store.
            clean();
            ret = new CachedCommandStore();
            ret.load(cmdFile);
            storeMap.put(cmdFile.getFilePath(), ret);
            storeRefMap.put(ret, 1);
        } else {
            Integer ref = storeRefMap.get(ret);
            // Example: two get calls on the same path give a count of 2, and the first put brings
            // it back to 1.
            storeRefMap.put(ret, ref + 1);
        }
        return ret;
    }

    public static void put(CommandStore store) {
        put(store, false);
    }

    /**
     *
     * @param store 命令储存器
     * @param immediate 引用归零时是否立即关闭并移除
     */
    public synchronized static void put(CommandStore store, boolean immediate) {
        Integer ref = storeRefMap.get(store);
        if (ref != null) {
            ref--;
            storeRefMap.put(store, ref);
            // The check is <= 0 rather than == 0, so a count driven below zero by extra put calls
            // still closes the store.
            if (immediate && ref <= 0) {
                storeRefMap.remove(store);
                storeMap.remove(store.getFilename());
                store.close();
            }
        } else {
            // The store has no count: immediate closes it, and otherwise it is registered under
            // getFilename at count 0, so a later clean closes it.
            if (immediate) {
                storeRefMap.remove(store);
                storeMap.remove(store.getFilename());
                store.close();
            } else {
                storeRefMap.put(store, 0);
                storeMap.put(store.getFilename(), store);
            }
        }
    }

    public synchronized static void clean() {
        // Entries are removed through the iterator, because removing them from storeRefMap
        // directly while iterating would throw ConcurrentModificationException.
        Iterator<Map.Entry<CommandStore, Integer>> iter = storeRefMap.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<CommandStore, Integer> entry = iter.next();
            if (entry.getValue() <= 0) {
                CommandStore store = entry.getKey();
                store.close();
                storeMap.remove(store.getFilename());
                iter.remove();
            }
        }
    }
}
