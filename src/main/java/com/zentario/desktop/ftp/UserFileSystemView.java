/*
 * Provides each FTP session's view of a remote server's tree, resolving client paths against a
 * locally tracked current directory and handing them to FtpFileEntry or the user's FTP client.
 * resolvePath turns a requested path into an absolute one under the root, handling ".", ".." and
 * "~" and falling back to the root for anything outside it; changeWorkingDirectory and getFile
 * rely on it. dispose logs the client out and disconnects it.
 */
package com.zentario.desktop.ftp;

import java.io.File;
import java.io.IOException;
import java.util.StringTokenizer;

import org.apache.ftpserver.filesystem.nativefs.impl.NameEqualsFileFilter;
import org.apache.ftpserver.ftplet.FileSystemView;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.FtpFile;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserFileSystemView implements FileSystemView {
	
	private final static Logger logger = LoggerFactory.getLogger(UserFileSystemView.class);
	
	private String rootDir;// root of the view, "/"
	private String currentDir;// current directory, with trailing slash, e.g. "/", "/abc/def/"
	private FtpUser ftpUser;
	
	public UserFileSystemView(FtpUser ftpUser) {
		this.ftpUser = ftpUser;
		rootDir = "/";
		currentDir = rootDir;
	}
	
	@Override
	public FtpFile getHomeDirectory() throws FtpException {
		// The home path comes from the user object, while the working directory below is asked of
		// the remote server each time rather than read from currentDir.
		return new FtpFileEntry(ftpUser.getHomeDirectory(),this.ftpUser);
	}
	
	@Override
	public FtpFile getWorkingDirectory() throws FtpException {
		try {
			String dir = ftpUser.getFtpClient().printWorkingDirectory();
			return new FtpFileEntry(dir,this.ftpUser);
		} catch (IOException e) {
			throw new FtpException(e);
		}
	}
	
	@Override
	public boolean changeWorkingDirectory(String dir) throws FtpException {
		String path = null;
		
		// With rootDir "/" the substring starts at 0 and keeps the whole resolved path.
		path = resolvePath(rootDir, currentDir, dir, false).substring(rootDir.length() - 1);
		  
		//ensure ending
		if (path.charAt(path.length() -1) != '/' ) {
			path += '/';
		}
		try {
			// currentDir changes only when the remote server accepts the directory, so a failed
			// change keeps the previous one.
			boolean ret = ftpUser.getFtpClient().changeWorkingDirectory(path);
			if (ret) {
				currentDir = path;
			}
			return ret;
		} catch (IOException e) {
			throw new FtpException(e);
		}
		
	}//changeWorkingDirectory
	
	@Override
	public FtpFile getFile(String fileName) throws FtpException {
		// Resolves against currentDir without contacting the server; the entry loads its metadata
		// when first queried.
		String normalizedPath = resolvePath("/", currentDir, fileName, false).substring(rootDir.length()-1);
		return new FtpFileEntry(normalizedPath,this.ftpUser);
	}
	
	@Override
	public boolean isRandomAccessible() throws FtpException {
		return false;
	}
	
	@Override
	public void dispose() {
        //--- logout from server
        try {
            // disconnect runs even when logout throws; an IOException from either is printed, not
            // rethrown.
            if(ftpUser.getFtpClient() != null){
	            try {
	                ftpUser.getFtpClient().logout();
	            } finally {
	                ftpUser.getFtpClient().disconnect();
	            }
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
	}
	
	/**
	 * reqDir must be non-empty, since its first character is read. Example with root "/" and
	 * current "/abc/def/": "../x" starts from "/abc/def", ".." gives "/abc", then "x" gives
	 * "/abc/x"; "/" or ".." at the root reduce to an empty string, which the length check below
	 * turns back into "/".
	 */
	protected String resolvePath(String rootDir, String currentDir, String reqDir, boolean canonicalize) {
        String base = normalizeSeparators(rootDir);
        base = ensureTrailingSlash(base);
        String reqName = normalizeSeparators(reqDir);
        String dirName;

        if (reqName.charAt(0) != '/') {
            String currDir = resolveDirectory(currentDir, "/");
            dirName = base + currDir.substring(1);
        } else {
            dirName = base;
        }

        dirName = stripTrailingSlash(dirName);

        StringTokenizer st = new StringTokenizer(reqName, "/");
        while (st.hasMoreTokens()) {
            String tok = st.nextToken();

            // . => current directory
            if (tok.equals(".")) {
                continue;
            }

            // .. => parent directory (if not root)
            if (tok.equals("..")) {
                // The startsWith check keeps ".." from cutting into the root; at the root dirName
                // is empty and stays so.
                if (dirName.startsWith(base)) {
                    int slashIndex = dirName.lastIndexOf('/');
                    if (slashIndex != -1) {
                        dirName = dirName.substring(0, slashIndex);
                    }
                }
                continue;
            }

            // "~" jumps back to the root of the view.
            if (tok.equals("~")) {
                dirName = base;
                dirName = stripTrailingSlash(dirName);
                continue;
            }

            // other - all other tokens
            if (canonicalize) {
                // Find matching file.
                File[] matches = new File(dirName).listFiles(new NameEqualsFileFilter(tok, true));
                // Only with canonicalize set, the token is replaced by the name of a
                // case-insensitively matching entry in the local directory dirName, if one exists.
                if (matches != null && matches.length > 0) {
                    tok = matches[0].getName();
                }
            }
            dirName = dirName + '/' + tok;
        }

        // add last slash if necessary
        if ((dirName.length() + 1) == base.length()) {
            // Only a path emptied down to one character shorter than the base gets its slash back.
            dirName = dirName + '/';
        }

        // final check
        if (!dirName.startsWith(base)) {
            // Any result outside the base falls back to the root.
            dirName = base;
        }
        return dirName;
	}
	
	/**
	 * Turns both the platform separator and backslashes into '/'.
	 */
	private String normalizeSeparators(String path) {
        path = path.replace(File.separatorChar, '/');
        path = path.replace('\\', '/');
        return path;
    }
	
	/**
	 * A null or blank directory falls back to defaultDir; the result has a leading and a trailing
	 * slash.
	 */
	private String resolveDirectory(String currDir, String defaultDir) {
        String dir;

        if (currDir == null || currDir.trim().length() == 0) {
            dir = defaultDir;
        } else {
            dir = currDir;
        }

        // normalize separator
        dir = normalizeSeparators(dir);

        // all directory will have ending slash
        dir = ensureTrailingSlash(dir);

        // all directory will have leading slash
        dir = ensureLeadingSlash(dir);

        return dir;

    }

	/**
	 * Removes at most one slash; the path must be non-empty, as must the inputs of the two helpers
	 * below.
	 */
	private String stripTrailingSlash(String path) {
        if (path.charAt(path.length() - 1) == '/') {
            path = path.substring(0, path.length() - 1);
        }
        return path;
    }

    private String ensureLeadingSlash(String dir) {
        if (dir.charAt(0) != '/') {
            dir = '/' + dir;
        }
        return dir;
    }

    private String ensureTrailingSlash(String dir) {
        if (dir.charAt(dir.length() -1) != '/' ) {
            dir += '/';
        }
        return dir;
    }
    
}
