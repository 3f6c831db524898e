package com.zentario.desktop.util.flags;

import com.zentario.desktop.bytes.ByteUtils;

import java.util.Map;
import java.util.StringTokenizer;

public class HexUtils extends ByteUtils {

    /**
     * toHexDump pads each value to 8 hex digits and toHexDump2 to 4. Both use 16 columns unless
     * told otherwise.
     */
    public static String toHexDump(int[] bytes) {
        return toHexDump(bytes, 0, bytes.length, 16);
    }

    public static String toHexDump(int[] bytes, int cols) {
        return toHexDump(bytes, 0, bytes.length, cols);
    }

    public static String toHexDump(int[] bytes, int offset, int length, int cols) {
        return formatHexDump(bytes, 8, offset, length, cols);
    }

    public static String toHexDump2(int[] bytes, int cols) {
        return toHexDump2(bytes, 0, bytes.length, cols);
    }

    public static String toHexDump2(int[] bytes) {
        return toHexDump2(bytes, 0, bytes.length, 16);
    }

    public static String toHexDump2(int[] bytes, int offset, int length, int cols) {
        return formatHexDump(bytes, 4, offset, length, cols);
    }

    /**
     * Each row starts with a 1-based, zero-padded row number. Each value is followed by a space,
     * and a full row ends with "\r\n", while a final short row has no line break. cols of 0 throws
     * ArithmeticException. Negative ints print their full 8-digit two's-complement form, such as
     * FFFFFFFF for -1, even at width 4.
     */
    public static String formatHexDump(int[] bytes, int byteLen, int offset, int length, int cols) {
        StringBuffer buffer = new StringBuffer();
        int col = 0;
        int record = 0;
        // The width is the number of digits in length / cols. Example: 160 values at 16 columns
        // give 10, so width 2. 150 values give 9, so width 1, and row 10 simply prints wider.
        int lineWidth = Integer.toString(length / cols).length();

        for (int i = offset; i < offset + length; i++) {
            if (col == 0) {
                buffer.append(String.valueOf(String.format("%0" + lineWidth + "d", ++record) + ". "));
            }
            buffer.append(
                    String.valueOf(String.format("%0" + byteLen + "X", bytes[i]) + " "));
            col++;

            if (col == cols) {
                buffer.append("\r\n");
                col = 0;
            }
        }

        return buffer.toString();
    }

    /**
     * Splits on whitespace and joins words into lines of at most maxLineWidth characters. Each
     * line is put in a centered div. A word longer than the limit stays whole on its own line.
     */
    public static String wrapText(String inputString, int maxLineWidth) {
        StringBuffer outputBuffer = new StringBuffer();

        String currentLine = "";

        String cachedToken = "";

        StringTokenizer st = new StringTokenizer(inputString);

        // Concatenate words, and when the length of currentLine exceeds the limit,
        //  add currentLine to the output buffer, and reset currentLine.
        while (st.hasMoreTokens()) {
            String currentToken = st.nextToken();

            // Empty String?  Try the next one.
            if (isBlank(currentToken))
                continue;

            // Is the currentLine empty?
            if (isBlank(currentLine)) {
                currentLine = currentToken;
            }
            // Is the word size + currentLine size > maxLineWidth?  Time to add currentLine to output buffer
            else if (currentLine.length() + currentToken.length() + 1 > maxLineWidth) {
                // Add the current line to the output buffer.
                outputBuffer.append("<div align=\"center\">" + currentLine + "</div>");

                // Update currentLine with the unused token.
                currentLine = currentToken;
            }
            // The word will fit on this current line...
            else {
                currentLine += " " + currentToken;
            }
        }

        // Finally, add whatever is left over.
        outputBuffer.append("<div align=\"center\">" + currentLine + "</div>");

        return outputBuffer.toString();
    }

    /**
     * The first frame printed is this method itself.
     */
    public static void printStackTrace() {
        // Examine the current stack trace.
        Throwable t = new Throwable();
        StackTraceElement[] elements = t.getStackTrace();
        for (StackTraceElement ste : elements)
            System.out.println(ste.toString());
    }

    /**
     * Prints only the count and each thread's toString. The stack traces that are fetched are not
     * printed.
     */
    public static void printThreads() {
        Map<Thread, StackTraceElement[]> threads = Thread.getAllStackTraces();
        System.out.println("Number of currently running threads: " + threads.size());
        for (Thread t : threads.keySet())
            System.out.println(t.toString());
    }

}
