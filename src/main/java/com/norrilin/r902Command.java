/*
 * Drives a reader module for Gen2 tags over a Communication stream. Commands go out as frames of
 * header 0xAA, length, opcode, data and a two-byte CRC, and replies come back as header, length,
 * opcode, status, data and CRC. Init picks the stream and has to run before Open and before any
 * command, because every call after it reads and writes that one stream and the shared receive
 * buffer CmdBuf. Build_ToOp_Cmds frames a command, writes it and blocks until a reply with the
 * same opcode is read, its CRC checked and its status turned into an exception, with a probe-based
 * recovery when the exchange fails with "need_reset"; GetUrlAddr and SetUrlAddr write their frames
 * directly. The nested classes turn filters, metadata flags, antennas, GPIO, power, regions and
 * flash blocks into payload bytes, and turn reply data into tag and status objects.
 */
package com.norrilin;

import com.communication.imp.NetPort;
import com.communication.inf.Communication;
import com.communication.inf.CommunicationException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The nested classes are non-static and call private helpers of this class such as ReverseToShort
 * and Get_ByteArrary, so each one is created through an instance, e.g. cmd.new R902Filter(...).
 */
public class r902Command {

    /**
     * Set only by Init. Open, SetReadTimeout, CleaerBuffer and every command dereference it, so
     * calling any of them before Init fails with a NullPointerException.
     */
    private Communication bstream;

    /** Frame header byte 0xAA */
    private final byte HeaderCode = (byte)0xAA;

    /**
     * Receive buffer shared by getResp_Max and getResp_pos4: each reply is read into it from index
     * 0 and only the frame is copied out, so the next reply overwrites the previous one. A
     * getResp_Max frame is at most 255 + 6 = 261 bytes, well inside the 1000 bytes.
     */
    byte[] CmdBuf = new byte[1000];

    int port = 8080;

    /**
    @Return Communication stream
    */
    public Communication BsTream()
    {
        return bstream;
    }

    boolean netset;
    String mac;
    /**
    @Return Stream is NetSTream
    */
    public boolean NetSet()
    {
        return netset;
    }

    /**
    @Return Mac of Module
    */
    public String Mac()
    {
        return mac;
    }

    /**
     * The stream is updated first and the value cached only if that call returns, so
     * GetReadTimeout reports the last timeout the stream accepted. Build_ToOp_Cmds depends on this
     * cache to put the timeout back after its 1500 ms probes.
     */
    public void SetReadTimeout(int tm) throws ReaderException
    {
        bstream.Comm_SetReadTimeout(tm);
        curReadTimeout = tm;
    }

    public int GetReadTimeout()
    {
        return curReadTimeout;
    }

    /**
     * Holds 4000 only until SetReadTimeout first runs; Open replaces it with 4500.
     */
    int curReadTimeout = 4000;

    /**
     * Discards pending input on the stream; the recovery paths call it after a failed probe so
     * leftover reply bytes are not taken as the head of the next frame.
     */
    public void CleaerBuffer() throws ReaderException {
        bstream.Comm_Clear();
    }

    public void Close() throws ReaderException {
        bstream.Comm_Close();
    }

    /**
     * An address that does not contain "com", compared in lower case, is opened as a NetPort on
     * the same address and replaces comm; any other address uses comm itself. A host name that
     * contains "com" therefore takes the other branch. netset is true only on the NetPort path. A
     * failure to create the NetPort is reported as a PARAMS error.
     */
    void Init(ReaderType.ReaderTypeE type , Communication comm) throws CommunicationException {
        if(!(comm.Comm_GetAddr().toLowerCase().contains("com") ))
        {
            try {
                bstream = new NetPort(comm.Comm_GetAddr());
            } catch (Exception e) {
                throw new CommunicationException(ReaderException.ERROR.PARAMS_EORROR,e.getMessage());
            }
            netset = true;
            return;
        }else{
            bstream = comm;
            netset = false;
        }
    }

    /**
     * The write and read timeouts and the baud rate are set before the port is opened, and
     * SetReadTimeout also records 4500 in curReadTimeout. A failure inside Comm_Open is rethrown
     * as a PORT_OP error with the original info, while a failure in one of the setters propagates
     * unchanged.
     */
    public void Open() throws ReaderException {
        bstream.Comm_SetWriteTimeout(4500);
        SetReadTimeout(4500);
        bstream.Comm_SetBaudRate(115200);
        try {
            bstream.Comm_Open();
        } catch (ReaderException e) {
            throw new ReaderException(ReaderException.ERROR.PORT_OP_EORROR,e.GetInfo());
        }
    }

    //R902 Model used

    /**
     * CRC of an outgoing command frame, header and CRC bytes excluded
     */
    private byte[] calcCRC(byte[] command)
    {
        // The register starts at 0xFFFF and takes the length byte, then the opcode; header byte 0
        // is never fed. For a five-byte frame such as {0xAA, 0, op, c1, c2} only these two bytes
        // enter the CRC.
        short register =  calcCRC8((short)0xFFFF, command[1]);
        register = calcCRC8(register, command[2]);
        byte[] CRC=new byte[2];

        // With a zero length byte the data loop is skipped. Otherwise command.length - 5 counts
        // the bytes between opcode and CRC: the 25-byte SetUrlAddr frame feeds the 20 bytes at
        // indexes 3 to 22.
        if(command[1] != 0x00)  {
            for (int i = 0; i < command.length - 5; i++) {
                register = calcCRC8(register, command[i + 3]);
            }
        }
        // The high byte of the register is placed first in the frame and the low byte second, the
        // same order in which the reply CRC is compared.
        CRC[0] = (byte)((0xFF00 & register) >> 8);
        CRC[1] = (byte)(0x00FF & register);

        return CRC;
    }

    /**
     * Works on a received frame with its two CRC bytes already cut off: it feeds length and
     * opcode, then every byte from index 3, which is the status byte followed by the data. For a
     * reply with length 2 the 8-byte frame is cut to 6, and indexes 3, 4 and 5 are fed after the
     * first two bytes.
     */
    private byte[] calcReturnCRC(byte[] command)
    {
        short register =  calcCRC8((short)0xFFFF, command[1]);
        register = calcCRC8(register, command[2]);
        byte[] CRC=new byte[2];

        for(int i = 0; i < command.length - 3; i++) {
            register = calcCRC8(register, command[i + 3]);
        }
        CRC[0] = (byte)((0xFF00 & register) >> 8);
        CRC[1] = (byte)(0x00FF & register);
        return CRC;
    }

    /**
     * Shifts one byte into the 16-bit register, most significant bit first. On each of the eight
     * rounds the register moves left by one, the next bit of ch enters at bit 0, and 0x1021 is
     * XORed in when the bit pushed out of bit 15 was set. Both calcCRC and calcReturnCRC build on
     * this, so outgoing and incoming frames use the same arithmetic.
     */
    private short calcCRC8(short register ,byte ch )
    {
        byte[] tempByteArray=new byte[16];
        byte element80 = (byte)0x80;
        byte chAndelement80 ;
        byte xorFlag;//xor flag
        boolean b  = false;

        boolean[] forxorFlag = new boolean[16];
        for (int i = 0; i < 8; i++)
        {
            // The register is split into its two bytes and unpacked bit by bit; after the two
            // reversals below, forxorFlag[0] holds bit 7 of the high byte, which is bit 15 of the
            // register.
            tempByteArray[0] = (byte)((0xFF00 & register) >> 8);
            tempByteArray[1] = (byte)(0x00FF & register);
            for (int k = 0; k <8; k++)
            {
                if(((tempByteArray[0] >> k) & 1) ==1){
                    forxorFlag[k] = true;
                }else{
                    forxorFlag[k] = false;
                }

            }
            for (int k = 8; k < 16; k++)
            {
                if(((tempByteArray[1] >> (k-8)) & 1) ==1 ){
                    forxorFlag[k] = true;
                }else{
                    forxorFlag[k] = false;
                }
            }

            for (int k = 0; k < 4; k++)
            {
                b = forxorFlag[k];
                forxorFlag[k] = forxorFlag[7 - k];
                forxorFlag[7 - k] = b;
            }
            for (int k = 8; k < 12; k++)
            {
                b = forxorFlag[k];
                forxorFlag[k] = forxorFlag[23 - k];
                forxorFlag[23 - k] = b;
            }
            // Taken before the shift on the next line, so it is the bit that the shift pushes out
            // of the register.
            xorFlag = (byte)((forxorFlag[0])?1:0);
            register =(short)(register << 1);
            // element80 runs 0x80, 0x40 and so on down to 0x01 across the rounds, picking the bits
            // of ch from the top. In the first round it is (byte)0x80, i.e. -128, yet ch & -128 is
            // non-zero exactly when bit 7 of ch is set.
            chAndelement80 =(byte)( ch & element80) ;
            if (chAndelement80 != 0x00)
                register+=1;
            if (xorFlag != 0x00)
                register = (short) (register^0x1021);
            // The & 0x7f clears the sign bits that >> copies down from -128, so the second mask is
            // 0x40 rather than a negative value.
            element80 = (byte)((element80>>1) & 0x7f);
        }
        return register ;
    }

    /**
     * Reads two bytes high byte first, e.g. {0x01, 0x2C} gives 300; any other array length is a
     * PARAMS error. The result is a signed short, so {0xFF, 0xFF} gives -1.
     */
    private short ReverseToShort(byte[] data) throws OpFailedException {
        if(data.length!=2)
            throw new OpFailedException(ReaderException.ERROR.PARAMS_EORROR,"ReverseToShort");
        return (short)(((data[0]&0xFF)<<8) | (data[1]&0xFF));
    }

    /**
     * Reads four bytes low byte first, the opposite order to ReverseToShort: {0x10, 0x27, 0x00,
     * 0x00} gives 10000. Only an array of exactly 4 bytes is accepted.
     */
    private int  ReverseToInt(byte[] data) throws OpFailedException {
        if(data.length!=4)
            throw new OpFailedException(ReaderException.ERROR.PARAMS_EORROR,"ReverseToInt");
        return ((data[3]&0xFF)<<24) | ((data[2]&0xFF)<<16) | ((data[1]&0xFF)<<8) | (data[0]&0xFF);
    }

    /**
     * Boxes each byte so that Arrays.asList yields a List<Byte> of the elements; applied to a
     * byte[] it would yield a one-element list holding the array itself.
     */
    private Byte[] Get_ByteArrary(byte[] data)
    {
        Byte[] backdata = new Byte[data.length];
        for (int i =0;i< backdata.length;i++)
        {
            backdata[i] = data[i];
        }
        return  backdata;
    }

    /**
    创建不需要数据的命令
    @param Rcc 命令代码
    */
    public byte[] Build_ToOp_Cmds(R902CmdCodeE Rcc) throws ReaderException {
        byte[] databack = null;
        // A command without data is five bytes: header, length 0, opcode and the two CRC bytes,
        // which cover only the length and the opcode.
        byte[] br902cmd = new byte[5];
        br902cmd[0] = HeaderCode;
        br902cmd[1] = 0;
        br902cmd[2] = (byte)Rcc.value;
        byte[] crc = calcCRC(br902cmd);
        br902cmd[br902cmd.length-2] = crc[0];
        br902cmd[br902cmd.length-1] = crc[1];
        try{
            // On success the whole reply frame is returned, header, status and CRC included,
            // exactly as getResp_Max copied it.
            databack = SendAndRecvSlMsg(br902cmd);
        }catch (CommunicationException ex){
            // Only a failure whose info is the "need_reset" literal starts the recovery below;
            // every other failure goes straight back to the caller.
            if(ex.GetInfo() != "need_reset")
                throw ex;
            int oldtimeout = GetReadTimeout();
            // The probes run with a 1500 ms read timeout, and each way out of the loop puts the
            // previous timeout back before throwing.
            SetReadTimeout(1500);
            int probes = 0;
            // At most two probes run. Each is a fixed five-byte frame whose opcode 0x45 is the
            // value of R902CmdCodeE.CarrytoProgram, answered by a seven-byte read.
            while(probes < 2)
            {
                probes++;
                try
                {
                    byte[] crp = { HeaderCode, 0, 0x45, 0x1D, 0x4A };
                    bstream.Comm_Write(crp, 0, crp.length);
                    byte[] crpre = new byte[7];
                    bstream.Comm_Read(crpre, 0, 7);
                    SetReadTimeout(oldtimeout);
                    // A probe reply with 0 at index 4 rethrows ex; ex is itself a
                    // CommunicationException, so that throw lands in the handler below, which
                    // clears the input and, on its info, lets the next probe run. A non-zero byte
                    // ends with an OpFailedException marked "LAST_CMD_COMUNICATION", which leaves
                    // the loop unless it too is a CommunicationException.
                    if (crpre[4] == 0)
                        throw ex;
                    else
                    {
                        SetReadTimeout(oldtimeout);
                        throw new OpFailedException(ReaderException.ERROR.COMMUNICATION_DATA_EORROR,"LAST_CMD_COMUNICATION");
                    }
                }
                catch (CommunicationException cex)
                {
                    // Clearing first keeps a partial probe reply from being read as the next
                    // frame. A probe failure with other info ends the recovery and is rethrown
                    // instead of ex.
                    CleaerBuffer();
                    if (cex.GetInfo() != "need_reset")
                    {
                        SetReadTimeout(oldtimeout);
                        throw cex;
                    }
                }
            }
            // Both probes failed with "need_reset", so the original failure is rethrown with the
            // earlier read timeout restored.
            SetReadTimeout(oldtimeout);
            throw ex;
        }

        return databack;
    }

