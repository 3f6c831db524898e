/*
 * Carries out remote file operations over one SSH session and hands every result back as a
 * CmdInstruction added to a CmdConsumer. handleFileOperation sends each command to a method.
 * Listing, mkdir and rename run on the caller's thread. Delete, move and copy run as job-pool
 * tasks and reply when they finish. Uploads from a SessionDisk and downloads into one run as jobs
 * queued per session, with progress fed through ProgressAwareInputStream. All SFTP work shares one
 * client field that openSftpClient creates or replaces under connectLock and disconnect closes.
 * Copy instead runs a remote cp -r over an exec channel on the session. History events go to
 * FileHistoryReporter or the desktop handler, often from their own pool tasks.
 */
package com.zentario.desktop.sftp.transfer;

import com.zentario.desktop.command.CmdInstruction;
import com.zentario.desktop.task.pool.TaskScheduler;
import com.zentario.desktop.ssh.CloudSftpClient;
import com.zentario.desktop.util.StringUtils2;
import com.zentario.desktop.util.FileHistoryReporter;
import com.zentario.desktop.util.IoUtils;
import com.zentario.desktop.api.client.FileTransfer;
import com.zentario.desktop.api.client.ssh.disk.DiskOperation;
import com.zentario.desktop.api.consumer.CmdConsumer;
import com.zentario.desktop.api.disk.FileEntity;
import com.zentario.desktop.api.handlers.DesktopHandlerFactory;
import com.zentario.desktop.api.service.JobPoolingService;
import com.zentario.desktop.api.vo.DeskFileHisEvent;
import com.zentario.desktop.api.vo.TransEnvironment;
import com.zentario.files.disk.SessionDisk;
import com.zentario.job.DefaultJobService;
import com.zentario.job.IntervalProgressListener;
import com.zentario.job.JobFuture;
import com.zentario.job.JobListener;
import com.zentario.job.JobService;
import com.zentario.job.JobSupport;
import com.zentario.job.ProgressListener;
import com.zentario.util.ProgressAwareInputStream;
import com.google.common.collect.ImmutableList;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpProgressMonitor;
import com.jcraft.jsch.UserInfo;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Stack;
import java.util.Vector;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.apache.sshd.client.subsystem.sftp.SftpClient;
import org.apache.sshd.client.subsystem.sftp.impl.HackCloudSftpClient;
import org.apache.sshd.common.subsystem.sftp.SftpException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 使用sftp完成文件传输相关操作，提供文件操作服务。
 */
public class SftpFileTransfer implements FileTransfer {

    private static final Logger logger = LoggerFactory.getLogger(SftpFileTransfer.class);

    /**
     * Shared by every listing call to format each entry's modification time, e.g. 2024-01-05
     * 09:30:00 in the pattern below.
     */
    private static FastDateFormat dateFormat = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");

    /**
     * Interval in milliseconds passed to IntervalProgressListener when each upload or download job
     * wraps its progress listener.
     */
    private static final long DEFAULT_INTERVAL_MS = 1000L;

    /**
     * Runs delete, move and copy off the caller's thread, plus the tasks that send history events.
     */
    private JobPoolingService jobPool;

    /**
     * Source of userInfo at construction; copyFiles also opens its exec channel on it, apart from
     * the SFTP client.
     */
    private Session session;

    /**
     * Runs upload and download jobs through runSequentially under the key "session-" plus the
     * session id; cancel looks jobs up here by id.
     */
    private JobService jobService;

    // 依赖的客户端通信工具类,需要保证线程安全
    private CloudSftpClient sftpClient;

    /**
     * Read once from the session and passed to every HackCloudSftpClient that openSftpClient
     * creates.
     */
    private UserInfo userInfo;

    /**
     * Set to true by openSftpClient each time it builds a client; listDirectory checks it to
     * choose between rethrowing an open failure and replying with the not-usable marker.
     */
    private boolean freshlyOpened = false;

    /**
     * Supplies the session id for history events and job keys, the upload and download
     * permissions, and the settings for each new SFTP client.
     */
    private TransEnvironment environment;

    /**
     * Held by openSftpClient and disconnect, so the client field is never replaced or closed by
     * two threads at once.
     */
    private Object connectLock = new Object();
    private Object lock = new Object();

    /**
     * 使用已建立的ssh会话和传输环境构造
     */
    public SftpFileTransfer(Session session, TransEnvironment transEnvironment) throws IOException {
        this.session = session;
        this.environment = transEnvironment;
        this.jobPool = TaskScheduler.getInstance();
        this.jobService = DefaultJobService.getInstance();
        this.userInfo = session.getUserInfo();
    }

    @Override
    public void disconnect() {
        // Closing and nulling under the same lock means the next openSftpClient call builds a
        // fresh client rather than returning the closed one.
        synchronized (connectLock) {
            IoUtils.closeQuietly(sftpClient);
            sftpClient = null;
        }
    }

