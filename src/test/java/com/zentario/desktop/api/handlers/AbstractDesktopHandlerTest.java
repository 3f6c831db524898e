package com.zentario.desktop.api.handlers;

import static org.junit.jupiter.api.Assertions.*;

import com.soldazo.aws.AwsS3CFSService;
import com.soldazo.blob.AzureBlobCFSService;
import com.soldazo.cos.CosCFSService;
import com.soldazo.minio.MinioCosCFSService;
import com.soldazo.oss.OssCFSService;
import com.zentario.cloudstorage.CloudStorageFactory;
import com.zentario.cloudstorage.LocalFsStorageEndpoint;
import com.zentario.desktop.api.cache.NativeConsumerRegistrar;
import com.zentario.desktop.api.client.ssh.AuthMethod;
import com.zentario.desktop.api.client.ssh.CheckPermitResult;
import com.zentario.desktop.api.client.ssh.Permit;
import com.zentario.desktop.api.consumer.CloudConsumer;
import com.zentario.desktop.api.consumer.RecordListener;
import com.zentario.desktop.api.constant.DesktopType;
import com.zentario.desktop.api.disk.CFSService;
import com.zentario.desktop.api.sshd.auth.ApproveResult;
import com.zentario.desktop.api.vo.DeskFileHisEvent;
import com.zentario.desktop.disk2.LocalFileService;
import com.zentario.files.disk.SessionDisk.DiskParam;
import com.zentario.files.disk.SessionDisk.DiskType;
import com.zentario.files.oss.OSSService;
import com.zentario.job.JobListener;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AbstractDesktopHandlerTest {

    @TempDir
    Path dir;

    @Test
    void picksTheFileServiceOfEachDiskType() {
        LocalFsStorageEndpoint endpoint = new LocalFsStorageEndpoint();
        endpoint.setRootPath(dir.toString());
        Handler handler = new Handler(new CloudStorageFactory(endpoint));
        Map<DiskParam, Object> params = Map.of(DiskParam.BASE_PATH, dir.toString());
        assertTrue(handler.getCFSService(DiskType.Local, params) instanceof LocalFileService);
        assertEquals(OssCFSService.class, handler.getCFSService(DiskType.OSS, params).getClass());
        assertTrue(handler.getCFSService(DiskType.BLOB, params) instanceof AzureBlobCFSService);
        assertTrue(handler.getCFSService(DiskType.COS, params) instanceof CosCFSService);
        assertEquals(MinioCosCFSService.class, handler.getCFSService(DiskType.MINIO, params).getClass());
        assertTrue(handler.getCFSService(DiskType.S3, params) instanceof AwsS3CFSService);
        assertThrows(UnsupportedOperationException.class, () -> handler.getCFSService(DiskType.Agent, params));
    }

    /**
     * The session disk part of a handler; the program's handler answers the rest.
     */
    static class Handler extends AbstractDesktopHandler {
        final CloudStorageFactory f;

        Handler(CloudStorageFactory f) {
            this.f = f;
        }

        protected CFSService createMinioCFSService(Map<DiskParam, Object> p) { return new MinioCosCFSService(f, "", 1, null); }
        protected CFSService createAwsS3CFSService(Map<DiskParam, Object> p) { return new AwsS3CFSService(f, "", 1, null); }
        protected CFSService createAzureBlobCFSService(Map<DiskParam, Object> p) { return new AzureBlobCFSService(f, "", 1, null); }
        protected CFSService createOssCFSService(Map<DiskParam, Object> p) { return new OssCFSService(f, "", 1, null); }
        protected CFSService createCosCFSService(Map<DiskParam, Object> p) { return new CosCFSService(f, "", 1, null); }
        public OSSService getOSSService(String path) { return null; }
        public JobListener createFileJobListener(String jobType, CloudConsumer c) { return null; }
        public Map getProviderVncConnectionInfo(int id, boolean writable) { return null; }
        public RecordListener getRecordListener() { return null; }
        public Permit applyCmdPermit(int userId, String cmd, int provider, int approver) { return null; }
        public boolean canUserRun(int userId, int deviceId, String cmd) { return false; }
        public CheckPermitResult checkCmdPermitCode(int userId, String code) { return null; }
        public void cancelApply(int id) { }
        public List<String> triggerFileHis(int sessionId, List<DeskFileHisEvent> events) { return null; }
        public NativeConsumerRegistrar findNativeConsumerRegistrar(int sessionId) { return null; }
        public boolean isSaaS() { return false; }
        public boolean runInGateway() { return false; }
        public void requestSshKeyboardInteractive(int sessionId, Map headers) { }
        public Map<String, Object> authIdentity(String user, String password, Map options) { return null; }
        public Map<String, Object> authIdentity(AuthMethod m, String seed, String second, Map meta) { return null; }
        public Map<String, Object> createSession(DesktopType type, String token, Map options) { return null; }
        public Map<String, Object> fetchTransitEnv(DesktopType type, String token) { return null; }
        public String checkTFACode(Map params) { return null; }
        public String sendTFACode(Map params) { return null; }
        public ApproveResult sendHostApprove(String hostId, String reason, String kind) { return null; }
        public ApproveResult finishApproveByCode(String hostId, Integer workflowId, String code) { return null; }
        public ApproveResult checkApproveStatus(String hostId, Integer workflowId) { return null; }
        public void cancelApprove(String hostId, Integer workflowId) { }
    }
}
