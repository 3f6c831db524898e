package zmodem.xfer.zm.packet;

import zmodem.xfer.zm.util.ZMPacket;

/**
 * Stand-in for the ZModem library's cancel packet (no registry serves the library): a run of
 * five or more CAN bytes.
 */
public class Cancel extends ZMPacket {
}
