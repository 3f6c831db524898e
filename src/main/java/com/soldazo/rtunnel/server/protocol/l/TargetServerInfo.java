/*
 * Records a target server's address and port, plus a concurrent map of channels keyed by integer,
 * which cleanup closes and empties.
 */
package com.soldazo.rtunnel.server.protocol.l;

import com.zentario.common.util.NIOUtil;

import io.netty.channel.Channel;

import java.net.InetAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class TargetServerInfo {
    private int lPort;
    private InetAddress lAddr;
    private ConcurrentMap<Integer, Channel> schannels = new ConcurrentHashMap<>();

    public TargetServerInfo(InetAddress lAddr, int lPort){
        this.lAddr = lAddr;
        this.lPort = lPort;
    }

    public int getlPort() {
        return lPort;
    }

    public void setlPort(int lPort) {
        this.lPort = lPort;
    }

    public InetAddress getlAddr() {
        return lAddr;
    }

    public void setlAddr(InetAddress lAddr) {
        this.lAddr = lAddr;
    }

    /**
     * Returns the live map itself, so callers' puts and removes change this object's state
     * directly.
     */
    public Map<Integer, Channel> getSChannels(){
        return this.schannels;
    }

    public void cleanup(){
        // Walking a ConcurrentHashMap's values does not throw if other threads change the map
        // during the loop.
        for (Channel ch : schannels.values()){
            NIOUtil.closeChannel(ch, true);
        }
        schannels.clear();
    }
}
