package com.communication.inf;

/**
 * A byte pipe to a reader. Comm_Read with length 0 returns whatever has arrived.
 */
public interface Communication
{
	Object Comm_EventObject();

	boolean Comm_Open() throws CommunicationException;

	void Comm_Close();

	int Comm_Read(byte[] buf, int offset, int length) throws CommunicationException;

	int Comm_Write(byte[] buf, int offset, int length) throws CommunicationException;

	void Comm_Clear();

	boolean Comm_SetAddr(Object addr) throws CommunicationException;

	String Comm_GetAddr();

	boolean Comm_SetParam(String key, Object value) throws CommunicationException;

	Object Comm_GetParam(String key);

	void Comm_SetReadTimeout(int millseconds) throws CommunicationException;

	void Comm_SetWriteTimeout(int millseconds) throws CommunicationException;

	void Comm_SetBaudRate(int baud) throws CommunicationException;

	int Comm_GetBaudRate();

	int Comm_ResetStatistics();
}
