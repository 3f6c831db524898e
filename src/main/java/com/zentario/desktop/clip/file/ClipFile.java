/*
 * Holds one clipboard file entry: whether it is a directory, its name and its size, with getters,
 * setters and a readable toString.
 */
package com.zentario.desktop.clip.file;

public class ClipFile {

	//是否是目录
	private boolean dir;
	//文件名
	private String fileName;
	//文件大小
	private long size;

	public ClipFile() {
	}

	/**
	 * Sets all three fields at once; the no-argument constructor leaves dir false, fileName null
	 * and size zero.
	 */
	public ClipFile(boolean dir, String fileName, long size) {
		this.dir = dir;
		this.fileName = fileName;
		this.size = size;
	}

	public boolean isDir() {
		return dir;
	}

	public void setDir(boolean dir) {
		this.dir = dir;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	@Override
	public String toString() {
		return "ClipFile{" +
				"dir=" + dir +
				", fileName='" + fileName + '\'' +
				", size=" + size +
				'}';
	}
}
