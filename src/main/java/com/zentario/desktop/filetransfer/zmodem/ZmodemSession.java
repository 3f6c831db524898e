/*
 * Wraps a shell reader to spot the start of a ZModem transfer and then either refuse it or relay
 * it through a DuplexPipe controller. read2 scans each chunk with detectDirection, pauses
 * controller forwarding when a pattern is found, and either writes cancelSequence to the output or
 * writes the matching header to the controller and runs two PacketTasks on the shared executor
 * until one ends. Each PacketTask passes bytes through an EchoStream while parsing them as ZModem
 * packets, reporting each file's name and size to the listener. The volatile cancelled flag, set
 * by cancel(), stops those loops between packets.
 */
package com.zentario.desktop.filetransfer.zmodem;

import com.zentario.desktop.api.vo.DeskFileHisEvent;
import com.zentario.desktop.io.DuplexPipe;
import com.zentario.desktop.task.pool.TaskScheduler;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;

import org.jetbrains.annotations.NotNull;

import zmodem.xfer.zm.packet.Cancel;
import zmodem.xfer.zm.packet.DataPacket;
import zmodem.xfer.zm.packet.Finish;
import zmodem.xfer.zm.packet.Header;
import zmodem.xfer.zm.util.ZMPacket;
import zmodem.xfer.zm.util.ZModemCharacter;
import zmodem.zm.io.ZMPacketInputStream;

/**
 * This is a wrapper to the shell input stream for detecting
 * and patrolling ZModem stream.
 */
public class ZmodemSession {
    private enum Direction2 {
        /** Client to server */c2s,

        /** Server to client */s2c
    }

    /**
     * Pattern searched for in each read chunk to detect an upload; its longer form uploadHeader is
     * what gets written to the controller.
     */
    private static final byte[] uploadTrigger = new byte[] {
        'r', 'z', ' ', 'w','a','i','t','i','n','g',' ',
        't','o',' ','r','e','c','e','i','v','e','.','\052',
        '\052', 24, 'B', '0', '1', '0', '0'
    };

    private static final byte[] uploadHeader = new byte[] {
        'r', 'z', ' ', 'w','a','i','t','i','n','g',' ',
        't','o',' ','r','e','c','e','i','v','e','.','\052',
        '\052', 24, 'B', '0', '1', '0', '0', '0', '0', '0', '0',
        '2', '3', 'b', 'e', '5', '0', 0xD, -118, 0x11
    };

    /**
     * Pattern for detecting a download; downloadHeader is written to the controller in that case.
     */
    private static final byte[] downloadTrigger = new byte[] {
        '\052', '\052', 24, 'B', '0', '0', '0', '0', '0', '0', '0', '0',
        '0', '0', '0', '0', '0', '0'
    };

    private static final byte[] downloadHeader = new byte[] {
        'r', 'z', 0xD, '\052', '\052', 24, 'B', '0', '0', '0',
        '0', '0', '0', '0', '0', '0', '0', '0', '0',
        '0', '0', 0xD, -118, 0x11
    };

    /**
     * Written to the output to cancel a transfer that is not relayed; read2 then discards incoming
     * bytes equal to either of its two values.
     */
    private static final byte[] cancelSequence = new byte[] {
        24, 24, 24, 24, 24, 24, 24, 24, 8, 8, 8, 8, 8, 8, 8, 8
    };

    private Reader reader;

    private InputStream input;

    private OutputStream output;

    /**
     * Set from each read chunk and reset to null once the detected transfer has been handled or
     * has failed.
     */
    private ZmodemSession.Direction2 direction = null;

    /**
     * The switch is on, but we may decide that a transfer
     * event cannot be processed, e.g. because it's server to client
     * transfer and the server to client zmodem monitor is disabled.
     */
    private int mode = 0;

    private DuplexPipe controller;

    private volatile boolean cancelled = false;

    private FileTransListener listener;

    /**
     * mode is a bit set where 0x10 lets uploads be relayed and 0x20 lets downloads be relayed;
     * reader feeds read2, while input and output carry the raw bytes that are drained, relayed or
     * cancelled.
     */
    public ZmodemSession(int mode, Reader reader, InputStream input,
                         OutputStream output) {
        this.mode = mode;
        this.reader = reader;
        this.input = input;
        this.output = output;
    }

