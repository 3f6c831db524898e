/*
 * Blob-storage service with no behavior of its own: the constructor hands all four arguments to
 * OssCFSService, so every operation runs through that class's logic.
 */
package com.soldazo.blob;

import com.zentario.cloudstorage.CloudStorageFactory;
import com.zentario.desktop.api.disk.CFSService;
import com.soldazo.oss.CFSServiceListener;
import com.soldazo.oss.OssCFSService;

public class AzureBlobCFSService extends OssCFSService implements CFSService{


    public AzureBlobCFSService(CloudStorageFactory ossAccountFactory, String stsRoleSession, int sessionId, CFSServiceListener cfsServiceListener) {
        super(ossAccountFactory, stsRoleSession, sessionId, cfsServiceListener);
    }
}
