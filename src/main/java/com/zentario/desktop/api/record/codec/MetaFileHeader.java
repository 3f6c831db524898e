/*
 * Holds the meta file header: format version, creation time, key-frame version and
 * command-analysis version. Setters store values without checks.
 */
package com.zentario.desktop.api.record.codec;

public class MetaFileHeader {

	private String version;
	private long createTime;
	private String keyframeVersion;
	private String cmdAnalysisVersion;

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public long getCreateTime() {
		return createTime;
	}

	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}

	public String getKeyframeVersion() {
		return keyframeVersion;
	}

	public void setKeyframeVersion(String keyframeVersion) {
		this.keyframeVersion = keyframeVersion;
	}

	public String getCmdAnalysisVersion() {
		return cmdAnalysisVersion;
	}

	public void setCmdAnalysisVersion(String cmdAnalysisVersion) {
		this.cmdAnalysisVersion = cmdAnalysisVersion;
	}

	@Override
	public String toString() {
		// Used for logging. String fields are shown in single quotes, so an unset one prints as
		// 'null'.
		return "MetaFileHeader{" +
				"version='" + version + '\'' +
				", createTime=" + createTime +
				", keyframeVersion='" + keyframeVersion + '\'' +
				", cmdAnalysisVersion='" + cmdAnalysisVersion + '\'' +
				'}';
	}

}
