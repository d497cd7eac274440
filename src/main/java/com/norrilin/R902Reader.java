/*
 * Implements the Reader hooks for an MT100 (R902) module by passing connection setup to an
 * r902Command and rejecting almost everything else. InitMrdr initialises that command with the
 * reader type and communication and then opens it, and DisConnect closes it. The tag, GPIO, read,
 * event, firmware, asynchronous-read, temperature, LED, power-range and module-reset hooks each
 * throw an OpFailedException with the text "Unsupported". The exception is ResetSettings__, which
 * returns false. Eobject hands out an event source that no code in this class notifies.
 */
package com.norrilin;

import com.communication.inf.Communication;

/** The reader on an MT100 (R902) module, reached through r902Command. */
public class R902Reader extends Reader
{
    /**
     * The single command channel to the module; created with the reader and reused for the whole
     * connection.
     */
    private final r902Command cmd = new r902Command();
    private final EventSourceObject eobject = new EventSourceObject();

    /**
     * Builds a new exception on each call, so its stack trace points at the hook that was invoked.
     */
    private static OpFailedException unsupported()
    {
        return new OpFailedException(ReaderException.ERROR.OPFAILED_EORROR, "Unsupported");
    }

    @Override
    protected void InitMrdr(ReaderType.ReaderTypeE type, Communication comm) throws ReaderException
    {
        // Init receives the type and link before Open is called, so the two calls must stay in
        // this order.
        cmd.Init(type, comm);
        cmd.Open();
    }

    @Override
    public void DisConnect()
    {
        // DisConnect declares no checked exception, so a failure in Close is printed and swallowed
        // instead of reaching the caller.
        try
        {
            cmd.Close();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    @Override
    public EventSourceObject Eobject() { return eobject; }

    @Override
    protected GPioPin[] GPIGet__() throws ReaderException { throw unsupported(); }

    @Override
    protected void GPOSet__(GPioPin[] state) throws ReaderException { throw unsupported(); }

    @Override
    protected void InitTag__(TagFilter target, TagData epc) throws ReaderException { throw unsupported(); }

    @Override
    protected <E extends Enum<E>> void WriteTagMemBytes__(TagFilter target, E bank, int wordaddress, byte[] data)
            throws ReaderException { throw unsupported(); }

    @Override
    protected void WriteTagMemWords__(TagFilter target, Gen2.MemBankE bank, int wordaddress, short[] data)
            throws ReaderException { throw unsupported(); }

    @Override
    protected <T extends Enum<T>> byte[] ReadTagMemBytes__(TagFilter target, T bank, int byteAddress, int byteCount)
            throws ReaderException { throw unsupported(); }

    @Override
    protected short[] ReadTagMemWords__(TagFilter target, Gen2.MemBankE bank, int wordAddress, int wordCount)
            throws ReaderException { throw unsupported(); }

    @Override
    protected void LockTag__(TagFilter target, TagLockAction action) throws ReaderException { throw unsupported(); }

    @Override
    protected Custom.CustomResult CustomCmd__(TagFilter target, Custom.CustomCmdType type, Custom.CustomPara para)
            throws ReaderException { throw unsupported(); }

    @Override
    protected void KillTag__(TagFilter target, int password) throws ReaderException { throw unsupported(); }

    @Override
    protected TagReadData[] read__(long milliseconds) throws ReaderException { throw unsupported(); }

    @Override
    protected void BootApp_() throws ReaderException { throw unsupported(); }

    @Override
    protected boolean StartTagEvent__() throws ReaderException { throw unsupported(); }

    @Override
    protected boolean EndTagEvent__() throws ReaderException { throw unsupported(); }

    @Override
    protected void FirmwareLoad__(String filename) throws ReaderException { throw unsupported(); }

    /**
     * Reports that no reset took place by returning false, without throwing as the other rejected
     * hooks do.
     */
    @Override
    protected boolean ResetSettings__(boolean blnResetAll) { return false; }

    @Override
    protected void AsyncStartReading__(int option) throws ReaderException { throw unsupported(); }

    @Override
    protected void AsyncStopReading__() throws ReaderException { throw unsupported(); }

    @Override
    protected void ReadTagTemperature__() throws ReaderException { throw unsupported(); }

    @Override
    protected int ReadTagLED__(TagFilter target, short timeout, short metaflag, R2000_calibration.TagLED_DATA tagled)
            throws ReaderException { throw unsupported(); }

    @Override
    protected PowerRange[] GetPowerRange__() throws ReaderException { throw unsupported(); }

    @Override
    public void ResetModule_arm7b() throws ReaderException { throw unsupported(); }
}
