/*
 * Turns binary terminal records into pixels in one of two modes chosen by useScreen. In screen
 * mode, text, fill and scroll records update a ScreenBuffer, and paint later redraws the whole
 * Surface from the buffer's snapshot. Otherwise each record is drawn straight onto the Surface,
 * with character cells mapped to pixels through charWidth and charHeight. Both modes track the
 * cursor as a pixel rectangle and keep an inverted crop of it in image. resize must run before
 * rendering, since it measures the font that sets the cell size.
 */
package com.zentario.desktop.cache;

import com.zentario.desktop.api.cmd.Command;
import com.zentario.desktop.api.record.renderer.SshCommandRenderer;
import com.zentario.desktop.command.CursorCommand;
import com.zentario.desktop.command.FullBufferCommand;
import com.zentario.desktop.filetransfer.zmodem.ScreenBuffer;
import com.zentario.desktop.io.DataReader;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

public class TerminalRenderer implements SshCommandRenderer {
	
	private ScreenBuffer screen;
	
	private Surface surface = null;
	
	/**
	 * Pixel size of the whole grid, set by resize; paint fills this area with the background.
	 */
	private int width = 1;
	
	private int height = 1;
	
	/**
	 * Cell size and descent hold these defaults only until initFont replaces them with measured
	 * font metrics.
	 */
	private int charWidth = 7; // pixels
	private int charHeight = 16;
	private int descent = 0;
	// Pixels between lines.
	private int linePadding = 0;
	
	private Font font;
	
	private String fontName = "WenQuanYi Micro Hei Mono";
	
	private int fontSize = 14;
	
	private boolean initialized = false;
	
	/**
	 * Sixteen colors addressed by the record color indices 0 to 15; an index of 255 means the
	 * default, 7 for foreground and 0 for background.
	 */
	private final Color[] palette = {
			Color.BLACK,
			new Color(0xEE2929), new Color(0x8AE234), new Color(0xECE94E),
			new Color(0x739ECE), new Color(0xAD7EA8), new Color(0x34E2E2),
			new Color(0xEEEEEE),

			new Color(0x111111), new Color(0xFF3A3A), new Color(0x9BF345),
			new Color(0xFDFA5F), new Color(0x84AFDF), new Color(0xBE8FB9),
			new Color(0x45F3F3),
			Color.WHITE
		};

	private BufferedImage image;
	
	/**
	 * Pixel rectangle under the cursor, set by updateCursor and cropped at the end of paint.
	 */
	private Rectangle dirtyRegion = new Rectangle();
	
	private int backgroundIndex = 0;
	
	private boolean useScreen = true;
	
	private int rows ;
	
	private int columns;
	
	private CursorCommand cursor ;
	
	public TerminalRenderer() {
		this.screen = new ScreenBuffer();
		this.cursor = new CursorCommand(0,0,1,1);
		this.cursor.retain();
	}
	
	public void setSurface(Surface surface){
		// The current font is passed on, so calling resize first gives the surface the decoded
		// font rather than null.
		this.surface = surface;
		this.surface.setFont(this.font);
	}
	
	
	/**
	 * Example with 7 by 16 pixel cells, descent 3 and an 80 by 24 grid: width 560 and height
	 * 24*16+3+2 = 389.
	 */
	public void resize(int rows,int cols){
		if (!initialized) {
			initFont(fontName+"-"+fontSize);
		}
		
		this.width = charWidth * cols;
		this.height = charHeight * rows +descent+ 2 ;
		this.rows = rows;
		
		this.columns = cols;

		if (useScreen){
			this.screen.resize(this.getBackgroundRgb(),rows,cols, false);
		}
		
		initialized = true;
	}
	