    @Override
    public void handleFileOperation(CmdConsumer consumer, int reqId, String[] args) {
        // args[0] names the operation, and the rest depends on it: LS takes a path, MKDIR a parent
        // and a name, RENAME old and new paths, RM a parent then names, COPY and MOVE sources then
        // a destination last.
        final DiskOperation diskOpers = DiskOperation.operation(args[0]);
        CmdInstruction replyInstruction;

        switch (diskOpers) {
            case LS:
                 // LS fills the instruction synchronously and is queued only after listDirectory
                 // returns; MKDIR and RENAME queue their own replies, while RM, COPY and MOVE
                 // return at once and reply later from the pool.
                 replyInstruction = new CmdInstruction(DiskOperation.LS.getOp(), reqId);
                 listDirectory(args[1], replyInstruction);
                 consumer.addInstruction(replyInstruction);
                 break;

            case MKDIR:
                makeDirectory(args[1], args[2], consumer, reqId);
                break;

            case RENAME:
                rename(args[1], args[2], consumer, reqId);
                break;

            case RM:
                deleteFiles(consumer, args, reqId);
                break;

            case COPY:
                copyFiles(args, consumer, reqId);
                break;

            case MOVE:
                moveFiles(args, consumer, reqId);
                break;

            // An unrecognised operation gets no reply at all.
            default:
                return;
        }
    }

    /**
     * 用于ls操作中，列出用户指定路径下的文件信息列表
     *
     * @param fPath    需要查看的路径信息的路径
     * @param instruction  服务端建反馈消息对象
     */
    public String[] listDirectory(String fPath, CmdInstruction instruction) {
    	
    	// The outer catch turns any IOException, including one rethrown from the open step, into
    	// an error-text reply.
    	try {
            CloudSftpClient sftpClient;
            try {
                sftpClient = (CloudSftpClient) openSftpClient();
            } catch (Throwable e) {
                // Once freshlyOpened has been set, an open failure is rethrown; an IOException
                // then lands in the outer catch below. Before that, the reply is reset to just the
                // sftp_not_use_able marker and the method returns.
                if (freshlyOpened) {
                    throw e;
                }
                instruction.reset();
                // sftp不可用
                instruction.writeUTF("sftp_not_use_able");
                logger.info("create sftp client failed", e);
                return null;
            }
            // "~" is resolved with canonicalPath(""), and the resolved path, not "~", is what the
            // reply echoes back.
            if (StringUtils2.isEqual("~", fPath)) {
                fPath = sftpClient.canonicalPath("");
            }

            // 首先获取目录列表
            Vector<org.apache.sshd.client.subsystem.sftp.SftpClient.DirEntry> te = listEntries(sftpClient, fPath);
            // Success layout: marker, path, entry count, then for each entry a directory flag,
            // name, modified time, and a size string only when the flag is false, so a reader must
            // branch on the flag.
            instruction.success();
            instruction.writeUTF(fPath);
            instruction.writeInt(te.size());
            if (te != null) {
                for (org.apache.sshd.client.subsystem.sftp.SftpClient.DirEntry entry : te) {
                    org.apache.sshd.client.subsystem.sftp.SftpClient.Attributes attributes = entry.getAttributes();
                    boolean isDirectory = attributes.isDirectory();
                    // readDir attributes describe the link itself, so stat follows it to decide
                    // whether it points to a directory; if stat fails, the link keeps its own
                    // flag.
                    if (attributes.isSymbolicLink()) {
                        try {
                            isDirectory = sftpClient.stat(withTrailingSlash(fPath) + entry.getFilename()).isDirectory();
                        } catch (Exception e) {
                            // 某些软连接会找不到文件，忽略这些文件
                        }
                    }

                    // 写入文件/文件夹的flag
                    instruction.writeBoolean(isDirectory);

                    // 写入文件/文件夹的名称
                    instruction.writeUTF(entry.getFilename());

                    // 写入文件/文件夹的最近一次修改时间
                    instruction.writeUTF(dateFormat.format(new Date(attributes.getModifyTime().toMillis())));

                    if (!isDirectory) {
                        // 如果是文件写入文件大小字节数
                        instruction.writeUTF(Long.toString(attributes.getSize()));
                    }
                }
            }
        } catch (IOException ioe) {
            // Resetting first discards anything written before the failure, so the reply carries
            // only the error text or the fallback 未知错误.
            instruction.reset();
            // 读取失败的原因描述
            instruction.writeUTF(ioe.getMessage() != null ? ioe.getMessage() : "未知错误");
            logger.info(ioe.getMessage(), ioe);
        }

        // The result travels in the instruction; the return value is always null.
        return null;
    }

    /**
     * 获取指定路径下指定文件的大小（单位：字节）
     * @param fPath 指定的路径
     * @return 指定文件的大小（单位：字节），失败时返回-1
     */
    @Override
    public long getFileSize(String fPath) {
    	
        // lstat does not follow a symbolic link, so for a link this is the link's own size; any
        // IOException gives -1.
        try {
            CloudSftpClient sftpClient = (CloudSftpClient) openSftpClient();
            return sftpClient.lstat(fPath).getSize();
        } catch (IOException ioe) {
            return -1;
        }
    }

