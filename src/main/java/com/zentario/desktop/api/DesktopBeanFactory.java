package com.zentario.desktop.api;

import com.zentario.desktop.disk2.LocalFileService;
import com.zentario.desktop.player.RecordFileRepairer;
import com.zentario.desktop.player.CmdFileRecorder;
import com.zentario.desktop.player.RecordMetaStoreImpl;
import com.zentario.desktop.player.RecordPlayerImpl;
import com.zentario.desktop.api.disk.CFSService;
import com.zentario.desktop.api.record.CmdFileRepairer;
import com.zentario.desktop.api.record.CommandRecorder;
import com.zentario.desktop.api.record.RecordMetaStore;
import com.zentario.desktop.api.record.RecordPlayer;
import com.zentario.files.disk.SessionDisk;

import java.util.Map;

/**
 * BeanFactory for zentario-desktop, use to create some stateless entities which could be directly created.
 *
 * Notice : this class should not contain singleton static beans. The singleton beans should be handled by DesktopServiceFactory.
 */
public class DesktopBeanFactory {


    /**
     * create default cmd file parser
     * @return cmd file parser
     */
    public static CmdFileRepairer newCmdFileParser() {
        // Each call builds a new RecordFileRepairer; nothing is cached here, so the caller owns
        // the instance.
        return new RecordFileRepairer();
    }


    /**
     * create command recorder which record remote desktop command for desktop session.
     *
     * @param path local cmdFile path.
     * @return command recorder
     */
    public static CommandRecorder newCommandRecorder(String path) {
        // A new recorder per call, bound to the given local cmd file path, which is passed through
        // unchecked.
        return new CmdFileRecorder(path);
    }


    /**
     * create RecordMetaStore to save/get RecordMeta info.
     */
    public static RecordMetaStore newRecordMetaStore(){
        // A fresh store per call, in line with the no-singletons rule above.
        return new RecordMetaStoreImpl();
    }

    /**
     * create RecordPlayer able to play files built by CommandRecorder.
     */
    public static RecordPlayer newRecordPlayer(){
        return new RecordPlayerImpl();
    }


    /**
     * create a local CFSService configured by the given disk parameters.
     */
    public static CFSService newLocalCFSService(Map<SessionDisk.DiskParam, Object> session_param_map){
        // The parameter map goes to LocalFileService as given; each call yields a separate
        // service.
        return new LocalFileService(session_param_map);
    }



}
