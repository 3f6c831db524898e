/*
 * Abstract drawing order that holds one OrderHeader; it starts as null, so getItem returns null
 * until setSettings stores a header.
 */
package com.zentario.desktop.app.remote.protocol.codec.graphics.drawing.orders.decoding.blocks.list;

import com.zentario.desktop.core.protocol.rdp.codec.pdu.order.fastpath.drawing.base.DrawingOrder;
import com.zentario.desktop.a.b.f.c.c.i.a.a.a.c.field.OrderHeader;
import com.zentario.desktop.codec.RdpSession;

public abstract class SingleItemBlock extends DrawingOrder
{
	OrderHeader item;
	public OrderHeader getItem()
	{
		return this.item;
	}
	public void setSettings(OrderHeader settings)
	{
		this.item = settings;
	}
	public SingleItemBlock(RdpSession session)
	{
		super(session);
		this.item = null;
	}
}
