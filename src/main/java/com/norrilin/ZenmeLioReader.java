/*
 * Implements the Reader hooks for a module that sits behind an SLBthReader board object. InitMrdr
 * wraps the communication in an SLBthReader for the board and a SerialReader for the module, and
 * nearly every parameter and operation below goes through those two objects, so InitMrdr must have
 * run first. The constructor registers parameters: three are kept locally, the rest forward each
 * get and set either to the module or to board registers via stored and store. Tag memory-word
 * reads and writes, lock, kill and timed reads go to SerialReader, using the tag-op antenna and
 * access-password parameters. Asynchronous reading starts the board's quick read plus a daemon
 * thread that turns incoming bytes into DataEvents until the stop is acknowledged or a deadline
 * passes.
 */
package com.norrilin;

import com.communication.inf.Communication;
import com.zenmelio.SLBthReader;
import com.zenmelio.SLBthReader.ADDRESS;
import com.zenmelio.SerialReader;

import java.nio.charset.StandardCharsets;

/** The reader of a module behind com.zenmelio.SLBthReader on the reader's own board. */
public class ZenmeLioReader extends Reader
{
    /**
     * receive() notifies DataEvents carrying TagReadData[] batches on this source.
     */
    private final EventSourceObject eobject = new EventSourceObject();
    /**
     * The raw link, null until InitMrdr. DisConnect closes it, and the receiving thread reads
     * bytes from it directly.
     */
    private Communication comm;
    /** The reader's board, and the module behind it. */
    SLBthReader slb;
    /**
     * serial wraps slb; both stay null before InitMrdr, so a forwarded parameter get or set made
     * earlier ends in a NullPointerException.
     */
    SerialReader serial;

