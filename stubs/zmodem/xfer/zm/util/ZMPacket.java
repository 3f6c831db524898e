package zmodem.xfer.zm.util;

/**
 * Stand-in for the ZModem library's packet (no registry serves the library): one unit read from
 * a ZModem stream.
 */
public abstract class ZMPacket {
}
