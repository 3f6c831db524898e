/*
 * Decodes commands from a stream of length-prefixed records and builds the matching Command object
 * for each one. Each record is a meta section followed by a command section, and each section is
 * preceded by a length read with readInt24 or readMedium; a command length of zero ends the
 * stream. Both byte sections come from ByteArrayAllocator. The meta array goes back to the pool
 * once the command is built, while the command array stays with the command unless building fails.
 * createCommand maps the two-byte type id at the start of the command bytes to one concrete class,
 * and cloneCommand rebuilds a command from another command's bytes.
 */
package com.zentario.desktop.quantize;

import com.zentario.desktop.api.cmd.Command;
import com.zentario.desktop.api.constant.CommandType;
import com.zentario.desktop.cache2.ByteArrayAllocator;
import com.zentario.desktop.command.BatchEnd;
import com.zentario.desktop.command.BitmapCacheCommand;
import com.zentario.desktop.command.CacheCursorCommand;
import com.zentario.desktop.command.ChangeClientCommand;
import com.zentario.desktop.command.CheckPointCommand;
import com.zentario.desktop.command.ClientStatusCommand;
import com.zentario.desktop.command.ClipboardCommand;
import com.zentario.desktop.command.CmdInstruction;
import com.zentario.desktop.command.CombineCommand;
import com.zentario.desktop.command.CommandReply;
import com.zentario.desktop.command.CopyCommand;
import com.zentario.desktop.command.CursorCommand;
import com.zentario.desktop.command.CursorCommand2;
import com.zentario.desktop.command.DiskDeviceCommand;
import com.zentario.desktop.command.DisconnectCommand;
import com.zentario.desktop.command.Frame;
import com.zentario.desktop.command.FrameMarkerCommand;
import com.zentario.desktop.command.HoldInfoCommand;
import com.zentario.desktop.command.KeyframeInfoCommand;
import com.zentario.desktop.command.KeyframeThumbnailCommand;
import com.zentario.desktop.command.MenuCacheCommand;
import com.zentario.desktop.command.MessageCommand;
import com.zentario.desktop.command.PacketInfoCommand;
import com.zentario.desktop.command.PlayInfoCommand;
import com.zentario.desktop.command.RasterCommand;
import com.zentario.desktop.command.RawDataCommand;
import com.zentario.desktop.command.RecordInfoCommand;
import com.zentario.desktop.command.RectCommand;
import com.zentario.desktop.command.ScrollCommand;
import com.zentario.desktop.command.ServerInfoCommand;
import com.zentario.desktop.command.SizeCommand;
import com.zentario.desktop.command.SshClearCommand;
import com.zentario.desktop.command.FullBufferCommand;
import com.zentario.desktop.command.StateCommand;
import com.zentario.desktop.command.StatementCommand;
import com.zentario.desktop.command.StringCommand;
import com.zentario.desktop.command.SysControlCommand;
import com.zentario.desktop.command.TileCommand;
import com.zentario.desktop.command.UsersCommand;
import com.zentario.desktop.command.VncCommand;
import com.zentario.desktop.io.DataReader;
import com.zentario.desktop.io.ExpandableByteBuffer;
import com.zentario.files.CloudFile;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommandParser {
    static private final Logger LOG =LoggerFactory.getLogger(CommandParser.class);

    /**
     * Only static methods are offered, so no instance is needed or allowed.
     */
    private CommandParser() {
    }

    /**
     * 读取命令
     *
     * @param file 文件
     * @return 命令
     * @throws IOException        如果读取文件错误
     * @throws QuantizerException 读取的命令数据错误
     */
    public static Command readCommand(CloudFile file) throws IOException, QuantizerException {
        // 读取Meta数据
        int metaLength = file.readInt24();
        // Stays null when the meta length is 0, and createCommand then receives null together with
        // metaLen 0.
        byte[] metaData = null;
        if (metaLength > 0) {
            // The length travels with the array, and only the first metaLength bytes are filled by
            // readFully.
            metaData = ByteArrayAllocator.get(metaLength);
            file.readFully(metaData, 0, metaLength);
        }

        // 读取命令数据
        int cmdLength = file.readInt24();
        // A command length of 0 marks the end of the command stream. The meta section read just
        // before it is released in this case.
        if (cmdLength == 0) {
            if (metaData != null) {
                ByteArrayAllocator.release(metaData);
            }
            throw new QuantizeFailure("cmds is end");
        }

        // cmdData is released here only if createCommand throws; otherwise the array is passed
        // into the command that createCommand builds.
        byte[] cmdData = ByteArrayAllocator.get(cmdLength);
        file.readFully(cmdData, 0, cmdLength);

        Command command = createCommandOrRelease(cmdData, cmdLength, metaData, metaLength);
        // This check runs only after construction, so a record shorter than two bytes is accepted
        // only when it produced a RawDataCommand. For example, a one-byte record gets type id 0,
        // so it passes here only if id 0 resolves to RAW_DATA.
        if (cmdLength < 2 && !(command instanceof RawDataCommand)) {
            throw new QuantizerException("command byteData len less than 2: " + cmdLength);
        }
        // 释放消息内存
        if (metaData != null) {
            // The meta array is returned once the command exists, so any meta bytes the command
            // needs later have to be taken during its construction.
            ByteArrayAllocator.release(metaData);
        }
        return command;
    }

    /**
     * 读取命令
     *
     * @param reader 数据读取器
     * @return 命令
     * @throws IOException        如果读取数据错误
     * @throws QuantizerException 读取的命令数据错误
     */
    public static Command readCommand(DataReader reader) throws IOException, QuantizerException {
        // 读取Meta数据
        int metaLength = reader.readMedium();
        // Uses the same record layout and pool handling as the CloudFile overload, with both
        // lengths read through readMedium.
        byte[] metaData = null;
        if (metaLength > 0) {
            metaData = ByteArrayAllocator.get(metaLength);
            reader.readFully(metaData, 0, metaLength);
        }

        // 读取命令数据
        int cmdLength = reader.readMedium();
        // A zero command length ends the stream here as well, and any meta array already read is
        // released first.
        if (cmdLength == 0) {
            if (metaData != null) {
                ByteArrayAllocator.release(metaData);
            }
            throw new QuantizeFailure("cmds is end");
        }

        byte[] cmdData = ByteArrayAllocator.get(cmdLength);
        reader.readFully(cmdData, 0, cmdLength);

        // If construction throws, both arrays are released by createCommandOrRelease before the
        // exception reaches the caller.
        Command command = createCommandOrRelease(cmdData, cmdLength, metaData, metaLength);
        if (cmdLength < 2 && !(command instanceof RawDataCommand)) {
            throw new QuantizerException("command byteData len less than 2: " + cmdLength);
        }

        // 释放消息内存
        if (metaData != null) {
            ByteArrayAllocator.release(metaData);
        }
        return command;
    }

    /** createCommand, returning data and metaData to the allocator when it throws. */
    private static Command createCommandOrRelease(byte[] data, int dataLen, byte[] metaData, int metaLen) throws IOException {
        try {
            return createCommand(data, dataLen, metaData, metaLen);
        } catch (IOException | RuntimeException e) {
            // Both arrays go back to the pool before rethrowing because no command took ownership
            // of them, so the caller must not release them a second time.
            ByteArrayAllocator.release(data);
            if (metaData != null) {
                ByteArrayAllocator.release(metaData);
            }
            throw e;
        }
    }

    /**
     * Returns a non-null command or throws, because every case assigns a command and any id
     * without a case throws. The data array is handed to the constructor as it is, and dataLen
     * rather than data.length gives its valid length.
     */
    public static Command createCommand(byte[] data, int dataLen, byte[] metaData, int metaLen) throws IOException {
        Command command = null;
        // 前两个字节为命令类型
        int typeI = dataLen < 2 ? 0 : ((data[0] & 0xff) << 8) + ((data[1] & 0xff) << 0);
        // The type id is the first two bytes in big-endian order, so bytes 0x01 0x2C give 0x012C =
        // 300. Data shorter than two bytes has no type id and gives 0, UNSUPPORTED_CMD.
        CommandType type = CommandType.byId(typeI);
        // Several ids share a class: STATEMENT_CMD and NET_DELAY both build StatementCommand.
        // CURSOR_CMD builds CursorCommand2, while SSH_CURSOR_CMD builds CursorCommand.
        switch (type) {
            case SIZE_CMD:
                command = new SizeCommand(data, dataLen, metaData, metaLen);
                break;

            case CACHECURSOR_CMD:
                command = new CacheCursorCommand(data, dataLen, metaData, metaLen);
                break;

            case CLIPBOARD_CMD:
                command = new ClipboardCommand(data, dataLen, metaData, metaLen);
                break;

            case COPY_CMD:
                command = new CopyCommand(data, dataLen, metaData, metaLen);
                break;

            case CURSOR_CMD:
                command = new CursorCommand2(data, dataLen, metaData, metaLen);
                break;

            case ERROR_CMD:
                command = new DisconnectCommand(data, dataLen, metaData, metaLen);
                break;

            case MSG_CMD:
                command = new MessageCommand(data, dataLen, metaData, metaLen);
                break;

            case RASTER_CMD:
                command = new RasterCommand(data, dataLen, metaData, metaLen);
                break;

            case BITMAP_CACHE_COMMAND:
                command = new BitmapCacheCommand(data, dataLen, metaData, metaLen);
                break;

            case VNC_CMD:
                command = new VncCommand(data, dataLen, metaData, metaLen);
                break;

            case JPEG_CMD:
                command = new Frame(data, dataLen, metaData, metaLen);
                break;
            case RECT_CMD:
                command = new RectCommand(data, dataLen, metaData, metaLen);
                break;
            case MENU_CACHE_CMD:
                command = new MenuCacheCommand(data, dataLen, metaData, metaLen);
                break;
            case BATCH_END:
                command = new BatchEnd(data, dataLen, metaData, metaLen);
                break;
            case DISK_DEVICE_COMMAND: {
                command = new DiskDeviceCommand(data, dataLen, metaData, metaLen);
                break;
            }
            case TILE_CMD: {
                command = new TileCommand(data, dataLen, metaData, metaLen);
                break;
            }
            case CLIENT_STATUS_CMD:
                command = new ClientStatusCommand(data, dataLen, metaData, metaLen);
                break;
            case STATE_CMD: {
                command = new StateCommand(data, dataLen, metaData, metaLen);
                break;
            }
            case USERS_CMD: {
                command = new UsersCommand(data, dataLen, metaData, metaLen);
                break;
            }
            case CHANGE_CLIENT_CMD: {
                command = new ChangeClientCommand(data, dataLen, metaData, metaLen);
                break;
            }
            case HOLD_INFO_CMD: {
                command = new HoldInfoCommand(data, dataLen, metaData, metaLen);
                break;
            }
            case STATEMENT_CMD: {
                command = new StatementCommand(data, dataLen, metaData, metaLen);
                break;
            }
            case CHECK_POINT: {
                command = new CheckPointCommand(data, dataLen, metaData, metaLen);
                break;
            }
            case PACKET_INFO: {
                command = new PacketInfoCommand(data, dataLen, metaData, metaLen);
                break;
            }
            case SSH_STRING_CMD: {
                command = new StringCommand(data, dataLen, metaData, metaLen);
                break;
            }
            case SSH_FULL_BUFFER: {
                command = new FullBufferCommand(data, dataLen, metaData, metaLen);
                break;
            }
            case SSH_CURSOR_CMD: {
                command = new CursorCommand(data, dataLen, metaData, metaLen);
                break;
            }
            case SSH_CLEAR: {
                command = new SshClearCommand(data, dataLen, metaData, metaLen);
                break;
            }
            case SSH_SCROLL: {
                command = new ScrollCommand(data, dataLen, metaData, metaLen);
                break;
            }
            case SSH_COMBINE: {
                // This case and the cases after DISK use constructors that take only data and
                // dataLen, so metaData is not passed to them.
                command = new CombineCommand(data, dataLen);
                break;
            }
            case NET_DELAY: {
                command = new StatementCommand(data, dataLen, metaData, metaLen);
                break;
            }
            case DISK: {
                command = new CmdInstruction(data, dataLen, metaData, metaLen);
                break;
            }
            case RECORD_INFO: {
                command = new RecordInfoCommand(data, dataLen);
                break;
            }
            case PLAY_INFO: {
                command = new PlayInfoCommand(data, dataLen);
                break;
            }
            case KEYFRAME_INFO: {
                command = new KeyframeInfoCommand(data, dataLen);
                break;
            }
            case KEYFRAME_THUMBNAIL: {
                command = new KeyframeThumbnailCommand(data, dataLen);
                break;
            }
            case FRAME_MARKER: {
                command = new FrameMarkerCommand(data, dataLen);
                break;
            }
            case FILE_TRANS_RESULT: {
                command = new CommandReply(data, dataLen);
                break;
            }

            case SERVER_INFO: {
                command = new ServerInfoCommand(data, dataLen);
                break;
            }
            case SysControl:{
                command = new SysControlCommand(data, dataLen);
                break;
            }

            case RAW_DATA: {
                command = new RawDataCommand(data, dataLen);
                break;
            }

            // 不支持的
            default:
                // Reached for any id without a case, including the 0 that short data produces. The
                // RuntimeException it throws is caught by createCommandOrRelease, which frees both
                // arrays.
                LOG.error("!!! unsupported cmd: {}", typeI);
                throw new RuntimeException("parse command failed, type: " + typeI);
        }
        return command;
    }

    /**
     * 拷贝命令
     *
     * @param command 源命令
     * @return 拷贝出来的命令
     */
    public static Command cloneCommand(Command command) throws IOException {
        byte[] dataBuffer = command.getDataBuffer();
        int dataLen = command.getDataLen();
        // Copies the first dataLen bytes through the allocator, so the clone is built from its own
        // array rather than from the source's data array.
        byte[] data = ByteArrayAllocator.copyOf(dataBuffer, dataLen);
        byte[] metaData = null;
        int metaLen = 0;
        ExpandableByteBuffer metaDataBuffer = command.getMetaDataBuffer();
        if (metaDataBuffer != null) {
            // The meta bytes are not copied; the buffer's backing array is passed as it is, with
            // size() rather than the array length giving the valid count.
            metaData = metaDataBuffer.getBuffer();
            metaLen = metaDataBuffer.size();
        }
        Command command1 = createCommand(data, dataLen, metaData, metaLen);
        // Index and create time come from the source command rather than from its bytes, so they
        // are set after construction.
        command1.setIndex(command.getIndex());
        command1.setCreateTime(command.getCreateTime());
        if (metaDataBuffer != null) {
            // Released only after createCommand has consumed the meta bytes; releasing it earlier
            // would hand the constructor a buffer that had already been given back.
            metaDataBuffer.release();
        }
        return command1;
    }
}