    /**
     * Reads from the shell; when the start of a ZModem transfer is detected,
     * the transfer is either relayed through the controller or cancelled.
     */
    public int read2(char[] b, int off, int len) throws IOException {
        int count, ret = -1;
        count = reader.read(b, off, len);

        // Only a chunk with data is scanned, so end of stream and empty reads are returned
        // unchanged.
        if (count > 0) {
            direction = detectDirection(b, off, count);

            if (direction != null) {
                if (controller != null) {
                    // Forwarding on the controller stays off for the whole handling and is turned
                    // back on afterwards, on failure as well.
                    controller.setForward(false);
                }

                // With mode 0x10, for example, an upload is relayed but a download is cancelled;
                // with no controller set, every detected transfer is cancelled.
                if ((controller == null)  ||
                    direction == Direction2.c2s && (mode & 0x10) == 0  ||
                    direction == Direction2.s2c && (mode & 0x20) == 0) {
                    // Transfer not handled: cancel it on the remote side
                    output.write(cancelSequence);

                    output.flush();

                    int ch;

                    // Skips the cancel bytes coming back; the first other byte is returned as a
                    // one-character read, and end of stream yields -1.
                    do{
                        ch = input.read();
                    } while(ch == 24 || ch == 8);

                    if (ch == -1) {
                        count = -1;
                    } else {
                        b[off] = (char) ch;
                        ret = 1;
                    }
                } else {
                    if (direction == Direction2.c2s) {
                        controller.getOutput().write(uploadHeader);
                    } else {
                        controller.getOutput().write(downloadHeader);
                    }

                    controller.getOutput().flush();

                    // f1 carries upload traffic from the controller's write buffer to the output,
                    // f2 carries download traffic from the input to the controller; whichever ends
                    // first counts down the shared latch.
                    CountDownLatch latch = new CountDownLatch(1);
                    Future f1 = TaskScheduler.getExecutor().submit(
                        new PacketTask(false, latch, controller.getWriteBuffer(), output));
                    Future f2 = TaskScheduler.getExecutor().submit(
                        new PacketTask(true, latch, input, controller.getOutput()));

                    try {
                        latch.await();

                        // Once the latch opens, any task not yet marked done is cancelled with
                        // interruption.
                        if (f1.isDone()) {
                            ZMPacket packet = (ZMPacket) f1.get();
                        } else {
                            if (!f1.isCancelled()) {
                                f1.cancel(true);
                            }

                        }

                        if (f2.isDone()) {
                            ZMPacket packet = (ZMPacket) f2.get();
                        } else {
                            if (!f2.isCancelled()) {
                                f2.cancel(true);
                            }

                        }
                    } catch (Exception e) {
                        // Both tasks are stopped, the interrupt status is restored for an
                        // InterruptedException, and forwarding and direction are reset before the
                        // error is rethrown as an IOException.
                        f1.cancel(true);
                        f2.cancel(true);
                        if (e instanceof InterruptedException) {
                            Thread.currentThread().interrupt();
                        }
                        controller.setForward(true);
                        direction = null;
                        throw new IOException(e);
                    }

                    output.flush();
                }

                if (controller != null) {
                    controller.setForward(true);
                }

                direction = null;

                // After a cancel, the drained byte or end of stream is returned; after a relay,
                // ret is still -1 and count positive, so the reader is read again and that new
                // count is returned.
                if (ret != -1 || count == -1) {
                    return ret;
                }

                count = reader.read(b, off, len);
            }
        }

        return count;
    }

    private class PacketTask implements Callable
    {
        private InputStream source;
        private OutputStream sink;
        private ZMPacketInputStream packets;
        private boolean download = false;
        private CountDownLatch latch = null;

        public PacketTask(boolean download, CountDownLatch latch,
                          InputStream source, OutputStream sink) {
            this.download = download;
            this.latch = latch;
            this.source = source;
            this.sink = sink;
            packets = new ZMPacketInputStream(
                new BufferedInputStream(new EchoStream(download, source, sink),
                16 * 1024));
        }

