package com.soldazo.socks.exception;

import java.io.IOException;

/**
 * socks5 协议异常
 * 
 *
 */
public class Socks5Exception extends IOException {
}
