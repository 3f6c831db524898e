/*
 * Writes a session recording file: init opens and locks the file, empties it and writes the
 * header, and then commands and screen packets are added as records until close writes the
 * summary. With record type 3, record packs commands into an in-memory block that flushBlock
 * deflates and writes as one record; any other type writes each command at once through
 * writeCommand. recordPacket is not synchronized, so every write to recordStream goes through the
 * shared ReentrantLock, which keeps packet records from splitting another record. Each record's
 * start offset and weight go into summary, so the summary written at the end lists every record.
 * init must run before record, recordPacket or tryFlush, and close ends the recorder's use because
 * it frees the buffers and the deflater.
 */
package com.zentario.desktop.player;

import com.zentario.desktop.api.cmd.Command;
import com.zentario.desktop.api.record.CommandRecorder;
import com.zentario.desktop.api.record.codec.CmdFileHeader;
import com.zentario.desktop.api.record.codec.CmdSummaryInfo;
import com.zentario.desktop.api.vo.TransEnvironment;
import com.zentario.desktop.command.StateCommand;
import com.zentario.desktop.io.DataWriter;
import com.zentario.desktop.io.ExpandableByteBuffer;
import com.zentario.desktop.core.record.codec.CmdFileWriter;
import com.zentario.desktop.util.IoUtils;
import com.zentario.desktop.util.KeyGenerator;
import com.zentario.desktop.cache2.ByteArrayAllocator;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileLock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.zip.Deflater;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CmdFileRecorder implements CommandRecorder {
	private static Logger log = LoggerFactory.getLogger(CmdFileRecorder.class);
	/**
	 * Starting capacity of both block buffers, and also the byte limit appendToBlock uses to
	 * decide when a block is full.
	 */
	private int bufferSize = 65536;
	private String filePath;
	private DataWriter recordStream;
	private CmdSummaryInfo summary = new CmdSummaryInfo();
	private CmdFileHeader header = new CmdFileHeader();
	private int deflateLevel = 1;
	/**
	 * nowrap is true, so blocks are raw deflate data with no zlib header or checksum; level 1
	 * favours speed over size.
	 */
	private Deflater deflater = new Deflater(deflateLevel, true);
	private ExpandableByteBuffer dataBuffer;
	private DataWriter dataStream;
	private ExpandableByteBuffer compressedBuffer;
	/**
	 * 16 KiB chunk that deflate output is copied through; it is taken from ByteArrayAllocator and
	 * handed back in close.
	 */
	private byte[] transferBuffer;
	// 3: commands are grouped into blocks; other types write each command directly.
	private int recordType = 3;
	/**
	 * Every timestamp in the file is stored as an int count of milliseconds since this moment.
	 */
	private long startTime;
	private int commandCount;
	/**
	 * File position where the current block's record will start, taken by resetBlock and stored in
	 * the summary by flushBlock.
	 */
	private long blockOffset;
	private int maxCommandsPerBlock = 5000;
	private String cmdFileVersion = "1.0";
	private int flushIntervalMs = 5000;
	private long lastFlushTime;
	/**
	 * Guards recordStream, both inside the synchronized methods and in recordPacket, which is not
	 * synchronized.
	 */
	private ReentrantLock lock = new ReentrantLock();

	/**
	 * Only allocates buffers; the file is not touched until init.
	 */
	public CmdFileRecorder(String filePath) {
		this.filePath = filePath;
		dataBuffer = new ExpandableByteBuffer(bufferSize);
		dataStream = new DataWriter(dataBuffer);
		compressedBuffer = new ExpandableByteBuffer(bufferSize);
		transferBuffer = ByteArrayAllocator.get(16 * 1024);
	}


	@Override
	public synchronized void init(TransEnvironment transEnv) throws IOException {
		// Block mode (3), with no event file and no consumer UUID in the header.
		init(transEnv, null, null, 3);
	}

	@Override
	public synchronized void init(TransEnvironment transEnv, String eventFile, String consumeUUID,
			int recordType) throws IOException {
		this.recordType = recordType;

		File file = new File(filePath);
		// filePath must have a parent directory part here; any missing parent directories are
		// created.
		file.getParentFile().mkdirs();

		// The file is opened in append mode and only truncated after lockFile succeeds, so a file
		// whose lock is held elsewhere is left as it was.
		FileOutputStream fos = new FileOutputStream(filePath, true);
		lockFile(fos);
		fos.getChannel().truncate(0);
		recordStream = new DataWriter(new BufferedOutputStream(fos, 16 * 1024));

		// recordStream writes go through this lock because recordPacket is not synchronized.
		lock.lock();
		try {
			header.setEventFile(eventFile);
			header.setConsumerUuid(consumeUUID);
			header.setRecordType(recordType);
			header.setVersion(cmdFileVersion);
			header.setProtocol(transEnv.getProtocol());
			header.setSessionId(transEnv.getSessionId());

			startTime = System.currentTimeMillis();
			header.setCreateTime(startTime);
			header.setUuid(KeyGenerator.generate().toString());
			header.setScreenResolution(transEnv.getScreenResolution());

			CmdFileWriter.writeFileHeader(recordStream, header);
			recordStream.flush();
			lastFlushTime = System.currentTimeMillis();
		} finally {
			lock.unlock();
		}

		// Must follow the header write, because resetBlock takes blockOffset from the stream
		// count, which now includes the header.
		resetBlock();
		log.info("created record file: {}", filePath);
	}

	/**
	 * tryLock returns null when another program holds the lock; if it throws, lock also stays
	 * null, so both cases close the stream and throw. The FileLock is not kept, so it lasts as
	 * long as the channel stays open.
	 */
	private void lockFile(FileOutputStream fos) throws IOException {
		FileLock lock = null;
		try {
			lock = fos.getChannel().tryLock();
		} catch (Throwable e) {
			IoUtils.closeQuietly(fos);
		}

		if (lock == null) {
			IoUtils.closeQuietly(fos);
			throw new IOException("lock record file failed");
		}
	}

	@Override
	public synchronized void close() {
		try {
			if (recordStream != null) {
				record(new StateCommand("close"));
				if (recordType == 3 && commandCount > 0) {
					flushBlock();
				}

				lock.lock();
				try {
					// Byte count before the summary, passed to writeSummary as the record data
					// length.
					long recordFileLen = recordStream.getCount();
					CmdFileWriter.writeSummary(recordStream, recordFileLen, summary);

					recordStream.flush();
					recordStream.close();

					log.info("closed record file: {}, len: {}", filePath, recordStream.getCount());
					recordStream = null;
				} finally {
					lock.unlock();
				}
			}

			if (transferBuffer != null) {
				ByteArrayAllocator.release(transferBuffer);
				transferBuffer = null;
			}
			if (dataBuffer != null) {
				dataBuffer.release();
				dataBuffer = null;
			}
			if (compressedBuffer != null) {
				compressedBuffer.release();
				compressedBuffer = null;
			}
			// Frees the deflater's native memory; no block can be compressed after this.
			deflater.end();
		} catch (IOException e) {
			log.error("close record file failed: " + e.toString(), e);
		}
	}

	@Override
	public synchronized void tryFlush() throws IOException {
		if (recordStream != null) {
			if (System.currentTimeMillis() - lastFlushTime > flushIntervalMs) {
				if (recordType == 3) {
					flushBlock();
				} else {
					recordStream.flush();
				}
			}
		}
	}

	@Override
	public synchronized void record(Command cmd) throws IOException {
		// A block is also written out once 5 s have passed, so a slow trickle of commands still
		// reaches the file. If the block is full, the second appendToBlock runs on an empty block,
		// and an empty block accepts a command of any size, so the command is not lost.
		if (recordType == 3) {
			if (System.currentTimeMillis() - lastFlushTime > flushIntervalMs
					|| !appendToBlock(cmd)) {
				flushBlock();
				appendToBlock(cmd);
			}
		} else {
			writeCommand(cmd);
		}
	}

	/**
	 * Each entry costs 7 bytes plus the data: a 4-byte time delta and a 3-byte length. For
	 * example, with 65000 bytes buffered, a 600-byte command needs 65000 + 600 + 7 = 65607 >
	 * 65536, so it returns false; a command larger than 64 KiB is still taken when the block is
	 * empty, and the buffer grows.
	 */
	private boolean appendToBlock(Command cmd) throws IOException {
		int cmdDataLen = cmd.getDataLen();
		if (commandCount < maxCommandsPerBlock && (dataStream.getCountInt() <= 0 || dataStream
				.getCountInt() + cmdDataLen + 7 <= bufferSize)) {
			dataStream.writeInt((int) (cmd.getCreateTime() - startTime));
			dataStream.writeMedium(cmdDataLen);
			dataStream.write(cmd.getDataBuffer(), 0, cmdDataLen);
			commandCount++;
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Block record layout: type byte 3, int time, medium command count, boolean compressed flag,
	 * medium length, then the data. An empty block writes nothing but still resets the flush
	 * timer.
	 */
	private void flushBlock() throws IOException {
		int rawDataLen = dataBuffer.size();
		if (rawDataLen > 0) {
			boolean needCompress = true;
			byte[] rawData = dataBuffer.getBuffer();
			compressedBuffer.reset();
			deflater.reset();
			deflater.setInput(rawData, 0, rawDataLen);
			deflater.finish();

			// fall back to raw data when compression does not shrink it.
			while (!deflater.finished()) {
				int compressedSize = deflater.deflate(transferBuffer, 0,
						transferBuffer.length);
				if (compressedSize == 0
						|| compressedBuffer.size() + compressedSize > rawDataLen) {
					needCompress = false;
					break;
				} else {
					compressedBuffer.write(transferBuffer, 0, compressedSize);
				}
			}

			// blockOffset was taken when the block was last reset, and that is where the record
			// written below begins.
			summary.addIndex(blockOffset, commandCount);

			lock.lock();
			try {
				recordStream.write(3); // block record
				recordStream.writeInt((int) (System.currentTimeMillis() - startTime));
				recordStream.writeMedium(commandCount);
				recordStream.writeBoolean(needCompress);

				if (needCompress) {
					int compressedLen = compressedBuffer.size();
					recordStream.writeMedium(compressedLen);
					recordStream.write(compressedBuffer.getBuffer(), 0, compressedLen);
				} else {
					recordStream.writeMedium(rawDataLen);
					recordStream.write(rawData, 0, rawDataLen);
				}
				recordStream.flush();
			} finally {
				lock.unlock();
			}

			resetBlock();
		}
		lastFlushTime = System.currentTimeMillis();
	}

	private void resetBlock() {
		dataBuffer.reset();
		dataStream.reset();
		commandCount = 0;
		blockOffset = recordStream.getCount();
	}

	/**
	 * Single-command record: type byte 1, int time delta, medium metadata length plus metadata,
	 * then medium data length plus data. The metadata buffer is released once written.
	 */
	protected void writeCommand(Command command) throws IOException {
		lock.lock();
		try {
			summary.addIndex(recordStream.getCount(), 1);
			recordStream.write(1); // single command record
			recordStream.writeInt((int) (command.getCreateTime() - startTime));
			ExpandableByteBuffer metaBuffer = command.getMetaDataBuffer();
			if (metaBuffer != null && metaBuffer.size() > 0) {
				recordStream.writeMedium(metaBuffer.size());
				metaBuffer.writeTo(recordStream);
				metaBuffer.release();
			} else {
				recordStream.writeMedium(0);
			}
			recordStream.writeMedium(command.getDataLen());
			command.writeDataTo(recordStream);

			// Only flushes when the interval has passed; otherwise the bytes stay in the
			// BufferedOutputStream until a later flush.
			if (System.currentTimeMillis() - lastFlushTime > flushIntervalMs) {
				recordStream.flush();
				lastFlushTime = System.currentTimeMillis();
			}
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Packet record: type byte 2, int time, int length, the bytes, float ratio, then x, y, w and h
	 * as ints. The time is the moment of writing, not a command time.
	 */
	@Override
	public void recordPacket(byte[] packetData, int dataOffset, int compressedLen, float ratio,
			int x, int y, int w, int h) throws IOException {
		lock.lock();
		try {
			long offset = recordStream.getCount();
			// Summary weight is 1 below a ratio of 1, else 1 + its integer part; for example,
			// ratio 2.7 gives 3.
			if (ratio < 1f) {
				summary.addIndex(offset, 1);
			} else {
				summary.addIndex(offset, 1 + (int) ratio);
			}

			recordStream.write(2); // packet record
			recordStream.writeInt((int) (System.currentTimeMillis() - startTime));

			recordStream.writeInt(compressedLen);
			recordStream.write(packetData, dataOffset, compressedLen);

			recordStream.writeFloat(ratio);
			recordStream.writeInt(x);
			recordStream.writeInt(y);
			recordStream.writeInt(w);
			recordStream.writeInt(h);
		} finally {
			lock.unlock();
		}
	}

	@Override
	public String getRecordFile() {
		return filePath;
	}

	@Override
	public String getCmdFileVersion() {
		return cmdFileVersion;
	}

}
