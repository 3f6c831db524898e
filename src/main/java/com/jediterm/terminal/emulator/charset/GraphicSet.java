/*
 * Holds one of four graphic sets, indexed 0 to 3, and the character set currently designated to
 * it, and maps characters through that designation.
 */
package com.jediterm.terminal.emulator.charset;

import org.jetbrains.annotations.NotNull;

public class GraphicSet {
  private final int myIndex;
  private CharacterSet myDesignation;

  public GraphicSet(int index) {
    if (index >= 0 && index <= 3) {
      myIndex = index;
    } else {
      throw new IllegalArgumentException("Invalid index!");
    }

    // Index 1 starts with set '0' and every other index with 'B'; setDesignation can replace
    // either later.
    myDesignation = CharacterSet.valueOf(index == 1? '0' : 'B');
  }

  public CharacterSet getDesignation() {
    return myDesignation;
  }

  public void setDesignation(@NotNull CharacterSet myDesignation) {
    this.myDesignation = myDesignation;
  }

  public int getIndex() {
    return myIndex;
  }

  public int map(char c, int ch) {
      int mapped = myDesignation.map(ch);
      // A negative result from the designation means it has no mapping, so the raw char c is
      // returned unchanged.
      if( mapped < 0 )
        mapped = c;
      return mapped;
  }
}