    public ZenmeLioReader()
    {
        // These three parameters are held by the reader itself. The read plan has no default and
        // must be set before read__. The antenna defaults to 1 and the password to "00000000". The
        // true flag marks them writable, as module() does for parameters that have a setter.
        addParam(ParamNames.Reader_Read_Plan, SimpleReadPlan.class, null, true, null);
        addParam(ParamNames.Reader_Tagop_Antenna, Integer.class, 1, true, null);
        addParam(ParamNames.Reader_Gen2_AccessPassword, Gen2.Gen2Password.class,
                new Gen2.Gen2Password("00000000"), true, null);
        module(ParamNames.Reader_Radio_PortPowerList, Gen2.ReaderPortPower[].class, () ->
        {
            // GetPortPower returns one row per port as {port, read power, write power}, so a row
            // {2, 3000, 2800} becomes ReaderPortPower(2, 3000, 2800).
            int[][] p = serial.GetPortPower();
            Gen2.ReaderPortPower[] pl = new Gen2.ReaderPortPower[p.length];
            for (int i = 0; i < p.length; i++)
                pl[i] = new Gen2.ReaderPortPower(p[i][0], p[i][1], p[i][2]);
            return pl;
        }, v ->
        {
            Gen2.ReaderPortPower[] pl = (Gen2.ReaderPortPower[]) v;
            // Each entry is split into a {port, read} row and a {port, write} row.
            int[][] r = new int[pl.length][], w = new int[pl.length][];
            for (int i = 0; i < pl.length; i++)
            {
                r[i] = new int[] { pl[i].port, pl[i].getReadPower() };
                w[i] = new int[] { pl[i].port, pl[i].getWritePower() };
            }
            // Read powers are sent first, so if SetWritePower then fails the new read powers are
            // already applied.
            serial.SetReadPower(r);
            serial.SetWritePower(w);
        });
        // Expose only column 1 (read) or column 2 (write) of the module's port-power table, paired
        // with the port.
        module(ParamNames.Reader_Radio_PortReadPowerList, int[][].class, () -> portPower(1),
                v -> serial.SetReadPower((int[][]) v));
        module(ParamNames.Reader_Radio_PortWritePowerList, int[][].class, () -> portPower(2),
                v -> serial.SetWritePower((int[][]) v));
        module(ParamNames.Reader_Region_Id, Region.RegionE.class, () -> serial.GetRegion(),
                v -> serial.SetRegion((Region.RegionE) v));
        // No setter is given, so this parameter and the other entries passing null are registered
        // read-only.
        module(ParamNames.Reader_Region_SupportedRegions, Region.RegionE[].class, () -> serial.GetRegions(), null);
        // The module's number is used as an index into Gen2.Session.values(), and the setter sends
        // the ordinal back. Session's declaration order must therefore match the module's
        // numbering; a number past the last constant throws ArrayIndexOutOfBoundsException. Target
        // below works the same way.
        module(ParamNames.Reader_Gen2_Session, Gen2.Session.class,
                () -> Gen2.Session.values()[serial.GetGen2(SerialReader.GEN2_SESSION)],
                v -> serial.SetGen2(SerialReader.GEN2_SESSION, ((Gen2.Session) v).ordinal()));
        module(ParamNames.Reader_Gen2_Target, Gen2.Target.class,
                () -> Gen2.Target.values()[serial.GetGen2(SerialReader.GEN2_TARGET)],
                v -> serial.SetGen2(SerialReader.GEN2_TARGET, ((Gen2.Target) v).ordinal()));
        // Mode 0 means dynamic Q. Any other mode reads the Q value in a second module call and
        // yields FixedQ.
        module(ParamNames.Reader_Gen2_Q, Gen2.Q.class, () -> serial.GetGen2(SerialReader.GEN2_Q_MODE) == 0
                ? new Gen2.DynamicQ() : new Gen2.FixedQ(serial.GetGen2(SerialReader.GEN2_Q_VALUE)), v ->
        {
            // For FixedQ the value is written before the mode is set to 1. For DynamicQ only mode
            // 0 is written, and the stored Q value is left as it was.
            if (v instanceof Gen2.FixedQ)
                serial.SetGen2(SerialReader.GEN2_Q_VALUE, ((Gen2.FixedQ) v).getQValue());
            serial.SetGen2(SerialReader.GEN2_Q_MODE, v instanceof Gen2.FixedQ ? 1 : 0);
        });
        // Reads or writes only the Q value and never the mode, so setting this alone does not
        // switch the module into fixed Q.
        module(ParamNames.Reader_Gen2_FixedQ, Gen2.FixedQ.class,
                () -> new Gen2.FixedQ(serial.GetGen2(SerialReader.GEN2_Q_VALUE)),
                v -> serial.SetGen2(SerialReader.GEN2_Q_VALUE, ((Gen2.FixedQ) v).getQValue()));
        // Each get sends a fresh GetVersion query; nothing is cached.
        module(ParamNames.Reader_Version_Software, String.class, () -> serial.GetVersion().software, null);
        module(ParamNames.Reader_Version_Hardware, String.class, () -> serial.GetVersion().hardware, null);
        module(ParamNames.Reader_Radio_Temperature, Integer.class, () -> serial.GetTemperature(), null);
        module(ParamNames.Reader_Version_SupportedProtocols, TagProtocol[].class, () -> serial.GetProtocols(), null);
        // The BLUE_NAME register must decode to a byte[] for this cast; the bytes are turned into
        // text as US-ASCII. A set sends the value's string form.
        module(ParamNames.Reader_DeviceName, String.class,
                () -> new String((byte[]) stored(ADDRESS.BLUE_NAME), StandardCharsets.US_ASCII),
                v -> store(ADDRESS.BLUE_NAME, v));
        // The register holds a numeric region code that SerialReader.RegionOf and RegionCode
        // convert to and from RegionE.
        module(ParamNames.Reader_Perma_Region_Id, Region.RegionE.class,
                () -> SerialReader.RegionOf((Integer) stored(ADDRESS.REGION)),
                v -> store(ADDRESS.REGION, SerialReader.RegionCode((Region.RegionE) v)));
        // One stored register packs both powers into an int, so this parameter always reports a
        // single entry labelled port 1.
        module(ParamNames.Reader_Perma_Radio_PortPowerList, Gen2.ReaderPortPower[].class, () ->
        {
            int p = (Integer) stored(ADDRESS.POWER);
            // The read power is in the high 16 bits and the write power in the low 16. For example
            // 196610800 unpacks to read 3000 and write 2800.
            return new Gen2.ReaderPortPower[] { new Gen2.ReaderPortPower(1, p >>> 16, p & 0xffff) };
        }, v ->
        {
            // Only element 0 is stored and later elements are ignored; an empty array throws
            // ArrayIndexOutOfBoundsException. Packing read 3000 and write 2800 gives 3000 << 16 |
            // 2800 = 196610800. A write power above 0xffff would spill into the read bits.
            Gen2.ReaderPortPower p = ((Gen2.ReaderPortPower[]) v)[0];
            store(ADDRESS.POWER, p.getReadPower() << 16 | p.getWritePower());
        });
        // Stored session and target use the same ordinal mapping as their live counterparts.
        module(ParamNames.Reader_Perma_Gen2_Session, Gen2.Session.class,
                () -> Gen2.Session.values()[(Integer) stored(ADDRESS.SESSION)],
                v -> store(ADDRESS.SESSION, ((Gen2.Session) v).ordinal()));
        module(ParamNames.Reader_Perma_Gen2_Target, Gen2.Target.class,
                () -> Gen2.Target.values()[(Integer) stored(ADDRESS.TARGET)],
                v -> store(ADDRESS.TARGET, ((Gen2.Target) v).ordinal()));
        module(ParamNames.Reader_Perma_Gen2_Q, Gen2.Q.class, () ->
        {
            // A negative stored value means dynamic Q, and DynamicQ is stored as -1. Any other
            // value is taken as a fixed Q.
            int q = (Integer) stored(ADDRESS.Q_VALUE);
            return q < 0 ? new Gen2.DynamicQ() : new Gen2.FixedQ(q);
        }, v -> store(ADDRESS.Q_VALUE, v instanceof Gen2.FixedQ ? ((Gen2.FixedQ) v).getQValue() : -1));
    }

