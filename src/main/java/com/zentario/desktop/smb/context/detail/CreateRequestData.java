/*
 * Decodes the fields of a create request from IRP bytes and turns them into readable text. decode
 * fills the fields in one fixed order from a shared cursor. The text getters turn each flag field
 * into names using the static bit-name tables, and toString joins those names with the raw values.
 * The tables are built once when the class loads: bits maps each name's position to a single-bit
 * key, and the static block then changes the entries that need other names.
 */
package com.zentario.desktop.smb.context.detail;

import com.zentario.desktop.codec.TlvCodec;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.codec.ColorDepthValidator;
import com.zentario.desktop.irp.header.IrpHeaderHolder;
import com.zentario.desktop.irp.header.IrpRequestHeader;
import com.zentario.desktop.counter.api.Counter;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class CreateRequestData extends IrpHeaderHolder {

    /** Names of the bits of each flag field (bit n at index n), and of the create dispositions. */
    static final Map<Integer, String> FILE_ACCESS_NAMES = bits("READ_DATA", "WRITE_DATA", "APPEND_DATA", "READ_EA",
            "WRITE_EA", "EXECUTE", "DELETE_CHILD", "READ_ATTRIBUTES", "WRITE_ATTRIBUTES", null, null, null, null, null,
            null, null, "DELETE", "READ_CONTROL", "WRITE_DAC", "WRITE_OWNER", "SYNCHRONIZE", null, null, null,
            "ACCESS_SYSTEM_SECURITY", "MAXIMUM_ALLOWED", null, null, "GENERIC_ALL", "GENERIC_EXECUTE", "GENERIC_WRITE",
            "GENERIC_READ");
    /**
     * Starts as a copy of the file access names; the static block overwrites four keys, so the two
     * maps differ only there.
     */
    static final Map<Integer, String> DIRECTORY_ACCESS_NAMES = new HashMap<>(FILE_ACCESS_NAMES);
    static final Map<Integer, String> FILE_ATTRIBUTE_NAMES = bits("READONLY", "HIDDEN", "SYSTEM", null, "DIRECTORY",
            "ARCHIVE", null, "NORMAL", "TEMPORARY", "SPARSE_FILE", "REPARSE_POINT", "COMPRESSED", "OFFLINE",
            "NOT_CONTENT_INDEXED", "ENCRYPTED");
    static final Map<Integer, String> SHARE_ACCESS_NAMES = bits("READ", "WRITE", "DELETE");
    /**
     * The static block fills this map with keys 0 to 5, the array index of each name, rather than
     * with single-bit keys.
     */
    static final Map<Integer, String> CREATE_DISPOSITION_NAMES = new HashMap<>();
    static final Map<Integer, String> CREATE_OPTION_NAMES = bits("DIRECTORY_FILE", "WRITE_THROUGH", "SEQUENTIAL_ONLY",
            "NO_INTERMEDIATE_BUFFERING", "SYNCHRONOUS_IO_ALERT", "SYNCHRONOUS_IO_NONALERT", "NON_DIRECTORY_FILE", null,
            "COMPLETE_IF_OPLOCKED", "NO_EA_KNOWLEDGE", null, "RANDOM_ACCESS", "DELETE_ON_CLOSE", "OPEN_BY_FILE_ID",
            "OPEN_FOR_BACKUP_INTENT", "NO_COMPRESSION");
    static {
        // Keys 1, 2, 4 and 0x20 replace READ_DATA, WRITE_DATA, APPEND_DATA and EXECUTE, which bits
        // placed at positions 0, 1, 2 and 5.
        DIRECTORY_ACCESS_NAMES.put(1, "LIST_DIRECTORY");
        DIRECTORY_ACCESS_NAMES.put(2, "ADD_FILE");
        DIRECTORY_ACCESS_NAMES.put(4, "ADD_SUBDIRECTORY");
        DIRECTORY_ACCESS_NAMES.put(0x20, "TRAVERSE");
        String[] dispositions = { "SUPERSEDE", "OPEN", "CREATE", "OPEN_IF", "OVERWRITE", "OVERWRITE_IF" };
        for (int i = 0; i < dispositions.length; i++) {
            CREATE_DISPOSITION_NAMES.put(i, dispositions[i]);
        }
    }

    /**
     * Position i becomes key 1 << i, and null positions leave gaps; for example, bits("READ",
     * "WRITE", "DELETE") maps 1 to READ, 2 to WRITE and 4 to DELETE. The 32nd name, GENERIC_READ
     * in the file access table, lands on 1 << 31, the int sign bit, so its key is negative.
     */
    static Map<Integer, String> bits(String... names) {
        Map<Integer, String> map = new HashMap<>();
        for (int i = 0; i < names.length; i++) {
            if (names[i] != null) {
                map.put(1 << i, names[i]);
            }
        }
        return map;
    }
    
    int desiredAccess;
    long allocationSize;
    int fileAttributes;
    int shareAccess;
    int createDisposition;
    int createOptions;
    int pathLength;
    String path;
    
    
    public CreateRequestData(final RdpSession session) {
        super(session);

        // Zero values and an empty path let the text getters and toString run before decode.
        desiredAccess     = 0;
        allocationSize    = 0;
        fileAttributes    = 0;
        shareAccess       = 0;
        createDisposition = 0;
        createOptions     = 0;
        pathLength        = 0;
        path              = "";
    }

    
    /**
     * The path is read as UTF-16LE text of the decoded path length.
     */
    @Override
    public void decode(final byte[] irpBytes, final Counter cursor) {
        // Fields are read in this order through the same cursor, so the calls must follow the
        // field layout; the path comes last because its length is the field read just before it.
        setDesiredAccess( readLongLow( irpBytes, cursor, true));
        setAllocationSize( readLongHigh( irpBytes, cursor, true));
        setFileAttributes( readLongLow( irpBytes, cursor, true));
        setShareAccess( readLongLow( irpBytes, cursor, true));
        setCreateDisposition( readLongLow( irpBytes, cursor, true));
        setCreateOptions( readLongLow( irpBytes, cursor, true));
        setPathLength( readLongLow( irpBytes, cursor, true));
        // A path length below zero or above the size of the whole array throws
        // IllegalArgumentException before any path bytes are read; with a 100-byte array, lengths
        // -2 and 150 both fail.
        setPath( new String(readBytes( irpBytes, cursor, checkedLength( irpBytes, getPathLength())), StandardCharsets.UTF_16LE));
    }

    private static int checkedLength(final byte[] irpBytes, final int length) {
        if (length < 0 || length > irpBytes.length) {
            throw new IllegalArgumentException("Invalid path length: " + length);
        }
        return length;
    }

    
    /**
     * Returns text, not the number: the raw bits from getDesiredAccessValue, named through the
     * file access table.
     */
    public String getDesiredAccess() {
        return ColorDepthValidator.describeFlags( FILE_ACCESS_NAMES, getDesiredAccessValue());
    }


    public String getDesiredAccessText() {
        return ColorDepthValidator.describeFlags( DIRECTORY_ACCESS_NAMES, getDesiredAccessValue());
    }

    
    /**
     * Create option bit 1 selects the alternative access names.
     */
    public String getDesiredAccessDisplay() {
        // Value 1 is named DIRECTORY_FILE in CREATE_OPTION_NAMES; when sameValue matches it,
        // directory names such as LIST_DIRECTORY replace names such as READ_DATA.
        return sameValue( getCreateOptions(), 1)? getDesiredAccessText() : getDesiredAccess();
    }

    
    public String getFileAttributesText() {
        return ColorDepthValidator.describeFlags( FILE_ATTRIBUTE_NAMES, getFileAttributes());
    }

    
    public String getShareAccessText() {
        return ColorDepthValidator.describeFlags( SHARE_ACCESS_NAMES, getShareAccess());
    }
    
    
    public String getCreateDispositionText() {
        // A disposition outside 0 to 5 has no entry, so this returns null and toString shows the
        // word null.
        return CREATE_DISPOSITION_NAMES.get( getCreateDisposition());
    }

    
    public String getCreateOptionsText() {
        return ColorDepthValidator.describeFlags( CREATE_OPTION_NAMES, getCreateOptions());
    }
    
    
    @Override
    public String toString() {
        IrpRequestHeader header = getIrpHeader();
        
        // A missing IRP header prints as null. String.trim removes leading and trailing characters
        // up to U+0020, which includes NUL characters decoded from the path bytes.
        return "Header:" + (header != null? header.toString() : "null") +
                "\r\nDesired Access:" + TlvCodec.intToText(getDesiredAccessValue()) + "(" + getDesiredAccessDisplay() + ")" +
                "\r\nAllocation Size:" + getAllocationSize() + 
                "\r\nFile Attributes:" + TlvCodec.intToText(getFileAttributes()) + "(" + getFileAttributesText() + ")" + 
                "\r\nShared Access:" + TlvCodec.intToText(getShareAccess()) + "(" + getShareAccessText() + ")" + 
                "\r\nCreate Disposition:" + TlvCodec.intToText(getCreateDisposition()) + "(" + getCreateDispositionText() + ")" + 
                "\r\nPath Length:" + getPathLength() + 
                "\r\nPath:" + getPath().trim();
    }


    public int getDesiredAccessValue() {
        return desiredAccess;
    }

    
    public void setDesiredAccess(final int desiredAccess) {
        this.desiredAccess = desiredAccess;
    }

    
    public long getAllocationSize() {
        return allocationSize;
    }

    
    public void setAllocationSize(final long allocationSize) {
        this.allocationSize = allocationSize;
    }

    
    public int getFileAttributes() {
        return fileAttributes;
    }

    
    public void setFileAttributes(final int fileAttributes) {
        this.fileAttributes = fileAttributes;
    }

    
    public int getShareAccess() {
        return shareAccess;
    }

    
    public void setShareAccess(final int shareAccess) {
        this.shareAccess = shareAccess;
    }

    
    public int getCreateDisposition() {
        return createDisposition;
    }

    
    public void setCreateDisposition(final int createDisposition) {
        this.createDisposition = createDisposition;
    }

    
    public int getCreateOptions() {
        return createOptions;
    }

    
    public void setCreateOptions(final int createOptions) {
        this.createOptions = createOptions;
    }

    
    public int getPathLength() {
        return pathLength;
    }

    
    public void setPathLength(final int pathLength) {
        this.pathLength = pathLength;
    }


    public String getPath() {
        return path;
    }


    public void setPath(final String path) {
        this.path = path;
    }
}
