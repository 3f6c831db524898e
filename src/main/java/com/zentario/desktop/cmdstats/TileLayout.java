/*
 * Joins touching rectangles that share a row into runs no wider than one tile and clips each run
 * to a scroll area. Rectangles starting at or past the scroll edge are skipped.
 */
package com.zentario.desktop.cmdstats;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

public class TileLayout {
	public static List<Rectangle> mergeRectangles( List<Rectangle> bounds, int tileWidth, int scrollWidth, int scrollHeight ) {
		List<Rectangle> result = new ArrayList< Rectangle >();
		if ( bounds.size() == 0 )
			return result;
		Rectangle rr = null;
		for ( int index = 0; index < bounds.size(); index++ ) {
			Rectangle r = bounds.get( index );
			if ( r.x >= scrollWidth || r.y >= scrollHeight ) {
				continue;
			}

			// A rectangle extends the run when it has the same y and height, starts where the run
			// ends, and keeps the width within tileWidth. The run's first rectangle is widened in
			// place. With tileWidth 64, (0,0,32,32) and (32,0,32,32) merge into width 64, and a
			// third at x=64 starts a new run.
			if ( rr == null ) {
				rr = r;
			} else if ( rr.y == r.y && rr.height == r.height && rr.x + rr.width == r.x && r.x + r.width - rr.x <= tileWidth ) {
				rr.width += r.width;
			} else {
				// Clips to the scroll area, so a run at x=0 of width 64 with scrollWidth 50 ends
				// with width 50.
				int width = Math.min( rr.x + rr.width, scrollWidth ) - rr.x;
				int height = Math.min( rr.y + rr.height, scrollHeight ) - rr.y;
				result.add( new Rectangle( rr.x, rr.y, width, height ) );
				rr = r;
			}
		}

		if ( rr == null )
			return result;
		int width = Math.min( rr.x + rr.width, scrollWidth ) - rr.x;
		int height = Math.min( rr.y + rr.height, scrollHeight ) - rr.y;
		result.add( new Rectangle( rr.x, rr.y, width, height ) );
		return result;

	}
}
