package com.zentario.desktop.rdp.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.zentario.desktop.api.constant.DeskProtocol;
import com.zentario.desktop.api.vo.DeskCommandHis;
import com.zentario.desktop.cache.DesktopCommandRenderer;
import com.zentario.desktop.command.BitmapCacheCommand;
import com.zentario.desktop.command.FrameMarkerCommand;

class RdpCommandRecorderTest {

    @Test
    void aFrameEndOcrsTheUpdatedRegionIntoTheHistory() throws Exception {
        DesktopCommandRenderer screen = new DesktopCommandRenderer(DeskProtocol.RDP);
        screen.resize(320, 60);
        Graphics2D g = screen.getScreenImage().createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 320, 60);
        g.setColor(Color.BLACK);
        // DejaVu Sans Mono 13 px (Debian fonts-dejavu-core) is the font of the bundled dictionary
        g.setFont(Font.createFont(Font.TRUETYPE_FONT,
            new File("/usr/share/fonts/truetype/dejavu/DejaVuSansMono.ttf")).deriveFont(13f));
        g.drawString("net user admin", 10, 30);
        g.dispose();

        RdpCommandRecorder recorder = new RdpCommandRecorder(null, screen);
        BitmapCacheCommand update = new BitmapCacheCommand(1, 0, 0, 0, null);
        update.setBounds(0, 0, 320, 60);
        recorder.addCommand(update);
        // short type, byte version, short frame action (1 = end), int id
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(0);
        out.writeByte(1);
        out.writeShort(1);
        out.writeInt(1);
        recorder.addCommand(new FrameMarkerCommand(bytes.toByteArray(), bytes.size()));

        assertEquals("[net user admin]",
            recorder.getCommands().stream().map(DeskCommandHis::getCommand).collect(Collectors.toList()).toString());
    }
}
