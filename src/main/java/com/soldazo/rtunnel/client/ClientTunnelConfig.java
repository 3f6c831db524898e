package com.soldazo.rtunnel.client;

/**
 * Client tunnel settings for compression and encryption. The compression ratio is set from two
 * byte counts, not passed in as a ratio.
 */
public interface ClientTunnelConfig {

	/**
	 * 数据是否压缩.
	 * 
	 * @return 是否压缩
	 */
	public boolean isCompressed();

	/**
	 * 获得压缩比.
	 * 
	 * @return 压缩比
	 */
	public double getCompressionRatio();

	/**
	 * 设置压缩比.
	 * 
	 * @param originalDataBytes
	 *            原始数据字节大小
	 * @param compressedDataBytes
	 *            压缩后数据字节大小
	 */
	public void setCompressRatio(int originalDataBytes, int compressedDataBytes);

	/**
	 * 获取当前压缩级别.
	 * 
	 * @return 当前压缩级别
	 */
	public int getCompressionLevel();

	/**
	 * 设置是否启用压缩.
	 * 
	 * @param useCompressData
	 *            是否启用压缩
	 * @param compressionLevel
	 *            压缩级别
	 */
	public void setCompressed(boolean useCompressData, int compressionLevel);

	/**
	 * 设置是否启用压缩.
	 * 
	 * @param useCompressData
	 *            是否启用压缩
	 */
	public void setCompressed(boolean useCompressData);

	/**
	 * 是否启用加密.
	 * 
	 * @return 是否启用加密
	 */
	public boolean isEncrypted();

	/**
	 * 设置启用加密.
	 * @throws Exception 
	 */
	public void setEncrypted() throws Exception;

}
