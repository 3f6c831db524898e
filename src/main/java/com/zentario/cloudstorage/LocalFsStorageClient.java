package com.zentario.cloudstorage;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.stream.Stream;

/**
 * Object store over a local folder: a key is a path below the folder, a directory key ("a/b/") a
 * sub folder. Keys never reach outside the folder.
 */
public class LocalFsStorageClient implements AppendCloudStorageClient {

    private final Path root;

    public LocalFsStorageClient(Path root) {
        this.root = root.toAbsolutePath().normalize();
    }

    private Path resolve(String key) throws IOException {
        String k = key == null ? "" : key;
        while (k.startsWith("/")) {
            k = k.substring(1);
        }
        Path p = root.resolve(k).normalize();
        if (!p.startsWith(root)) {
            throw new IOException("key is outside the store: " + key);
        }
        return p;
    }

    private CloudObjectMetadata meta(String key, Path p) throws IOException {
        BasicFileAttributes attrs = Files.readAttributes(p, BasicFileAttributes.class);
        return new CloudObjectMetadata(key, new Date(attrs.lastModifiedTime().toMillis()),
                attrs.isDirectory() ? 0L : attrs.size());
    }

    @Override
    public void makeDir(String key) throws IOException {
        Files.createDirectories(resolve(key));
    }

    @Override
    public CloudObjectMetadata getObjectMeta(String key) throws IOException {
        Path p = resolve(key);
        boolean exists = key.endsWith("/") ? Files.isDirectory(p) : Files.isRegularFile(p);
        return exists ? meta(key, p) : null;
    }

    @Override
    public boolean isExists(String key) throws IOException {
        return getObjectMeta(key) != null;
    }

    @Override
    public void deleteFile(String key) throws IOException {
        Files.deleteIfExists(resolve(key));
    }

    @Override
    public void read(String key, long offset, int length, byte[] buf, int bufOffset) throws IOException {
        try (RandomAccessFile raf = new RandomAccessFile(resolve(key).toFile(), "r")) {
            raf.seek(offset);
            raf.readFully(buf, bufOffset, length);
        }
    }

    @Override
    public InputStream readAsStream(String key) throws IOException {
        return Files.newInputStream(resolve(key));
    }

    @Override
    public void putObject(String key, InputStream in, CloudObjectMetadata metadata, Object options) {
        // The stream is closed once stored, as the store SDKs do.
        try (InputStream input = in) {
            Path p = resolve(key);
            Files.createDirectories(p.getParent());
            Files.copy(input, p, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public List<CloudObjectMetadata> listAll(String prefix) throws IOException {
        String dirKey = prefix.substring(0, prefix.lastIndexOf('/') + 1);
        String namePrefix = prefix.substring(dirKey.length());
        List<CloudObjectMetadata> list = new ArrayList<>();
        Path dir = resolve(dirKey);
        if (!Files.isDirectory(dir)) {
            return list;
        }
        try (DirectoryStream<Path> children = Files.newDirectoryStream(dir)) {
            for (Path child : children) {
                String name = child.getFileName().toString();
                if (name.startsWith(namePrefix)) {
                    list.add(meta(dirKey + name + (Files.isDirectory(child) ? "/" : ""), child));
                }
            }
        }
        list.sort(Comparator.comparing(CloudObjectMetadata::getPath));
        return list;
    }

    @Override
    public void move(String srcKey, String dstKey, Object options) throws IOException {
        Path src = resolve(srcKey);
        Path dst = resolve(dstKey);
        if (!Files.exists(src)) {
            throw new NoSuchFileException(srcKey);
        }
        Files.createDirectories(dst.getParent());
        Files.move(src, dst);
    }

    @Override
    public void copy(String srcKey, String dstKey, Object options) throws IOException {
        Path src = resolve(srcKey);
        Path dst = resolve(dstKey);
        Files.createDirectories(dst.getParent());
        // A directory key copies everything below it, parents first.
        try (Stream<Path> walk = Files.walk(src)) {
            for (Path p : (Iterable<Path>) walk::iterator) {
                Files.copy(p, dst.resolve(src.relativize(p).toString()));
            }
        }
    }
}
