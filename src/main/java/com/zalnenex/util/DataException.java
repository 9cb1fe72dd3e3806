package com.zalnenex.util;

/**
 * This is a general purpose exception to cover any data related exceptions.
 */
public class DataException extends LocalizedException
{
    /**
     * Reason IDs returned by getReasonId; UNKNOWN is the default when no reason was given.
     */
    public static final int UNKNOWN = 0;
    public static final int FUNCTION_NOT_SUPPORTED_FOR_RAGGED_UNBALANCED = 1;
    
    /**
     * Every constructor except the four-argument one leaves this at UNKNOWN, so getReasonId
     * reports a specific reason only when the caller supplied one.
     */
    int reasonID = UNKNOWN;
    
    public DataException (String sMsg)
    {
        // The message text is passed as the sole argument to format 99, so callers can raise a
        // plain-text error without a dedicated format ID.
        super(99, new String[]{sMsg});
    }

    public DataException (int ifmt)
    {
        super(ifmt);
    }

    public DataException (int ifmt, Object[] args)
    {
        super(ifmt, args);
    }

    public DataException (Exception prev)
    {
        super(prev);
    }

    public DataException (int ifmt, Object [] args, Exception prev)
    {
        super(ifmt, args, prev);
    }
    
    public DataException (int ifmt, Object [] args, Exception prev, int reason)
    {
        super(ifmt, args, prev);
        reasonID = reason;
    }
    
    /**
     * Get the reason ID of the exception. The reason ID will help
     * to identify the exact reason of the failure, if it is specified
     * when creating the exception. If no specific reason is identified,
     * UNKNOWN will be returned. Possible reasons are currently the following.
     *  DataException.FUNCTION_NOT_SUPPORTED_FOR_RAGGED_UNBALANCED
     *   
     * @return the reason ID of the exception.
     */
    public int getReasonId()
    {
    	return reasonID;
    }
}
