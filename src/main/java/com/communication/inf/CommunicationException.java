package com.communication.inf;

import com.norrilin.ReaderException;

public class CommunicationException extends ReaderException
{
	public CommunicationException(ReaderException.ERROR err, String info)
	{
		super(err, info);
	}
}
