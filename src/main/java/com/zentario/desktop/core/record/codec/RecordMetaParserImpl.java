/*
 * Reads a recording's meta file and serves its key frames and command history on demand. open
 * reads the header, rejects unsupported versions, then uses the footer to find the gzip-compressed
 * key frame index and notes where the command history block starts. getKeyFrame seeks to an
 * indexed offset, inflates the block and decodes it as a text frame for SSH or TELNET, or as a
 * graphical frame for other protocols. The command history is decoded only on first request and
 * then cached in the summary. All reads share the one file position, so open must come first and
 * the seeking methods are synchronized.
 */
package com.zentario.desktop.core.record.codec;

import com.zentario.desktop.api.constant.DeskProtocol;
import com.zentario.desktop.api.record.CommandStore;
import com.zentario.desktop.api.record.CommandStoreFactory;
import com.zentario.desktop.api.record.KeyFrameGenerator;
import com.zentario.desktop.api.record.codec.KeyFrameInfo;
import com.zentario.desktop.api.record.codec.MetaFileHeader;
import com.zentario.desktop.api.record.codec.MetaSummaryInfo;
import com.zentario.desktop.api.record.codec.RecordCodecException;
import com.zentario.desktop.api.record.codec.RecordCodecVersions;
import com.zentario.desktop.api.record.codec.RecordMetaParser;
import com.zentario.desktop.api.vo.DeskCommandHis;
import com.zentario.desktop.io.DataReader;
import com.zentario.desktop.keyframe.KeyFrameFactory;
import com.zentario.desktop.keyframe.KeyFrameRenderer2;
import com.zentario.desktop.keyframe.KeyFrameSource;
import com.zentario.desktop.keyframe.SshKeyFrameGenerator;
import com.zentario.desktop.util.IoUtils;
import com.zentario.desktop.cache2.ByteArrayAllocator;
import com.zentario.files.CloudFile;
import com.zentario.files.nfs.LocalCloudFile;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.GZIPInputStream;