    /**
     * 创建文件夹
     * @param parent    要创建文件夹的父目录路径
     * @param filename  要创建的文件夹名称
     * @param consumer  消息队列对应的生产者对象
     * @param requestId 请求将要创建的文件夹的请求id
     */
    public void makeDirectory(String parent, String filename, CmdConsumer consumer, int requestId) {
        CmdInstruction instruction = new CmdInstruction(DiskOperation.MKDIR.getOp(), requestId);
        try {
            // For example, parent "/home/u" and name "docs" give "/home/u/docs"; an empty parent
            // leaves just "docs".
            String fullPath = withTrailingSlash(parent) + filename;
            CloudSftpClient sftpClient = (CloudSftpClient) openSftpClient();
            sftpClient.mkdir(fullPath);
            // History is reported only after mkdir succeeds; a failure in mkdir skips it and
            // writes false plus the message.
            FileHistoryReporter.reportMkdir(fullPath, StringUtils2.baseName(fullPath), null, null, environment.getSessionId());
            instruction.writeBoolean(true);
        } catch (IOException ioe) {
            instruction.writeBoolean(false);
            instruction.writeUTF(ioe.getMessage() != null ? ioe.getMessage() : "未知错误");
            logger.info(ioe.getMessage());
        }  finally {
            // The finally block queues exactly one reply per request, whether the step succeeded
            // or failed.
            consumer.addInstruction(instruction);
        }
    }

    /**
     * 删除文件（可递归删除非空文件夹及其子目录和文件）
     * @param consumer  消息队列对应的操作对象
     * @param args      第2个参数：删除操作的路径，其后的参数对的文件/目录
     * @param requestId 请求删除文件/文件夹的id
     */
    public void deleteFiles(CmdConsumer consumer, final String[] args, final int requestId) {
        // The whole delete runs on the pool, and the caller returns before any path is removed.
        jobPool.execute(new Runnable() {
            @Override
            public void run() {
                CmdInstruction instruction = new CmdInstruction(DiskOperation.RM.getOp(), requestId);

                boolean ok = true;
                String failReason = "删除失败";

                try {
                    // args[1] is the parent and args[2..] are names joined to it, e.g. "/data" and
                    // "a.txt" give "/data/a.txt".
                    String parent = withTrailingSlash(args[1]);

                    // The stack is a work list: deleteRecursive pushes directories back onto it
                    // until each one can be removed.
                    Stack<String> s = new Stack<String>();
                    for (int i = 2; i < args.length; i++) {
                        s.push(parent + args[i]);
                    }

                    CloudSftpClient sftpClient = (CloudSftpClient) openSftpClient();

                    // Copied before the stack is consumed, so history covers only the paths the
                    // request named.
                    List<String> list = ImmutableList.copyOf(s);

            	    List<DeskFileHisEvent> deleteEvents = new ArrayList<>();
            	    for (String path : list) {
                	    DeskFileHisEvent deleteEvent = new DeskFileHisEvent();
            	        deleteEvent.setAction("DELETE");
                        deleteEvent.setDst(path);
                    	deleteEvent.setName(StringUtils2.baseName(path));
                    	// The folder flag comes only from a trailing slash on the requested name;
                    	// other paths are lstat'ed for their size, and a failing lstat aborts the
                    	// whole request.
                    	deleteEvent.setFolder(path.endsWith("/"));
                        if (!deleteEvent.isFolder()) {
                            deleteEvent.setSize(sftpClient.lstat(path).getSize());
                        }
                        deleteEvent.setSuccess(true);
                        deleteEvents.add(deleteEvent);
            	    }
            	    
            	    // Every event is marked successful and reported before the removal loop
            	    // starts.
            	    FileHistoryReporter.reportEvents(deleteEvents, environment.getSessionId());
                    

                    while (!s.isEmpty()) {
                        String p = s.pop();
                        // lstat does not follow links, so a link to a directory is removed as a
                        // file instead of being descended.
                        if (sftpClient.lstat(p).isDirectory()) {
                            deleteRecursive(sftpClient, p, s);
                        } else {
                            sftpClient.remove(p);
                        }
                    }
                } catch (IOException ioe) {
                    logger.info("", ioe);
                    ok = false;
                    // The first IOException stops the loop, leaving later paths in place, and the
                    // reply becomes false plus the message.
                    failReason = ioe.getMessage() != null ? ioe.getMessage() : "未知错误";
                } finally {
                    instruction.writeBoolean(ok);
                    if (!ok) {
                        instruction.writeUTF(failReason);
                    }
                    consumer.addInstruction(instruction);
                }
            }
        });
    }

