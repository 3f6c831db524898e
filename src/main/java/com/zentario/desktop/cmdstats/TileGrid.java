/*
 * Accumulates command batches into totals of transferred and processed data, the span of command
 * indices they cover, and a grid of touched tiles that each batch fills in. reset clears all of
 * it, and getTiles reads the grid back in row, then column order.
 */
package com.zentario.desktop.cmdstats;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TileGrid {
	private Config[ ][ ] grid = new Config[ Config.gridRows ][ Config.gridCols ];
	private long totalTransferred;
	private long totalProcessed;
	private long startIndex;
	private long endIndex;
	private boolean complete;

	public void reset( ) {
		totalTransferred = 0;
		totalProcessed = 0;
		startIndex = 0;
		endIndex = 0;
		complete = false;
		for ( int r = 0; r < Config.gridRows; r++ ) {
			for ( int c = 0; c < Config.gridCols; c++ ) {
				grid[ r ][ c ] = null;
			}
		}
	}

	public boolean isFinished( ) {
		// True right after reset, when both indices are 0, and whenever the span starts and ends
		// on the same index.
		return startIndex == endIndex;
	}

	public void accumulate( CommandBatch batch ) {

		totalTransferred += batch.getDataLen( );
		totalProcessed += batch.getBitmapCacheDataLen( );

		// 0 marks the start as unset, so only the first batch after reset sets it. Every batch
		// moves the end.
		if ( startIndex == 0 ) {
			startIndex = batch.getFirstIndex( );
		}
		endIndex = batch.getLastIndex( );
		batch.copyTiles( grid );
	}

	public int accumulateAt( CommandBatch batch, long ceiling ) {
		// counts[0] goes to the transferred total and counts[1] to the processed total. An unset
		// start becomes the ceiling, and the transferred part is returned.
		int[ ] counts = CommandBatch.collectFrom( batch, ceiling, grid );

		totalTransferred += counts[ 0 ];
		totalProcessed += counts[ 1 ];
		
		if ( startIndex == 0 ) {
			startIndex = ceiling;
		}
		endIndex = batch.getLastIndex( );
		return counts[ 0 ];
	}

	public List< Config > getTiles( ) {
		List< Config > tiles = new ArrayList< Config >( );
		for ( int r = 0; r < Config.gridRows; r++ ) {
			for ( int c = 0; c < Config.gridCols; c++ ) {
				Config ci = grid[ r ][ c ];
				if ( ci != null ) {
					tiles.add( ci );
				}
			}
		}
		// Returns a read-only snapshot, so later grid changes do not show in it.
		return Collections.unmodifiableList( tiles );
	}

	public long getTotalTransferred( ) {
		return totalTransferred;
	}

	public long getTotalProcessed( ) {
		return totalProcessed;
	}

	public long getStartIndex( ) {
		return startIndex;
	}

	public void setStartIndex( long startIndex ) {
		this.startIndex = startIndex;
	}

	public long getEndIndex( ) {
		return endIndex;
	}

	public void setEndIndex( long endIndex ) {
		this.endIndex = endIndex;
	}

	public boolean isComplete( ) {
		return complete;
	}

	public void setComplete( boolean complete ) {
		this.complete = complete;
	}
}
