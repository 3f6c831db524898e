/*
 * Serves file-system requests for one redirected device against a local directory tree rooted at
 * the storage info's base path. enqueue routes each request by its major function code: reads and
 * writes go onto a bounded queue drained by one pooled worker task, and every other request is
 * handled at once with its status returned to the caller. A successful create registers an
 * OpenFile under a new integer handle in openFiles, and later requests find it through req.fileId
 * until close removes it. Replies are written little-endian into req.output. For queued requests,
 * processRequest wraps them in a completion packet sent through packetSender, so setPacketSender
 * must be called before the first read or write arrives.
 */
package com.zentario.desktop.channel.command;

import com.zentario.desktop.core.connection.session.channel.PacketSender;
import com.zentario.desktop.cache2.ByteArrayAllocator;
import com.zentario.desktop.connection.session.OutgoingPacket;
import com.zentario.desktop.connection.session.PacketStream;
import com.zentario.desktop.api.service.JobPoolingService;
import com.zentario.desktop.api.vo.DataStorageInfo;
import com.zentario.desktop.task.pool.TaskScheduler;
import com.zentario.desktop.util.WildcardMatcher;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each instance serves one device name and one storage root, and holds the handle counter, the
 * open-file table and the queue of deferred reads and writes.
 */
public class FileIrpHandler implements ChannelHandler2, DataChannel{

    private static final Logger LOG = LoggerFactory.getLogger(FileIrpHandler.class);
    
    /**
     * Taken from TaskScheduler in the constructor and used only to run the queue-draining task.
     */
    protected JobPoolingService executor;
    
    private String deviceName;
    private DataStorageInfo storageInfo;
    private PacketSender packetSender;
    /**
     * Starts at 1 so that a FileId of 0 in a create reply can mean that no file was opened.
     */
    private int nextHandle = 1;

    /**
     * Holds deferred reads and writes in arrival order; enqueue refuses new entries once 512 are
     * waiting.
     */
    private Queue<ExecContext> pendingRequests;
    /**
     * Maps a handle from handleCreate to its OpenFile, and every later request looks it up by
     * req.fileId. It is a concurrent map because the worker thread and inline handlers both read
     * it.
     */
    private Map<Integer, OpenFile> openFiles ;
    /**
     * True while a drain task is scheduled or running, so at most one task polls the queue at a
     * time.
     */
    private AtomicBoolean dispatching = new AtomicBoolean(false);
    
    public FileIrpHandler(String deviceName, DataStorageInfo storageInfo) {
        this.deviceName = deviceName;
        this.storageInfo = storageInfo;
        this.openFiles = new ConcurrentHashMap<Integer, OpenFile>();
        this.pendingRequests = new ConcurrentLinkedQueue<ExecContext>();
        this.executor = TaskScheduler.getJobPoolingService();
    }
    
    
    @Override
    public int getType() {
        return 8;
    }

    @Override
    public String getName() {
        return deviceName;
    }
    
    @Override
    public void setPacketSender(final PacketSender packetSender){
        this.packetSender = packetSender;
    }

    /**
     * Reads (3) and writes (4) are queued and answered with 259. Their real status and data are
     * sent later by processRequest. If 512 requests are already waiting or the offer fails, a
     * fixed error status is returned and nothing is queued. Every other major function runs inline
     * on the calling thread, and its status goes back to the caller.
     */
    @Override
    public int enqueue(PacketStream in, ExecContext req) throws IOException{
        switch (req.majorFunction) {
        case 3: // read
        case 4: // write
            if(pendingRequests.size() >= 512 || ! pendingRequests.offer(req))                
                return -1073741536;
            
            // Called after the offer so that a drain task started here is sure to see the new
            // request.
            scheduleProcessing();
            return 259; // STATUS_PENDING
        default:
            return handleRequest(in, req);
        }
    }
    
    /**
     * Unknown major functions keep the initial status -1073741637 and write nothing to the output.
     * This is the same code handleUnsupported returns.
     */
    private int handleRequest(PacketStream in, ExecContext req)throws IOException{
        int status = -1073741637;
        
        switch (req.majorFunction) {
            case 0:
                status = handleCreate(in, req);
                break;
            case 2:
                status = handleClose(in, req);
                break;
            case 3:
                status = handleRead(in, req);
                break;
            case 4:
                status = handleWrite(in, req);
                break;
            case 5:
                status = handleQueryInfo(in, req);
                break;
            case 6:
                status = handleSetInfo(in, req);
                break;
            case 10:
                status = handleQueryVolume(in, req);
                break;
            case 12:
                status = handleDirectoryControl(in, req);
                break;
            case 14:
                status = handleUnsupported(in, req);
                break;
            case 17:
                status = handleFlush(in, req);
                break;
        }
        return status;
    }

