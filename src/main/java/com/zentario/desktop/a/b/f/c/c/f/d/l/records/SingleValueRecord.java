package com.zentario.desktop.a.b.f.c.c.f.d.l.records;

import com.zentario.desktop.codec.RdpSession;
import com.zentario.desktop.counter.api.Counter;

import java.io.IOException;

public class SingleValueRecord extends RecordBase {
  
  int value = 0;

  public SingleValueRecord(RdpSession ctx) {
    super(ctx);
  }
  
  @Override
  public void decode(byte[] payload, Counter cursor) throws IOException {
    super.decode(payload, cursor);
    this.setValue(this.readLongLow(payload, cursor, true));
  }

  @Override
  public int getRecordType() {
    return 0x0C04;
  }

  public int getValue() {
    return value;
  }

  public void setValue(int value) {
    this.value = value;
  }

}
