package com.zalnenex.installer.util;

/**
 * The installer's log. Log lines go to System.err; progress lines are also shown on System.out,
 * which InitialSetup may send to $PROGRESS_FILE$.
 */
public class Log
{
    /**
     * There is one shared instance.
     */
    private static final Log log = new Log();

    public static Log getLog()
    {
        return log;
    }

    public void println(String line)
    {
        System.err.println(line);
    }

    /**
     * With show true the line also goes to System.out, which may have been sent to the progress
     * file.
     */
    public void println(String line, boolean show)
    {
        println(line);
        if (show)
            System.out.println(line);
    }

    public void printlnError(String line)
    {
        // The "ERROR: " prefix is added only here.
        System.err.println("ERROR: " + line);
    }

    public void printStackTrace(Exception e)
    {
        e.printStackTrace(System.err);
    }
}
