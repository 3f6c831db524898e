/*
 * Encodes a fixed-layout record of a 16-byte payload, seven count values, a 32-byte flag block and
 * eight more count values, and parses the same layout back. writeBody and decode visit the fields
 * in exactly the same order with a matching helper per field: countOne, countTen and countEleven
 * go through intToBytesQuad and readLongLow, and all other counts go through intToBytesPair and
 * readIntCursor. Every read advances the one Counter cursor passed to decode, so each field starts
 * where the previous one ended. The flag block is exposed as 32 boolean accessor pairs, one per
 * byte.
 */
package com.zentario.desktop.image.settings;

import com.zentario.desktop.a.b.f.c.c.f.d.i.b.container.ContainerBlock;
import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.counter.api.Counter;

import java.io.IOException;

public class StatusRecord  extends ContainerBlock {
	/**
	 * DEFAULT_PAYLOAD is not declared here, so it comes from the superclass chain; setPayload and
	 * decode replace the reference rather than filling the array.
	 */
	byte[] payload = DEFAULT_PAYLOAD;
	int countOne=0;
	int countTwo=0;
	int countThree=0;
	int countFour=0;
	int countFive=0;
	int countSix=0;
	int countSeven=0;
	/**
	 * One byte per flag; decode fills this same array in place, so references held elsewhere see
	 * the new bytes, and writeBody writes all 32 bytes as stored.
	 */
	byte[] flagBits = new byte[32];
	int countEight=0;
	int countNine=0;
	int countTen=0;
	int countEleven=0;
	int countTwelve=0;
	int countThirteen=0;
	int countFourteen=0;
	int countFifteen=0;
	
	public StatusRecord(RdpSession fx) {
		super(fx);
	}

	@Override
	public void writeBody(PacketBuffer pb) throws IOException {
		// Written whole, whatever its length, while decode takes exactly 16 bytes here; a payload
		// of any other length shifts every field after it when the bytes are read back.
		pb.write(getPayload());
		pb.write(intToBytesQuad(getCountOne(), true));
		pb.write(intToBytesPair(getCountTwo(), true));
		pb.write(intToBytesPair(getCountThree(), true));
		pb.write(intToBytesPair(getCountFour(), true));
		pb.write(intToBytesPair(getCountFive(), true));
		pb.write(intToBytesPair(getCountSix(), true));
		pb.write(intToBytesPair(getCountSeven(), true));
		// Raw bytes go out as stored, so a byte such as 2 set by decode survives re-encoding even
		// though its isFlag accessor reports false.
		pb.write(flagBits);
		pb.write(intToBytesPair(getCountEight(), true));
		pb.write(intToBytesPair(getCountNine(), true));
		// countTen and countEleven switch to the quad form, matching readLongLow in decode; the
		// counts on either side use the pair form.
		pb.write(intToBytesQuad(getCountTen(), true));
		pb.write(intToBytesQuad(getCountEleven(), true));
		pb.write(intToBytesPair(getCountTwelve(), true));
		pb.write(intToBytesPair(getCountThirteen(), true));		
		pb.write(intToBytesPair(getCountFourteen(), true));
		pb.write(intToBytesPair(getCountFifteen(), true));				
	}

	@Override
	public int getType() {
		return 3;
	}