    /**
    创建要数据的命令
    @param Rcc 命令代码
    @param data 数据
    */
    public byte[] Build_ToOp_Cmds(R902CmdCodeE Rcc,byte[] data) throws ReaderException {
        byte[] backdata;
        // The frame is data.length + 5 bytes: header, length, opcode, data and CRC. The length
        // byte keeps only the low 8 bits of data.length, so data must be at most 255 bytes for the
        // length to agree with the frame.
        byte[] br902cmd = new byte[data.length + 5];
        br902cmd[0] = HeaderCode;
        br902cmd[1] = (byte)data.length;
        br902cmd[2] = (byte)Rcc.value;

        for (int i = 0; i < data.length; i++)
        {
            br902cmd[i + 3] = data[i];
        }
        byte[] crc = calcCRC(br902cmd);
        br902cmd[br902cmd.length - 2] = crc[0];
        br902cmd[br902cmd.length - 1] = crc[1];

        try
        {
            backdata = SendAndRecvSlMsg(br902cmd);
        }
        catch (CommunicationException ex)
        {
            // Same recovery as the overload without data: two probes at a 1500 ms timeout,
            // restored on every way out; here a non-zero probe byte is reported with the info
            // "pos!=0xaa".
            if (ex.GetInfo() == "need_reset")
            {
                int oldtimeout = GetReadTimeout();
                int probes = 0;
                SetReadTimeout (1500);
                while (probes < 2)
                {
                    probes++;
                    try
                    {
                        byte[] crp = { HeaderCode, 0x00, 0x45, 0x1D, 0x4A };
                        bstream.Comm_Write(crp,0, crp.length );
                        byte[] crpre = new byte[7];
                        bstream.Comm_Read(crpre, 0, 7);
                        SetReadTimeout(oldtimeout);
                        if (crpre[4] == 0)
                            throw ex;
                        else
                        {
                            SetReadTimeout(oldtimeout);
                            throw new OpFailedException(ReaderException.ERROR.COMMUNICATION_DATA_EORROR,"pos!=0xaa");
                        }
                    }
                    catch (CommunicationException cex)
                    {
                        CleaerBuffer();
                        if (cex.GetInfo()!= "need_reset")
                        {
                            SetReadTimeout(oldtimeout);
                            throw cex;
                        }
                    }
                }
                SetReadTimeout(oldtimeout);
            }
            // Reached by any failure that did not end inside the recovery, including all infos
            // other than "need_reset" and two probes that both failed with it.
            throw ex;
        }

        return backdata;
    }

    /**
     * Writes one frame and reads the reply whose opcode equals data[2]. A failure with info
     * "pos!=0xaa", which getResp_Max reports for a bad reply head after its own 1500 ms pause,
     * leads to a second 1500 ms pause, a cleared input and one resend of the same frame; errors
     * during that clear and resend are only printed, and the second read's result or failure goes
     * to the caller. Other failures, such as a CRC mismatch, are not retried here.
     */
    private byte[] SendAndRecvSlMsg(byte[] data) throws ReaderException {
        try
        {
            bstream.Comm_Write(data, 0, data.length);
            return getResp_Max(data[2]);
        }
        catch (ReaderException ex)
        {
            if (ex.GetInfo() != "pos!=0xaa")
            {
                throw ex;
            }
            try{Thread.sleep(1500);}catch (InterruptedException e){ e.printStackTrace();}
            try
            {
                bstream.Comm_Clear();
                bstream.Comm_Write(data, 0, data.length);
            }catch (ReaderException exp){exp.printStackTrace();}
            return getResp_Max(data[2]);
        }

    }

    /**
     * Makes the same head and CRC checks as getResp_Max but tells them apart: a wrong first byte
     * is "pos!=0xaa", a wrong opcode is "opcode" and a bad CRC is "msg_crc", each thrown after a
     * 1500 ms pause and a cleared input.
     */
    private byte[] getResp_pos4(byte opcode) throws ReaderException {
        byte[] getdata;
        int pos = 0;
        bstream.Comm_Read(CmdBuf, pos, 4);
        if (CmdBuf[pos]== HeaderCode)
        {
            if (CmdBuf[2] == opcode)
            {
                pos += 4;
                // For ReadFlash the length byte counts 4-byte words. The read therefore asks for
                // length * 4 data bytes plus the 2 CRC bytes.
                if (CmdBuf[2] == R902CmdCodeE.ReadFlash.value)
                    bstream.Comm_Read(CmdBuf, pos, CmdBuf[1] * 4 + 2);
                else
                    bstream.Comm_Read(CmdBuf, pos, CmdBuf[1] + 2);
                getdata = new byte[CmdBuf[1] + 6];
                System.arraycopy(CmdBuf,0,getdata,0,getdata.length);
                byte[] inputBufferNoCRC = new byte[getdata.length - 2];
                System.arraycopy(getdata,0,inputBufferNoCRC,0,inputBufferNoCRC.length);
                // The CRC is computed over the frame minus its last two bytes, and only a match
                // lets getError look at the status.
                byte[] returnCRC = calcReturnCRC(inputBufferNoCRC);
                if (Functional.bytes_Short16(getdata,getdata.length - 2) == Functional.bytes_Short16(returnCRC,0))
                {
                    getError(getdata);
                    return getdata;
                }
                else {
                    try{Thread.sleep(1500);}catch (InterruptedException e){ e.printStackTrace();}
                    bstream.Comm_Clear();
                    throw new OpFailedException(ReaderException.ERROR.COMMUNICATION_DATA_EORROR,"msg_crc");
                }
            }
            else
            {
                try{Thread.sleep(1500);}catch (InterruptedException e){ e.printStackTrace();}
                bstream.Comm_Clear();
                throw new OpFailedException(ReaderException.ERROR.COMMUNICATION_DATA_EORROR,"opcode");
            }
        }
        else
        {
            try{Thread.sleep(1500);}catch (InterruptedException e){ e.printStackTrace();}
            bstream.Comm_Clear();
            throw new OpFailedException(ReaderException.ERROR.COMMUNICATION_DATA_EORROR,"pos!=0xaa");
        }

    }

    /**
     * Reads the reply into CmdBuf. The layout is header, length, opcode, status, then length data
     * bytes, then a 2-byte CRC, so the frame is length + 6 bytes. The 4-byte head is read first;
     * a short head, a first byte other than HeaderCode or another opcode is rejected as
     * "pos!=0xaa" after a 1500 ms pause and a cleared input. The length byte is read unsigned, so
     * a frame is at most 255 + 6 bytes. The frame is returned only when its CRC matches and
     * getError accepts its status; in every other case this method throws.
     */
    private byte[] getResp_Max(byte opcode) throws ReaderException {
        byte[] getdata;
        if (bstream.Comm_Read(CmdBuf, 0, 4) < 4 || CmdBuf[0] != HeaderCode || CmdBuf[2] != opcode)
        {
            try{Thread.sleep(1500);}catch (InterruptedException e){ e.printStackTrace();}
            bstream.Comm_Clear();
            throw new OpFailedException(ReaderException.ERROR.COMMUNICATION_DATA_EORROR,"pos!=0xaa");
        }
        // Reads the data and the CRC, length + 2 bytes, straight after the head; for length 3 that
        // is 5 more bytes and a 9-byte frame.
        bstream.Comm_Read(CmdBuf, 4, (CmdBuf[1]&0xFF) + 2);
        getdata = new byte[(CmdBuf[1]&0xFF) + 6];
        System.arraycopy(CmdBuf,0,getdata,0,getdata.length);
        byte[] inputBufferNoCRC = new byte[getdata.length - 2];
        System.arraycopy(getdata,0,inputBufferNoCRC,0,inputBufferNoCRC.length);
        byte[] returnCRC = calcReturnCRC(inputBufferNoCRC);
        // Both sides are read as 16-bit values from two bytes: the received CRC from the frame's
        // last two bytes and the computed one from calcReturnCRC.
        if (Functional.bytes_Short16(getdata,getdata.length - 2) == Functional.bytes_Short16(returnCRC,0))
        {
            getError(getdata);
            return getdata;
        }
        else{
            try{Thread.sleep(1500);}catch (InterruptedException e){ e.printStackTrace();}
            bstream.Comm_Clear();
            throw new OpFailedException(ReaderException.ERROR.COMMUNICATION_DATA_EORROR,"msg_crc");
        }
    }

    /**
     * Each element is unboxed as a Byte, so a list holding any other type fails with
     * ClassCastException; an empty list gives an empty array. The raw List parameter accepts the
     * List<Byte> the payload builders assemble.
     */
    public static byte[] CollectionTobyteArray(List list)
    {
        Iterator itor = list.iterator();
        byte[] backdata = new byte[list.size()];
        int i = 0;
        while (itor.hasNext())
        {
            backdata[i++] = (byte)itor.next();
        }
        return backdata;
    }

    /**
     * The Integer counterpart; R902AntsUse uses it to turn its list of port numbers into an int
     * array.
     */
    public static int[] CollectionTointArray(List list)
    {
        Iterator itor = list.iterator();
        int[] backdata = new int[list.size()];
        int i = 0;
        while (itor.hasNext())
        {
            backdata[i++] = (int)itor.next();
        }
        return backdata;
    }

    /**
     * High byte first: 0x0010A000 gives {0x00, 0x10, 0xA0, 0x00}. The check and write flash
     * payloads reverse this list to send the low byte first.
     */
    private byte[] IntToByteArray(int i) {
        byte[] result = new byte[4];
        result[0] = (byte) ((i >> 24) & 0xFF);
        result[1] = (byte) ((i >> 16) & 0xFF);
        result[2] = (byte) ((i >> 8) & 0xFF);
        result[3] = (byte) (i & 0xFF);
        return result;
    }

    /**
     * The status sits at index 3 and the opcode at index 2 of the reply frame. OK returns quietly
     * and every other status throws; the table is picked by opcode because flash replies reuse
     * small values with their own meaning, e.g. 0x02 is an address error for flash but
     * OPTION_ERROR elsewhere.
     */
    private void getError(byte[] data) throws ReaderException {
        byte error = data[3];
        int op = data[2];

        if (StatusE.getEnumItem(error) == StatusE.OK)
            return;
        // Every non-OK ReadFlash status becomes a PARAMS error, known or not; the switch arms only
        // differ in name.
        if (R902CmdCodeE.getEnumItem(op) == R902CmdCodeE.ReadFlash)
        {
            if (RFLASH_StatusE.getEnumItem(error) == null)
                throw new OpFailedException(ReaderException.ERROR.PARAMS_EORROR,error);
            switch (RFLASH_StatusE.getEnumItem(error))
            {
                case ADDRESS_ERROR:
                    throw new OpFailedException(ReaderException.ERROR.PARAMS_EORROR,error);
                case READLENGTH_ERROR:
                    throw new OpFailedException(ReaderException.ERROR.PARAMS_EORROR,error);
                default:
                    throw new OpFailedException(ReaderException.ERROR.PARAMS_EORROR,error);
            }
        }
        else if (R902CmdCodeE.getEnumItem(op) == R902CmdCodeE.WriteFlash)
        {
            // For WriteFlash an address error is a PARAMS error, a command error a
            // COMMUNICATION_DATA error and a flash write failure a HardwareAlertException; an
            // unknown code is an UNDEFINE error.
            if (WFLASH_StatusE.getEnumItem(error) == null)
                throw new OpFailedException(ReaderException.ERROR.UNDEFINE_EORROR,error);
            switch (WFLASH_StatusE.getEnumItem(error))
            {
                case ADDRESS_ERROR:
                    throw new OpFailedException(ReaderException.ERROR.PARAMS_EORROR,error);
                case COMMAND_ERROR:
                    throw new OpFailedException(ReaderException.ERROR.COMMUNICATION_DATA_EORROR,error);
                case WFLASH_ERROR:
                    throw new HardwareAlertException(ReaderException.ERROR.OPFAILED_EORROR,error);
                default:
                    throw new OpFailedException(ReaderException.ERROR.UNDEFINE_EORROR,error);
            }
        }
        else
        {
            // Masked so that status 0xFF, a negative byte in Java, finds HIGH_RETURN. The other
            // status codes are below 0x80. A status with no constant is an UNDEFINE error.
            if (StatusE.getEnumItem(error & 0xFF) == null)
                throw new OpFailedException(ReaderException.ERROR.UNDEFINE_EORROR,error);
            switch (StatusE.getEnumItem(error   & 0xFF))
            {
                case TAG_UNSPPORTED_OR_POWER_LOW:
                    throw new OpFailedException(ReaderException.ERROR.OPFAILED_EORROR,error);
                case HIGH_RETURN:
                    throw new HardwareAlertException(ReaderException.ERROR.HARDWAREALERT_EORROR,error);
                case NO_TAG_FOUND:
                    throw new OpFailedException(ReaderException.ERROR.OPFAILED_EORROR,error);
                case OVER_MEMORY_OR_PC_ERROR:
                    throw new OpFailedException(ReaderException.ERROR.OPFAILED_EORROR,error);
                case ONLY_WRITED_PC:
                    throw new OpFailedException(ReaderException.ERROR.OPFAILED_EORROR,error);
                case PASSWORD_ERROR_OR_TAG_NO_RESPONE:
                    throw new OpFailedException(ReaderException.ERROR.OPFAILED_EORROR,error);
                case TAG_LOCKED:
                    throw new OpFailedException(ReaderException.ERROR.TAG_EORROR,error);
                case OPFAILED:
                    throw new OpFailedException(ReaderException.ERROR.OPFAILED_EORROR,error);
                case OPTION_ERROR:
                    throw new OpFailedException(ReaderException.ERROR.PARAMS_EORROR,error);
                default:
                    throw new OpFailedException(ReaderException.ERROR.UNDEFINE_EORROR,error);
            }
        }
    }

