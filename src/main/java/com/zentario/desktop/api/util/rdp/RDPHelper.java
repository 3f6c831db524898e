/*
 * Builds the text of a Remote Desktop .rdp file, one "name:type:value" setting per line, and main
 * prints one built from system properties.
 */
package com.zentario.desktop.api.util.rdp;

public class RDPHelper {

    public static void main(String[] args) {
        // The settings rdp.host and rdp.port name the server; the literals are only the defaults.
        String rpdFile = createZentarioRpdFile(System.getProperty("rdp.host", "192.168.5.16"), Integer.getInteger("rdp.port", 3389), "uabcdefg", "PLACEHOLDER_PASSWORD");
        System.out.println(rpdFile);
    }

    private static String createZentarioRpdFile(String address, int port, String username, String plainPass) {
        StringBuffer sb = new StringBuffer();
        sb.append("full address:s:" + address + ":" + port);
        sb.append('\n');
        // The value becomes "|user|password", the username and plain password joined by bars.
        sb.append("username:s:|" + username + "|" + plainPass);
        sb.append('\n');
        sb.append("screen mode id:i:" + 2/*全屏*/);
        sb.append('\n');
        sb.append("session bpp:i:24"); //24位色深
        sb.append('\n');
        // Standard .rdp settings: 0 keeps the session on one monitor, and 1 on redirectclipboard
        // shares the clipboard.
        sb.append("use multimon:i:0");
        sb.append('\n');
        sb.append("redirectclipboard:i:1");
        sb.append('\n');
        return sb.toString();
    }

}
