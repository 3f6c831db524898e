/*
 * Relays this channel between the session's transport and the peer without parsing its messages.
 * Data given to handleData is wrapped whole, after its flags record, into a RailChannelCommand and
 * sent to the transport. Chunks given to onChunk are re-wrapped into ContainerRecord messages. The
 * exception is a chunk whose first field is 1, which has its body replaced by a RailExecBody built
 * from the session's working-dir string. The buffered-processing and send hooks are empty.
 */
package com.zentario.desktop.clipboard.redirect;

import com.zentario.desktop.command.RailChannelCommand;
import com.zentario.desktop.codec.OutboundPacket;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.remote.rdp.client.codec.channel.BufferedHandler;
import com.zentario.desktop.rail.body.RailExecBody;
import com.zentario.desktop.a.b.f.c.c.f.h.a.b.option.OptionBase;
import com.zentario.desktop.core.remote.rdp.codec.packet.data.container.body.ContainerRecord;
import com.zentario.desktop.core.remote.rdp.codec.packet.data.container.body.FlagsRecord;
import com.zentario.desktop.counter.api.Counter;

public class RailChannel extends BufferedHandler {

    public RailChannel(RdpSession session) {
        super(session);
    }

    @Override
    public String defaultName() {
        return "rail";
    }

    @Override
    public void handleData(byte[] data, Counter cursor, int length, OptionBase options) {
        FlagsRecord sessionId = new FlagsRecord(getSession());
        sessionId.decode(data, cursor);

        RailChannelCommand command = new RailChannelCommand();
        // Everything after the flags record counts as payload. The cursor is then moved to length
        // so the caller sees the data as consumed.
        int packetLen = length - cursor.get();
        command.writeInt(sessionId.getKind());
        command.writeInt(sessionId.getValue());
        command.writeInt(packetLen);
        command.write(data, cursor.get(), packetLen);
        cursor.getAndAdd(packetLen);
        getSession().getTransport().send(command);
    }

    @Override
    public void onChunk(int kind, int flag, byte[] chunk) throws Exception {
        Counter counter = getCursor();
        // The counter is shared by the reads below, so each one continues where the previous one
        // stopped.
        int orderType = readInt(chunk, counter, true);
        // order type 为 1 时用 session 中的程序路径和参数重新组包
        if (orderType == 1) {
            int exeOrFileLength = readInt(chunk, counter, true);
            int execFlags = readInt(chunk, counter, true);
            int workingDirLength = readInt(chunk, counter, true);
            int exeOrFileLength2 = readIntValue(chunk, counter, true);

            RailExecBody body = new RailExecBody(getSession());
            // Trimming keeps a trailing space from producing an empty arguments string, so
            // "C:\app\run.exe " yields that path and null arguments.
            String workingDir = getSession().getWorkingDir().trim();

            String exePath = workingDir;
            String arguments = null;

            // Splits at the first space after the path, e.g. "C:\app\run.exe -v -w" gives path
            // "C:\app\run.exe" and arguments "-v -w". A path holding a space is given in double
            // quotes, e.g. "C:\Program Files\run.exe" -v, and is sent without them. With no space
            // the whole string is the path and arguments stay null.
            int index = workingDir.indexOf(' ', workingDir.startsWith("\"") ? workingDir.indexOf('"', 1) : 0);
            if (index != -1) {
                exePath = workingDir.substring(0, index);
                arguments = workingDir.substring(index + 1);
            }

            body.setFlags(execFlags);
            body.setExePath(exePath.replace("\"", ""));
            // The session string supplies the path and arguments only, so no working directory is
            // sent.
            body.setWorkingDir(null);
            body.setArguments(arguments);

            chunk = body.toBytes();
            // kind follows the rewritten body's size, because the original length no longer
            // matches. Other order types keep the kind and bytes they arrived with.
            kind = chunk.length;
        }

        ContainerRecord record = new ContainerRecord(getSession());
        FlagsRecord flagRecord = record.getMetadata();
        flagRecord.setKind(kind);
        record.setHeader(chunk);
        flagRecord.setValue(flag);
        writeData(record.toBytes(), createMessage());
    }

    @Override
    public void processBuffered(byte[] data, Counter cursor, int length) {
    }

    @Override
    public void send(OutboundPacket data, OptionBase option, OutboundPacket response) {
    }
}