    /**
     * Request layout as read here: a 4-byte desired access value, 16 ignored bytes, then create
     * disposition, create options and name length, followed by the UTF-16LE name. The reply is
     * always a 4-byte FileId and a 1-byte create action, even on failure, where the FileId is 0.
     */
    private int handleCreate(PacketStream in, ExecContext req) throws IOException {
        DataOutputStream out = req.output;
        int status = 0, handle = 0, information = 0;
        int desiredAccess = in.readInt();
        
        // Skips 32 - 16 = 16 bytes after the access field; the fields in that span are not used.
        in.skip(32 - 16);
        
        int createDisposition = in.readInt();
        int createOptions = in.readInt();
        int fileNameLength = in.readInt();
        
        String fileName = "";
        // The name may be up to 511 bytes, since fileNameLength / 2 must stay below 256. For
        // example, 510 gives 255 and is accepted, while 512 gives 256 and is rejected. A length of
        // 0 leaves the name empty, which opens the storage root itself.
        if (fileNameLength > 0 && fileNameLength / 2 < 256) {
            byte[] nameInBytes = new byte[fileNameLength];
            // Copies from the current position without moving it; the name is the last field read.
            in.copyBytes(nameInBytes, 0, in.position(), nameInBytes.length);
            // Converts backslashes to slashes and drops one trailing slash, so "\docs\" becomes
            // "/docs" and opens the same path as "\docs".
            fileName = decodeUtf16(nameInBytes).replaceAll("\\\\", "/");
            if (fileName.endsWith("/"))
                fileName = fileName.substring(0, fileName.length() - 1);
        } else if (fileNameLength > 0) {
            writeInt(out, 0); // FileId
            out.write(0); // CreateAction
            return -1073741811;
        }
        
        // Rejects names whose ".." segments would climb above the root before any file is touched,
        // and in that case no handle is consumed.
        if (!staysWithinRoot(fileName)) {
            writeInt(out, 0); // FileId
            out.write(0); // CreateAction
            return -1073741790;
        }
        
        // A handle number is used up even when the open below fails, so handle numbers can have
        // gaps.
        handle = nextHandle++;
        OpenFile openFile = openFile(storageInfo.getBasePath(), fileName, handle, desiredAccess, createDisposition, createOptions);
        if (openFile == null) {
            status = 1;
            handle = 0;
        } else if (openFile.status != 0) {
            status = openFile.status;
            handle = 0;
        } else {
            openFiles.put(handle, openFile);

            // Only dispositions 3 and 5 report a nonzero create action (1 and 3 respectively); the
            // value does not depend on whether the file already existed.
            switch (createDisposition) {
                case 3:
                    information = 1;
                    break;
                case 5:
                    information = 3;
                    break;
            }

        }

        writeInt(out, handle); // FileId
        out.write(information); // CreateAction (open flag)

        return status;
    }
    
    /**
     * Order matters: the stream is closed before a pending delete so the file is not held open,
     * and the entry is removed last so the handle stops resolving. An unknown handle returns
     * status 1 with an empty reply.
     */
    private int handleClose(PacketStream in, ExecContext req) throws IOException {
        DataOutputStream out = req.output;
        OpenFile openFile = openFiles.get(req.fileId);

        if (openFile == null) {
            
            return 1; 

        }

        openFile.closeStream();
        
        if (openFile.deleteOnClose) {
            openFile.file.delete();
        }
        openFiles.remove(req.fileId);
        
        // Both values are zero, so the big-endian writeInt gives the same bytes as writeInt.
        out.writeInt(0);
        out.write(0);
        
        return 0;
    }
    
    /**
     * Reads the requested length and the 64-bit offset, then clamps the length to the file size.
     * For example, with a 100-byte file, offset 90 and request 20, it returns 10 bytes. The reply
     * is the length followed by the data. An unknown handle or a missing file, and any exception
     * while reading, gives a zero length and status 1.
     */
    private int handleRead(PacketStream in, ExecContext req) throws IOException {
        DataOutputStream out = req.output;
        OpenFile openFile = openFiles.get(req.fileId);
        if (openFile == null
                || ! openFile.file.exists()) {
            out.writeInt(0);
            return 1;
        }

        int requiredLength = in.readInt();
        long pos = readFileOffset(in);
        int length = 0;
        long available = openFile.file.length();

        if (pos + requiredLength > available) {
            length = (int) (available - pos);
        } else {
            length = requiredLength;
        } try {
            // The stream is opened on first use and reused by later reads and writes on the same
            // handle until close.
            RandomAccessFile raf = openFile.openStream();
            raf.seek(pos);
            
            byte[] data = new byte[length];
            raf.readFully(data);

            writeInt(out, length);
            out.write(data);
            
            return 0;
        } catch (Exception e) {
            out.writeInt(0);
        }
        
        return 1;
    }

