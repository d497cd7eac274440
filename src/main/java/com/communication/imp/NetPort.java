package com.communication.imp;

import com.communication.inf.Communication;
import com.communication.inf.CommunicationException;
import com.norrilin.ReaderException;

/**
 * A network port to an MT100 reader. Only its address is kept; the link itself is not offered.
 */
public class NetPort implements Communication
{
	private final String address;

	public NetPort(String address)
	{
		this.address = address;
	}

	private static CommunicationException unsupported()
	{
		return new CommunicationException(ReaderException.ERROR.OPFAILED_EORROR, "Unsupported");
	}

	@Override
	public Object Comm_EventObject() { return null; }

	@Override
	public boolean Comm_Open() throws CommunicationException { throw unsupported(); }

	@Override
	public void Comm_Close() { }

	@Override
	public int Comm_Read(byte[] buf, int offset, int length) throws CommunicationException { throw unsupported(); }

	@Override
	public int Comm_Write(byte[] buf, int offset, int length) throws CommunicationException { throw unsupported(); }

	@Override
	public void Comm_Clear() { }

	@Override
	public boolean Comm_SetAddr(Object addr) throws CommunicationException { throw unsupported(); }

	@Override
	public String Comm_GetAddr() { return address; }

	@Override
	public boolean Comm_SetParam(String key, Object value) throws CommunicationException { throw unsupported(); }

	@Override
	public Object Comm_GetParam(String key) { return null; }

	@Override
	public void Comm_SetReadTimeout(int millseconds) throws CommunicationException { throw unsupported(); }

	@Override
	public void Comm_SetWriteTimeout(int millseconds) throws CommunicationException { throw unsupported(); }

	@Override
	public void Comm_SetBaudRate(int baud) throws CommunicationException { throw unsupported(); }

	@Override
	public int Comm_GetBaudRate() { return 0; }

	@Override
	public int Comm_ResetStatistics() { return 0; }
}
