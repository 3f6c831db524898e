package com.zentario.desktop.cmdstats;

import com.zentario.desktop.command.Frame;
import com.zentario.desktop.command.ImageChunker;
import com.zentario.desktop.util.ImageCodec;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

/**
 * Cuts grid cells out of a screen image as JPEG frames.
 */
public class ImageCompressor {

	private ImageCompressor( ) {
	}

	/**
	 * One frame for each cell, clipped to the image; cells wholly outside the image are skipped.
	 * Each frame gets a copy of its pixels, as the tile encoder reads a frame's whole pixel buffer.
	 */
	public static List< Frame > compressTiles( BufferedImage image, List< Config > tiles, float quality ) {
		Rectangle screen = new Rectangle( 0, 0, image.getWidth( ), image.getHeight( ) );
		List< Frame > frames = new ArrayList< Frame >( tiles.size( ) );
		for ( Config tile : tiles ) {
			Rectangle r = Config.toRectangle( tile ).intersection( screen );
			if ( r.isEmpty( ) ) {
				continue;
			}
			frames.add( new Frame( r.x, r.y, new ImageChunker( ImageCodec.cropImage( image, r ), quality ) ) );
		}
		return frames;
	}
}
