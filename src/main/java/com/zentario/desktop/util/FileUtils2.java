/*
 * Supplies file tree visitors for Files.walkFileTree: one sums sizes, one collects every visited
 * path into a caller list, and one deletes a tree bottom-up. The size counter logs unreadable
 * entries and keeps going, while the collector and the deleter log and rethrow, which stops the
 * walk.
 */
package com.zentario.desktop.util;

import static java.nio.file.FileVisitResult.CONTINUE;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileUtils2 {
	protected final static Logger log = LoggerFactory.getLogger(FileUtils2.class);

	/**
	 * Holds a running total, so a fresh instance is needed per walk or totals add up across walks.
	 */
	public static class FileSizeCounter extends SimpleFileVisitor<Path> {
		private long totalSize = 0;

		@Override
		public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
			return addDirectorySize(dir, attrs);
		}

		@Override
		public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
			return addFileSize(file, attrs);
		}

		@Override
		public FileVisitResult visitFileFailed(Path file, IOException exc) throws IOException {
			return onSizeFailed(file, exc);
		}

		public FileVisitResult addDirectorySize(Path dir, BasicFileAttributes attrs) throws IOException {
			// Directory entries add their own reported size too, which depends on the file system,
			// so the total can exceed the sum of file contents.
			this.totalSize += attrs.size();
			if (log.isDebugEnabled())
				log.debug("{}'s size is : {}, total : {}", dir.toString(), attrs.size(), this.totalSize);
			return CONTINUE;
		}

		public FileVisitResult addFileSize(Path file, BasicFileAttributes attrs) throws IOException {
			this.totalSize += attrs.size();
			if (log.isDebugEnabled())
				log.debug("{}'s size is : {}, total : {}", file.toString(), attrs.size(), this.totalSize);
			return CONTINUE;
		}

		/**
		 * Returning CONTINUE skips the failing entry; its size is simply left out of the total.
		 */
		public FileVisitResult onSizeFailed(Path file, IOException exc) throws IOException {
			Objects.requireNonNull(file);
			log.error("收集文件大小[{}]出错", file.toString(), exc);
			return CONTINUE;
		}

		public long getTotalSize() {
			return this.totalSize;
		}
	}

	/**
	 * Adds each directory before its contents, then each file, in walk order, into the list passed
	 * to the constructor, which is filled in place.
	 */
	public static class PathCollector extends SimpleFileVisitor<Path> {

		private List<Path> collectedPaths = null;

		public List<Path> getCollectedPaths() {
			return collectedPaths;
		}		
		
		public PathCollector(List<Path> paths) {
			this.collectedPaths = paths;
		}

		@Override
		public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
			return addDirectory(dir, attrs);
		}

		@Override
		public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
			return addFile(file, attrs);
		}

		@Override
		public FileVisitResult visitFileFailed(Path file, IOException exc) throws IOException {
			return onCopyFailed(file, exc);
		}

		public FileVisitResult addDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
			collectedPaths.add(dir);
			return CONTINUE;
		}

		public FileVisitResult addFile(Path file, BasicFileAttributes attrs) throws IOException {
			collectedPaths.add(file);
			return CONTINUE;
		}

		public FileVisitResult onCopyFailed(Path file, IOException exc) throws IOException {
			Objects.requireNonNull(file);
			log.error("复制文件[{}]出错", file.toString(), exc);
			// Rethrowing makes walkFileTree stop and throw this exception to its caller.
			throw exc;
		}
	}

	/**
	 * Holds no state and is shared; files are deleted as they are visited and each directory only
	 * after all its children.
	 */
	public final static FileVisitor<Path> deleteVisitor = new SimpleFileVisitor<Path>() {

		@Override
		public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
			return deleteFile(file, attrs);
		}

		@Override
		public FileVisitResult visitFileFailed(Path file, IOException exc) throws IOException {
			return onDeleteFailed(file, exc);
		}

		@Override
		public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
			// The exc from listing the directory is not checked; deletion is attempted anyway.
			return deleteDirectory(dir, exc);
		}

		public FileVisitResult deleteFile(Path file, BasicFileAttributes attrs) throws IOException {
			Objects.requireNonNull(file);
			Objects.requireNonNull(attrs);
			// deleteIfExists keeps a file already removed during the walk from raising an error.
			Files.deleteIfExists(file);
			return FileVisitResult.CONTINUE;
		}

		public FileVisitResult onDeleteFailed(Path file, IOException exc) throws IOException {
			Objects.requireNonNull(file);
			log.error("删除文件[{}]出错", file.toString(), exc);
			throw exc;
		}

		public FileVisitResult deleteDirectory(Path dir, IOException exc) throws IOException {
			Files.deleteIfExists(dir);
			return FileVisitResult.CONTINUE;
		}
	};
}
