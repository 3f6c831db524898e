/*
 * Marks a combined file with the flag bytes at its start and, at its end, an 8-byte offset
 * followed by a 4-byte end flag. isCombinedFile checks both marks. writeFileHeader must come first
 * in the stream and writeSummaryInfo last.
 */
package com.zentario.desktop.api.record.codec;

import com.zentario.desktop.io.DataWriter;
import com.zentario.files.CloudFile;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;

public class CombinedFileCodec {
	
	public static final String COMBINED_FILE_FLAG = "CMDMEDA";
	public static final int COMBINED_FILE_END_FLAGS = -1510948394;
	
	public static byte[] COMBINED_FILG_FLAG_BYTES;
	
	static {
		try {
			// UTF-8 is a standard charset on every Java platform, so this encodes the 7 ASCII
			// characters to 7 bytes.
			COMBINED_FILG_FLAG_BYTES =  COMBINED_FILE_FLAG.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
		}
	}
	
	public static void writeFileHeader(OutputStream outStream) throws IOException {
		outStream.write(COMBINED_FILG_FLAG_BYTES);
	}
	
	public static void writeSummaryInfo(OutputStream outStream, long offset) throws IOException {
		DataWriter writer = new DataWriter(outStream);
		writer.writeLong(offset);
		writer.writeInt(COMBINED_FILE_END_FLAGS);
	}
	
	
	public static boolean isCombinedFile(CloudFile file) throws IOException {
		
		// Moves the file position, so callers need to seek again before reading.
		file.seek(0);
		byte[] headerFlag = new byte[COMBINED_FILG_FLAG_BYTES.length];
		file.readFully(headerFlag, 0, headerFlag.length);
		
		if(!Arrays.equals(headerFlag, COMBINED_FILG_FLAG_BYTES))
			return false;
		
		// The last 4 bytes hold the end flag written by writeSummaryInfo, just after its 8-byte
		// offset.
		long endOfs = file.getMeta().getSize() - 4;
		file.seek(endOfs);
		
		if(file.readInt() != COMBINED_FILE_END_FLAGS)
			return false;
		
		return true;
	}
}
