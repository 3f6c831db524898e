package com.soldazo.oss;

import static org.junit.jupiter.api.Assertions.*;

import com.zentario.cloudstorage.CloudStorageFactory;
import com.zentario.cloudstorage.LocalFsStorageEndpoint;
import com.zentario.desktop.api.disk.FileEntity;
import com.zentario.files.disk.SessionDisk.DiskQuota;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import org.junit.jupiter.api.io.TempDir;

/**
 * Runs a session disk over the local-folder storage client; each disk gets its own key prefix.
 */
abstract class AbstractCFSServiceTest {

    @TempDir
    protected Path store;

    private final List<String> events = Collections.synchronizedList(new ArrayList<>());

    private final AtomicLong capacity = new AtomicLong();

    protected final CFSServiceListener listener = new CFSServiceListener() {
        @Override
        public void onCapacityChange(int sessionId, long addedLen) {
            capacity.addAndGet(addedLen);
        }

        @Override
        public void onTrafficOut(int sessionId, String path, long length) {
            events.add(sessionId + " traffic " + path + " " + length);
        }
    };

    private static List<String> names(List<FileEntity> list) {
        return list.stream().map(FileEntity::getName).collect(Collectors.toList());
    }

    protected CloudStorageFactory factory(String prefix) {
        LocalFsStorageEndpoint endpoint = new LocalFsStorageEndpoint();
        endpoint.setRootPath(store.toString());
        endpoint.setPathPrefix(prefix);
        return new CloudStorageFactory(endpoint);
    }

    /**
     * staged: nothing reaches the store before the last close.
     */
    protected void exercise(AbstractCloudStorageCFSService fs, String prefix, boolean staged) throws IOException {
        events.clear();
        capacity.set(0);
        int id = fs.getSessionId();
        fs.setDiskQuota(DiskQuota.USED_CAPACITY, 0L);
        fs.setDiskQuota(DiskQuota.REMAIN_TRAFFIC, 100L);
        assertTrue(fs.mkdir("docs"));
        assertTrue(fs.loadInfo("docs", null).isDirectory());

        // written out of order: OSS and Blob reorder the chunks into one upload, the others stage
        // them in a local file until the last close
        String file = "docs/a.txt";
        Path object = store.resolve(prefix).resolve(file);
        fs.open(file);
        fs.open(file);
        fs.write(file, 0, "hello ".getBytes(), 0, 6);
        fs.write(file, 11, "!".getBytes(), 0, 1);
        fs.write(file, 6, "cloud".getBytes(), 0, 5);
        fs.close(file);
        assertEquals(12, fs.loadInfo(file, false).getSize());
        if (staged) {
            assertFalse(Files.exists(object), prefix);
        }
        fs.close(file);
        assertEquals("hello cloud!", new String(Files.readAllBytes(object)), prefix);
        assertEquals("12", fs.getDiskQuota(DiskQuota.USED_CAPACITY));
        assertEquals(12, capacity.get());

        byte[] buf = new byte[5];
        fs.read(file, 6, buf, 0, 5);
        assertEquals("cloud", new String(buf));
        fs.copy(file, "b.txt");
        fs.move("b.txt", "c.txt");
        assertThrows(IOException.class, () -> fs.move(file, "c.txt"));
        assertEquals(List.of("c.txt", "docs"), names(fs.list("")));
        assertEquals(List.of("a.txt"), names(fs.listEverything("docs/")));
        try (InputStream in = fs.readAsStream("c.txt")) {
            assertEquals("hello cloud!", new String(in.readAllBytes()));
        }
        assertTrue(fs.delete("c.txt"));
        assertFalse(fs.exists("c.txt"));
        assertThrows(FileNotFoundException.class, () -> fs.read("c.txt", 0, buf, 0, 1));
        fs.setDiskQuota(DiskQuota.REMAIN_TRAFFIC, 4L);
        assertThrows(IOException.class, () -> fs.read(file, 0, buf, 0, 5));
        assertEquals(0, capacity.get());
        assertEquals(List.of(id + " traffic " + prefix + "/" + file + " 5", id + " traffic " + prefix + "/c.txt 12"),
                events, prefix);
    }
}
