/*
 * ReaderException subtype built from an error kind and a code; the base class derives its message.
 */
package com.norrilin;

public class HardwareAlertException extends ReaderException
{
    public HardwareAlertException(ERROR error, int code) { super(error, code); }
}
