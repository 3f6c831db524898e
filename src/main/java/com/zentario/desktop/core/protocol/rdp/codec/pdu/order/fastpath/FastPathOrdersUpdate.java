package com.zentario.desktop.core.protocol.rdp.codec.pdu.order.fastpath;

import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.rdp.orders.secondary.SecondaryOrder;
import com.zentario.desktop.core.protocol.rdp.codec.pdu.order.fastpath.drawing.base.DrawingOrder;
import com.zentario.desktop.client.rdp.core.codec.pdu.fastpath.output.update.record.type.FastPathUpdateType;
import com.zentario.desktop.counter.api.Counter;

import java.util.LinkedList;

public class FastPathOrdersUpdate extends FastPathUpdateType
{
	LinkedList<DrawingOrder> orders;
	private int dataLength = 0;

	public FastPathOrdersUpdate(RdpSession parent)
	{
		super(parent);
		orders = null;
	}

	@Override
	public void decode(byte[] data, Counter counter) throws Exception
	{

		RdpSession parent = getSession();
		LinkedList<DrawingOrder> orders = getOrders();

		// The order count comes first. Each SecondaryOrder then advances the same counter, so
		// orders must be decoded one after another. Orders that yield no block are skipped, so the
		// list can end up shorter than the count.
		int data2 = readIntCursor(data,counter, true);
		// Holds the length of the whole buffer, not the number of bytes this list consumed.
		this.dataLength = data.length;
		for (int i = 0; i < data2; i++) {

			SecondaryOrder order = new SecondaryOrder(parent);
			order.setSettings(getSettings());
			order.decode(data, counter);

			if (order.getNextOrder()!= null) {
				orders.add(order.getNextOrder());
			}

		}

	}
	
	/**
	 * Creates the list on first use, so callers never get null.
	 */
	public LinkedList<DrawingOrder> getOrders()
	{
		if (orders == null)
		{
			orders = new LinkedList<DrawingOrder>();
		}
		return orders;
	}

	public int getByteCount() {
		return dataLength;
	}

	@Override
	public String toString() {
		StringBuffer s = new StringBuffer();
		s.append("{");
		for (DrawingOrder order : getOrders()) {
			s.append(order.getClass().getSimpleName()).append(",");
		}
		s.append("}");

		return s.toString();
	}
}
