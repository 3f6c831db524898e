/*
 * Base for every protocol command. It holds the encoded bytes in an ExpandableByteBuffer, encodes
 * them lazily through the subclass's encodeByteData when the data is first read, and frees that
 * buffer under a reference count. A command built from received bytes is already marked encoded,
 * so accessors use those bytes as they are. Once free has run, every data accessor throws
 * IllegalStateException. encodeHeader and decodeHeader agree on a short type id followed by one
 * version byte.
 */
package com.zentario.desktop.api.cmd;

import com.zentario.desktop.api.I18N;
import com.zentario.desktop.api.constant.CommandType;
import com.zentario.desktop.io.DataReader;
import com.zentario.desktop.io.DataWriter;
import com.zentario.desktop.io.ExpandableByteBuffer;

import java.awt.Rectangle;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;

public abstract class Command {
    public static final int CACHE_NONE = -1;
    public static final int CACHE_PUT = 0;
    public static final int CACHE_GET = 1;
    public static final int VERSION_0 = 0;
    private int refCount;
    protected byte version;
    private long createTime;
    private long index;
    protected boolean encoded;
    protected ExpandableByteBuffer byteDataOut;

    public Command() {
        this(0, 32);
    }

    public Command(int version) {
        this(version, 32);
    }

    public Command(int version, int len) {
        this.version = (byte)version;
        this.byteDataOut = new ExpandableByteBuffer(len);
        this.createTime = System.currentTimeMillis();
    }

    /**
     * Marks the command encoded, so getDataLen, getDataBuffer and writeDataTo use the given bytes
     * without calling encodeByteData; version stays 0 until decodeHeader reads it.
     */
    public Command(byte[] buf, int len) {
        this.byteDataOut = new ExpandableByteBuffer(buf, len);
        this.createTime = System.currentTimeMillis();
        encoded = true;
    }

    public abstract CommandType getType();

    public int getVersion() {
        return this.version;
    }

    public boolean isDrawable() {
        return false;
    }

    public boolean isReducible() {
        return this.isDrawable();
    }

    public int getCacheOp() {
        return -1;
    }

    public Rectangle getBounds() {
        return null;
    }

    public long getCreateTime() {
        return this.createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public long getIndex() {
        return this.index;
    }

    public void setIndex(long index) {
        this.index = index;
    }

    public ExpandableByteBuffer getMetaDataBuffer() throws IOException {
        return null;
    }

    public void restoreMetaData(byte[] data, int len) throws IOException {
    }

    protected void encodeHeader(DataWriter dataOut) throws IOException {
        dataOut.writeShort(this.getType().getId());
        dataOut.writeByte(this.version);
    }

    /**
     * Reads past the type id without checking it, then takes the version byte, mirroring the
     * layout that encodeHeader writes.
     */
    protected void decodeHeader(DataInputStream dataIn) throws IOException {
        dataIn.readShort();
        this.version = dataIn.readByte();
    }

    protected abstract void encodeByteData() throws IOException;

    /**
     * An IOException from encoding is printed instead of thrown here, unlike getDataBuffer and
     * writeDataTo, which pass it on.
     */
    public int getDataLen() {
        if (!this.encoded) {
            try {
                this.encodeByteData();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        if (this.byteDataOut == null) {
            throw new IllegalStateException("[" + this.getType().name() + "] can't access command data since it's free");
        } else {
            return this.byteDataOut.size();
        }
    }

    public byte[] getDataBuffer() throws IOException {
        if (!this.encoded) {
            this.encodeByteData();
        }

        if (this.byteDataOut == null) {
            throw new IllegalStateException("[" + this.getType().name() + "] can't access command data since it's free");
        } else {
            return this.byteDataOut.getBuffer();
        }
    }

    public ExpandableByteBuffer getLocaleDataBuffer(I18N i18n) throws IOException {
        return null;
    }

    public void writeDataTo(OutputStream out) throws IOException {
        if (!this.encoded) {
            this.encodeByteData();
        }

        if (this.byteDataOut == null) {
            throw new IllegalStateException("[" + this.getType().name() + "] can't access command data since it's free");
        } else {
            this.byteDataOut.writeTo(out);
        }
    }

    public synchronized void free() {
        if (this.byteDataOut != null) {
            this.byteDataOut.release();
            this.byteDataOut = null;
        }

    }

    /**
     * Frees only when the count has dropped to zero; a retained command at Integer.MAX_VALUE is
     * never freed by this path.
     */
    protected synchronized boolean tryFree() {
        if (this.refCount == Integer.MAX_VALUE) {
            return false;
        } else if (this.refCount == 0) {
            this.free();
            return true;
        } else {
            return false;
        }
    }

    public synchronized void addReference() {
        if (this.refCount < Integer.MAX_VALUE) {
            ++this.refCount;
        }

    }

    /**
     * Pins the command: addReference then stops counting, and tryFree refuses to free it.
     */
    public synchronized void retain() {
        this.refCount = Integer.MAX_VALUE;
    }

    /**
     * Returns true at once when the buffer is already gone. Example: after two addReference calls,
     * the first removal leaves 1 and returns false, and the second reaches 0, frees the buffer and
     * returns true. A third removal sees no buffer and returns true.
     */
    public synchronized boolean removeReferenceAndTryFree() {
        if (this.byteDataOut == null) {
            return true;
        } else {
            --this.refCount;
            if (this.refCount < 0) {
                throw new IllegalStateException("[" + this.getType().name() + "] command reference count is negative");
            } else {
                return this.tryFree();
            }
        }
    }

    /**
     * Bounds the stream to getDataLen bytes, so reading stops at the data length rather than at
     * the end of the backing array.
     */
    public DataReader getByteDataInputStream() throws IOException {
        return new DataReader(new ByteArrayInputStream(this.getDataBuffer(), 0, this.getDataLen()));
    }

    /**
     * Overwrites four bytes at pos in the backing array, most significant first; for example,
     * 0x01020304 becomes 01 02 03 04. Positions pos to pos+3 must lie inside the array.
     */
    protected void writeInt(int pos, int value) {
        byte[] buf = this.byteDataOut.getBuffer();
        buf[pos] = (byte)(value >>> 24 & 255);
        buf[pos + 1] = (byte)(value >>> 16 & 255);
        buf[pos + 2] = (byte)(value >>> 8 & 255);
        buf[pos + 3] = (byte)(value >>> 0 & 255);
    }

    protected void writeShort(int pos, int value) {
        byte[] buf = this.byteDataOut.getBuffer();
        buf[pos] = (byte)(value >>> 8 & 255);
        buf[pos + 1] = (byte)(value >>> 0 & 255);
    }
}
