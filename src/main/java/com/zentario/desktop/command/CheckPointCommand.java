/*
 * Marks named points in a command stream: start and end, round start and end, time sync, and
 * numbered checkpoints. Each record holds an action, id, name, command index, creation time, send
 * time and a running total of bytes sent. Factory methods set the fields each action uses,
 * encoding writes all of them, and decoding reads them back in the same order. Send time and the
 * sent-byte total can change after encoding; setting either drops the cached bytes so the next
 * encode reflects the new value.
 */
package com.zentario.desktop.command;

import com.zentario.desktop.api.cmd.Command;
import com.zentario.desktop.api.constant.CommandType;
import com.zentario.desktop.io.DataWriter;
import com.zentario.desktop.util.StringUtils2;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * 检查点
 */
public class CheckPointCommand extends Command {
    private CheckPointAction action;
    private int id;
    private String name;
    /**
     * 命令在流程中的序列号
     */
    private long cmdIndex;
    /**
     * 发送时间
     */
    private long sendTime;
    private long accumSentDataLen;

    /**
     * Actions travel by constant name, so renaming a constant changes the wire form.
     */
    public enum CheckPointAction {
        NONE,
        CHECK_POINT_START,
        CHECK_POINT,
        START,
        END,
        ROUND_START,
        TIME_SYNC,//时间同步
        ROUND_END;

        /**
         * Matches names one by one; a name with no match returns NONE instead of throwing as
         * valueOf would.
         */
        public static CheckPointAction byName(String name) {
            for (CheckPointAction a : CheckPointAction.values()) {
                if (StringUtils2.equals(a.name(), name)) {
                    return a;
                }
            }
            return NONE;
        }
    }

    /**
     * The other fields keep their zero values until a factory method or decoding fills them.
     */
    public CheckPointCommand(CheckPointAction action) {
        super(0);
        this.action = action;
    }

    public CheckPointCommand(byte[] buf, int off, byte[] metaBuf, int metaOff) throws IOException {
        super(buf, off);
        restoreMetaData(metaBuf, metaOff);
    }

    @Override
    public CommandType getType() {
        return CommandType.CHECK_POINT;
    }

    @Override
    protected synchronized void encodeByteData() throws IOException {
        if (encoded)
            return;

        DataWriter dataWriter = new DataWriter(byteDataOut);

        dataWriter.writeShort(getType().getId());
        dataWriter.writeByte(version);
        // action must be non-null here, since its name is what gets written.
        dataWriter.writeUTF(action.name());
        dataWriter.writeInt(id);
        // A null name goes out as an empty string, so after decoding it reads back as "" rather
        // than null.
        dataWriter.writeUTF(name != null ? name : "");
        dataWriter.writeLong(cmdIndex);
        // The creation time sits between cmdIndex and sendTime, and restoreMetaData restores it
        // through setCreateTime.
        dataWriter.writeLong(getCreateTime());
        dataWriter.writeLong(sendTime);
        dataWriter.writeLong(accumSentDataLen);

        encoded = true;
    }

    @Override
    public void restoreMetaData(byte[] buf, int off) throws IOException {
        DataInputStream dataInput = getByteDataInputStream();

        dataInput.readShort();
        version = dataInput.readByte();
        action = CheckPointAction.byName(dataInput.readUTF());
        id = dataInput.readInt();
        name = dataInput.readUTF();
        cmdIndex = dataInput.readLong();
        setCreateTime(dataInput.readLong());
        sendTime = dataInput.readLong();
        accumSentDataLen = dataInput.readLong();
    }

    public void setSendTime(long sendTime) {
        this.sendTime = sendTime;
        // Clearing encoded and the output buffer makes the next encodeByteData rewrite the whole
        // record with the new time.
        encoded = false;
        byteDataOut.clear();
    }

    public void setAccumSentDataLen(long accumSentDataLen) {
        // Same reset as setSendTime, so the new total is written on the next encode.
        this.accumSentDataLen = accumSentDataLen;
        encoded = false;
        byteDataOut.clear();
    }

    /**
     * True for the four actions that open a span: ROUND_START, TIME_SYNC, START and
     * CHECK_POINT_START. END, ROUND_END, CHECK_POINT and NONE give false.
     */
    public boolean isStartAction() {
        switch (action) {
            case ROUND_START:
            case TIME_SYNC:
            case START:
            case CHECK_POINT_START:
                return true;
            default:
                return false;
        }
    }

    public boolean isCheckPointStart() {
        switch (action) {
            case CHECK_POINT_START:
                return true;
            default:
                return false;
        }
    }

    public boolean isCheckPoint() {
        return action == CheckPointAction.CHECK_POINT;
    }

    public String getName() {
        return name;
    }

    public CheckPointAction getAction() {
        return action;
    }

    /**
     * Holds the round number for round actions and the caller's id for the others; START and END
     * leave it 0.
     */
    public int getId2() {
        return id;
    }

    public long getCmdIndex() {
        return cmdIndex;
    }

    public long getSendTime() {
        return sendTime;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("CheckPointCommand{");
        sb.append("action=").append(action);
        sb.append(", id=").append(id);
        sb.append(", name='").append(name).append('\'');
        sb.append(", cmdIndex=").append(cmdIndex);
        sb.append(", sendTime=").append(sendTime);
        sb.append(", accumSentDataLen=").append(accumSentDataLen);
        sb.append('}');
        return sb.toString();
    }

    /**
     * Only the name is set; id and cmdIndex stay 0.
     */
    public static CheckPointCommand newStart(String name) {
        CheckPointCommand c = new CheckPointCommand(CheckPointAction.START);
        c.name = name;
        return c;
    }

    public static CheckPointCommand newEnd(String name) {
        CheckPointCommand c = new CheckPointCommand(CheckPointAction.END);
        c.name = name;
        return c;
    }

    public static CheckPointCommand newCheckPoint(int id, String name, long cmdIndex) {
        CheckPointCommand c = new CheckPointCommand(CheckPointAction.CHECK_POINT);
        c.id = id;
        c.name = name;
        c.cmdIndex = cmdIndex;
        return c;
    }
    public static CheckPointCommand newCheckPointStart(int id) {
        CheckPointCommand c = new CheckPointCommand(CheckPointAction.CHECK_POINT_START);
        c.id = id;
        c.name = "CHECK_POINT_START";
        return c;
    }

    public static CheckPointCommand newTimeSync(int id) {
        CheckPointCommand c = new CheckPointCommand(CheckPointAction.TIME_SYNC);
        c.id = id;
        c.name = "时间同步";
        return c;
    }

    /**
     * Round 3 gives id 3 and name "Round3". newRoundEnd uses the same pair, so only the action
     * tells start from end.
     */
    public static CheckPointCommand newRoundStart(int round) {
        CheckPointCommand c = new CheckPointCommand(CheckPointAction.ROUND_START);
        c.id = round;
        c.name = "Round" + round;
        return c;
    }

    public static CheckPointCommand newRoundEnd(int round) {
        CheckPointCommand c = new CheckPointCommand(CheckPointAction.ROUND_END);
        c.id = round;
        c.name = "Round" + round;
        return c;
    }
}
