package com.zentario.desktop.disk2;

import static org.junit.jupiter.api.Assertions.*;

import com.zentario.desktop.api.disk.CFSService;
import com.zentario.desktop.api.disk.FileEntity;
import com.zentario.files.disk.SessionDisk;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LocalFileServiceTest {

    @TempDir
    Path base;

    private static List<String> names(List<FileEntity> list) {
        return list.stream().map(FileEntity::getName).sorted().collect(Collectors.toList());
    }

    @Test
    void fileOperationsStayInsideTheBaseFolder() throws Exception {
        CFSService fs = new LocalFileService(Collections.singletonMap(SessionDisk.DiskParam.BASE_PATH, base.toString()));
        assertTrue(fs.mkdir("/docs"));
        fs.write("docs/a.txt", 6, "cloud".getBytes(), 0, 5);
        fs.write("docs/a.txt", 0, "hello ".getBytes(), 0, 6);
        byte[] buf = new byte[5];
        fs.read("docs/a.txt", 6, buf, 0, 5);
        assertEquals("cloud", new String(buf));
        FileEntity info = fs.loadInfo("~/docs/a.txt", false);
        assertTrue(info.isExists());
        assertEquals(11, info.getSize());
        assertEquals("", fs.loadInfo("", false).getName());

        fs.copy("docs/a.txt", "b.txt");
        fs.move("b.txt", "docs/c.txt");
        fs.writeFromStream("d.txt", new ByteArrayInputStream("new".getBytes()), null, true);
        assertEquals(List.of("d.txt", "docs"), names(fs.list("/")));
        assertEquals(List.of("a.txt", "c.txt"), names(fs.listEverything("docs")));
        try (InputStream in = fs.readAsStream("docs/c.txt")) {
            assertEquals("hello cloud", new String(in.readAllBytes()));
        }
        assertTrue(fs.delete("docs/c.txt"));
        assertFalse(fs.deleteIfExists("docs/c.txt"));
        assertFalse(fs.loadInfo("docs/c.txt", false).isExists());
        assertThrows(FileNotFoundException.class, () -> fs.read("docs/c.txt", 0, buf, 0, 1));

        assertThrows(InvalidPathException.class, () -> fs.exists("docs/../../x"));
        assertThrows(InvalidPathException.class, () -> fs.readAsStream("../" + base.getFileName() + "x/y"));
    }
}
