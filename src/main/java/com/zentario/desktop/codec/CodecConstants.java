/*
 * Constants shared by codec classes, which inherit them along with the byte constants and encoder
 * contract; DEFAULT_TAGS holds only STEP.
 */
package com.zentario.desktop.codec;

import com.zentario.desktop.counter.api.ByteConstants;
import com.zentario.desktop.protocol.contracts.Encoder;

public interface CodecConstants extends ByteConstants, Encoder {
  String VERSION = "0.14 beta";
  int LANGUAGE_ID = 3389;

  int CODEPAGE = 1252;
  int LOCALE_ID = 2057;

  int FLAG_FOUR = 4;
  int FLAG_ZERO = 0;

  int HEADER_SIZE = 12;

  int FIELD_SIZE = 24;

  int WIDTH = 800;
  int HEIGHT = 600;

  int STEP = 1;

  int[] DEFAULT_TAGS = { STEP };
}
