package com.zentario.desktop.client.remote.rdp.codec.protocol.pdu.connection;

import com.zentario.desktop.remote.protocol.rdp.codec.message.share.record.typed.DualBlobRecord;
import com.zentario.desktop.remote.protocol.rdp.codec.message.share.record.typed.SingleIntRecord;
import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.codec.TransformedElement;
import com.zentario.desktop.counter.api.Counter;
import com.zentario.desktop.protocol.params.Type224Message;

import java.nio.charset.StandardCharsets;
import java.util.StringTokenizer;

/**
 * A connection cookie record carrying an optional textual cookie,
 * followed by a {@link SingleIntRecord} and, conditionally, a dual-blob record.
 */
public class ConnectionCookie extends TransformedElement {

    /** The optional textual cookie value (never {@code null}). */
    String text = "";

    /** Lazily-initialized header. */
    Type224Message header = null;

    /** Lazily-initialized flags-and-values record. */
    SingleIntRecord singleInt = null;

    /** Lazily-initialized dual-blob record. */
    DualBlobRecord dualBlob = null;

    /**
     * Creates a new ConnectionCookie.
     *
     * @param inSession the active session
     */
    public ConnectionCookie(final RdpSession inSession) {
        super(inSession);
    }

    /**
     * Writes a header and the serialized body.
     *
     * @param inBuf the output buffer
     * @throws Exception on any encoding failure
     */
    @Override
    public void encode(final PacketBuffer inBuf) throws Exception {
        // The body is built first because the header's length indicator depends on its size.
        byte[] payload = buildBody();
        Type224Message hdr = getHeader();
        // The indicator is the body length plus 6. For example, a 20-byte body gives 26.
        hdr.setLengthIndicator(payload.length + 6);
        hdr.encode(inBuf);
        inBuf.write(payload);
    }

    /**
     * Reads the header, text cookie, the SingleIntRecord and, conditionally,
     * the DualBlobRecord.
     *
     * @param bytes the data
     * @param counter the read offset
     * @throws Exception on any decoding failure
     */
    @Override
    public void decode(final byte[] bytes, final Counter counter)
            throws Exception {
        super.decode(bytes, counter);
        getHeader().decode(bytes, counter);
        int limit = 0;
        boolean found = false;
        // Look for the CRLF that ends the cookie line.
        for (int pos = counter.get(); pos < bytes.length; pos++) {
            // A CR counts only if an LF follows and pos is below length minus 9. A CR in the last
            // nine bytes is therefore ignored, and pos + 1 always stays in range.
            if ((char) bytes[pos] == '\r'
                    && pos < bytes.length - 9
                    && (char) bytes[pos + 1] == '\n') {
                // limit is the number of bytes before the CR. A CR at the current position gives
                // 0, so no text is read, but the CRLF is still skipped.
                limit = pos - counter.get();
                found = true;
                break;
            }
        }
        // Without a cookie line, text keeps its previous value, which starts as "".
        if (limit > 0) {
            byte[] cookieBytes = readBytes(bytes, counter, limit);
            this.text = new String(cookieBytes, StandardCharsets.US_ASCII);
        }
        if (found) {
            // Skips the CR and LF so the counter points at the SingleIntRecord.
            counter.getAndAdd(2);
        }
        SingleIntRecord intRecord = getSingleInt();
        intRecord.decode(bytes, counter);
        // The record is registered with the session after every decode, and buildBody registers it
        // too.
        getSession().addObject((Object) intRecord);
        // The dual-blob record follows only when the flags equal 8. buildBody uses the same test,
        // so both sides agree on whether it is present.
        if (sameValue(intRecord.getFlags(), 8)) {
            getDualBlob().decode(bytes, counter);
            getSession().addObject((Object) getDualBlob());
        }
    }

