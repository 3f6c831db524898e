/*
 * Serves file-system requests for one session disk. Requests arrive through enqueue and wait in a
 * bounded queue, and a single pooled drain task passes them one at a time to processIrp, which
 * dispatches on the major function to the create, close, read, write, information, volume and
 * directory handlers. Each handler reads its parameters from the request's PacketStream, writes a
 * reply body into the context's output and returns an NT-style status. processIrp wraps that body
 * in a device I/O completion packet and sends it, unless the status is pending. Open handles live
 * in openFiles, keyed by ids that createFile hands out and closeFile removes, and all dispatch
 * runs under the lock monitor.
 */
package com.zentario.desktop.channel.command;

import com.zentario.desktop.command.StatementCommand;
import com.zentario.desktop.connection.session.OutgoingPacket;
import com.zentario.desktop.connection.session.PacketStream;
import com.zentario.desktop.core.connection.session.channel.PacketSender;
import com.zentario.desktop.task.pool.TaskScheduler;
import com.zentario.desktop.util.StringUtils2;
import com.zentario.desktop.util.WildcardMatcher;
import com.zentario.desktop.cache2.ByteArrayAllocator;
import com.zentario.desktop.api.client.InstructionTarget;
import com.zentario.desktop.api.disk.CFSService;
import com.zentario.desktop.api.disk.FileEntity;
import com.zentario.desktop.api.service.JobPoolingService;
import com.zentario.desktop.api.vo.DataStorageInfo;
import com.zentario.files.disk.SessionDisk;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DiskIrpHandler implements ChannelHandler2, DataChannel {
  private static final Logger LOGGER = LoggerFactory.getLogger(DiskIrpHandler.class);
  
  protected JobPoolingService jobPool;

  protected CFSService cfsService;

  private String sessionName;
  
  private DataStorageInfo storageInfo;

  private PacketSender packetSender;

  /**
   * Next handle id. It starts at 1 because createFile reports id 0 for a failed open, and it is
   * consumed by every create request, whether the open succeeds or fails.
   */
  private int fileIdCounter = 1;

  /**
   * Requests waiting for the drain task. The queue is concurrent because enqueue and the pooled
   * drain thread use it at the same time.
   */
  private Queue<ExecContext> pendingIrps;
  
  /**
   * Handles opened by createFile, keyed by file id. It is a plain HashMap, read and changed only
   * by dispatch methods that run while lock is held.
   */
  private Map<Integer, OpenFile> openFiles;

  /**
   * True while a drain task is scheduled or running, so at most one task drains pendingIrps at a
   * time.
   */
  private AtomicBoolean draining = new AtomicBoolean(false);
  
  private final SessionDisk sessionDisk;

  /**
   * Monitor held across dispatch and reply sending, so no two requests ever run at once against
   * openFiles or the per-handle listing cursors.
   */
  private Object lock = new Object();
  
  private InstructionTarget instructionTarget;

  /**
   * Constructs a new DiskIrpHandler instance.
   * 
   */
  public DiskIrpHandler(String sessionName, DataStorageInfo storageInfo, InstructionTarget instructionTarget) {
    this.sessionName = sessionName;
    this.storageInfo = storageInfo;
    // sessionDisk must be assigned before cfsService, because cfsService is taken from it.
    this.sessionDisk = storageInfo.getSessionDisk();
    this.cfsService = sessionDisk.getCFSService();
    this.instructionTarget = instructionTarget;
    this.openFiles = new HashMap<Integer, OpenFile>();
    this.pendingIrps = new ConcurrentLinkedQueue<ExecContext>();
    this.jobPool = TaskScheduler.getJobPoolingService();
  }

  @Override
  public int getType() {
    return 8;
  }

  @Override
  public String getName() {
    return sessionName;
  }

  @Override
  public void setPacketSender(PacketSender packetSender) {
    this.packetSender = packetSender;
  }

  @Override
  public int enqueue(PacketStream packetStream, ExecContext context) throws IOException {
    // At most 1024 requests may wait. The pending status tells the caller that the real completion
    // comes later from processIrp. A full queue gets STATUS_ACCESS_DENIED at once.
    if(pendingIrps.size() < 1024 && pendingIrps.offer(context)) {
      scheduleDrain();
      return 0x103;  // STATUS_PENDING
    }
    
    return 0xC0000022;  //STATUS_ACCESS_DENIED;
  }
  
  /**
   * Every handler writes its reply body into execCtx.output and returns the status. A major
   * function that is not listed returns STATUS_NOT_SUPPORTED without writing any body.
   */
  private int dispatchIrp(PacketStream packetStream, ExecContext execCtx) throws IOException {
    // processIrp already holds this monitor when it calls in; Java monitors are reentrant, so
    // taking it again does not block.
    synchronized(lock) {
      int status = 0;
      switch (execCtx.majorFunction) {
      case 0: // IRP_MJ_CREATE
        status = createFile(packetStream, execCtx);
        break;
      case 2: // IRP_MJ_CLOSE
        status = closeFile(packetStream, execCtx);
        break;
      case 3: // IRP_MJ_READ
        status = readFile(packetStream, execCtx);
        break;
      case 4: // IRP_MJ_WRITE
        status = writeFile(packetStream, execCtx);
        break;
      case 5: // IRP_MJ_QUERY_INFORMATION
        status = queryInformation(packetStream, execCtx);
        break;
      case 6: // IRP_MJ_SET_INFORMATION
        status = setInformation(packetStream, execCtx);
        break;
      case 10: // IRP_MJ_QUERY_VOLUME_INFORMATION
        status = queryVolumeInfo(packetStream, execCtx);
        break;
      case 12: // IRP_MJ_DIRECTORY_CONTROL
        status = directoryControl(packetStream, execCtx);
        break;
      case 14: // IRP_MJ_DEVICE_CONTROL
        status = notSupported(packetStream, execCtx);
        break;
      case 17: // IRP_MJ_LOCK_CONTROL
        status = lockControl(packetStream, execCtx);
        break;
      default:
        status = 0xC00000BB; // STATUS_NOT_SUPPORTED
        break;
      }
      return status;
    }
  }
  
  /**
   * Request layout: a 4-byte desired access mask, 16 skipped bytes, the create disposition, the
   * create options and the name length, followed by the UTF-16LE name.
   */
  private int createFile(PacketStream packetStream, ExecContext execCtx) throws IOException {
    DataOutputStream dataOutput = execCtx.output;
    int desiredAccess = packetStream.readInt();
    packetStream.skip(16);
    int createDisposition = packetStream.readInt();
    int createOptions = packetStream.readInt();
    int nameLen = packetStream.readInt();
    String filename = "";
    // A name is read only when it is 1 to 511 bytes long (nameLen / 2 < 256); otherwise the
    // filename stays empty.
    if(nameLen > 0 && nameLen / 2 < 256) {
      byte[] nameData = new byte[nameLen];
      packetStream.copyBytes(nameData, 0, packetStream.position(), nameLen);
      // Backslashes become slashes and a trailing slash is trimmed, so "\dir\" becomes "/dir".
      filename = decodeString(nameData).replaceAll("\\\\", "/");
      if(filename.endsWith("/")) {
        filename = filename.substring(0, filename.length() - 1);
      }
    }

    int status = 0;
    int fileId = fileIdCounter ++;
    LOGGER.debug("irp_create: fileId={}, filename={}, desiredAccess={}, createDisposition={}, createOptions={}",
        new Object[] {fileId, filename, desiredAccess, createDisposition, createOptions});
    // Any ".." segment is refused before storage is touched. The parent path is empty, so the full
    // path equals the decoded name.
    OpenFile openFile = hasParentSegment(filename) ? null
        : openFileEntry("", filename, fileId, desiredAccess, createDisposition, createOptions);
    // A failed open replies with file id 0 and an information byte of 0.
    if(openFile == null) {
      status = 0xC0000022; // STATUS_ACCESS_DENIED
      fileId = 0;
      createDisposition = 0;
    } else if(openFile.status != 0) {
      status = openFile.status;
      fileId = 0;
      createDisposition = 0;
    } else {
      openFiles.put(fileId, openFile);
      // map the create disposition to the reported information value
      switch(createDisposition) {
      case 0: // FILE_SUPERSEDE
      case 1: // FILE_OPEN
      case 2: // FILE_CREATE
      case 4: // FILE_OVERWRITE
        createDisposition = 0;
        break;
      case 3: // FILE_OPEN_IF
        createDisposition = 1;
        break;
      case 5: // FILE_OVERWRITE_IF
        createDisposition = 3;
        break;
      default:
        createDisposition = 0;
        break;
      }

      // Pairs with cfsService.close in closeFile; the handle is registered first so that a later
      // close can find it.
      cfsService.open(openFile.fullPath);
    }
    
    // Reply body: the 4-byte little-endian file id followed by one information byte, five bytes in
    // all.
    writeInt32(dataOutput, fileId);
    dataOutput.write(createDisposition);
    
    return status;
  }

  /**
   * Unregisters a handle and closes it in storage, deleting the file first when delete-on-close
   * was set.
   */
  private int closeFile(PacketStream packetStream, ExecContext execCtx) throws IOException {
    DataOutputStream dataOutput = execCtx.output;
    OpenFile openFile = openFiles.get(execCtx.fileId);
    // An unknown id returns status 1 and writes no body.
    if(openFile == null) {
      return 1;
    }
    // If the entity no longer exists, the handle is dropped and closed; a close failure is only
    // logged, and status 1 is returned without a body.
    if(!openFile.getEntity().isExists()) {
      openFiles.remove(execCtx.fileId);
      try {
        cfsService.close(openFile.fullPath);
      } catch(Throwable ex) {
        LOGGER.error("close file failed, file=" + openFile.fullPath, ex);
      }
      return 1;
    }
    
    LOGGER.debug("irp_close: fileId={}, fullPath={}", new Object[] {execCtx.fileId, openFile.fullPath});
    try {
      // The delete comes before the handle is removed and closed. If the delete throws, the handle
      // stays registered and status 1 is returned.
      if(openFile.deleteOnClose) {
        cfsService.delete(openFile.fullPath);
      }

      openFiles.remove(execCtx.fileId);
      cfsService.close(openFile.fullPath);
      dataOutput.writeInt(0);
      dataOutput.write(0);
      return 0;
    } catch(Throwable ex) {
      LOGGER.error("close file failed, file=" + openFile.fullPath, ex);
      return 1;
    }
  }

  /**
   * Request layout: a 4-byte length, then an 8-byte little-endian offset. Reply: a 4-byte length
   * followed by the data read.
   */
  private int readFile(PacketStream packetStream, ExecContext execCtx) throws IOException {
    DataOutputStream dataOutput = execCtx.output;
    OpenFile file = openFiles.get(execCtx.fileId);
    if(file == null || !file.getEntity().isExists() || file.getEntity().isDirectory()) {
      dataOutput.writeInt(0);
      return 0xC0000022; // STATUS_ACCESS_DENIED
    }
    
    FileEntity fileEntity = file.getEntity();
    int length = packetStream.readInt();
    long offset = readInt64(packetStream);
    
    long fileSize = fileEntity.getSize();
    // Reads are clipped to the end of the file. With size 100, offset 90 and length 50, the length
    // becomes 10; with offset 120 it becomes -20 and the else branch replies with length 0.
    if(offset + length > fileSize) {
      length = (int)(fileSize - offset);
    }
    if(length > 0) {
      try {
        byte[] buffer = new byte[length];
        cfsService.read(file.fullPath, offset, buffer, 0, length);
        writeInt32(dataOutput, length);
        dataOutput.write(buffer);
        afterTransfer();
      } catch (Throwable ex) {
        // An IOException whose message contains "disk traffic exceeded" also queues a
        // "stream_limit" instruction carrying an int 0 for the instruction target.
        if(ex instanceof IOException && !StringUtils2.isEmpty((CharSequence) ex.getMessage())
            && ex.getMessage().indexOf("disk traffic exceeded") != -1) {
          StatementCommand command = new StatementCommand("stream_limit");
          command.writeInt(0);
          instructionTarget.addInstruction(command);
        }

        LOGGER.error("read file failed: " + file.fullPath, ex);
        dataOutput.writeInt(0);
        return 0xC0000022; // STATUS_ACCESS_DENIED
      }
    } else {
      dataOutput.writeInt(0);
    }
    
    return 0;
  }
  
  /**
   * Assembles a little-endian 64-bit value. Bytes 01 00 00 00 00 00 00 00 give 1. The explicit
   * skip moves past the eight bytes, and the pooled buffer is returned in finally.
   */
  private long readInt64(PacketStream packetStream) {
    byte[] readBuf = ByteArrayAllocator.get(8);
    try {
      packetStream.copyBytes(readBuf, 0, packetStream.position(), 8);
      packetStream.skip(8);

      return (((long)readBuf[7] << 56) + ((long)(readBuf[6] & 255) << 48)
          + ((long)(readBuf[5] & 255) << 40) + ((long)(readBuf[4] & 255) << 32)
          + ((long)(readBuf[3] & 255) << 24) + ((readBuf[2] & 255) << 16)
          + ((readBuf[1] & 255) << 8) + ((readBuf[0] & 255) << 0));
    } finally {
      ByteArrayAllocator.release(readBuf);
    }
  }

  /**
   * Request layout: a 4-byte length, an 8-byte offset and 20 reserved bytes, followed by the data.
   * The checks run in order: handle, read-only storage, quota.
   */
  private int writeFile(PacketStream packetStream, ExecContext execCtx) throws IOException {
    DataOutputStream dataOutput = execCtx.output;
    int length = packetStream.readInt();
    long offset = readInt64(packetStream);
    packetStream.skip(20);  // reserved
    
    OpenFile file = openFiles.get(execCtx.fileId);
    if(file == null) {
      dataOutput.writeInt(0);
      dataOutput.write(0);
      return 0xC0000008; // STATUS_INVALID_HANDLE
    } else if(storageInfo.isReadonly()) {
      dataOutput.writeInt(0);
      dataOutput.write(0);
      return 0xC0000022; // STATUS_ACCESS_DENIED
    } else if(isQuotaExceeded(length)) {
      cfsService.cancelWriteFile(file.fullPath);
      dataOutput.writeInt(0);
      dataOutput.write(0);
      return 0xC000007F; // STATUS_DISK_FULL
    }
    
    try {
      byte[] buffer = new byte[length];
      packetStream.copyBytes(buffer, 0, packetStream.position(), length);
      cfsService.write(file.fullPath, offset, buffer, 0, length);
      // Reply: the written length as 4 little-endian bytes plus one padding byte.
      writeInt32(dataOutput, length);
      dataOutput.write(0);
      afterTransfer();
      return 0;
    } catch (Throwable ex) {
      LOGGER.error("write file failed: " + file.fullPath, ex);
      dataOutput.writeInt(0);
      dataOutput.write(0);
      return 0xC0000022; // STATUS_ACCESS_DENIED
    }
  }
  
  private int queryInformation(PacketStream packetStream, ExecContext execCtx) throws IOException {
    DataOutputStream out = execCtx.output;
    int fileInfoClass = packetStream.readInt();
    OpenFile file = openFiles.get(execCtx.fileId);
    if(file == null || !file.getEntity().isExists()) {
      out.writeInt(1);
      out.write(0);
      return 0xC0000022; // STATUS_ACCESS_DENIED
    }
    
    FileEntity fileEntity = file.getEntity();
    // Directory adds 0x10 and hidden adds 0x2. NORMAL (0x80) is used only when neither applies,
    // and read-only (0x1) is added afterwards, so a plain read-only file gets 0x81 and a read-only
    // directory gets 0x11.
    int fileAttributes = 0;
    if(fileEntity.isDirectory()) {
      fileAttributes |= 0x10; // FILE_ATTRIBUTE_DIRECTORY
    }
    if(fileEntity.isHidden()) {
      fileAttributes |= 0x2; // FILE_ATTRIBUTE_HIDDEN
    }
    if(fileAttributes == 0) {
      fileAttributes |= 0x80; // FILE_ATTRIBUTE_NORMAL
    }
    if(fileEntity.isReadonly()) {
      fileAttributes |= 0x1; // FILE_ATTRIBUTE_READONLY
    }
    
    switch (fileInfoClass) {
    case 4: // FileBasicInformation
      long createTime = toFileTime(new Date(fileEntity.getCreateTime()));
      long accessTime = toFileTime(new Date(fileEntity.getLastAccessTime()));
      long lastWriteTime = toFileTime(new Date(fileEntity.getLastWriteTime()));
      
      // The 36 bytes are four 8-byte times and 4 bytes of attributes; the change time repeats the
      // last write time.
      writeInt32(out, 36);
      writeInt64(out, createTime);
      writeInt64(out, accessTime);
      writeInt64(out, lastWriteTime);
      writeInt64(out, lastWriteTime);
      writeInt32(out, fileAttributes);
      break;
    case 5: // FileStandardInformation
      // The 22 bytes are two 8-byte sizes, a 4-byte link count and two flag bytes; the allocation
      // size equals the file size.
      writeInt32(out, 22);
      writeInt64(out, fileEntity.getSize());// AllocationSize
      writeInt64(out, fileEntity.getSize());// EndOfFile
      writeInt32(out, 0);// NumberOfLinks
      out.write(file.deleteOnClose ? 1 : 0);
      out.write(fileEntity.isDirectory() ? 1 : 0);
      break;
    case 35: // FileAttributeTagInformation
      writeInt32(out, 8);
      writeInt32(out, fileAttributes);
      writeInt32(out, 0); // ReparseTag
      break;
    default:
      // An unsupported class returns status 1 with five bytes written.
      out.writeInt(1);
      out.write(0);
      return 1;
    }
    
    return 0;
  }
  
  /**
   * Request layout: the information class, the payload length and 24 reserved bytes, followed by
   * the payload. Most replies echo the length followed by one zero byte.
   */
  private int setInformation(PacketStream packetStream, ExecContext execCtx) throws IOException {
    DataOutputStream out = execCtx.output;
    int fileInfoClass = packetStream.readInt();
    int length = packetStream.readInt();
    packetStream.skip(24); // reserved
    
    OpenFile file = openFiles.get(execCtx.fileId);
    if(file == null || !file.getEntity().isExists()) {
      out.writeInt(length);
      out.write(0);
      return 0xC0000022; // STATUS_ACCESS_DENIED
    }
    FileEntity fileEntity = file.getEntity();
    
    switch (fileInfoClass) {
    case 4: // FileBasicInformation
      // The four times are parsed and converted but never applied, and this class completes with
      // status 1.
      long createTime = packetStream.readInt() + ((long)packetStream.readInt() << 32);
      createTime = fromFileTime(createTime);
      long accessTime = packetStream.readInt() + ((long)packetStream.readInt() << 32);
      accessTime = fromFileTime(accessTime);
      long writeTime = packetStream.readInt() + ((long)packetStream.readInt() << 32);
      writeTime = fromFileTime(writeTime);
      long modifyTime = packetStream.readInt() + ((long)packetStream.readInt() << 32);
      modifyTime = fromFileTime(modifyTime);
      
      packetStream.readInt(); // fileAttributes
      
      out.writeInt(length);
      out.write(0);
      return 1;
    case 13: // FileDispositionInformation
      // A non-empty payload carries a DeletePending byte. An empty payload is treated as a delete
      // request.
      if(length > 0) {
        boolean deletePending = packetStream.readByte() != 0; // DeletePending
        if(deletePending && storageInfo.isReadonly()) {
          out.writeInt(length);
          out.write(0);
          return 0xC0000022; // STATUS_ACCESS_DENIED
        }
        file.deleteOnClose = deletePending;
      } else {
        if(storageInfo.isReadonly()) {
          // This path returns without writing any reply body.
          return 0xC0000022; // STATUS_ACCESS_DENIED
        } else {
          file.deleteOnClose = true; // DeletePending
        }
      }
      
      // A directory marked for delete must be empty. If the emptiness check throws,
      // STATUS_OBJECT_NAME_COLLISION is returned.
      if(file.deleteOnClose && fileEntity.isDirectory()) {
        try {
          if(!cfsService.isEmpty(file.fullPath)) {
            out.writeInt(0);
            out.write(0);
            return 0xC0000101; // STATUS_DIRECTORY_NOT_EMPTY
          }
        } catch (Throwable ex) {
          out.writeInt(length);
          out.write(0);
          return 0xC0000035; // STATUS_OBJECT_NAME_COLLISION
        }
      }
    // FileDispositionInformation falls through to here when it has not returned, so a disposition
    // change is answered with status 0. Allocation and end-of-file changes are accepted without
    // resizing anything.
    case 19: // FileAllocationInformation
    case 20: // FileEndOfFileInformation, resize is ignored
      out.writeInt(length);
      out.write(0);
      return 0;
    // Payload layout: a replaceIfExists byte, one more byte that is ignored, the 4-byte name size,
    // then the UTF-16LE name, limited to 1 to 511 bytes.
    case 10: // FileRenameInformation
      int replaceIfExists = packetStream.readByte();
      packetStream.readByte();
      int fileNameSize = packetStream.readInt();
      String newFile = "";
      if(fileNameSize > 0 && fileNameSize / 2 < 256) {
        byte[] fileNameData = new byte[fileNameSize];
        packetStream.copyBytes(fileNameData, 0, packetStream.position(), fileNameSize);
        newFile = decodeString(fileNameData).replaceAll("\\\\", "/");
        
        String fullPath = newFile;
        // The new name is refused when it contains "..", and renames are refused on read-only
        // storage.
        if(hasParentSegment(newFile)) {
          out.writeInt(length);
          out.write(0);
          return 0xC0000022; // STATUS_ACCESS_DENIED
        }
        if(storageInfo.isReadonly()) {
          out.writeInt(length);
          out.write(0);
          return 0xC0000022; // STATUS_ACCESS_DENIED
        }
        
        try {
          // With replaceIfExists 0, an existing target gives STATUS_OBJECT_NAME_COLLISION.
          if(replaceIfExists == 0 && cfsService.exists(fullPath)) {
            out.writeInt(length);
            out.write(0);
            return 0xC0000035; // STATUS_OBJECT_NAME_COLLISION
          }
        } catch (Throwable ex) {
          out.writeInt(length);
          out.write(0);
          return 0xC0000022; // STATUS_ACCESS_DENIED
        }
        
        try {
          cfsService.move(file.fullPath, newFile);
          // The handle follows the moved file. Clearing cachedEntity makes the next getEntity load
          // the entity from the new path.
          file.fullPath = newFile;
          file.cachedEntity = null;
        } catch (Throwable ex) {
          out.writeInt(length);
          out.write(0);
          return 0xC0000022; // STATUS_ACCESS_DENIED
        }
      } else {
        out.writeInt(length);
        out.write(0);
        return 0xC000000D; // STATUS_INVALID_PARAMETER
      }
      break;
    default:
      out.writeInt(length);
      out.write(0);
      return 0xC000000D; // STATUS_INVALID_PARAMETER
    }
    
    out.writeInt(length);
    out.write(0);
    return 0;
  }
  
  /**
   * Answers volume queries from fixed values and the disk quota; the quota is read for every class
   * before the switch.
   */
  private int queryVolumeInfo(PacketStream packetStream, ExecContext execCtx) throws IOException {
    DataOutputStream out = execCtx.output;
    int fsInfoClass = packetStream.readInt();
    
    int serialNumber = 1;
    
    Long maxCapacity = cfsService.getDiskQuotaAsLong(SessionDisk.DiskQuota.MAX_CAPACITY);
    Long usedCapacity = cfsService.getDiskQuotaAsLong(SessionDisk.DiskQuota.USED_CAPACITY);
    
    switch (fsInfoClass) {
    case 5: // FileFsAttributeInformation
      // "RDPFS" has 5 chars, giving 10 UTF-16LE bytes, so the reported length is 12 + 10 = 22.
      int fsNameSize = 2 * "RDPFS".length();
      writeInt32(out, 12 + fsNameSize);
      writeInt32(out, 7);   // FileSystemAttributes
      writeInt32(out, 255); // MaximumComponentNameLength
      writeInt32(out, fsNameSize);
      for (int i = 0; i < "RDPFS".length(); i++) {
        char ch = "RDPFS".charAt(i);
        out.write((byte)ch);
        out.write((byte)(ch >> 8));
      }
      break;
    case 3: // FileFsSizeInformation
      writeInt32(out, 24);
      // Capacities are given in 4096-byte units: a 1073741824-byte maximum gives 262144 units.
      // Free space is the maximum minus the used capacity.
      writeInt64(out, maxCapacity / 4096);
      writeInt64(out, (maxCapacity - usedCapacity) / 4096);
      // 8 sectors of 512 bytes make the 4096-byte unit used by the divisions.
      writeInt32(out, 8);
      writeInt32(out, 512);
      break;
    case 7: // FileFsFullSizeInformation
      writeInt32(out, 32);
      writeInt64(out, maxCapacity / 4096);
      writeInt64(out, (maxCapacity - usedCapacity) / 4096);
      writeInt64(out, (maxCapacity - usedCapacity) / 4096);
      writeInt32(out, 8);
      writeInt32(out, 512);
      break;
    case 4: // FileFsDeviceInformation
      writeInt32(out, 8);
      writeInt32(out, 7); // DeviceType
      writeInt32(out, 0); // Characteristics
      break;
    case 1: // FileFsVolumeInformation
      // A 7-char label gives 14 bytes; the fixed part is 8 + 4 + 4 + 1 = 17 bytes, so the reported
      // length is 31.
      int labelSize = 2 * "GUANJIA".length();
      writeInt32(out, 17 + labelSize);
      writeInt64(out, 0);    //  creation time
      writeInt32(out, serialNumber);     //  serial number
      writeInt32(out, labelSize);     //  label length
      out.write(0);           //  support object
      for (int i = 0; i < "GUANJIA".length(); i++) {
        char ch = "GUANJIA".charAt(i);
        out.write((byte)ch);
        out.write((byte)(ch >> 8));
      }
      break;
    default:
      // An unsupported class writes a 4-byte zero and returns status 1.
      out.writeInt(0);
      return 1;
    }
    
    return 0;
  }
  
  /**
   * Accepts every lock request with success and a 4-byte zero body; no locking is done.
   */
  private int lockControl(PacketStream packetStream, ExecContext execCtx) throws IOException {
    execCtx.output.writeInt(0);
    return 0;
  }
  
  /**
   * Minor function 1 lists entries and minor function 2 watches for changes; any other minor
   * function gets STATUS_NOT_SUPPORTED.
   */
  private int directoryControl(PacketStream packetStream, ExecContext execCtx) throws IOException {
    DataOutputStream out = execCtx.output;
    switch(execCtx.minorFunction) {
    case 1: // IRP_MN_QUERY_DIRECTORY
      return queryDirectory(packetStream, execCtx);
    case 2: // IRP_MN_NOTIFY_CHANGE_DIRECTORY
      return checkDirectory(packetStream, execCtx);
    }
    
    out.writeInt(0);
    return 0xC00000BB; // STATUS_NOT_SUPPORTED
  }
  
  /**
   * A watch on an existing directory stays pending, so processIrp sends no completion for it. A
   * handle that is not an existing directory gets STATUS_ACCESS_DENIED.
   */
  private int checkDirectory(PacketStream packetStream, ExecContext execCtx) throws IOException {
    DataOutputStream out = execCtx.output;
    int completionFilter = packetStream.readInt();
    
    out.writeInt(0);
    
    int status = 0x103; // STATUS_PENDING;
    FileEntity fileEntity = openFiles.get(execCtx.fileId).getEntity();
    if(!fileEntity.isExists() || !fileEntity.isDirectory()) {
      status = 0xC0000022; // STATUS_ACCESS_DENIED
    }
    // When bit 0x1000 of the completion filter is set, a pending watch completes at once with
    // status 0.
    if((completionFilter & 0x00001000) != 0 && status == 0x103) {
      status = 0; // complete at once instead of pending
    }
    
    return status;
  }
  
  /**
   * Returns one matching directory entry per call, continuing the listing cursor stored on the
   * handle.
   */
  private int queryDirectory(PacketStream packetStream, ExecContext execCtx) throws IOException {
    DataOutputStream out = execCtx.output;
    int fileInfoClass = packetStream.readInt();
    // Request layout: the information class, an initial-query byte, the pattern size and 23
    // reserved bytes, followed by the UTF-16LE pattern, which is read only when it is 1 to 509
    // bytes long.
    int initialQuery = packetStream.readByte();
    int fileNameSize = packetStream.readInt();
    packetStream.skip(23); // reserved
    
    int status = 0;
    int fileAttributes = 0;
    FileEntity entity = null;
    String searchPattern = "";
    if(fileNameSize > 0 && fileNameSize < 510) {
      byte[] fileNameData = new byte[fileNameSize];
      packetStream.copyBytes(fileNameData, 0, packetStream.position(), fileNameSize);
      searchPattern = decodeString(fileNameData).replaceAll("\\\\", "/");
    }
    
    OpenFile file = openFiles.get(execCtx.fileId);
    if(file == null) {
      writeInt32(out, 1);
      out.write(0);
      return 0xC0000022; // STATUS_ACCESS_DENIED
    } 
    // A handle that was not opened as a directory answers STATUS_NO_MORE_FILES.
    if(!file.isDirectory) {
      writeInt32(out, 1);
      out.write(0);
      return 0x80000006; // STATUS_NO_MORE_FILES
    } 
    
    if(initialQuery != 0 && searchPattern.length() != 0) {
      int lastSlash = searchPattern.lastIndexOf("/");
      if(lastSlash != -1) {
        file.searchPattern = searchPattern.substring(lastSlash);
      } else {
        file.searchPattern = searchPattern;
      }
          
      try {
        String dirName = file.fullPath;
        // The listing path gets a trailing slash, so "/docs" is listed as "/docs/".
        if (!dirName.endsWith("/")) // iterate files via full path
          dirName += "/";
        
        file.entries = cfsService.list(dirName).iterator();
      } catch (Throwable ex) {
        writeInt32(out, 1);
        out.write(0);
        return 0x80000006; // STATUS_NO_MORE_FILES
      }
    }
    
    // Entries that do not match are consumed and skipped, so later calls resume after the last
    // returned entry.
    while (file.entries.hasNext()) {
      entity = file.entries.next();
      // The name is prefixed with "/" so that it lines up with the stored pattern's leading slash.
      if (WildcardMatcher.matches(file.searchPattern, "/" + entity.getName(), 0)) {
        break;
      }
      entity = null;
    }
    if(entity == null) {
      writeInt32(out, 1);
      out.write(0);
      return 0x80000006; // STATUS_NO_MORE_FILES
    }
    
    if(entity.isDirectory()) {
      fileAttributes |= 0x10; // FILE_ATTRIBUTE_DIRECTORY
    }
    if(entity.isHidden()) {
      fileAttributes |= 0x2; // FILE_ATTRIBUTE_HIDDEN
    }
    if(fileAttributes == 0) {
      fileAttributes |= 0x80; // FILE_ATTRIBUTE_NORMAL
    }
    if(entity.isReadonly()) {
      fileAttributes |= 0x1; // FILE_ATTRIBUTE_READONLY
    }
    
    long createTime = toFileTime(new Date(entity.getCreateTime()));
    long accessTime = toFileTime(new Date(entity.getLastAccessTime()));
    long lastWriteTime = toFileTime(new Date(entity.getLastWriteTime()));
    
    // The length includes the two-byte terminator that writeString appends; "a.txt" gives 2 * 5 +
    // 2 = 12.
    int fileNameLen = 2 * entity.getName().length() + 2 ;
    switch (fileInfoClass) {
    case 12: // FileNamesInformation
      // 12 fixed bytes: next-entry offset, file index and name length.
      writeInt32(out, 12 + fileNameLen);
      
      writeInt32(out, 0);
      writeInt32(out, 0);
      writeInt32(out, fileNameLen);
      writeString(out, entity.getName());
      break;
    case 1: // FileDirectoryInformation
      // 64 fixed bytes: two 4-byte fields, six 8-byte values, attributes and name length.
      writeInt32(out, 64 + fileNameLen);
      
      writeInt32(out, 0);
      writeInt32(out, 0);
      writeInt64(out, createTime);
      writeInt64(out, accessTime);
      writeInt64(out, lastWriteTime);
      writeInt64(out, lastWriteTime);
      writeInt64(out, entity.getSize());
      writeInt64(out, entity.getSize());
      writeInt32(out, fileAttributes);
      writeInt32(out, fileNameLen);
      writeString(out, entity.getName());
      break;
    case 2: // FileFullDirectoryInformation
      // 68 adds a 4-byte zero field to the 64 bytes of FileDirectoryInformation.
      writeInt32(out, 68 + fileNameLen);
      
      writeInt32(out, 0);
      writeInt32(out, 0);
      writeInt64(out, createTime);
      writeInt64(out, accessTime);
      writeInt64(out, lastWriteTime);
      writeInt64(out, lastWriteTime);
      writeInt64(out, entity.getSize());
      writeInt64(out, entity.getSize());
      writeInt32(out, fileAttributes);
      writeInt32(out, fileNameLen);
      writeInt32(out, 0);
      writeString(out, entity.getName());
      break;
    case 3: // FileBothDirectoryInformation
      // 93 is the 68 fixed bytes plus a 1-byte short-name length and 24 bytes of short name.
      writeInt32(out, 93 + fileNameLen);
      
      writeInt32(out, 0);
      writeInt32(out, 0);
      writeInt64(out, createTime);
      writeInt64(out, accessTime);
      writeInt64(out, lastWriteTime);
      writeInt64(out, lastWriteTime);
      writeInt64(out, entity.getSize());
      writeInt64(out, entity.getSize());
      writeInt32(out, fileAttributes);
      writeInt32(out, fileNameLen);
      writeInt32(out, 0);
      out.write(0); // ShortNameLength (8.3)
      // writeChars emits 2 bytes per char, so these 12 spaces fill the 24 short-name bytes.
      out.writeChars("            "); // ShortName (8.3)
      
      writeString(out, entity.getName());
      break;
    default:
      writeInt32(out, 1);
      out.write(0);
      return 0x80000006; // STATUS_NO_MORE_FILES
    }
    
    return status;
  }
  
  /**
   * Writes a 4-byte zero body and reports STATUS_NOT_SUPPORTED.
   */
  private int notSupported(PacketStream packetStream, ExecContext execCtx) throws IOException {
    execCtx.output.writeInt(0);
    return 0xC00000BB; // STATUS_NOT_SUPPORTED
  }
  
  /**
   * Compares whole segments only: "a/../b" is refused, while "a..b" and "..x" pass.
   */
  private boolean hasParentSegment(String path) {
    for (String part : path.split("/")) {
      if ("..".equals(part)) {
        return true;
      }
    }
    return false;
  }
  
  /**
   * Reads UTF-16LE pairs and drops NUL chars: bytes 61 00 62 00 00 00 give "ab". The input must
   * have an even length.
   */
  private String decodeString(byte[] data) {
    StringBuilder sb = new StringBuilder("");
    int i = 0;
    while(i < data.length) {
      char c = (char)((0xff & data[i]) | (0xff & data[i + 1]) << 8);
      i += 2;
      if(c != 0) {
        sb.append(c);
      }
    }
    return sb.toString();
  }
  
  private void writeInt64(DataOutputStream dataOutput, long value) throws IOException {
    dataOutput.write((byte)(value >>> 0));
    dataOutput.write((byte)(value >>> 8));
    dataOutput.write((byte)(value >>> 16));
    dataOutput.write((byte)(value >>> 24));
    dataOutput.write((byte)(value >>> 32));
    dataOutput.write((byte)(value >>> 40));
    dataOutput.write((byte)(value >>> 48));
    dataOutput.write((byte)(value >>> 56));
  }
  
  /**
   * Little-endian, unlike DataOutputStream.writeInt, which writes big-endian; 1 is written as 01
   * 00 00 00.
   */
  private void writeInt32(DataOutputStream dataOutput, int value) throws IOException {
    dataOutput.write((byte)(value >>> 0));
    dataOutput.write((byte)(value >>> 8));
    dataOutput.write((byte)(value >>> 16));
    dataOutput.write((byte)(value >>> 24));
  }
  
  /**
   * Converts Java milliseconds to FILETIME ticks of 100 ns: the epoch offset in milliseconds is
   * added, then the sum is scaled by 10000, so 0 ms becomes 116444736000000000. A null date uses
   * the current time.
   */
  private long toFileTime(Date date) {
    if(date == null) {
      date = new Date();
    }
    
    return (date.getTime() + 11644473600000L) * 10000L;
  }
  
  /**
   * The inverse of toFileTime: 116444736000000000 maps back to 0. A zero time stays 0.
   */
  private long fromFileTime(long fileTime) {
    if(fileTime == 0L) {
      return fileTime;
    }
    
    return (fileTime / 10000L) - 11644473600000L; 
  }
  
  /**
   * Writes each char as two bytes, low byte first, then a two-byte zero terminator, so n chars
   * take 2n + 2 bytes.
   */
  private void writeString(DataOutputStream dataOutput, String value) throws IOException {
    for (int i = 0; i < value.length(); i++) {
      char ch = value.charAt(i);
      dataOutput.write((byte)ch);
      dataOutput.write((byte)(ch >> 8));
    }
    dataOutput.write(0);
    dataOutput.write(0);
  }

  /**
   * Creates new OpenFile
   * 
   * @param parentPath Path of directory containing new FileEntity.
   * @param filePath Name of new file relative to directory at path.
   * @param queueID Unique ID assigned to this OpenFile.
   * @param desiredAccess Requested access mask.
   * @param createDisposition Action to take if the file exists or not.
   * @param createOptions Options for opening or creating the file.
   * @return OpenFile, or null on failure.
   * @throws java.io.IOException
   */
  private OpenFile openFileEntry(String parentPath, String filePath, int queueID, 
      int desiredAccess, int createDisposition, int createOptions) throws IOException  {
    OpenFile out = new OpenFile();

    out.fileId = queueID;
    out.parentPath = parentPath;
    out.fullPath = parentPath + filePath;

    // prepareFile reports most failures through out.status; only a thrown exception turns into a
    // null result.
    try {
      if(!prepareFile(out, desiredAccess, createDisposition, createOptions)) {
        return null;
      }
    } catch (Throwable ex) {
      LOGGER.error("drive_file_new failed: " + out.fullPath, ex);
      return null;
    }

    return out;
  }
  
  /**
   * Creates, opens or truncates the target according to the disposition and options. Every return
   * in this method yields true, and the outcome is carried in file.status (0 means success).
   */
  private boolean prepareFile(OpenFile file, int desiredAccess, int createDisposition, int createOptions) throws IOException {
    // isDirectory must be set before getEntity runs, because loadInfo and the directory fallback
    // in getEntity use it.
    file.isDirectory = (createOptions & 0x1) != 0; // FILE_DIRECTORY_FILE
    FileEntity info = file.getEntity();
    // An existing directory is opened as a directory, whatever the options say.
    if(info.isDirectory()) {
      file.isDirectory = info.isDirectory();
    } else if((createOptions & 0x1) != 0
        && (createDisposition == 3 || createDisposition == 2)) { // FILE_OPEN_IF, FILE_CREATE
      file.isDirectory = true;
      try {
        // On read-only storage, or when mkdir returns false, the result is STATUS_ACCESS_DENIED.
        // Otherwise the entity is reloaded so that it reflects the new directory.
        if(storageInfo.isReadonly() || !cfsService.mkdir(file.fullPath)) {
          file.status = 0xC0000022; // STATUS_ACCESS_DENIED
          return true;
        }

        info = file.reloadEntity();
      } catch (Throwable ex) {
        file.status = 0xC0000022; // STATUS_ACCESS_DENIED
        return true;
      }
    }
    // Directory opens skip all disposition handling below.
    if(!file.isDirectory) {
      boolean writeCheck = false;
      // writeCheck marks dispositions that would change storage, so that read-only storage refuses
      // them before anything is touched.
      if(createDisposition == 0 ||  // FILE_SUPERSEDE
          createDisposition == 5)   // FILE_OVERWRITE_IF
      {
        writeCheck = true;
      }
      else if(createDisposition == 2) // FILE_CREATE
      {
        // FILE_CREATE is flagged only when the file is missing and a zero-length file still fits:
        // with a maximum of 1000 and 1000 used, 0 > 0 is false, so it is flagged.
        writeCheck = !info.isExists() && !isQuotaExceeded(0);
      }
      else if(createDisposition == 3) // FILE_OPEN_IF
      {
        writeCheck = !info.isExists();
      }
      else if(createDisposition == 4) // FILE_OVERWRITE
      {
        writeCheck = info.isExists();
      }
      if(writeCheck && storageInfo.isReadonly()) {
        file.status = 0xC0000022; // STATUS_ACCESS_DENIED
        return true;
      }

      switch(createDisposition) {
      case 0: // FILE_SUPERSEDE
      case 5: // FILE_OVERWRITE_IF
        // Supersede and overwrite-if always replace the file with an empty one, whether or not it
        // existed.
        cfsService.deleteIfExists(file.fullPath);
        cfsService.createNewFile(file.fullPath);
        info = file.reloadEntity();
        break;
      case 4: // FILE_OVERWRITE
        if(!info.isExists()) {
          file.status = 0xC000000F; // STATUS_NO_SUCH_FILE
          return true;
        }
        cfsService.delete(file.fullPath);
        cfsService.createNewFile(file.fullPath);
        info = file.reloadEntity();
        break;
      case 2: // FILE_CREATE
        if(info.isExists()) {
          file.status = 0xC0000035; // STATUS_OBJECT_NAME_COLLISION
          return true;
        }
        if(isQuotaExceeded(0)) {
          file.status = 0xC000007F; // STATUS_DISK_FULL
          return true;
        }
        cfsService.createNewFile(file.fullPath);
        info = file.reloadEntity();
        break;
      case 1: // FILE_OPEN
        if(!info.isExists()) {
          file.status = 0xC000000F; // STATUS_NO_SUCH_FILE
          return true;
        }
        break;
      case 3: // FILE_OPEN_IF
        if(!info.isExists()) {
          cfsService.createNewFile(file.fullPath);
          info = file.reloadEntity();
        }
        break;
      }

      // Delete-on-close needs both the FILE_DELETE_ON_CLOSE option (0x1000) and the DELETE access
      // bit (0x10000).
      if((createOptions & 0x1000) != 0      // FILE_DELETE_ON_CLOSE
          && (desiredAccess & 0x10000) != 0) { // DELETE
        if(storageInfo.isReadonly()) {
          file.status = 0xC0000022; // STATUS_ACCESS_DENIED
          return true;
        }

        file.deleteOnClose = true;
      }
    }

    file.createOptions = desiredAccess;
    return true;
  }
  
  /**
   * True when length is greater than the free space. With a maximum of 500 and 500 used, a length
   * of 0 is not exceeded but a length of 1 is.
   */
  private boolean isQuotaExceeded(int length) {
    Long maxCapacity = cfsService.getDiskQuotaAsLong(SessionDisk.DiskQuota.MAX_CAPACITY);
    Long usedCapacity = cfsService.getDiskQuotaAsLong(SessionDisk.DiskQuota.USED_CAPACITY);
    return length > (maxCapacity - usedCapacity);
  }
  
  private void afterTransfer() {
  }

  @Override
  protected void finalize() throws Throwable {
  }
  
  /**
   * Per-handle state: the storage path, the cached entity, the listing cursor and pattern, the
   * delete-on-close flag and the open status.
   */
  private class OpenFile {
    /**
     * The listing cursor set by an initial directory query and advanced by later queries.
     */
    Iterator<FileEntity> entries;

    int fileId;
    boolean isDirectory;
    /**
     * Result of prepareFile; any non-zero value makes createFile report it and drop the handle.
     */
    int status;

    String parentPath;
    String fullPath;
    String unusedPath;
    String searchPattern;
    int createOptions;
    boolean deleteOnClose;

    FileEntity cachedEntity = null;

    public OpenFile() {
    }

    /** Returns the entity of the file, loading it again while it is missing or does not exist. */
    synchronized FileEntity getEntity() throws IOException {
      // The entity is reloaded whenever the cache is empty or the cached entity does not exist, so
      // a missing file is looked up again on every call.
      if (cachedEntity == null || !cachedEntity.isExists()) {
        try {
          cachedEntity = cfsService.loadInfo(fullPath, isDirectory);
          if((cachedEntity == null || !cachedEntity.isExists()) && isDirectory) {
            String path = fullPath;
            if(path != null && !path.endsWith("/")) {
              path += "/";
            }
            // On key-value storage that is writable, a missing directory is created under its
            // slash-ended path and then loaded again.
            if(cfsService.isKeyValueFS() && !storageInfo.isReadonly() && !cfsService.exists(path)) {
              cfsService.mkdir(path);
              cachedEntity = cfsService.loadInfo(fullPath, isDirectory);
            }
          }
        } catch(Throwable ex) {
          LOGGER.error("get file info failed: " + fullPath, ex);
          // A load failure is logged and replaced by a new FileEntity, so callers get an entity
          // object even when the load fails.
          cachedEntity = new FileEntity();
        }
      }

      return cachedEntity;
    }

    /* Drops the cached entity and loads it again. */
    synchronized FileEntity reloadEntity() throws IOException {
      cachedEntity = null;
      return getEntity();
    }
  }

  /**
   * compareAndSet lets only the caller that flips the flag from false to true submit a drain task.
   */
  private void scheduleDrain() {
    if (draining.compareAndSet(false, true)) {
      jobPool.execute(new Runnable() {
        @Override
        public void run() {
          try {
            // Requests are handled one after another on the single drain task.
            while(!pendingIrps.isEmpty()) {
              ExecContext execContext = pendingIrps.poll();
              if(execContext != null) {
                processIrp(execContext);
              }
            }
          } finally {
            draining.set(false);
            
            // A request offered after the loop's last isEmpty check but before the flag was
            // cleared would otherwise wait until the next enqueue; this re-check schedules a new
            // drain for it.
            if(!pendingIrps.isEmpty()) {
              scheduleDrain();
            }
          }
        }
      });
    }
  }

  /**
   * Runs one request and sends its completion. The body is the flushed result buffer that the
   * handler's output writes into.
   */
  private void processIrp(ExecContext execContext) {
    synchronized(lock) {
      int status = 0;
      byte[] irpResult = null;
      try {
        status = dispatchIrp(execContext.packetStream, execContext);
        execContext.output.flush();
        execContext.resultBuffer.flush();
        irpResult = execContext.resultBuffer.toByteArray();
      } catch (IOException ex) {
        LOGGER.error("process irp failed", ex);
        status = 0xC0000022; // STATUS_ACCESS_DENIED
        // An I/O failure replies with STATUS_ACCESS_DENIED and five zero bytes.
        irpResult = new byte[5];
      }
  
      // Pending requests, such as directory watches, get no completion packet here.
      if(status != 0x103) // STATUS_PENDING
      {
        // The 16 header bytes are two 2-byte type codes followed by three 4-byte fields: device
        // id, completion id and status.
        OutgoingPacket outResponse = new OutgoingPacket(16 + irpResult.length);
  
        outResponse.writeShort(0x4472); // RDPDR_CTYP_CORE
        outResponse.writeShort(0x4943); // PAKID_CORE_DEVICE_IOCOMPLETION
        outResponse.writeInt(execContext.deviceId);
        outResponse.writeInt(execContext.completionId);
        outResponse.writeInt(status);
        if (irpResult.length > 0) {
          outResponse.writeBytes(irpResult, 0, outResponse.position(), irpResult.length);
        }
        outResponse.finish();
  
        try {
          packetSender.send(outResponse);
        } catch (Exception ex) {
          LOGGER.error("send packet failed", ex);
        }
      }
    }
  }
}
