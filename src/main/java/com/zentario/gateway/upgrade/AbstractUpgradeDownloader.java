/*
 * Downloads upgrade files over HTTP into the "downloads" directory from Env, checks each against
 * an MD5 checksum, and removes stale files there. At startup a daily task deletes files older than
 * one day, except the relative paths in retainedPaths, which subclasses supply through
 * addRetainedPaths outside SaaS mode. A batch download skips entries already found on disk and
 * counts the files saved. A single-file download tries the given prefix, then each endpoint from
 * setEndpoints, and then the whole sequence again without the proxy. Each attempt writes to a
 * temporary file, fetches a ".md5sum" file first to fill in a missing expected checksum, and moves
 * the file into place only when the checksums match.
 */
package com.zentario.gateway.upgrade;

import com.zentario.common.gateway.FileInfo;
import com.zentario.common.io.FileHelper;
import com.zentario.common.networking.HttpDownloadUtil;
import com.zentario.common.networking.HttpFileEntry;
import com.zentario.common.networking.ProxyConfig;
import com.zentario.common.util.ChecksumUtil;
import com.zentario.common.util.FileUtil;
import com.zentario.common.util.IOUtil;
import com.zentario.common.util.StringUtil;
import com.zentario.common.util.__;
import com.zentario.gateway.Env;
import com.zentario.gateway.lifecycle.GatewayContext;
import com.zentario.stunnel.util.RequestIdGenerator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class AbstractUpgradeDownloader implements UpgradeDownloader {
	private Logger log = LoggerFactory.getLogger(getClass());
	private File downloadDir;
	/**
	 * Fallback gateway addresses tried after the first attempt fails; null means there are none,
	 * and setEndpoints never sets it back to null.
	 */
	protected List<String> endpoints=null;

	@Autowired
	private ScheduledExecutorService eventExecutor;
	@Autowired
	private UpgradeService upgradeService;
	@Autowired
	private GatewayContext gatewayContext;

	/**
	 * Paths relative to downloadDir, written with "/" separators, that the daily sweep never
	 * deletes; it is filled once, in setup.
	 */
	private Set<String> retainedPaths = new HashSet<String>();

	@PostConstruct
	private void setup() {
		// In SaaS mode the set stays empty, so any file under downloads can expire.
		if (!gatewayContext.isSaas()) {
			addRetainedPaths(retainedPaths);
		}
		// download also reads downloadDir, so setup must have run before any download call.
		downloadDir = Env.getRelative("downloads");
		downloadDir.mkdirs();
		final Path downloadPath = downloadDir.toPath();
		final Path cgBinPath = Env.getRelative("downloads/cloudGateway").toPath();

		// An initial delay of 0 runs a sweep at once at startup, then every day.
		eventExecutor.scheduleAtFixedRate(new Runnable() {

			@Override
			public void run() {
				// delete files older than 1 day
				try {
					Files.walkFileTree(Paths.get(downloadDir.getAbsolutePath()), new SimpleFileVisitor<Path>() {
						@Override
						public FileVisitResult visitFile(Path path, BasicFileAttributes attrs) throws IOException {
							try {
								Path rpath = downloadPath.relativize(path);
								// Windows separators are normalized so the path matches
								// retainedPaths, e.g. "cloudGateway\cloudGateway.phar" becomes
								// "cloudGateway/cloudGateway.phar".
								String pathStr = rpath.toString().replaceAll("\\\\", "/");

								if (retainedPaths.contains(pathStr)) {
									return FileVisitResult.CONTINUE;
								}

								File file = path.toFile();
								// Only files are visited, so directories stay even when empty; a
								// file last modified 25 hours ago is 90,000,000 ms old, more than
								// 86,400,000, and is deleted.
								if (System.currentTimeMillis() - file.lastModified() > TimeUnit.DAYS.toMillis(1)) {
									Files.delete(path);
									log.info("delete expired file : " + file);
								}
							} catch (Exception e) {
								// The per-file catch keeps the walk going after one failed delete.
								log.error("delete expired file fail", e);
							}

							return FileVisitResult.CONTINUE;
						}
					});
				} catch (Throwable e) {
					// A failed walk is logged only at debug level; the next daily run tries again.
					log.debug("walk file tree and delete expired files fail : ", e);
				}

			}
		}, 0, 1, TimeUnit.DAYS);

	}

	/**
	 * Hook for subclasses to add retained relative paths; setup calls it once, before the sweep is
	 * scheduled, and never in SaaS mode.
	 */
	protected void addRetainedPaths(Set<String> retainedPaths) {
	}

	@Override
	public int download(String downloadPrefix, Set<FileInfo> files, ProxyConfig config) {
		if (files == null || files.size() == 0) {
			return 0;
		}

		Path downloadPath = downloadDir.toPath();
		// 获取目录列表
		Set<FileInfo> fileSet = DownloadHelper.transformDir(downloadDir.getAbsolutePath());
		int downloadedCount = 0;
		for (FileInfo fileInfo : files) {
			// The skip depends on FileInfo equality against what is on disk, including entries in
			// subdirectories.
			if (fileSet.contains(fileInfo)) {
				log.debug("file already exists : " + fileInfo);
				continue;
			}
			log.debug("downloading " + fileInfo.getName());
			// A name may contain subdirectories such as "cloudGateway/cloudGateway.phar";
			// doDownload creates the missing parent directories.
			File saveTo = new File(Env.getRelative("downloads"), fileInfo.getName());
			// an older file of the same name stays when the download is refused
			if (download(downloadPrefix, fileInfo, saveTo, config)) {

				downloadedCount++;

				log.info("file download success :" + fileInfo.getName());
				// 将下载的文件放入set，例如cloudGateway/cloudGateway.phar
				FileInfo downloaded = DownloadHelper.transform(downloadPath, saveTo.toPath());
				fileSet.add(downloaded);
			}

		}
		// Skipped and failed files are not counted.
		return downloadedCount;
	}

	@Override
	public void getChecksum(String remoteUrl, FileInfo fileInfo, ProxyConfig config) {
		HttpFileEntry entry = null;
		URL url = null;
		try {
			url = new URL(remoteUrl + ".md5sum");
			entry = HttpDownloadUtil.getHttpFileEntry(url, config, 30000, 30000, gatewayContext.getDefaultHeaders());
			if (entry.getHttpCode() == 200 && entry.getInputStream() != null) {
				String md5sum = FileUtil.readStringFromFile(entry.getInputStream());
				if (md5sum != null) {
					md5sum = md5sum.trim();
				}

				// 32 is the length of a hex MD5 digest; any other trimmed body is rejected.
				if (md5sum != null && md5sum.length() == 32) {
					String expected = fileInfo.getChecksum();
					if (md5sum.equals(expected)) {
						log.info("FileInfo {} has same md5sum {} from {}", fileInfo.getName(), md5sum, url);
					} else if (expected == null || expected.trim().isEmpty()) {
						fileInfo.setChecksum(md5sum);
					} else {
						log.error("FileInfo {} md5sum is {},different with {} from {} ", fileInfo.getName(),
								expected, md5sum, url);
					}
				} else {
					log.error("invalid md5sum {} from {}", md5sum, url);
				}
			} else {
				log.error("download file checksum error ：{} - {}", url, entry.getStatusLine());
			}
		} catch (Throwable e) {
			log.error("fail to download checksum file from {} - {} : {}", url, fileInfo, e.toString());
			return;
		} finally {
			// Runs on every exit, including the return from the catch block.
			IOUtil.close(entry);
		}

	}

	@Override
	public boolean download(String downloadPrefix, FileInfo fileInfo, File saveTo, ProxyConfig config) {
		// 先从指定的关口地址下载镜像。当下载失败时，使用关口列表逐一重试下载；
		boolean ok = doDownload(downloadPrefix, fileInfo, saveTo, config);
		if (!ok && this.endpoints != null) {
			// Iterates over a snapshot, so changes to the shared list during the loop do not
			// affect it.
			List<String> endpoints = new ArrayList<>(this.endpoints);
			for (String endpoint : endpoints) {
				if (!StringUtil.startWithIgnoreCase(endpoint, "http")) {
					endpoint = "http://" + endpoint;
				}
				// 下载关口地址需携带/downloads/cloudGateway路径
				String prefix = endpoint;
				if (!endpoint.endsWith("downloads/cloudGateway")) {
					prefix = StringUtil.joinPath(endpoint, "/downloads/cloudGateway");
				}
				// 已通过前期使用指定的关口的下载，故排除这个关口
				if (downloadPrefix != null && downloadPrefix.equalsIgnoreCase(prefix)) {
					continue;
				}
				// 依次采用非指定的关口的地址下载；
				ok = doDownload(prefix, fileInfo, saveTo, config);
				if (ok) {
					break;
				}
			}
		}
		// 如果使用了代理下载方式，则在使用非代理的方式继续下载
		if (config != null && !ok) {
			return download(downloadPrefix, fileInfo, saveTo, null);
		}
		return ok;
	}

	private boolean doDownload(String downloadPrefix, FileInfo fileInfo, File saveTo, ProxyConfig config) {
		if (fileInfo == null) {
			return false;
		}
		if (saveTo == null) {
			return false;
		}
		File targetFileTmp = null;
		HttpFileEntry entry = null;
		OutputStream outputStream = null;
		URL url = null;
		try {
			// A random suffix keeps parallel downloads of the same name apart, and the real target
			// is replaced only after verification.
			targetFileTmp = new File(saveTo.getAbsolutePath() + "." + RequestIdGenerator.randomRequestId());
			if (!targetFileTmp.getParentFile().exists()) {
				targetFileTmp.getParentFile().mkdirs();
			}
			targetFileTmp.createNewFile();
			String remoteUrl = null;
			if (downloadPrefix != null) {
				remoteUrl = StringUtil.joinPath(downloadPrefix, fileInfo.getName());
			} else {
				// Without a prefix the file's own URI is fetched, and the name is not used to
				// build the URL.
				remoteUrl = fileInfo.getUri();
			}
			url = new URL(remoteUrl);

			// The checksum is fetched before the body, so a blank expected checksum is filled in
			// before the comparison below.
			getChecksum(remoteUrl, fileInfo, config);

			entry = HttpDownloadUtil.getHttpFileEntry(url, config, 30000, 30000, gatewayContext.getDefaultHeaders());
			log.info("fetch {} : {}{} from {}", fileInfo.getName(), entry.getStatusLine(),
					(config != null && ProxyConfig.isProxyEnabled() ? " using proxy " + config.getProxy() : ""), url);

			// Non-200 answers are thrown here and caught below, so the method returns false.
			if (entry.getHttpCode() == 404) {
				throw new IOException("文件不存在");
			} else if (entry.getHttpCode() != 200) {
				throw new IOException("下载文件失败：http code=" + entry.getHttpCode() + ",message=" + entry.getStatusLine());
			}

			outputStream = new FileOutputStream(targetFileTmp);
			// A null limit is passed to copyProcess as 0.
			Integer speed = upgradeService.getUpgradeLimitSpeed();
			if (speed == null) {
				speed = 0;
			}
			IOUtil.copyProcess(entry.getInputStream(), outputStream, null, speed);
			// Streams are closed before hashing so all bytes are on disk; the finally block closes
			// them again.
			IOUtil.close(outputStream);
			IOUtil.close(entry);

			String checksum = ChecksumUtil.getFileMD5Checksum(targetFileTmp.getAbsolutePath());
			// On a mismatch the temporary file is removed in the finally block, and any existing
			// saveTo is left as it was.
			if (!checksum.equals(fileInfo.getChecksum())) {
				throw new IOException(__.$("checksum {} not match expected {}", checksum, fileInfo.getChecksum()));
			}
			FileHelper.safeMove(targetFileTmp, saveTo);
			// Success is judged by the target existing after the move.
			return saveTo.exists();

		} catch (Throwable e) {
			log.error("fail to download file from {} - {} : {}", url, fileInfo, e.toString());
		} finally {
			IOUtil.close(outputStream);
			IOUtil.close(entry);
			// The temporary file is removed on every exit, so failed attempts leave no partial
			// files.
			if (targetFileTmp != null) {
				targetFileTmp.delete();
			}
		}
		return false;
	}
	
	@Override
	public void setEndpoints(List<String> endpoints) {
		// A null list is ignored and the previous endpoints are kept.
		if (endpoints != null) {
			this.endpoints = endpoints;
		}
	}

}
