/*
 * Parses a dotted version into numbers, compares it with another numerically, counting missing
 * trailing parts as 0, and keeps the original text for printing.
 */
package com.zalnenex.installer.util;

import java.util.StringTokenizer;

/**
 * A dotted version such as "9.5.0.1", compared part by part; a missing part counts as 0.
 */
public class Version implements Comparable
{
    private final String text;

    private final int[] parts;

    public Version(String text)
    {
        this.text = text;
        // StringTokenizer skips empty parts, so "9..5" reads as 9 and 5; a non-numeric part makes
        // parseInt throw NumberFormatException.
        StringTokenizer st = new StringTokenizer(text, ".");
        parts = new int[st.countTokens()];
        for (int i = 0; i < parts.length; i++)
            parts[i] = Integer.parseInt(st.nextToken().trim());
    }

    public int compareTo(Object other)
    {
        int[] otherParts = ((Version) other).parts;
        for (int i = 0; i < Math.max(parts.length, otherParts.length); i++)
        {
            int a = i < parts.length ? parts[i] : 0;
            int b = i < otherParts.length ? otherParts[i] : 0;
            if (a != b)
                return a < b ? -1 : 1;
        }
        return 0;
    }

    public String toString()
    {
        // The given text is returned unchanged, so "9.5" and "9.5.0" compare equal yet print
        // differently.
        return text;
    }
}
