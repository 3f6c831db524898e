package com.zentario.desktop.api;

import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zentario.desktop.disk2.LocalFileService;
import com.zentario.desktop.player.CmdFileRecorder;
import com.zentario.desktop.player.RecordFileRepairer;
import com.zentario.desktop.player.RecordMetaStoreImpl;
import com.zentario.desktop.player.RecordPlayerImpl;
import com.zentario.files.disk.SessionDisk;

import java.nio.file.Path;
import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DesktopBeanFactoryTest {

    @Test
    void handsOutNewBeans(@TempDir Path dir) {
        assertTrue(DesktopBeanFactory.newCmdFileParser() instanceof RecordFileRepairer);
        assertTrue(DesktopBeanFactory.newCommandRecorder(dir.resolve("a.cmddata").toString()) instanceof CmdFileRecorder);
        assertTrue(DesktopBeanFactory.newRecordMetaStore() instanceof RecordMetaStoreImpl);
        assertTrue(DesktopBeanFactory.newRecordPlayer() instanceof RecordPlayerImpl);
        assertNotSame(DesktopBeanFactory.newRecordPlayer(), DesktopBeanFactory.newRecordPlayer());
        assertTrue(DesktopBeanFactory.newLocalCFSService(
                Collections.singletonMap(SessionDisk.DiskParam.BASE_PATH, dir.toString())) instanceof LocalFileService);
    }
}