    /**
     * Copies 8 bytes without moving the position, skips past them, and assembles them low byte
     * first. For example, bytes 00 10 00 00 00 00 00 00 give 4096. The scratch buffer is returned
     * to the allocator in finally, even if the copy throws.
     */
    private long readFileOffset(PacketStream in) {
        byte[] buff = ByteArrayAllocator.get(8);
        try {
            in.copyBytes(buff, 0, in.position(), 8);
            in.skip(8);
            // Only the top byte is left unmasked, so its sign becomes the sign of the result. The
            // lower bytes are masked to 0..255, which keeps each term non-negative.
            return (((long) buff[7]) << 56) + 
            (((long) buff[6] & 0xff) << 48) + 
            (((long) buff[5] & 0xff) << 40) + 
            (((long) buff[4] & 0xff) << 32) + 
            (((long) buff[3] & 0xff) << 24) + 
            ((buff[2] & 0xff) << 16) + 
            ((buff[1] & 0xff) << 8) + 
            ((buff[0] & 0xff) << 0);
        } finally {
            ByteArrayAllocator.release(buff);
        }
    }
    
    /**
     * Reads the length and offset, skips 20 further bytes, and takes the data from the current
     * position. The reply is the written length followed by one zero byte. An unknown handle gets
     * a zero reply and a fixed error status.
     */
    private int handleWrite(PacketStream in, ExecContext req) throws IOException {
        DataOutputStream out = req.output;
        
        int length = in.readInt();
        long offset =  readFileOffset(in);
        
        in.skip(20);
        OpenFile openFile = openFiles.get(req.fileId);
        if(openFile == null){
            out.writeInt(0);
            out.write(0);
            return -1073741816;
        }            
        
        try {
            RandomAccessFile raf = openFile.openStream();
            // RandomAccessFile lets the offset lie past the end; the write then lengthens the file
            // to offset + length.
            raf.seek(offset);
            
            byte[] dataToWrite = new byte[length];
            in.copyBytes(dataToWrite, 0, in.position(), dataToWrite.length);
            raf.write(dataToWrite);
            writeInt(out, length);
            out.write(0);
            return 0;
        } catch (FileNotFoundException e) {
            out.writeInt(0);
            out.write(0);
        } 
        
        return 1;
    }

    /**
     * Attributes are built in a fixed order: the directory bit (0x10) and the hidden bit (2), then
     * 0x80 only if neither is set, then read-only (1). A plain read-only file therefore reports
     * 0x81. Errors from Files.readAttributes propagate to the caller.
     */
    private int handleQueryInfo(PacketStream in, ExecContext req) throws IOException {
        DataOutputStream out = req.output;
        
        int fsInformationClass = in.readInt();
        OpenFile openFile = openFiles.get(req.fileId);
        if (openFile == null
                || ! openFile.file.exists()) {
            out.writeInt(1);
            out.write(0);
            return -1073741790;
        }

        int attr = 0;
        if (openFile.file.isDirectory())
            attr |= 0x10; // FILE_ATTRIBUTE_DIRECTORY
        if (openFile.file.isHidden())
            attr |= 2; // FILE_ATTRIBUTE_HIDDEN
        if (attr == 0)
            attr |= 0x80; // FILE_ATTRIBUTE_NORMAL

        BasicFileAttributes attrs = Files.readAttributes(Paths.get(openFile.file.getAbsolutePath()), BasicFileAttributes.class );
        
        if (!openFile.file.canWrite())
            attr |= 1; // FILE_ATTRIBUTE_READONLY

        switch (fsInformationClass) {
        case 4: // FileBasicInformation
            long createTime = toFileTime(new Date(attrs.creationTime().toMillis()));
            long accessTime = toFileTime(new Date(attrs.lastAccessTime().toMillis()));
            long lastModifyTime = toFileTime(new Date(attrs.lastModifiedTime().toMillis()));
            
            // 0x24 = 36 bytes, made of four 8-byte times and a 4-byte attribute word. The
            // last-modified time fills both the write-time and change-time slots.
            writeInt(out, 0x24);
            writeLong(out, createTime);
            writeLong(out, accessTime);
            writeLong(out, lastModifyTime);
            writeLong(out, lastModifyTime);
            writeInt(out, attr);
            break;
        case 5: // FileStandardInformation
            // 0x16 = 22 bytes: two 8-byte sizes (both the file length), a 4-byte zero, and the
            // delete-pending and directory bytes.
            writeInt(out, 0x16);
            writeLong(out, openFile.file.length());
            writeLong(out, openFile.file.length());
            writeInt(out, 0);
            out.write(openFile.deleteOnClose ? 1 : 0);
            out.write(openFile.directory ? 1 : 0);
            break;

        case 35: // FileAttributeTagInformation
            // 8 bytes: the attribute word and a zero tag.
            writeInt(out, 8);
            writeInt(out, attr);
            writeInt(out, 0);
            break;
        default:
            out.writeInt(1);
            out.write(0);
            return 1;
        }

        return 0;
    }
    
