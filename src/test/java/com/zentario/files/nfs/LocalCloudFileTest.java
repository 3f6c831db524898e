package com.zentario.files.nfs;

import static org.junit.jupiter.api.Assertions.*;

import com.zentario.cloudstorage.CloudStorageFactory;
import com.zentario.files.CloudFile;
import com.zentario.files.CloudFileFactory;
import com.zentario.files.PersistentMethod;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LocalCloudFileTest {

    @TempDir
    Path dir;

    /**
     * As the player uses a recording: a meta handle opened "rw" is checked for existence before
     * anything writes it, the repairer appends a summary, the parsers seek and read numbers.
     */
    @Test
    void readWriteAndAppendAsRecordingsDo() throws IOException {
        String path = dir.resolve("a.cmdmeta").toString();
        CloudFile file = CloudFileFactory.newFile(PersistentMethod.NONE, path, "rw", null);
        assertFalse(file.getMeta().isExists());
        assertFalse(Files.exists(dir.resolve("a.cmdmeta")));

        byte[] data = ByteBuffer.allocate(15).put(new byte[] {1, 2, (byte) 0xF0}).putInt(-2).putLong(7L).array();
        file.append(data, 3);
        file.append(new byte[] {9, 8}, 0);
        file.append(data, 15);
        assertTrue(file.getMeta().isExists());
        assertEquals(18, file.getMeta().getSize());

        try (CloudFile other = file.cloneOf()) {
            other.seek(3);
            assertEquals(0x0102F0, other.readInt24());
            assertEquals(-2, other.readInt());
            assertEquals(7L, other.readLong());
            assertEquals(18, other.getFilePointer());
        }
        file.seek(0);
        byte[] head = new byte[3];
        file.readFully(head, 0, 3);
        assertArrayEquals(new byte[] {1, 2, (byte) 0xF0}, head);
        file.close();

        try (CloudFile readOnly = new LocalCloudFile(path)) {
            assertThrows(IOException.class, () -> readOnly.append(data, 1));
        }
        String localRoot = System.clearProperty(CloudStorageFactory.LOCAL_ROOT_PROPERTY); // another test may have set it
        assertThrows(IllegalStateException.class,
                () -> CloudFileFactory.newFile(PersistentMethod.OSS, "r/a.cmddata", "r", "bucket"));
        System.setProperty(CloudStorageFactory.LOCAL_ROOT_PROPERTY, dir.toString());
        try {
            CloudFile cloud = CloudFileFactory.newFile(PersistentMethod.OSS, "/a.cmdmeta", "r", "");
            assertEquals(18, cloud.getMeta().getSize());
        } finally {
            if (localRoot != null) {
                System.setProperty(CloudStorageFactory.LOCAL_ROOT_PROPERTY, localRoot);
            } else {
                System.clearProperty(CloudStorageFactory.LOCAL_ROOT_PROPERTY);
            }
        }
    }
}