	/**
	 * Record layout: row, column, run length, foreground byte, background byte, then a UTF string.
	 */
	public void renderTextRecord(DataReader in) throws IOException{
		short y = in.readShort();
		short x = in.readShort();
		short length = in.readShort();
		int foreground = in.read();
		int background = in.read();
		if (foreground == 255) {
			foreground = 7;
		}
		if (background == 255) {
			background = 0;
		}
		String src = in.readUTF();
		if (useScreen){
			this.drawTextRun(y, x, length, src, foreground, background);
		}else{
			// The cell background is filled first; the text baseline sits descent pixels above the
			// cell bottom. Example: y 2 with 16 pixel cells gives top 32 and bottom 48.
			int left = charWidth * x;
			int top = charHeight * y;
			int base = top + charHeight;
			Color fgColor = paletteColor(foreground);
			Color bgColor = paletteColor(background);
							
			surface.fillRect(left, base-charHeight, length * charWidth, charHeight, bgColor.getRGB());
			surface.drawText(src, left, base - descent, fgColor, bgColor);
		}
	}
	
	/**
	 * In direct mode the cell rectangle is converted to pixels and filled with the palette color.
	 */
	public void renderFillRecord(DataReader in) throws IOException{
		short top = in.readShort();
		short left = in.readShort();
		short rows = in.readShort();
		short cols = in.readShort();
		int background = in.read();
		if (background == 0xff)
			background = 0x00;
		if (useScreen){
			this.screen.fill(top, left, rows, cols, background);
		}else{
			Color bgColor = paletteColor(background);
			int rgb = bgColor.getRGB();
			int x1 = left * charWidth;
			int y1 = top * charHeight;
			int width1 = cols * charWidth;
			int height1 = rows * charHeight;
			surface.fillRect(x1, y1, width1, height1, rgb);
		}
	}
	
	public void readCursorRecord(DataReader in) throws IOException {
		short y = in.readShort();
		short x = in.readShort();
		short height = in.readShort();
		short width = in.readShort();
		updateCursor(y,x,height,width);
		
	}
	
	/**
	 * Direct mode crops the inverted cursor cell at once, while screen mode waits for paint to
	 * crop it after the redraw.
	 */
	public void updateCursor(int y,int x,int height, int width){
		int width1 = width * charWidth;
		int height1 = height * charHeight;
		if (!useScreen) {
			image = surface.cropImage(x*charWidth, y*charHeight, width1, height1);
		}
		dirtyRegion.setBounds(x*charWidth, y*charHeight, width1, height1);
		cursor.setPosition(y, x);
		cursor.setSize(height, width);
	}
	
	public boolean processCommand(Command cmd) throws IOException{
		// openRecordStream has already skipped two bytes; a byte, the row count r and a row offset
		// follow, and in screen mode they go to applyHeader.
		DataReader in = openRecordStream(cmd);
		in.readByte();
		short r = in.readShort();
		int offset = in.readInt();
		
		if (useScreen){
			this.screen.applyHeader(offset, r);
		}
		
		in.readByte();
		int len = in.readInt();
		
		if (len>0){
			// A declared length larger than the remaining bytes throws EOFException before
			// anything is allocated or drawn.
			if (len > in.available()) {
				throw new EOFException();
			}
			byte[] buffer = new byte[len];
			in.readFully(buffer);
			DataInputStream in2 = new DataInputStream(
					new ByteArrayInputStream(buffer));
			while(in2.available()>0) {
				short y = in2.readShort();
				short x = in2.readShort();
				short length = in2.readShort();
				int foreground = in2.read();
				int background = in2.read();
				String src = in2.readUTF();
				if (foreground == 255) {
					foreground = 7;
				}
				if (background == 255) {
					background = 0;
				}
				// Equal colors would make text invisible, so they become black on palette 7.
				if (foreground == background) {
					foreground = 0;
					background = 7;
				}
				if (useScreen){
					// In screen mode rows are shifted by the header offset; the direct branch
					// below uses the row unshifted.
					this.drawTextRunAlt(y+offset, x, length, src, foreground, background);
					continue;
				}
				
				Color fgColor = paletteColor(foreground);
				Color bgColor = paletteColor(background);
				int left = charWidth * x;
				int top = charHeight * y;
				int base = top + charHeight;
				// Rows whose bottom edge falls outside the surface are skipped in direct mode.
				if (base < 0 || base > surface.getHeight()) {
					continue;
				}
								
				surface.fillRect(left, base-charHeight, length * charWidth, charHeight, bgColor.getRGB());
				surface.drawText(src, left, base - descent, fgColor, bgColor);							
				
			}
		}else {
			// A body length of zero or less draws nothing and reports false.
			return false;
		}
		return true;
	}
	