    /**
     Read the network settings of the module
     */
    public ReaderIpInfo GetUrlAddr() throws ReaderException {
        // Written and read directly rather than through Build_ToOp_Cmds, so none of its opcode
        // checks, retries or status mapping apply; only the status byte at index 3 has to be 0.
        byte[] getcmd = { HeaderCode, 0x00, 0x18, 0x1D, 0x17 };
        bstream.Comm_Write(getcmd, 0, 5);
        byte[] buffer = new byte[25];
        // The 25-byte reply holds the status at 3, the IP at 4 to 7, the subnet at 8 to 11, the
        // gateway at 12 to 15, six MAC bytes at 16 to 21 and the port at 22 and 23.
        bstream.Comm_Read(buffer, 0, 25);
        if (buffer[3] != 0)
            throw new OpFailedException(ReaderException.ERROR.COMMUNICATION_DATA_EORROR, "index 3 not 0");

        String ip = "";
        for (int i = 0; i < 4; i++)
            ip += (buffer[i + 4] & 0xFF) + ".";
        ip = ip.substring(0, ip.length() - 1);

        String subnet = "";
        for (int i = 0; i < 4; i++)
            subnet += (buffer[i + 8] & 0xFF) + ".";
        subnet = subnet.substring(0, subnet.length() - 1);

        String gateway = "";
        for (int i = 0; i < 4; i++)
            gateway += (buffer[i + 12] & 0xFF) + ".";
        gateway = gateway.substring(0, gateway.length() - 1);

        String macaddr = "";
        // The MAC is written the same way, as six decimal numbers joined by dots rather than in
        // hex, e.g. "0.22.255.1.2.3"; SetUrlAddr parses this same form.
        for (int i = 0; i < 6; i++)
            macaddr += (buffer[i + 16] & 0xFF) + ".";
        macaddr = macaddr.substring(0, macaddr.length() - 1);

        // The port is high byte first: 0x1F 0x90 gives 31 * 256 + 144 = 8080.
        int netport = (buffer[22] & 0xFF) * 256 + (buffer[23] & 0xFF);
        return new ReaderIpInfo(ip, macaddr, subnet, gateway, netport);
    }

    /**
     Write the network settings of the module
     */
    public void SetUrlAddr(ReaderIpInfo rif) throws ReaderException {
        // The frame is 25 bytes: header, length 0x14 (20 = 4 + 4 + 4 + 6 + 2 data bytes), opcode
        // 0x17, then IP, subnet, gateway, MAC and port, and the CRC at indexes 23 and 24.
        byte[] ipsetcmd = new byte[25];
        ipsetcmd[0] = HeaderCode;
        ipsetcmd[1] = 0x14;
        ipsetcmd[2] = 0x17;

        // Each dotted part goes through Integer.parseInt and a byte cast, so a part that is not a
        // number throws NumberFormatException, fewer than four parts throw
        // ArrayIndexOutOfBoundsException, and a part of 256 wraps to 0.
        String[] ipbytesstr = rif.IP().split("\\.");
        byte[] ipbytes = { (byte)Integer.parseInt(ipbytesstr[0]), (byte)Integer.parseInt(ipbytesstr[1]),
                (byte)Integer.parseInt(ipbytesstr[2]), (byte)Integer.parseInt(ipbytesstr[3]) };
        System.arraycopy(ipbytes, 0, ipsetcmd, 3, 4);

        String[] subnetbytesstr = rif.Subnet().split("\\.");
        byte[] subnetbytes = { (byte)Integer.parseInt(subnetbytesstr[0]), (byte)Integer.parseInt(subnetbytesstr[1]),
                (byte)Integer.parseInt(subnetbytesstr[2]), (byte)Integer.parseInt(subnetbytesstr[3]) };
        System.arraycopy(subnetbytes, 0, ipsetcmd, 7, 4);

        String[] gwstr = rif.GateWay().split("\\.");
        byte[] gwbytes = { (byte)Integer.parseInt(gwstr[0]), (byte)Integer.parseInt(gwstr[1]),
                (byte)Integer.parseInt(gwstr[2]), (byte)Integer.parseInt(gwstr[3]) };
        System.arraycopy(gwbytes, 0, ipsetcmd, 11, 4);

        // The MAC must be six dot-separated decimal numbers, the form GetUrlAddr returns, not
        // colon-separated hex.
        String[] macstr = rif.Mac().split("\\.");
        byte[] macbytes = { (byte)Integer.parseInt(macstr[0]), (byte)Integer.parseInt(macstr[1]), (byte)Integer.parseInt(macstr[2]),
                (byte)Integer.parseInt(macstr[3]), (byte)Integer.parseInt(macstr[4]), (byte)Integer.parseInt(macstr[5]) };
        System.arraycopy(macbytes, 0, ipsetcmd, 15, 6);

        // The port is cast to short and placed at indexes 21 and 22 by Functional.short_To_bytes.
        System.arraycopy(Functional.short_To_bytes((short)rif.Port()), 0, ipsetcmd, 21, 2);
        // The CRC covers length, opcode and the 20 data bytes, since calcCRC reads command.length
        // - 5 = 20 bytes from index 3.
        System.arraycopy(calcCRC(ipsetcmd), 0, ipsetcmd, 23, 2);
        bstream.Comm_Write(ipsetcmd, 0, ipsetcmd.length);
        // No reply is read; the method only waits four seconds after the write, and an interrupt
        // is printed and ends the wait early.
        try{Thread.sleep(4000);}catch (InterruptedException e){ e.printStackTrace();}
    }

    /**
     * The value goes into the low bits of the option byte of inventory and tag operation commands;
     * 0 means no filter bytes follow the fixed fields.
     */
    public enum FilterBankE
    {
        /**无过滤*/
        NoFilterBank(0),
        /**以从02地址处开始匹配*/
        TagIDFilterBank( 1 ),
        /**以从00地址处开始匹配*/
        TIDFilterBank( 2 ),
        /**以从00地址处开始匹配*/
        USERFilterBank( 3 ),
        /**以从00地址处开始匹配*/
        EPCFilterBank( 4 );

        int value;
        private FilterBankE(int c){
            value = c;
        }
    }

    public enum SaveDiskWayE
    {
        /**Save Less than 1000   Tags*/
        LessTags(0),
        /**Save More than 1000   Tags*/
        MoreTags(1);

        int value;
        private SaveDiskWayE(int c){
            value = c;
        }
    }

    /**
     * Bits of the two-byte metadata flag decoded by R902MetadataFlag; each set bit adds bytes to
     * every tag's metadata: read count 2, RSSI 1, antenna 1, frequency 4.
     */
    public enum MetadataFlagE
    {
        /**读标签时包含 tag read count*/
        MetadataFlag_TagReadCount((byte)0x0001),
        /**读标签时Include RSSI*/
        MetadataFlag_RSSI((byte)0x0002),
        /**读标签时包含 Antenna id*/
        MetadataFlag_AntenaID((byte)0x0004),
        /**读标签时包含 信道信息*/
        MetadataFlag_Frequency((byte)0x0008);

        int value;
        private MetadataFlagE(int c){
            value = c;
        }
    }

    /**
     写数据的方式
    */
    public enum WriteWayE
    {
        /**
         按字写
        */
        WordWrite(0),

        /**
         按块写
        */
        BlockWrite(128);

        /**
         * OR-ed into the option byte of write commands, so BlockWrite sets bit 7: an EPC filter
         * (4) with BlockWrite gives 0x84.
         */
        int value;
        private WriteWayE(int c){
            value = c;
        }
    }

    /**
     * OR-ed into the inventory option byte; Single sets 0x10, so a single inventory with a TID
     * filter (2) sends 0x12.
     */
    public enum InventoryWay
    {
        /**
         单次读
        */
        Single(16),
        Mulit(0);
        int value;
        private InventoryWay(int c){
            value = c;
        }
    }

    /**
     * Status values of ordinary replies. getError looks them up after masking the status to
     * 0..255, so HIGH_RETURN is found from the byte 0xFF, which Java holds as -1.
     */
    public enum StatusE{
        /// 操作完成
        OK(0x00),
        ///没有找到标签
        NO_TAG_FOUND(0x01),
        ///参数错误
        OPTION_ERROR(0x02),
        ///返回同步标志
        HIGH_RETURN(0xff),
        ///标签不支持读取的命令 or can not read
        TAG_UNSPPORTED_OR_POWER_LOW(0x20),
        ///标签的Memory溢出
        OVER_MEMORY_OR_PC_ERROR(0x21),
        ///标签被锁住
        TAG_LOCKED(0x22),
        ///标签操作失败
        OPFAILED(0x30),
        ///标签被设为只写PC，只读不内存操作
        ONLY_WRITED_PC(0x31),
        ///密码错误or标签没有回应,无标签
        PASSWORD_ERROR_OR_TAG_NO_RESPONE(0x50);

        /**
         * Filled by initEnumHash on the first getEnumItem call while still empty; HashMap.get then
         * returns null for a value that has no constant, which callers test before switching.
         */
        static Map<Integer, StatusE> hash = new HashMap<Integer, StatusE>();
        int value;
        private StatusE(int c){
            value = c;
        }
        private static void initEnumHash() {
            for (StatusE rse : StatusE.values()) {
                hash.put(rse.value, rse);
            }
        }
        public static StatusE getEnumItem(int value) {
            if (hash.size() == 0) {
                initEnumHash();
            }
            return hash.get(value);
        }
    }

    /**
     * Status values used only for ReadFlash replies; they overlap StatusE numbers with other
     * meanings, which is why getError picks the table by opcode.
     */
    public enum RFLASH_StatusE{
        ///地址超出范围
        ADDRESS_ERROR (0x02),
        ///读取字节数过多
        READLENGTH_ERROR (0x03);
        static Map<Integer, RFLASH_StatusE> hash = new HashMap<Integer, RFLASH_StatusE>();
        int value;
        private RFLASH_StatusE(int c){
            value = c;
        }
        private static void initEnumHash() {
            for (RFLASH_StatusE rse : RFLASH_StatusE.values()) {
                hash.put(rse.value, rse);
            }
        }
        public static RFLASH_StatusE getEnumItem(int value) {
            if (hash.size() == 0) {
                initEnumHash();
            }
            return hash.get(value);
        }
    }

    /**
     * Status values used only for WriteFlash replies, looked up the same lazy way as StatusE.
     */
    public enum WFLASH_StatusE{
        ///  错误的命令
        COMMAND_ERROR (0x01),
        ///  地址超出范围
        ADDRESS_ERROR (0x02),
        ///  操作Flash失败
        WFLASH_ERROR (0x03);
        static Map<Integer, WFLASH_StatusE> hash = new HashMap<Integer, WFLASH_StatusE>();
        int value;
        private WFLASH_StatusE(int c){
            value = c;
        }
        private static void initEnumHash() {
            for (WFLASH_StatusE rse : WFLASH_StatusE.values()) {
                hash.put(rse.value, rse);
            }
        }
        public static  WFLASH_StatusE getEnumItem(int value) {
            if (hash.size() == 0) {
                initEnumHash();
            }
            return hash.get(value);
        }
    }