    /**
     * Reads the information class and length, then skips 0x20 - 0x08 = 24 bytes to reach the
     * class-specific data. Every reply, on success or failure, is the echoed length followed by
     * one zero byte, except that a refused directory delete replies with a zero length.
     */
    private int handleSetInfo(PacketStream in, ExecContext req) throws IOException {
        DataOutputStream out = req.output;
        
        int fsInformationClass = in.readInt();
        int length = in.readInt();
        in.skip(0x20 - 0x08);
        
        OpenFile openFile = openFiles.get(req.fileId);
        if(openFile == null || !openFile.file.exists()){
            out.writeInt(length);
            out.write(0);

            return -1073741790;
        }
        
        int status = 0;
        
        switch (fsInformationClass) {
        case 4: // FileBasicInformation: times are read but not applied
            long creationTime = in.readInt() + ((long) in.readInt() << 32);
            long lastAccessTime = fromFileTime(in.readInt() + ((long) in.readInt() << 32));
            long lastWriteTime = fromFileTime(in.readInt() + ((long) in.readInt() << 32));
            long changeTime = fromFileTime(in.readInt() + ((long) in.readInt() << 32));
            in.readInt(); // FileAttributes
            out.writeInt(length);
            out.write(0);

            return 1;
        case 10: // FileRenameInformation
            // The new name is resolved against the storage root, not against the open file's
            // directory, and it passes the same ".." depth check as create. After a successful
            // rename, the OpenFile points at the new File, so later queries and closes use the new
            // name.
            int replaceIfExists = in.readByte();
            int rootDirectory = in.readByte(); 
            
            int fileNameLength = in.readInt();
            
            String fileName = "";
            if (fileNameLength > 0 && fileNameLength / 2 < 256) {
                byte[] nameInBytes = new byte[fileNameLength];
                in.copyBytes(nameInBytes, 0, in.position(), nameInBytes.length);
                fileName = decodeUtf16(nameInBytes);
                fileName = fileName.replaceAll("\\\\", "/");
                
                if (!staysWithinRoot(fileName)) {
                    out.writeInt(length);
                    out.write(0);

                    return -1073741790;
                }
                
                File newFile = new File(storageInfo.getBasePath(), fileName);
                
                // Returns the same collision code that prepareFile uses when a create finds the
                // file already present.
                if (replaceIfExists == 0 && newFile.exists()) {
                    out.writeInt(length);
                    out.write(0);

                    return -1073741771;
                }
                
                if (!openFile.file.renameTo(newFile)) {
                    out.writeInt(length);
                    out.write(0);
                    
                    return -1073741790;
                }
                openFile.file = newFile;
                
                break;
            } else {
                out.writeInt(length);
                out.write(0);
                return -1073741811;
            }
        case 13: // FileDispositionInformation
            // An empty buffer is taken as a delete request, and otherwise the first byte decides
            // it. A non-empty directory refuses the delete and returns a distinct status with a
            // zero-length reply.
            if (length > 0) {
                int deleteOnClose = in.readByte();
                openFile.deleteOnClose = deleteOnClose != 0;
            } else {
                openFile.deleteOnClose = true;
            }

            if (openFile.deleteOnClose && openFile.file.isDirectory()) {
                String[] fl = openFile.file.list();
                if (fl != null && fl.length > 0) {
                    out.writeInt(0);
                    out.write(0);
                    return -1073741567;
                }
            }
            
            break;
            
        case 19: // FileAllocationInformation
        case 20: // FileEndOfFileInformation
            break;
        default:
            out.writeInt(length);
            out.write(0);
            status = -1073741811;

            return status;
        }

        out.writeInt(length);
        out.write(0);

        return status;
    }