	@Override
	public void decode(byte []data, Counter cnt) {
		// The 16 here must agree with the payload length writeBody emits.
		setPayload(readBytes(data, cnt, 16));
		// countOne uses readLongLow, the counterpart of intToBytesQuad in writeBody, and starts
		// right after the 16 payload bytes.
		setCountOne(readLongLow(data, cnt, true));
		setCountTwo(readIntCursor(data, cnt, true));
		setCountThree(readIntCursor(data, cnt, true));
		setCountFour(readIntCursor(data, cnt, true));
		setCountFive(readIntCursor(data, cnt, true));
		setCountSix(readIntCursor(data, cnt, true));
		setCountSeven(readIntCursor(data, cnt, true));
		// Copies 32 bytes straight from data, each cnt.getAndIncrement() call supplying the next
		// index; if data ends early, Java throws ArrayIndexOutOfBoundsException and the fields
		// after the block keep their old values.
		for(int i=0;i<flagBits.length;i++){
			flagBits[i] = data[cnt.getAndIncrement()];
		}
		// Reading resumes with countEight right after the last flag byte.
		setCountEight(readIntCursor(data, cnt, true));
		setCountNine(readIntCursor(data, cnt, true));
		// Same reader as countOne, so these two counts round-trip through the quad form.
		setCountTen(readLongLow(data, cnt, true));
		setCountEleven(readLongLow(data, cnt, true));
		setCountTwelve(readIntCursor(data, cnt, true));
		setCountThirteen(readIntCursor(data, cnt, true));
		setCountFourteen(readIntCursor(data, cnt, true));
		setCountFifteen(readIntCursor(data, cnt, true));		
	}

	/**
	 * @return the payload
	 */
	public byte[] getPayload() {
		return payload;
	}

	/**
	 * @param payload the payload to set
	 */
	public void setPayload(byte[] payload) {
		this.payload = payload;
	}

	/**
	 * @return the countOne
	 */
	public int getCountOne() {
		return countOne;
	}

	/**
	 * @param countOne the countOne to set
	 */
	public void setCountOne(int countOne) {
		this.countOne = countOne;
	}

	/**
	 * @return the countTwo
	 */
	public int getCountTwo() {
		return countTwo;
	}

	/**
	 * @param countTwo the countTwo to set
	 */
	public void setCountTwo(int countTwo) {
		this.countTwo = countTwo;
	}

	/**
	 * @return the countThree
	 */
	public int getCountThree() {
		return countThree;
	}

	/**
	 * @param countThree the countThree to set
	 */
	public void setCountThree(int countThree) {
		this.countThree = countThree;
	}

	/**
	 * @return the countFour
	 */
	public int getCountFour() {
		return countFour;
	}

	/**
	 * @param countFour the countFour to set
	 */
	public void setCountFour(int countFour) {
		this.countFour = countFour;
	}

	/**
	 * @return the countFive
	 */
	public int getCountFive() {
		return countFive;
	}

	/**
	 * @param countFive the countFive to set
	 */
	public void setCountFive(int countFive) {
		this.countFive = countFive;
	}

	/**
	 * @return the countSix
	 */
	public int getCountSix() {
		return countSix;
	}

	/**
	 * @param countSix the countSix to set
	 */
	public void setCountSix(int countSix) {
		this.countSix = countSix;
	}

	/**
	 * @return the countSeven
	 */
	public int getCountSeven() {
		return countSeven;
	}

	/**
	 * @param countSeven the countSeven to set
	 */
	public void setCountSeven(int countSeven) {
		this.countSeven = countSeven;
	}

	/**
	 * @return the countEight
	 */
	public int getCountEight() {
		return countEight;
	}

	/**
	 * @param countEight the countEight to set
	 */
	public void setCountEight(int countEight) {
		this.countEight = countEight;
	}

	/**
	 * @return the countNine
	 */
	public int getCountNine() {
		return countNine;
	}

	/**
	 * @param countNine the countNine to set
	 */
	public void setCountNine(int countNine) {
		this.countNine = countNine;
	}

	/**
	 * @return the countTen
	 */
	public int getCountTen() {
		return countTen;
	}

	/**
	 * @param countTen the countTen to set
	 */
	public void setCountTen(int countTen) {
		this.countTen = countTen;
	}

	/**
	 * @return the countEleven
	 */
	public int getCountEleven() {
		return countEleven;
	}

	/**
	 * @param countEleven the countEleven to set
	 */
	public void setCountEleven(int countEleven) {
		this.countEleven = countEleven;
	}

	/**
	 * @return the countTwelve
	 */
	public int getCountTwelve() {
		return countTwelve;
	}

	/**
	 * @param countTwelve the countTwelve to set
	 */
	public void setCountTwelve(int countTwelve) {
		this.countTwelve = countTwelve;
	}