    /**
     * Region codes carried as one byte in region commands and replies; R902Region maps four of
     * them to Region.RegionE and treats Custom as unknown.
     */
    public enum R902_RegionE {
        /**
        自定义
         */
        Custom(0),
        /**
        北美接入
        */
        NA(1),
        /**
        欧洲接入
        */
        Europe3(2),
        /**
        韩国接入
        */
        Korea(3),
        /**
        中国接入
        */
        China(4);
        static Map<Integer, R902_RegionE> hash = new HashMap<Integer, R902_RegionE>();
        int value;
        private R902_RegionE(int c){
            value = c;
        }
        private static void initEnumHash() {
            for (R902_RegionE rse : R902_RegionE.values()) {
                hash.put(rse.value, rse);
            }
        }
        public static R902_RegionE getEnumItem(int value) {
            if (hash.size() == 0) {
                initEnumHash();
            }
            return hash.get(value);
        }
    }

    /**
     * Opcodes placed at index 2 of every frame; the reply echoes the opcode, and getResp_Max
     * rejects a reply carrying a different one. The (byte) casts widen back to int in the
     * constructor, and since all values are below 0x80 they stay positive.
     */
    public enum R902CmdCodeE
    {
        //Flash Command
        /**Flash Write*/
        WriteFlash((byte)0x01),
        /**Flash Read*/
        ReadFlash((byte)0x02),
        /**Flash Check*/
        CheckFlash((byte)0x03),
        /**Ready For Write Flash*/
        ReadyWriteFlash((byte)0x04),

        //Module Config Command
        /**Close Module Pwd too larger  and can't set arruracy*/
        ClosePwdElarger((byte)0x06),
        /**Open Module Pwd too larger  and can't set arruracy*/
        OpenPwdElarger((byte)0x07),
        /**RF Password Set*/
        RFPwdSet((byte)0x0F),
        /**Set Region Frequency*/
        FrequencySelect((byte)0x10),
        /**Set Custom Frequency*/
        CustomFrequencySelect((byte)0x11),
        /**Set Inventory Session*/
        SetSession((byte)0x13),
        /**Set RF Ports*/
        SetAnt((byte)0x14),
        /**Get RF Ports information*/
        GetAntSetVal((byte)0x15),
        /**Get connected RF Ports*/
        GetConnetedAnt((byte)0x16),

        //指令
        /**single Tag Inventory*/
        SingleTagInventry((byte)0x21),
        /**multiple Tag Inventory*/
        MuliteTagInventry((byte)0x22),

        //标签操作
        /**write EPC*/
        WriteEPC((byte)0x23),
        /**Set User menu block*/
        WriteTagMem((byte)0x24),
        /**lock tag*/
        LockTag((byte)0x25),
        /**Kill tag*/
        KillTag((byte)0x26),
        /**Get the tag data of menu*/
        ReadTagMem((byte)0x28),
        /**Get the tagInventory data*/
        FetchTag((byte)0x29),
        /**Reset*/
        ModuleReset((byte)0x0E),
        //Read Module Config Command
        /**Get Module Pwd*/
        GetModulePwdElarger((byte)0x40),
        /**Get RF Power*/
        GetRFPower((byte)0x41),
        /**Get Current Frequenct*/
        GetCurrentFrequency((byte) 0x42),
        /**Get Current Session*/
        GetCurrentSession((byte)0x43),
        /**Get Module Vision*/
        GetVersion((byte)0x44),
        /**
         * 0x45 is also the opcode in the fixed probe frames Build_ToOp_Cmds sends while recovering
         * from "need_reset".
         */
        CarrytoProgram((byte)0x45),

        //IO
        /**Set*/
        SetIO((byte)0x50),
        /**Get*/
        GetIOStatus((byte)0x51);

        static Map<Integer, R902CmdCodeE> hash = new HashMap<Integer, R902CmdCodeE>();
        int value;
        private R902CmdCodeE(int c){
            value = c;
        }
        private static void initEnumHash() {
            for (R902CmdCodeE rse : R902CmdCodeE.values()) {
                hash.put(rse.value, rse);
            }
        }
        public static R902CmdCodeE getEnumItem(int value) {
            if (hash.size() == 0) {
                initEnumHash();
            }
            return hash.get(value);
        }
    }

    /**
     * Chooses which payload layout R902OpSendData.To_CmdData writes.
     */
    public enum OpType{
        WriteEPC,
        WrtieBank,
        ReadBank,
        LockBank,
        KillTag
    }

    /**
     * Payload builder for tag memory operations: each constructor sets ot and fills only the
     * fields its layout reads, and To_CmdData lays them out after a common head of timeout, option
     * and two zero bytes.
     */
    public class R902OpSendData
    {
        short antflag;
        OpType ot;
        Gen2.MemBankE bank;
        int timeout;
        int startblk;
        int blkcnt;
        int option;
        R902Filter r902filter;
        R902MetadataFlag r902metaflag;
        byte[] password;
        byte[] data;
        int datalength;
        short mask;
        short action;

        /**
         Read
        @param readtimeout Timeout period
        @param readbank memory bank
        @param readstartblck Read start address
         @param readblkcnt Read block count
        @param readrfilter filter
        @param readrmf Metadata Flags
        @param readpassword access password
        */
        public R902OpSendData( int readtimeout,
                Gen2.MemBankE readbank,
                int readstartblck,
                int readblkcnt,
                R902Filter readrfilter,
                R902MetadataFlag readrmf,
                byte[] readpassword){
            // Option is only the filter bank value, or 0 without a filter; reads carry no write
            // mode.
            ot = OpType.ReadBank;
            bank = readbank;
            timeout = readtimeout;
            startblk = readstartblck;
            blkcnt = readblkcnt;
            if(readrfilter == null)
                option = FilterBankE.NoFilterBank.value;
            else
                option = (byte) readrfilter.FBank().value;
            r902filter = readrfilter;
            r902metaflag = readrmf;
            password = readpassword;
        }

        /**
         Write
         @param writetimeout Timeout period
         @param writebank memory bank
         @param writestartblck  Write start address
         @param wdata Written data
         @param writerfilter Filter
         @param writermf Metadata Flags
         @param writepassword access password
         */
        public R902OpSendData( int writetimeout,
                Gen2.MemBankE writebank,
                int writestartblck,
                byte[] wdata,
                R902Filter writerfilter,
                R902MetadataFlag writermf,
                byte[] writepassword,
                WriteWayE wwe){
            ot = OpType.WrtieBank;
            timeout = writetimeout;
            startblk = writestartblck;
            bank = writebank;
            if(writerfilter == null)
                option = FilterBankE.NoFilterBank.value;
            else
                option = (byte) writerfilter.FBank().value;
            // The write mode is OR-ed into the filter bank, e.g. TID filter (2) and BlockWrite
            // (128) give 0x82 once cast to a byte; a null wdata fails at data.length below.
            option|=(byte)wwe.value;
            r902filter = writerfilter;
            r902metaflag = writermf;
            password = writepassword;
            data = wdata;
            datalength = data.length;
        }

        /**
         Write EPC
         @param initimeout Timeout period
         @param epcdata label
         @param initrfilter Filter
         @param initrmf Metadata Flags
         @param initpassword access password
         */
        public R902OpSendData( int initimeout,
                byte[] epcdata,
                R902Filter initrfilter,
                R902MetadataFlag initrmf,
                byte[] initpassword ,
                WriteWayE wwe
        ){
            // An EPC write always targets start address 2 and keeps the write mode in option like
            // a bank write; blkcnt holds the byte count of epcdata.
            ot = OpType.WriteEPC;
            timeout = initimeout;
            startblk = 0x02;
            blkcnt = epcdata.length;
            if(initrfilter == null)
                option = FilterBankE.NoFilterBank.value;
            else
                option = (byte) initrfilter.FBank().value;
            option |= (byte)wwe.value;
            r902filter = initrfilter;
            r902metaflag = initrmf;
            password = initpassword;
            data = epcdata;

        }

        /**
         lock工作区
         @param locktimeout Timeout period
         @param lockrfilter Filter
         @param lockpassword access password
         @param lockmask mask
         @param lockaction lock action
         */
        public R902OpSendData( int locktimeout,
                R902Filter lockrfilter,
                byte[] lockpassword,
                short lockmask,
                short lockaction
        ){
            // Lock commands carry only the filter bank in option, with mask and action stored as
            // given.
            ot = OpType.LockBank;
            timeout = locktimeout;
            if(lockrfilter == null)
                option = FilterBankE.NoFilterBank.value;
            else
                option = (byte) lockrfilter.FBank().value;
            r902filter = lockrfilter;
            password = lockpassword;
            mask = lockmask;
            action = lockaction;
        }

        /**
         Kill
         @param killtimeout Timeout period
         @param killrfilter Filter
         @param killpassword access password
         */
        public R902OpSendData( int killtimeout,
                R902Filter killrfilter,
                byte[] killpassword
        ){
            ot = OpType.KillTag;
            timeout = killtimeout;
            if(killrfilter == null)
                option = FilterBankE.NoFilterBank.value;
            else
                option = (byte) killrfilter.FBank().value;
            r902filter = killrfilter;
            password = killpassword;
        }

        /**
         * Common head: timeout high byte first, option, then two zero bytes; e.g. 1000 ms with an
         * EPC filter gives 03 E8 04 00 00.
         */
        public byte[] To_CmdData() throws OpFailedException {
            List<Byte> arrbytedata = new ArrayList<Byte>();
            Byte[] timebytes = new Byte[2];
            timebytes[0]=(byte)((timeout & 0xFF00)>>8);
            timebytes[1]=(byte)(timeout & 0xFF);
            List<Byte> temp = Arrays.asList(timebytes);
            arrbytedata.addAll(temp);

            arrbytedata.add((byte)option);

            arrbytedata.add((byte)0x00);
            arrbytedata.add((byte)0x00);
            switch (ot){
                case ReadBank:
                    // Read layout: optional 2-byte metadata flag, bank byte, 4-byte start address
                    // high byte first, block count, password, then the filter's own bytes when a
                    // filter is set.
                    if(r902metaflag!=null)
                    {
                        temp = Arrays.asList(Get_ByteArrary(r902metaflag.To_CmdData()));
                        arrbytedata.addAll(temp);
                    }

                    // The bank byte is the constant's position in Gen2.MemBankE, so the
                    // declaration order of that enum decides the code sent.
                    arrbytedata.add((byte)bank.ordinal());

                    Byte[] addrbyte = new Byte[4];
                    addrbyte[0]=(byte)((startblk & 0xFF000000)>>24);
                    addrbyte[1]=(byte)((startblk & 0x00FF0000)>>16);
                    addrbyte[2]=(byte)((startblk & 0x0000FF00)>>8);
                    addrbyte[3]=(byte)(startblk & 0x000000FF);
                    temp = Arrays.asList(addrbyte);
                    arrbytedata.addAll(temp);

                    // The block count is one byte; counts above 255 keep only their low 8 bits.
                    arrbytedata.add((byte)blkcnt);

                    // Password bytes are copied as given, with no length check; a null password
                    // fails here with a NullPointerException.
                    temp = Arrays.asList(Get_ByteArrary(password));
                    arrbytedata.addAll(temp);
                    if(r902filter != null)
                    {
                        temp = Arrays.asList(Get_ByteArrary(r902filter.To_CmdData()));
                        arrbytedata.addAll(temp);
                    }
                    break;
                case WriteEPC:
                    // EPC write layout: optional metadata flag, EPC length in 16-bit words, EPC
                    // bytes, password, filter. A 12-byte EPC gives a length byte of 6; an odd byte
                    // count rounds down.
                    if(r902metaflag!=null)
                    {
                        temp = Arrays.asList(r902metaflag.To_CmdData_Byte());
                        arrbytedata.addAll(temp);
                    }
                    //EPC Length
                    temp = Arrays.asList((byte)(data.length/2));
                    arrbytedata.addAll(temp);

                    //EPC Data
                    temp = Arrays.asList(Get_ByteArrary(data));
                    arrbytedata.addAll(temp);

                    temp = Arrays.asList(Get_ByteArrary(password));
                    arrbytedata.addAll(temp);

                    if(r902filter != null)
                    {
                        temp = Arrays.asList(Get_ByteArrary(r902filter.To_CmdData()));
                        arrbytedata.addAll(temp);
                    }
                    break;
                case WrtieBank:
                    // Bank write order differs from the read: metadata flag, word count, data,
                    // then bank byte and 4-byte start address, then password and filter.
                    if(r902metaflag!=null)
                    {
                        temp = Arrays.asList(r902metaflag.To_CmdData_Byte());
                        arrbytedata.addAll(temp);
                    }
                    temp = Arrays.asList((byte)(data.length/2));
                    arrbytedata.addAll(temp);
                    //WRITE Data
                    temp = Arrays.asList(Get_ByteArrary(data));
                    arrbytedata.addAll(temp);
                    arrbytedata.add((byte)bank.ordinal());
                    Byte[] waddrbyte = new Byte[4];
                    waddrbyte[0]=(byte)((startblk & 0xFF000000)>>24);
                    waddrbyte[1]=(byte)((startblk & 0x00FF0000)>>16);
                    waddrbyte[2]=(byte)((startblk & 0x0000FF00)>>8);
                    waddrbyte[3]=(byte)(startblk & 0x000000FF);
                    temp = Arrays.asList(waddrbyte);
                    arrbytedata.addAll(temp);
                    temp = Arrays.asList(Get_ByteArrary(password));
                    arrbytedata.addAll(temp);

                    if(r902filter != null)
                    {
                        temp = Arrays.asList(Get_ByteArrary(r902filter.To_CmdData()));
                        arrbytedata.addAll(temp);
                    }
                    break;
                case LockBank:
                    // Lock layout: password, 2-byte mask and 2-byte action, each high byte first,
                    // then the filter.
                    temp = Arrays.asList(Get_ByteArrary(password));
                    arrbytedata.addAll(temp);
                    Byte[] maskbyte = new Byte[2];
                    maskbyte[0] = (byte)((mask&0xFF00)>>8);
                    maskbyte[1] = (byte)(mask&0xFF);
                    temp = Arrays.asList(maskbyte);
                    arrbytedata.addAll(temp);
                    Byte[] actionbyte = new Byte[2];
                    actionbyte[0]=(byte)(((0xFF00&action) >>8));
                    actionbyte[1]=(byte)(action&0xFF);
                    temp = Arrays.asList(actionbyte);
                    arrbytedata.addAll(temp);
                    if(r902filter != null)
                    {
                        temp = Arrays.asList(Get_ByteArrary(r902filter.To_CmdData()));
                        arrbytedata.addAll(temp);
                    }
                    break;
                case KillTag:
                    // Kill layout: password, one zero byte, then the filter.
                    temp = Arrays.asList(Get_ByteArrary(password));
                    arrbytedata.addAll(temp);
                    arrbytedata.add((byte)0x00);
                    if(r902filter != null)
                    {
                        temp = Arrays.asList(Get_ByteArrary(r902filter.To_CmdData()));
                        arrbytedata.addAll(temp);
                    }
                    break;
            }
            // The Byte list assembled above is flattened into the payload passed to
            // Build_ToOp_Cmds.
            return CollectionTobyteArray(arrbytedata);
        }

