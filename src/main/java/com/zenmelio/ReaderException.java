/*
 * Base checked error; the status, link and fatal reader exceptions extend it.
 */
package com.zenmelio;

public class ReaderException extends Exception
{
	public ReaderException(String message)
	{
		super(message);
	}
}
