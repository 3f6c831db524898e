/*
 * Checks a command recording file and, when it cannot be opened, adds a new summary to its end.
 * process first tries to open the file with the parser that RecordCodecProviderFactory picks. If
 * that fails, repairFile asks the same parser to rebuild the summary index from the records, then
 * appends MAGIC_NUMBER and the encoded summary. main runs this on a local file given as the only
 * argument.
 */
package com.zentario.desktop.player;

import com.zentario.desktop.api.record.CmdFileRepairer;
import com.zentario.desktop.api.record.codec.CmdFileParser;
import com.zentario.desktop.api.record.codec.CmdSummaryInfo;
import com.zentario.desktop.api.record.codec.RecordCodecProviderFactory;
import com.zentario.desktop.io.DataWriter;
import com.zentario.desktop.core.record.codec.CmdFileWriter;
import com.zentario.desktop.util.IoUtils;
import com.zentario.files.CloudFile;
import com.zentario.files.nfs.LocalCloudFile;

import java.io.ByteArrayOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RecordFileRepairer implements CmdFileRepairer {

	/**
	 * Written as an int just before the rebuilt summary.
	 */
	public static final int MAGIC_NUMBER = 0xFFAAFFBB;

	private static final Logger log = LoggerFactory.getLogger(RecordFileRepairer.class);

	public static void main(String[] args) {
		if (args.length == 0) {
			System.out.println("Usages: CmdFileRepairer <recordFile>");
			return;
		}

		CmdFileRepairer tool = new RecordFileRepairer();
		tool.process(new LocalCloudFile(args[0], "rw"));
	}

	@Override
	public boolean process(CloudFile cmdFile) {
		CmdFileParser parser = null;
		try {
			parser = RecordCodecProviderFactory.getCmdFileParser(cmdFile);
			parser.open(cmdFile);
			return true;
		} catch (Throwable e) {
			log.error("检查文件失败: " + cmdFile, e);
			// If the factory call itself threw, parser is still null, and repairFile ends in its
			// catch and returns false.
			return repairFile(cmdFile, parser);
		} finally {
			IoUtils.closeQuietly(cmdFile);
			if (parser != null) {
				parser.close();
			}
		}
	}

	/*
	 * rebuild summary info for cmd file.
	 */
	private boolean repairFile(CloudFile cmdFile, CmdFileParser parser) {
		DataWriter out = null;
		try {
			log.info("repairing cmd file: " + cmdFile);

			CmdSummaryInfo summary = parser.rebuildSummaryInfo();
			// No records found, so nothing is appended.
			if (summary.indexCount <= 0) {
				return false;
			}

			long fileLen = parser.getFileSize();
			parser.close();

			ByteArrayOutputStream cache = new ByteArrayOutputStream();
			out = new DataWriter(cache);
			out.writeInt(MAGIC_NUMBER);
			// The length passed is the file length plus the 4 bytes of the magic int; for example,
			// a 10000-byte file gives 10004.
			CmdFileWriter.writeSummary(out, fileLen + 4, summary);
			out.flush();
			out.close();

			byte[] data = cache.toByteArray();
			cmdFile.append(data, data.length);

			log.info("repair cmd file successful, found cmds: " + summary.cmdIndex);
			return true;
		} catch (Throwable e) {
			log.error("repair cmd file failed: " + cmdFile, e);
			return false;
		} finally {
			IoUtils.closeQuietly(out);
		}
	}

}