    /**
     * Handles one directory level per call. Files are removed at once. A non-empty directory
     * pushes itself back, then its subdirectories, so they pop first and it is seen again once
     * empty. E.g. "/d/" holding file f and folder s: remove /d/f, push /d/ and /d/s; pop /d/s and
     * rmdir it, then pop /d/ and rmdir it.
     */
    private void deleteRecursive(org.apache.sshd.client.subsystem.sftp.SftpClient sftpClient, String parent, Stack<String> s) throws IOException {
        parent = withTrailingSlash(parent);
        Vector<org.apache.sshd.client.subsystem.sftp.SftpClient.DirEntry> list = listEntries(sftpClient, parent);

        if (list.size() > 0) {
            List<org.apache.sshd.client.subsystem.sftp.SftpClient.DirEntry> removedList = new ArrayList<>();
            for (int i = 0; i < list.size(); i++) {
            	org.apache.sshd.client.subsystem.sftp.SftpClient.DirEntry entry = list.get(i);
                if (StringUtils2.isEqual(".", entry.getFilename()) || StringUtils2.isEqual("..", entry.getFilename())) {
                    continue;
                }
                removedList.add(entry);
            }

            if (removedList.size() > 0) {
                // delete sub files first and then delete this folder
                s.push(parent);
                for (org.apache.sshd.client.subsystem.sftp.SftpClient.DirEntry entry : removedList) {
                    // Attributes come from readDir, so a link to a directory is treated as a file
                    // here and removed with remove.
                    if (entry.getAttributes().isDirectory()) {
                        s.push(parent + entry.getFilename());
                    } else {
                        // delete sub file

                        sftpClient.remove(parent + entry.getFilename());
                    }
                }

            } else {
                // delete this folder
                sftpClient.rmdir(parent);
            }
        } else {
            // 文件夹是空的
            sftpClient.rmdir(parent);
        }
    }

    /**
     * 重命名文件
     * @param origin    将要被重命名的文件路径
     * @param reName    重命名后的文件路径
     * @param consumer  消息对应的操作消费者
     * @param requestId 需要重命名的文件的请求id
     */
    public void rename(String origin, String reName, CmdConsumer consumer, int requestId) {
        CmdInstruction instruction = new CmdInstruction(DiskOperation.RENAME.getOp(), requestId);
        try {
            CloudSftpClient sftpClient = (CloudSftpClient) openSftpClient();
            // The size for the history event comes from lstat on the new path after the rename; an
            // IOException there also ends in a false reply.
            sftpClient.rename(origin, reName);

            SftpClient.Attributes attributes = sftpClient.lstat(reName);
            // The folder flag is taken from a trailing slash on the new name.
            FileHistoryReporter.reportRename(origin, reName, StringUtils2.baseName(reName),
                reName.endsWith("/"), attributes.getSize(), null, Integer.valueOf(0), environment.getSessionId());

            instruction.writeBoolean(true);
        } catch (IOException ioe) {
            instruction.writeBoolean(false);
            instruction.writeUTF(ioe.getMessage() != null ? ioe.getMessage() : "未知错误");
            logger.info("文件重命名失败", ioe);
        } finally {
            consumer.addInstruction(instruction);
        }
    }

    /**
     * 将args数组中除首尾外的文件/文件夹移动到最后一个参数所指的目录中
     * @param args      第一个参数的操作名， 最后一个参数的路径作为目标目录，
     *                  其他目录下的文件/文件夹将要被移动到倒数第一个参数所在的文件夹中
     * @param consumer  消息队列对应的操作对象
     * @param requestId 需要移动文件的请求id
     */
    private void moveFiles(final String[] args, final CmdConsumer consumer, final int requestId) {
        jobPool.execute(new Runnable() {
            @Override
            public void run() {
                CmdInstruction instruction = new CmdInstruction(DiskOperation.MOVE.getOp(), requestId);
                try {
                    // The last argument is the destination directory; args[1] through
                    // args[length-2] are moved into it one by one.
                    String destLocation = withTrailingSlash(args[args.length - 1]);
                    CloudSftpClient sftpClient = (CloudSftpClient) openSftpClient();
                    String tempPath;

                    List<DeskFileHisEvent> moveEvents = new ArrayList<>();
                    for (int i = 1; i < args.length - 1; i++) {
                        tempPath = args[i];

                        // The new name is the destination plus the source's last path segment,
                        // after one trailing slash is dropped, e.g. "notes.txt" into "/b" becomes
                        // "/b/notes.txt".
                        String newName = destLocation;
                        if (tempPath.endsWith("/")) {
                            tempPath = tempPath.substring(0, tempPath.length() - 1);
                        }
                        if (tempPath.lastIndexOf('/') != -1) {
                            newName += '/' + tempPath.substring(tempPath.lastIndexOf('/') + 1);
                        } else {
                        	newName += tempPath;
                        }

                        // Each rename is done on its own. If one fails, earlier moves stay done,
                        // no history is sent, and the reply is false.
                        sftpClient.rename(tempPath, newName);
                        DeskFileHisEvent moveEvent = new DeskFileHisEvent();
                        moveEvent.setAction("MOVE");
                        moveEvent.setSrc(tempPath);
                        // The folder flag reads the original argument, because tempPath has
                        // already lost its trailing slash; dst is the destination directory, not
                        // the new full path.
                        moveEvent.setFolder(args[i].endsWith("/"));
                        moveEvent.setDst(destLocation);
                        moveEvent.setName(StringUtils2.baseName(tempPath));
                        moveEvent.setSuccess(true);

                        moveEvents.add(moveEvent);
                    }
                    FileHistoryReporter.reportEvents(moveEvents, environment.getSessionId());

                    instruction.writeBoolean(true);
                } catch (IOException ioe) {
                    instruction.writeBoolean(false);
                    instruction.writeUTF(ioe.getMessage() != null ? ioe.getMessage() : "未知错误");
                    logger.info("文件重命名失败", ioe);
                } finally {
                    consumer.addInstruction(instruction);
                }
            }
        });
    }

