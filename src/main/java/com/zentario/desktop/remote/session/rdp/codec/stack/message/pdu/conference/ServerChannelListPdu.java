package com.zentario.desktop.remote.session.rdp.codec.stack.message.pdu.conference;

import com.zentario.desktop.client.remote.rdp.codec.protocol.pdu.connection.GenericPdu;
import com.zentario.desktop.remote.protocol.rdp.codec.message.share.record.stats.secondary.StatsRecordAlt;
import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

/**
 * The body is flags, then channelId, then a count followed by that many records.
 */
public class ServerChannelListPdu extends GenericPdu {

    int flags = 0;
    int channelId = 0;

    LinkedList<StatsRecordAlt> channels = null;

    public ServerChannelListPdu(RdpSession context) {
        super(context);
    }

    @Override
    public void writeDetail(PacketBuffer writer) throws IOException {

        writer.write(intToBytesQuad(getFlags(), true));
        writer.write(intToBytesQuad(getChannelId(), true));

        List<StatsRecordAlt> list = getChannels();

        // The count is taken from the list that is then encoded, so the two always agree. An empty
        // list writes a zero count and no records.
        writer.write(intToBytesQuad(list.size(), true));
        for(StatsRecordAlt i : list)
            i.encode(writer);

    }

    @Override
    public int getPduType() {
        return 49160;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public void setChannelId(int channelId) {
        this.channelId = channelId;
    }

    public int getFlags() {
        return flags;
    }

    public int getChannelId() {
        return channelId;
    }

    public void addChannel(StatsRecordAlt channel) {

        List<StatsRecordAlt> list = getChannels();
        // Adds a channel only if no equal one is already present.
        if(!list.contains(channel))
            list.add(channel);

    }

    /**
     * Never returns null. The list is created on the first call and returned live.
     */
    public LinkedList<StatsRecordAlt> getChannels() {

        if(channels == null)
            channels = new LinkedList<>();

        return channels;
    }
}
