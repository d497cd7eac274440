package com.zenmelio;

/**
 * The link or the frame failed: nothing came, no start of frame, a bad length or CRC.
 */
public class ReaderCommException extends ReaderException
{
	public ReaderCommException(String message)
	{
		super(message);
	}
}