    /**
     * 使用系统命令cp完成复制，避免了过多的数据传输，也就没有了进度表。
     * @param args      第一个参数的操作名，其他的参数都作为操作路径，其中最后一个参数作为目标路径,其他的文件/文件夹都是待复制的
     * @param consumer  消息对应的操作消费者
     * @param requestId 需要进行复制的请求id
     */
    private void copyFiles(final String[] args, final CmdConsumer consumer, final int requestId) {
        jobPool.execute(new Runnable() {
            @Override
            public void run() {
                String dest = args[args.length - 1];
                String src = "";
                for (int i = 1; i < args.length - 1; i++) {
                    // Each source is single-quoted and followed by a space, e.g. a and "b c"
                    // become "'a' 'b c' ".
                    src = src + quoteShellArg(args[i]) + " ";
                }

                CmdInstruction instruction = new CmdInstruction(DiskOperation.COPY.getOp(), requestId);
                ChannelExec execChannel = null;
                BufferedReader instreams = null;
                String errorMsg = "";
                try {
                    String destPath = withTrailingSlash(dest);
                    // The history events are queued on a separate task before the command starts,
                    // all marked successful, so they do not depend on cp's exit status.
                    jobPool.execute(new Runnable() {
                        @Override
                        public void run() {
                            List<DeskFileHisEvent> copyEventList = new ArrayList<>();
                            for (int i = 1; i < args.length - 1; i++) {
                                String tempPath = args[i];
                                DeskFileHisEvent copyEvent = new DeskFileHisEvent();
                                copyEvent.setAction("COPY");
                                copyEvent.setSrc(tempPath);
                                copyEvent.setDst(destPath);
                            	copyEvent.setName(StringUtils2.baseName(tempPath));
                                copyEvent.setFolder(tempPath.endsWith("/"));
                                copyEvent.setSuccess(true);
                                copyEventList.add(copyEvent);
                            }
                            DesktopHandlerFactory.getHandler().triggerFileHis(environment.getSessionId(), copyEventList);
                        }
                    });

                    execChannel = (ChannelExec) session.openChannel("exec");
                    // E.g. cp -r 'a' 'b c'  '/dst/'; the destination gets a trailing slash and is
                    // quoted the same way as the sources.
                    String command = "cp -r " + src + " " + quoteShellArg(destPath);
                    execChannel.setCommand(command);
                    execChannel.setInputStream(null);
                    execChannel.connect();
                    // Only stderr is read; its text becomes the failure message.
                    instreams = new BufferedReader(new InputStreamReader(execChannel.getErrStream()));

                    // Polls every 50 ms until the channel closes, draining stderr each time; lines
                    // are joined with no separator.
                    while (! execChannel.isClosed()) {
                        Thread.sleep(50);

                        String line;
                        while ((line = instreams.readLine()) != null) {
                            errorMsg += line;
                        }
                    }

                    // A non-zero exit raises a RuntimeException with the stderr text or 复制失败; the
                    // catch below also takes an InterruptedException from the sleep.
                    if (execChannel.getExitStatus() != 0) {
                        throw new RuntimeException(!StringUtils2.isEmpty(errorMsg) ? errorMsg : "复制失败");
                    }

                    instruction.writeBoolean(true);
                } catch (Exception ioe) {
                    instruction.writeBoolean(false);
                    instruction.writeUTF(ioe.getMessage() != null ? ioe.getMessage() : "未知错误");
                    logger.info("复制文件失败", ioe);
                } finally {
                    // The reply is queued before the reader is closed and the channel
                    // disconnected.
                    consumer.addInstruction(instruction);
                    IoUtils.closeQuietly(instreams);
                    if (execChannel != null) {
                        execChannel.disconnect();
                    }
                }
            }
        });
    }

    /**
     * 用单引号包裹参数，使其在shell中按字面量处理
     */
    private static String quoteShellArg(String arg) {
        // Each embedded quote closes the quoted span, adds an escaped quote, and reopens it: it's
        // becomes 'it'\''s'.
        return "'" + arg.replace("'", "'\\''") + "'";
    }

    /**
     * 确保非空路径以斜杠结尾
     */
    private String withTrailingSlash(String path) {
        // 如果字符串长度为0，为根目录，不需要改变路径的格式
        if (StringUtils2.isEmpty(path)) {
            // An empty path is returned unchanged, so joining a name onto it gives a bare relative
            // name; "/a" becomes "/a/", and "/a/" stays as it is.
            return path;
        }
        if (!path.endsWith("/")) {
            // 文件夹路径末尾补上/
            path += "/";
        }
        return path;
    }


