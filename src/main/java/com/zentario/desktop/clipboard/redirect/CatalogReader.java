package com.zentario.desktop.clipboard.redirect;

import com.zentario.desktop.clip.file.ClipFile;
import com.zentario.desktop.codec.TlvCodec;
import com.zentario.desktop.counter.api.Counter;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Read catalags and parse file entries.
 *
 */
public class CatalogReader extends TlvCodec {

	private Map<Integer, String> entryNames;
	private ByteArrayOutputStream buffer;

	public CatalogReader(Map<Integer, String> _entryNames) {
		entryNames = _entryNames;
		buffer = new ByteArrayOutputStream();
	}

	/**
	 * Parts must all be appended before readEntries, which drops the buffer.
	 */
	public void append3(byte[] bytes, int bytesRead, int partLength) {
		buffer.write(bytes, bytesRead, partLength);
	}

	public List<ClipFile> readEntries() {
		try {
			List<ClipFile> r = new ArrayList<ClipFile>();
			byte[] folderContent = buffer.toByteArray();
			// The reader is single-use. After this, append3 fails and another readEntries returns
			// an empty list.
			buffer = null;

			Counter cursor = newCursor();

			// read number of files in the folder
			int count = readLongLow(folderContent, cursor, true);

			// Each entry takes a fixed 592 bytes: 4+32+4+16+8+4+4 plus the 520-byte name field.
			for (int index = 0; index < count; index++) {
				// we're not interested in the following properties of a file
				cursor.getAndAdd(4);
				cursor.getAndAdd(32);

				// we need dwFileAttributes
				int dwFileAttributes = readLongLow(folderContent, cursor, true);

				// another 16 bytes that we're not interested in
				cursor.getAndAdd(16);

				// another 8 bytes that we're not interested in
				cursor.getAndAdd(8);

				// read file length
				long lengthHI = readLongLow(folderContent, cursor, true);
				long lengthLO = readLongLow(folderContent, cursor, true) & 0xFFFFFFFFL;
				// For example, a high part of 1 and a low part of 0 give 4294967296.
				long length = (lengthHI << 32) | lengthLO;

				// find the end of the UTF-16LE filename
				int nameEnd;
				// Scans 2-byte units for a 0x0000 terminator. If there is none, the name runs to
				// the end of the content.
				for (nameEnd = cursor.get(); nameEnd < folderContent.length - 1
						&& (folderContent[nameEnd] != 0 || folderContent[nameEnd + 1] != 0); nameEnd += 2) {
				}

				// Attribute bit 0x10 marks a directory.
				boolean isDirectory = (dwFileAttributes & (1 << 4)) != 0;
				String filename = new String(folderContent, cursor.get(), nameEnd - cursor.get(), "UTF-16LE");
				r.add(new ClipFile(isDirectory, filename, length));

				// skip the filename field
				int paddingBytesAmount = 520;
				cursor.getAndAdd(paddingBytesAmount);
			}

			return r;

		} catch (Throwable ex) {
			// Any parse failure, including truncated content, returns no entries rather than a
			// partial list.
			return Collections.emptyList();
		}
	}

}