    /**
     * Getter and Setter exist so the lambdas above can throw ReaderException, which
     * java.util.function's Supplier and Consumer cannot.
     */
    private interface Getter { Object Get() throws ReaderException; }

    private interface Setter { void Set(Object value) throws ReaderException; }

    /** A parameter kept by the module or the board: each get and set goes to it; read-only without set. */
    private void module(String name, Class type, final Getter get, final Setter set)
    {
        // No default value is kept. Get ignores its argument and asks the module or board each
        // time, and Set forwards the value and returns it unchanged. A null setter registers the
        // parameter as not writable.
        addParam(name, type, null, set != null, new SettingAction()
        {
            public Object Set(Object value) throws ReaderException { set.Set(value); return value; }

            public Object Get(Object value) throws ReaderException { return get.Get(); }
        });
    }

    /** {port, read or write power} per port, as the module reports them. */
    private int[][] portPower(int column) throws ReaderException
    {
        // Column 1 selects read power and column 2 write power; for example {{1, 3000, 2800}} with
        // column 2 gives {{1, 2800}}.
        int[][] p = serial.GetPortPower();
        int[][] pl = new int[p.length][];
        for (int i = 0; i < p.length; i++)
            pl[i] = new int[] { p[i][0], p[i][column] };
        return pl;
    }

    /** A stored (power-on) setting of the board: its register's value, as SLBthReader decodes it. */
    private Object stored(ADDRESS addr) throws ReaderException
    {
        Object v;
        try
        {
            // Any failure while reading the register is rethrown as an OpFailedException naming
            // the address and the original message.
            v = slb.ParamGet(addr).GetValue();
        }
        catch (Exception e)
        {
            throw new OpFailedException(ReaderException.ERROR.OPFAILED_EORROR, "ParamGet " + addr + ": " + e.getMessage());
        }
        // A null value is also an error, so the casts at the call sites never receive null.
        if (v == null)
            throw new OpFailedException(ReaderException.ERROR.OPFAILED_EORROR, "ParamGet " + addr);
        return v;
    }

    private void store(ADDRESS addr, Object value) throws ReaderException
    {
        boolean done;
        try
        {
            // The value is sent as text via String.valueOf, so Integer 5 is sent as "5" and a
            // String as itself. A false result becomes an OpFailedException.
            done = slb.ParamSet(addr, String.valueOf(value));
        }
        catch (Exception e)
        {
            throw new OpFailedException(ReaderException.ERROR.OPFAILED_EORROR, "ParamSet " + addr + ": " + e.getMessage());
        }
        if (!done)
            throw new OpFailedException(ReaderException.ERROR.OPFAILED_EORROR, "ParamSet " + addr);
    }

    private static OpFailedException notWritten(String op)
    {
        // The info text is the name of the hook that was called.
        return new OpFailedException(ReaderException.ERROR.OPFAILED_EORROR, op);
    }

    @Override
    protected void InitMrdr(ReaderType.ReaderTypeE type, Communication comm) throws ReaderException
    {
        this.comm = comm;
        // The board object wraps the link and the module object wraps the board, so they must be
        // created in this order. receive() later reads the same link directly.
        slb = new SLBthReader(comm);
        serial = new SerialReader(slb);
    }

