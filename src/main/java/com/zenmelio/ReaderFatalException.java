package com.zenmelio;

/**
 * The module reported a firmware assert (status 0x7Fxx).
 */
public class ReaderFatalException extends ReaderException
{
	public ReaderFatalException(String message)
	{
		super(message);
	}
}
