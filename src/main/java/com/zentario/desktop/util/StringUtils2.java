package com.zentario.desktop.util;

import java.security.SecureRandom;
import java.util.Random;

/**
 * Null-safe string helpers of the desktop module.
 */
public class StringUtils2 {
    private static final String RANDOM_CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    private static final Random RANDOM = new SecureRandom();

    private StringUtils2() {
    }

    public static boolean isEmpty(CharSequence s) {
        return s == null || s.length() == 0;
    }

    /** True when the array holds no non-empty string. */
    public static boolean isEmpty(String[] values) {
        if (values != null) {
            for (String v : values) {
                if (!isEmpty(v)) {
                    return false;
                }
            }
        }
        return true;
    }

    public static boolean isBlank(CharSequence s) {
        if (s != null) {
            for (int i = 0; i < s.length(); i++) {
                if (!Character.isWhitespace(s.charAt(i))) {
                    return false;
                }
            }
        }
        return true;
    }

    public static boolean isAnyEmpty(String... values) {
        for (String v : values) {
            if (isEmpty(v)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isAnyBlank(String... values) {
        for (String v : values) {
            if (isBlank(v)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isEqual(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean equals(String a, String b) {
        return isEqual(a, b);
    }

    public static boolean textEquals(String a, String b) {
        return isEqual(a, b);
    }

    public static boolean matches(String a, String b) {
        return isEqual(a, b);
    }

    public static boolean matchesLiteral(String a, String b) {
        return isEqual(a, b);
    }

    public static boolean isDifferent(String a, String b) {
        return !isEqual(a, b);
    }

    /** Similar when one text starts with the other, as a line typed on does. */
    public static boolean isSimilar(String a, String b) {
        return a != null && b != null && (a.startsWith(b) || b.startsWith(a));
    }

    public static String firstNonNull(String... values) {
        for (String v : values) {
            if (v != null) {
                return v;
            }
        }
        return null;
    }

    public static String firstNonEmpty(String... values) {
        for (String v : values) {
            if (!isEmpty(v)) {
                return v;
            }
        }
        return null;
    }

    public static String firstNonBlank(String... values) {
        for (String v : values) {
            if (!isBlank(v)) {
                return v;
            }
        }
        return null;
    }

    public static String firstNotBlank(String... values) {
        return firstNonBlank(values);
    }

    /** The first non-empty text: a value followed by its fallbacks. */
    public static String concat(String... values) {
        return firstNonEmpty(values);
    }

    /** The first non-empty text: a value followed by its fallbacks. */
    public static String join(String[] values) {
        return firstNonEmpty(values);
    }

    public static String join(Object[] values, String separator) {
        StringBuilder sb = new StringBuilder();
        for (Object v : values) {
            if (v != null) {
                if (sb.length() > 0) {
                    sb.append(separator);
                }
                sb.append(v);
            }
        }
        return sb.toString();
    }

    /** Splits at the separator; empty parts are dropped. */
    public static String[] split(String s, char separator) {
        return org.apache.commons.lang.StringUtils.split(s, separator);
    }

    public static String trim(String s) {
        return s == null ? null : s.trim();
    }

    public static String repeat(char c, int count) {
        StringBuilder sb = new StringBuilder(Math.max(count, 0));
        for (int i = 0; i < count; i++) {
            sb.append(c);
        }
        return sb.toString();
    }

    public static String randomString(int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(RANDOM_CHARS.charAt(RANDOM.nextInt(RANDOM_CHARS.length())));
        }
        return sb.toString();
    }

    /** The last segment of a path with '/' or '\' separators. */
    public static String baseName(String path) {
        if (path == null) {
            return null;
        }
        String p = path;
        while (p.length() > 1 && (p.endsWith("/") || p.endsWith("\\"))) {
            p = p.substring(0, p.length() - 1);
        }
        return p.substring(Math.max(p.lastIndexOf('/'), p.lastIndexOf('\\')) + 1);
    }

    public static String fileNameOf(String path) {
        return baseName(path);
    }

    public static String getFileName(String path) {
        return baseName(path);
    }

    public static String joinPath(String parent, String child) {
        if (isEmpty(parent)) {
            return child;
        }
        if (isEmpty(child)) {
            return parent;
        }
        boolean a = parent.endsWith("/") || parent.endsWith("\\");
        boolean b = child.startsWith("/") || child.startsWith("\\");
        if (a && b) {
            return parent + child.substring(1);
        }
        return a || b ? parent + child : parent + "/" + child;
    }
}
