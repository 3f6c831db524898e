package com.zentario.common.gateway;

import java.util.Objects;

/**
 * A file of an upgrade: its name (a path relative to the download prefix), MD5 checksum and uri.
 */
public class FileInfo {
	private String name;
	private String checksum;
	private String uri;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getChecksum() {
		return checksum;
	}

	public void setChecksum(String checksum) {
		this.checksum = checksum;
	}

	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		FileInfo that = (FileInfo) o;
		return Objects.equals(name, that.name) && Objects.equals(checksum, that.checksum);
	}

	@Override
	public int hashCode() {
		return Objects.hash(name, checksum);
	}

	@Override
	public String toString() {
		return "FileInfo{name='" + name + "', checksum='" + checksum + "', uri='" + uri + "'}";
	}
}
