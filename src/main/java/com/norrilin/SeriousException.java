/*
 * ReaderException subtype with an error kind and info text; its internal code is -1.
 */
package com.norrilin;

public class SeriousException extends ReaderException
{
    public SeriousException(ERROR error, String info) { super(error, info); }
}
