package com.zentario.desktop.a.b.f.c.c.f.d.l.records;

import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.counter.api.Counter;

import java.io.IOException;

public class FlagRecord extends RecordBase {

  int flag = 0;
  
  public FlagRecord(RdpSession ctx) {
    super(ctx);
  }
  
  @Override
  public void decode(byte[] payload, Counter cursor) throws IOException {
    super.decode(payload, cursor);
	this.setFlag(this.readLongLow(payload, cursor, true));
  }
  @Override
  public int getRecordType() {
    return 0x0C08;
  }

  public int getFlag() {
    return flag;
  }

  public void setFlag(int flag) {
    this.flag = flag;
  }

}
