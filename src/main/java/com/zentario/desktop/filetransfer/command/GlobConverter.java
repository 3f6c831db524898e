/*
 * Converts a shell-style glob into a Java regular-expression string in one left-to-right pass.
 * Brace and bracket depth are tracked so the same character is translated differently inside and
 * outside a class or group. printExamples prints the result for five sample globs.
 */
package com.zentario.desktop.filetransfer.command;

public class GlobConverter {

    public static String toRegex(String glob) {
        StringBuilder out = new StringBuilder(glob.length());

        // Brace depth; while above zero, a comma becomes an alternation bar.
        int inGroup = 0;

        int inClass = 0;

        // Index just after the latest '[', used to spot a leading '!' or '^' inside a class.
        int firstIndexInClass = -1;

        char[] arr = glob.toCharArray();

        for (int i = 0; i < arr.length; i++) {
            char ch = arr[i];

            switch (ch) {
                case '\\':
                    // A trailing backslash is kept as is; otherwise the next character is copied
                    // with one backslash, with none for a comma, and with two for Q or E because
                    // their case falls through into default.
                    if (++i >= arr.length) {
                        out.append('\\');
                    } else {
                        char next = arr[i];
                        switch (next) {
                            case ',':
                                // escape not needed
                                break;
                            case 'Q':
                            case 'E':
                                // extra escape needed
                                out.append('\\');
                            default:
                                out.append('\\');
                        }

                        out.append(next);
                    }

                    break;

                case '*':

                    // Outside a class a star matches any run of non-slash characters, so *.html
                    // gives [^/]*\.html.
                    if (inClass == 0) {
                        out.append("[^/]*");
                    } else {
                        out.append('*');
                    }

                    break;

                case '?':
                    if (inClass == 0) {
                        out.append("[^/]");
                    } else {
                        out.append('?');
                    }

                    break;

                case '[':
                    inClass++;
                    firstIndexInClass = i+1;
                    out.append('[');
                    break;

                case ']':
                    inClass--;
                    out.append(']');
                    break;

                case '.':
                case '(':
                case ')':
                case '+':
                case '|':
                case '^':
                case '$':
                case '@':
                case '%':
                    // Regex metacharacters are escaped outside a class; inside one only a '^' in
                    // first position is escaped, so the glob [^a] matches a caret or an a.
                    if(inClass == 0 || (firstIndexInClass == i && ch == '^')) {
                        out.append('\\');
                    }

                    out.append(ch);
                    break;

                case '!':
                    // A '!' opening a class negates it: [!abc].html becomes [^abc]\.html.
                    if (firstIndexInClass == i) {
                        out.append('^');
                    } else {
                        out.append('!');
                    }

                    break;

                case '{':
                    // Braces become a capturing group, so together with the comma case
                    // {good,yes,nice}.html becomes (good|yes|nice)\.html.
                    inGroup++;
                    out.append('(');
                    break;
                case '}':
                    inGroup--;
                    out.append(')');
                    break;
                case ',':
                    if (inGroup > 0) {
                        out.append('|');
                    } else {
                        out.append(',');
                    }

                    break;
                default:
                    out.append(ch);
            }
        }

        return out.toString();
    }

    public static void printExamples(String[] args) {

        System.out.println(toRegex("*.html"));
        System.out.println(toRegex("d*.html"));
        System.out.println(toRegex("[!abc].html"));
        System.out.println(toRegex("[!0-9].html"));
        System.out.println(toRegex("{good,yes,nice}.html"));

    }
}
