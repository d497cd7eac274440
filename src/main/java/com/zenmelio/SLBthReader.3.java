package com.zenmelio;

import com.communication.inf.CommunicationException;
import com.norrilin.Functional;
import com.norrilin.HardWareDetector;
import com.norrilin.OpFailedException;
import com.norrilin.Region;
import java.util.ArrayList;
import java.util.List;

public class SLBthReader
{
    public enum Param_Protocol
    {
        /**
         * These are the codes for the Gen2 parameters as they appear in a PROTOCOL reply. Gen2_Q
         * is 0x12, not 3.
         */
        Gen2_Session(0), Gen2_Target(1), Gen2_M(2), Gen2_Q(0x12);
        int p_v;

        Param_Protocol(int v)
        {
            p_v = v;
        }

        public int value()
        {
            return p_v;
        }

        /**
         * Returns null for a code with no constant.
         */
        public static Param_Protocol valueOf(int value)
        {
            switch (value)
            {
            case 0:
                return Gen2_Session;
            case 1:
                return Gen2_Target;
            case 2:
                return Gen2_M;
            case 0x12:
                return Gen2_Q;
            default:
                return null;
            }
        }
    }

    public enum SubCmdCodeE
    {
        /**
         * These are the sub-command codes as sent, and as read back from byte 12 of a reply.
         */
        RUNTOAPP(0x04), BAUDRATE(0x06), ANTNPOWER(0x91), FRENQENCY(0x95), REGION(0x97), READERCONFIG(0x9A), PROTOCOL(
                0x9B), RESET(0xAA), READYUPDATE(0xAB);
        int p_v;

        SubCmdCodeE(int v)
        {
            p_v = v;
        }

        public int value()
        {
            return p_v;
        }

        /**
         * Returns null for an unknown code. The hex cases must match the constructor values.
         */
        public static SubCmdCodeE valueOf(int value)
        {
            switch (value)
            {
            case 0x04:
                return RUNTOAPP;
            case 0x06:
                return BAUDRATE;
            case 0x91:
                return ANTNPOWER;
            case 0x95:
                return FRENQENCY;
            case 0x97:
                return REGION;
            case 0x9a:
                return READERCONFIG;
            case 0x9b:
                return PROTOCOL;
            case 0xaa:
                return RESET;
            case 0xab:
                return READYUPDATE;
            default:
                return null;
            }
        }
    }

