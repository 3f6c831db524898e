package com.zentario.stunnel.file;

import java.io.File;

/** Sends a file to the tunnel server's upload path; returns the server's reply text. */
public interface FileUploader {
	String upload(File file) throws Exception;
}
