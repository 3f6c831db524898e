package com.zentario.desktop.client.remote.protocol.rdp.message.share.pdu.info.client.fields.extended.timezone;

import com.zentario.desktop.codec.OutboundPacket;
import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.counter.api.Counter;

import java.io.IOException;

/**
 * TS_SYSTEMTIME: eight 16-bit fields.
 */
public class SystemTime extends OutboundPacket {
    int year, month, dayOfWeek, day, hour, minute, second, milliseconds;

    public SystemTime(RdpSession session) {
        super(session);
    }

    @Override
    public void encode(PacketBuffer out) throws IOException {
        for (int v : new int[] { year, month, dayOfWeek, day, hour, minute, second, milliseconds }) {
            out.write(intToBytesPair(v, true));
        }
    }

    @Override
    public void decode(byte[] data, Counter cursor) {
    }

    public void setYear(int year) {
        this.year = year;
    }

    public void setMonth(int month) {
        this.month = month;
    }

    public void setDayOfWeek(int dayOfWeek) {
        this.dayOfWeek = dayOfWeek;
    }

    public void setDay(int day) {
        this.day = day;
    }

    public void setHour(int hour) {
        this.hour = hour;
    }

    public void setMinute(int minute) {
        this.minute = minute;
    }

    public void setSecond(int second) {
        this.second = second;
    }

    public void setMilliseconds(int milliseconds) {
        this.milliseconds = milliseconds;
    }
}