	/**
	 * @return the countThirteen
	 */
	public int getCountThirteen() {
		return countThirteen;
	}

	/**
	 * @param countThirteen the countThirteen to set
	 */
	public void setCountThirteen(int countThirteen) {
		this.countThirteen = countThirteen;
	}

	/**
	 * @return the countFourteen
	 */
	public int getCountFourteen() {
		return countFourteen;
	}

	/**
	 * @param countFourteen the countFourteen to set
	 */
	public void setCountFourteen(int countFourteen) {
		this.countFourteen = countFourteen;
	}

	/**
	 * @return the countFifteen
	 */
	public int getCountFifteen() {
		return countFifteen;
	}

	/**
	 * @param countFifteen the countFifteen to set
	 */
	public void setCountFifteen(int countFifteen) {
		this.countFifteen = countFifteen;
	}	
	
	/**
	 * A flag reads as true only when its byte is exactly 1; 0 and every other value read as false.
	 */
	public boolean isFlag0() {
		return flagBits[0] == 1;
	}

	/**
	 * The setter writes only 0 or 1, replacing whatever byte decode left at index 0.
	 */
	public void setFlag0(boolean flag0) {
		this.flagBits[0] = (byte) (flag0?1:0); 
	}

	/**
	 * Index 1 is the second byte of the flag block, which sits between countSeven and countEight
	 * in the encoded layout.
	 */
	public boolean isFlag1() {
		return flagBits[1] == 1;
	}

	public void setFlag1(boolean flag1) {
		this.flagBits[1] = (byte) (flag1?1:0); 
	}

	public boolean isFlag2() {
		return flagBits[2] == 1;
	}

	public void setFlag2(boolean flag2) {
		this.flagBits[2] = (byte) (flag2?1:0); 
	}

	/**
	 * Each accessor pair maps flag N to flagBits[N], so flag 3 is the fourth byte after
	 * countSeven's value.
	 */
	public boolean isFlag3() {
		return flagBits[3] == 1;
	}

	public void setFlag3(boolean flag3) {
		this.flagBits[3] = (byte) (flag3?1:0); 
	}

	public boolean isFlag4() {
		return flagBits[4] == 1;
	}

	public void setFlag4(boolean flag4) {
		this.flagBits[4] = (byte) (flag4?1:0); 
	}

	public boolean isFlag5() {
		return flagBits[5] == 1;
	}

	public void setFlag5(boolean flag5) {
		this.flagBits[5] = (byte) (flag5?1:0); 
	}

	public boolean isFlag6() {
		return flagBits[6] == 1;
	}

	public void setFlag6(boolean flag6) {
		this.flagBits[6] = (byte) (flag6?1:0); 
	}

	public boolean isFlag7() {
		return flagBits[7] == 1;
	}

	public void setFlag7(boolean flag7) {
		this.flagBits[7] = (byte) (flag7?1:0); 
	}

	/**
	 * Flags 8 through 15 occupy the second group of eight bytes; each is a whole byte, not a bit
	 * packed with its neighbours.
	 */
	public boolean isFlag8() {
		return flagBits[8] == 1;
	}

	public void setFlag8(boolean flag8) {
		this.flagBits[8] = (byte) (flag8?1:0); 
	}

	public boolean isFlag9() {
		return flagBits[9] == 1;
	}

	public void setFlag9(boolean flag9) {
		this.flagBits[9] = (byte) (flag9?1:0); 
	}

	public boolean isFlag10() {
		return flagBits[10] == 1;
	}

	public void setFlag10(boolean flag10) {
		this.flagBits[10] = (byte) (flag10?1:0); 
	}

	public boolean isFlag11() {
		return flagBits[11] == 1;
	}

	public void setFlag11(boolean flag11) {
		this.flagBits[11] = (byte) (flag11?1:0); 
	}

	public boolean isFlag12() {
		return flagBits[12] == 1;
	}

	public void setFlag12(boolean flag12) {
		this.flagBits[12] = (byte) (flag12?1:0); 
	}

	public boolean isFlag13() {
		return flagBits[13] == 1;
	}

