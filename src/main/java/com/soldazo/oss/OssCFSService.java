/*
 * Turns write calls at arbitrary offsets into one sequential append upload per path. write takes a
 * per-path lock and compares the requested offset with the current length, which comes from the
 * live job if there is one and otherwise from storage. It either queues the block at once or parks
 * it in RandomAppendCache until the gap is filled, and writeLoop then drains consecutive blocks to
 * the AppendDataWorker. The worker writes each block into a pipe whose read end a pooled job
 * streams to storage. submitFile sends an end marker, waits for the upload and checks the lengths,
 * while cancelFile drops the job and its queued data.
 */
package com.soldazo.oss;

import com.zentario.cloudstorage.AppendCloudStorageClient;
import com.zentario.cloudstorage.CloudObjectMetadata;
import com.zentario.cloudstorage.CloudStorageFactory;
import com.zentario.common.util.IOUtil;
import com.zentario.desktop.api.DesktopServiceFactory;
import com.zentario.desktop.api.disk.CFSService;
import com.zentario.desktop.api.disk.FileEntity;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class OssCFSService extends AbstractCloudStorageCFSService implements CFSService {

	@Override
	public boolean isKeyValueFS() {
	    return true;
    }

	/**
	 * Holds blocks that arrived ahead of the current length, keyed by path and offset, and
	 * supplies the per-path lock objects used by write.
	 */
	private RandomAppendCache cache = new RandomAppendCache();

	/**
	 * At most one active upload per path. While a path has an entry here, loadInfo and exists
	 * describe the file from the job instead of from storage.
	 */
	private Map<String, AppendDataJob> jobMap = new ConcurrentHashMap<String, AppendDataJob>();

	private AppendDataWorker appendDataWorker = new AppendDataWorker("OssAppendDataWorker", new AppendDataWorker.MessageOperation() {
		@Override
		public void handleMessage(AppendData data) {
			try {
				AppendDataJob job = jobMap.get(data.getPath());
				if (job == null) {
					// A job is missing once the path has been cancelled or submitted, so late
					// blocks are logged and dropped.
					log.error("忽略文件数据块, path={}, fileOffset={}, len={}",//
					    data.getPath(), data.getFileOffset(), data.getLength());
					return;
				}
				// An offset of -1 is the end marker queued by submitFile. Closing the pipe's write
				// end lets the upload job read end of stream so writeFromStream can return.
				if (data.getFileOffset() == -1) {
					IOUtil.closeQuietly(job.out);
					return;
				}
				// This blocks while the 512 KB pipe buffer is full, until the upload thread reads
				// more.
				job.out.write(data.getBuf(), data.getOffset(), data.getLength());

				// 更新文件元数据
				job.writtenContentLength += data.getLength();
				job.lastModifiedTime = System.currentTimeMillis();

				log.debug("real write file: {}, offset:{}, len:{}",//
				    data.getPath(),//
				    data.getFileOffset(),//
				    data.getLength());
			} catch (Throwable e) {
				log.error("handle oss append data failed", e);
			}
		}
	});

	/**
	 * Only a block at file offset 0 may start a job, and any other offset throws
	 * IllegalArgumentException. The job is registered, a pipe is built and a pooled task is
	 * started that uploads whatever is written into the pipe.
	 */
	protected AppendDataJob createAppendDataJob(final AppendData data) throws IOException {

		final String path = data.getPath();
		if (data.getFileOffset() != 0) {
			log.error("创建文件写入任务失败，偏移地址不是0, path={}, fileOffset={}, len={}",//
			    path,//
			    data.getFileOffset(), data.getLength());
			throw new IllegalArgumentException("创建文件写入任务失败，偏移地址不是0");
		}

		final AppendDataJob job = new AppendDataJob(data.getPath());
		jobMap.put(data.getPath(), job);

		PipedOutputStream pipedOut = new PipedOutputStream();
		// The pipe buffer is 512 * 1024 = 524288 bytes.
		final PipedInputStream in = new PipedInputStream(pipedOut, 512 * 1024);

		Future<?> future = DesktopServiceFactory.getJobPoolingService().submit(new Callable<Object>() {

			@Override
			public Object call() throws Exception {
				try {
					writeFromStream(path, in, null, false);
					return "success";
				} catch (Exception e) {
					log.error("write file failed", e);
					throw e;
				}
			}
		});

		job.in = in;
		job.out = pipedOut;
		job.future = future;

		return job;
	}

	public OssCFSService(CloudStorageFactory ossAccountFactory, String stsRoleSession, int sessionId,
	        CFSServiceListener cfsServiceListener) {
		super(ossAccountFactory, stsRoleSession, sessionId, cfsServiceListener);
	}

	@Override
	protected AppendCloudStorageClient client() {
		return (AppendCloudStorageClient) account().getOssClient();
	}

	/**
	 * Strips one leading slash, so "/a/b" becomes "a/b", while "a/b" is returned unchanged.
	 */
	@Override
	protected String preparePath(String path) {
		if (path.startsWith("/")) {
			path = path.substring(1);
		}
		return path;
	}

	@Override
    protected CloudObjectMetadata prepareCloudObjectMetadata(CloudObjectMetadata objectMetadata) {
		
		// Null metadata is returned as is. The creator headers are added only when both user id
		// and nickname are set, with the nickname URL-encoded as UTF-8 (for example "a b" becomes
		// "a+b"). sessionid is added whenever metadata is given.
		if (objectMetadata != null) {
			if (getUserId() != null && getNickname() != null) {
				objectMetadata.getUserHeaders().put("creator", getUserId() + "");
				try {
					objectMetadata.getUserHeaders().put("creatorname", URLEncoder.encode(getNickname(), "UTF-8"));
				} catch (UnsupportedEncodingException e) {
				}
			}
			objectMetadata.getUserHeaders().put("sessionid", getSessionId() + "");
		}
		return objectMetadata;
	}

	public boolean createNewFile(String path) throws IOException {
		if (exists(path)) {
			log.warn("create new file failed: already exists");
			throw new IOException("already exists");
		}
		log.debug("create new file: " + path);
		
		// 在0位置写入0长度数据使文件可见
		write(path, 0, new byte[0], 0, 0);
		return true;
	}

	public void write(String path, long offset, byte[] buf, int bufOffSet, int length) throws IOException {
		log.debug("request write file: {}, offset:{}, len:{}",//
		    path,//
		    offset,//
		    length);

		// Writes to paths marked as cancelled return silently without storing anything.
		if (cancelWriteFiles.containsKey(path)) {
			return;
		}

		// 不同文件可以并行
		Object lock = cache.getLock(path);
		synchronized (lock) {

			// 获取当前文件的长度
			FileEntity fileEntity = loadInfo(path, false);
			long objectLength = fileEntity.getSize();

			AppendData appendData = null;
			if (offset == 0 && objectLength > 0) {
				// 文件已有内容时不允许从0位置重新写入
				throw new IOException("文件名已经存在");
			}

			// Example: the length is 100 and a block arrives at offset 200. The block is cached at
			// 200, and poll(100) returns an earlier cached block at 100 if one exists. Otherwise
			// it returns null and writeLoop queues nothing.
			if (objectLength != offset) {
				// 暂时缓存乱序数据并提供下次写入正确数据
				log.debug("write file is not sequential:{}, object len:{}, write offset: {}, len:{}",//
				    path,//
				    objectLength,//
				    offset,//
				    length);
				cache.offer(path, offset, new AppendData(path, offset, buf, bufOffSet, length));
				// 写入后尝试从缓冲获取正确的数据
				appendData = cache.poll(path, objectLength);
			} else {
				appendData = new AppendData(path, offset, buf, bufOffSet, length);
			}

			// 写操作循环执行
			writeLoop(path, appendData, objectLength);
		}
	}

	/**
	 * Each pass queues one block, creating the job if none exists, advances the offset to the
	 * job's contentLength and polls the cache at that offset for the next block. Example: with
	 * contentLength 100 and a block of 100 bytes, the offset becomes 200 and the cache is polled
	 * at 200. Used capacity is raised once by the total, and any failure is rethrown as
	 * IOException.
	 */
	private long writeLoop(String path, AppendData appendData, long offset) throws IOException {

		try {
			int increaseCapacity = 0;

			while (appendData != null) {

				int length = appendData.getLength();

				log.debug("add file data to queue: {}, offset:{}, len:{}",//
				    path,//
				    offset,//
				    length);

				AppendDataJob job = jobMap.get(appendData.getPath());
				if (job == null) {
					job = createAppendDataJob(appendData);
				}
				// 通知写入数据
				appendDataWorker.offer(appendData);

				// 更新文件信息
				job.contentLength += appendData.getLength();
				offset = job.contentLength;
				increaseCapacity = increaseCapacity + length;

				// read next
				appendData = cache.poll(path, offset);
			}

			addUsedCapacity(increaseCapacity);

			return offset;
		} catch (Throwable e) {

			log.error("write file failed: {}, offset:{}, len:{}, error:{}",//
			    path, //
			    offset,//
			    appendData != null ? appendData.getLength() : 0, e.toString());
			log.error("", e);
			throw new IOException("write file failed: " + e.toString());
		}
	}

	@Override
	protected void cancelFile(String path) {

		// 从缓冲区中移除文件
		AppendDataJob job = jobMap.get(path);
		if (job != null) {

			// Used capacity is lowered by every byte queued for this job, not only the bytes
			// already uploaded.
			log.debug("cancel write file: {}, size: {}", path, job.contentLength);

			// 从写入任务缓存中移除
			jobMap.remove(path);

			// 清空消息队列中的数据
			appendDataWorker.clean(path);

			// 更新用户已用容量
			addUsedCapacity(-job.contentLength);

			// Closing the read end stops the upload job from reading further.
			IOUtil.closeQuietly(job.in);
		}
		// 清空乱序缓存中的数据
		cache.clean(path);
	}

	@Override
	protected void submitFile(String path) throws IOException {

		IOException ex = null;
		AppendDataJob job = jobMap.get(path);
		if (job != null) {

			// 发送结束标示
			appendDataWorker.offer(new AppendData(path, -1, null, 0, 0));
			try {
				// 等待上传结束
				job.future.get(600l, TimeUnit.SECONDS);

				// 检查写入长度
				if (job.contentLength != job.writtenContentLength) {
					throw new IOException("文件写入长度不正确");
				}
			} catch (Throwable e) {

				log.error("wait for job completing failed", e);

				// 发送中断信号
				job.future.cancel(true);

				ex = new IOException("文件写入失败");
			}
			// Closes the write end here too, in case the worker never reached the end marker.
			IOUtil.closeQuietly(job.out);

			// 清空缓存文件的相关数据
			jobMap.remove(path);
			appendDataWorker.clean(path);

			log.debug("file upload finished: {}, size: {}", path, job.contentLength);
		}

		// 检查乱序缓存中是否有剩余数据
		int remain = cache.clean(path);
		if (remain > 0) {
			log.error("文件写入不完整, file={}, 剩余数据块={}", path, remain);
			if (ex == null) {
				ex = new IOException("文件写入不完整");
			}
		}

		if (ex != null) {
			throw ex;
		}
	}

	public void setAttribute(String path, long createTime, long accessTime, long modifyTime, int attributes)
	        throws IOException {
		log.warn("OSS 未实现setAttribute : {}", realPath(path));
	}

	@Override
	public FileEntity loadInfo(String path, Boolean isDir) throws IOException {

		AppendDataJob job = jobMap.get(path);
		if (job != null) {
			FileEntity fileEntity = new FileEntity();

			// Both last access time and last write time come from the worker's most recent write.
			long lastModifiedTime = job.lastModifiedTime;
			fileEntity.setCreateTime(job.createTime);
			fileEntity.setLastAccessTime(lastModifiedTime);
			fileEntity.setLastWriteTime(lastModifiedTime);
			fileEntity.setDirectory(false);
			fileEntity.setName(path);
			fileEntity.setSize(job.contentLength);
			fileEntity.setExists(true);
			fileEntity.setReadonly(false);
			fileEntity.setHidden(false);

			return fileEntity;
		}
		return super.loadInfo(path, isDir);
	}

	@Override
	public boolean exists(String path) throws IOException {

		AppendDataJob job = jobMap.get(path);
		if (job != null) {
			return true;
		}

		return super.exists(path);
	}
}