    /**
     * Each case starts with the 4-byte size of the structure that follows. For example, the volume
     * label "SHAREDISK" has 9 chars, which is 18 bytes, and 18 + 17 header bytes gives 35. The 17
     * bytes are an 8-byte time, a 4-byte serial, a 4-byte label length and one flag byte. Unknown
     * classes reply with 4 zero bytes and status 1.
     */
    private int handleQueryVolume(PacketStream in, ExecContext req) throws IOException {
        DataOutputStream out = req.output;
        
        int nHeaderSize, nLabelSize;
        int fsInformationClass = in.readInt();

        switch (fsInformationClass) {
        case 1: // FileFsVolumeInformation
            nHeaderSize = 17;
            String fsVolumeLabel = "SHAREDISK";
            nLabelSize = fsVolumeLabel.length() * 2;

            writeInt(out, nHeaderSize + nLabelSize);

            out.writeLong(0); // VolumeCreationTime
            writeInt(out, 1); // VolumeSerialNumber
            writeInt(out, nLabelSize); // VolumeLabelLength
            out.write(0); // SupportsObjects
            for (int i = 0; i < fsVolumeLabel.length(); i++) {
                char ch = fsVolumeLabel.charAt(i);
                out.write((byte) ch);
                out.write((byte) (ch >> 8));
            }
            break;

        case 3: // FileFsSizeInformation
            writeInt(out, 24);
            // 4096 bytes per unit matches the 8 sectors of 512 bytes written below. For example, a
            // capacity of 1073741824 bytes gives 262144 units. 24 = two longs plus two ints.
            writeLong(out, storageInfo.getAllCapacity()/4096L); // TotalAllocationUnits
            writeLong(out, (storageInfo.getAllCapacity()-storageInfo.getUsedCapacity())/4096L); // AvailableAllocationUnits
            writeInt(out, 8); // SectorsPerAllocationUnit
            writeInt(out, 512); // BytesPerSector

            break;

        case 4: // FileFsDeviceInformation
            writeInt(out, 8);
            writeInt(out, 7); // DeviceType
            writeInt(out, 0); // Characteristics
            break;

        case 5: // FileFsAttributeInformation
            // The name "RDPFS" has 5 chars, which is 10 bytes, and 10 + 12 header bytes gives 22.
            // The 12 bytes are three 4-byte fields.
            nHeaderSize = 12;
            String fsAttrbuteName = "RDPFS";
            nLabelSize = fsAttrbuteName.length() * 2;

            writeInt(out, nHeaderSize + nLabelSize);
            writeInt(out, 7); // FileSystemAttributes
            writeInt(out, 255); // MaximumComponentNameLength
            writeInt(out, nLabelSize); // FileSystemNameLength

            for (int i = 0; i < fsAttrbuteName.length(); i++) {
                char ch = fsAttrbuteName.charAt(i);
                out.write((byte) ch);
                out.write((byte) (ch >> 8));
            }
            break;

        case 7: // FileFsFullSizeInformation
            // 32 = three longs plus two ints. The caller-available and actual-available counts are
            // both the free capacity.
            writeInt(out, 32);
            writeLong(out, storageInfo.getAllCapacity()/4096L); // TotalAllocationUnits
            writeLong(out, (storageInfo.getAllCapacity()-storageInfo.getUsedCapacity())/4096L); // CallerAvailableAllocationUnits
            writeLong(out, (storageInfo.getAllCapacity()-storageInfo.getUsedCapacity())/4096L); // ActualAvailableAllocationUnits
            writeInt(out, 8); // SectorsPerAllocationUnit
            writeInt(out, 512); // BytesPerSector

            break;

        default:
            out.writeInt(0);
            return 1;
        }

        return 0;
    }
    
    /**
     * Leaves the file untouched and replies with four zero bytes and success.
     */
    private int handleFlush(PacketStream in, ExecContext req) throws IOException {
        DataOutputStream out = req.output;
        out.writeInt(0);
        return 0;
    }

    /**
     * Minor function 1 lists entries and 2 checks a directory for change notification. Any other
     * value replies with 4 zero bytes and the unsupported status.
     */
    private int handleDirectoryControl(PacketStream in, ExecContext req) throws IOException {
        DataOutputStream out = req.output;
        int status;
        
        switch (req.minorFunction) {
        case 1: // query directory
            status = this.handleQueryDirectory(in, req);
            break;
        case 2: // notify change directory
            status = this.handleCheckDirectory(in, req);
            break;
        default:
            status = -1073741637;
            out.writeInt(0);
            break;
        }

        return status;
    }

    /**
     * The first int is tested for bit 0x1000. For an open directory, 259 is returned unless that
     * bit is set, in which case 0 is returned. A missing handle or a non-directory gets a fixed
     * error regardless of the bit. The reply is always 4 zero bytes.
     */
    private int handleCheckDirectory(PacketStream in, ExecContext req) throws IOException {
        DataOutputStream out = req.output;
        int bufferSize = in.readInt();
        
        out.writeInt(0);
        int ret = 259;
        OpenFile openFile = openFiles.get(req.fileId);
                
        if (openFile == null || !openFile.file.exists() || !openFile.file.isDirectory()) {
            ret = -1073741790;
        }
        
        if ((bufferSize & 0x1000) != 0
            && ret == 259) {
            return 0;
        }
        
        return ret;
    }
    
