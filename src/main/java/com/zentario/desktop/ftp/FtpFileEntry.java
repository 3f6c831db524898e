/*
 * Represents one path on a remote FTP server as a file of the embedded FTP server, backed by the
 * logged-in user's FTP client. Metadata is loaded lazily by loadFtpFile, which asks the remote
 * server and caches the answer in cachedFile, with two shared sentinel objects standing for the
 * root and for a path that was not found; the metadata queries all read that cache. Delete, rename
 * and mkdir go straight to the remote server, report to the transfer history and then refresh the
 * cache. Transfers are handed to FtpInputStream and FtpOutputStream, whose close finishes the
 * remote command.
 */
package com.zentario.desktop.ftp;

import com.zentario.desktop.util.FileHistoryReporter;
import com.zentario.desktop.util.StringUtils2;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.apache.commons.net.ftp.FTPFile;
import org.apache.ftpserver.ftplet.FtpFile;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FtpFileEntry implements FtpFile {
	
	private final Logger logger = LoggerFactory.getLogger(FtpFileEntry.class);
	
	/**
	 * Sentinel cached when a path cannot be found remotely; doesExist, isReadable and isRemovable
	 * test for it by identity, so it must stay one shared instance.
	 */
	private static FTPFile missingFile = new FTPFile();
	
	/**
	 * Sentinel for the root path, reporting a directory without any remote lookup; isRemovable
	 * refuses it by identity.
	 */
	private static FTPFile rootFile = new FTPFile(){
		@Override
		public boolean isDirectory(){
			return true;
		}
		
		@Override
		public boolean isFile(){
			return false;
		}

	};

	private final FtpUser session;
	/**
	 * Volatile so the double-checked locking in loadFtpFile sees a value set by another thread;
	 * null means not loaded yet.
	 */
	private volatile FTPFile cachedFile;
	private final String path;
	
	/**
	 * Guards only the loading of cachedFile.
	 */
	private Object lock = new Object();
	
	/**
	 * A null path becomes the root, and the root gets its sentinel at once; other paths stay
	 * unloaded until first queried.
	 */
	public FtpFileEntry(String path, FtpUser session) {
		super();
		if(path == null){
			path = "/";
		}
		
		this.path = path;
		this.session = session;

		if ("/".equals(path)) {
			cachedFile = rootFile;
		}
	}
	
	
	/**
	 * Lets listFiles pre-fill the cache with the listing entry, so a child needs no lookup of its
	 * own; the path is taken as given, without the null check.
	 */
	public FtpFileEntry(String path, FtpUser session, FTPFile file) {
		super();
		
		this.path = path;
		this.session = session;
		this.cachedFile = file;
		
	}

	@Override
	public String getAbsolutePath() {
		String fileName = path;
		int filelen = fileName.length();
		// Drops one trailing slash except on the root: "/a/b/" gives "/a/b", while "/" stays "/".
		if ((filelen != 1) && (fileName.charAt(filelen - 1) == '/')) {
			fileName = fileName.substring(0, filelen - 1);
		}
		return fileName;
	}//getAbsolutePath

	/**
	 * Returns the last segment after dropping one trailing slash: "/a/b/" gives "b", and a path
	 * with no slash is returned whole; the root is returned as "/".
	 */
	@Override
	public String getName() {
		if(path.equals("/")) return "/";
		
		String fileName = path;
		int filelen = path.length();
		if (fileName.charAt(filelen - 1) == '/') {
			fileName = fileName.substring(0, filelen - 1);
		}
		int index = fileName.lastIndexOf('/');
		if (index != -1) {
			fileName = fileName.substring(index + 1);
		}
		return fileName;
		
	}//getName

	@Override
	public boolean isHidden() {
		return false;
	}

	@Override
	public boolean isDirectory() {
		return loadFtpFile().isDirectory();
	}

	@Override
	public boolean isFile() {
		return loadFtpFile().isFile();
	}

	@Override
	public boolean doesExist() {
		return loadFtpFile() != missingFile;
	}

	@Override
	public long getSize() {
		long size = loadFtpFile().getSize();
		// A negative size from the cached entry is reported as 0.
		if(size >= 0L) return size;
		
		return 0;
	}

	@Override
	public String getOwnerName() {
		return "user";
	}

	@Override
	public String getGroupName() {
		return "group";
	}

	@Override
	public int getLinkCount() {
		return isDirectory() ? 3 : 1;
	}

	@Override
	public long getLastModified() {
		// Falls back to the current time when the cached entry has no timestamp.
		Calendar tstamp = loadFtpFile().getTimestamp();
		if(tstamp != null){
			return tstamp.getTimeInMillis();
		}else{
			return System.currentTimeMillis();
		}
	}

	@Override
	public boolean setLastModified(long time) {
		
		Date date = new Date(time); 
		//MFMT takes the time in UTC
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
		// Example: a time of 0 is sent as 19700101000000.
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		try {
			// The cache is refreshed after the call whether or not the server accepted it; an
			// IOException skips the refresh and yields false.
			boolean ret = session.getFtpClient().setModificationTime(getAbsolutePath(), format.format(date));
			
			//clean...
			clearCache();
			
			return ret;
		} catch (IOException e) {
			return false;
		}
		
	}

	@Override
	public boolean isReadable() {
		FTPFile file = loadFtpFile();
		if(file == null || file == missingFile) return false;
		return true;
	}

	@Override
	public boolean isWritable() {
		return true;
	}

	@Override
	public boolean isRemovable() {
		FTPFile file = loadFtpFile();
		if(file == null || file == missingFile || file == rootFile) return false;
		return true;
	}

	@Override
	public boolean delete() {
		try {
			boolean ret = false;
			// The cached type picks removeDirectory or deleteFile. The history report below is
			// sent whatever the server answered, and its size comes from the metadata cached
			// before the delete, since clearCache runs only afterwards.
			if(isDirectory()){
				ret = session.getFtpClient().removeDirectory(getAbsolutePath());
			}else {
				ret = session.getFtpClient().deleteFile(getAbsolutePath());
			}
			
			//report transfer history...
			FileHistoryReporter.reportDelete(
					getAbsolutePath(), //file url
					StringUtils2.fileNameOf(this.getAbsolutePath()), //full name
					this.getAbsolutePath().endsWith("/"), //is directory
					getSize(),	//file size
					"ftp", //protocol name
					session.getEnvironment().getFileCopySessionId(), //session id
					0); //transfer action
			
			//clean...
			clearCache();
			return ret;
		} catch (IOException e) {
			return false;
		}
	}

	@Override
	public boolean move(FtpFile dest) {
		try {
			// The report takes the target name from dest and the size from this entry's cache
			// before clearCache reloads the old path.
			boolean ret = session.getFtpClient().rename(getAbsolutePath(), dest.getAbsolutePath());
			
			//report transfer history...
			FileHistoryReporter.reportRename(
					getAbsolutePath(), //file url
					StringUtils2.fileNameOf(dest.getAbsolutePath()),	//target name
					StringUtils2.fileNameOf(this.getAbsolutePath()), //full name
					this.getAbsolutePath().endsWith("/"), //is directory
					getSize(),	//file size
					"ftp", //protocol name
					session.getEnvironment().getFileCopySessionId(), //session id
					0); //transfer action: rename...
			
			//clean...
			clearCache();
			return ret;
		} catch (IOException e) {
			return false;
		}
	}

	@Override
	public boolean mkdir() {
		try {
			// The mkdir report follows whatever the server answered, and clearCache reloads the
			// path so a new directory is seen by later queries.
			boolean ret = session.getFtpClient().makeDirectory(getAbsolutePath());
			
			//report transfer history...
			FileHistoryReporter.reportMkdir(
					getAbsolutePath(), //file url
					StringUtils2.fileNameOf(this.getAbsolutePath()),	//full name
					"ftp", //protocol name
					session.getEnvironment().getFileCopySessionId(), //session id
					0); //transfer action: mkdir...
			
			clearCache();
			return ret;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Exposes the cached remote metadata, loading it on first use; getPhysicalFile returns the
	 * same object.
	 */
	public FTPFile getFtpFile() {
		return loadFtpFile();
	}

	@Override
	public List<FtpFile> listFiles() {
		// Stays empty if the listing throws, so an I/O failure yields an empty list, while a null
		// listing yields null.
		FTPFile[] ftpFiles = new FTPFile[0];
		try {
			ftpFiles = session.getFtpClient().listFiles(this.path);
		} catch (IOException e) {
			logger.error("list file failed", e);
		}
		if (ftpFiles == null) {
			return null;
		}
		String absPath = getAbsolutePath();
		// Children are built from this path plus one slash: "/docs" and "a.txt" give
		// "/docs/a.txt", and the root gives "/a.txt".
		if (absPath.charAt(absPath.length() - 1) != '/') {
			absPath = absPath + '/';
		}

		FtpFile[] virFiles = new FtpFile[ftpFiles.length];
		for (int i = 0; i < ftpFiles.length; i++) {
			FTPFile ftpFile = ftpFiles[i];
			String fullName = absPath + ftpFile.getName();
			virFiles[i] = new FtpFileEntry(fullName, session, ftpFile);
		}
		return Collections.unmodifiableList(Arrays.asList(virFiles));
	}//listFiles
	
	@Override
	public OutputStream createOutputStream(long offset) throws IOException {
		// Upload permission comes from the session's transit environment.
		if(!this.session.getEnvironment().canUpload()){
			throw new IOException("[Acmegate] Upload is not allowed!");
		}
		
		// The restart offset is set before the store call, which sends it ahead of the transfer
		// when it is above 0; the wrapping stream's close completes the pending command.
		session.getFtpClient().setRestartOffset(offset);
		return new FtpOutputStream(session, session.getFtpClient().storeFileStream(getAbsolutePath()), this);
	}//createOutputStream

	@Override
	public InputStream createInputStream(long offset) throws IOException {
		if(!this.session.getEnvironment().canDownload()){
			throw new IOException("[Acmegate] Download is not allowed!");
		}
		
		session.getFtpClient().setRestartOffset(offset);
		return new FtpInputStream(session, session.getFtpClient().retrieveFileStream(getAbsolutePath()), this);
	}//createInputStream
	
	/**
	 * Equality compares the raw path string, so "/a" and "/a/" are different entries; hashCode
	 * uses the same string.
	 */
	@Override
	public boolean equals(Object obj){
		if(obj instanceof FtpFileEntry){
			return this.path.equals(((FtpFileEntry)obj).path);
		}else{
			return false;
		}
	}//equals
	
	@Override
	public int hashCode(){
		try{
			return this.path.hashCode();
		}catch(Exception e){
			return 0;
		}
	}//hashCode
	
	/**
	 * Loads metadata with double-checked locking: first mlistFile, whose failures are ignored,
	 * then a search of the parent listing for the name, and finally the missing sentinel, so a
	 * completed load leaves a non-null value.
	 */
	private FTPFile loadFtpFile() {
		if (cachedFile == null) {
			synchronized (lock) {
				if (cachedFile == null) {
					String path = getAbsolutePath();
					
					//打开一个路径或文件的详细信息
					try {
						cachedFile = session.getFtpClient().mlistFile(path);
					}catch(Throwable e) {
					}
					
					//mlist failed: look the file up in its parent directory listing
					if(cachedFile == null) {
						//prepare ftp file to be cached...
						String fileName = getName();
						String parentPath;
						// Example: "/a/b.txt" gives parent "/a" and name "b.txt"; "/x" has its
						// slash at 0 and gets parent "/".
						int slashIndex = path.lastIndexOf('/');
						if (slashIndex == 0) {
							parentPath = "/";
						}else{
							parentPath = path.substring(0, slashIndex);
						}
						try {
							FTPFile[] ftpFiles = session.getFtpClient().listFiles(parentPath);
							if (ftpFiles != null) {
								for (FTPFile ftpFile : ftpFiles) {
									if (fileName.equals(ftpFile.getName())) {
										cachedFile = ftpFile;
										break;
									}
								}
							}
						} catch (IOException e) {
							logger.info("cat not get remote ftp file", e);
						}
						if (this.cachedFile == null) {
							this.cachedFile = missingFile;
						}
					}
				}
			}
		}
		return this.cachedFile;
	}//loadFtpFile
	
	/**
	 * Empties the cache and reloads it at once, so later queries reflect the server's state after
	 * the change.
	 */
	private void clearCache(){
		this.cachedFile = null;
		loadFtpFile();
	}
	
	@Override
	public Object getPhysicalFile() {
		return getFtpFile();
	}//getPhysicalFile
}
