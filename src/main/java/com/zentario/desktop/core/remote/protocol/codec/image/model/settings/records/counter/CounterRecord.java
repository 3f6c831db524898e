package com.zentario.desktop.core.remote.protocol.codec.image.model.settings.records.counter;

import com.zentario.desktop.a.b.f.c.c.f.d.i.b.container.ContainerBlock;
import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.counter.api.Counter;

import java.io.IOException;

/**
 * Twelve slots: the first six use the quad form and the last six the pair form. writeBody and
 * decode must keep this split and order in step, because moving one slot between forms shifts
 * every later field.
 */
public class CounterRecord extends ContainerBlock {
	/**
	 * Slots have no initialiser and start at Java's default of 0 until they are set or decoded.
	 */
	int slotOne;
	int slotTwo;
	int slotThree;
	int slotFour;
	int slotFive;
	int slotSix;
	int slotSeven;
	int slotEight;
	int slotNine;
	int slotTen;
	int slotEleven;
	int slotTwelve;
	
	public CounterRecord(RdpSession fx) {
		super(fx);
	}

	@Override
	public void writeBody(PacketBuffer pb) throws IOException {
		// Each intToBytesQuad write here pairs with a readLongLow read in decode, and each
		// intToBytesPair write with a readIntCursor read.
		pb.write(intToBytesQuad(getSlotOne(), true));
		pb.write(intToBytesQuad(getSlotTwo(), true));
		pb.write(intToBytesQuad(getSlotThree(), true));
		pb.write(intToBytesQuad(getSlotFour(), true));
		pb.write(intToBytesQuad(getSlotFive(), true));
		pb.write(intToBytesQuad(getSlotSix(), true));
		pb.write(intToBytesPair(getSlotSeven(), true));
		pb.write(intToBytesPair(getSlotEight(), true));
		pb.write(intToBytesPair(getSlotNine(), true));
		pb.write(intToBytesPair(getSlotTen(), true));
		pb.write(intToBytesPair(getSlotEleven(), true));
		pb.write(intToBytesPair(getSlotTwelve(), true));
	}

	@Override
	public int getType() {
		return 4;
	}

	/**
	 * Reads all twelve slots from data at cnt and advances the shared cursor. Every slot is
	 * overwritten; none keeps its earlier value.
	 */
	@Override
	public void decode(byte []data, Counter cnt) {
		setSlotOne(readLongLow(data, cnt, true));
		setSlotTwo(readLongLow(data, cnt, true));
		setSlotThree(readLongLow(data, cnt, true));
		setSlotFour(readLongLow(data, cnt, true));
		setSlotFive(readLongLow(data, cnt, true));
		setSlotSix(readLongLow(data, cnt, true));
		setSlotSeven(readIntCursor(data, cnt, true));
		setSlotEight(readIntCursor(data, cnt, true));
		setSlotNine(readIntCursor(data, cnt, true));
		setSlotTen(readIntCursor(data, cnt, true));
		setSlotEleven(readIntCursor(data, cnt, true));
		setSlotTwelve(readIntCursor(data, cnt, true));
	}

	/**
	 * @return the slotOne
	 */
	public int getSlotOne() {
		return slotOne;
	}

	/**
	 * @param slotOne the slotOne to set
	 */
	public void setSlotOne(int slotOne) {
		this.slotOne = slotOne;
	}

	/**
	 * @return the slotTwo
	 */
	public int getSlotTwo() {
		return slotTwo;
	}

	/**
	 * @param slotTwo the slotTwo to set
	 */
	public void setSlotTwo(int slotTwo) {
		this.slotTwo = slotTwo;
	}

	/**
	 * @return the slotThree
	 */
	public int getSlotThree() {
		return slotThree;
	}

	/**
	 * @param slotThree the slotThree to set
	 */
	public void setSlotThree(int slotThree) {
		this.slotThree = slotThree;
	}

	/**
	 * @return the slotFour
	 */
	public int getSlotFour() {
		return slotFour;
	}

	/**
	 * @param slotFour the slotFour to set
	 */
	public void setSlotFour(int slotFour) {
		this.slotFour = slotFour;
	}

	/**
	 * @return the slotFive
	 */
	public int getSlotFive() {
		return slotFive;
	}

	/**
	 * @param slotFive the slotFive to set
	 */
	public void setSlotFive(int slotFive) {
		this.slotFive = slotFive;
	}

	/**
	 * @return the slotSix
	 */
	public int getSlotSix() {
		return slotSix;
	}

	/**
	 * @param slotSix the slotSix to set
	 */
	public void setSlotSix(int slotSix) {
		this.slotSix = slotSix;
	}

	/**
	 * @return the slotSeven
	 */
	public int getSlotSeven() {
		return slotSeven;
	}

	/**
	 * @param slotSeven the slotSeven to set
	 */
	public void setSlotSeven(int slotSeven) {
		this.slotSeven = slotSeven;
	}

	/**
	 * @return the slotEight
	 */
	public int getSlotEight() {
		return slotEight;
	}

	/**
	 * @param slotEight the slotEight to set
	 */
	public void setSlotEight(int slotEight) {
		this.slotEight = slotEight;
	}

	/**
	 * @return the slotNine
	 */
	public int getSlotNine() {
		return slotNine;
	}

	/**
	 * @param slotNine the slotNine to set
	 */
	public void setSlotNine(int slotNine) {
		this.slotNine = slotNine;
	}

	/**
	 * @return the slotTen
	 */
	public int getSlotTen() {
		return slotTen;
	}

	/**
	 * @param slotTen the slotTen to set
	 */
	public void setSlotTen(int slotTen) {
		this.slotTen = slotTen;
	}

	/**
	 * @return the slotEleven
	 */
	public int getSlotEleven() {
		return slotEleven;
	}

	/**
	 * @param slotEleven the slotEleven to set
	 */
	public void setSlotEleven(int slotEleven) {
		this.slotEleven = slotEleven;
	}

	/**
	 * @return the slotTwelve
	 */
	public int getSlotTwelve() {
		return slotTwelve;
	}

	/**
	 * @param slotTwelve the slotTwelve to set
	 */
	public void setSlotTwelve(int slotTwelve) {
		this.slotTwelve = slotTwelve;
	}
	


}
