/*
 * Integer codes naming file operations a request can carry, from create, read and write to rename
 * and copy, plus heartbeat and volume-info codes.
 */
package com.zentario.common.cfs;

public interface Constant {
	int P_HEART_BEAT = 4095;
	int P_CREATE_NEW_FILE = 0x01;
	int P_MK_DIR = 0x02;
	int P_FILE_INFO = 0x03;
	int P_DELETE_FILE = 0x04;
	int P_DELETE_IF_EXISTS = 0x05;
	int P_FILE_EXISTS = 0x06;
	int P_WRITE = 0x07;
	int P_READ = 0x08;
	int P_QUERY_DIRECTORY = 0x09;
	int P_IS_DIRECTORY_EMPTY = 0x0A;
	int P_IS_DIRECTORY = 0x0B;
	int P_SET_ATTRIBUTES = 0x0C;
	int P_RENAME = 0x0D;
	int P_COPY = 0x0E;
	
	int P_VOLUME_INFO = 4107;

}
