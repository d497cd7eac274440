/*
 * ReaderException subtype for failed operations whose constructors pass straight to the matching
 * base constructors, so a missing code becomes -1.
 */
package com.norrilin;

public class OpFailedException extends ReaderException
{
    public OpFailedException(ERROR error, String info) { super(error, info); }

    public OpFailedException(ERROR error, int code) { super(error, code); }

    public OpFailedException(ERROR error, int code, String info) { super(error, code, info); }
}