    private int handleQueryDirectory(PacketStream in, ExecContext req) throws IOException {
        DataOutputStream out = req.output;
        
        int fileInformationLength, nLength, f = 0;
        
        int fsInformationClass = in.readInt();
        int initialQuery = in.readByte();
        int nFile = in.readInt();

        // Skips 23 bytes to reach the path; names of 510 bytes or more are ignored, which leaves
        // basePath empty.
        in.skip(23);
        String basePath = "";
        if (nFile > 0 && nFile < 255 * 2) {
            byte[] unicodeData = new byte[nFile];
            in.copyBytes(unicodeData, 0, in.position(), unicodeData.length);
            basePath = decodeUtf16(unicodeData).replaceAll("\\\\", "/");
        }
        
        OpenFile openFile = openFiles.get(req.fileId);
        if (openFile == null) {
            writeInt(out, 1);
            out.write(0);
            return -1073741790;
        }
        
        if (!openFile.directory) {
            writeInt(out, 1);
            out.write(0);
            return -2147483642; // STATUS_NO_MORE_FILES
        }
        
        String fileName = null;

        // An initial query with an empty path is downgraded to a follow-up call, so it reuses
        // whatever pattern and iterator an earlier initial query left behind.
        if (initialQuery != 0 || basePath.length() == 0) {
            if (initialQuery != 0) {
                if (basePath.length() == 0) {
                    initialQuery = 0;
                } else {
                    int pos = basePath.lastIndexOf("/");
                    if (pos != -1) {
                        openFile.searchPattern = basePath.substring(pos);
                    } else {
                        openFile.searchPattern = basePath;
                    }
                }
            }

            if (initialQuery != 0) {
                String[] files = openFile.file.list();
                // File.list returns null on an I/O error, and that case becomes an empty iterator,
                // which gives the no-more-files status.
                openFile.dirIterator = Arrays.asList(files == null ? new String[0] : files).iterator();
            }
        }

        // Non-matching names are consumed and lost, so each call moves the iterator past
        // everything up to and including the entry it returns.
        while (openFile.dirIterator.hasNext()) {
            fileName = openFile.dirIterator.next();
            if (WildcardMatcher.matches(openFile.searchPattern, "/" + fileName,
                    f)) {
                break;
            }
            fileName = null;
        }

        if (fileName == null) {
            writeInt(out, 1);
            out.write(0);
            return -2147483642;
        }
        
        File pathname = new File(openFile.file, fileName);
        BasicFileAttributes attrs = Files.readAttributes(Paths.get(pathname.getAbsolutePath()), BasicFileAttributes.class );
        
        int attr = 0;
        if (pathname.isDirectory())
            attr |= 0x10; // FILE_ATTRIBUTE_DIRECTORY
        if (pathname.isHidden())
            attr |= 2; // FILE_ATTRIBUTE_HIDDEN
        if (attr == 0)
            attr |= 0x80; // FILE_ATTRIBUTE_NORMAL
        if (!pathname.canWrite())
            attr |= 1; // FILE_ATTRIBUTE_READONLY
        
        long createTime = toFileTime(new Date(attrs.creationTime().toMillis()));
        long accessTime = toFileTime(new Date(attrs.lastAccessTime().toMillis()));
        long lastModifyTime = toFileTime(new Date(attrs.lastModifiedTime().toMillis()));
        
        // The byte length of the UTF-16 name plus the 2-byte terminator that writeString appends.
        // For example, "ab" gives 6.
        nLength = 2 * fileName.length() + 2;
                
        switch (fsInformationClass) {
        case 1: // FileDirectoryInformation
            // 64 = NextEntryOffset 4 + FileIndex 4 + six 8-byte fields 48 + attributes 4 + name
            // length 4.
            fileInformationLength = 64 + nLength;
            writeInt(out, fileInformationLength);
            writeInt(out, 0); // NextEntryOffset
            writeInt(out, 0); // FileIndex
            writeLong(out, createTime); // CreationTime
            writeLong(out, accessTime); // LastAccessTime
            writeLong(out, lastModifyTime); // LastWriteTime
            writeLong(out, lastModifyTime); // ChangeTime
            writeLong(out, pathname.length()); // EndOfFile
            writeLong(out, pathname.length()); // AllocationSize
            writeInt(out, attr); // FileAttributes
            writeInt(out, nLength); // FileNameLength

            writeString(out, fileName);
            
            break;
            
        case 2: // FileFullDirectoryInformation
            // 68 is the 64 bytes above plus the 4-byte EaSize.
            fileInformationLength = 68 + nLength;
            writeInt(out, fileInformationLength);
            writeInt(out, 0); // NextEntryOffset
            writeInt(out, 0); // FileIndex
            writeLong(out, createTime); // CreationTime
            writeLong(out, accessTime); // LastAccessTime
            writeLong(out, lastModifyTime); // LastWriteTime
            writeLong(out, lastModifyTime); // ChangeTime
            writeLong(out, pathname.length()); // EndOfFile
            writeLong(out, pathname.length()); // AllocationSize
            writeInt(out, attr); // FileAttributes
            writeInt(out, nLength); // FileNameLength
            writeInt(out, 0); // EaSize
            
            writeString(out, fileName);
            
            break;

        case 3: // FileBothDirectoryInformation
            // 93 = 68 + the 1-byte short-name length + 24 bytes, because writeChars emits 12 chars
            // at 2 bytes each.
            fileInformationLength = 93 + nLength;
            writeInt(out, fileInformationLength);
            writeInt(out, 0); // NextEntryOffset
            writeInt(out, 0); // FileIndex
            writeLong(out, createTime); // CreationTime
            writeLong(out, accessTime); // LastAccessTime
            writeLong(out, lastModifyTime); // LastWriteTime
            writeLong(out, lastModifyTime); // ChangeTime
            writeLong(out, pathname.length()); // EndOfFile
            writeLong(out, pathname.length()); // AllocationSize
            writeInt(out, attr); // FileAttributes
            writeInt(out, nLength); // FileNameLength
            writeInt(out, 0); // EaSize
            out.write(0); // ShortNameLength
            out.writeChars("            "); // ShortName
            
            writeString(out, fileName);
            
            break;
        case 12: // FileNamesInformation
            // 12 = three 4-byte fields.
            fileInformationLength = 12 + nLength;
            writeInt(out, fileInformationLength);
            writeInt(out, 0); // NextEntryOffset
            writeInt(out, 0); // FileIndex
            writeInt(out, nLength); // FileNameLength
            writeString(out, fileName);

            break;
        default:
            writeInt(out, 1);
            out.write(0);
            return -2147483642;
        }

        return 0;
    }
    
