/*
 * Builds and parses one record laid out as a kind value, two length values, five nested
 * PackedCountRecord parts and a 12-byte trailer. writeBody and decode walk these fields in the
 * same fixed order. Each nested part reads or writes its own bytes on the shared buffer or cursor,
 * so every field starts where the one before it stopped. Both methods reach the parts only through
 * their getters, which create them from the record's session on first use.
 */
package com.zentario.desktop.core.remote.protocol.codec.image.model.settings.records.counter;

import com.zentario.desktop.a.b.f.c.c.f.d.i.b.container.ContainerBlock;
import com.zentario.desktop.codec.PacketBuffer;
import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.counter.api.Counter;
import com.zentario.desktop.core.remote.protocol.codec.message.part.record.value.packed.count.PackedCountRecord;

import java.io.IOException;

public class CompositeRecord extends ContainerBlock {
	 int kind=0;
	 int lengthOne=0;
	 int lengthTwo=0;
	 /**
	  * Each part stays null until its getter first runs; with no setters, callers change a part
	  * through the instance the getter returns.
	  */
	 PackedCountRecord partOne=null; 
	 PackedCountRecord partTwo=null; 
	 PackedCountRecord partThree=null; 
	 PackedCountRecord partFour=null; 
	 PackedCountRecord partFive=null; 
	 /**
	  * Starts as 12 zero bytes; decode swaps in a newly read 12-byte array, while setTrailer takes
	  * any length and writeBody writes all of it.
	  */
	 byte[] trailer = new byte[12];
	
	public CompositeRecord(RdpSession fx) {
		super(fx);
	}
	
	@Override
	public void writeBody(PacketBuffer pb) throws IOException {
		// A record that was never filled in still encodes, because each part getter below builds a
		// default part, so five default parts go out.
		pb.write(intToBytesPair(getKind(), true));
		pb.write(intToByteArray(getLengthOne()));
		pb.write(intToByteArray(getLengthTwo()));
		getPartOne().encode(pb);
		getPartTwo().encode(pb);
		getPartThree().encode(pb);
		getPartFour().encode(pb);
		getPartFive().encode(pb);
		pb.write(getTrailer());
	}

	@Override
	public int getType() {
		return 19;
	}

	@Override
	public void decode(byte []data, Counter cnt) {
		setKind(readIntCursor(data, cnt, true));
		setLengthOne(readByteValue(data, cnt));
		setLengthTwo(readByteValue(data, cnt));
		getPartOne().decode(data, cnt);
		getPartTwo().decode(data, cnt);
		getPartThree().decode(data, cnt);
		getPartFour().decode(data, cnt);
		getPartFive().decode(data, cnt);
		setTrailer(readBytes(data, cnt, 12));
	}

	/**
	 * @return the kind
	 */
	public int getKind() {
		return kind;
	}

	/**
	 * @param kind the kind to set
	 */
	public void setKind(int kind) {
		this.kind = kind;
	}

	/**
	 * @return the lengthOne
	 */
	public int getLengthOne() {
		return lengthOne;
	}

	/**
	 * @param lengthOne the lengthOne to set
	 */
	public void setLengthOne(int lengthOne) {
		this.lengthOne = lengthOne;
	}

	/**
	 * @return the lengthTwo
	 */
	public int getLengthTwo() {
		return lengthTwo;
	}

	/**
	 * @param lengthTwo the lengthTwo to set
	 */
	public void setLengthTwo(int lengthTwo) {
		this.lengthTwo = lengthTwo;
	}

	/**
	 * @return the trailer
	 */
	public byte[] getTrailer() {
		return trailer;
	}

	/**
	 * @param trailer the trailer to set
	 */
	public void setTrailer(byte[] trailer) {
		this.trailer = trailer;
	}

	/**
	 * @return the partOne
	 */
	public PackedCountRecord getPartOne() {
		// Later calls return the same object, which is why decode can fill a part in place and
		// writeBody then sees the decoded values.
		if(partOne == null){
			partOne = new PackedCountRecord(getSession());
		}		
		return partOne;
	}

	/**
	 * @return the partTwo
	 */
	public PackedCountRecord getPartTwo() {
		if(partTwo == null){
			partTwo = new PackedCountRecord(getSession());
		}		
		return partTwo;
	}

	/**
	 * @return the partThree
	 */
	public PackedCountRecord getPartThree() {
		if(partThree == null){
			partThree = new PackedCountRecord(getSession());
		}		
		return partThree;
	}

	/**
	 * @return the partFour
	 */
	public PackedCountRecord getPartFour() {
		if(partFour == null){
			partFour = new PackedCountRecord(getSession());
		}		
		return partFour;
	}

	/**
	 * @return the partFive
	 */
	public PackedCountRecord getPartFive() {
		if(partFive == null){
			partFive = new PackedCountRecord(getSession());
		}		
		return partFive;
	}





}