import javax.imageio.ImageIO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RecordMetaParserImpl implements RecordMetaParser {
	/**
	 * Versions that open accepts; a meta file reporting any other version makes open throw.
	 */
	private static final String[] supportedVersions = { "1.0.1" };
	private static final Logger log = LoggerFactory.getLogger(RecordMetaParserImpl.class);
	private CloudFile file;
	private CommandStore store;
	private DeskProtocol protocol;
	private MetaFileHeader header;
	private MetaSummaryInfo summaryInfo;
	/**
	 * Offset just past the key frame index block, where the command history block begins; set by
	 * readMetaSummary and used by getCommandHisList.
	 */
	private long commandHisOffset;

	/**
	 * Command-line helper: for "rec/a.cmddata" it reads "rec/a.cmdmeta", decodes every key frame,
	 * then writes "rec/a/0.png", "rec/a/1.png" and so on, one image per frame index.
	 */
	public static void exportKeyFrames(String[] args) throws Exception {
		if (args.length < 1) {
			log.info("usages: RecordMetaParser <record_file>");
			return;
		}
		String cmdData = args[0];
		String cmdMeta = cmdData.replace(".cmddata", ".cmdmeta");
		log.info("processing record file: " + cmdData);
		CommandStore store = CommandStoreFactory.get(new LocalCloudFile(cmdData));
		log.info("processing meta file: " + cmdMeta);
		long start = System.currentTimeMillis();
		RecordMetaParser parser = new RecordMetaParserImpl();
		parser.open(new LocalCloudFile(cmdMeta), store);
		long end = System.currentTimeMillis();
		log.info("parse meta file index cost: {}s", (end - start) / 1e3);

		int total = parser.getKeyFrameCount();
		// Every frame is decoded before any is drawn, so the decode time and the render time are
		// logged as separate totals.
		List<KeyFrameGenerator.KeyFrame> keys = new ArrayList<>(total);
		for (int i = 0; i < total; i++) {
			long t1 = System.currentTimeMillis();
			KeyFrameGenerator.KeyFrame key1 = parser.getKeyFrame(i);
			keys.add(key1);
			long t2 = System.currentTimeMillis();
			log.info("restore keyframe #{}, cmds:{}, time:{}ms, cost: {}s", key1.getId(), key1.getNodeCount(),
					key1.getTime(), (t2 - t1) / 1e3);
		}
		long allEnd = System.currentTimeMillis();
		log.info("restore all keyframe {} cost: {}s", total, (allEnd - end) / 1e3);
		String cmdFile = cmdData.replace(".cmddata", "");
		File dir = new File(cmdFile);
		if (!dir.exists()) {
			if (!dir.mkdirs()) {
				log.error("create snap dir failed");
				return;
			}
		}
		KeyFrameRenderer2 render = KeyFrameFactory.createRenderer(store);
		for (int i = 0; i < total; i++) {
			long t1 = System.currentTimeMillis();
			render.drawKeyFrame(keys.get(i));
			long t2 = System.currentTimeMillis();
			log.info("draw keyframe #{} cost:{}s", i, (t2 - t1) / 1e3);
			ImageIO.write(render.getImage(), "png", new File(dir, i + ".png"));
		}
	}

	@Override
	public String getType() {
		return "RecordMetaParser";
	}

	@Override
	public String getName() {
		return "RecordMetaParserImplV1";
	}

	@Override
	public String[] getSupportedVersions() {
		return supportedVersions;
	}

	@Override
	public synchronized void open(final CloudFile file, final CommandStore store) throws IOException, RecordCodecException {
		try {
			this.store = store;
			this.protocol = store.getHeader().getProtocol();
			this.file = file;
			this.header = RecordCodec.readHeader(file);
			if (!RecordCodecVersions.isSupportedVersion(supportedVersions, this.header.getVersion())) {
				// A version mismatch is raised as a RuntimeException rather than a
				// RecordCodecException.
				throw new RuntimeException("meta file version not supported: " + this.header.getVersion());
			}
			this.summaryInfo = readMetaSummary();
			log.info("read record meta total keyframe count: {}", summaryInfo.getKeyFrameInfos().size());
		} catch (final Throwable e) {
			log.error("parse record meta file failed", e);
			throw e;
		}
	}

	protected MetaSummaryInfo readMetaSummary() throws IOException, RecordCodecException {
		// the file ends with the summary offset followed by a magic number
		file.seek(file.getMeta().getSize() - 12L);
		long summaryOffset = file.readLong();
		int footer = file.readInt();
		// A missing footer value is reported as RECORD_META_INCOMPLETE before any offset from the
		// footer is trusted.
		if (footer != -1565474346) {
			throw new RecordCodecException("录像元信息文件不完整", RecordCodecException.RECORD_META_INCOMPLETE);
		}
		// seek key frame index
		file.seek(summaryOffset);
		List<KeyFrameInfo> keyFrameInfos = readKeyFrameInfos(file);
		// the command his list follows the key frame index
		this.commandHisOffset = file.getFilePointer();

		MetaSummaryInfo summary = new MetaSummaryInfo();
		summary.setKeyFrameInfos(keyFrameInfos);
		return summary;
	}

	/**
	 * Reads a block laid out as a 4-byte length followed by that many gzip bytes. A length of zero
	 * returns the shared immutable empty list without reading further.
	 */
	protected List<DeskCommandHis> readCommandHistory(CloudFile input) throws IOException {
		int size = input.readInt();
		if (size == 0) {
			return Collections.EMPTY_LIST;
		}
		// The explicit 0..size bounds on the read and on the stream mean only this block's bytes
		// are decoded, whatever the pooled buffer's length.
		byte[] content = ByteArrayAllocator.get(size);
		input.readFully(content, 0, size);
		List<DeskCommandHis> commandHisList = RecordCodec.readCommandHisList(
				new DataReader(new GZIPInputStream(new ByteArrayInputStream(content, 0, size))), protocol,
				header.getCmdAnalysisVersion());
		// The buffer goes back to the allocator only after decoding finishes, because the gzip
		// stream reads from it until then.
		ByteArrayAllocator.release(content);
		return commandHisList;
	}

	/**
	 * Uses the same length-prefixed gzip layout as the command history, but with no zero-length
	 * check.
	 */
	private List<KeyFrameInfo> readKeyFrameInfos(CloudFile input) throws IOException {
		int size = input.readInt();
		byte[] content = ByteArrayAllocator.get(size);
		input.readFully(content, 0, size);
		List<KeyFrameInfo> keyFrameInfos = RecordCodec
				.readKeyFrameInfos(new DataReader(new GZIPInputStream(new ByteArrayInputStream(content, 0, size))));
		ByteArrayAllocator.release(content);
		return keyFrameInfos;
	}

	@Override
	public synchronized void close() {
		summaryInfo = null;
		if (file != null) {
			IoUtils.closeQuietly(file);
			file = null;
		}
		store = null;
	}

	@Override
	public synchronized int getKeyFrameCount() {
		return summaryInfo.getKeyFrameInfos().size();
	}

	@Override
	public synchronized KeyFrameGenerator.KeyFrame getKeyFrame(int index) throws IOException, RecordCodecException {
		// An index outside 0..getKeyFrameCount()-1 throws IndexOutOfBoundsException before the
		// file is touched.
		KeyFrameInfo keyFrameInfo = summaryInfo.getKeyFrameInfos().get(index);
		file.seek(keyFrameInfo.offset);
		int size = file.readInt();
		byte[] content = ByteArrayAllocator.get(size);
		file.readFully(content, 0, size);
		DataReader reader = new DataReader(new GZIPInputStream(new ByteArrayInputStream(content, 0, size)));
		KeyFrameGenerator.KeyFrame frame;
		// The protocol comes from the command store header captured in open.
		if (protocol == DeskProtocol.SSH || protocol == DeskProtocol.TELNET) {
			SshKeyFrameGenerator.SshKeyFrame frame1 = RecordCodec.readSshKeyFrame(reader, store);
			// The frame records the compressed block size, not the decoded size.
			frame1.setDataLen(size);
			frame = frame1;
		} else {
			KeyFrameSource.KeyFrameImpl frame1 = RecordCodec.readKeyFrame(reader, store);
			frame1.setDataLen(size);
			frame = frame1;
		}
		ByteArrayAllocator.release(content);
		return frame;
	}

	@Override
	public KeyFrameGenerator.KeyFrame findKeyFrameBeforeTimeMs(long time) throws IOException, RecordCodecException {
		List<KeyFrameInfo> keyFrames = this.summaryInfo.getKeyFrameInfos();
		KeyFrameInfo keyInfo = null;
		for (int i = 0; i < keyFrames.size(); i++) {
			KeyFrameInfo key = keyFrames.get(i);
			if (key.cmdTime > time) {
				break;
			}
			keyInfo = key;
		}
		KeyFrameGenerator.KeyFrame frame = null;
		if (keyInfo != null) {
			frame = getKeyFrame(keyInfo.frameId);
		}
		return frame;
	}

	@Override
	public KeyFrameGenerator.KeyFrame findKeyFrameBeforeCmdIndex(int index) throws IOException, RecordCodecException {
		List<KeyFrameInfo> keyFrames = this.summaryInfo.getKeyFrameInfos();
		KeyFrameInfo keyInfo = null;
		for (int i = 0; i < keyFrames.size(); i++) {
			KeyFrameInfo key = keyFrames.get(i);
			if (key.cmdIndex > index) {
				break;
			}
			keyInfo = key;
		}
		KeyFrameGenerator.KeyFrame frame = null;
		if (keyInfo != null) {
			frame = getKeyFrame(keyInfo.frameId);
		}
		return frame;
	}

	@Override
	public synchronized List<DeskCommandHis> getCommandHisList() {
		// On a read failure the error is logged and null is returned. The summary stays unset, so
		// the next call tries the read again.
		List<DeskCommandHis> commandHisList = summaryInfo.getCommandHisList();
		if (commandHisList == null) {
			try {
				file.seek(commandHisOffset);
				commandHisList = readCommandHistory(file);
				summaryInfo.setCommandHisList(commandHisList);
				log.info("read record meta total DeskCommandHis: {} ", summaryInfo.getCommandHisList().size());
			} catch (Exception e) {
				log.error("read command his list failed", e);
			}
		}
		return commandHisList;
	}

	@Override
	public List<KeyFrameInfo> getKeyFrameInfos() {
		return summaryInfo.getKeyFrameInfos();
	}

	@Override
	public KeyFrameInfo getKeyFrameInfo(int index) {
		return summaryInfo.getKeyFrameInfos().get(index);
	}

	@Override
	public long getFileSize() throws IOException {
		if (file != null) {
			return file.getMeta().getSize();
		}
		return 0;
	}

	@Override
	public MetaFileHeader getHeader() {
		return header;
	}
}