    private int handleUnsupported(PacketStream in, ExecContext req) throws IOException{
        DataOutputStream out = req.output;
        out.writeInt(0);
        return -1073741637;
    }

    /**
     * Tracks depth per segment, ignoring empty and "." segments, and fails as soon as a ".." goes
     * below zero. For example, "/a/../b" goes 1, 0, 1 and passes, while "/a/../../x" goes 1, 0, -1
     * and fails. Any segment other than "." or ".." counts as going one level down.
     */
    private static boolean staysWithinRoot(String name) {
        int depth = 0;
        for (String part : name.split("/")) {
            if (part.isEmpty() || part.equals("."))
                continue;
            if (part.equals("..")) {
                if (--depth < 0)
                    return false;
            } else {
                depth++;
            }
        }
        return true;
    }

    /**
     * Reads pairs of bytes low byte first and drops NUL chars, so a trailing terminator
     * disappears. An odd byte count makes the last pair read past the array and throw
     * ArrayIndexOutOfBoundsException.
     */
    private String decodeUtf16(byte[] data) {
        StringBuilder str = new StringBuilder("");
        for (int i = 0; i < data.length;) {
            char c = (char) (((data[i++] & 0xff)) | ((data[i++] & 0xff) << 8));
            if (c != 0)
                str.append(c);
        }
        return str.toString();
    }
    
    /**
     * Low byte first, unlike DataOutputStream.writeLong, which writes high byte first. For
     * example, 258 is written as 02 01 00 00 00 00 00 00.
     */
    private void writeLong(DataOutputStream out, long value) throws IOException {
        out.write((byte) (value >>> 0));
        out.write((byte) (value >>> 8));
        out.write((byte) (value >>> 16));
        out.write((byte) (value >>> 24));
        out.write((byte) (value >>> 32));
        out.write((byte) (value >>> 40));
        out.write((byte) (value >>> 48));
        out.write((byte) (value >>> 56));
    }

    /**
     * Low byte first. For example, 259 is written as 03 01 00 00.
     */
    private void writeInt(DataOutputStream out, int v) throws IOException {
        out.write((byte) (v >>> 0));
        out.write((byte) (v >>> 8));
        out.write((byte) (v >>> 16));
        out.write((byte) (v >>> 24));
    }
    
    /**
     * Adds a fixed millisecond offset and multiplies by 10000 to get 100-nanosecond units, so 0 ms
     * gives 116444736000000000. A null date uses the current time.
     */
    private long toFileTime(Date time) {
        if (time == null) time = new Date();
        return (time.getTime() + 11644473600000l) * 10000;
    }
    
    /**
     * The inverse of toFileTime; the integer division drops any remainder below one millisecond,
     * so 116444736000000000 gives 0.
     */
    private long fromFileTime(long time) {
        return (time / 10000) - 11644473600000l;
    }

