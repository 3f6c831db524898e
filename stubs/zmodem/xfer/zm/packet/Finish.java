package zmodem.xfer.zm.packet;

import zmodem.xfer.zm.util.ZMPacket;

/**
 * Stand-in for the ZModem library's finish packet (no registry serves the library): the "OO" a
 * sender writes after the ZFIN exchange.
 */
public class Finish extends ZMPacket {
}
