/*
 * Encodes and decodes desktop request messages, each a single type byte followed by a body
 * specific to that type. Every write method calls reset2 on the given DataWriter, writes the type
 * and its fields, then flushes, so one call emits one whole message. readRequest reads the type
 * byte, passes the stream to the matching read method, and stores the decoded value as a named
 * attribute on a new RequestMessage. For each type, the writer and the reader must keep the same
 * field order and widths. Structured payloads travel as JSON in UTF strings, and environment
 * settings lose their proxy fields in both directions.
 */
package com.zentario.desktop.disk;

import com.zentario.desktop.util.JsonUtils;
import com.zentario.desktop.api.cache.ImageQuality;
import com.zentario.desktop.api.client.KeyEvent;
import com.zentario.desktop.api.client.NativeKeyboardEvent;
import com.zentario.desktop.api.client.PointerEvent;
import com.zentario.desktop.api.client.RDPKeyEvent;
import com.zentario.desktop.api.client.delegate.ClientConfigRequest;
import com.zentario.desktop.api.client.delegate.CommandPermitRequest;
import com.zentario.desktop.api.client.delegate.FileTransRequest;
import com.zentario.desktop.api.vo.TransEnvironment;
import com.zentario.desktop.io.DataWriter;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.beanutils.PropertyUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DesktopRequestCodec implements ProtocolCodec {

    private static final Logger logger = LoggerFactory.getLogger(DesktopRequestCodec.class);

    /**
     * isSupported accepts a value only when it equals one of these entries.
     */
    private static final int[] SUPPORTED_SIZES = {0x05, 0x06, 0x07, 0x08, 0x08};
    /**
     * Taken from the final array element, so it is 0x08 with the array as written.
     */
    public static final int LAST_SUPPORTED = SUPPORTED_SIZES[SUPPORTED_SIZES.length - 1];

    /**
     * Scans SUPPORTED_SIZES linearly, so 0x06 returns true while 0x04 or 0x09 returns false.
     */
    public static boolean isSupported(int value) {
        for (int i = 0; i < SUPPORTED_SIZES.length; i++) {
            if (SUPPORTED_SIZES[i] == value) {
                return true;
            }
        }
        return false;
    }

    /**
     * Serializes a property-by-property copy with proxy host, port, user name and password
     * cleared, so the caller's object keeps its proxy settings while the JSON carries none. If
     * copying throws anything, the error is logged and the given object is serialized unchanged.
     */
    private static String serializeEnvironment(TransEnvironment env) {
        try {
            TransEnvironment envClone = new TransEnvironment();
            PropertyUtils.copyProperties(envClone, env);
            envClone.setProxyHost(null);
            envClone.setProxyPort(0);
            envClone.setProxyUserName(null);
            envClone.setProxyPassword(null);
            return JsonUtils.toJsonValue(envClone);
        } catch (Throwable t) {
            logger.error("clone TransEnvironment failed: " + t.toString(), t);
            return JsonUtils.toJsonValue(env);
        }
    }

    /**
     * Clears the proxy fields after parsing, so proxy settings in incoming JSON are never applied
     * to the receiving side.
     */
    private static TransEnvironment parseEnvironment(String value) {
        TransEnvironment ret = JsonUtils.fromJsonOrNull(value, TransEnvironment.class);
        ret.setProxyHost(null);
        ret.setProxyPort(0);
        ret.setProxyUserName(null);
        ret.setProxyPassword(null);
        return ret;
    }

    private static String serializeQuality(ImageQuality quality) {
        return JsonUtils.toJsonValue(quality);
    }

    private static ImageQuality parseQuality(String value) {
        return JsonUtils.fromJsonOrNull(value, ImageQuality.class);
    }

    /**
     * 发送RDPKeyEvent
     */
    public static void writeRdpKeyEvent(DataWriter dataOut,
                                        RDPKeyEvent aKeyEvent, boolean bInitKeys) throws IOException {
        // After type 33 the body holds an int index, an int id, a short key code, a char, the alt,
        // ctrl and shift booleans, then a short key-byte count and that many bytes.
        // readRdpKeyEvent reads them in the same order.
        dataOut.reset2();
        dataOut.writeByte(33);
        dataOut.writeInt(aKeyEvent.getIndex());
        dataOut.writeInt(aKeyEvent.getId());
        dataOut.writeShort(aKeyEvent.getKeyCode());
        dataOut.writeChar(aKeyEvent.getKeyChar());
        dataOut.writeBoolean(aKeyEvent.isAltKey());
        dataOut.writeBoolean(aKeyEvent.isCtrlKey());
        dataOut.writeBoolean(aKeyEvent.isShiftKey());
        // Key bytes are sent only when bInitKeys is set and the event has at least one; otherwise
        // the count is 0. For example, three keys give a count of 3 and three bytes, making the
        // message 1+4+4+2+2+3+2+3 = 21 bytes.
        if (bInitKeys) {
            byte[] keys = aKeyEvent.getKeys();
            if (keys != null && keys.length > 0) {
                dataOut.writeShort(keys.length);
                dataOut.write(keys);
            } else {
                dataOut.writeShort(0);
            }
        } else {
            dataOut.writeShort(0);
        }

        dataOut.flush();
    }

    public static void writeNativeKeyEvent(DataWriter dataOut,
                                           NativeKeyboardEvent aKeyboardEvent) throws IOException {
        dataOut.reset2();
        // The type 32 body is three ints (index, flags, scan code), read back in that order by
        // readNativeKeyEvent.
        dataOut.writeByte(32);
        dataOut.writeInt(aKeyboardEvent.getIndex());
        dataOut.writeInt(aKeyboardEvent.getFlags());
        dataOut.writeInt(aKeyboardEvent.getScanCode());
        dataOut.flush();
    }

    public static void writeKeyEvent(DataWriter dataOut, KeyEvent vncKeyEvent)
            throws IOException {
        dataOut.reset2();
        dataOut.writeByte(34);
        dataOut.writeInt(vncKeyEvent.getIndex());
        // The reader takes the key symbol as an unsigned short, so symbols from 0 to 65535
        // round-trip.
        dataOut.writeShort(vncKeyEvent.getKeySym());
        dataOut.writeBoolean(vncKeyEvent.getPressed());
        dataOut.flush();
    }

    public static void writePointerEvent(DataWriter dataOut,
                                         PointerEvent pointEvent) throws IOException {
        dataOut.reset2();
        dataOut.writeByte(35);
        dataOut.writeInt(pointEvent.getIndex());
        dataOut.writeByte(pointEvent.getButton());
        dataOut.writeByte(pointEvent.getType());
        // readPointerEvent reads x and y back as signed shorts, so only coordinates from -32768 to
        // 32767 arrive unchanged.
        dataOut.writeShort(pointEvent.getX());
        dataOut.writeShort(pointEvent.getY());
        dataOut.flush();
    }

    public static void writeClipboard(DataWriter dataOut, String clipboard)
            throws IOException {
        dataOut.reset2();
        dataOut.writeByte(36);
        dataOut.writeUTF(clipboard);
        dataOut.flush();
    }

    public static void writeClipboardSecondary(DataWriter dataOut, String clipboard)
            throws IOException {
        dataOut.reset2();
        // Shares the UTF body of type 36, and the reader stores both under the same clipboard
        // attribute, so only the request type tells the two clipboards apart.
        dataOut.writeByte(42);
        dataOut.writeUTF(clipboard);
        dataOut.flush();
    }

    public static void writeFileData(DataWriter dataOut, int requestType, byte[] data, int offset, int length) throws IOException {
        dataOut.reset2();
        dataOut.writeByte(37);
        // The length counts the request type byte plus the data, so the reader's deviceData starts
        // with requestType. For example, 100 data bytes give a length of 101 and a 101-byte array
        // whose first byte is requestType.
        dataOut.writeInt(length + 1);
        dataOut.writeByte(requestType);
        dataOut.write(data, offset, length);
        dataOut.flush();
    }

    public static void writeFileTransRequest(DataWriter dataOut, FileTransRequest request) throws IOException {
        dataOut.reset2();
        // This method has no fixed type code: the request supplies its own type byte, and
        // readRequest routes it to readFileTransRequest only when it is 38 or 39.
        dataOut.writeByte(request.getRequestType());
        dataOut.writeUTF(JsonUtils.toJsonValue(request));
        dataOut.flush();
    }

    protected static void readFileTransRequest(DataInput input, RequestMessage request) throws IOException {
        String json = input.readUTF();
        FileTransRequest value = JsonUtils.fromJsonOrNull(json, FileTransRequest.class);
        // FileTransDispatcher.enqueue reads the request back from this attribute key.
        request.setAttribute("file_trans_request", value);
    }

    public static void writeClientConfigRequest(DataWriter dataOut, ClientConfigRequest request) throws IOException {
        dataOut.reset2();
        dataOut.writeByte(40);
        dataOut.writeUTF(JsonUtils.toJsonValue(request));
        dataOut.flush();
    }

    /**
     * Types 40 and 41 follow the same JSON-in-UTF pattern as file transfer requests, each stored
     * under its own attribute key.
     */
    protected static void readClientConfigRequest(DataInput input, RequestMessage request) throws IOException {
        String json = input.readUTF();
        ClientConfigRequest value = JsonUtils.fromJsonOrNull(json, ClientConfigRequest.class);
        request.setAttribute("client_config", value);
    }

    public static void writeCommandPermitRequest(DataWriter dataOut, CommandPermitRequest request) throws IOException {
        dataOut.reset2();
        dataOut.writeByte(41);
        dataOut.writeUTF(JsonUtils.toJsonValue(request));
        dataOut.flush();
    }

    protected static void readCommandPermitRequest(DataInput input, RequestMessage request) throws IOException {
        String json = input.readUTF();
        CommandPermitRequest value = JsonUtils.fromJsonOrNull(json, CommandPermitRequest.class);
        request.setAttribute("command_permit", value);
    }

    /**
     * Writes only the type byte; readRequest accepts this body-less form for types 16, 18, 19 and
     * 22, and other types would leave the reader expecting a body.
     */
    public static void writeRawCommand(DataWriter dataOut, byte type) throws IOException {
        dataOut.reset2();
        dataOut.writeByte(type);
        dataOut.flush();
    }

    public static void writeTransEnvironment(DataWriter dataOut,
                                             TransEnvironment env) throws IOException {
        dataOut.reset2();
        dataOut.writeByte(17);
        // Goes through serializeEnvironment, so the proxy fields are blank on the wire.
        dataOut.writeUTF(serializeEnvironment(env));
        dataOut.flush();
    }

    public static void writeFetchTime(DataWriter dataOut, int bufferSize)
            throws IOException {
        dataOut.reset2();
        dataOut.writeByte(20);
        dataOut.writeInt(bufferSize);
        // The stamp is the current millisecond within the minute, 0 to 59999, which the reader
        // takes as an unsigned short. For example, a clock at 1234567 ms gives 1234567 % 60000 =
        // 34567, which is above the signed-short range but is restored intact.
        dataOut.writeShort((int) (System.currentTimeMillis() % 60000));
        // Type 20 is read in the batch layout, so its batch fields follow as zeros.
        dataOut.writeInt(0);
        dataOut.writeInt(0);
        dataOut.writeShort(0);
        dataOut.writeShort(0);
        dataOut.flush();
    }

    /**
     * Uses the same type 20 layout as writeFetchTime, carrying real batch values: the command
     * index and data length as ints, then the network and render times as shorts, which
     * readFetchBatch reads back as signed.
     */
    public static void writeFetchBatch(DataWriter dataOut, int bufferSize, int cmdIndex, int cmdDataLen, int networkTime, int renderTime)
            throws IOException {
        dataOut.reset2();
        dataOut.writeByte(20);
        dataOut.writeInt(bufferSize);
        dataOut.writeShort((int) (System.currentTimeMillis() % 60000));
        dataOut.writeInt(cmdIndex);
        dataOut.writeInt(cmdDataLen);
        dataOut.writeShort(networkTime);
        dataOut.writeShort(renderTime);
        dataOut.flush();
    }

    public static void writeImageQuality(DataWriter dataOut,
                                         ImageQuality quality) throws IOException {
        dataOut.reset2();
        dataOut.writeByte(21);
        // Sent as JSON and decoded by parseQuality on the reading side.
        dataOut.writeUTF(serializeQuality(quality));
        dataOut.flush();
    }

    public static void writeSimpleCommand(DataWriter dataOut) throws IOException {
        dataOut.reset2();
        // Type 22 has no body; readRequest pairs it with readEmpty.
        dataOut.writeByte(22);
        dataOut.flush();
    }

    /**
     * Reads one message: the first byte selects the decoder, and the decoded value becomes an
     * attribute of the returned RequestMessage. An unknown type throws
     * UnsupportedOperationException, and a body cut short surfaces as the stream's EOFException or
     * IOException.
     */
    public static RequestMessage readRequest(InputStream in) throws IOException {
        DataInput input = null;
        // An existing DataInputStream is used as is, so no second wrapper is layered over it.
        if (in instanceof DataInputStream) {
            input = (DataInputStream) in;
        } else {
            input = new DataInputStream(in);
        }

        // The type byte is signed, so any byte from 0x80 up reads as negative and falls to
        // default.
        byte type = input.readByte();
        RequestMessage request = new RequestMessage();
        request.setRequestType(type);
        switch (type) {
            case 34:
                readKeyEvent(input, request);
                break;
            case 36:
                readClipboard(input, request);
                break;
            case 42:
                readClipboardSecondary(input, request);
                break;
            case 37:
                readFileData(input, request);
                break;
            case 21:
                readImageQuality(input, request);
                break;
            case 40:
                readClientConfigRequest(input, request);
                break;
            case 41:
                readCommandPermitRequest(input, request);
                break;
            case 17:
                readTransEnvironment(input, request);
                break;
            case 20:
                readFetchBatch(input, request);
                break;
            case 22:
                readEmpty(input, request);
                break;
            case 33:
                readRdpKeyEvent(input, request);
                break;
            case 32:
                readNativeKeyEvent(input, request);
                break;
            case 38:
            case 39:
                readFileTransRequest(input, request);
                break;
            case 35:
                readPointerEvent(input, request);
                break;
            // These types carry no body, so the request holds only its type.
            case 16:
            case 18:
            case 19:
                break;
            default:
                throw new UnsupportedOperationException("unsupported desktop request: " + type);
        }
        return request;
    }

    protected static void readTransEnvironment(DataInput input,
                                               RequestMessage request) throws IOException {
        String deString = input.readUTF();
        // Goes through parseEnvironment, so the stored environment never carries proxy settings.
        TransEnvironment value = parseEnvironment(deString);
        request.setAttribute("trans_environment", value);
    }

    protected static void readFetchTime(DataInput input, RequestMessage request)
            throws IOException {
        request.setAttribute("buffer_size", Integer.valueOf(input.readInt()));
        request.setAttribute("fetch_time",
                Integer.valueOf(input.readUnsignedShort()));
        request.setAttribute("fetch_accept_time", System.currentTimeMillis());
    }

    protected static void readFetchBatch(DataInput input, RequestMessage request)
            throws IOException {
        request.setAttribute("buffer_size", Integer.valueOf(input.readInt()));
        request.setAttribute("fetch_time",
                Integer.valueOf(input.readUnsignedShort()));
        // Local receive time in full milliseconds, kept beside the sender's stamp, which is taken
        // modulo one minute.
        request.setAttribute("fetch_accept_time", System.currentTimeMillis());
        int cmdIndex = input.readInt();
        int cmdDataLen = input.readInt();
        // Read as signed shorts to match writeShort; autoboxing makes the two time attributes
        // Short and the index and length attributes Integer.
        short networkTime = input.readShort();
        short renderTime = input.readShort();
        request.setAttribute("batch_cmd_index", cmdIndex);
        request.setAttribute("batch_data_len", cmdDataLen);
        request.setAttribute("batch_network_time", networkTime);
        request.setAttribute("batch_render_time", renderTime);
    }

    protected static void readRdpKeyEvent(DataInput input, RequestMessage request)
            throws IOException {
        int index = input.readInt();
        int id = input.readInt();
        int keyCode = input.readUnsignedShort();
        char keyChar = input.readChar();
        boolean altKey = input.readBoolean();
        boolean ctrlKey = input.readBoolean();
        boolean shiftKey = input.readBoolean();
        RDPKeyEvent keyEvent = new RDPKeyEvent(index, id, keyCode, keyChar,
                altKey, ctrlKey, shiftKey);
        // The key count is read unsigned; when it is 0, no array is allocated and setKeys is not
        // called.
        int keyLen = input.readUnsignedShort();
        if (keyLen > 0) {
            byte[] keys = new byte[keyLen];
            input.readFully(keys);
            keyEvent.setKeys(keys);
        }
        request.setAttribute("rdp_key_event", keyEvent);
    }

    protected static void readNativeKeyEvent(DataInput input,
                                             RequestMessage request) throws IOException {
        int index = input.readInt();
        int flags = input.readInt();
        int scanCode = input.readInt();
        NativeKeyboardEvent keyEvent = new NativeKeyboardEvent(index);
        keyEvent.setFlags(flags);
        keyEvent.setScanCode(scanCode);
        // Stored under rdp_scan_code_event, a different key from rdp_key_event, which type 33
        // uses.
        request.setAttribute("rdp_scan_code_event", keyEvent);
    }

    protected static void readKeyEvent(DataInput input, RequestMessage request)
            throws IOException {
        int index = input.readInt();
        int keySym = input.readUnsignedShort();
        boolean isPressed = input.readBoolean();
        KeyEvent vncKeyEvent = new KeyEvent(index, keySym, isPressed);
        request.setAttribute("vnc_key_event", vncKeyEvent);
    }

    protected static void readPointerEvent(DataInput input, RequestMessage request)
            throws IOException {
        int index = input.readInt();
        byte button = input.readByte();
        byte type = input.readByte();
        short x = input.readShort();
        short y = input.readShort();
        // The constructor takes x and y before button and type, which is a different order from
        // the wire.
        PointerEvent pointerEvent = new PointerEvent(index, x, y, button, type);
        request.setAttribute("pointer_evt", pointerEvent);
    }

    protected static void readClipboard(DataInput input, RequestMessage request)
            throws IOException {
        request.setAttribute("clipboard", input.readUTF());
    }

    protected static void readClipboardSecondary(DataInput input, RequestMessage request)
            throws IOException {
        // Uses the same clipboard key as type 36.
        request.setAttribute("clipboard", input.readUTF());
    }

    protected static void readFileData(DataInput input, RequestMessage request)
            throws IOException {
        // The count includes the leading request type byte written by writeFileData; readBytes
        // rejects a negative count.
        int count = input.readInt();
        byte[] deviceData = readBytes(input, count);
        request.setAttribute("deviceData", deviceData);
    }

    /**
     * Reads exactly count bytes in pieces of at most 8192, so the buffer grows with the bytes
     * actually received instead of being allocated at count up front. For example, 20000 bytes
     * arrive as 8192, 8192 and 3616. A count of 0 returns an empty array, and a stream that ends
     * early throws EOFException from readFully.
     */
    private static byte[] readBytes(DataInput input, int count) throws IOException {
        if (count < 0) {
            throw new IOException("invalid data length: " + count);
        }
        int chunkSize = Math.min(count, 8192);
        ByteArrayOutputStream out = new ByteArrayOutputStream(chunkSize);
        byte[] chunk = new byte[chunkSize];
        int remaining = count;
        while (remaining > 0) {
            int n = Math.min(remaining, chunk.length);
            input.readFully(chunk, 0, n);
            out.write(chunk, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

    protected static void readImageQuality(DataInput input, RequestMessage request) throws IOException {
        String value = input.readUTF();
        ImageQuality quality = parseQuality(value);
        request.setAttribute("image_quality", quality);
    }

    protected static void readEmpty(DataInput input, RequestMessage request)
            throws IOException {
    }

}
