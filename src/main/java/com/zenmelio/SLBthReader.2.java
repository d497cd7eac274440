package com.zenmelio;

import com.communication.inf.Communication;
import com.communication.inf.CommunicationException;
import com.norrilin.DataEvent;
import com.norrilin.EventSourceObject;
import com.norrilin.HardWareDetector;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class SLBthReader {

    public interface DataCmdReturn_inf {

        void GetData(byte[] data);

        Object GetValue();
    }

    boolean m_IsAsyncReading;
    private byte HeaderCode = (byte) 0xff;

    private Map<ADDRESS, String> ParamList;
    public Communication comm;

    int oncemore;
    int interval;
    int opbytecount;

    public enum SLBSUBCmdCodeE {

        OEM_FORMAT(0xAA2A),
        OEM_WRITE(0xAA02),
        OEM_READ(0xAA03),
        QuicklyRead(0xAA48),
        QuicklyStop(0xAA49),
        KUNRUI_ChangeAreaPwd(0xAAE8),
        KUNRUI_ChangeAreaLock(0xAAE9),
        KUNRUI_ChangeAreaLockwithoutPwd(0xAAEA);

        int p_v;

        private SLBSUBCmdCodeE(int v) {
            this.p_v = v;
        }

        public int value() {
            return this.p_v;
        }

        public static SLBSUBCmdCodeE valueOf(int value) {
            switch (value) {
                case 0xAA2A:
                    return OEM_FORMAT;
                case 0xAA02:
                    return OEM_WRITE;
                case 0xAA03:
                    return OEM_READ;
                default:
                    return null;
            }
        }
    }

    public enum SLBCmdCodeE {

        SLRMO_OP(0xAA),
        BOOTLOADER(0x09),
        WRITEFLASH(0x01),
        READFLASH(0x02),
        CarrytoProgram(0x04),
        CHECKFIRMWARE(0x08),
        BOOLOADORAPP(0x0C);

        int p_v;

        private SLBCmdCodeE(int v) {
            this.p_v = v;
        }

        public int value() {
            return this.p_v;
        }

        public static SLBCmdCodeE valueOf(int value) {
            switch (value) {
                case 0xAA:
                    return SLRMO_OP;
            }
            return null;
        }
    }

    // Sub-command frame: MT prefix, 16-bit code, data, checksum, end marker 0xBB
    private Byte[] Build_ToSubOp_Cmds(int Rcc, Byte[] data) {
        List<Byte> lb = new ArrayList<Byte>();
        List<Byte> rlb = new ArrayList<Byte>();
        lb.add((byte) ((0xff00 & Rcc) >> 8));
        lb.add((byte) (Rcc & 0xff));
        lb.addAll(Arrays.asList(data));
        Byte[] by = new Byte[lb.size()];
        lb.toArray(by);

        lb.add(this.GetSubcrc(by));
        lb.add((byte) 0xBB);

        Byte[] fore = this.getMTbytes();

        rlb.addAll(Arrays.asList(fore));
        rlb.addAll(lb);
        Byte[] by2 = new Byte[rlb.size()];
        rlb.toArray(by2);
        return by2;
    }

    // Command frame: header, data length, command code, data, two CRC bytes
    private byte[] Build_ToOp_Cmds(int Rcc, Byte[] data) {
        byte[] slcmd = new byte[data.length + 5];
        slcmd[0] = this.HeaderCode;
        slcmd[1] = (byte) data.length;
        slcmd[2] = (byte) Rcc;
        for (int i = 0; i < data.length; i++) {
            slcmd[i + 3] = data[i];
        }
        byte[] crc = calcCRC(slcmd);
        slcmd[slcmd.length - 2] = crc[0];
        slcmd[slcmd.length - 1] = crc[1];
        return slcmd;
    }

    public byte[] Build_CustomCmds(int Rcc, Byte[] data) {
        return Build_ToOp_Cmds(Rcc, data);
    }

    public Byte[] Build_CustomSubCmds(int Rcc, Byte[] data) {
        return Build_ToSubOp_Cmds(Rcc, data);
    }

    private byte[] Build_ToOp_Cmds(int Rcc) {
        byte[] slcmd = new byte[5];
        slcmd[0] = this.HeaderCode;
        slcmd[1] = 0;
        slcmd[2] = (byte) Rcc;
        byte[] crc = calcCRC(slcmd);
        slcmd[slcmd.length - 2] = crc[0];
        slcmd[slcmd.length - 1] = crc[1];
        return slcmd;
    }

    public boolean ResetSettings(boolean bl) {
        boolean rbl;
        if (!bl) {
            try {
                SLBDataCmdReturn sdcr = this.ParamGet(ADDRESS.APP_SIGN);
                if (sdcr.Status() == 0) {
                    byte[] data = sdcr.Data();
                    byte[] sign = new byte[]{0, 0, data[16], data[17]};
                    int i = BytesToInt(sign);
                    rbl = this.ParamSet(ADDRESS.APP_SIGN, String.format("", i));
                } else {
                    return false;
                }
            } catch (Exception mex) {
                return false;
            }
        } else {
            try {
                rbl = this.ParamSet(ADDRESS.APP_SIGN, "");
            } catch (Exception ex) {
                return false;
            }
        }
        return rbl;
    }

    public boolean ParamSet(ADDRESS addr, String str) throws Exception {
        ParamList.clear();
        ParamList.put(addr, str);
        List<Byte[]> data = this.GetParamlistWriteBytes();

        for (int i = 0; i < data.size(); i++) {
            Byte[] subdata2 = this.Build_ToSubOp_Cmds(SLBSUBCmdCodeE.OEM_WRITE.value(), data.get(i));
            byte[] dad = this.Build_ToOp_Cmds(SLBCmdCodeE.SLRMO_OP.value(), subdata2);
            SLBDataCmdReturn sdcr = new SLBDataCmdReturn();
            sdcr = OptoBth(dad);
            if (sdcr.Status() != 0) {
                return false;
            }
        }
        return true;
    }

    private SLBDataCmdReturn OptoBth(byte[] dad) throws CommunicationException, ReaderException {
        SLBDataCmdReturn sdcr = new SLBDataCmdReturn();
        comm.Comm_Write(dad, 0, dad.length);
        Message_bt mes = new Message_bt();
        this.receiveMessage(3000, mes, dad[2] & 0xFF);
        sdcr.GetData(mes.data);
        return sdcr;
    }

    private SLBDataCmdReturn OptoBth(byte[] dad, int waittms) throws CommunicationException, ReaderException {
        SLBDataCmdReturn sdcr = new SLBDataCmdReturn();
        comm.Comm_Write(dad, 0, dad.length);
        Message_bt mes = new Message_bt();
        this.receiveMessage(waittms, mes, dad[2] & 0xFF);
        sdcr.GetData(mes.data);
        return sdcr;
    }

    protected DataCmdReturn_inf OptoBth_Comm(DataCmdReturn_inf sdcr, byte[] dad) throws CommunicationException, ReaderException {
        comm.Comm_Write(dad, 0, dad.length);
        Message_bt mes = new Message_bt();
        this.receiveMessage(3000, mes, dad[2] & 0xFF);
        sdcr.GetData(mes.data);
        return sdcr;
    }

    public SLBDataCmdReturn ParamGet(ADDRESS addr) throws Exception {
        ParamList.clear();
        if (addr == ADDRESS.FREQUENCY) {
            ParamList.put(addr, "");
        } else if (addr == ADDRESS.SELECT_FILTER_DATA) {
            ParamList.put(addr, "");
        } else if (addr == ADDRESS.BLUE_NAME) {
            ParamList.put(addr, "");
        } else {
            ParamList.put(addr, "");
        }
        SLBDataCmdReturn rerdcr = new SLBDataCmdReturn();
        SLBDataCmdReturn rdcr = new SLBDataCmdReturn();
        List<Byte[]> data = this.GetParamlistReadBytes();

        for (int i = 0; i < data.size(); i++) {
            Byte[] subdata2 = this.Build_ToSubOp_Cmds(SLBSUBCmdCodeE.OEM_READ.value(), data.get(i));
            byte[] dad = this.Build_ToOp_Cmds(SLBCmdCodeE.SLRMO_OP.value(), subdata2);

            rdcr = OptoBth(dad);
            if (i == 0) {
                rerdcr = rdcr;
            } else {
                rerdcr.AddData(rdcr.Data());
            }
            if (rdcr.Status() != 0) {
                return rdcr;
            }
        }

        return rerdcr;
    }

    public boolean ParamSet_oncemore(ADDRESS addr, String str) throws Exception {
        ParamList.clear();
        ParamList.put(addr, str);
        List<Byte[]> data = this.GetParamlistWriteBytes();

        for (int i = 0; i < data.size(); i++) {
            Byte[] subdata2 = this.Build_ToSubOp_Cmds(SLBSUBCmdCodeE.OEM_WRITE.value(), data.get(i));
            this.Build_ToOp_Cmds(SLBCmdCodeE.SLRMO_OP.value(), subdata2);

            this.SetOnceMoreInterval(64, 0);
            SLBDataCmdReturn rdcr = null;
            if (rdcr.Status() != 0) {
                return false;
            }
        }
        return true;
    }

    public SLBDataCmdReturn ParamGet_oncemore(ADDRESS addr) throws Exception {
        ParamList.clear();
        if (addr == ADDRESS.FREQUENCY) {
            ParamList.put(addr, "");
        } else if (addr == ADDRESS.SELECT_FILTER_DATA) {
            ParamList.put(addr, "");
        } else if (addr == ADDRESS.BLUE_NAME) {
            ParamList.put(addr, "");
        } else {
            ParamList.put(addr, "");
        }
        SLBDataCmdReturn rerdcr = new SLBDataCmdReturn();
        SLBDataCmdReturn rdcr = new SLBDataCmdReturn();
        List<Byte[]> data = this.GetParamlistReadBytes();

        for (int i = 0; i < data.size(); i++) {
            Byte[] subdata2 = this.Build_ToSubOp_Cmds(SLBSUBCmdCodeE.OEM_READ.value(), data.get(i));
            this.Build_ToOp_Cmds(SLBCmdCodeE.SLRMO_OP.value(), subdata2);

            this.SetOnceMoreInterval(64, 0);
            if (i == 0) {
                rerdcr = rdcr;
            } else {
                rerdcr.AddData(rdcr.Data());
            }
            if (rdcr.Status() != 0) {
                return rdcr;
            }
        }
        if (data.size() > 1) {
            return rerdcr;
        } else {
            return rdcr;
        }
    }

    public void SetOnceMoreInterval(int i, int v) {
        this.oncemore = i;
        this.interval = v;
    }

    public List iToL(int ival) {
        byte[] barr = {};
        return Arrays.asList(barr);
    }

    public List sToL(short sval) {
        byte[] barr = new byte[]{(byte) ((0xff00 & sval) >> 8), (byte) (sval & 0xff)};
        return Arrays.asList(barr);
    }

    public List arryToL(byte[] byval) {
        if (byval == null) {
            return new ArrayList();
        } else {
            return Arrays.asList(byval);
        }
    }

    public byte[] Ltobytes(List<Byte> LBval) {
        if (LBval == null) {
            return new byte[0];
        } else {
            byte[] reb = new byte[LBval.size()];
            for (int i = 0; i < reb.length; i++) {
                reb[i] = LBval.get(i);
            }
            return reb;
        }

    }

    public void FirmwareLoad_slrmodule(String filename, EventSourceObject eobject, HardWareDetector.Module_Type mtp) throws Exception {
        File fl = new File(filename);
        java.io.InputStream fwr = new java.io.FileInputStream(fl);
        SLBDataCmdReturn rdcr = new SLBDataCmdReturn();
        try {

            byte[] bdata = this.Build_ToOp_Cmds(SLBCmdCodeE.BOOTLOADER.value());
            rdcr = OptoBth(bdata);
            if (rdcr.Status() != 0) {
                fwr.close();
                throw new Exception("");
            }

        } catch (Exception mex) {
            fwr.close();
            throw mex;
        }
        int wtotlen = 0;
        try {
            wtotlen = fwr.available();
        } catch (java.io.IOException ex) {
            throw ex;
        }
        byte[] filedata = new byte[wtotlen];
        int rest = wtotlen;
        int address = 0x0;
        int vaddress = 0x0;
        if (mtp == HardWareDetector.Module_Type.MODOULE_SLR5300) {
            address = 0x08003000;
        } else {
            address = 0x00104000;
        }

        vaddress = address;
        while (rest > 0) {
            byte[] wdata;
            int var;
            int f = 0;
            try {
                if (rest >= this.opbytecount) {
                    wdata = new byte[this.opbytecount];
                    fwr.read(wdata, 0, this.opbytecount);
                    var = this.opbytecount;
                    f = 0;
                    if (rest == this.opbytecount) {
                        f = 0xFF;
                    }
                } else {
                    wdata = new byte[rest];
                    fwr.read(wdata, 0, rest);
                    if (wdata.length % 4 != 0) {
                        throw new Exception("");
                    }
                    var = rest;
                    f = 0xFF;
                }
                SLBthWriteFlashSendData rwfsd = new SLBthWriteFlashSendData(f, vaddress, wdata);

                byte[] bdata = this.Build_ToOp_Cmds(SLBCmdCodeE.WRITEFLASH.value(), rwfsd.To_CmdData());
                rdcr = OptoBth(bdata);
                if (rdcr.Status() != 0) {
                    throw new Exception("" + rdcr.Status());
                }
                rest -= var;
                vaddress += var;
                DataEvent te = new DataEvent((float) (((vaddress - address) * 1.0) / wtotlen));
                eobject.notifies(te);
            } catch (Exception mex) {
                fwr.close();
                throw mex;
            }

        }
        fwr.close();
        fwr = new java.io.FileInputStream(fl);
        fwr.read(filedata, 0, wtotlen);
        SLBCheckFlashSendData rcfsd = new SLBCheckFlashSendData(address, filedata);
        byte[] bdata = this.Build_ToOp_Cmds(SLBCmdCodeE.CHECKFIRMWARE.value(), rcfsd.To_CmdData());
        rdcr = OptoBth(bdata);
        if (rdcr.Status() != 0) {
            fwr.close();
            throw new Exception("");
        }
        fwr.close();
        Thread.sleep(5000);
        byte[] bdata2 = this.Build_ToOp_Cmds(SLBCmdCodeE.CarrytoProgram.value());
        rdcr = OptoBth(bdata2);
        DataEvent te = new DataEvent("");
        eobject.notifies(te);
    }

    public void FirmwareLoad_5104(String filename, EventSourceObject eobject) throws Exception {
        File fl = new File(filename);
        java.io.InputStream fwr = new java.io.FileInputStream(fl);
        SLBDataCmdReturn rdcr;

        int wtotlen = 0;
        try {
            wtotlen = fwr.available();
        } catch (java.io.IOException ex) {
            throw ex;
        }
        byte[] filedata = new byte[wtotlen];
        int rest = wtotlen;
        int address = 0x08003000;
        int vaddress = address;

        rdcr = new SLBDataCmdReturn();
        ParamSet(ADDRESS.APP_SIGN, "");
        try {
            byte[] bdata = this.Build_ToOp_Cmds(SLBCmdCodeE.BOOTLOADER.value());
            rdcr = OptoBth(bdata);
            if (rdcr.Status() != 0) {
                fwr.close();
                throw new Exception("");

            }

        } catch (Exception mex) {
            fwr.close();
            throw mex;
        }
        Thread.sleep(500);
        while (rest > 0) {
            byte[] wdata;
            int var;
            int f = 0;
            try {
                if (rest >= this.opbytecount) {
                    wdata = new byte[this.opbytecount];
                    fwr.read(wdata, 0, this.opbytecount);
                    var = this.opbytecount;
                    f = 0;
                    if (rest == this.opbytecount) {
                        f = 0xFF;
                    }
                } else {
                    wdata = new byte[rest];
                    fwr.read(wdata, 0, rest);
                    if (wdata.length % 4 != 0) {
                        throw new Exception("");
                    }
                    var = rest;
                    f = 0xFF;
                }
                SLBthWriteFlashSendData rwfsd = new SLBthWriteFlashSendData(f, vaddress, wdata);

                byte[] bdata = this.Build_ToOp_Cmds(SLBCmdCodeE.WRITEFLASH.value(), rwfsd.To_CmdData());
                rdcr = OptoBth(bdata);
                if (rdcr.Status() != 0) {
                    throw new Exception("" + rdcr.Status());
                }
                rest -= var;
                vaddress += var;
                DataEvent te = new DataEvent((float) (((vaddress - address) * 1.0) / wtotlen));
                eobject.notifies(te);
            } catch (Exception mex) {
                fwr.close();
                throw mex;
            }

        }
        fwr.close();
        fwr = new java.io.FileInputStream(fl);
        fwr.read(filedata, 0, wtotlen);
        SLBCheckFlashSendData rcfsd = new SLBCheckFlashSendData(address, filedata);
        byte[] bdata = this.Build_ToOp_Cmds(SLBCmdCodeE.CHECKFIRMWARE.value(), rcfsd.To_CmdData());
        rdcr = OptoBth(bdata);
        if (rdcr.Status() != 0) {
            fwr.close();
            throw new Exception("");
        }
        fwr.close();
        Thread.sleep(5000);
        byte[] bdata2 = this.Build_ToOp_Cmds(SLBCmdCodeE.BOOLOADORAPP.value());
        rdcr = OptoBth(bdata2);
        DataEvent te = new DataEvent("");
        eobject.notifies(te);
    }

    public void AsyncStopReading__(boolean isthreadrev) throws ReaderException {
        Byte[] subdata2 = this.Build_ToSubOp_Cmds(SLBSUBCmdCodeE.QuicklyStop.value(), new Byte[]{});
        byte[] dad = this.Build_ToOp_Cmds(SLBCmdCodeE.SLRMO_OP.value(), subdata2);
        SLBDataCmdReturn rdcr = null;
        try {
            try {
                comm.Comm_Write(dad, 0, dad.length);
                if (!isthreadrev) {
                    rdcr = new SLBDataCmdReturn();
                    rdcr = OptoBth(dad);
                }
            } catch (CommunicationException ex) {
                String s = ex.GetMessage();
                throw new ReaderException(s);
            }
        } finally {
            this.m_IsAsyncReading = false;
        }
        if (!isthreadrev) {
            if (rdcr != null) {
                if (rdcr.Status() != 0) {
                    String s = String.format("", rdcr.status, rdcr.status);
                    throw new ReaderException(s);
                }
            }
        }
    }

    public void AsyncStartReading__(short metadataflag, byte option, short serchflag, List<Byte> accpwd, List<Byte> filterdaata, List<Byte> emddata) throws ReaderException {
        if (this.m_IsAsyncReading) {
            throw new ReaderException("");
        }
        List<Byte> ldata = new ArrayList();
        ldata.add((byte) ((metadataflag & 0xff00) >> 8));
        ldata.add((byte) (metadataflag & 0xff));
        ldata.add((byte) option);
        ldata.add((byte) ((0xff00 & serchflag) >> 8));
        ldata.add((byte) (serchflag & 0xff));
        ldata.addAll(accpwd);
        ldata.addAll(filterdaata);
        ldata.addAll(emddata);
        Byte[] data = new Byte[ldata.size()];
        ldata.toArray(data);
        Byte[] subdata2 = this.Build_ToSubOp_Cmds(SLBSUBCmdCodeE.QuicklyRead.value(), data);
        byte[] dad = this.Build_ToOp_Cmds(SLBCmdCodeE.SLRMO_OP.value(), subdata2);
        try {
            comm.Comm_Write(dad, 0, dad.length);
        } catch (CommunicationException ex) {
            throw new ReaderException(ex.GetMessage());
        }
        this.m_IsAsyncReading = true;
    }

}