    /**
     * 对SftpClient.readDir方法的二次封装
     * @param sftpClient SftpClient对象
     * @param parent 需要进行查看的路径
     * @return 返回指定路径下的文件列表
     * @throws IOException
     */
    private Vector<SftpClient.DirEntry> listEntries(SftpClient sftpClient,String parent) throws IOException {
        // Returns a new Vector of readDir's entries in server order, minus "." and "..".
        Vector<SftpClient.DirEntry> v = new Vector<>();
        for(org.apache.sshd.client.subsystem.sftp.SftpClient.DirEntry entry: sftpClient.readDir(parent)){
            String fileName = entry.getFilename();
            if (StringUtils2.isEqual(fileName, ".") || StringUtils2.isEqual(fileName, "..")) {
                continue;
            }
            v.add(entry);
        }
        return v;
    }

    @Override
	public boolean isUseAble() {
        // Reports true whatever the state of the SFTP client.
        return true;
    }

    @Override
    public String putFileFromDisk(final String targetPath, final SessionDisk disk, final String sourcePath, final JobListener listener) throws IOException {
        // Only sources under "cache_temp_" plus the session id plus "/" are checked against
        // canUpload; the exception is thrown before any job is scheduled.
        if (sourcePath.startsWith("cache_temp_" + environment.getSessionId() + "/")) {
            if (! environment.canUpload()) {
                throw new RuntimeException("所属策略禁止在web页面上传文件");
            }
        }
        JobSupport<Void> job = new JobSupport<Void>() {

            // Sum of all file sizes found by collectItems; used as the total for every progress
            // stream and as the size in the history event.
            private long totalBytes = 0;

            // Bytes of fully copied files so far; each new progress stream starts from it, so
            // progress spans the whole job, not one file.
            private long doneBytes = 0;

            // Kept in a field so onInterrupt can cancel whichever stream is being read.
            private ProgressAwareInputStream progressStream = null;

            private ProgressListener progressListener = null;

            public Void transfer(ProgressListener progressListener) throws Exception {
                List<TransferItem> items = new ArrayList<>();
            	
                //因为上传的不一定是目录，可能是文件，所以要包含文件本身即参数二的值是上级目录
                String temp = Objects.toString(Paths.get(sourcePath).getParent(), "");

                if(File.separatorChar == '\\'){
                    temp = temp.replaceAll("\\\\","/");
                }

                // Items are made relative to the source's parent so the source's own name is kept,
                // e.g. "docs/report/" has parent "docs", and its files get relative paths starting
                // with "report/".
                collectItems(items, withTrailingSlash(temp), sourcePath);

                // Queued right after collection and before any bytes are sent, marked successful,
                // with totalBytes as its size.
                jobPool.execute(new Runnable() {
                    @Override
                    public void run() {
                        DeskFileHisEvent event = new DeskFileHisEvent();
                        event.setAction("UPLOAD");
                        event.setDst(targetPath);
                        event.setSrc(sourcePath);
                        event.setName(StringUtils2.baseName(sourcePath));
                        event.setSize(totalBytes);
                        event.setFolder(sourcePath.endsWith("/"));
                        event.setSuccess(true);
                        event.setDiskKey(sourcePath);
                        DesktopHandlerFactory.getHandler()
                                .triggerFileHis(environment.getSessionId(), ImmutableList.of(event));
                    }
                });

                this.progressListener = new IntervalProgressListener(progressListener, DEFAULT_INTERVAL_MS);

                for (TransferItem item : items) {
                    // Cancellation is checked only between items; a file already in progress is
                    // stopped through onInterrupt.
                    if (isCancelled()) {
                        break;
                    }

                    // 远程路径，去除了磁盘的父目录，多余路径
                    String dest = StringUtils2.joinPath(targetPath, item.relativePath);

                    // dest joins targetPath with the item's relative path, e.g. "/home/u" and
                    // "report/a.txt"; on Windows the backslashes are turned into forward slashes.
                    if(File.separatorChar == '\\'){
                        dest = dest.replaceAll("\\\\","/");
                    }

                    OutputStream outputStream = null;
                    try {
                        CloudSftpClient sftpClient = (CloudSftpClient) openSftpClient();

                        // Directory items end with a slash because collectItems adds them that
                        // way. A missing path, seen as an SftpException from lstat, is created; an
                        // existing non-directory aborts the job.
                        if (item.relativePath.endsWith("/")) {
                            SftpClient.Attributes attributes = null;
                            try {
                                attributes = sftpClient.lstat(dest);
                            } catch (SftpException e) {
                                //no such file ,ignore
                            }

                            if (attributes == null) {
                                sftpClient.mkdir(dest);
                            } else {
                                if (!attributes.isDirectory()) {
                                    throw new RuntimeException("无法创建文件夹");
                                }
                            }

                            try {
                                sftpClient.mkdir(dest);
                            } catch (Throwable e) {
                                // 文件夹已经存在
                            }
                        } else {
                            long totalCount = item.size;

                            // With files of 100 and 300 bytes, the second stream is made with
                            // total 400 and starts at 100 completed.
                            progressStream = new ProgressAwareInputStream(disk.getCFSService().readAsStream(item.path),
                                    totalBytes, this.progressListener);
                            progressStream.setCompleted(doneBytes);
                            outputStream = openSftpClient().write(dest);
                            IOUtils.copyLarge(progressStream, outputStream);
                            outputStream.flush();

                            // The counter advances by the size found during collection, not by the
                            // bytes actually copied.
                            doneBytes += totalCount;
                        }
                    } finally {
                        IoUtils.closeQuietly((Closeable) progressStream);
                        IoUtils.closeQuietly(outputStream);

                    }
                }

                return null;
            }

            // Cancelling the current stream makes the running copyLarge stop reading.
            protected void onInterrupt() {
                if (progressStream != null) {
                    progressStream.cancel();
                }
            }

            private void collectItems(List<TransferItem> items, String parent, String sourcePath) throws IOException {

                // Checked on entry to each call, so the call after the list passes 2048 items
                // throws and the job fails.
                if (items.size() > 2048) {
                    throw new RuntimeException("同时选择的文件过多，请减少文件数量");
                }

                // 如果是文件夹，递归收集
                if (sourcePath.endsWith("/")) {
                    // A directory is recorded with size 0 before its children; child names are
                    // appended to sourcePath, which already ends with a slash.
                    items.add(new TransferItem(parent, sourcePath, 0, true));
                    for (FileEntity entity : disk.getCFSService().listEverything(sourcePath)) {
                        String entityPath = sourcePath + entity.getName();
                        if (entity.isDirectory()) {
                            collectItems(items, parent, withTrailingSlash(entityPath));
                        } else {
                            totalBytes += entity.getSize();
                            items.add(new TransferItem(parent, entityPath, entity.getSize(), false));
                        }
                    }
                } else {
                    FileEntity item = disk.getCFSService().loadInfo(sourcePath, false);


                    // 如果是文件直接添加
                    totalBytes += item.getSize();
                    items.add(new TransferItem(parent, sourcePath, item.getSize(), false));
                }
            }

            @Override
            public Void onRun(ProgressListener progressListener) throws Exception {
                return transfer(progressListener);
            }
        };

        // The returned job id is what cancel later looks up in jobService.
        JobFuture result = jobService.runSequentially("session-" + environment.getSessionId(), job, listener);

        return result.getJobId();
    }