        /**
         * The same payload boxed as Byte[], so it can be appended to another List<Byte>.
         */
        public Byte[] To_CmdData_Byte() throws OpFailedException {
            byte[] tempb = To_CmdData();
            Byte[] backb =new Byte[tempb.length];
            for (int i=0;i < tempb.length;i++)
            {
                backb[i] = tempb[i];
            }
            return  backb;
        }
    }

    /**
     * Decodes a metadata flag into four booleans and the size of each tag's metadata; the raw flag
     * is kept so the same two bytes can be sent back in a command.
     */
    public class R902MetadataFlag
    {

        boolean tagreadcount;
        /**For signal strength*/
        boolean rssi;
        /**For antenna id*/
        boolean antenaid;
        /**For signal Freaquency*/
        boolean frequency;

        int metadatalength;

        int metadataflag;

        public int MetaDataLenth() { return metadatalength; }

        public boolean TagReadDataCount() {return tagreadcount;}
        public boolean Rssi() {return rssi;}
        public boolean AntennaID() {return antenaid;}
        public boolean Frequency() {return frequency;}

        /**
         * Tests bits 0x08, 0x04, 0x02 and 0x01 in that order and sums sizes: frequency 4, antenna
         * 1, RSSI 1, read count 2. Flag 0x0F gives 8 bytes and 0x06 gives 2; higher bits are
         * ignored. The parsers read metadata in the opposite order: read count, RSSI, antenna,
         * frequency.
         */
        private void Sign_MetaH()
        {
            int hbit = 0x08;
            metadatalength = 0;
            int bit,sign;
            for (int i = 0; i < 4; i++)
            {
                bit = hbit >> i;
                sign = metadataflag & bit;
                switch (i)
                {
                    case 0:
                        if (sign > 0)
                        {
                            frequency = true;
                            metadatalength += 4;
                        }
                        else
                            frequency = false;
                        break;
                    case 1:
                        if (sign > 0)
                        {
                            antenaid = true;
                            metadatalength += 1;
                        }
                        else
                            antenaid = false;
                        break;
                    case 2:
                        if (sign > 0)
                        {
                            rssi = true;
                            metadatalength += 1;
                        }
                        else
                            rssi = false;
                        break;
                    case 3:
                        if (sign > 0)
                        {
                            tagreadcount = true;
                            metadatalength += 2;
                        }
                        else
                            tagreadcount = false;
                        break;
                }
            }
        }

        //Metadata flag
        public R902MetadataFlag(int mflag)
        {
            metadataflag = mflag;
            Sign_MetaH();
        }

        /**
         * Reads the flag high byte first from exactly two bytes; any other length throws from
         * ReverseToShort.
         */
        public R902MetadataFlag(byte[] mflagbyte) throws OpFailedException {
            metadataflag = ReverseToShort(mflagbyte);
            Sign_MetaH();
        }

        /**
         * Writes the flag high byte first, e.g. 0x000F as {0x00, 0x0F}; bits above 16 are dropped.
         */
        public byte[] To_CmdData()
        {
            byte[] mflagcmdata = new byte[2];
            mflagcmdata[1]= (byte)(metadataflag & 0xFF);
            mflagcmdata[0]= (byte)((metadataflag & 0xFF00)>>8);
            return mflagcmdata;
        }

        public Byte[] To_CmdData_Byte()
        {
            byte[] tempb = To_CmdData();
            Byte[] backb =new Byte[tempb.length];
            for (int i=0;i < tempb.length;i++)
            {
                backb[i] = tempb[i];
            }
            return  backb;
        }
    }

    /**
     * One select filter: To_CmdData gives the bytes appended at the end of inventory and tag
     * operation payloads, and FBank gives the value placed in the option byte.
     */
    public class R902Filter
    {
        /**Filter DataBank*/
        FilterBankE fbank;
        /**Filter Data strat BITs*/
        int startaddr;
        /**Bits lenth of Filter Data*/
        int selectdatalength;
        /**Filter Data*/
        byte[] selectdata;

        /**Target Bank is TagID*/
        public R902Filter(byte[] tagid, int bitlength)
        {
            // Fixed bank TagIDFilterBank and start address 0x20; bitlength decides how many bytes
            // of tagid To_CmdData sends, e.g. 96 gives 12.
            fbank = FilterBankE.TagIDFilterBank;
            startaddr = 0x20;
            selectdata = tagid;
            selectdatalength = bitlength;
        }

        /**Use for Module Filter*/
        public R902Filter(FilterBankE pbank, int bitstraddr, byte[] pfilterdata, int bitlength)
        {
            fbank = pbank;
            startaddr = bitstraddr;
            selectdata = pfilterdata;
            selectdatalength = bitlength;
        }

        public R902Filter(Gen2.Gen2TagFilter g2filter) throws OpFailedException {
            // A null Gen2 filter gives a no-filter object whose To_CmdData is empty and whose
            // To_ModuleTech_Type is null; the other fields stay at their defaults.
            if(g2filter == null)
                fbank = FilterBankE.NoFilterBank;
            else
            {
                // Inverted matching and the RESERVED bank have no module encoding and are rejected
                // as PARAMS errors.
                if(g2filter.invert==true)
                    throw new OpFailedException(ReaderException.ERROR.PARAMS_EORROR,"invert unsupported");
                switch ((Gen2.MemBankE)g2filter.GetAttribe())
                {
                    case EPC:
                        this.fbank = FilterBankE.EPCFilterBank;
                        break;
                    case RESERVED:
                        throw new OpFailedException(ReaderException.ERROR.PARAMS_EORROR,"RESERVED unsupported");
                    case TID:
                        this.fbank = FilterBankE.TIDFilterBank;
                        break;
                    case USER:
                        this.fbank = FilterBankE.USERFilterBank;
                        break;
                }
                startaddr = g2filter.Filteraddress();
                selectdatalength = g2filter.Filterlength();
                selectdata = g2filter.FilterData();
            }

        }

        public Gen2.Gen2TagFilter To_ModuleTech_Type()
        {
            // TagIDFilterBank has no case below, so it converts with this default EPC bank,
            // keeping its own start address and data.
            Gen2.MemBankE bank = Gen2.MemBankE.EPC;
            switch (fbank)
            {
                case EPCFilterBank:
                    bank = Gen2.MemBankE.EPC;
                    break;
                case TIDFilterBank:
                    bank = Gen2.MemBankE.TID;
                    break;
                case USERFilterBank:
                    bank = Gen2.MemBankE.USER;
                    break;
                case NoFilterBank:
                    return null;
            }
            Gen2.Gen2TagFilter g2filter = new Gen2.Gen2TagFilter(bank,startaddr,selectdata,selectdatalength);
            return g2filter;
        }

        /**
        Filter DataBank
        */
        public FilterBankE FBank()
        {
            return fbank;
        }

        public byte[] To_CmdData() throws OpFailedException {
            // No filter adds no bytes, so the payload ends after its fixed fields.
            if (fbank == FilterBankE.NoFilterBank)
            {
                return new byte[0];
            }
            else
            {
                int bytel;
                // The byte count rounds the bit length up: 12 bits give 2 bytes, 16 give 2, 17
                // give 3, and 0 bits still send 1 byte.
                if (selectdatalength % 8 == 0)
                    bytel = selectdatalength / 8;
                else
                    bytel = selectdatalength / 8 +1;
                if (bytel == 0)
                    bytel++;
                byte[] filtercmdata = new byte[bytel + 5];
                // The filter data must hold at least that many bytes; any further bytes are not
                // sent.
                if (selectdata.length < bytel)
                    throw new OpFailedException(ReaderException.ERROR.PARAMS_EORROR, "filter data lengh error");
                // Layout: 4-byte start address high byte first, the bit length in one byte (values
                // above 255 keep their low 8 bits), then the data bytes.
                filtercmdata[0] = (byte)((startaddr & 0xFF000000)>>24);
                filtercmdata[1] = (byte)((startaddr & 0x00FF0000)>>16);
                filtercmdata[2] = (byte)((startaddr & 0x0000FF00)>>8);
                filtercmdata[3] = (byte)(startaddr & 0x000000FF);
                filtercmdata[4] = (byte)selectdatalength;
                for (int i = 0; i < bytel; i++)
                    filtercmdata[i + 5] = selectdata[i];
                return filtercmdata;
            }
        }
    }

    /**
     * One tag block as the module sends it, a 2-byte PC, the tag ID and a 2-byte CRC, plus the
     * metadata values the flag selected.
     */
    public class R902Taginfo
    {
        /**标签长度*/
        int tagidlength;
        byte[] pcbyte;
        /**标签内容*/
        byte[] tagidbyte;
        /**标签CRC*/
        byte[] tagcrcbyte;
        /**标签读取次数*/
        int tagreadcount;
        /**频点*/
        int frequcency;

        R902TagMeta r902tm;

        public short CRC()
        {
            return (short)(((tagcrcbyte[0] & 0xff) << 8 )| tagcrcbyte[1]);
        }

        public short PC()
        {
            return (short)(((pcbyte[0] & 0xff) << 8 )| pcbyte[1]);
        }

        public int Frequency()
        {
            return frequcency;
        }

        public int AntennaId()
        {
            return r902tm.antennaid;
        }

        public int Rssi()
        {
            return r902tm.rssi;
        }

        public int EPCLength()
        {
            return tagidlength;
        }

        public byte[] EPC()
        {
            return tagidbyte;
        }

        public int TagReadCount()
        {
            return tagreadcount;
        }

        /**
         * pepclength counts the whole block, so a 16-byte block gives a 12-byte ID; a block
         * shorter than 4 bytes fails on a negative array size.
         */
        public R902Taginfo(byte[] epc, int pepclength)
        {
            r902tm = new R902TagMeta();
            tagidlength = pepclength - 4;
            pcbyte = new byte[2];
            System.arraycopy(epc,0, pcbyte,0, 2);
            tagidbyte = new byte[tagidlength];
            System.arraycopy( epc,2, tagidbyte ,0, tagidlength);
            tagcrcbyte = new byte[2];
            System.arraycopy(epc, tagidlength + 2, tagcrcbyte,0, 2);
        }

