/*
 * Checked exception for codec errors, carrying a message and optionally the underlying cause.
 */
package com.zentario.desktop.quantize;

public class CodecException extends Exception
 {
     public CodecException(String msg)
     {
       super(msg);
     }

     public CodecException(String msg, Throwable t)
     {
         super(msg, t);
     }
 }