    @Override
    public String getFileToDisk(final String sourcePath, final SessionDisk disk, final String targetPath, final JobListener listener) throws IOException {
        recordFileSize(targetPath, getFileSize(sourcePath));

        // Same rule as uploads, but it checks the disk target against canDownload.
        if (targetPath.startsWith("cache_temp_" + environment.getSessionId() + "/")) {
            if (! environment.canDownload()) {
                throw new RuntimeException("所属策略禁止在web页面下载文件");
            }
        }

        DownloadJob downloadJob = new DownloadJob(sourcePath, disk, targetPath);
        JobFuture result = jobService.runSequentially("session-" + environment.getSessionId(), downloadJob, listener);
        return result.getJobId();
    }

    /**
     * Download job: collects the remote tree, copies each file into the disk and sends one history
     * event. The event reports success after the loop, or failure with the message of a
     * RuntimeException thrown in the loop.
     */
    private class DownloadJob extends JobSupport<Void> implements SftpProgressMonitor {

        private final String sourcePath;

        private final SessionDisk disk;

        private final String targetPath;

        /**
         * Sum of remote file sizes, used as the progress total and the history size.
         */
        private long totalBytes = 0;

        private long doneBytes = 0;

        private ProgressListener progressListener;

        public DownloadJob(String sourcePath, SessionDisk disk, String targetPath) {
            this.sourcePath = sourcePath;
            this.disk = disk;
            this.targetPath = targetPath;
        }

        public Void transfer(ProgressListener progressListener) throws Exception {
            List<TransferItem> items = new ArrayList<>();

            String temp = Objects.toString(Paths.get(sourcePath).getParent(), "");

            if(File.separatorChar == '\\'){
                temp = temp.replaceAll("\\\\","/");
            }

            String parent = withTrailingSlash(temp);
            // lstat does not follow a symbolic link at sourcePath, so such a link is collected by
            // its own attributes.
            SftpClient.Attributes attributes = openSftpClient().lstat(sourcePath);
            collectItems(openSftpClient(), items, parent, sourcePath, attributes);

            ProgressAwareInputStream progressStream = null;

            this.progressListener = new IntervalProgressListener(progressListener, DEFAULT_INTERVAL_MS);
            try {
                for (TransferItem item : items) {
                    if (isCancelled()) {
                        break;
                    }

                    InputStream inputStream = null;
                    try {
                        // E.g. target "inbox" and relative path "logs/a.txt" give
                        // "inbox/logs/a.txt".
                        String name = withTrailingSlash(targetPath) + item.relativePath;

                        // Downloads use the directory flag rather than a trailing slash; mkdir
                        // errors such as an existing folder are ignored.
                        if (item.directory) {
                            try {
                                disk.getCFSService().mkdir(name);
                            } catch (Throwable e) {
                                // ignore
                            }
                        } else {
                            inputStream = openSftpClient().read(item.path);

                            progressStream = new ProgressAwareInputStream(inputStream, totalBytes, this.progressListener);
                            progressStream.setCompleted(doneBytes);

                            disk.getCFSService().writeFromStream(name, progressStream, item.size, true);

                            doneBytes += item.size;
                        }
                    } catch (Exception e) {
                        // Any per-item error is wrapped with a fixed suffix, which ends the loop
                        // and reaches the catch below, where failure is reported and the exception
                        // rethrown.
                        throw new RuntimeException(
                                StringUtils2.concat(new String[]{e.getMessage(), "上传文件到网盘发生错误"}), e);
                    } finally {
                        IoUtils.closeQuietly((Closeable) inputStream);
                        IoUtils.closeQuietly((Closeable) progressStream);
                    }
                }

                reportResult(true, null);

                return null;
            } catch (RuntimeException ex) {
                reportResult(false, ex.getMessage());
                throw ex;
            }
        }

