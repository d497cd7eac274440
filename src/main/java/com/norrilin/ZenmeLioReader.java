package com.norrilin;

import com.communication.inf.Communication;
import com.zenmelio.SLBthReader;
import com.zenmelio.SerialReader;

/** The reader of a module behind com.zenmelio.SLBthReader on the reader's own board. */
public class ZenmeLioReader extends Reader
{
    private final EventSourceObject eobject = new EventSourceObject();
    private Communication comm;
    /** The reader's board, and the module behind it. */
    SLBthReader slb;
    SerialReader serial;

    public ZenmeLioReader()
    {
        addParam(ParamNames.Reader_Read_Plan, SimpleReadPlan.class, null, true, null);
        addParam(ParamNames.Reader_Tagop_Antenna, Integer.class, null, true, null);
        addParam(ParamNames.Reader_Gen2_AccessPassword, Gen2.Gen2Password.class,
                new Gen2.Gen2Password("00000000"), true, null);
        module(ParamNames.Reader_Radio_PortPowerList, Gen2.ReaderPortPower[].class, true);
        module(ParamNames.Reader_Radio_PortReadPowerList, int[][].class, true);
        module(ParamNames.Reader_Radio_PortWritePowerList, int[][].class, true);
        module(ParamNames.Reader_Region_Id, Region.RegionE.class, true);
        module(ParamNames.Reader_Region_SupportedRegions, Region.RegionE[].class, false);
        module(ParamNames.Reader_Gen2_Session, Gen2.Session.class, true);
        module(ParamNames.Reader_Gen2_Target, Gen2.Target.class, true);
        module(ParamNames.Reader_Gen2_Q, Gen2.Q.class, true);
        module(ParamNames.Reader_Gen2_FixedQ, Gen2.FixedQ.class, true);
        addParam(ParamNames.Reader_Version_Software, String.class, null, false, new ReadOnlyAction()
        {
            public Object Get(Object value) throws ReaderException { return serial.GetVersion().software; }
        });
        addParam(ParamNames.Reader_Version_Hardware, String.class, null, false, new ReadOnlyAction()
        {
            public Object Get(Object value) throws ReaderException { return serial.GetVersion().hardware; }
        });
        module(ParamNames.Reader_Radio_Temperature, Integer.class, false);
        module(ParamNames.Reader_Version_SupportedProtocols, TagProtocol[].class, false);
        module(ParamNames.Reader_DeviceName, String.class, true);
        module(ParamNames.Reader_Perma_Region_Id, Region.RegionE.class, true);
        module(ParamNames.Reader_Perma_Radio_PortPowerList, Gen2.ReaderPortPower[].class, true);
        module(ParamNames.Reader_Perma_Gen2_Session, Gen2.Session.class, true);
        module(ParamNames.Reader_Perma_Gen2_Target, Gen2.Target.class, true);
        module(ParamNames.Reader_Perma_Gen2_Q, Gen2.Q.class, true);
    }

    /** A parameter kept by the module: each get and set goes to it. */
    private void module(final String name, Class type, boolean writable)
    {
        addParam(name, type, null, writable, new SettingAction()
        {
            public Object Set(Object value) throws ReaderException { throw notWritten(name); }

            public Object Get(Object value) throws ReaderException { throw notWritten(name); }
        });
    }

    private static OpFailedException notWritten(String op)
    {
        return new OpFailedException(ReaderException.ERROR.OPFAILED_EORROR, op);
    }

    @Override
    protected void InitMrdr(ReaderType.ReaderTypeE type, Communication comm) throws ReaderException
    {
        this.comm = comm;
        slb = new SLBthReader(comm);
        serial = new SerialReader(slb);
    }

    @Override
    public void DisConnect()
    {
        if (comm != null)
            comm.Comm_Close();
    }

    @Override
    public EventSourceObject Eobject() { return eobject; }

    @Override
    protected GPioPin[] GPIGet__() throws ReaderException { throw notWritten("GPIGet__"); }

    @Override
    protected void GPOSet__(GPioPin[] state) throws ReaderException { throw notWritten("GPOSet__"); }

    @Override
    protected void InitTag__(TagFilter target, TagData epc) throws ReaderException { throw notWritten("InitTag__"); }

    @Override
    protected <E extends Enum<E>> void WriteTagMemBytes__(TagFilter target, E bank, int wordaddress, byte[] data)
            throws ReaderException { throw notWritten("WriteTagMemBytes__"); }

    @Override
    protected void WriteTagMemWords__(TagFilter target, Gen2.MemBankE bank, int wordaddress, short[] data)
            throws ReaderException { throw notWritten("WriteTagMemWords__"); }

    @Override
    protected <T extends Enum<T>> byte[] ReadTagMemBytes__(TagFilter target, T bank, int byteAddress, int byteCount)
            throws ReaderException { throw notWritten("ReadTagMemBytes__"); }

    @Override
    protected short[] ReadTagMemWords__(TagFilter target, Gen2.MemBankE bank, int wordAddress, int wordCount)
            throws ReaderException { throw notWritten("ReadTagMemWords__"); }

    @Override
    protected void LockTag__(TagFilter target, TagLockAction action) throws ReaderException { throw notWritten("LockTag__"); }

    @Override
    protected Custom.CustomResult CustomCmd__(TagFilter target, Custom.CustomCmdType type, Custom.CustomPara para)
            throws ReaderException { throw notWritten("CustomCmd__"); }

    @Override
    protected void KillTag__(TagFilter target, int password) throws ReaderException { throw notWritten("KillTag__"); }

    @Override
    protected TagReadData[] read__(long milliseconds) throws ReaderException { throw notWritten("read__"); }

    @Override
    protected void BootApp_() throws ReaderException { throw notWritten("BootApp_"); }

    @Override
    protected boolean StartTagEvent__() throws ReaderException { throw notWritten("StartTagEvent__"); }

    @Override
    protected boolean EndTagEvent__() throws ReaderException { throw notWritten("EndTagEvent__"); }

    @Override
    protected void FirmwareLoad__(String filename) throws ReaderException { throw notWritten("FirmwareLoad__"); }

    @Override
    protected boolean ResetSettings__(boolean blnResetAll) { return false; }

    @Override
    protected void AsyncStartReading__(int option) throws ReaderException { throw notWritten("AsyncStartReading__"); }

    @Override
    protected void AsyncStopReading__() throws ReaderException { throw notWritten("AsyncStopReading__"); }

    @Override
    protected void ReadTagTemperature__() throws ReaderException { throw notWritten("ReadTagTemperature__"); }

    @Override
    protected int ReadTagLED__(TagFilter target, short timeout, short metaflag, R2000_calibration.TagLED_DATA tagled)
            throws ReaderException { throw notWritten("ReadTagLED__"); }

    @Override
    protected PowerRange[] GetPowerRange__() throws ReaderException { throw notWritten("GetPowerRange__"); }

    @Override
    public void ResetModule_arm7b() throws ReaderException { throw notWritten("ResetModule_arm7b"); }
}
