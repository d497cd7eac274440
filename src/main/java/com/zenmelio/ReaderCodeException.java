package com.zenmelio;

/**
 * The module answered with a nonzero status word.
 */
public class ReaderCodeException extends ReaderException
{
	public final int code;

	public ReaderCodeException(int code)
	{
		super(String.format("Reader status 0x%04X", code));
		this.code = code;
	}
}