        /**
         * Metadata is read in the order read count, RSSI, antenna, frequency; a field whose flag
         * bit is clear takes no space and stays 0.
         */
        public R902Taginfo(byte[] epc, int pepclength, byte[] metadata, R902MetadataFlag metasign) throws OpFailedException {
            r902tm = new R902TagMeta();
            tagidlength = pepclength - 4;
            pcbyte = new byte[2];
            System.arraycopy(epc,0, pcbyte,0, 2);
            tagidbyte = new byte[tagidlength];
            System.arraycopy( epc,2, tagidbyte ,0, tagidlength);
            tagcrcbyte = new byte[2];
            System.arraycopy(epc, tagidlength + 2, tagcrcbyte,0, 2);
            int position = 0;
            if (metasign.TagReadDataCount())
            {
                r902tm.tagreadcountbyte = new byte[2];
                System.arraycopy( metadata,position, r902tm.tagreadcountbyte,0, 2);
                // The read count is two bytes, high byte first.
                tagreadcount = ReverseToShort( r902tm.tagreadcountbyte);
                position += 2;
            }
            if (metasign.Rssi())
            {
                // RSSI and antenna ID are kept as signed bytes and widened by the getters, so an
                // RSSI byte of 0xC8 reads as -56.
                r902tm.rssi = metadata[position];
                position ++;
            }
            if (metasign.AntennaID())
            {
                r902tm.antennaid = metadata[position];
                position += 1;
            }
            if (metasign.Frequency())
            {
                r902tm.frequencybyte = new byte[4];
                System.arraycopy(metadata, position,  r902tm.frequencybyte, 0, 4);
                // The frequency is four bytes low byte first, the opposite order to the read
                // count.
                frequcency = ReverseToInt(r902tm.frequencybyte);
                position += 4;
            }
        }
    }

    /**
     * Raw metadata holder; members a reply does not fill stay null or 0.
     */
    public class R902TagMeta
    {
        public byte[] frequencybyte;
        /**标签读取次数*/
        public byte[] tagreadcountbyte;
        /**信号强度*/
        public byte rssi;
        /**天线ID*/
        public byte antennaid;

        public R902TagMeta(byte[] fre, byte[] tag,byte rsi,byte ant){
            frequencybyte = fre;
            tagreadcountbyte = tag;
            rssi = rsi;
            antennaid = ant;
        }

        public R902TagMeta(){}
    }

    //Struct=========================================================================
    /**
     * Returen Data Class
     */
    public class R902DataCmdReturn
    {
        private byte[] cmdcrc;
        private int command;
        public StatusE Status()
        {
            return  StatusE.getEnumItem(status);
        }
        /**
         * Until GetData runs, status is -1, which matches no StatusE constant, so Status() returns
         * null.
         */
        private int status =-1;
        private int datalength;
        public int DataLength() { return datalength; }
        private int headercode;
        private byte sdata;
        public byte SData() { return sdata; }
        private byte [] data;
        public byte[]  Data() { return data;}
        private boolean onebyte;
        /**
         * Splits a complete reply frame as returned by Build_ToOp_Cmds: header, unsigned length,
         * opcode, status, data, then the CRC from the last two bytes. Length 1 also sets SData,
         * and length 0 leaves Data null and SData 0.
         */
        public void GetData(byte[] cmddata)
        {
            cmdcrc  = new byte[2];
            headercode = cmddata[0];
            datalength = cmddata[1] & 0xFF;
            command = cmddata[2];
            status = cmddata[3];
            if (datalength ==1)
            {
                sdata = cmddata[4];
                data = new byte[1];
                data[0] = sdata;
                onebyte = true;
            }
            else if(datalength >1)
            {
                data = new byte[datalength];
                System.arraycopy(cmddata,4,data,0,datalength);
                onebyte  =false;
            }
            else
            {
                sdata = 0;
                data = null;
            }
            cmdcrc[0] = cmddata[cmddata.length-2];
            cmdcrc[1] = cmddata[cmddata.length-1];
        }
    }

    /**
     * Parses the data of a tag memory read reply: 2-byte state, option, 2-byte antenna flag,
     * optional metadata, then the bytes read up to the end.
     */
    public class R902ReadMemOpRevData
    {
        //TagMeta Data
        R902TagMeta r902tm = new R902TagMeta();
        //单次响应结束标志 0xffff
        byte[] bufstate;

        boolean sendend;

        public boolean SendEnd()
        {
            return sendend;
        }

        //单次处理参数 Option
        int option;
        //antflag
        short antflag;

        //MetadataFlag
        R902MetadataFlag r902mf;
        byte[] metadata;

        //frequency info
        int frequency;

        //读取的数据
        byte[] readata;
        public byte[] ReadData()
        {
            return readata;
        }

        /**
         * Packs bytes into 16-bit words high byte first; an odd count pads the last low byte with
         * 0, e.g. {0x12, 0x34, 0x56} gives {0x1234, 0x5600}.
         */
        public short[] To_UReadData()
        {
            int l;
            if ((readata.length % 2) == 0)
                l = (readata.length / 2);
            else
                l = (readata.length / 2) + 1;
            short[] udata = new short[l];
            for (int i = 0; i < readata.length; i += 2)
            {
                udata[i / 2] = (short)( readata[i]& 0xFF);
                udata[i / 2] = (short)( udata[i / 2] << 8);
                if(i<(readata.length-1))
                    udata[i / 2] = (short)(udata[i / 2] | (readata[i + 1]&0XFF));
            }
            return udata;
        }

        public R902ReadMemOpRevData(byte[] data) throws ReaderException {
            try
            {

                // Prints the raw bytes in hex to standard output before parsing, and the read data
                // after.
                System.out.println("Revd:");
                String temp = "";
                for (int i=0;i < data.length;i++)
                    temp+=Functional.byte_HexString(data[i])+ " ";
                System.out.println(temp);

                int position = 0;
                //bufstate
                bufstate = new byte[2];
                System.arraycopy(data,0, bufstate,0, 2);
                // Only the first state byte is tested: 0xFF marks the final response.
                if ((bufstate[0]&0xFF) == 0xFF)
                    sendend = true;
                else
                    sendend = false;

                //option
                option = data[2];
                //antflag
                byte[] af = new byte[2];
                System.arraycopy (data,3, af, 0, 2);
                antflag = ReverseToShort(af);
                position += 5;

                // Bit 0x10 of option says that a metadata flag and its metadata follow the antenna
                // flag, at index 5.
                if ((option & 0x10) > 0)
                {
                    byte[] metabyte = new byte[2];
                    System.arraycopy(data,position, metabyte,0, 2);
                    position += 2;
                    //metadata
                    r902mf = new R902MetadataFlag(metabyte);
                    metadata = new byte[r902mf.MetaDataLenth()];
                    System.arraycopy(data,position, metadata,0, metadata.length);
                    // position indexes metadata while it is parsed, then goes back to the frame,
                    // where the metadata is skipped below.
                    int metastart = position;
                    position = 0;
                    if (r902mf.TagReadDataCount())
                    {
                        r902tm.tagreadcountbyte = new byte[2];
                        System.arraycopy(metadata,position, r902tm.tagreadcountbyte,0, 2);
                        frequency = ReverseToShort(r902tm.tagreadcountbyte);
                        position += 2;
                    }
                    if (r902mf.Rssi())
                    {
                        r902tm.rssi = metadata[position];
                        position ++;
                    }
                    if (r902mf.AntennaID())
                    {
                        r902tm.antennaid = metadata[position];
                        position += 1;
                    }
                    if (r902mf.Frequency())
                    {
                        r902tm.frequencybyte = new byte[4];
                        System.arraycopy(metadata,position,  r902tm.frequencybyte, 0, 4);
                        frequency = ReverseToInt(r902tm.frequencybyte);
                        position += 4;
                    }
                    //tagcrclength
                    position = metastart + 2;
                }
                // Reading resumes two bytes past the start of the metadata plus its length;
                // without bit 0x10 it starts at 5. With flag 0x0002 (one RSSI byte) metastart is 7
                // and the read data starts at 7 + 2 + 1 = 10.
                if (metadata!=null)
                    position += metadata.length;

                // All remaining bytes count as read data; a position past the end gives a negative
                // size, which the handler below reports.
                readata = new byte[data.length - position];
                System.arraycopy(data, position ,readata,0,readata.length);

                System.out.println("Revd:");
                temp = "";
                for (int i=0;i < readata.length;i++)
                    temp+=Functional.byte_HexString(readata[i])+ " ";
                System.out.println(temp);
            }
            catch (Exception ex)
            {
                // Any parse failure, such as an index out of range on a short reply, is printed
                // and rethrown as an UNDEFINE ReaderException carrying its message.
                System.out.println(ex.getMessage());
                throw new ReaderException(ReaderException.ERROR.UNDEFINE_EORROR,ex.getMessage());
            }
        }
    }

    /**
     * Reply data of a multi-tag inventory: option at 0, antenna flag at 1 and 2 high byte first,
     * tag count at 3.
     */
    public class R902InventoryRevData
    {

        byte option;
        short antflag;
        int tagcnt;

        public int TagCount(){return tagcnt;}

        public R902InventoryRevData(byte[] data)
        {
            option = data[0];
            byte[] af = new byte[2];
            System.arraycopy(data,1,af,0,2);
            antflag =(short)(((af[0] & 0xFF) << 8)| (af[1] & 0xFF));
            tagcnt =data[3];
        }
    }

    /**
     * Parses one batch of fetched tags: 2-byte metadata flag, a last-batch byte, a tag count, then
     * per tag its metadata, a 2-byte block length and the block.
     */
    public class R902TagsInvenInfo
    {
        R902Taginfo[] stag;
        R902MetadataFlag r902mf;
        //标识是否已发送完毕
        boolean sendlast;

        public int Count() { return stag.length; }
        public boolean SendLast() { return sendlast; }

        public R902TagsInvenInfo( byte[] data) throws ReaderException {
            try
            {
                byte[] metabyte = new byte[2];
                System.arraycopy(data,0, metabyte,0, 2);
                r902mf = new R902MetadataFlag(metabyte);

                // Any non-zero byte marks the last batch.
                if (data[2] == 0x00)
                    sendlast = false;
                else
                    sendlast = true;

                stag = new R902Taginfo[data[3]];
                if (stag.length>0)
                {
                    int position = 4;
                    // Each tag takes MetaDataLenth + 2 + block length bytes. With flag 0x0002 and
                    // one 16-byte block the data is 4 + 1 + 2 + 16 = 23 bytes.
                    for (int i = 0; i < stag.length; i++)
                    {
                        byte[] metadata = new byte[r902mf.MetaDataLenth()];
                        System.arraycopy(data,position,metadata,0,metadata.length);
                        position += metadata.length;
                        byte[] epclength = new byte[2];
                        System.arraycopy(data,position,epclength,0,2);
                        position += 2;
                        byte[] epc = new byte[ReverseToShort(epclength)];
                        System.arraycopy(data,position,epc,0,epc.length);

                        stag[i] = new R902Taginfo(epc, epc.length, metadata, r902mf);

                        position += epc.length;
                    }
                }
            }
            catch (Exception ex)
            {
                // A malformed batch, such as a length running past the data, is rethrown as an
                // UNDEFINE ReaderException.
                throw new ReaderException(ReaderException.ERROR.UNDEFINE_EORROR,ex.getMessage());
            }
        }

        /**
         * Returns null rather than an empty array when the batch held no tags; the timestamp is
         * taken at conversion, and the last argument is always 0.
         */
        public TagReadData[] ToTagReadData()
        {
            if (stag.length >0)
            {
                TagReadData[] trds = new TagReadData[stag.length];
                for(int i=0; i < stag.length; i++)
                {
                    trds[i] = new TagReadData(stag[i].EPC(),
                            stag[i].tagcrcbyte,
                            stag[i].pcbyte,
                            stag[i].AntennaId(),
                            stag[i].TagReadCount(),
                            stag[i].Rssi(),
                            stag[i].Frequency(),
                            new Date(),
                            0);
                }
                return trds;
            }
            else
            {
                return null;
            }
        }
    }

    /**
     * Reply data of a single-tag inventory: option, 2-byte antenna flag, optional metadata flag
     * and metadata, then the tag block up to the end.
     */
    public class R902SingleTagInvenInfo
    {

        byte option;

        short antflag;

        R902MetadataFlag r902mf;

        R902Taginfo stag;

