package com.zentario.desktop.app.clipboard.model;

import com.zentario.desktop.codec.RdpConnection;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.app.transport.crypto.KeyExchangeBase;
import com.zentario.desktop.task.pool.TaskScheduler;
import com.zentario.desktop.util.ByteBlock;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClipboardReader extends KeyExchangeBase implements Runnable {
    private final static Logger log11 = LoggerFactory.getLogger(ClipboardReader.class);
    
    public ClipboardReader(RdpSession context) {
        super(context);
    }

    @Override
    public void run() {
        RdpConnection c = getContext().getConnection();
        
        // Marked connected before the loop starts.
        c.setConnected(true);
       
        try {
            while(c.isConnected() && c.isUsable()) {
                ByteBlock block = c.receive();
                
                // Null or empty blocks are skipped without ending the loop.
                if(block != null && block.length > 0)  {
                    getContext().handleServerData(block);
                }
            }
        } catch (Exception ex) {
            // Any exception from receive or handleServerData ends the loop. The flags below are cleared
            // either way.
            log11.error("read error", ex);
        }
        
        c.setConnected(false);
        getContext().setConnected(false);
        
        // The exit status is sent 1212 ms later on the scheduler, and any failure there is
        // ignored.
        TaskScheduler.getInstance().schedule(() -> {
            try {
                getContext().getTransport().sendStatus(2, "Session Exit");
            }
            
            catch (Exception ex) {}
        }, 1212L, TimeUnit.MILLISECONDS);
        
    }
    
}