    protected Object GetValue(byte[] data)
    {
        // Byte 12 of the reply holds the sub-command code, and its payload starts at byte 14. The
        // type returned depends on that code, and each caller casts the result to the type it
        // expects.
        SubCmdCodeE subCmd = SubCmdCodeE.valueOf(data[12] & 0xff);
        int pos = 14;
        switch (subCmd)
        {
        case RUNTOAPP:
            int val = ((data[pos] & 0xff) << 24) | ((data[pos + 1] & 0xff) << 16) | ((data[pos + 2] & 0xff) << 8)
                    | ((data[pos + 3] & 0xff));
            // This is true only when the reply carries the same marker Set_AutoApp writes for
            // true. Any other value, including 0, is false.
            if (val == 0xA5A55A5A)
                return true;
            else
                return false;
        case BAUDRATE:
            val = ((data[pos] & 0xff) << 24) | ((data[pos + 1] & 0xff) << 16) | ((data[pos + 2] & 0xff) << 8)
                    | ((data[pos + 3] & 0xff));
            return val;
        case READERCONFIG:
            // 0x5a is the marker a set call sends when isdef is true. Status 0x1 returns the
            // signed byte two places after the status, and anything else gives null.
            if (data[pos] == 0x5a)
                return 0x5a;
            else if (data[pos] == 0x1)
                return (int) data[pos + 2];
            else
                return null;
        case REGION:
            // A code with no match leaves the region as OPEN. 0x5a maps to NA, the same as 0x01.
            Region.RegionE region = Region.RegionE.OPEN;
            if (data[pos] == 0x01)
            {
                region = Region.RegionE.NA;
            }
            else if (data[pos] == 0x06)
            {
                region = Region.RegionE.China;
            }
            else if (data[pos] == 0x08)
            {
                region = Region.RegionE.Europe3;
            }
            else if (data[pos] == 0x0A)
            {
                region = Region.RegionE.China2;
            }
            else if (data[pos] == 0x5a)
            {
                region = Region.RegionE.NA;
            }
            else if (data[pos] == 0x3)
            {
                region = Region.RegionE.Korea;
            }
            else if (data[pos] == 0x05)
            {
                region = Region.RegionE.Unknown;
            }
            else if (data[pos] == 04)
            {
                region = Region.RegionE.IN;
            }
            return region;
        case PROTOCOL:
            if (data[pos] == 0x5a)
                return 0x5a;
            else if (data[pos] == 0x5)
            {
                // The byte after the 0x5 status names the parameter by its Param_Protocol code.
                Param_Protocol type = Param_Protocol.valueOf(data[pos + 1]);
                switch (type)
                {
                case Gen2_Q:
                    // A zero flag byte yields -1 instead of a Q value. Otherwise the next byte is
                    // returned unsigned, 0..255.
                    if (data[pos + 2] == 0)
                        return -1;
                    else
                        return (data[pos + 3] & 0xff);
                case Gen2_M:
                    return (data[pos + 2] & 0xff);
                case Gen2_Session:
                    // Session is returned as a signed byte, while M and Q are masked to 0..255.
                    return (int) data[pos + 2];
                case Gen2_Target:
                    // The two flag bytes map to 0..3: (nonzero, 0) gives 0, (nonzero, nonzero)
                    // gives 1, (0, 0) gives 2 and (0, nonzero) gives 3.
                    if (data[pos + 2] == 0)
                    {
                        if (data[pos + 3] == 0)
                            return 2;
                        else
                            return 3;
                    }
                    else
                    {
                        if (data[pos + 3] == 0)
                            return 0;
                        else
                            return 1;
                    }
                default:
                    break;
                }
                return null;
            }

            else
                return null;
        case FRENQENCY:
            // 0x5a echoes the marker a set call sends when isdef is true, and it is returned as
            // is. Status 0x1 yields one Integer from the next four bytes, big-endian; for example
            // 00 0D BB A0 gives 900000.
            if ((data[pos] & 0xff) == 0x5a)
                return 0x5a;
            else if (data[pos] == 0x1)
            {
                return (data[pos + 1] & 0xff) << 24 | (data[pos + 2] & 0xff) << 16 | (data[pos + 3] & 0xff) << 8
                        | (data[pos + 4] & 0xff);
            }
            else
            {
                // Any other status reads the whole payload as big-endian 4-byte values, so the
                // remaining length must be a multiple of 4.
                List<Integer> li = new ArrayList<Integer>();
                for (int i = pos; i < data.length; i += 4)
                {
                    li.add((data[i + 0] & 0xff) << 24 | (data[i + 1] & 0xff) << 16 | (data[i + 2] & 0xff) << 8
                            | (data[i + 3] & 0xff));
                }
                int[] vals = new int[li.size()];
                for (int i = 0; i < li.size(); i++)
                {
                    vals[i] = li.get(i).intValue();
                }
                return vals;
            }
        case ANTNPOWER:
            if (data[pos] == 0x5a)
            {
                return new short[] { 0x5a, 0, 0, 0 };
            }
            else
            {
                // The payload size picks the layout. Each entry is 7 bytes: port, then read power,
                // write power and settling time as two bytes each. From 24 to 59 bytes there is
                // one count byte, and four entries give 1 + 4*4 = 17 shorts. From 60 to 99 there
                // are four header bytes and eight entries, so 4 + 8*7 = 60 bytes become 4 + 8*4 =
                // 36 shorts. From 116 up there are sixteen entries, so 4 + 16*7 = 116 bytes become
                // 68 shorts.
                if ((data.length - pos) >= 24 && (data.length - pos) < 60)
                {
                    short[] vals = new short[17];
                    int valIdx = 0;
                    vals[valIdx++] = data[pos++]; // ant number
                    do
                    {
                        vals[valIdx++] = data[pos++];
                        vals[valIdx++] = (short) ((data[pos++] << 8) | data[pos++]);
                        // power
                        vals[valIdx++] = (short) ((data[pos++] << 8) | data[pos++]);
                        // power
                        vals[valIdx++] = (short) ((data[pos++] << 8) | data[pos++]);
                        // time

                        // exchange the power and time values of the second and third entries
                        if (valIdx == 13)
                        {
                            // valIdx reaches 13 only once, right after the third entry. Swapping
                            // indices 6-8 with 10-12 exchanges the read power, write power and
                            // time of entries two and three, but leaves their port bytes at 5 and
                            // 9 in place. Set_Ant_Power_Time writes the same two middle entries in
                            // swapped port order (1, 3, 2, 4) for four antennas.
                            short temp = vals[6];
                            vals[6] = vals[10];
                            vals[10] = temp;
                            temp = vals[7];
                            vals[7] = vals[11];
                            vals[11] = temp;
                            temp = vals[8];
                            vals[8] = vals[12];
                            vals[12] = temp;
                        }
                    } while (pos < data.length);
                    return vals;
                }

                else if ((data.length - pos) >= 60 && (data.length - pos) < 100)
                {
                    short[] vals = new short[36];

                    int valIdx = 0;
                    vals[valIdx++] = data[pos++]; // ant number
                    vals[valIdx++] = data[pos++]; // ant number
                    vals[valIdx++] = data[pos++]; // ant number
                    vals[valIdx++] = data[pos++]; // ant number
                    do
                    {
                        vals[valIdx++] = data[pos++];
                        vals[valIdx++] = (short) ((data[pos++] << 8) | (data[pos++]));
                        // readpower
                        vals[valIdx++] = (short) ((data[pos++] << 8) | data[pos++]);
                        // writepower
                        vals[valIdx++] = (short) ((data[pos++] << 8) | data[pos++]);
                        // settling time
                    } while (pos < data.length);
                    return vals;
                }
                else if ((data.length - pos) >= 116)
                {
                    short[] vals = new short[68];
                    int valIdx = 0;
                    vals[valIdx++] = data[pos++]; // ant number
                    vals[valIdx++] = data[pos++]; // ant number
                    vals[valIdx++] = data[pos++]; // ant number
                    vals[valIdx++] = data[pos++]; // ant number
                    do
                    {
                        vals[valIdx++] = data[pos++];
                        vals[valIdx++] = (short) ((data[pos++] << 8) | (data[pos++]));
                        // readpower
                        vals[valIdx++] = (short) ((data[pos++] << 8) | data[pos++]);
                        // writepower
                        vals[valIdx++] = (short) ((data[pos++] << 8) | data[pos++]);
                        // settling time
                    } while (pos < data.length);
                    return vals;
                }
                else
                {
                    // Any other payload size lands here. Three leading bytes are skipped and one
                    // entry is returned as {port, read power, write power, settling time}, with
                    // each value built from masked bytes.
                    short[] vals = new short[4];
                    pos += 3;// ant number,current,.ant number
                    vals[0] = data[pos++]; // ant number
                    vals[1] = (short) (((0xff & data[pos++]) << 8) | (0xff & data[pos++]));
                    // readpower
                    vals[2] = (short) (((0xff & data[pos++]) << 8) | (0xff & data[pos++]));
                    // writepower
                    vals[3] = (short) (((0xff & data[pos++]) << 8) | (0xff & data[pos++]));
                    // settling time
                    return vals;
                }
            }
        default:
            break;
        }
        return null;

    }

