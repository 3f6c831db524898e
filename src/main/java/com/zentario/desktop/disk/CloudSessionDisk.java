package com.zentario.desktop.disk;

import com.zentario.desktop.api.client.ssh.disk.DiskOperation;
import com.zentario.desktop.api.consumer.CmdConsumer;
import com.zentario.desktop.api.disk.CFSService;
import com.zentario.desktop.api.disk.FileEntity;
import com.zentario.desktop.command.CmdInstruction;
import com.zentario.desktop.util.StringUtils2;
import com.zentario.files.disk.SessionDisk;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 云存储会话磁盘: a session disk whose files and quotas are those of a CFSService (the cloud
 * store the host names for the disk's type and base path).
 */
public class CloudSessionDisk implements SessionDisk {

    private static final Logger logger = LoggerFactory.getLogger(CloudSessionDisk.class);

    private static final FastDateFormat dateFormat = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");

    private final DiskType type;
    private final String basePath;
    private final CFSService cfsService;

    public CloudSessionDisk(DiskType type, String basePath, CFSService cfsService) {
        this.type = type;
        this.basePath = basePath;
        this.cfsService = cfsService;
    }

    @Override
    public DiskType getType() {
        return type;
    }

    @Override
    public String getBasePath() {
        return basePath;
    }

    @Override
    public void setDiskQuota(DiskQuota quota, String value) {
        cfsService.setDiskQuota(quota, value);
    }

    @Override
    public void setDiskQuota(DiskQuota quota, Long value) {
        cfsService.setDiskQuota(quota, value);
    }

    @Override
    public void setDiskQuotaMap(Map<DiskQuota, String> quotas) {
        for (Map.Entry<DiskQuota, String> entry : quotas.entrySet()) {
            setDiskQuota(entry.getKey(), entry.getValue());
        }
    }

    @Override
    public String getDiskQuota(DiskQuota quota) {
        return cfsService.getDiskQuota(quota);
    }

    @Override
    public Long getDiskQuotaAsLong(DiskQuota quota) {
        return cfsService.getDiskQuotaAsLong(quota);
    }

    @Override
    public void onSessionClosed() {
        cfsService.onSessionClosed();
    }

    @Override
    public boolean isUseAble() {
        return true;
    }

    @Override
    public CFSService getCFSService() {
        return cfsService;
    }

    @Override
    public long getFileSize(String file) throws IOException {
        return cfsService.loadInfo(file, false).getSize();
    }

    /**
     * 会话磁盘上的文件操作 (a delegate's ls, mkdir, rename, rm, cp and mv) on the CFSService, each
     * answered in the layout SftpFileTransfer gives for it; a missing path is answered with an
     * error, and any other operation is refused.
     */
    @Override
    public void handleFileOperation(CmdConsumer consumer, int cmdIndex, String[] params) {
        DiskOperation operation = DiskOperation.operation(params[0]);
        CmdInstruction instruction = new CmdInstruction(operation.getOp(), cmdIndex);
        try {
            switch (operation) {
                case LS:
                    List<FileEntity> entries = cfsService.list(existing(params[1]));
                    instruction.success();
                    instruction.writeUTF(params[1]);
                    instruction.writeInt(entries.size());
                    for (FileEntity entry : entries) {
                        // 文件夹没有大小字段
                        instruction.writeBoolean(entry.isDirectory());
                        instruction.writeUTF(entry.getName());
                        instruction.writeUTF(dateFormat.format(new Date(entry.getLastWriteTime())));
                        if (!entry.isDirectory()) {
                            instruction.writeUTF(Long.toString(entry.getSize()));
                        }
                    }
                    break;
                case MKDIR:
                    cfsService.mkdir(StringUtils2.joinPath(params[1], params[2]));
                    instruction.success();
                    break;
                case RENAME:
                    cfsService.move(existing(params[1]), params[2]);
                    instruction.success();
                    break;
                case RM:
                    // params[1] 是父目录，其后是其下的文件/文件夹
                    for (int i = 2; i < params.length; i++) {
                        cfsService.delete(existing(StringUtils2.joinPath(params[1], params[i])));
                    }
                    instruction.success();
                    break;
                case COPY:
                case MOVE:
                    // 最后一个参数是目标目录，其余的文件/文件夹以原名复制或移动到其中
                    String dest = params[params.length - 1];
                    for (int i = 1; i < params.length - 1; i++) {
                        String target = StringUtils2.joinPath(dest, StringUtils2.baseName(params[i]));
                        if (operation == DiskOperation.COPY) {
                            cfsService.copy(existing(params[i]), target);
                        } else {
                            cfsService.move(existing(params[i]), target);
                        }
                    }
                    instruction.success();
                    break;
                default:
                    throw new UnsupportedOperationException("不支持此操作");
            }
        } catch (IOException ioe) {
            instruction.reset();
            instruction.writeUTF(ioe.getMessage() != null ? ioe.getMessage() : "未知错误");
            logger.info("会话磁盘文件操作失败", ioe);
        }
        consumer.addInstruction(instruction);
    }

    /** The path, when the disk has it. */
    private String existing(String path) throws IOException {
        if (!cfsService.loadInfo(path, null).isExists()) {
            throw new FileNotFoundException("文件" + path + "不存在");
        }
        return path;
    }
}