    /**
     * Builds the body as byte array: optional cookie + SingleIntRecord + optional DualBlob.
     *
     * @return the serialized body
     * @throws Exception on any encoding failure
     */
    public byte[] buildBody() throws Exception {
        byte[] result = EMPTY;
        PacketBuffer buf = newOutputBuffer();
        String cookie = getText();
        if (!isValidString(cookie)) {
            // The cookie line ends with CRLF, which decode uses to find where the text stops.
            buf.write((cookie + "\r\n").getBytes(StandardCharsets.UTF_8));
        }
        SingleIntRecord record = getSingleInt();
        record.encode(buf);
        getSession().addObject((Object) record);
        if (sameValue(record.getFlags(), 8)) {
            buf.write(getDualBlob().toBytes());
            getSession().addObject((Object) getDualBlob());
        }
        result = buf.toByteArray();
        // The bytes are copied out before the buffer is closed.
        buf.close();
        return result;
    }

    /**
     * Converts an IP address and port into the MSTS cookie format.
     *
     * @param address the IPv4 address
     * @param port the port number
     * @return the MSTS cookie string
     */
    public String toMstsAddress(final String address, final int port) {
        // Octets are prepended, so a.b.c.d becomes hex dd cc bb aa. Octets 1, 2, 3, 4 give
        // 0x04030201 = 67305985.
        String addr = "";
        String output = "";
        int segments = 0;
        StringTokenizer tokenizer =
                new StringTokenizer(address.trim(), ".");
        while (tokenizer.hasMoreTokens()) {
            String token = tokenizer.nextToken().trim();
            // A non-numeric token makes Integer.parseInt throw NumberFormatException.
            int value = Integer.parseInt(token);
            addr = String.format("%02X", value) + addr;
            segments++;
        }
        // The result stays "" unless there are exactly four segments and the port is positive.
        // setMstsCookie then yields "Cookie: msts=" with nothing after it.
        if (segments == 4 && port > 0) {
            String portHex = String.format("%04X", port);
            // The two port bytes swap places. For example, 3389 = 0x0D3D becomes "3D0D" = 15629,
            // giving "67305985.15629.0000" with the octets above.
            String portSwapped = portHex.substring(2) + portHex.substring(0, 2);
            long val1 = Long.parseLong(addr, 16);
            long val2 = Long.parseLong(portSwapped, 16);
            output = val1 + "." + val2 + ".0000";
        }
        return output;
    }

    /**
     * Returns the textual cookie value.
     *
     * @return the cookie text (may be empty)
     */
    public String getText() {
        return this.text;
    }

    /**
     * Sets the textual cookie value.
     *
     * @param inText the cookie text
     */
    public void setText(final String inText) {
        this.text = inText;
    }

    /**
     * Sets a user cookie with the given username.
     *
     * @param inUser the username
     */
    public void setUserCookie(final String inUser) {
        // setText replaces any earlier cookie, so a user cookie and an msts cookie never coexist.
        String cookie = "Cookie: mstshash=" + inUser;
        setText(cookie);
    }

    /**
     * Sets an msts cookie from the given IP address and port.
     *
     * @param serverIp the server IP address
     * @param serverPort the server port
     */
    public void setMstsCookie(final String serverIp, final int serverPort) {
        String cookie = "Cookie: msts=" + toMstsAddress(serverIp, serverPort);
        setText(cookie);
    }

    /**
     * Returns the (lazily-initialized) header.
     *
     * @return the header
     */
    public Type224Message getHeader() {
        if (this.header == null) {
            this.header = new Type224Message(getSession());
        }
        return this.header;
    }

    /**
     * Returns the (lazily-initialized) integer record.
     *
     * @return the int record
     */
    public SingleIntRecord getSingleInt() {
        if (this.singleInt == null) {
            this.singleInt = new SingleIntRecord(getSession());
        }
        return this.singleInt;
    }

    /**
     * Returns the (lazily-initialized) blob record.
     *
     * @return the blob record
     */
    public DualBlobRecord getDualBlob() {
        if (this.dualBlob == null) {
            this.dualBlob = new DualBlobRecord(getSession());
        }
        return this.dualBlob;
    }
}
