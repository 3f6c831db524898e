package com.zentario.desktop.cmdstats;

/**
 * Running counters filled by CmdStatsUpdater. Each group holds a count, the raw data length and
 * the estimated packed length, and the total group covers every command.
 */
public class CmdSizeStats {

    public long totalCmdCount;
    public long totalCmdDataLen, packedTotalCmdDataLen;

    public long rdpTextCount, rdpTextDataLen, packedRdpTextDataLen;
    public long rdpBitmapCount, rdpBitmapDataLen, packedRdpBitmapDataLen;
    public long rdpBitmapCachePutCount, rdpBitmapCachePutDataLen, packedRdpBitmapCachePutDataLen;
    public long rdpBitmapCacheGetCount, rdpBitmapCacheGetDataLen, packedRdpBitmapCacheGetDataLen;

    public CmdSizeStats() {

    }

    /**
     * Builds a snapshot, so later changes to other do not show here.
     */
    public CmdSizeStats(CmdSizeStats other) {
        copyFrom(other);
    }

    /**
     * Copies every field one by one. A new counter has to be added here and in toString as well.
     */
    public void copyFrom(CmdSizeStats other) {
        this.totalCmdCount = other.totalCmdCount;
        this.totalCmdDataLen = other.totalCmdDataLen;
        this.packedTotalCmdDataLen = other.packedTotalCmdDataLen;

        this.rdpTextCount = other.rdpTextCount;
        this.rdpTextDataLen = other.rdpTextDataLen;
        this.packedRdpTextDataLen = other.packedRdpTextDataLen;

        this.rdpBitmapCount = other.rdpBitmapCount;
        this.rdpBitmapDataLen = other.rdpBitmapDataLen;
        this.packedRdpBitmapDataLen = other.packedRdpBitmapDataLen;

        this.rdpBitmapCachePutCount = other.rdpBitmapCachePutCount;
        this.rdpBitmapCachePutDataLen = other.rdpBitmapCachePutDataLen;
        this.packedRdpBitmapCachePutDataLen = other.packedRdpBitmapCachePutDataLen;

        this.rdpBitmapCacheGetCount = other.rdpBitmapCacheGetCount;
        this.rdpBitmapCacheGetDataLen = other.rdpBitmapCacheGetDataLen;
        this.packedRdpBitmapCacheGetDataLen = other.packedRdpBitmapCacheGetDataLen;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("CmdSizeStats{");
        sb.append("totalCmdCount=").append(totalCmdCount);
        sb.append(", totalCmdDataLen=").append(totalCmdDataLen);
        sb.append(", packedTotalCmdDataLen=").append(packedTotalCmdDataLen);
        sb.append(", rdpTextCount=").append(rdpTextCount);
        sb.append(", rdpTextDataLen=").append(rdpTextDataLen);
        sb.append(", packedRdpTextDataLen=").append(packedRdpTextDataLen);
        sb.append(", rdpBitmapCount=").append(rdpBitmapCount);
        sb.append(", rdpBitmapDataLen=").append(rdpBitmapDataLen);
        sb.append(", packedRdpBitmapDataLen=").append(packedRdpBitmapDataLen);
        sb.append(", rdpBitmapCachePutCount=").append(rdpBitmapCachePutCount);
        sb.append(", rdpBitmapCachePutDataLen=").append(rdpBitmapCachePutDataLen);
        sb.append(", packedRdpBitmapCachePutDataLen=").append(packedRdpBitmapCachePutDataLen);
        sb.append(", rdpBitmapCacheGetCount=").append(rdpBitmapCacheGetCount);
        sb.append(", rdpBitmapCacheGetDataLen=").append(rdpBitmapCacheGetDataLen);
        sb.append(", packedRdpBitmapCacheGetDataLen=").append(packedRdpBitmapCacheGetDataLen);
        sb.append('}');
        return sb.toString();
    }
}
