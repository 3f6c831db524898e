/*
 * Serves commands from a recorded command file on demand, keeping decoded commands in memory so
 * repeated reads skip the parser. load resets the store, opens a parser and reads the header and
 * summary index; getCommand then either reads one index entry per command (record type 1) or finds
 * the packet that holds the command with a binary search and reads that whole packet (types 2 and
 * 3). Both caches share one access-time map and are trimmed oldest-first once they grow past their
 * limits. Every cached command holds a reference that is released on eviction, reset or close.
 */
package com.zentario.desktop.player;

import com.zentario.desktop.core.record.codec.CommandIndexInfo;
import com.zentario.desktop.api.cmd.Command;
import com.zentario.desktop.api.record.CommandStore;
import com.zentario.desktop.api.record.codec.CmdFileHeader;
import com.zentario.desktop.api.record.codec.CmdFileParser;
import com.zentario.desktop.api.record.codec.CmdSummaryInfo;
import com.zentario.desktop.api.record.codec.RecordCodecException;
import com.zentario.desktop.api.record.codec.RecordCodecProviderFactory;
import com.zentario.files.CloudFile;

import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CachedCommandStore implements CommandStore {
    private static final Logger logger = LoggerFactory.getLogger(CachedCommandStore.class);
    private CmdFileHeader header;
    private CmdSummaryInfo summaryInfo;
    private boolean loaded = false;
    private String filePath;
    /**
     * Keyed by the first command index of each packet; holds the decoded commands of that packet.
     */
    private Map<Integer, List<Command>> packetCache = new HashMap();
    /**
     * Keyed by command index; used only for record type 1.
     */
    private Map<Integer, Command> commandCache = new HashMap();
    /**
     * One map for both caches: keys are packet start indices in packet mode and command indices in
     * single-command mode, and eviction picks its victims from this map.
     */
    private Map<Integer, Long> lastAccessTimes = new HashMap();
    /**
     * Target sizes the caches are trimmed back to; trimming only starts at 1.5 times these values.
     */
    private int maxPacketCacheSize = 200;
    private int maxCommandCacheSize = 20000;
    private CmdFileParser parser;

    /**
     * 装载Command文件
     */
    @Override
    public void load(CloudFile file) throws IOException, RecordCodecException {
    	// Resetting first closes any previous parser and releases every cached command, so
    	// reloading never mixes commands from two files.
    	this.reset();
        this.filePath = file.getFilePath();
        // The factory is given a clone of the file to pick a parser, while open reads the
        // original.
        this.parser = RecordCodecProviderFactory.getCmdFileParser(file.cloneOf());

        try {
        	this.parser.open(file);
            this.header = this.parser.getHeader();
            this.summaryInfo = this.parser.getSummaryInfo();
        } catch (RecordCodecException e) {
            throw e;
        } catch (Exception e) {
            logger.error("parse cmd file failed, file:" + file, e);
            throw new RecordCodecException("parse cmd file failed: " + e.toString());
        }

        // Set only after header and summary were read; on failure it stays false from reset.
        this.loaded = true;
    }

    /**
     * 重置
     */
    private synchronized void reset() {
        this.header = null;
        this.loaded = false;
        if (this.parser != null) {
            this.parser.close();
            this.parser = null;
        }

        // Each cached command received one addReference when it was loaded, so one release here
        // balances it.
        Iterator iterator = this.packetCache.values().iterator();

        List list;
        while(iterator.hasNext()) {
            list = (List)iterator.next();
            Iterator cmdIterator = list.iterator();

            while(cmdIterator.hasNext()) {
                Command cmd = (Command)cmdIterator.next();
                cmd.removeReferenceAndTryFree();
            }
        }

        this.packetCache.clear();
        iterator = this.commandCache.values().iterator();

        while(iterator.hasNext()) {
            Command cmd = (Command)iterator.next();
            cmd.removeReferenceAndTryFree();
        }

        this.commandCache.clear();
        this.lastAccessTimes.clear();
    }

    /**
     * 关闭缓存
     */
    @Override
    public void close() {
        this.reset();
    }

    /**
     * 获取头信息
     */
    @Override
    public CmdFileHeader getHeader() {
        return this.header;
    }

    /**
     * 已经初始化
     */
    @Override
    public boolean hasLoaded() {
        return this.loaded;
    }

    /**
     * 获取单一的指令
     */
    @Override
    public synchronized Command getCommand(int cmdIndex) throws IOException, RecordCodecException {
        // The limit is the total from the summary, so reading past the last command raises
        // EOFException.
        if (cmdIndex >= this.getCommandSize()) {
            throw new EOFException("read end of record file");
        } else {
            Command cmd = null;
            // Type 1 stores each command in its own index entry; types 2 and 3 group commands into
            // packets; any other type throws RecordCodecException.
            switch(this.header.getRecordType()) {
                case 1:
                    cmd = this.loadCommand(cmdIndex);
                    break;
                case 2:
                case 3:
                    CommandIndexInfo indexInfo = this.findIndexInfo(cmdIndex);
                    cmd = this.getCommandInPacket(indexInfo, cmdIndex);
                    break;
                default:
                    throw new RecordCodecException("\u4e0d\u652f\u6301\u7684\u6570\u636e\u7c7b\u578b: " + this.header.getRecordType());
            }

            return cmd;
        }
    }

    /**
     * 装载cmd指令
     */
    private Command loadCommand(int cmdIndex) throws IOException, RecordCodecException {
        // The access time is stamped before the lookup, so misses are timed too.
        this.lastAccessTimes.put(cmdIndex, System.currentTimeMillis());
        Command cmd = this.commandCache.get(cmdIndex);
        if (cmd == null) {
            try {
            	// In this mode the position in the index list is the command index itself.
            	CommandIndexInfo indexInfo = this.summaryInfo.indexList.get(cmdIndex);
                List<Command> list = this.parser.readCommands(indexInfo);
                // Only the first decoded command is kept; it is numbered and referenced before
                // caching.
                cmd = list.get(0);
                cmd.setIndex(cmdIndex);
                cmd.addReference();
                this.commandCache.put(cmdIndex, cmd);
                this.evictCommands();
            } catch (Exception e) {
                logger.error("read command failed, cmdIndex=" + cmdIndex, e);
                throw new RecordCodecException("read command failed: " + e.toString());
            }
        }
        return cmd;
    }

    /**
     * 分包
     */
    private Command getCommandInPacket(CommandIndexInfo indexInfo, int cmdIndex) throws RecordCodecException, IOException {
        List<Command> list = this.loadPacket(indexInfo);
        // Position inside the packet, e.g. a packet starting at 40 with cmdIndex 47 gives offset
        // 7.
        int packetOffset = cmdIndex - indexInfo.startIndex;
        if (packetOffset >= 0 && packetOffset < list.size()) {
             return list.get(packetOffset);
        } else {
            throw new IndexOutOfBoundsException("cmd packet cmd count error");
        }
    }

    /**
     * 装载分包
     */
    private List<Command> loadPacket(CommandIndexInfo indexInfo) throws RecordCodecException, IOException {
        // Packets are stamped and cached under their start index, not the requested command index.
        this.lastAccessTimes.put(indexInfo.startIndex, System.currentTimeMillis());
        List<Command> list = (List)this.packetCache.get(indexInfo.startIndex);
        if (list == null) {
            try {
                list = this.parser.readCommands(indexInfo);
                int cmdIndex = indexInfo.startIndex;

                // Commands are numbered consecutively from the packet start (40, 41, 42, ...) and
                // each gains a reference that eviction or reset later releases.
                for(int i = 0; i < list.size(); ++i) {
                    Command cmd = list.get(i);
                    cmd.setIndex(cmdIndex++);
                    cmd.addReference();
                }

                this.packetCache.put(indexInfo.startIndex, list);
                this.evictPackets();
            } catch (Exception e) {
                logger.error("read packet failed, indexInfo=" + indexInfo.startIndex, e);
                throw new RecordCodecException("read packet failed: " + e.toString());
            }
        }

        return list;
    }

    /**
     * 分包替换(替换掉缓存的包)
     */
    private void evictPackets() {
        // Trimming waits until the cache exceeds 1.5 times its cap and then cuts back to the cap:
        // with 200, it first runs at 301 packets and drops 101, so the sort does not run on every
        // load.
        if ((double)this.packetCache.size() > (double)this.maxPacketCacheSize * 1.5D) {
            List<Map.Entry<Integer, Long>> list = new ArrayList(this.lastAccessTimes.entrySet());
            // Ascending by access time, so the least recently used keys come first.
            Collections.sort(list, new Comparator<Map.Entry<Integer, Long>>() {
                @Override
                public int compare(Map.Entry<Integer, Long> entry1, Map.Entry<Integer, Long> entry2) {
                    return (int)(entry1.getValue() - entry2.getValue());
                }
            });
            int rmc = this.packetCache.size() - this.maxPacketCacheSize;

            for(int i = 0; i < rmc; ++i) {
            	Integer key = list.get(i).getKey();
                //移除包缓存的访问时间
                this.lastAccessTimes.remove(key);
                // Dropping the packet releases the reference each of its commands took in
                // loadPacket.
                List<Command> cmdList = this.packetCache.remove(key);
                Iterator iterator = cmdList.iterator();

                while(iterator.hasNext()) {
                    Command cmd = (Command)iterator.next();
                    cmd.removeReferenceAndTryFree();
                }
            }
        }
    }

    /**
     * 替换缓存指令
     */
    private void evictCommands() {
        // Same rule as for packets: with a cap of 20000 trimming starts at 30001 commands and
        // removes 10001.
        if ((double)this.commandCache.size() > (double)this.maxCommandCacheSize * 1.5D) {
            List<Map.Entry<Integer, Long>> list = new ArrayList(this.lastAccessTimes.entrySet());
            Collections.sort(list, new Comparator<Map.Entry<Integer, Long>>() {
                @Override
                public int compare(Map.Entry<Integer, Long> entry1, Map.Entry<Integer, Long> entry2) {
                    return (int)(entry1.getValue() - entry2.getValue());
                }
            });
            int rmc = this.commandCache.size() - this.maxCommandCacheSize;

            for(int i = 0; i < rmc; ++i) {
            	Integer key = list.get(i).getKey();
                this.lastAccessTimes.remove(key);
                Command cmd = this.commandCache.remove(key);
                cmd.removeReferenceAndTryFree();
            }
        }
    }

    /**
     * 查找索引信息
     */
    private CommandIndexInfo findIndexInfo(int cmdIndex) throws RecordCodecException {
    	// A command outside every packet range becomes a codec error instead of a null.
    	CommandIndexInfo indexInfo = this.searchIndexInfo(this.summaryInfo.indexList, cmdIndex);
        if (indexInfo != null) {
            return indexInfo;
        } else {
            throw new RecordCodecException("index info not found for cmd: " + cmdIndex);
        }
    }

    /**
     * 查找相应的分包
     */
    private CommandIndexInfo searchIndexInfo(List<CommandIndexInfo> list, int cmdIndex) {
        // Binary search over packet ranges; the list must be sorted by startIndex with
        // non-overlapping ranges, each covering startIndex up to but excluding startIndex +
        // cmdCount.
        int low = 0;
        int high = list.size() - 1;

        while(true) {
            while(low <= high) {
                int mid = low + high >>> 1;
                CommandIndexInfo midVal = list.get(mid);
                int cmp = 0;
                // Example with packets (0,10) and (10,10) and cmdIndex 15: mid 0 ends at 10 <= 15
                // so low becomes 1; mid 1 starts at 10 <= 15 and ends at 20 > 15, so cmp stays 0
                // and it is returned.
                if (midVal.startIndex + midVal.cmdCount <= cmdIndex) {
                    cmp = -1;
                } else if (midVal.startIndex > cmdIndex) {
                    cmp = 1;
                }

                if (cmp < 0) {
                    low = mid + 1;
                } else {
                    if (cmp <= 0) {
                        return midVal;
                    }

                    high = mid - 1;
                }
            }

            return null;
        }
    }

    /**
     * 获取指令数量
     */
    @Override
    public int getCommandSize() {
        // The summary's cmdIndex is used as the total number of commands.
        return this.summaryInfo.cmdIndex;
    }

    /**
     * 获取文件路径
     */
    @Override
    public String getFilename() {
        return this.filePath;
    }

    /**
     * 获取文件大小
     */
    @Override
    public long getFileSize() throws IOException {
        // Returns 0 before load or after close, when no parser is open.
        return this.parser != null ? this.parser.getFileSize() : 0L;
    }

    /**
     * 获取开始时间
     */
    @Override
    public long getBeginTime() throws IOException, RecordCodecException {
        // Begin and end times are the creation times of the first and last commands, read through
        // the caches like any other command.
        Command cmd = this.getCommand(0);
        return cmd.getCreateTime();
    }

    /**
     * 获取结束时间
     */
    @Override
    public long getEndTime() throws IOException, RecordCodecException {
        Command cmd = this.getCommand(this.getCommandSize() - 1);
        return cmd.getCreateTime();
    }
}