        private void collectItems(org.apache.sshd.client.subsystem.sftp.SftpClient sftpClient, List<TransferItem> items, String parent, String path,
                                  org.apache.sshd.client.subsystem.sftp.SftpClient.Attributes attributes) throws IOException {

            // Same limit as uploads: once the list holds more than 2048 items, the next call
            // throws.
            if (items.size() > 2048) {
                throw new RuntimeException("同时选择的文件过多，请先行打包再统一传输");
            }

            // Null attributes are skipped silently.
            if (attributes != null) {
                if (attributes.isDirectory()) {
                    items.add(new TransferItem(parent, path, 0, true));
                    // Child attributes come from readDir, so symbolic links inside the tree are
                    // not followed.
                    for(org.apache.sshd.client.subsystem.sftp.SftpClient.DirEntry entry : listEntries(sftpClient, path)) {
                        collectItems(sftpClient, items, parent, withTrailingSlash(path) + entry.getFilename(), entry.getAttributes());
                    }
                } else {
                    totalBytes += attributes.getSize();
                    items.add(new TransferItem(parent, path, attributes.getSize(), false));
                }
            }
        }

        private void reportResult(final boolean success, final String failMsg) {
            // Sent from a pool task so reporting does not hold up the job's thread.
            jobPool.execute(new Runnable() {
                @Override
                public void run() {
                    DeskFileHisEvent event = new DeskFileHisEvent();
                    event.setAction("DOWNLOAD");
                    event.setDst(targetPath);
                    event.setSrc(sourcePath);
                    event.setName(StringUtils2.baseName(sourcePath));
                    event.setSize(totalBytes);
                    event.setFolder(sourcePath.endsWith("/"));
                    event.setSuccess(success);
                    // The disk key is the target joined with the source's base name.
                    event.setDiskKey(StringUtils2.joinPath(targetPath, event.getName()));

                    if (failMsg != null) {
                        event.setFailMsg(failMsg);
                    }

                    DesktopHandlerFactory.getHandler()
                            .triggerFileHis(environment.getSessionId(), ImmutableList.of(event));
                }
            });
        }

        @Override
        public void init(int op, String src, String dest, long max) {
        }

        @Override
        public boolean count(long count) {
            // Under the JSch monitor contract, returning false asks the transfer to stop, which
            // this does once the job is cancelled.
            return !isCancelled();
        }

        @Override
        public void end() {
        }

        @Override
        public Void onRun(ProgressListener progressListener) throws Exception {
            return transfer(progressListener);
        }
    }

    private class TransferItem {

        String root;

        String relativePath;

        String path;

        boolean directory;

        long size = 0;

        public TransferItem(String root, String path, long size, boolean directory) {
            this.root = root;
            this.path = path;
            this.size = size;
            // The first literal occurrence of root is removed, e.g. root "/var/" and path
            // "/var/log/a.txt" give "log/a.txt".
            this.relativePath = this.path.replaceFirst(Pattern.quote(this.root), "");
            this.directory = directory;
        }
    }

    @Override
    public boolean cancel(String jobId) {
        // An unknown job id counts as cancelled and returns true; a known one is cancelled with
        // interruption allowed.
        JobFuture result = jobService.getJobFuture(jobId);
        if (result != null) {
            return result.cancel(true);
        } else {
            return true;
        }
    }

    private void recordFileSize(String fullPath, long fileSize) {
    }

    private void recordDuration(long durationTime) {
    }

    private SftpClient openSftpClient() throws IOException {
        synchronized (connectLock) {
            // A null, closing or closed client is closed quietly and replaced. Building it while
            // holding the lock makes concurrent callers wait and then share the same instance.
            if (sftpClient == null || sftpClient.isClosing() || !sftpClient.isOpen()) {
                IoUtils.closeQuietly(sftpClient);
                sftpClient = new HackCloudSftpClient(environment, userInfo);
                freshlyOpened = true;
            }
            return sftpClient;
        }

    }
}
