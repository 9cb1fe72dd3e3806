package com.zalnenex.installer.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Locale;

/**
 * Looks for text in lines and files, without regard to case. An entry starting with ! holds where
 * the rest of it is absent.
 */
public class FindInFile
{
    private static boolean contains(String line, String find)
    {
        // Locale.ENGLISH makes the lowercasing independent of the default locale, such as a
        // Turkish dotted I.
        return line.toLowerCase(Locale.ENGLISH).indexOf(find.toLowerCase(Locale.ENGLISH)) >= 0;
    }

    /**
     * True when the line contains every entry, and none of the ! entries.
     */
    public static boolean foundLine(String line, String[] finds)
    {
        for (int i = 0; i < finds.length; i++)
        {
            boolean negated = finds[i].startsWith("!");
            // This fails when a plain entry is absent or a ! entry is present. Example: "Server
            // started" passes for {"server", "!error"}.
            if (contains(line, negated ? finds[i].substring(1) : finds[i]) == negated)
                return false;
        }
        // An empty finds array always matches.
        return true;
    }

    /**
     * True when each entry is found on some line of the file, and each ! entry on none.
     */
    public static boolean foundInFile(File file, String[] finds) throws IOException
    {
        return foundInFile(file, finds, null);
    }

    /**
     * As foundInFile(file, finds), and false when any line contains notFind.
     */
    public static boolean foundInFile(File file, String[] finds, String notFind) throws IOException
    {
        // seen[i] records whether entry i's text, without its !, appears on any line.
        boolean[] seen = new boolean[finds.length];
        BufferedReader reader = new BufferedReader(new FileReader(file));
        try
        {
            String line;
            while ((line = reader.readLine()) != null)
            {
                // The first line containing notFind ends the search with false, whatever the
                // entries are.
                if (notFind != null && contains(line, notFind))
                    return false;
                for (int i = 0; i < finds.length; i++)
                {
                    // The ! is stripped, so both kinds of entry are tested on the same text.
                    String find = finds[i].startsWith("!") ? finds[i].substring(1) : finds[i];
                    if (contains(line, find))
                        seen[i] = true;
                }
            }
        }
        finally
        {
            // The reader is closed on the early return too.
            reader.close();
        }
        // This is decided only after the whole file is read. In an empty file every plain entry
        // fails and every ! entry holds.
        for (int i = 0; i < finds.length; i++)
        {
            if (seen[i] == finds[i].startsWith("!"))
                return false;
        }
        return true;
    }
}
