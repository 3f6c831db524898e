package com.zentario.desktop.protocol.contracts;

/**
 * A ternary raster operation (ROP3): combines source, destination and pattern pixels.
 */
public interface RopFunction {
	int compute(int source, int destination, int pattern);
}
