/*
 * Turns files on disk into FileInfo records holding a name, an MD5 checksum and a file URI, and
 * collects these records for a directory tree. transformDir walks the tree and applies the
 * two-argument transform with parentDir as the base, so names are relative paths with "/"
 * separators. Missing, hidden or non-regular files give null and are left out.
 */
package com.zentario.gateway.upgrade;

import com.zentario.common.gateway.FileInfo;
import com.zentario.common.util.ChecksumUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DownloadHelper {
	private static Logger log = LoggerFactory.getLogger(DownloadHelper.class);

	/**
	 * name为Local环境中的文件名，不含路径
	 */
	public static FileInfo transform(Path path) {
		// Here the name is the bare file name, so the subdirectory part is lost.
		File file = path.toFile();
		if (file != null) {
			if (file.exists() && file.isFile() && !file.isHidden()) {
				FileInfo fileInfo = new FileInfo();
				fileInfo.setName(file.getName());
				fileInfo.setChecksum(ChecksumUtil.getFileMD5Checksum(file.getAbsolutePath()));
				fileInfo.setUri(file.toURI().toString());

				return fileInfo;
			}
		}
		return null;
	}

	/**
	 * name为Local环境中的文件path相对于dir的路径，路径分隔符地址为"/"，例如:"cloudGateway.phar"
	 */

	public static FileInfo transform(Path dir, Path path) {
		File file = path.toFile();
		if (file != null) {
			// Files outside dir give null, so every name is a path below dir.
			if (file.exists() && file.isFile() && !file.isHidden() && file.toPath().startsWith(dir)) {
				FileInfo fileInfo = new FileInfo();
				fileInfo.setName(file.getName());
				if (dir != null) {
					// Replaces the bare name set just above with the relative path.
					fileInfo.setName(dir.relativize(path).toString().replaceAll("\\\\", "/"));
				} else {
					fileInfo.setName(file.getName());
				}

				fileInfo.setChecksum(ChecksumUtil.getFileMD5Checksum(file.getAbsolutePath()));
				fileInfo.setUri(file.toURI().toString());
				return fileInfo;
			}
		}
		return null;
	}

	public static Set<FileInfo> transformDir(String parentDir) {
		return transformDir(parentDir, null);
	}

	public static Set<FileInfo> transformDir(String parentDir, String dir) {
		// 相对路径name
		Path relDir = Paths.get(parentDir);
		// dir narrows the walk to one subdirectory, but names stay relative to parentDir, e.g.
		// parentDir "/opt/gw/downloads" with dir "cloudGateway" gives
		// "cloudGateway/cloudGateway.phar".
		Path walkDir = dir != null ? Paths.get(parentDir, dir) : relDir;
		Set<FileInfo> fileInfos = new HashSet<>();
		try {
			// 遍历
			Files.walkFileTree(walkDir, new SimpleFileVisitor<Path>() {
				@Override
				public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
					FileInfo fileInfo = transform(relDir, file);
					if (fileInfo != null) {
						fileInfos.add(fileInfo);
					}
					return FileVisitResult.CONTINUE;
				}
			});
		} catch (IOException e) {
			// The records collected before the error are still returned; a directory that does not
			// exist gives an empty set.
			log.error("error walkFileTree {}", walkDir, e);
		}
		return fileInfos;

	}

}