    // 设置自动加载APP
    public boolean Set_AutoApp(boolean val) throws CommunicationException, ReaderException
    {
        List<Byte> lb = new ArrayList<Byte>();
        // A first payload byte of 0x01 marks a write, and 0x00 in the get calls marks a read. The
        // four value bytes follow the flag.
        lb.add((byte) 0x01);
        byte[] vali;
        if (val)
        {
            vali = Functional.Int_To_bytes(0xA5A55A5A);
        }
        else
            vali = Functional.Int_To_bytes(0);
        for (int i = 0; i < vali.length; i++)
        {
            lb.add(vali[i]);
        }
        Byte[] subdata = Build_ToSubOp_Cmds(SubCmdCodeE.RUNTOAPP.value(), lb.toArray(new Byte[lb.size()]));
        byte[] sendata = Build_ToOp_Cmds((byte) 0xaa, subdata);
        SLBDataCmdReturn rdcr = OptoBth(sendata);
        // Set_AutoApp and Set_Baudrate report a nonzero status as false, while the other calls
        // throw OpFailedException carrying the reply status.
        if (rdcr.Status() == 0)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    // 获取是否自动加载应用状态
    public boolean Get_AutoApp() throws CommunicationException, ReaderException, OpFailedException
    {
        List<Byte> lb = new ArrayList<Byte>();
        lb.add((byte) 0x00);
        Byte[] subdata = Build_ToSubOp_Cmds(SubCmdCodeE.RUNTOAPP.value(), lb.toArray(new Byte[lb.size()]));
        byte[] sendata = Build_ToOp_Cmds((byte) 0xaa, subdata);
        SLBDataCmdReturn rdcr = OptoBth(sendata);
        if (rdcr.Status() == 0)
        {
            return (Boolean) GetValue(rdcr.Data());
        }
        else {
            throw new OpFailedException(com.norrilin.ReaderException.ERROR.OPFAILED_EORROR, rdcr.status);
        }
    }

    // 设置波特率
    public boolean Set_Baudrate(int val) throws CommunicationException, ReaderException
    {
        List<Byte> lb = new ArrayList<Byte>();
        lb.add((byte) 0x01);
        byte[] vali = Functional.Int_To_bytes(val);
        for (int i = 0; i < vali.length; i++)
        {
            lb.add(vali[i]);
        }
        Byte[] subdata = Build_ToSubOp_Cmds(SubCmdCodeE.BAUDRATE.value(), lb.toArray(new Byte[lb.size()]));
        byte[] sendata = Build_ToOp_Cmds((byte) 0xaa, subdata);
        SLBDataCmdReturn rdcr = OptoBth(sendata);
        if (rdcr.Status() == 0)
            return true;
        else
            return false;
    }

    // 获取波特率
    public int Get_Baudrate() throws CommunicationException, ReaderException, OpFailedException
    {
        List<Byte> lb = new ArrayList<Byte>();
        lb.add((byte) 0x00);
        Byte[] subdata = Build_ToSubOp_Cmds(SubCmdCodeE.BAUDRATE.value(), lb.toArray(new Byte[lb.size()]));
        byte[] sendata = Build_ToOp_Cmds((byte) 0xaa, subdata);
        SLBDataCmdReturn rdcr = OptoBth(sendata);
        if (rdcr.Status() == 0)
        {
            return (Integer) GetValue(rdcr.Data());
        }
        else {
            throw new OpFailedException(com.norrilin.ReaderException.ERROR.OPFAILED_EORROR, rdcr.status);
        }
    }

    // 设置天线功率和时间
    public void Set_Ant_Power_Time(short[] rpower, short[] wpower, short[] time, boolean isdef)
            throws CommunicationException, ReaderException, OpFailedException
    {
        // The payload is the sub-command, a 0x01 write flag, a length placeholder at index 2,
        // 0x91, 0x04, then 7 bytes per antenna: port, read power, write power, time. isdef
        // replaces everything after the write flag with the single byte 0x5a.
        List<Byte> lb = new ArrayList<Byte>();
        lb.add((byte) SubCmdCodeE.ANTNPOWER.value());
        lb.add((byte) 0x01);
        if (isdef)
        {
            lb.add((byte) 0x5a);
        }
        else
        {
            lb.add((byte) 0x00);
            lb.add((byte) 0x91);
            lb.add((byte) 0x04);
            byte[] rpow;
            byte[] wpow;
            byte[] tim;
            for (int i = 0; i < rpower.length; i++)
            {
                // With exactly four antennas, entries go out in port order 1, 3, 2, 4. With any
                // other count, entry i uses port i+1. wpower and time must be at least as long as
                // rpower.
                if (i == 1 && rpower.length == 4)
                {
                    lb.add((byte) (i + 2));
                }
                else if (i == 2 && rpower.length == 4)
                {
                    lb.add((byte) (i));
                }
                else
                {
                    lb.add((byte) (i + 1));
                }
                rpow = Functional.short_To_bytes(rpower[i]);
                for (int k = 0; k < rpow.length; k++)
                {
                    lb.add(rpow[k]);
                }
                wpow = Functional.short_To_bytes(wpower[i]);
                for (int k = 0; k < wpow.length; k++)
                {
                    lb.add(wpow[k]);
                }
                tim = Functional.short_To_bytes(time[i]);
                for (int k = 0; k < tim.length; k++)
                {
                    lb.add(tim[k]);
                }

            }
            // The length counts every byte after index 3. Four antennas make 5 + 4*7 = 33 bytes,
            // so the length is 29.
            lb.set(2, (byte) (lb.size() - 4));
        }

        // Region, frequency and antenna calls use sub-op 0xaa40 and put their own sub-command as
        // the first payload byte. Auto-app and baud rate pass their sub-command as the code
        // instead.
        Byte[] subdata = Build_ToSubOp_Cmds((short) 0xaa40, lb.toArray(new Byte[lb.size()]));
        byte[] sendata = Build_ToOp_Cmds((byte) 0xaa, subdata);
        SLBDataCmdReturn rdcr = OptoBth(sendata);
        if (rdcr.Status() != 0)
            throw new OpFailedException(com.norrilin.ReaderException.ERROR.OPFAILED_EORROR, rdcr.status);
    }

    // 获取天线功率和时间
    public short[] Get_Ant_Power_Time() throws OpFailedException, CommunicationException, ReaderException
    {
        List<Byte> lb = new ArrayList<Byte>();
        lb.add((byte) SubCmdCodeE.ANTNPOWER.value());
        lb.add((byte) 0x00);

        Byte[] subdata = Build_ToSubOp_Cmds((short) 0xaa40, lb.toArray(new Byte[lb.size()]));
        byte[] sendata = Build_ToOp_Cmds((byte) 0xaa, subdata);
        SLBDataCmdReturn rdcr = OptoBth(sendata);
        if (rdcr.Status() == 0)
        {
            return (short[]) GetValue(rdcr.Data());
        }
        else
            throw new OpFailedException(com.norrilin.ReaderException.ERROR.OPFAILED_EORROR, rdcr.status);
    }

    // 设置天线端口
    public void Set_Ant_Port(int[] ant, boolean isdef, HardWareDetector.Module_Type module)
            throws CommunicationException, ReaderException, OpFailedException
    {
        List<Byte> lb = new ArrayList<Byte>();
        lb.add((byte) SubCmdCodeE.ANTNPOWER.value());
        lb.add((byte) 0x01);
        if (isdef)
        {
            lb.add((byte) 0x5a);
        }
        else
        {
            lb.add((byte) 0x00);
            lb.add((byte) 0x91);
            lb.add((byte) 0x02);
            for (int i = 0; i < ant.length; i++)
            {
                // On the SLR1100, ports 2 and 3 swap places. Every port number is sent twice.
                if (ant[i] == 2 && module == HardWareDetector.Module_Type.MODOULE_SLR1100)
                {
                    lb.add((byte) (3));
                    lb.add((byte) (3));
                }
                else if (ant[i] == 3 && module == HardWareDetector.Module_Type.MODOULE_SLR1100)
                {
                    lb.add((byte) (2));
                    lb.add((byte) (2));
                }
                else
                {
                    lb.add((byte) (ant[i]));
                    lb.add((byte) (ant[i]));
                }
            }
            // The length again counts bytes after index 3. n ports give 1 + 2n, for example 7 for
            // three ports.
            lb.set(2, (byte) (lb.size() - 4));
        }
        Byte[] subdata = Build_ToSubOp_Cmds((short) 0xaa40, lb.toArray(new Byte[lb.size()]));
        byte[] sendata = Build_ToOp_Cmds((byte) 0xaa, subdata);
        SLBDataCmdReturn rdcr = OptoBth(sendata);
        if (rdcr.Status() != 0)
            throw new OpFailedException(com.norrilin.ReaderException.ERROR.OPFAILED_EORROR, rdcr.status);

    }

    // 获取区域
    public Object Get_Region() throws CommunicationException, ReaderException, OpFailedException
    {
        List<Byte> lb = new ArrayList<Byte>();
        lb.add((byte) SubCmdCodeE.REGION.value());
        lb.add((byte) 0x00);
        Byte[] subdata = Build_ToSubOp_Cmds((short) 0xaa40, lb.toArray(new Byte[lb.size()]));
        byte[] sendata = Build_ToOp_Cmds((byte) 0xaa, subdata);
        SLBDataCmdReturn rdcr = OptoBth(sendata);
        if (rdcr.Status() == 0)
        {
            return GetValue(rdcr.Data());
        }
        else
            throw new OpFailedException(com.norrilin.ReaderException.ERROR.OPFAILED_EORROR, rdcr.status);
    }

    // 设置区域
    public void Set_Region(Region.RegionE reg, boolean isdef) throws CommunicationException, ReaderException,
            OpFailedException
    {
        List<Byte> lb = new ArrayList<Byte>();
        lb.add((byte) SubCmdCodeE.REGION.value());
        lb.add((byte) 0x01);
        if (isdef)
        {
            lb.add((byte) 0x5a);
        }
        else
        {
            // Region codes come from SerialReader.regionToCodeMap. OPEN, Unknown and any other
            // value are sent as NA.
            if (reg == Region.RegionE.NA)
            {
                lb.add((byte) SerialReader.regionToCodeMap.get(Reader.Region.NA).intValue());
            }
            else if (reg == Region.RegionE.China)
            {
                lb.add((byte) SerialReader.regionToCodeMap.get(Reader.Region.PRC).intValue());
            }
            else if (reg == Region.RegionE.Europe3)
            {
                lb.add((byte) SerialReader.regionToCodeMap.get(Reader.Region.EU3).intValue());
            }

            else if (reg == Region.RegionE.China2)
            {
                lb.add((byte) SerialReader.regionToCodeMap.get(Reader.Region.PRC2).intValue());
            }

            else if (reg == Region.RegionE.Korea)
            {
                lb.add((byte) SerialReader.regionToCodeMap.get(Reader.Region.KR).intValue());
            }

            else if (reg == Region.RegionE.IN)
            {
                lb.add((byte) SerialReader.regionToCodeMap.get(Reader.Region.IN).intValue());
            }
            else
                lb.add((byte) SerialReader.regionToCodeMap.get(Reader.Region.NA).intValue());
        }
        Byte[] subdata = Build_ToSubOp_Cmds((short) 0xaa40, lb.toArray(new Byte[lb.size()]));
        byte[] sendata = Build_ToOp_Cmds((byte) 0xaa, subdata);
        SLBDataCmdReturn rdcr = OptoBth(sendata);
        if (rdcr.Status() != 0)
            throw new OpFailedException(com.norrilin.ReaderException.ERROR.OPFAILED_EORROR, rdcr.status);
    }

    // 设置频率
    public void Set_Frenqency(int[] val, boolean isdef) throws CommunicationException, ReaderException,
            OpFailedException
    {
        List<Byte> lb = new ArrayList<Byte>();
        lb.add((byte) SubCmdCodeE.FRENQENCY.value());
        lb.add((byte) 0x01);
        if (isdef)
        {
            lb.add((byte) 0x5a);
        }
        else
        {
            int[] vls = val;
            // The length byte is four bytes per frequency, for example 12 for three frequencies.
            lb.add((byte) (vls.length * 4));
            lb.add((byte) 0x95);
            byte[] vali;
            for (int i = 0; i < vls.length; i++)
            {
                vali = Functional.Int_To_bytes(vls[i]);
                for (int k = 0; k < vali.length; k++)
                {
                    lb.add(vali[k]);
                }
            }
        }
        Byte[] subdata = Build_ToSubOp_Cmds((short) 0xaa40, lb.toArray(new Byte[lb.size()]));
        byte[] sendata = Build_ToOp_Cmds((byte) 0xaa, subdata);
        SLBDataCmdReturn rdcr = OptoBth(sendata);
        if (rdcr.Status() != 0)
            throw new OpFailedException(com.norrilin.ReaderException.ERROR.OPFAILED_EORROR, rdcr.status);
    }

    // 获取频率
    public int[] Get_Frenqency() throws CommunicationException, ReaderException, OpFailedException
    {
        List<Byte> lb = new ArrayList<Byte>();
        lb.add((byte) SubCmdCodeE.FRENQENCY.value());
        lb.add((byte) 0x00);
        Byte[] subdata = Build_ToSubOp_Cmds((short) 0xaa40, lb.toArray(new Byte[lb.size()]));
        byte[] sendata = Build_ToOp_Cmds((byte) 0xaa, subdata);
        SLBDataCmdReturn rdcr = OptoBth(sendata);
        if (rdcr.Status() == 0)
        {
            Object obj = GetValue(rdcr.Data());
            // GetValue returns an Integer both for the 0x5a reply and for a single-value reply,
            // and both become an empty array here.
            if (obj instanceof Integer)
            {
                return new int[0];
            }
            else
                return (int[]) obj;
        }
        else
            throw new OpFailedException(com.norrilin.ReaderException.ERROR.OPFAILED_EORROR, rdcr.status);
    }

}