        /**
         * Loops until cancelled or until the packet stream yields null, returning any Cancel or
         * Finish packet as soon as it arrives. The finally block counts down the latch on every
         * exit, swallowed exceptions included, so read2 is released when either task stops.
         */
        public ZMPacket receivePackets() {
            try {
                ZModemCharacter fileModel = null;

                ZMPacket packet = null;

                while(!cancelled)
                {
                    if ((packet = packets.read()) != null) {
                        if ((packet instanceof Cancel) ||
                            (packet instanceof Finish)) {
                            return packet;
                        } else if (packet instanceof Header) {
                            Header header = (Header) packet;

                            // A ZFILE header marks the next data packet as the file information
                            // block.
                            if (header.type() == ZModemCharacter.ZFILE) {
                                fileModel = ZModemCharacter.ZFILE;
                            }
                        }

                        if ((ZModemCharacter.ZFILE == fileModel) &&
                            packet instanceof DataPacket) {
                            fileModel = null;

                            DataPacket fileInfo = (DataPacket) packet;

                            byte[] data = fileInfo.data();
                            
                            // The block holds a zero-terminated name followed by a size ending at
                            // a space; for the bytes a.txt, 0, 1024 0 the name is a.txt and the
                            // size is 1024.
                            int nameEnd = 0;
                            // Find the end of the file name.
                            while ((nameEnd < data.length) && (data[nameEnd] != 0)) {
                                nameEnd ++;
                            }

                            String fileName = new String(data, 0, nameEnd);

                            int startSize = nameEnd + 1;
                            int sizeEnd = startSize;

                            while ((sizeEnd < data.length) && (data[sizeEnd] != ' ')) {
                                sizeEnd++;
                            }

                            long size = 0;

                            // Any failure here, including a block with no zero byte, leaves the
                            // size at 0 and the event is still sent.
                            try {
                                size = Long.parseLong(new String(data, startSize,
                                    sizeEnd - startSize));
                            } catch (Exception e) {
                            }

                            DeskFileHisEvent rft = new DeskFileHisEvent();
                            // Only direction, name and size come from the stream; source and
                            // destination are fixed to "/" and success is set when the file block
                            // is seen.
                            rft.setAction(download ? "DOWNLOAD" : "UPLOAD");
                            rft.setSrc("/");
                            rft.setDst("/");
                            rft.setName(fileName);
                            rft.setSize(size);
                            rft.setFolder(false);
                            rft.setSuccess(true);

                            if (listener != null) {
                                listener.onFileTrans(rft);
                            }
                        }
                    } else {
                        return null;
                    }
                }

                // Reached only once cancelled is set, flushing what has been relayed so far.
                sink.flush();
            } catch(Exception e) {
            } finally {
                latch.countDown();
            }

            return null;
        }

        @Override
        public Object call() throws Exception
        {
            return receivePackets();
        }
    }

    /**
     * Writes every byte it reads to the sink and flushes at once, so the relayed side receives the
     * stream as soon as the packet parser's 16 KiB buffer pulls it from the source.
     */
    private class EchoStream extends InputStream {
        private InputStream source;
        private OutputStream sink;
        private boolean download = false;

        public EchoStream(boolean download, InputStream source,
                          OutputStream sink) {
            this.download = download;
            this.source = source;
            this.sink = sink;
        }

        @Override
        public int read() throws IOException {
            int b = source.read();
            sink.write(b);
            sink.flush();

            return b;
        }

        @Override
        public int read(@NotNull byte[] b, int off, int len) throws IOException {
            int count = source.read(b, off, len);

            if (count > 0) {
                sink.write(b, off, count);
                sink.flush();
            }

            return count;
        }

        @Override
        public int available() throws IOException {
            return source.available();
        }
    }

    public void setController(DuplexPipe controller) {
        this.controller = controller;
    }

    private String readString(DataPacket packet) {
        byte[] data = packet.data();
        int len = 0;

        // Find the end of the file name.
        while ((len < data.length) && (data[len] != 0)) {
            len ++;
        }

        return new String(data, 0, len);
    }

    private ZmodemSession.Direction2 detectDirection(char[] cbuf, int off, int count) {
        // The upload pattern is tried first, so a chunk containing both patterns is treated as an
        // upload.
        if (matchPrefix(uploadTrigger, cbuf, off, count)) {
            return Direction2.c2s;
        } else if (matchPrefix(downloadTrigger, cbuf, off, count)){
            return Direction2.s2c;
        } else {
            return null;
        }
    }

    /**
     * Tries every start position, not just the first, and only when count exceeds the pattern
     * length; for a 30-byte pattern with off 0 and count 40, positions 0 to 10 are tried.
     */
    private boolean matchPrefix(byte[] expected, char[] actual , int off, int count) {
        if (count > expected.length) {
            int limit = off + count - expected.length;

            // Every position up to the limit is tried as the match position.
            for (; off <= limit; off++) {
                int i = 0;
                while (i < expected.length && expected[i] == actual[off + i]) {
                    i++;
                }

                if (i == expected.length) {
                    return true;
                }
            }
        }

        return false;
    }

    public void cancel() {
        // Running PacketTask loops see the flag at their next packet check; nothing in this class
        // sets it back to false.
        this.cancelled = true;
    }

    public void setListener(FileTransListener listener) {
        // The packet tasks read the listener each time a file block is parsed, so a change applies
        // from the next file on.
        this.listener = listener;
    }

}
