/*
 * Base of the reader's checked exceptions. Each constructor funnels into the three-argument one,
 * which stores the error kind, the internal code and the info text and also passes that text to
 * Exception as its message.
 */
package com.norrilin;

/**
 * Base of the reader's checked exceptions: an ERROR kind, an internal error code (-1 when none)
 * and an info text.
 */
public class ReaderException extends Exception
{
    public enum ERROR
    {
        OPFAILED_EORROR,
        PARAMS_EORROR,
        UNDEFINE_EORROR,
        SERIOUS_EORROR,
        PORT_OP_EORROR,
        COMMUNICATION_DATA_EORROR,
        HARDWAREALERT_EORROR,
        TAG_EORROR
    }

    private final ERROR error;
    private final int code;
    private final String info;

    public ReaderException(String info)
    {
        // With no kind given, the kind is UNDEFINE_EORROR and the code is -1.
        this(ERROR.UNDEFINE_EORROR, -1, info);
    }

    public ReaderException(ERROR error, String info)
    {
        this(error, -1, info);
    }

    public ReaderException(ERROR error, int code)
    {
        // The info text is built from the kind and the code; for example TAG_EORROR with 5 gives
        // "TAG_EORROR code 5".
        this(error, code, error + " code " + code);
    }

    public ReaderException(ERROR error, int code, String info)
    {
        super(info);
        this.error = error;
        this.code = code;
        this.info = info;
    }

    public String GetInfo() { return info; }

    public int GetInternalErrorCode() { return code; }

    public ERROR GetERROR() { return error; }

    /**
     * Returns the info text handed to Exception, so it matches GetInfo.
     */
    public String GetMessage() { return getMessage(); }
}