    /**
     * Writes UTF-16LE followed by two zero bytes. For example, "ab" becomes 61 00 62 00 00 00,
     * which is the 6 bytes that nLength counts.
     */
    private void writeString(DataOutputStream out, String str) throws IOException {
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            out.write((byte) c);
            out.write((byte) (c >> 8));
        }
        out.write(0);
        out.write(0);
    }

    /**
     * The full path is plain string concatenation, so root "/data" and name "/x" give "/data/x".
     * Any failure is carried in the returned object's status field rather than thrown.
     */
    private OpenFile openFile(String rootPath, String initialPath, int handle, int access, int createDisposition, int createOptions) throws IOException {
        OpenFile openFile = new OpenFile();
        openFile.handle = handle;
        openFile.rootPath = rootPath;
        openFile.fullPath = rootPath + initialPath;
        openFile.file = new File(openFile.fullPath);
        
        if (!prepareFile(openFile, access, createDisposition, createOptions)) return null;
        
        return openFile;
    }
    
    private boolean prepareFile(OpenFile openFile, int access, int createDisposition, int createOptions) throws IOException {

        // For an existing path, the directory flag comes from the disk. A missing path with option
        // bit 1 and disposition 2 or 3 is created as a single directory with mkdir, so its parent
        // must already exist, and a mkdir failure or exception sets an error status. Any other
        // missing path is treated as a file below.
        if (openFile.file.exists()) {
            openFile.directory = openFile.file.isDirectory();
        } else if ((createOptions & 1) != 0
                && (createDisposition == 2 || createDisposition == 3)) {
            openFile.directory = true;

            try {
                if (!openFile.file.mkdir()) {
                    openFile.status = -1073741790;
                    return true;
                }
            } catch(Exception e) {
                openFile.status = -1073741790;
                return true;
            }
        }

        // Dispositions are applied only to files; an existing or newly made directory skips them.
        if (!openFile.directory) {
            switch (createDisposition) {
            case 0: // supersede
                if (openFile.file.exists()) {
                    openFile.file.delete();
                }
                openFile.file.createNewFile();
                break;

            case 1: // open
                if (!openFile.file.exists()) {
                    openFile.status = -1073741809;
                    return true;
                }
                break;

            case 2: // create
                if (openFile.file.exists()) {
                    openFile.status = -1073741771;
                    return true;
                }
                openFile.file.createNewFile();
                break;

            case 3: // open if
                if (!openFile.file.exists()) {
                    openFile.file.createNewFile();
                }
                break;

            case 4: // overwrite
                if (openFile.file.exists()) {
                    openFile.file.delete();
                    openFile.file.createNewFile();
                } else {
                    openFile.status = -1073741809;
                    return true;
                }
                break;

            case 5: // overwrite if
                if (openFile.file.exists()) {
                    openFile.file.delete();
                }
                openFile.file.createNewFile();
                break;
            }

            // Delete-on-close is set only for files, and only when option bit 0x1000 and access
            // bit 0x10000 are both present.
            if ((createOptions & 0x1000) != 0
                    && (access & 0x10000) != 0) {
                openFile.deleteOnClose = true;
            }
        }

        openFile.openFlags = access;
        return true;
    }
    
    /**
     * The compare-and-set lets only one caller submit a drain task. The queue is checked again
     * after the flag is cleared, so a request offered after the loop found the queue empty, but
     * before the flag was reset, still gets processed instead of waiting for the next enqueue.
     */
    private void scheduleProcessing() {
        if (dispatching.compareAndSet(false, true)) {
            executor.execute(new Runnable() {
               @Override
               public void run() {
                   try {
                       while (! pendingRequests.isEmpty()) {
                           ExecContext request = pendingRequests.poll();

                           if (request != null)
                               processRequest(request);
                       }
                   } finally {
                       dispatching.set(false);

                       if (! pendingRequests.isEmpty())
                           scheduleProcessing();
                   }
               }
            });
        }
    }
    
    /**
     * Runs the stored packet through handleRequest, then flushes req.output before resultBuffer so
     * that all reply bytes are present before they are read. If an IOException occurs, it replies
     * with status 1 and 5 zero bytes. The packet header takes 16 bytes (two shorts and three ints)
     * before the data. Send failures are only logged.
     */
    private void processRequest(ExecContext req) {
        int status = 0;
        byte[] data = null;

        try {
            status = handleRequest(req.packetStream, req);

            req.output.flush();
            req.resultBuffer.flush();
            data = req.resultBuffer.toByteArray();
        } catch (IOException e) {
            LOG.error("process irp failed", e);;
            status = 1;
            data = new byte[5];
        }

        // A 259 result sends no completion from here.
        if (status != 259) {
            final OutgoingPacket out = new OutgoingPacket(16 + data.length);

            out.writeShort(17522); // RDPDR_CTYP_CORE
            out.writeShort(18755); // PAKID_CORE_DEVICE_IOCOMPLETION
            out.writeInt(req.deviceId);
            out.writeInt(req.completionId);
            out.writeInt(status);

            if (data.length > 0) {
                // The data is placed at the current position, which is directly after the 16-byte
                // header.
                out.writeBytes(data, 0, out.position(), data.length);
            }

            out.finish();

            try {
                packetSender.send(out);
            } catch (Exception e) {
                LOG.error("send packet failed", e);
            }            
        }
    }
    
    /**
     * Closes the streams of any handles never closed; it does not apply delete-on-close.
     */
    @Override
    protected void finalize() throws Throwable {
        if (openFiles != null
                && openFiles.size() > 0) {
            for (OpenFile openFile : openFiles.values()) {
                try {
                    openFile.closeStream();
                } catch (Throwable e) {}
            }
        }
    }
    
    /**
     * Holds per-handle state: the File (replaced on rename), the directory flag, the status from
     * prepareFile (a nonzero status means the handle was never registered), the listing iterator
     * and pattern, the delete-on-close flag, and a lazily opened stream.
     */
    private class OpenFile {
        Iterator<String> dirIterator;
        int handle;
        boolean directory;
        int status;
        File file;
        String rootPath;
        String fullPath;
        String displayName;
        String searchPattern;
        int openFlags;
        boolean deleteOnClose;        
        RandomAccessFile stream = null;
        
        /**
         * Synchronized so the queue worker and inline handlers share one stream. The mode is "rw"
         * only if the file is writable when first opened, otherwise "r".
         */
        synchronized RandomAccessFile openStream() throws IOException {
            if (stream == null) {
                stream = new RandomAccessFile(file, file.canWrite() ? "rw" : "r");
            }
            
            return stream;
        }
        
        /**
         * Close errors are ignored. The field is reset to null so that a later openStream would
         * open a new stream.
         */
        synchronized void closeStream() {
            if (stream != null) {
                try {
                    stream.close();
                } catch(IOException e) {}
            }
            
            stream = null;
        }
    }

}
