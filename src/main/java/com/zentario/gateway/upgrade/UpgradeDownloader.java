package com.zentario.gateway.upgrade;

import com.zentario.common.gateway.FileInfo;
import com.zentario.common.networking.ProxyConfig;

import java.io.File;
import java.util.List;
import java.util.Set;

public interface UpgradeDownloader {
	/**
	 * 下载批量文件
	 * 
	 * @param downloadPrefix
	 * @param files
	 * @param config
	 * @return 下载文件个数
	 */
	int download(String downloadPrefix, Set<FileInfo> files, ProxyConfig config);

	/**
	 * 下载单个文件，返回是否成功
	 * 
	 * @param downloadPrefix
	 *            下载路径
	 * @param fileInfo
	 *            文件信息
	 */
	boolean download(String downloadPrefix, FileInfo fileInfo, File saveTo, ProxyConfig config);


	void setEndpoints(List<String> endpoints);
	
	void getChecksum(String remoteUrl, FileInfo fileInfo, ProxyConfig config);

}
