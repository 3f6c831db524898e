package com.zentario.desktop.cmdstats;

import com.zentario.desktop.command.BitmapCacheCommand;
import com.zentario.desktop.command.RasterCommand;
import com.zentario.desktop.api.cmd.Command;

/**
 * Keeps a CmdSizeStats in step with the commands passed in: every add raises the counters and
 * every remove lowers them by the same amounts.
 */
public class CmdStatsUpdater {

    private CmdSizeStats stats;

    public CmdStatsUpdater(CmdSizeStats stats) {
        this.stats = stats;
    }

    public void addCommand(Command cmd) {
        accountCommand(cmd, true);
    }

    /**
     * Must get the same command, with the same data length, as the matching addCommand, or the
     * counters drift.
     */
    public void removeCommand(Command cmd) {
        accountCommand(cmd, false);
    }

    /**
     * Every command is counted in the totals, and typed commands also in their category. The
     * packed size is an estimate, not a measured size.
     */
    private void accountCommand(Command cmd, boolean isAdd) {
        int packedSize = 0;
        switch (cmd.getType()) {
            case RASTER_CMD:
                packedSize = accountRaster((RasterCommand) cmd, isAdd);
                break;
            case BITMAP_CACHE_COMMAND:
                packedSize = accountBitmapCache((BitmapCacheCommand) cmd, isAdd);
                break;
            default:
                // Other types are estimated at half their data; 1000 bytes count as 500, and
                // integer division drops remainders.
                packedSize = cmd.getDataLen() / 2;
                break;
        }

        // generic
        if (isAdd) {
            stats.totalCmdCount++;
            stats.totalCmdDataLen += cmd.getDataLen();
            stats.packedTotalCmdDataLen += packedSize;
        } else {
            stats.totalCmdCount--;
            stats.totalCmdDataLen -= cmd.getDataLen();
            stats.packedTotalCmdDataLen -= packedSize;
        }
    }

    private int accountBitmapCache(BitmapCacheCommand cmd, boolean isAdd) {
        int packedSize = 0;
        if (cmd.isRestoreOp()) {
            // a restore from the cache is estimated at a fifth of its data
            packedSize = cmd.getDataLen() / 5;

            if (isAdd) {
                stats.rdpBitmapCacheGetCount++;
                stats.rdpBitmapCacheGetDataLen += cmd.getDataLen();
                stats.packedRdpBitmapCacheGetDataLen += packedSize;
            } else {
                stats.rdpBitmapCacheGetCount--;
                stats.rdpBitmapCacheGetDataLen -= cmd.getDataLen();
                stats.packedRdpBitmapCacheGetDataLen -= packedSize;
            }
        } else {
            // a put into the cache is counted with its full data
            packedSize = cmd.getDataLen();

            if (isAdd) {
                stats.rdpBitmapCachePutCount++;
                stats.rdpBitmapCachePutDataLen += cmd.getDataLen();
                stats.packedRdpBitmapCachePutDataLen += packedSize;
            } else {
                stats.rdpBitmapCachePutCount--;
                stats.rdpBitmapCachePutDataLen -= cmd.getDataLen();
                stats.packedRdpBitmapCachePutDataLen -= packedSize;
            }
        }

        return packedSize;
    }

    private int accountRaster(RasterCommand cmd, boolean isAdd) {
        int packedSize = 0;
        switch (cmd.getOp()) {
            case 3:
                // A non-zero getSequence() value is taken as the packed size unchanged.
                if (cmd.getSequence() != 0) {
                    packedSize = cmd.getSequence();
                } else {
                    // estimated at a quarter of the original size
                    packedSize = cmd.getDataLen() / 4;
                }
                if (isAdd) {
                    stats.rdpBitmapCount++;
                    stats.rdpBitmapDataLen += cmd.getDataLen();
                    stats.packedRdpBitmapDataLen += packedSize;
                } else {
                    stats.rdpBitmapCount--;
                    stats.rdpBitmapDataLen -= cmd.getDataLen();
                    stats.packedRdpBitmapDataLen -= packedSize;
                }
                break;
            case 6:
                // estimated at a quarter of the original size
                packedSize = cmd.getDataLen() / 4;
                if (isAdd) {
                    stats.rdpTextCount++;
                    stats.rdpTextDataLen += cmd.getDataLen();
                    stats.packedRdpTextDataLen += packedSize;
                } else {
                    stats.rdpTextCount--;
                    stats.rdpTextDataLen -= cmd.getDataLen();
                    stats.packedRdpTextDataLen -= packedSize;
                }
                break;
            // Other ops count only in the totals, not in any category.
            default:
                // estimated at a quarter of the original size
                packedSize = cmd.getDataLen() / 4;
                break;
        }

        return packedSize;
    }

    public CmdSizeStats getStats() {
        return stats;
    }

    /**
     * Later updates go to the new object, while the old one keeps its values.
     */
    public void setStats(CmdSizeStats stats) {
        this.stats = stats;
    }
}