    @Override
    public void DisConnect()
    {
        // Skipped before InitMrdr. Only the link is closed; slb and serial keep their references.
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
            throws ReaderException
    {
        // The antenna and access password are read from the parameters on each call, and the
        // module receives MemBankE's ordinal as the bank number.
        serial.WriteTagMemWords(tagopAnt(), target, accessPassword(), bank.ordinal(), wordaddress, data);
    }

    @Override
    protected <T extends Enum<T>> byte[] ReadTagMemBytes__(TagFilter target, T bank, int byteAddress, int byteCount)
            throws ReaderException { throw notWritten("ReadTagMemBytes__"); }

    @Override
    protected short[] ReadTagMemWords__(TagFilter target, Gen2.MemBankE bank, int wordAddress, int wordCount)
            throws ReaderException
    {
        return serial.ReadTagMemWords(tagopAnt(), target, accessPassword(), bank.ordinal(), wordAddress, wordCount);
    }

    @Override
    protected void LockTag__(TagFilter target, TagLockAction action) throws ReaderException
    {
        Gen2.Gen2LockAction a = (Gen2.Gen2LockAction) action;
        // The action must be a Gen2.Gen2LockAction, otherwise the cast throws ClassCastException;
        // its mask and action are passed through as they are.
        serial.LockTag(tagopAnt(), target, accessPassword(), a.mask, a.action);
    }

    @Override
    protected Custom.CustomResult CustomCmd__(TagFilter target, Custom.CustomCmdType type, Custom.CustomPara para)
            throws ReaderException { throw notWritten("CustomCmd__"); }

    @Override
    protected void KillTag__(TagFilter target, int password) throws ReaderException
    {
        // Uses the password given by the caller instead of the access-password parameter, but
        // takes the antenna from the tag-op antenna parameter.
        serial.KillTag(tagopAnt(), target, password);
    }

    /** The antenna port and the access password the tag operations use. */
    private int tagopAnt() throws ReaderException { return (Integer) paramGet(ParamNames.Reader_Tagop_Antenna); }

    private int accessPassword() throws ReaderException
    {
        return ((Gen2.Gen2Password) paramGet(ParamNames.Reader_Gen2_AccessPassword)).value;
    }

    @Override
    protected TagReadData[] read__(long milliseconds) throws ReaderException
    {
        // The read plan must be set first because it has no default. Its ants array goes to the
        // module, and the duration is narrowed to int, so values above Integer.MAX_VALUE wrap.
        return serial.Read((int) milliseconds, ((SimpleReadPlan) paramGet(ParamNames.Reader_Read_Plan)).ants);
    }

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
    protected void AsyncStartReading__(int option) throws ReaderException
    {
        try
        {
            // Starts quick read with QUICK_METADATA and the option narrowed to one byte. If the
            // board rejects the command, its exception becomes a CommunicationException with
            // PORT_OP_EORROR, and no receiving thread is started.
            slb.AsyncStartReading__(QUICK_METADATA, (byte) option, (short) 0, new java.util.ArrayList<Byte>(),
                    new java.util.ArrayList<Byte>(), new java.util.ArrayList<Byte>());
        }
        catch (com.zenmelio.ReaderException e)
        {
            throw new com.communication.inf.CommunicationException(ReaderException.ERROR.PORT_OP_EORROR, e.getMessage());
        }
        // stopAt must be cleared before the thread starts; a timestamp left from an earlier stop
        // would otherwise end the new loop within STOP_WAIT_MS.
        stopAt = 0;
        receiving = new Thread(new Runnable()
        {
            public void run() { receive(); }
        }, "zenmelio-quickread");
        // As a daemon, the receiving thread does not keep the JVM alive.
        receiving.setDaemon(true);
        receiving.start();
    }

    @Override
    protected void AsyncStopReading__() throws ReaderException
    {
        // The stop time is recorded before the stop command is sent. The receiving loop therefore
        // ends within STOP_WAIT_MS even if the command throws here, and in that case the join
        // below is skipped.
        stopAt = System.currentTimeMillis();
        try
        {
            slb.AsyncStopReading__(true);
        }
        catch (com.zenmelio.ReaderException e)
        {
            throw new com.communication.inf.CommunicationException(ReaderException.ERROR.PORT_OP_EORROR, e.getMessage());
        }
        try
        {
            // Waits at most STOP_WAIT_MS for the loop; an interrupt during the wait is restored on
            // the calling thread instead of being lost.
            receiving.join(STOP_WAIT_MS);
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
    }

    /** Metadata of each quick-read tag frame: read count, RSSI, antenna, frequency. */
    private static final short QUICK_METADATA = 0x0F;
    /** How long the receiving loop waits for the board to acknowledge QuicklyStop. */
    private static final long STOP_WAIT_MS = 3000;
    /**
     * The loop thread of the most recent AsyncStartReading__; each start replaces it.
     */
    private Thread receiving;
    /**
     * Written by the caller's thread and read by the receiving thread, hence volatile. 0 means no
     * stop has been requested; any other value is the time of the request.
     */
    private volatile long stopAt;

    /** The quick-read session's receiving loop: tag frames become TagReadData[] events until QuicklyStop is acknowledged. */
    private void receive()
    {
        // The 4096-byte buffer keeps partial frames across reads, and writeIndex is the number of
        // bytes it holds.
        SerialReader.Message qm = new SerialReader.Message(4096);
        qm.ErrisAllowdata_v = true;
        qm.errallow = Integer.MAX_VALUE;
        qm.timeout = STOP_WAIT_MS;
        // The loop keeps going while no stop is requested, or until STOP_WAIT_MS after the
        // request. For example, with stopAt 10000 it still runs at 12999 and exits at 13000.
        while (stopAt == 0 || System.currentTimeMillis() - stopAt < STOP_WAIT_MS)
        {
            try
            {
                // The chunk is sized to the buffer's free space so the copy below cannot overrun
                // it.
                byte[] in = new byte[qm.data.length - qm.writeIndex];
                int n = comm.Comm_Read(in, 0, 0);
                // No data is not an error; the loop simply re-checks the deadline and reads again.
                if (n <= 0)
                    continue;
                // A frame starting in an empty buffer records its arrival time.
                if (qm.writeIndex == 0)
                    qm.start = System.currentTimeMillis();
                System.arraycopy(in, 0, qm.data, qm.writeIndex, n);
                // w keeps the fill level before parsing. If building RevdQuicklyInfo lowers
                // writeIndex, complete frames were consumed, and the arrival time is restarted for
                // the bytes that remain.
                int w = qm.writeIndex += n;
                SLBthReader.RevdQuicklyInfo info = slb.new RevdQuicklyInfo(qm);
                if (qm.writeIndex < w)
                    qm.start = System.currentTimeMillis();
                // Each parsed tag becomes a TagReadData stamped with the host's current time and
                // phase 0.
                TagReadData[] tags = new TagReadData[info.Count()];
                for (int i = 0; i < tags.length; i++)
                {
                    SLBthReader.SLBTaginfo t = info.getTag(i);
                    tags[i] = new TagReadData(t.EPC(), t.CRCb(), t.PCb(), t.AntennaId(), t.TagReadCount(), t.Rssi(),
                            t.Frequency(), new java.util.Date(), 0);
                }
                // Batches with no tags raise no event.
                if (tags.length > 0)
                    eobject.notifies(new DataEvent(tags));
                // The board has acknowledged the stop, so the thread ends before the deadline.
                if (info.IsStopped())
                    return;
            }
            catch (com.communication.inf.CommunicationException e)
            {
                // A communication failure ends the loop for good without raising an event.
                return;
            }
            catch (Exception e)
            {
                // Any other failure discards every buffered byte, so parsing starts afresh from
                // the next bytes read.
                qm.writeIndex = qm.readIndex = 0;
            }
        }
    }

    @Override
    protected void ReadTagTemperature__() throws ReaderException { throw notWritten("ReadTagTemperature__"); }

    @Override
    protected int ReadTagLED__(TagFilter target, short timeout, short metaflag, R2000_calibration.TagLED_DATA tagled)
            throws ReaderException { throw notWritten("ReadTagLED__"); }

    @Override
    protected PowerRange[] GetPowerRange__() throws ReaderException
    {
        // The module returns {min, max}, each divided by 100 with integer division; for example
        // {500, 3050} gives PowerRange(5, 30).
        int[] p = serial.GetPowerRange();
        PowerRange r = new PowerRange(p[0] / 100, p[1] / 100);
        // Both entries are the same PowerRange object.
        return new PowerRange[] { r, r };
    }

    @Override
    public void ResetModule_arm7b() throws ReaderException { throw notWritten("ResetModule_arm7b"); }
}
