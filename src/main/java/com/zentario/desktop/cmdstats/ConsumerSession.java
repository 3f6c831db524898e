/*
 * Holds per-consumer state for a stream. This covers the consumer, queued and pending commands, a
 * sorted list of frames with a current position, frame counting toward a maximum, byte totals, a
 * rate meter and command size statistics. Most methods are plain accessors. addPendingImages
 * merges incoming frames by grid tile and keeps the current position on the same frame. clear,
 * removeImages and release drop state, and the first two can free commands and frames. Only clear
 * and removeImages are synchronized.
 */
package com.zentario.desktop.cmdstats;

import com.zentario.desktop.connection.session.CachedFont;
import com.zentario.desktop.command.Frame;
import com.zentario.desktop.api.cmd.Command;
import com.zentario.desktop.api.consumer.CloudConsumer;
import com.zentario.desktop.util.StackList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConsumerSession {
	private static final Logger logger = LoggerFactory.getLogger( ConsumerSession.class );

	public ConsumerSession( CloudConsumer consumer ) {
		this.consumer = consumer;
	}

	public void reloadConfig( ) {
		consumer.reloadConsumerConfig( true );
	}

	/**
	 * Clears pending commands, then the queue and the frames without freeing them. After this the
	 * consumer is null, so any method that reads it throws a NullPointerException.
	 */
	public void release( ) {
		consumer = null;
		pendingCommands.clear( );
		clear( false );
	}

	private CloudConsumer consumer; 
	private long lastUpdateTime;
	private long baseIndex;
	private long maxCount = 0;
	private SpeedLimiter rateMeter = new SpeedLimiter( );

	private List< Command > commandQueue = new ArrayList< Command >( );
	private List< Command > pendingCommands = new ArrayList< Command >( );
	private CachedFont[ ][ ] blocks = new CachedFont[ 0xC ][ 0x100 ];
	private long currentIndex;
	private StackList< Frame > images = new StackList< Frame >( );
	private int currentImageIndex;
	private boolean enabled;
	private long frameCounter;

	private long bytesTransferred;
	private CmdSizeStats tracker = new CmdSizeStats( );
	/**
	 * Built from the tracker field above, so both refer to the same CmdSizeStats and
	 * addTrackerEntry changes what queue sees. tracker must be declared first so it is set when
	 * this runs.
	 */
	private CmdStatsUpdater queue = new CmdStatsUpdater( tracker );

	public CloudConsumer getConsumer( ) {
		return consumer;
	}

	public long getLastUpdateTime( ) {
		return lastUpdateTime;
	}

	public long getBaseIndex( ) {
		return baseIndex;
	}

	public void setBaseIndex( long baseIndex ) {
		this.baseIndex = baseIndex;
	}

	public long getMaxCount( ) {
		return maxCount;
	}

	public void setMaxCount( long count ) {
		// frameCounter restarts from the previous maximum. With maxCount 10, setMaxCount(15) makes
		// nextFrameCount return 11, 12, 13, 14, 15 and then 15 again.
		this.frameCounter = maxCount;
		this.maxCount = count;
		lastUpdateTime = System.currentTimeMillis( );
	}

	public long getBytesTransferred( ) {
		return bytesTransferred;
	}

	public void setBytesTransferred( long bytesTransferred ) {
		this.bytesTransferred = bytesTransferred;
	}

	public void addBytesTransferred( long bytesPerFrame ) {
		this.bytesTransferred += bytesPerFrame;
	}

	public SpeedLimiter getRateMeter( ) {
		return rateMeter;
	}

	public void addCommand( Command command ) {
		commandQueue.add( command );
	}

	public List< Command > getCommands( ) {
		return commandQueue;
	}

	public void addPendingCommands( List< Command > newCommands ) {
		pendingCommands.addAll( newCommands );
	}

	public List< Command > getPendingCommands( ) {
		return pendingCommands;
	}

	public CachedFont[ ][ ] getBlocks( ) {
		return blocks;
	}

	public void addPendingCommand( Command command ) {
		pendingCommands.add( command );
	}

	public long getCurrentIndex( ) {
		return currentIndex;
	}

	public void setIndex( long currentIndex ) {
		this.currentIndex = currentIndex;
	}

	public StackList< Frame > getImages( ) {
		return images;
	}

	public void addPendingImages( List< Frame > frames ) {
		Frame currImage = null;
		int count = 0;
		// Existing frames are keyed by their tile. Config instances are shared per cell, so the
		// map matches them by identity. fromRectangle throws if any frame spans more than one
		// tile.
		if ( images.size( ) > 0 ) {
			currImage = images.get( currentImageIndex );
			Map< Config, Frame > exists = new HashMap< Config, Frame >( );
			for ( int i = 0; i < images.size( ); i++ ) {
				Frame fi = images.get( i );
				exists.put( Config.fromRectangle( fi.getBounds( ) ), fi );
			}
			// An incoming frame for an occupied tile replaces the old frame in place and is
			// removed from the caller's list, so addAll skips it. The old frame is freed, and if
			// it was current, the replacement becomes current.
			for ( Iterator< Frame > iter = frames.iterator( ); iter.hasNext( ); ) {
				Frame f = iter.next( );
				Config key = Config.fromRectangle( f.getBounds( ) );
				Frame exist = exists.get( key );
				if ( exist != null ) {
					count++;
					images.set( images.indexOf( exist ), f );
					exists.put( key, f );
					iter.remove( );
					if( exist == currImage ) {
						currImage = f;
					}
					exist.free();
				}
			}
		}

		images.addAll( frames );
		logger.trace( "add pending images: replace: {}, new: {}, total: {}", count, frames.size( ), images.size( ) );
		// After sorting, the current index is looked up again so it follows the same frame. If
		// there were no earlier frames, it becomes 0.
		Collections.sort( images );
		if( currImage != null ) {
			currentImageIndex = images.indexOf( currImage );
		} else { currentImageIndex = 0; }

	}

	public int getCurrentImageIndex( ) {
		return currentImageIndex;
	}

	public void setCurrentImageIndex( int currentIndex ) {
		this.currentImageIndex = currentIndex;
	}

	public synchronized void clear( boolean free ) {
		if ( free ) {
			// Commands and frames are freed only when asked. pendingCommands is not touched here.
			for ( int i = 0; i < commandQueue.size( ); i++ ) {
				Command cmd = commandQueue.get( i );
				cmd.free( );
			}
			

			for ( int i = 0; i < images.size( ); i++ ) {
				Frame fi = images.get( i );
				fi.free( );
			}
		} 
		commandQueue.clear( );
		images.clear( );
		currentImageIndex = 0;
	}

	public boolean isEnabled( ) {
		return enabled;
	}

	public void setEnabled( boolean enable ) {
		this.enabled = enable;
	}

	public long nextFrameCount( ) {
		if ( frameCounter < maxCount )
			frameCounter++;
		return frameCounter;
	}

	/**
	 * if pendingCommands is empty, return -1
	 */
	public long getLastCommandIndex( ) {
		return pendingCommands.isEmpty( ) ? -1 : pendingCommands.get( pendingCommands.size( ) - 1 ).getIndex( );
	}

	public boolean isTransferSlow( ) {
		// Slow means a positive speed below 800*1024 = 819200, so a speed of 0 or less is not
		// slow. isProcessSlow uses 409600.
		return consumer.getTransferSpeed( ) > 0 && consumer.getTransferSpeed( ) < 800 * 1024;
	}

	public boolean isProcessSlow( ) {
		return consumer.getProcessSpeed( ) > 0 && consumer.getProcessSpeed( ) < 400 * 1024;
	}

	/**
	 * Each of these reads the consumer's config on every call, so they reflect reloadConfig.
	 */
	public long getConfigValue1( ) {
		return consumer.getConsumerConfig( ).getMaxCmdFeedDelayTime( );
	}

	public long getConfigValue2( ) {
		return consumer.getConsumerConfig( ).getMaxRegionCmdLifeTime( );
	}

	public long getConfigValue3( ) {
		return consumer.getConsumerConfig( ).getMinRegionCmdLifeTime( );
	}

	public long getConfigValue4( ) {
		return consumer.getConsumerConfig( ).getMaxCmdFeedDataLen( );
	}

	public long getConfigValue5( ) {
		return consumer.getConsumerConfig( ).getMaxCmdFeedRdpTextDataLen( );
	}

	public long getConfigValue6( ) {
		return consumer.getConsumerConfig( ).getMaxCmdFeedRdpBitmapDataLen( );
	}

	public synchronized void removeImages( int start, int end ) {
		// A start past the end does nothing, and end is clamped. With 5 frames, removeImages(3,
		// 10) frees and removes indices 3 and 4. currentImageIndex is left unchanged.
		if( start >= images.size( ) ) {
			return;
		}
		if( end > images.size( ) ) {
			end = images.size( );
		}
		for ( int k = start; k < end; k++ ) {
			Frame frame = images.get( k );
			frame.free( );
		}
		images.removeRange( start, end );
	}

	public void addTrackerEntry( CmdSizeStats cmdSizeStats ) {
		tracker.copyFrom( cmdSizeStats );
	}

	public CmdSizeStats getTracker( ) {
		return tracker;
	}

	public CmdStatsUpdater getQueue( ) {
		return queue;
	}
}
