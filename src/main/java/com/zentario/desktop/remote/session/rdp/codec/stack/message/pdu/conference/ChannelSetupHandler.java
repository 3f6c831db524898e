package com.zentario.desktop.remote.session.rdp.codec.stack.message.pdu.conference;

import com.zentario.desktop.remote.rdp.client.codec.channel.BaseHandler;
import com.zentario.desktop.clipboard.redirect.ClipboardRedirectChannel;
import com.zentario.desktop.clipboard.redirect.NamedHandler;
import com.zentario.desktop.clipboard.redirect.RailChannel;
import com.zentario.desktop.clipboard.redirect.RdpdrChannel;
import com.zentario.desktop.clipboard.redirect.RdpsndChannel;
import com.zentario.desktop.client.remote.rdp.codec.protocol.pdu.connection.GenericPdu;
import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.counter.api.Counter;
import com.zentario.desktop.rdp.channel.io.IoChannel;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * decode builds the session's channel handlers from the request. writeDetail sends the sync list
 * in the order decode filled it.
 */
public class ChannelSetupHandler extends GenericPdu {

    private static final Logger log = LoggerFactory.getLogger(ChannelSetupHandler.class);

    public ChannelSetupHandler(RdpSession context) {
        super(context);
    }

    @Override
    public void writeDetail(PacketBuffer writer) throws IOException {

        List<BaseHandler> keys = getContext().getChannelList();
        writer.write(intToBytesQuad(keys.size(), true));

        for(BaseHandler i : keys)
            i.encode(writer);

    }

    @Override
    public void decode(byte[] buffer, Counter cursor) throws IOException {

        super.decode(buffer, cursor);

        // the I/O channel takes the first id, requested channels follow
        int                             chanSeq         = 1003;
        HashMap<Integer, BaseHandler>   channels        = getContext().getChannels();
        List<BaseHandler>               syncChannels    = getContext().getChannelList();

        // The I/O channel goes into the id map only. It is not in the sync list, so writeDetail
        // neither counts nor encodes it.
        BaseHandler ioChan = new IoChannel(getContext());
        ioChan.setSequence(chanSeq++);
        channels.put(ioChan.getSequence(), ioChan);

        int channelCount = readLongLow(buffer, cursor, true);
        // each channel definition takes 8 bytes of name and 4 bytes of options
        int available = (buffer.length - cursor.get()) / 12;
        // Integer division caps the count. With 40 bytes left, available is 3, so a count of 4 is
        // rejected before any name is read.
        if(channelCount < 0 || channelCount > available)
            throw new IOException("invalid channel count " + channelCount);
        StringBuffer chbuf = new StringBuffer("client request " + channelCount + " channels [");

        for(int i=0; i<channelCount; i++) {
            // Each name is 8 ASCII bytes, and trim removes the NUL padding.
            String chanName = new String(readBytes(buffer, cursor, 8), StandardCharsets.US_ASCII).trim();
            int options = readLongLow(buffer, cursor, true);

            chbuf.append(chanName).
                    append(":0x").
                    append(Integer.toHexString(options)).
                    append(",");

            // Requested channels take ids from 1004 onward in request order. Each one goes into
            // both the sync list and the id map.
            BaseHandler ch = createChannel(chanName);
            ch.setSequence(chanSeq++);

            syncChannels.add(ch);
            channels.put(ch.getSequence(), ch);

        }

        chbuf.append("]");
        log.info(chbuf.toString());
    }

    @Override
    public int getPduType() {
        return 49155;
    }

    private BaseHandler createChannel(String name) {

        // Matching ignores case. Any other name gets a NamedHandler that keeps the name as
        // received.
        switch(name.toLowerCase()) {

            case "cliprdr": return new ClipboardRedirectChannel(getContext(), 15);
            case "rdpsnd": return new RdpsndChannel(getContext());
            case "rail": return new RailChannel(getContext());
            case "rdpdr": return new RdpdrChannel(getContext());
            default: return new NamedHandler(getContext(), name);

        }
    }
}
