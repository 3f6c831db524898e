/*
 * Base class for CloudDesktopHandler implementations. getCFSService picks a storage backend by
 * disk type and hands off to one factory method per backend. Subclasses must supply each backend
 * except local disks, which default to DesktopBeanFactory. The nine event callbacks here throw
 * AbstractMethodError, so a subclass must override each one it expects to be called.
 * checkRoleFunction instead denies by default, and isSTunnelConnected throws a RuntimeException.
 */
package com.zentario.desktop.api.handlers;

import com.zentario.desktop.api.DesktopBeanFactory;
import com.zentario.desktop.api.cache.CloudCache;
import com.zentario.desktop.api.consumer.WebSocketConsumer;
import com.zentario.desktop.api.disk.CFSService;
import com.zentario.desktop.api.event.script.ExecuteEvent;
import com.zentario.files.disk.SessionDisk;

import java.util.Map;

public abstract class AbstractDesktopHandler implements CloudDesktopHandler {

    @Override
    public CFSService getCFSService(SessionDisk.DiskType diskType, Map<SessionDisk.DiskParam, Object> params) {
        // Each listed DiskType constant maps to exactly one create method. A constant not listed
        // here reaches the default branch, and a null diskType fails with NullPointerException
        // before any branch runs.
        switch (diskType) {
            case Local:
                return createLocalCFSService(params);
            case MINIO:
                return createMinioCFSService(params);
            case OSS:
                return createOssCFSService(params);
            case COS:
                return createCosCFSService(params);
            case S3:
                return createAwsS3CFSService(params);
            case BLOB:
                return createAzureBlobCFSService(params);
            default:
                throw new UnsupportedOperationException("unsupported session disk type: " + diskType);
        }
    }

    protected abstract CFSService createMinioCFSService(Map<SessionDisk.DiskParam, Object> params);

    protected abstract CFSService createAwsS3CFSService(Map<SessionDisk.DiskParam, Object> params);

    protected abstract CFSService createAzureBlobCFSService(Map<SessionDisk.DiskParam, Object> params);

    /**
     * This is the only non-abstract factory: local disks use DesktopBeanFactory unless a subclass
     * overrides this method.
     */
    protected CFSService createLocalCFSService(Map<SessionDisk.DiskParam, Object> params) {
        return DesktopBeanFactory.newLocalCFSService(params);
    }

    protected abstract CFSService createOssCFSService(Map<SessionDisk.DiskParam, Object> params);

    protected abstract CFSService createCosCFSService(Map<SessionDisk.DiskParam, Object> params);

    @Override
    public void onDeviceConnected(CloudCache cache) {
        // Throwing AbstractMethodError makes a missing override fail loudly when it is called,
        // instead of silently doing nothing; the callbacks below follow the same pattern.
        throw new AbstractMethodError();
    }

    @Override
    public void onSessionClosed(CloudCache cache, String s) {
        throw new AbstractMethodError();
    }

    @Override
    public void onReloadApp(CloudCache cache) {
        throw new AbstractMethodError();
    }

    @Override
    public void reportShellStatus(ExecuteEvent event) {
        throw new AbstractMethodError();
    }

    @Override
    public void onConsumerOpen(CloudCache cache, WebSocketConsumer consumer) {
        throw new AbstractMethodError();
    }

    @Override
    public void onConsumerClosed(CloudCache cache, WebSocketConsumer consumer) {
        throw new AbstractMethodError();
    }

    @Override
    public void onConsumerTimeout(int consumerId, int timeout) {
        throw new AbstractMethodError();
    }

    @Override
    public void sessionHeartBeat(int sessionId) {
        throw new AbstractMethodError();
    }

    @Override
    public void notifyCapacityChanged() {
        throw new AbstractMethodError();
    }

    @Override
    public boolean checkRoleFunction(int roleId, int funcId, String deviceType) {
        // Denies every role/function pair unless overridden, so a subclass without an override
        // grants no permission.
        return false;
    }

    @Override
    public boolean isSTunnelConnected() {
        // Unlike the callbacks above, this throws a plain RuntimeException.
        // WebsocketPingServerFactory.createWebsocket calls this first, so with a handler that does
        // not override it, that call throws.
        throw new RuntimeException("Not Supported By Default");
    }
}
