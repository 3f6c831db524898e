/*
 * Carries a user-list update for a room: an action code, session, room and role ids, a name and a
 * list of user ids. The building constructor stores the values and replaces a null list with an
 * empty one. encodeByteData writes the fields once in a fixed order, and the decoding constructor
 * reads the same order back through restoreMetaData.
 */
package com.zentario.desktop.command;

import com.zentario.desktop.api.cmd.Command;
import com.zentario.desktop.api.constant.CommandType;
import com.zentario.desktop.io.DataWriter;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UsersCommand extends Command {  
    private int sessionId;  
    private int roomId; 
    private int role;  
    private String name;
    private int action;
    private List<Integer> userIds = null;  
	
    public UsersCommand(int sessionId, int roomId, int role, String name, List<Integer> userIds, int action) {
        super(0);
        this.sessionId = sessionId;
        this.roomId = roomId;
        this.role = role;
        this.name = name;
        this.userIds = userIds;
        this.action = action;
        
        if(this.userIds == null) {
        	this.userIds = Collections.emptyList();
        }
    }
    
	public UsersCommand(byte[] dataBuffer, int dataLen, byte[] metaBuffer, int metaDataLen) throws IOException {
		super(dataBuffer, dataLen);
		restoreMetaData(metaBuffer, metaDataLen);
	}

	@Override
	public CommandType getType() {
		return CommandType.USERS_CMD;
	}

	@Override
	protected synchronized void encodeByteData() throws IOException {
		if (encoded) {
			return;
		}
		
		DataWriter writer = new DataWriter(byteDataOut);
		writer.writeShort(getType().getId());
		writer.writeByte(version);
		
		// The field order here must match restoreMetaData exactly, because nothing tags the
		// fields.
		writer.writeInt(action);
		writer.writeInt(sessionId);
		writer.writeInt(roomId);
		writer.writeInt(role);
		
		writer.writeUTF(name);
		
		// The count comes before the ids so the decoder knows how many ints follow.
		writer.writeInt(userIds.size());
		for(Integer id : userIds) {
			writer.writeInt(id);
		}
			
		writer.flush();
		encoded = true;
	}

	@Override
	public void restoreMetaData(byte[] bytes, int length) throws IOException {
		DataInputStream in = getByteDataInputStream();
		in.readShort();
		this.version = in.readByte();
		this.action = in.readInt();
		
		this.sessionId = in.readInt();
		this.roomId = in.readInt();
		this.role = in.readInt();
		this.name = in.readUTF();
		
		int n = in.readInt();
		// A negative count is refused before anything is allocated.
		if (n < 0) {
			throw new IOException("invalid user count: " + n);
		}
		// Initial capacity is capped by available() / 4. For example, a count of 1000000 with 40
		// bytes left reserves 10 slots, and readInt throws EOFException if the data runs out.
		this.userIds = new ArrayList<Integer>(Math.min(n, in.available() / 4));
		for(int i=0; i<n; i++) {
			this.userIds.add(in.readInt());
		}
	}
	
}