	public void setFlag13(boolean flag13) {
		this.flagBits[13] = (byte) (flag13?1:0); 
	}

	public boolean isFlag14() {
		return flagBits[14] == 1;
	}

	public void setFlag14(boolean flag14) {
		this.flagBits[14] = (byte) (flag14?1:0); 
	}

	public boolean isFlag15() {
		return flagBits[15] == 1;
	}

	public void setFlag15(boolean flag15) {
		this.flagBits[15] = (byte) (flag15?1:0); 
	}

	/**
	 * Flag 16 starts the second half of the block, 16 bytes into it.
	 */
	public boolean isFlag16() {
		return flagBits[16] == 1;
	}

	public void setFlag16(boolean flag16) {
		this.flagBits[16] = (byte) (flag16?1:0); 
	}

	public boolean isFlag17() {
		return flagBits[17] == 1;
	}

	public void setFlag17(boolean flag17) {
		this.flagBits[17] = (byte) (flag17?1:0); 
	}

	public boolean isFlag18() {
		return flagBits[18] == 1;
	}

	public void setFlag18(boolean flag18) {
		this.flagBits[18] = (byte) (flag18?1:0); 
	}

	public boolean isFlag19() {
		return flagBits[19] == 1;
	}

	public void setFlag19(boolean flag19) {
		this.flagBits[19] = (byte) (flag19?1:0); 
	}

	public boolean isFlag20() {
		return flagBits[20] == 1;
	}

	public void setFlag20(boolean flag20) {
		this.flagBits[20] = (byte) (flag20?1:0); 
	}

	public boolean isFlag21() {
		return flagBits[21] == 1;
	}

	public void setFlag21(boolean flag21) {
		this.flagBits[21] = (byte) (flag21?1:0); 
	}

	public boolean isFlag22() {
		return flagBits[22] == 1;
	}

	public void setFlag22(boolean flag22) {
		this.flagBits[22] = (byte) (flag22?1:0); 
	}

	public boolean isFlag23() {
		return flagBits[23] == 1;
	}

	public void setFlag23(boolean flag23) {
		this.flagBits[23] = (byte) (flag23?1:0); 
	}

	/**
	 * Flag 24 is the first of the last eight bytes; indexes stay within 0 to 31, the array's fixed
	 * length.
	 */
	public boolean isFlag24() {
		return flagBits[24] == 1;
	}

	public void setFlag24(boolean flag24) {
		this.flagBits[24] = (byte) (flag24?1:0); 
	}

	public boolean isFlag25() {
		return flagBits[25] == 1;
	}

	public void setFlag25(boolean flag25) {
		this.flagBits[25] = (byte) (flag25?1:0); 
	}

	public boolean isFlag26() {
		return flagBits[26] == 1;
	}

	public void setFlag26(boolean flag26) {
		this.flagBits[26] = (byte) (flag26?1:0); 
	}

	public boolean isFlag27() {
		return flagBits[27] == 1;
	}

	public void setFlag27(boolean flag27) {
		this.flagBits[27] = (byte) (flag27?1:0); 
	}

	public boolean isFlag28() {
		return flagBits[28] == 1;
	}

	public void setFlag28(boolean flag28) {
		this.flagBits[28] = (byte) (flag28?1:0); 
	}

	public boolean isFlag29() {
		return flagBits[29] == 1;
	}

	public void setFlag29(boolean flag29) {
		this.flagBits[29] = (byte) (flag29?1:0); 
	}

	public boolean isFlag30() {
		return flagBits[30] == 1;
	}

	public void setFlag30(boolean flag30) {
		this.flagBits[30] = (byte) (flag30?1:0); 
	}

	/**
	 * Flag 31 is the last byte of the block; the next encoded field after it is countEight.
	 */
	public boolean isFlag31() {
		return flagBits[31] == 1;
	}

	/**
	 * Setting a flag changes only its own byte; the other 31 bytes are left as they were.
	 */
	public void setFlag31(boolean flag31) {
		this.flagBits[31] = (byte) (flag31?1:0); 
	}

}
