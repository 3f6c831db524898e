/*
 * Decodes one secondary drawing order from a byte array at the shared counter's position; encode
 * writes nothing. decode reads a control-flags byte whose low two bits pick the path: 1 hands the
 * rest to a ModeBlock, and 3 reads an OrderHeader and builds a decoder through createOrder. With
 * 2, the bits above them select an alternate order or a window order. The decoded order lands in
 * nextOrder, while window orders instead maintain the session's window-id-to-title map.
 */
package com.zentario.desktop.rdp.orders.secondary;

import com.zentario.desktop.codec.OutboundPacket;
import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RawElement;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.core.protocol.rdp.codec.pdu.order.fastpath.drawing.base.DrawingOrder;
import com.zentario.desktop.core.protocol.rdp.codec.pdu.order.fastpath.drawing.base.alternate.AlternateSecondaryOrder;
import com.zentario.desktop.client.remote.rdp.codec.orders.secondary.drawing.elements.blocks.fixed.triple.TripleIntBlock;
import com.zentario.desktop.client.remote.rdp.codec.orders.secondary.drawing.elements.blocks.residual.ModeBlock;
import com.zentario.desktop.app.remote.protocol.codec.graphics.drawing.orders.decoding.blocks.list.BlockListDecoder;
import com.zentario.desktop.app.remote.protocol.codec.graphics.drawing.orders.decoding.blocks.list.CacheBrushOrder;
import com.zentario.desktop.core.protocol.rdp.codec.pdu.order.fastpath.drawing.base.secondary.CacheBitmapOrder;
import com.zentario.desktop.core.protocol.rdp.codec.pdu.order.fastpath.drawing.base.secondary.CacheColorTableOrder;
import com.zentario.desktop.core.protocol.rdp.codec.pdu.order.fastpath.drawing.base.secondary.CacheGlyphOrder;
import com.zentario.desktop.app.remote.protocol.codec.graphics.drawing.orders.decoding.blocks.list.SingleItemBlock;
import com.zentario.desktop.a.b.f.c.c.i.a.a.a.c.field.OrderHeader;
import com.zentario.desktop.counter.api.Counter;
import com.zentario.desktop.bytes.SimpleCounter;
import com.zentario.desktop.task.pool.TaskScheduler;
import com.zentario.desktop.util.StringUtils2;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SecondaryOrder extends OutboundPacket {
	
	private static Logger logger = LoggerFactory.getLogger(SecondaryOrder.class);
	
	/**
	 * Decoded result; stays null when the class bits are 0 or the order type is unhandled.
	 */
	DrawingOrder nextOrder;
	int controlFlags;

	public SecondaryOrder(RdpSession parent) {
		super(parent);
		this.nextOrder = null;
		this.controlFlags = 0;
	}

	@Override
	public void encode(PacketBuffer ret) {
		
	}

	/**
	 * For flags 0x2E the low bits are 2, so the alternate path runs, and 0x2E >> 2 = 11 selects a
	 * window order. For 0x37 they are 3, and the header path runs. Low bits 0 consume only the
	 * flag byte.
	 */
	@Override
	public void decode(byte[] data, Counter counter) throws Exception {

		setControlFlags(readByteValue(data, counter));
		
		if (isOrderClass1())
			readNestedOrderList(data, counter);
		else if (isOrderClass3())
			readSubOrder(data, counter);
		else if (isOrderClass2())
			readAlternateOrder(data, counter);
			
	}
	
	
	
	/**
	 * The ModeBlock reads from the same counter, so afterwards the counter sits past the nested
	 * list and its body becomes the next order.
	 */
	void readNestedOrderList(byte[] data, Counter counter) {
		
		ModeBlock mode = new ModeBlock(getSession(), getControlFlags());
		mode.setSettings(getSettings());
		mode.decode(data, counter);
		setNextOrder(mode.getBody());
		
	}
	
	/**
	 * The header is decoded first because createOrder chooses the decoder by its type and extra
	 * flags. Only SingleItemBlock results are decoded; any other result is logged, and the counter
	 * stays just past the header.
	 */
	void readSubOrder(byte[] data, Counter counter) throws Exception {
		
		OrderHeader header = new OrderHeader(getSession());
		header.decode(data, counter);
		
		OutboundPacket order = createOrder(header);
		if (order instanceof SingleItemBlock) {
			
			order.decode(data, counter);
			setNextOrder((DrawingOrder) order);
		} else {
			logger.info("Secondary Drawing Order ("+header.getOrderType()+") is not handled");
		}
		
	}
	
	/**
	 * Type 11 goes to the window reader and returns early. Type 13 builds an
	 * AlternateSecondaryOrder; flags 0x36, for example, give 54 >> 2 = 13. Any other type prints a
	 * warning, reads nothing more and leaves nextOrder unchanged.
	 */
	void readAlternateOrder(byte[] data, Counter counter) throws Exception {
		
		AlternateSecondaryOrder alternateOrder = null;
		
		int orderType = getControlFlags() >> 2;
		
		switch (orderType) {
		
			case 11:
				readWindowOrder(data,counter);
				return;
			
			case 13:
				alternateOrder = new AlternateSecondaryOrder(getSession());
				break;
			
		}
		
		if (alternateOrder != null) {
			alternateOrder.decode(data, counter);
			setNextOrder(alternateOrder);
		} else {
			System.out.println("WARNING: Alternate Secondary Drawing Order not implements, orderType="+orderType);
		}
			
		
		
	}
	
	void readWindowOrder(byte[] data, Counter counter) {
		
		// read windows order!
		TripleIntBlock window = new TripleIntBlock(getSession());
		window.decode(data, counter);
		
		// The first value is taken as the order's total length with 11 bytes already counted. A
		// value of 40 leaves 29 bytes, which must fit in what remains of the array, or the order
		// is rejected.
		int remaining = window.getFirst() - 11;
		if (remaining < 0 || remaining > data.length - counter.get())
			throw new IllegalArgumentException("Invalid window order length: " + window.getFirst());
		
		// the fields are read with a separate counter; the main counter skips the whole order
		applyWindowFields(window, data, new SimpleCounter(counter.get()));
		
		counter.getAndAdd(remaining);
		
	}

	/**
	 * The second value is a field-presence mask read in wire order: size (0x2), an 8-byte position
	 * that is skipped (0x8), the state byte (0x10), then the title (0x4). The third value is the
	 * window id. Deletion is tested first, so a mask with both the delete and create bits counts
	 * as a delete.
	 */
	private void applyWindowFields(TripleIntBlock window, byte[] data, Counter counter) {
		
		Integer size = null;
		String title = null;
		Integer status = null;

		
		if ((window.getSecond() & 2) != 0) // size
			size = readLongLow(data, counter, true);
		
		if ((window.getSecond() & 8) != 0) // window position
			counter.getAndAdd(8);
		
		if ((window.getSecond() & 16) != 0) // window state
			status = readByteValue(data, counter);
		
		if ((window.getSecond() & 4) != 0) { // title info
			// cbTitle is a byte count of UTF-16LE text, so 10 bytes give 5 characters; getAndAdd
			// returns the start offset and moves past the title.
			int cbTitle = readIntCursor(data, counter, true);
			if (cbTitle < 0 || cbTitle > data.length - counter.get())
				throw new IllegalArgumentException("Invalid window title length: " + cbTitle);
			title = new String(data, counter.getAndAdd(cbTitle),  cbTitle, StandardCharsets.UTF_16LE);

		}
		
		Map<Integer, String> icons = getSession().getIconMap();
		
		// 0x20000000 = windows destroyed
		if ((window.getSecond() & 536870912) != 0) {
			
			// window deleted

			icons.remove(window.getThird());
			
			logger.debug("window deleted, windowId={}, current windows={}", window.getThird(), icons.toString());	
			
			// The delayed task rechecks the map, so a window created within the 2 seconds stops
			// the disconnect.
			if (icons.isEmpty()) {
				// if there are no more icons, then send a close after a delay
				TaskScheduler.getScheduler().schedule(() -> {
					
					if (icons.isEmpty())
						getSession().disconnect("All Rail Windows Are Closed!");
					
				}, 2, TimeUnit.SECONDS);
				
				
				
			} 
			
			
		} else if ((window.getSecond() & 268435456) != 0) {
			// window created
			
			// make sure we do not add special windows...
			if (!StringUtils2.isEmpty((CharSequence) title) && title.toLowerCase().indexOf("candidatewindow") == - 1 && title.toLowerCase().indexOf("cicerouiwndframe") == -1 && title.toLowerCase().indexOf("mode indicator") == -1 && status != null && status > 0) {
				// Reached only when a title was read and is non-empty, contains none of the three
				// excluded markers in any letter case, and a state byte above zero was read.
				icons.put(window.getThird(), title);
			
				logger.debug("window created, windowId={}, current windows={}", window.getThird(), icons.toString());
			}
			
			
		} else {
			// update window info
			if (!StringUtils2.isEmpty((CharSequence) title)) {
				// An update with a title adds or overwrites the entry even if the window was never
				// added on creation; updates without a title leave the map alone.
				icons.put(window.getThird(), title);
			}
		}

	}

	/**
	 * Maps the header's order type to a decoder. The bitmap types 0, 2, 4, 5 and 8 share
	 * CacheBitmapOrder. Type 6 and unknown types fall back to RawElement.
	 */
	public OutboundPacket createOrder(OrderHeader orderHeader) {
		
		OutboundPacket returnOrder = null;
		
		switch (orderHeader.getOrderType()) {
			case 0:
				returnOrder = new CacheBitmapOrder(getSession(), 0);
				break;
			
			case 1:
				returnOrder = new CacheColorTableOrder(getSession());
				break;
			
			case 2:
				returnOrder = new CacheBitmapOrder(getSession(), 2);
				break;
			
			case 3:

				// Bits 4 to 7 of the extra flags give the cache type. Extra flags 0x25 give (0x25
				// & 0xF0) >> 4 = 2, which selects BlockListDecoder; any other value selects
				// CacheGlyphOrder.
				int cacheType = (orderHeader.getExtraFlags() & 240) >> 4;
				if (sameValue(cacheType, 2))
					returnOrder = new BlockListDecoder(getSession());
				else
					returnOrder = new CacheGlyphOrder(getSession());
				
				break;
			
			case 4:
				returnOrder = new CacheBitmapOrder(getSession(), 4);				
				break;
			
			case 5:				
				returnOrder = new CacheBitmapOrder(getSession(), 5);
				break;
				
			case 7:
				returnOrder = new CacheBrushOrder(getSession());
				break;

			case 8:
				returnOrder = new CacheBitmapOrder(getSession(), 8);
				break;

			default:
				returnOrder = new RawElement(getSession());
				logger.warn("Secondary Drawing Order type ("+orderHeader.getOrderType()+") not found.");
				break;
		} 
		
		if (returnOrder instanceof SingleItemBlock) {
			((SingleItemBlock)returnOrder).setSettings(orderHeader);
		}
		
		if (returnOrder == null) {
			returnOrder = new RawElement(getSession());
			logger.warn("Secondary Drawing Order type ("+orderHeader.getOrderType()+") not found.");	
		} else {
			returnOrder.setSettings(getSettings());
		}
		
		return returnOrder;
		
	}

	public DrawingOrder getNextOrder() {
		return nextOrder;
	}

	public void setNextOrder(DrawingOrder nextOrderList) {
		this.nextOrder = nextOrderList;
	}

	public int getControlFlags() {
		return controlFlags;
	}

	public void setControlFlags(int controlFlags) {
		this.controlFlags = controlFlags;
	}
	
	
	/**
	 * The three class checks compare the same low two bits, so at most one is true; decode tests
	 * class 1, then 3, then 2.
	 */
	public boolean isOrderClass1() {
		return (getControlFlags() & 3) == 1;
	}
	
	public boolean isOrderClass3() {
		return (getControlFlags() & 3) == 3;
	}
	
	public boolean isOrderClass2() {
		return (getControlFlags() & 3) == 2;
	}
}