        public R902SingleTagInvenInfo(byte[] data) throws OpFailedException {
            byte[] metadata = null;
            int position = 0;
            option = data[position];
            position+=1;
            byte[] antf = new byte[2];
            System.arraycopy(data,position,antf,0,2);

            antflag = ReverseToShort(antf);
            position+=2;
            // otherlength counts the bytes that are not the tag block: 3 for option and antenna
            // flag, plus 2 and the metadata size when bit 0x10 is set. With flag 0x0006 and 23
            // bytes of data, 23 - 7 = 16 bytes form the block, giving a 12-byte ID.
            int otherlength=3;
            if ((option&0x10) > 0)
            {
                byte[] metabyte = new byte[2];
                System.arraycopy(data,position, metabyte,0, 2);
                position+=2;
                r902mf = new R902MetadataFlag(metabyte);
                metadata = new byte[r902mf.MetaDataLenth()];
                System.arraycopy(data,position, metadata,0, metadata.length);
                otherlength+=metadata.length+2;
                position+=metadata.length;
            }
            byte[] epc = new byte[data.length - otherlength];
            System.arraycopy(data,position, epc,0, epc.length);


            // Without metadata the plain constructor is used, so antenna, RSSI, read count and
            // frequency read as 0.
            stag = r902mf == null ? new R902Taginfo(epc, epc.length) : new R902Taginfo(epc, epc.length, metadata, r902mf);
        }


        public TagReadData ToTagReadData()
        {
            if (stag !=null){
                return new TagReadData(stag.EPC(),
                        stag.tagcrcbyte,
                        stag.pcbyte,
                        stag.AntennaId(),
                        stag.TagReadCount(),
                        stag.Rssi(),
                        stag.Frequency(),
                        new Date(),
                        0);
            }
            else
            {
                return null;
            }
        }
    }

    public class R902WriteOpRevData
    {
        R902TagMeta r902tm;

        //单次处理参数 Option
        byte option;
        //antflag
        short antflag;

        //MetadataFlag
        R902MetadataFlag r902mf;
        byte[] metadata;
        int frequcency;
        public R902WriteOpRevData(byte[] data) throws OpFailedException {

            // Option is byte 0 and the antenna flag bytes 1 and 2, high byte first.
            option = data[0];
            byte[] af = new byte[2];
            System.arraycopy(data,1, af,0, 2);
            antflag = (short)(((af[0] & 0xFF) << 8)| (af[1] & 0xFF));

            if ((option & 0x10) == 1)
            {
                byte[] metabyte = new byte[2];
                System.arraycopy(data,3, metabyte,0, 2);
                r902mf = new R902MetadataFlag(metabyte);
                metadata = new byte[r902mf.MetaDataLenth()];
                int position = 0;
                //metadata
                if (r902mf.Frequency())
                {
                    System.arraycopy(metadata,position, r902tm.frequencybyte,0, 4);
                    frequcency = ((((r902tm.frequencybyte[0] & 0xFF) << 24)
                           | ((r902tm.frequencybyte[1] & 0xFF) << 16)
                           | ((r902tm.frequencybyte[2] & 0xFF) << 8)
                           | (r902tm.frequencybyte[3])));
                    position += 4;
                }
                if (r902mf.Rssi())
                {
                    r902tm.rssi = metadata[position];
                    position += 1;
                }
                if (r902mf.AntennaID())
                {
                    r902tm.antennaid = metadata[position];
                    position += 1;
                }
                if (r902mf.TagReadDataCount())
                {
                    System.arraycopy(metadata,position, r902tm.frequencybyte,0, 4);
                    frequcency = ((((r902tm.frequencybyte[0] & 0xFF) << 24)
                           | ((r902tm.frequencybyte[1] & 0xFF) << 16)
                           | ((r902tm.frequencybyte[2] & 0xFF) << 8)
                           | (r902tm.frequencybyte[3])));
                }
            }
        }
    }

    public class R902PassWord
    {
        int upwd;
        byte[] password;
        public byte[] PassWord(){return  password;}

        public R902PassWord(int pwd)
        {
            upwd = pwd;
            password = new byte[4];
            // The password is stored high byte first: 0x12345678 gives {0x12, 0x34, 0x56, 0x78}.
            password[0] = (byte)((pwd & 0xFF000000)>>24);
            password[1] = (byte)((pwd & 0x00FF0000)>>16);
            password[2] = (byte)((pwd & 0x0000FF00)>>8);
            password[3] = (byte)((pwd & 0x000000FF));
        }
    };

    /**
     * GPIO pins 1 to 16 sit at bits 0 to 15: a set command carries a mask of pins to change and
     * their levels, and a read reply carries the input levels.
     */
    public class R902GPIO
    {
        /**GPIO Data set*/
        short gpos;

        /** GPIO setting */
        short psetflg;

        /**GPIO input*/
        short gpis;

        public short GPIs()
        {
            return gpis;
        }

        /**
         * Pin i is tested at bit i - 1, e.g. 3 uses mask 0x4; for i = 0 the shift loop does not
         * run, so bit 0 is tested as for i = 1.
         */
        public boolean Getthis(int i) throws ReaderException {
            if (i < 0 || i > 15)
                throw new ReaderException(ReaderException.ERROR.PARAMS_EORROR,"gpio:0-15");
            int mask = 1;
            for (int j = 1; j < i; j++)
            {
                mask = mask << 1;
            }
            return  (gpis&mask)!= 0;
        }

        /**SetIO*/
        public R902GPIO(int position, boolean value)
        {
            // psetflg marks the one pin to change, e.g. position 3 gives 0x0004, and gpos holds
            // that same bit when value is true, else 0.
            psetflg = 1;
            for (int i = 1; i < position; i++)
                psetflg =(short)( psetflg << 1);
            if (value )
                gpos = psetflg;
            else
                gpos = 0;
        }

        public R902GPIO(GPioPin[] gpostate)
        {
            // Sets the level bit of each high pin at ID - 1; psetflg stays 0 with this
            // constructor.
            int values = 0;
            int v;
            for (int i = 0; i < gpostate.length; i++)
            {
                if (gpostate[i].High())
                {
                    v = 0x01;
                    v = v << (gpostate[i].ID() - 1);
                    values = values | v;
                }
            }
            gpos = (short)values;
        }

        public  R902GPIO(int values)
        {
            gpos = (short)values;
            // psetflg is still 0 here, so the change mask sent with this constructor is 0.
            psetflg &= 0xFFFF;
        }

        public R902GPIO(byte[] data) throws OpFailedException {
            // Two bytes of input levels, high byte first.
            gpis = ReverseToShort(data);
        }

        /**
         * Four bytes: change mask, then levels, each high byte first; pin 3 set high gives 00 04
         * 00 04.
         */
        public byte [] To_CmdData(){
            byte[] cmdbytes = new byte[]{
                    (byte)((psetflg&0xFF00)>>8),
                    (byte)(psetflg&0xFF),
                    (byte)((gpos&0xFF00)>>8),
                    (byte)(gpos&0xFF) };
            return cmdbytes;
        }

        public Byte[] To_CmdData_Byte(){
            byte[] tempb = To_CmdData();
            Byte[] backb =new Byte[tempb.length];
            for (int i=0;i < tempb.length;i++)
            {
                backb[i] = tempb[i];
            }
            return  backb;
        }

        public GPioPin[] To_ModuleTech_Type()
        {
            // Pin IDs run 1 to 16, and pin j + 1 is high when bit j of gpis is set.
            GPioPin[] Mtgpi = new GPioPin[16];
            int mask = 1;
            for (int j = 0; j < 16; j++)
            {
                mask = 1 << j;
                Mtgpi[j] = new GPioPin(j + 1, (gpis & mask) != 0);
            }
            return Mtgpi;
        }
    }

    public class R902FetTags
    {
        int option;
        R902MetadataFlag r902metaflag;

        public R902FetTags(int metaflag)
        {
            r902metaflag = new R902MetadataFlag(metaflag);
        }

        /**
         * The payload is the metadata flag high byte first and one zero byte, e.g. flag 0x000F
         * gives 00 0F 00.
         */
        public byte[] To_CmdData()
        {
            List<Byte> al = new ArrayList<Byte>();
            List<Byte> temp = Arrays.asList(r902metaflag.To_CmdData_Byte());
            al.addAll(temp);
            al.add((byte)0x00);
            return CollectionTobyteArray(al);
        }

        public Byte[] To_CmdData_Byte(){
            byte[] tempb = To_CmdData();
            Byte[] backb =new Byte[tempb.length];
            for (int i=0;i < tempb.length;i++)
            {
                backb[i] = tempb[i];
            }
            return  backb;
        }
    }

    /**
     * Payload builder for inventory commands; every constructor puts the filter bank in option,
     * and the five-argument one also ORs in the inventory way.
     */
    public class R902InventorySendData
    {
        int timeout;
        R902Filter r902filter;
        R902MetadataFlag r902metaflag;
        int option;
        short antflag;

        public R902InventorySendData(int ptimeout, R902Filter rfilter, R902MetadataFlag rmf)
        {
            timeout = ptimeout;
            if(rfilter == null)
                option = FilterBankE.NoFilterBank.value;
            else
                option = rfilter.FBank().value;
            r902filter = rfilter;
            r902metaflag = rmf;
        }

        public R902InventorySendData(int ptimeout, R902Filter rfilter, R902MetadataFlag rmf, int pantflag, InventoryWay singleop)
        {
            timeout = ptimeout;
            // E.g. Single (0x10) with an EPC filter (4) gives option 0x14, while Mulit with no
            // filter gives 0.
            option = singleop.value;
            if(rfilter == null)
                option |= FilterBankE.NoFilterBank.value;
            else
                option |= rfilter.FBank().value;
            r902filter = rfilter;
            antflag = (short)pantflag;
            r902metaflag = rmf;
        }

        public R902InventorySendData(int ptimeout, R902Filter rfilter)
        {
            timeout = ptimeout;
            r902filter = rfilter;
            if(rfilter == null)
                option = FilterBankE.NoFilterBank.value;
            else
                option = rfilter.FBank().value;
            r902metaflag = null;
        }

        public R902InventorySendData(int ptimeout)
        {
            timeout = ptimeout;
            r902filter = null;
            r902metaflag = null;
            option = FilterBankE.NoFilterBank.value;
        }

        /**
         * Layout: timeout high byte first, option, two zero bytes, then the metadata flag and the
         * filter when present; 500 ms with neither gives 01 F4 00 00 00.
         */
        public byte[] To_CmdData() throws OpFailedException {
            List<Byte> arrbytedata = new ArrayList<Byte>();
            Byte[] timebytes = new Byte[2];
            timebytes[0]=(byte)((timeout & 0xFF00)>>8);
            timebytes[1]=(byte)(timeout & 0xFF);
            List<Byte> temp = Arrays.asList(timebytes);
            arrbytedata.addAll(temp);

            arrbytedata.add((byte)option);

            arrbytedata.add((byte)0x00);
            arrbytedata.add((byte)0x00);
            if(r902metaflag != null)
            {
                temp = Arrays.asList(Get_ByteArrary(r902metaflag.To_CmdData()));
                arrbytedata.addAll(temp);
            }
            if(r902filter != null)
            {
                temp = Arrays.asList(Get_ByteArrary(r902filter.To_CmdData()));
                arrbytedata.addAll(temp);
            }
            return CollectionTobyteArray(arrbytedata);
        }

        public Byte[] To_CmdData_Byte() throws OpFailedException {
            byte[] tempb = To_CmdData();
            Byte[] backb =new Byte[tempb.length];
            for (int i=0;i < tempb.length;i++)
            {
                backb[i] = tempb[i];
            }
            return  backb;
        }
    }

    /**
     * Power is kept in units of 100 through integer division: 2650 stores 26, and Power() returns
     * 2600.
     */
    public class R902Power
    {
        int power;
        public int Power()
        {
            return power*100;
        }

        public R902Power(int pow)
        {
            power = pow / 100;
        }

        /**
         * The byte from the module is taken as is, so Power() returns it times 100.
         */
        public R902Power(byte cmd)
        {
            power = cmd;
        }

        /**
         * Sends the stored unit count as one byte.
         */
        public byte[] To_CmdData()
        {
            byte[] powercmdata = new byte[]{ (byte)power };
            return powercmdata;
        }
        public Byte[] To_CmdData_Byte(){
            byte[] tempb = To_CmdData();
            Byte[] backb =new Byte[tempb.length];
            for (int i=0;i < tempb.length;i++)
            {
                backb[i] = tempb[i];
            }
            return  backb;
        }
    }

    public class R902AntsUse
    {
        int[] ants;

        /**
         * Returns a copy, so callers cannot change the stored array.
         */
        public int[] Ants()
        {
            return ants.clone();
        }

        public R902AntsUse(int[] useants)
        {
            ants = useants;
        }

