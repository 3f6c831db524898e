/*
 * Pairs a temporary file with an open read-write RandomAccessFile that stages one path's data.
 * Instances come only from create; close releases the handle, and clean closes and deletes the
 * file, after which getFile returns null.
 */
package com.soldazo.cos;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;

/**
 * 本地临时文件
 * 这里会在静态方法里面，创建临时文件和其RandomAccessFile对象。
 */
public class LocalFile implements Closeable{
    private File file;
    private RandomAccessFile raFile;

    private LocalFile() {

    }

    /**
     * Files.createTempFile makes a uniquely named file with the given prefix and suffix in the
     * default temp directory.
     */
    public static LocalFile create() throws IOException {
        LocalFile localFile = new LocalFile();
        //创建
        localFile.setFile(Files.createTempFile("zentario-hostdisk-", ".cos").toFile());
        //打开
        localFile.setRaFile(new RandomAccessFile(localFile.getFile(), "rw"));
        return localFile;
    }

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public RandomAccessFile getRaFile() {
        return raFile;
    }

    public void setRaFile(RandomAccessFile raFile) {
        this.raFile = raFile;
    }

    @Override
    public void close() throws IOException {
        // Nulls the handle so that repeated close calls do nothing.
        if (raFile != null) {
            raFile.close();
            raFile = null;
        }
    }

    public void clean() {
        try {
            this.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The result of delete is ignored; the field is nulled so callers such as loadInfo can
        // tell the file is gone.
        if (file != null) {
            file.delete();
            file = null;
        }
    }
}