	public void renderScrollRecord(DataReader in) throws Exception {
		
		// Two leading shorts are read and discarded before the source and target rectangles.
		in.readShort();
		in.readShort();
		int top = in.readShort();
		int left = in.readShort();
		int rows = in.readShort();
		int cols = in.readShort();
		int newTop = in.readShort();
		int newLeft = in.readShort();
		if (useScreen){
			this.screen.scroll(top, left, rows, cols, newTop, newLeft);
			return;
		}
		int x1 = left*charWidth;
		int y1 = top * charHeight;
		// dx and dy are the pixel distance to the new position. Example: top 5 and newTop 4 with
		// 16 pixel cells give dy = 64-80 = -16, one row up.
		surface.copyArea3(x1, top*charHeight, cols*charWidth, rows*charHeight, newLeft*charWidth-x1, newTop*charHeight-y1);
	}
	
	private int getBackgroundRgb(){
		return palette[backgroundIndex].getRGB();
	}
	
	/**
	 * Out-of-range indices are clamped, so -1 yields black and 20 yields white.
	 */
	private Color paletteColor(int index) {
		if (index < 0) {
			index = 0;
		}
		if (index >= palette.length) {
			index = palette.length - 1;
		}
		return palette[index];
	}
	
	/**
	 * Measures on a throwaway 1x1 image: cell width is the advance of '@', cell height is the font
	 * height plus padding above and below, and the padding is added to descent so the baseline
	 * stays above the bottom padding.
	 */
	private void initFont(String fontDesc){
		font = Font.decode(fontDesc);
		BufferedImage image = new BufferedImage(1,1,BufferedImage.TYPE_INT_RGB);
		Graphics2D g = (Graphics2D)image.getGraphics();
		g.setFont(font);
		 g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_HRGB);
		 g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
		 g.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING,RenderingHints.VALUE_COLOR_RENDER_QUALITY);
		 g.setRenderingHint(RenderingHints.KEY_RENDERING,RenderingHints.VALUE_RENDER_QUALITY);
		FontMetrics fm = g.getFontMetrics();
		descent = fm.getDescent();
		charWidth = fm.charWidth('@');
		charHeight = fm.getHeight() + linePadding * 2;
		descent += linePadding;
		image.flush();
		g.dispose();
	}
	
	
	private void drawTextRun(int row, int col, int len, String res,
			int foreground, int background) {
		// A run whose declared length matches the string length goes to putText; any other run
		// goes to putOverwrite.
		if (len == res.length()){
			this.screen.putText(row, col, res, foreground, background);
		}else{
			this.screen.putOverwrite(row, col, res, foreground, background);
		}
	}
	
	private void drawTextRunAlt(int row, int col, int len, String res,
			int foreground, int background) {
		// Same length rule as drawTextRun, but routed to the append variants used for records from
		// processCommand.
		if (len == res.length()){
			this.screen.appendText(row, col, res, foreground, background);
		}else{
			this.screen.appendOverwrite(row, col, res, foreground, background);
		}
	}
	
	public void paint() throws IOException {
		if (!useScreen){
			return;
		}
		if (surface==null){
			return;
		}
		// Paints the whole grid in the default background, which lets the loop skip fills for runs
		// with that background.
		surface.fillRect(0, 0, width, height, getBackgroundRgb());
		Graphics g = surface.getGraphics();
		if (font!=null){
			g.setFont(font);
		}
		Graphics2D g2d = (Graphics2D)g;
		 g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_HRGB);
		 g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
		 g2d.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING,RenderingHints.VALUE_COLOR_RENDER_QUALITY);
		 g2d.setRenderingHint(RenderingHints.KEY_RENDERING,RenderingHints.VALUE_RENDER_QUALITY);
		FullBufferCommand entry = this.screen.getSnapshot();
		DataReader in = new DataReader(
				new ByteArrayInputStream(entry.getDataBuffer(),0,entry.getDataLen()));
		// Skips the snapshot header, which has the same layout as the one processCommand reads,
		// then reads the body length.
		in.skip(2L);
		in.readByte();
		in.readUnsignedShort();
		in.readInt();
		in.readByte();
		int len = in.readInt();
		if (len > 0) {
			while (in.available() > 0) {
				int top = in.readShort();
				int left = in.readShort();
				// Despite its name, this value is the run length in columns and sets the width of
				// the background fill.
				int rows = in.readShort();
				int foreground = in.read();
				int background = in.read();
				String text = in.readUTF();
				
				if (foreground == 255) {
					foreground = 7;
				}
				if (background == 255) {
					background = 0;
				}
				if (foreground == background) {
					foreground = 0;
					background = 7;
				}
				if (foreground>15) {
					foreground=15;
				}
				if (background >15) {
					background = 15;
				}
				if (foreground==255||background==255) {
					continue;
				}
				int x1 = left*charWidth;
				int y1 = top*charHeight+charHeight;
				if (background!=backgroundIndex) {
					g2d.setColor(palette[background]);
					g2d.fillRect(x1, y1-charHeight, rows*charWidth, charHeight);
				}
				g2d.setColor(palette[foreground]);
				g2d.drawString(text,x1,
						y1-descent);
			}
		}
		g2d.dispose();
		// After the redraw, image holds the inverted cursor cell, or null when the cursor
		// rectangle is empty.
		if (dirtyRegion.width>0&&dirtyRegion.height>0) {
			image = surface.cropImage(dirtyRegion.x, dirtyRegion.y, dirtyRegion.width, dirtyRegion.height);
		} else {
			image = null;
		}
		
	}
	
	
	
	private DataReader openRecordStream(Command cmd)throws IOException {
		DataReader in = new DataReader(new ByteArrayInputStream(
				cmd.getDataBuffer(),0, cmd.getDataLen()));
		in.skipBytes(2);
		return in;
	}
	
	public Rectangle getDirtyRegion() {
		return dirtyRegion;
	}

	public BufferedImage getImage() {
		return image;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public boolean isUseScreen() {
		return useScreen;
	}

	public void setUseScreen(boolean useScreen) {
		this.useScreen = useScreen;
	}

	
	@Override
	public int getCharWidth() {
		return charWidth;
	}

	public void setCharWidth(int charWidth) {
		this.charWidth = charWidth;
	}

	
	@Override
	public int getCharHeight() {
		return charHeight;
	}

	public void setCharHeight(int charHeight) {
		this.charHeight = charHeight;
	}
	
	public FullBufferCommand getScreenSnapshot() {
		return this.screen.getSnapshot();
	}
	
	public FullBufferCommand getScreenBuffer() {
		return this.screen.getBuffer();
	}

	public ScreenBuffer getScreen() {
		return screen;
	}

	
	public void processRecord(FullBufferCommand cmd) throws IOException {
		// The boolean result of processCommand is dropped here.
		this.processCommand(cmd);
	}

	
	public int getRows() {
		return rows;
	}

	
	public int getColumns() {
		return columns;
	}

	public CursorCommand getCursor() {
		return cursor;
	}
	
	public void syncCursor(CursorCommand cursor) {
		// Cursor top and left are passed as row and column, so this updates the dirty region the
		// same way as a cursor record.
		updateCursor(cursor.getTop(), cursor.getLeft(), cursor.getHeight(), cursor.getWidth());
	}

	public void flushScreen() {
		// Only screen mode has buffered changes to flush; direct mode draws each record
		// immediately.
		if (useScreen){
			this.screen.flush();
		}
	}
	
	public boolean hasPendingChanges(){
		// Delegates to the screen buffer in both modes.
		return this.screen.hasPendingChanges();
	}

	public void setAutoFlush(boolean b) {
		this.screen.setAutoFlush(b);
	}
}
