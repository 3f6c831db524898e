package com.zentario.desktop.clipboard.pdu.formatlist.entries;

/**
 * One entry of a format list: its numeric id and its name as text.
 */
public interface FormatEntry {

    public int getFormatId();

    public String getFormatName();

}
