/*
 * Builds the meta file for a recorded desk session by replaying its commands through a
 * protocol-specific key frame generator. The file starts with a header, followed by
 * gzip-compressed key frames written as thresholds are crossed, then a compressed key-frame index,
 * an optional compressed command history and a footer pointing back to the index. Callers must run
 * one init method first, which opens, locks and truncates the file and writes the header. Next
 * they feed commands through processCommand, or call processFile for a whole store. close then
 * writes the summary; any failure sets errorOccurred, and close then deletes the meta file
 * instead.
 */
package com.zentario.desktop.core.record.codec;

import com.zentario.desktop.api.cmd.Command;
import com.zentario.desktop.api.constant.DeskProtocol;
import com.zentario.desktop.api.record.CommandStore;
import com.zentario.desktop.api.record.CommandStoreFactory;
import com.zentario.desktop.api.record.KeyFrameGenerator;
import com.zentario.desktop.api.record.codec.KeyFrameInfo;
import com.zentario.desktop.api.record.codec.MetaFileHeader;
import com.zentario.desktop.api.record.codec.RecordCodecException;
import com.zentario.desktop.api.record.codec.RecordCodecVersions;
import com.zentario.desktop.api.record.codec.RecordMetaBuilder;
import com.zentario.desktop.io.DataWriter;
import com.zentario.desktop.io.ExpandableByteBuffer;
import com.zentario.desktop.io.FastGzipOutputStream;
import com.zentario.desktop.rdp.cache.CommandHistorySource;
import com.zentario.desktop.rdp.cache.RdpCommandRecorder;
import com.zentario.desktop.rdp.cache.TerminalCommandAnalyser;
import com.zentario.desktop.keyframe.KeyFrameFactory;
import com.zentario.desktop.keyframe.KeyFrameFilter;
import com.zentario.desktop.keyframe.KeyFrameSource;
import com.zentario.desktop.keyframe.SshKeyFrameGenerator;
import com.zentario.desktop.util.IoUtils;
import com.zentario.files.nfs.LocalCloudFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RecordMetaFileBuilder implements RecordMetaBuilder {
	/**
	 * Thresholds are in milliseconds, bytes and command counts; every applicable minimum must be
	 * reached before any maximum can trigger a key frame.
	 */
	private int interFrameMinTime = 5 * 1000;
	private int interFrameMinDataLen = 200 * 1024;
	private int interFrameMinCmdCount = 500;
	private int interFrameMaxTime = 5 * 60 * 1000;
	private int interFrameMaxDataLen = 2 * 1024 * 1024;
	private int interFrameMaxCmdCount = 50000;
	private static final Logger logger = LoggerFactory.getLogger(RecordMetaFileBuilder.class);
	/**
	 * Versions of the command file this builder accepts, while formatVersion is the version
	 * written into the meta header.
	 */
	private static final String[] supportedVersions = new String[] { "1.0" };
	private final String formatVersion = "1.0.1";

	private List<KeyFrameInfo> keyFrameInfos = new ArrayList<KeyFrameInfo>(128);
	protected DataWriter writer = null;
	protected FileOutputStream fileOutput = null;
	private CommandStore commandStore;
	private KeyFrameGenerator keyFrameGenerator;
	private CommandHistorySource commandAnalyser;

	/**
	 * Zero means "not yet set"; command times are measured relative to the first processed
	 * command.
	 */
	private long firstCmdTime;
	private long lastKeyFrameTime;

	/**
	 * Starting at -1 keeps index 0 from matching the "same command" check and makes the first
	 * count distance index + 1.
	 */
	private long lastKeyFrameCmdIndex = -1;
	private long lastKeyFrameDataPos;
	private KeyFrameFilter keyFrameFilter;
	private boolean analyseDeskCommand = true;
	private int keyFrameCount = 0;
	private String metaFilePath;

	private long totalDataLen = 0;
	private int cmdIndex = 0;

	/**
	 * Start of the key-frame index block; the footer stores it so a reader can locate the index
	 * from the end of the file.
	 */
	private long keyFrameOffset;
	private long historyOffset;
	private DeskProtocol protocol;

	private boolean errorOccurred;
	private boolean keyFrameCompensatable = true;

	/**
	 * Derives the meta path by replacing the extension, e.g. "rec/a.cmd" becomes "rec/a.cmdmeta",
	 * so the argument must contain a dot; processFile already closes, so the later close returns
	 * at its guard.
	 */
	public static void main(String[] args) throws RecordCodecException {
		if (args.length < 1) {
			logger.info("usages: RecordMetaBuilder <record_file>");
			return;
		}

		String recordFile = args[0];
		logger.info("processing record file: " + recordFile);

		RecordMetaBuilder builder = new RecordMetaFileBuilder();

		builder.init(recordFile.substring(0, recordFile.lastIndexOf('.')) + ".cmdmeta", recordFile);

		builder.processFile();
		builder.close();
		System.out.println("closed");
	}

	@Override
	public String getType() {
		return "RecordMetaBuilder";
	}

	@Override
	public String getName() {
		return "RecordMetaBuilderImplV1";
	}

	@Override
	public String[] getSupportedVersions() {
		return supportedVersions;
	}

	@Override
	public void init(String metaFilePath, String recordFilePath) throws RecordCodecException {
		try {
			CommandStore store = CommandStoreFactory.get(new LocalCloudFile(recordFilePath));
			this.commandStore = store;

			String version = store.getHeader().getVersion();
			if (!RecordCodecVersions.isSupportedVersion(supportedVersions, version)) {
				throw new RecordCodecException("unsupported cmd file version: " + version, "不兼容此录像指令文件版本");
			}

			open(metaFilePath, store.getHeader().getProtocol(), store);
		} catch (RecordCodecException e) {
			errorOccurred = true;
			logger.error("init record meta builder failed", e);
			close();
			throw e;
		} catch (Throwable e) {
			errorOccurred = true;
			logger.error("init record meta builder failed", e);
			close();
		}
	}

	@Override
	public void init(String metaFilePath, DeskProtocol deskProtocol) throws RecordCodecException {
		try {
			open(metaFilePath, deskProtocol, null);
		} catch (RecordCodecException e) {
			errorOccurred = true;
			logger.error("init record meta builder failed", e);
			close();
			throw e;
		} catch (Exception e) {
			errorOccurred = true;
			logger.error("init record meta builder failed", e);
			close();
		}

	}

	@Override
	public void init(String metaFilePath, CommandStore store) throws RecordCodecException {
		try {
			open(metaFilePath, store.getHeader().getProtocol(), store);
		} catch (RecordCodecException e) {
			errorOccurred = true;
			logger.error("init record meta builder failed", e);
			close();
			throw e;
		} catch (Exception e) {
			errorOccurred = true;
			logger.error("init record meta builder failed", e);
			close();
		}

	}

	/**
	 * The generator must exist before the analyser, because both analysers take its renderer and
	 * the RDP one casts it to KeyFrameSource.
	 */
	private synchronized void open(String metaFilePath, DeskProtocol deskProtocol, CommandStore commandStore)
			throws IOException, RecordCodecException {
		this.metaFilePath = metaFilePath;
		this.commandStore = commandStore;

		// The four accepted protocols fall through to one assignment; any other value rejects the
		// file before anything is opened.
		switch (deskProtocol) {
		case RDP:;
		case SSH:;
		case VNC:;
		case TELNET:
			this.protocol = deskProtocol;
			break;
		default:
			throw new RecordCodecException("unsupported desk protocol: " + deskProtocol);
		}

		this.keyFrameGenerator = KeyFrameFactory.createGenerator(protocol, commandStore);

		// analyseDeskCommand is read only here, so it must be set before init; VNC gets no
		// analyser either way.
		if (analyseDeskCommand) {
			if ((protocol == DeskProtocol.SSH) || (protocol == DeskProtocol.TELNET)) {
				this.commandAnalyser = new TerminalCommandAnalyser(keyFrameGenerator.getCommandRendererImpl());
			} else if (protocol == DeskProtocol.RDP) {
				this.commandAnalyser = new RdpCommandRecorder(
						((KeyFrameSource) keyFrameGenerator).getRenderSource(), keyFrameGenerator.getCommandRendererImpl());
			}
		}

		// Opening in append mode avoids wiping the file before the lock is held; truncation
		// happens only after tryLock succeeds.
		this.fileOutput = new FileOutputStream(metaFilePath, true);
		this.writer = new DataWriter(this.fileOutput);

		// tryLock returns null when another process holds the lock on this file.
		if (fileOutput.getChannel().tryLock() == null) {
			fileOutput.close();
			throw new RecordCodecException("lock meta file failed", "生成录像元信息文件失败");
		}
		fileOutput.getChannel().truncate(0);
		MetaFileHeader header = new MetaFileHeader();

		header.setVersion(formatVersion);
		header.setCreateTime(System.currentTimeMillis());
		// Records the generator name and analyser version so readers can tell which key-frame and
		// history encodings follow.
		header.setKeyframeVersion(keyFrameGenerator.getName());
		if (commandAnalyser != null) {
			header.setCmdAnalysisVersion(commandAnalyser.getVersion());
		}

		// write file header
		RecordCodec.writeHeader(writer, header);
	}

	@Override
	public synchronized void close() {
		// All three fields are nulled below, so a second call returns here and processFile
		// followed by close is harmless.
		if (this.fileOutput == null && this.commandStore == null && this.keyFrameGenerator == null) {
			return;
		}

		// Every init path sets errorOccurred before calling close on failure, so this branch and
		// the summary, which need writer, are skipped when open failed. Without any key frame a
		// forced one is written at the current end, bypassing the filter.
		if (!errorOccurred && this.keyFrameCompensatable && keyFrameInfos.size() == 0) {
			long offset = writer.getCount();
			try {
				createKeyFrame(offset, true);
			} catch (Exception e) {
				errorOccurred = true;
				logger.error("create compensatory keyframe failed", e);
			}
		}

		if (!errorOccurred) {
			try {
				writeMetaSummary();
			} catch (Throwable e) {
				errorOccurred = true;
				logger.error("write meta summary info failed", e);
			}
		}

		IoUtils.closeQuietly(this.fileOutput);
		this.fileOutput = null;

		IoUtils.closeQuietly(this.writer);
		this.writer = null;

		if (keyFrameGenerator != null) {
			keyFrameGenerator.clear();
			keyFrameGenerator = null;
		}

		if (commandStore != null) {
			// The store is handed back to CommandStoreFactory rather than closed here.
			CommandStoreFactory.put(commandStore, true);
			commandStore = null;
		}

		commandAnalyser = null;

		keyFrameInfos.clear();

		// A failed build leaves no partial meta file behind.
		if (errorOccurred && metaFilePath != null) {
			logger.info("error has occurred while processing, deleting meta file: " + metaFilePath);
			new File(metaFilePath).delete();
		}
	}

	@Override
	public synchronized void processFile() throws RecordCodecException {
		String filename = commandStore.getFilename();
		logger.info("processing record: " + filename);
		long time1 = System.currentTimeMillis();

		try {
			int count = commandStore.getCommandSize();
			for (int i = 0; i < count; i++) {
				processCommand(commandStore.getCommand(i));
			}
			long time2 = System.currentTimeMillis();
			logger.info("process record file: {}, cost: {}s", filename, (time2 - time1) / 1000.0);
		} catch (RecordCodecException e) {
			errorOccurred = true;
			throw e;
		} catch (Throwable e) {
			errorOccurred = true;
			logger.error("process record file failed", e);
			throw new RecordCodecException("process record file failed");
		} finally {
			close();
		}

	}

	/**
	 * The block order must match what readers expect: the index, then the history, then the
	 * footer, which needs keyFrameOffset set by the first step.
	 */
	protected void writeMetaSummary() throws IOException {
		writeKeyFrameInfos();
		writeCommandHistory();
		writeFooter();
	}

	protected void writeFooter() throws IOException {
		// The footer ends the file with the index offset followed by a fixed marker int.
		writer.writeLong(keyFrameOffset);
		writer.writeInt(0xA2B0C1D6);
		writer.flush();
	}

	protected void writeKeyFrameInfos() throws IOException {
		// The block is an int length followed by that many gzip bytes; historyOffset marks where
		// the history block starts.
		this.keyFrameOffset = writer.getCount();

		// keyFrame information
		ExpandableByteBuffer out = new ExpandableByteBuffer(100 * 1024);
		DataWriter dataOutput = new DataWriter(new FastGzipOutputStream(out));
		RecordCodec.writeKeyFrameInfos(keyFrameInfos, dataOutput);
		dataOutput.close();

		int len = out.size();
		writer.writeInt(len);
		writer.write(out.getBuffer(), 0, len);
		out.release();

		this.historyOffset = writer.getCount();
		logger.info("keyframeInfo: size={}, offset={}, len={}", new Object[] { keyFrameInfos.size(), keyFrameOffset,
				historyOffset - keyFrameOffset });
	}

	/**
	 * 处理桌面录像指令
	 */
	@Override
	public synchronized void processCommand(Command cmd) throws IOException {
		// The reference added here is released on every exit path below, so the command can be
		// freed once this method is done with it.
		cmd.addReference();

		if (firstCmdTime == 0) {
			firstCmdTime = cmd.getCreateTime();
		}

		boolean ok;
		try {
			ok = keyFrameGenerator.processCommand(cmd);
		} catch (Exception e) {
			logger.error("处理指令失败, cmdIndex:" + cmd.getIndex() + ", cmdType:" + cmd.getType(), e);
			cmd.removeReferenceAndTryFree();
			return;
		}

		// The analyser sees every command the generator handled, even those the generator reports
		// as not ok.
		if (this.commandAnalyser != null) {
			this.commandAnalyser.addCommand(cmd);
		}

		if (!ok) {
			cmd.removeReferenceAndTryFree();
			return;
		}

		// Only accepted commands advance the index and data totals that drive key frame spacing;
		// the index comes from the command itself, not from a counter.
		this.cmdIndex = (int) cmd.getIndex();
		this.totalDataLen += cmd.getDataLen();

		long cmdTime = cmd.getCreateTime() - firstCmdTime;

		// 可以产生关键帧?
		if (shouldCreateKeyFrame(cmdIndex, cmdTime, totalDataLen)) {
			// The offset is taken before writing, so the index entry points at the frame block's
			// length prefix.
			KeyFrameGenerator.KeyFrame frame = createKeyFrame(writer.getCount(), false);
			if (frame != null) {
				frame.free();

				this.lastKeyFrameCmdIndex = cmdIndex;
				this.lastKeyFrameDataPos = totalDataLen;
				this.lastKeyFrameTime = cmdTime;
			}
		}

		cmd.removeReferenceAndTryFree();
	}

	/**
	 * force skips the filter; a null frame from the generator writes nothing and records no index
	 * entry.
	 */
	private KeyFrameGenerator.KeyFrame createKeyFrame(long offset, boolean force) throws IOException {
		long time1 = System.currentTimeMillis();

		KeyFrameGenerator.KeyFrame frame;
		frame = keyFrameGenerator.createKeyFrame();
		if (frame == null) {
			return null;
		}

		if (force || keyFrameFilter == null || keyFrameFilter.accept(frame)) {
			writeKeyFrame(frame, writer);

			keyFrameCount++;

			// The index entry stores the frame's id, its own command index, time, file offset and
			// size, all taken from the frame rather than this builder's counters.
			int cmdIndex = frame.getId();
			KeyFrameInfo info = new KeyFrameInfo(cmdIndex, frame.getCmdIndex(), frame.getTime(), offset,
					frame.getWidth(), frame.getHeight());

			keyFrameInfos.add(info);

			long time2 = System.currentTimeMillis();
			logger.info(
					"keyframe {}: cmdTime:{}, cmdIndex:{}, cmdCount:{}, cmdDataLen:{}, keyframeDataLen:{}, cost:{}s",
					new Object[] { frame.getId(), frame.getTime() / 1000.0, this.cmdIndex,
							this.cmdIndex - lastKeyFrameCmdIndex, totalDataLen - lastKeyFrameDataPos,
							writer.getCountInt() - offset, (time2 - time1) / 1000.0 });
		}

		return frame;
	}

	/**
	 * With defaults and SSH, a last frame at index 1000 and time 10s, and command 1600 at 20s: the
	 * minimums pass (600 ≥ 500, 10s ≥ 5s) but no maximum is exceeded, so the result is false. The
	 * same command at 320s gives 310s > 300s and a frame is made. The minimum data check applies
	 * only to RDP and VNC, while the maximum data check applies to all protocols.
	 */
	protected boolean shouldCreateKeyFrame(int cmdIndex, long cmdTime, long cmdDataLen) {
		if (cmdIndex == lastKeyFrameCmdIndex) {
			return false;
		} else if (cmdTime - lastKeyFrameTime < this.interFrameMinTime) {
			return false;
		} else if ((protocol == DeskProtocol.RDP || protocol == DeskProtocol.VNC)
				&& (cmdDataLen - lastKeyFrameDataPos < this.interFrameMinDataLen)) {
			return false;
		} else if (cmdIndex - lastKeyFrameCmdIndex < interFrameMinCmdCount) {
			return false;
		} else if (cmdTime - lastKeyFrameTime > this.interFrameMaxTime) {
			return true;
		} else if (cmdIndex - lastKeyFrameCmdIndex > this.interFrameMaxCmdCount) {
			return true;
		} else if (cmdDataLen - lastKeyFrameDataPos > this.interFrameMaxDataLen) {
			return true;
		} else {
			return false;
		}
	}

	protected void writeCommandHistory() throws IOException {
		// With no analyser or no entries, the block is a single int 0 with no body.
		List commandHisList = Collections.emptyList();
		String cmdAnalysisVersion = null;
		if (commandAnalyser != null) {
			commandHisList = commandAnalyser.getCommands();
			
			// The analyser version is passed only for terminal protocols; for RDP it stays null.
			if (DeskProtocol.SSH == protocol || protocol == DeskProtocol.TELNET) {
				cmdAnalysisVersion = commandAnalyser.getVersion();
			}
		}
		if (commandHisList == null || commandHisList.size() == 0) {
			writer.writeInt(0);
		} else {
			ExpandableByteBuffer out = new ExpandableByteBuffer(10 * 1024);
			FastGzipOutputStream zipOutputStream = new FastGzipOutputStream(out);
			RecordCodec.writeCommandHistory(commandHisList, zipOutputStream, protocol, cmdAnalysisVersion);
			zipOutputStream.close();
			int size = out.size();
			writer.writeInt(size);
			writer.write(out.getBuffer(), 0, size);
			out.release();
			logger.info("commandHisList: size={}, offset={}, len={}", new Object[] { commandHisList.size(),
					historyOffset, writer.getCount() - historyOffset });
		}
	}

	/**
	 * The encoder is chosen by the frame's class; any other frame type still gets a length prefix
	 * and an empty gzip stream.
	 */
	public static void writeKeyFrame(KeyFrameGenerator.KeyFrame keyFrame, DataWriter out) throws IOException {
		ExpandableByteBuffer dataBuf = new ExpandableByteBuffer(10 * 1024);
		FastGzipOutputStream zipOutputStream = new FastGzipOutputStream(dataBuf);
		if (keyFrame instanceof KeyFrameSource.KeyFrameImpl) {
			RecordCodec.writeRdpKeyFrame((KeyFrameSource.KeyFrameImpl) keyFrame, zipOutputStream);
		} else if (keyFrame instanceof SshKeyFrameGenerator.SshKeyFrame) {
			RecordCodec.writeSshKeyFrame((SshKeyFrameGenerator.SshKeyFrame) keyFrame, zipOutputStream);
		}
		zipOutputStream.close();

		int size = dataBuf.size();
		out.writeInt(size);
		out.write(dataBuf.getBuffer(), 0, size);
		dataBuf.release();
	}

	@Override
	public int getInterFrameMaxTime() {
		return this.interFrameMaxTime;
	}

	@Override
	public void setInterFrameMaxTime(int time) {
		this.interFrameMaxTime = time;
	}

	@Override
	public int getInterFrameMaxDataLen() {
		return this.interFrameMaxDataLen;
	}

	@Override
	public void setInterFrameMaxDataLen(int len) {
		this.interFrameMaxDataLen = len;
	}

	@Override
	public void setInterFrameMaxCmdCount(int count) {
		this.interFrameMaxCmdCount = count;
	}

	@Override
	public int getInterFrameMinCmdCount() {
		return interFrameMinCmdCount;
	}

	@Override
	public void setInterFrameMinCmdCount(int count) {
		this.interFrameMinCmdCount = count;
	}

	@Override
	public int getInterFrameMinDataLen() {
		return interFrameMinDataLen;
	}

	@Override
	public void setInterFrameMinDataLen(int len) {
		this.interFrameMinDataLen = len;
	}

	@Override
	public int getInterFrameMinTime() {
		return interFrameMinTime;
	}

	@Override
	public void setInterFrameMinTime(int time) {
		this.interFrameMinTime = time;
	}

	@Override
	public int getInterFrameMaxCmdCount() {
		return this.interFrameMaxCmdCount;
	}

	@Override
	public void setKeyFrameFilter(KeyFrameFilter filter) {
		this.keyFrameFilter = filter;
	}

	@Override
	public boolean isAnalyseDeskCommand() {
		return this.analyseDeskCommand;
	}

	@Override
	public void setAnalyseDeskCommand(boolean b) {
		this.analyseDeskCommand = b;

	}

	@Override
	public int getKeyFrameCount() {
		return keyFrameCount;
	}

	@Override
	public boolean isKeyFrameCompensatable() {
		return keyFrameCompensatable;
	}

	@Override
	public void setKeyFrameCompensatable(boolean b) {
		this.keyFrameCompensatable = b;
	}
}