        public R902AntsUse(byte[] antbyte)
        {
            // Bits 0 to 7 of the second byte are ports 1 to 8 and bits 0 to 7 of the first byte
            // are ports 9 to 16: {0x01, 0x05} gives [1, 3, 9].
            List<Integer> lants = new ArrayList<Integer>();
            //second byte holds ports 1-8
            byte temp = antbyte[1];
            for (int i = 0; i < 8; i++)
            {
                if ((temp & 1) == 1)
                    lants.add(i + 1);
                // The shift on a byte copies the sign bit down, but in eight rounds only the eight
                // original bits reach bit 0.
                temp >>= 1;
            }
            //first byte holds ports 9-16
            temp = antbyte[0];
            for (int i = 0; i < 8; i++)
            {
                if ((temp & 1) == 1)
                    lants.add(i + 9);
                temp >>= 1;
            }
            ants = CollectionTointArray(lants);
        }

        /**
         * Inverse of the byte constructor; a port above 16 ends the loop and returns the bits set
         * so far, so later ports in the array are not encoded.
         */
        public byte[] To_CmdData()
        {
            byte[] cmds = new byte[2];
            for (int i = 0; i < ants.length; i++)
            {
                if (ants[i] <= 8)
                    cmds[1] = (byte)(cmds[1] | (1 << (ants[i] - 1)));
                else if (ants[i] <= 16)
                    cmds[0] |= 1 << (ants[i] - 9);
                else
                    return cmds;
            }
            return cmds;
        }
    }

    public class R902Frequency
    {
        int[] frequency;

        public R902Frequency(int[] fre)
        {
            frequency = fre;
        }

        /**
         * Sorts the argument's array in place into ascending order, not this object's. Every pair
         * is compared: [3, 1, 2] becomes [1, 3, 2] on the second outer pass and [1, 2, 3] on the
         * third.
         */
        public void Sort(R902Frequency r902f)
        {
            //Bubbling technique
            int[] array = r902f.frequency;
            for (int xIndex = 0; xIndex < array.length; xIndex++)
            {
                for (int yIndex = 0; yIndex < array.length; yIndex++)
                {
                    if (array[xIndex] < array[yIndex])
                    {
                        int tmpIntValue = array[xIndex];
                        array[xIndex] = array[yIndex];
                        array[yIndex] = tmpIntValue;
                    }
                }
            }
            r902f.frequency = array;
        }

        /**
         * Payload: channel count in one byte, then each channel as four bytes high byte first, so
         * two channels give 9 bytes.
         */
        public byte[] To_CmdData()
        {
            byte[] frecmdata = new byte[frequency.length*4+1];
            frecmdata[0] =(byte)frequency.length;
            for (int i=0; i < frequency.length;i++)
            {
                frecmdata[i*4+1] = (byte)((frequency[i] & 0xFF000000)>>24);
                frecmdata[i*4+2] = (byte)((frequency[i] & 0x00FF0000)>>16);
                frecmdata[i*4+3] = (byte)((frequency[i] & 0x0000FF00)>>8);
                frecmdata[i*4+4] = (byte)((frequency[i] & 0x000000FF));
            }

            return frecmdata;
        }

        public Byte[] To_CmdData_Byte(){
            byte[] tempb = To_CmdData();
            Byte[] backb =new Byte[tempb.length];
            for (int i=0;i < tempb.length;i++)
            {
                backb[i] = tempb[i];
            }
            return  backb;
        }
    }

    /**
     * A region code with its channel list: the four named regions return the built-in tables
     * below, and any other region returns the list read from the module, or null if none was read.
     */
    public class R902Region
    {
        R902_RegionE lastregion;

        R902_RegionE region;

        private int[] Korea_Frequencys = new int[]{ 910700
                , 910850
                , 911000
                , 911150
                , 911300
                , 911450
                , 911600
                , 911750
                , 911900
                , 912050
                , 912200
                , 912350
                , 912500
                , 912650
                , 912800
                , 912950
                , 913100
                , 913250 };

        private int[] EU_Frequencys = new int[]{
                865700
                , 866300
                , 866900
                , 867500};

        private int[] NA_Frequencys = new int[]{ 902750
                , 903250
                , 903750
                , 904250
                , 904750
                , 905250
                , 905750
                , 906250
                , 906750
                , 907250
                , 907750
                , 908250
                , 908750
                , 909250
                , 909750
                , 910250
                , 910750
                , 911250
                , 911750
                , 912250
                , 912750
                , 913250
                , 913750
                , 914250
                , 914750
                , 915250
                , 915750
                , 916250
                , 916750
                , 917250
                , 917750
                , 918250
                , 918750
                , 919250
                , 919750
                , 920250
                , 920750
                , 921250
                , 921750
                , 922250
                , 922750
                , 923250
                , 923750
                , 924250
                , 924750
                , 925250
                , 925750
                , 926250
                , 926750
                , 927250};

        private int[] China_Frequencys = new int[]{ 920625
                , 920875
                , 921125
                , 921375
                , 921625
                , 921875
                , 922125
                , 922375
                , 922625
                , 922875
                , 923125
                , 923375
                , 923625
                , 923875
                , 924125
                , 924375};

        int[] frequencys;

        public R902_RegionE Region(){return  region;}

        /**
         * The built-in arrays are returned themselves, not copies. When region is null, as after
         * an unknown region byte, the switch throws a NullPointerException.
         */
        public int[] Frequencys()
        {
            switch (region)
            {
                case Korea:
                    return Korea_Frequencys;
                case China:
                    return China_Frequencys;
                case Europe3:
                    return EU_Frequencys;
                case NA:
                    return NA_Frequencys;
                default:
                    return frequencys;
            }
        }

        /**
         * The byte is widened with its sign, and only 0 to 4 have constants, so any other byte
         * gives a null region.
         */
        public R902Region(byte rg){region = R902_RegionE.getEnumItem(rg);}
        public R902Region(Region.RegionE rg) throws OpFailedException {
            switch (rg)
            {
                case China:
                    region = R902_RegionE.China;
                    break;
                case Europe3:
                    region = R902_RegionE.Europe3;
                    break;
                case Korea:
                    region = R902_RegionE.Korea;
                    break;
                case NA:
                    region = R902_RegionE.NA;
                    break;
                default:
                    throw new OpFailedException(ReaderException.ERROR.PARAMS_EORROR, "R902Region Unsupported");
            }
        }
        /**
         * Reply layout: region code, channel count, then two bytes per channel, high byte first,
         * multiplied by 50: 0x48 0x2D is 18477, giving 923850.
         */
        public R902Region(byte[] data) throws OpFailedException {
            region = R902_RegionE.getEnumItem(data[0]);
            if (data[1] > 0)
            {
                frequencys = new int[data[1]];
                for (int i = 0; i < frequencys.length; i++)
                {
                    byte[] fre = new byte[2];
                    System.arraycopy(data,i * 2 + 2, fre,0, 2);
                    frequencys[i] = ReverseToShort(fre)*50;
                }
            }
        }
        /**
         * Custom and any region without a case map to Region.RegionE.Unknown.
         */
        public  Region.RegionE To_ModuleTech_Type()
        {
            Region.RegionE mtrg;
            switch (this.region)
            {
                case China:
                    mtrg = Region.RegionE.China;
                    break;
                case Europe3:
                    mtrg = Region.RegionE.Europe3;
                    break;
                case NA:
                    mtrg = Region.RegionE.NA;
                    break;
                case Korea:
                    mtrg = Region.RegionE.Korea;
                    break;
                default:
                    mtrg = Region.RegionE.Unknown;
                    break;
            }
            return mtrg;
        }

        public byte[] To_CmdData()
        {
            byte[] regioncmdata = { (byte)region.value };
            return regioncmdata;
        }

        public Byte[] To_CmdData_Byte(){
            byte[] tempb = To_CmdData();
            Byte[] backb =new Byte[tempb.length];
            for (int i=0;i < tempb.length;i++)
            {
                backb[i] = tempb[i];
            }
            return  backb;
        }
    }

    //R902 Module Data

    public class R902CheckFlashSendData
    {
        int paddress;
        int plength;
        byte[] crc;

        int data1;
        int data2;
        int data3;
        int data4;

        /**
         * More than 32 four-byte words, judged by data.length / 4, is rejected, so 128 bytes pass
         * and 132 fail. The check bytes are one sum per byte lane (indexes 0, 4, 8... in the
         * first, 1, 5, 9... in the second, and so on) kept mod 256: {01 02 03 04 FF 00 00 00}
         * gives 00 02 03 04, since 1 + (-1) is 0 in the first lane.
         */
        public R902CheckFlashSendData(int address, byte[] data) throws ReaderException {
            if ((data.length / 4) < 0 || (data.length/4) > 32)
                throw new ReaderException(ReaderException.ERROR.PARAMS_EORROR, "Flash address");
            plength = (data.length / 4);
            paddress = address;

            for (int i = 0; i < data.length; i++)
            {
                if (i % 4 == 0)
                {
                    data1 += data[i];
                }

                else if (i % 4 == 1)
                    data2 += data[i];
                else if (i % 4 == 2)
                    data3 += data[i];
                else if (i % 4 == 3)
                    data4 += data[i];
            }
            crc = new byte[4];
            crc[0] = (byte)(data1 & 0x000000FF);
            crc[1] = (byte)(data2 & 0x000000FF);
            crc[2] = (byte)(data3 & 0x000000FF);
            crc[3] = (byte)(data4 & 0x000000FF);
        }
        /**
         * Payload: address low byte first, word count as four bytes low byte first, then the four
         * lane sums; address 0x0010A000 is sent as 00 A0 10 00.
         */
        public byte[] To_CmdData()
        {
            List<Byte> arrbytedata = new ArrayList<Byte>();

            byte[] adds = IntToByteArray(paddress);
            List<Byte> temp = Arrays.asList(Get_ByteArrary(adds));
            Collections.reverse(temp);
            arrbytedata.addAll(temp);

            byte[] len = IntToByteArray(plength);
            temp = Arrays.asList(Get_ByteArrary(len));
            Collections.reverse(temp);
            arrbytedata.addAll(temp);

            temp = Arrays.asList(Get_ByteArrary(crc));
            arrbytedata.addAll(temp);

            return CollectionTobyteArray(arrbytedata);
        }
        public Byte[] To_CmdData_Byte(){
            byte[] tempb = To_CmdData();
            Byte[] backb =new Byte[tempb.length];
            for (int i=0;i < tempb.length;i++)
            {
                backb[i] = tempb[i];
            }
            return  backb;
        }
    }

    public class R902ReadFlashSendData
    {
        int paddress;
        byte plength;

        public R902ReadFlashSendData(int address, int length)
        {
            paddress = address;
            plength = (byte)length;
        }

        /**
         * The address stays high byte first here, unlike the check and write payloads, followed by
         * one length byte; lengths above 255 keep their low 8 bits.
         */
        public byte[] To_CmdData()
        {
            List<Byte> arrbytedata = new ArrayList<Byte>();
            byte[] adds = IntToByteArray(paddress);
            List<Byte> temp = Arrays.asList(Get_ByteArrary(adds));
            arrbytedata.addAll(temp);
            arrbytedata.add(plength);
            return CollectionTobyteArray(arrbytedata);
        }

        public Byte[] To_CmdData_Byte(){
            byte[] tempb = To_CmdData();
            Byte[] backb =new Byte[tempb.length];
            for (int i=0;i < tempb.length;i++)
            {
                backb[i] = tempb[i];
            }
            return  backb;
        }
    }


    public class R902WriteFlashSendData
    {
        int writeaddress;
        int writelength;
        byte writeflag;
        byte[] data;

        /**
         * Addresses below 0x10A000 are rejected before any frame is built. writelength counts
         * four-byte words, so 16 bytes give 4.
         */
        public R902WriteFlashSendData(int wflag, int address, byte[] flashdata) throws ReaderException {
            if (address < 0x10A000)
                throw new ReaderException(ReaderException.ERROR.PARAMS_EORROR, "WriteFlash address");
            writeaddress = address;
            writeflag = (byte)wflag;
            writelength = flashdata.length / 4;
            data = flashdata;
        }

        /**
         * Payload: flag byte, address low byte first, word count byte, then the data; 16 data
         * bytes make 1 + 4 + 1 + 16 = 22 bytes.
         */
        public byte[] To_CmdData()
        {
            List<Byte> arrbytedata = new ArrayList<Byte>();
            arrbytedata.add(writeflag);

            byte[] adds = IntToByteArray(writeaddress);
            List<Byte> temp = Arrays.asList(Get_ByteArrary(adds));
            Collections.reverse(temp);
            arrbytedata.addAll(temp);

            arrbytedata.add((byte)writelength);

            temp = Arrays.asList(Get_ByteArrary(data));
            arrbytedata.addAll(temp);

            return CollectionTobyteArray(arrbytedata);
        }

        public Byte[] To_CmdData_Byte(){
            byte[] tempb = To_CmdData();
            Byte[] backb =new Byte[tempb.length];
            for (int i=0;i < tempb.length;i++)
            {
                backb[i] = tempb[i];
            }
            return  backb;
        }
    }
}
