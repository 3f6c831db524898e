package com.zentario.desktop.remote.session.rdp.codec.stack.message.pdu.conference;

import com.zentario.desktop.client.remote.rdp.codec.protocol.pdu.connection.GenericPdu;
import com.zentario.desktop.remote.protocol.rdp.codec.message.share.record.stats.primary.StatsRecord;
import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

public class ClientChannelListPdu extends GenericPdu {

    int options = 0;
    LinkedList<StatsRecord> channels = null;

    public ClientChannelListPdu(RdpSession context) {

        super(context);
    }

    @Override
    public void writeDetail(PacketBuffer writer) throws IOException {

        writer.write(intToBytesQuad(getOptions(), true));

        List<StatsRecord> list = getChannels();

        // The count comes from the same list that is encoded below, so it always matches the
        // number of records written.
        writer.write(intToBytesQuad(list.size(), true));

        for(StatsRecord i : list)
            i.encode(writer);

    }

    @Override
    public int getPduType() {
        return 49157;
    }

    public int getOptions() {
        return options;
    }

    public void setOptions(int options) {
        this.options = options;
    }

    public void addChannel(StatsRecord channel) {

        List<StatsRecord> list = getChannels();
        // Duplicates are judged by StatsRecord.equals, and a repeated channel is silently ignored.
        if(!list.contains(channel))
            list.add(channel);

    }

    /**
     * The list is created on first use, so this never returns null. The live list is returned, so
     * adding to it directly bypasses the duplicate check.
     */
    public LinkedList<StatsRecord> getChannels() {

        if(channels == null)
            channels = new LinkedList<>();

        return channels;
    }
}
