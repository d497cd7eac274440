package com.zenmelio;
import com.communication.inf.CommunicationException;
import com.norrilin.Functional;
import com.norrilin.HardWareDetector;
import com.norrilin.OpFailedException;
import com.norrilin.R2000_calibration;
import com.tool.log.LogD;
import java.util.ArrayList;
import java.util.List;

public class SLBthReader {
	private byte HeaderCode = (byte) 0xFF;

	public void Set_Frenqency_time(int val, boolean isdef) throws CommunicationException, ReaderException,
    OpFailedException {

List<Byte> lb = new ArrayList<Byte>();
lb.add((byte) SubCmdCodeE.FRENQENCY.value());

lb.add((byte) 1);

// When isdef is true, the single byte 90 replaces the whole value part.
if (isdef) {
lb.add((byte) 90);
} else {
lb.add((byte) 5);
lb.add((byte) 0x95);
lb.add((byte) 0x01);

byte[] vali = Functional.Int_To_bytes(val);
for (int k = 0; k < vali.length; k++) {
lb.add(vali[k]);
}
}

Byte[] subdata = Build_ToSubOp_Cmds((short) 0xAA00, lb.toArray(new Byte[lb.size()]));

byte[] sendata = Build_ToOp_Cmds((byte) 0XAA, subdata);
SLBDataCmdReturn rdcr = OptoBth(sendata);

// Any nonzero status is raised with the raw status code, and nothing partial is returned.
if (rdcr.Status() != 0) {
throw new OpFailedException(com.norrilin.ReaderException.ERROR.OPFAILED_EORROR, rdcr.status);
}

}
public int Get_Frenqency_time() throws CommunicationException, ReaderException,
        OpFailedException {
    List<Byte> lb = new ArrayList<Byte>();
    lb.add((byte) SubCmdCodeE.FRENQENCY.value());

    lb.add((byte) 0x00);// get
    lb.add((byte) 0x01);

    Byte[] subdata = Build_ToSubOp_Cmds((short) 0xAA00, lb.toArray(new Byte[lb.size()]));

    byte[] sendata = Build_ToOp_Cmds((byte) 0XAA, subdata);
    SLBDataCmdReturn rdcr = OptoBth(sendata);

    if (rdcr.Status() != 0) {
        throw new OpFailedException(com.norrilin.ReaderException.ERROR.OPFAILED_EORROR, rdcr.status);
    }

    int vl = (int) GetValue(rdcr.Data());
    // 90 is the byte Set_Frenqency_time sends when isdef is true, and it is reported here as -1.
    if (vl == 90)
        return -1;
    return vl;
}
public void Set_ReaderConfig(Param_ReaderConf rcf, int val, boolean isdef) throws CommunicationException,
ReaderException, OpFailedException {

List<Byte> lb = new ArrayList<Byte>();
lb.add((byte) SubCmdCodeE.READERCONFIG.value());
lb.add((byte) 1); // 写

if (isdef) {
lb.add((byte) 90);
} else {
lb.add((byte) 1); // OPtionbyte
lb.add((byte) rcf.value()); // 配置项
// val is cut to one byte, so values above 255 wrap.
lb.add((byte) val); // 数据
}
Byte[] subdata = Build_ToSubOp_Cmds((short) 0xAA00, lb.toArray(new Byte[lb.size()]));

byte[] sendata = Build_ToOp_Cmds((byte) 0XAA, subdata);
SLBDataCmdReturn rdcr = OptoBth(sendata);

if (rdcr.Status() != 0) {
throw new OpFailedException(com.norrilin.ReaderException.ERROR.OPFAILED_EORROR, rdcr.status);
}

}

public int Get_ReaderConfig(Param_ReaderConf rcf) throws CommunicationException, ReaderException,
OpFailedException {
List<Byte> lb = new ArrayList<Byte>();
lb.add((byte) SubCmdCodeE.READERCONFIG.value());

lb.add((byte) 0x00);// get
lb.add((byte) 1); // OPtionbyte
lb.add((byte) rcf.value()); // 参数

Byte[] subdata = Build_ToSubOp_Cmds((short) 0xAA00, lb.toArray(new Byte[lb.size()]));

byte[] sendata = Build_ToOp_Cmds((byte) 0XAA, subdata);
SLBDataCmdReturn rdcr = OptoBth(sendata);

if (rdcr.Status() != 0) {
throw new OpFailedException(com.norrilin.ReaderException.ERROR.OPFAILED_EORROR, rdcr.status);
}

int vl = (int) GetValue(rdcr.Data());

if (vl == 90)
return 90;
return vl;

}
public void Set_ProtocolConfig(Param_Protocol rcf, int val, boolean isdef) throws CommunicationException,
ReaderException, OpFailedException {
List<Byte> lb = new ArrayList<Byte>();
lb.add((byte) SubCmdCodeE.PROTOCOL.value());
lb.add((byte) 1);

if (isdef) {
lb.add((byte) 90);
} else {
lb.add((byte) 5); // 公用参数
lb.add((byte) rcf.value());

switch (rcf) {
case Gen2_Q:
// -1 sends a 0 flag with no value, and any other val sends flag 1 followed by the value.
if (val == -1) {
lb.add((byte) 0);
} else {
lb.add((byte) 1);
lb.add((byte) val);
}
break;
case Gen2_Session:
case Gen2_M:
lb.add((byte) val);
break;
case Gen2_Target:
// 0 and 1 go out as flag 1 plus the value; 2 becomes flag 0 then 0, and anything else becomes flag
// 0 then 1.
if (val == 0 || val == 1) {
lb.add((byte) 1);
lb.add((byte) val);
} else {
lb.add((byte) 0);
if (val == 2) {
lb.add((byte) 0);
} else {
lb.add((byte) 1);
}
}
break;
}
}

Byte[] subdata = Build_ToSubOp_Cmds((short) 0xAA00, lb.toArray(new Byte[lb.size()]));

byte[] sendata = Build_ToOp_Cmds((byte) 0XAA, subdata);
SLBDataCmdReturn rdcr = OptoBth(sendata);

if (rdcr.Status() != 0) {
throw new OpFailedException(com.norrilin.ReaderException.ERROR.OPFAILED_EORROR, rdcr.status);
}
}
public Object Get_ProtocolConfig(Param_Protocol rcf) throws CommunicationException, ReaderException,
OpFailedException {
List<Byte> lb = new ArrayList<Byte>();
lb.add((byte) SubCmdCodeE.PROTOCOL.value());

lb.add((byte) 0x00);// get //公用参数
lb.add((byte) 0x05);
lb.add((byte) rcf.value());

Byte[] subdata = Build_ToSubOp_Cmds((short) 0xAA00, lb.toArray(new Byte[lb.size()]));

byte[] sendata = Build_ToOp_Cmds((byte) 0XAA, subdata);
SLBDataCmdReturn rdcr = OptoBth(sendata);

if (rdcr.Status() != 0) {
throw new OpFailedException(com.norrilin.ReaderException.ERROR.OPFAILED_EORROR, rdcr.status);
}

int vl = (int) GetValue(rdcr.Data()); // 默认是90

if (vl == 90)
return 90;
return vl;
}
public void Set_default() throws CommunicationException, ReaderException,
OpFailedException {
List<Byte> lb = new ArrayList<Byte>();
lb.add((byte) SubCmdCodeE.RESET.value());
lb.add((byte) 0x01);
Byte[] subdata = Build_ToSubOp_Cmds((short) 0xAA00, lb.toArray(new Byte[lb.size()]));

byte[] sendata = Build_ToOp_Cmds((byte) 0XAA, subdata);
SLBDataCmdReturn rdcr = OptoBth(sendata);

if (rdcr.Status() != 0) {
throw new OpFailedException(com.norrilin.ReaderException.ERROR.OPFAILED_EORROR, rdcr.status);
}

}




 /**
  * This sends exactly the same bytes as Set_default.
  */
 public void ReadyToUpdate() throws CommunicationException, ReaderException,
 OpFailedException {
List<Byte> lb = new ArrayList<Byte>();
lb.add((byte) SubCmdCodeE.RESET.value());
lb.add((byte) 0x01);
Byte[] subdata = Build_ToSubOp_Cmds((short) 0xAA00, lb.toArray(new Byte[lb.size()]));

byte[] sendata = Build_ToOp_Cmds((byte) 0XAA, subdata);
SLBDataCmdReturn rdcr = OptoBth(sendata);

if (rdcr.Status() != 0) {
   throw new OpFailedException(com.norrilin.ReaderException.ERROR.OPFAILED_EORROR, rdcr.status);
}

}
public int ReadTagLED__(TagFilter target, short timeout, short metaflag, int pwd, HardWareDetector.Module_Type module, R2000_calibration.TagLED_DATA tagled) throws ReaderException {
// Bit 15 of metaflag selects the byte-coded wait below; SLBLEDSendData strips it from the metaflag
// it sends.
boolean bll = (((metaflag & 0x8000) != 0));
int status = 0;
R2000_calibration r2000cmd = new R2000_calibration();

SLBLEDSendData r2tt = new SLBLEDSendData(timeout, target, pwd, metaflag, false);

SLBDataCmdReturn revdbyte = new SLBDataCmdReturn();

byte[] sendbyte;
sendbyte = r2000cmd.GetSendCmd(R2000_calibration.R2000cmd.Tagled, r2tt.ToByteData());
try {
// For example, timeout 0x0305 waits 3*100 + 5*100 + 1000 = 1800; without bit 15 the wait is
// timeout + 1000.
if (bll)
// 高字节和低字节各乘以100，再加1000作为等待时间
revdbyte = (OptoBth(sendbyte, (((0xff00 & timeout) >> (8)) * (100)) + ((0x00ff & timeout) * (100)) + (1000)));
else
revdbyte = (OptoBth(sendbyte, timeout + 1000));
} catch (Exception ex) {
	throw new ReaderException(ex.getMessage());
}
if (status == 0) {
R2000_calibration.TagLED_DATA tagled2 = (new R2000_calibration()).new TagLED_DATA(revdbyte.data, revdbyte.data.length, module);
R2000_calibration.Copyto(tagled2, tagled);
return 0;
}
else
return status;
}
public enum Param_Protocol {

Gen2_Session(0),
Gen2_Target(1),
Gen2_M(2),
Gen2_Q(0x12);
int p_v;

private Param_Protocol(int v) {
p_v = v;
}

public int value() {
return p_v;
}

/**
 * Unknown codes return null.
 */
public static Param_Protocol valueOf(int value) {
switch (value) {
case 0:
return Gen2_Session;
case 1:
return Gen2_Target;
case 2:
return Gen2_M;
case 0x12:
return Gen2_Q;

}
return null;
}
}
public enum Param_ReaderConf {

Antenna_Identifier(0),
Transmit_Mode(1),
Maximum_EPC_Length(2),
GPIO_Antenna_Switch(3),
Check_Antenna_Connection(4),
Record_highest_RSSI(6),
TagData_Identifier(8);


int p_v;

private Param_ReaderConf(int v) {
p_v = v;
}

public int value() {
return p_v;
}

}
public enum SubCmdCodeE {
RUNTOAPP(0x04),
BAUDRATE(0x06),
ANTNPOWER(0x91),
FRENQENCY(0x95),
REGION(0x97),
READERCONFIG(0x9A),
PROTOCOL(0x9B),

RESET(0xAA),
READYUPDATE(0xAB);

int p_v;

private SubCmdCodeE(int v) {
p_v = v;
}

public int value() {
return p_v;
}

/**
 * Unknown codes return null.
 */
public static SubCmdCodeE valueOf(int value) {
switch (value) {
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

case 0x9A:
return READERCONFIG;

case 0x9B:
return PROTOCOL;

case 0xAA:
return RESET;
case 0xAB:
return READYUPDATE;
}
return null;
}
}

public class SLBLEDSendData {
int timeout;
Gen2.Select target;
int accessPassword;
boolean iscltime;
short metaflag;
boolean m_IsMultiSelectors;

public SLBLEDSendData(int timeout, TagFilter target, int accessPassword, short metaflag, boolean ismulselect) {
this.timeout = timeout;
this.target = (Gen2.Select) target;
this.accessPassword = accessPassword;
// 最高位标记时间编码的超时
iscltime = ((metaflag & 0x8000) != 0);
// The sent metaflag drops bit 15; the time flag travels as option bit 0x80 instead.
this.metaflag = (short) (metaflag & 0x7FFF);
m_IsMultiSelectors = ismulselect;
}

public byte[] ToByteData() throws ReaderException {
byte option = 0;
// Option bits: 0x10 means metadata flags follow, 0x80 a byte-coded timeout, 0x02/0x03/0x04 the
// mask bank, 0x08 an inverted match, and 0x20 a two-byte mask length.
if (metaflag != 0)
option = 0x10;
if (iscltime)
option |= 0x80;

byte[] Mask = null;
if (target != null) {
switch (target.bank) {
case TID:
option |= 0x02;
break;
case USER:
option |= 0x03;
break;
case EPC:
option |= 0x04;
break;
default:
// Only TID, USER and EPC banks can be used as a mask, and any other bank fails before anything is
// built.
throw new ReaderException("FAULT_MSG_INVALID_PARAMETER_VALUE");
}
if (target.invert)
option |= 0x08;
if (target.bitLength > 255)
option |= 0x20;

List<Byte> listm = new ArrayList<Byte>();
byte[] bdata = Functional.Int_To_bytes(target.bitPointer);
for (int i = 0; i < bdata.length; i++) {
listm.add(bdata[i]);
}
// 超过255位时长度用两个字节
if (target.bitLength > 255) {
listm.add((byte) ((target.bitLength & 0xFF00) >> 8));
listm.add((byte) (target.bitLength & 0xFF));
} else {
listm.add((byte) target.bitLength);
}
// A zero bitLength sends only the pointer and the length, with no mask bytes.
if (target.bitLength > 0) {
for (int i = 0; i < target.mask.length; i++) {
listm.add(target.mask[i]);
}
}
Mask = Ltobytes(listm);
}

// The order is timeout (2 bytes), option, metaflag only when nonzero, then the mask block only
// when a target is set.
List<Byte> list = new ArrayList<Byte>();
if (m_IsMultiSelectors)
timeout = 0xFF | timeout;
byte[] bdata = Functional.short_To_bytes((short) timeout);
for (int i = 0; i < bdata.length; i++) {
list.add(bdata[i]);
}
if (m_IsMultiSelectors)
option |= 0x07;
list.add(option);
if (metaflag != 0) {
bdata = Functional.short_To_bytes(metaflag);
for (int i = 0; i < bdata.length; i++) {
list.add(bdata[i]);
}
}
if (target != null) {
for (int i = 0; i < Mask.length; i++) {
list.add(Mask[i]);
}
}
return Ltobytes(list);
}
}

public class DataCmdReturn {
private int headercode;
private int status;
private int datalength;
private int command;
private byte[] cmdcrc;
private byte[] data;

public int HeaderCode() {
return headercode;
}

public int Status() {
return status;
}

public int DataLength() {
return datalength;
}

public byte[] Data() {
return data;
}
public void GetData(byte[] cmddata) {
cmdcrc = new byte[2];
headercode = (cmddata[0]);
datalength = (cmddata[1] & 0xFF);
command = cmddata[2];
// Frame layout is header, length, command, two status bytes, datalength payload bytes from offset
// 5, then the CRC in the final two bytes.
status = ((cmddata[3] << 8) | cmddata[4]);
data = new byte[datalength];
System.arraycopy(cmddata, 5, data, 0, datalength);
cmdcrc[0] = cmddata[cmddata.length - 2];
cmdcrc[1] = cmddata[cmddata.length - 1];
}
}
public interface DataCmdReturn_inf {
public Object GetValue();

public void GetData(byte[] data);
}


private class SLBthWriteFlashSendData {
int writeaddress;
byte writeflag;
int writelength;
byte[] data;
public SLBthWriteFlashSendData(int wflag, int address, byte[] flashdata) {
writeaddress = address;
writeflag = (byte) wflag;
// The length is counted in 4-byte words and sent as one byte, so 64 data bytes give 16. Bytes past
// the last full word are still sent in data.
writelength = flashdata.length / 4;
data = flashdata;
}

public Byte[] To_CmdData() {
List<Byte> arrbytedata = new ArrayList<Byte>();
arrbytedata.add(writeflag);
byte[] adds = IntToByteArray(writeaddress);
for (int i = 0; i < 4; i++) {
arrbytedata.add(adds[i]);
}
arrbytedata.add((byte) writelength);
for (int i = 0; i < data.length; i++) {
arrbytedata.add(data[i]);
}
Byte[] by2 = new Byte[arrbytedata.size()];
arrbytedata.toArray(by2);
return by2;
}
}
private class SLBCheckFlashSendData {
int plength;
int paddress;
int data1;
int data2;
int data3;
int data4;
byte[] crc;
public SLBCheckFlashSendData(int address, byte[] data) throws Exception {
if (((data.length / 4) < 0) && ((data.length / 4) > 32))
throw new Exception("\ufffd\ufffd\ufffd\u0232\ufffd\ufffd\ufffd");
plength = data.length / 4;
paddress = address;

// Each crc byte is the sum of every fourth data byte, kept to its low 8 bits, so bytes 1..8 give
// 6, 8, 10, 12. Signed bytes do not change the low 8 bits of the sum.
for (int i = 0; i < data.length; i++) {
if (i % 4 == 0)
data1 += data[i];
else if (i % 4 == 1)
data2 += data[i];
else if (i % 4 == 2)
data3 += data[i];
else if (i % 4 == 3)
data4 += data[i];

}
crc = new byte[4];
crc[0] = (byte) (data1 & 0x0FF);
crc[1] = (byte) (data2 & 0x0FF);
crc[2] = (byte) (data3 & 0x0FF);
crc[3] = (byte) (data4 & 0x0FF);

}

public Byte[] To_CmdData() {
List<Byte> arrbytedata = new ArrayList<Byte>();
byte[] adds = IntToByteArray(paddress);
for (int i = 0; i < 4; i++) {
arrbytedata.add(adds[i]);
}
byte[] len = IntToByteArray(plength);
for (int i = 0; i < 4; i++) {
arrbytedata.add(len[i]);
}
for (int i = 0; i < 4; i++) {
arrbytedata.add(crc[i]);
}

Byte[] by2 = new Byte[arrbytedata.size()];
arrbytedata.toArray(by2);
return by2;
}
}

public class RevdQuicklyInfo {
boolean isex;
boolean heartbeat;
boolean istaginfo;
SLBMetadataFlag slbmf;
SLBTaginfo[] stag;
short subcmd;
Exception rex;
boolean isstarted;
boolean isstopped;
public int Count() {
// No parsed tags, as with heartbeat and header frames, counts as 0.
if (stag == null || stag.length == 0)
return 0;
return stag.length;
}

public SLBTaginfo getTag(int index) {
// An index past the end returns null, but a negative index still throws.
if (stag == null)
return null;
if (index >= stag.length)
return null;
else
return stag[index];
}

public RevdQuicklyInfo(byte[] data) throws Exception {
// No parse failure leaves this constructor: it sets isex and keeps the exception in rex, so
// callers must check isex before reading other fields.
try {
int pos = 0;
isex = false;
heartbeat = false;
istaginfo = false;
if ((data[pos] == 0x4D) && (data[pos + 1] == 0x6F) && (data[pos + 2] == 0x64) && (data[pos + 3] == 0x75)) {

// The 10 skipped bytes start at offset 0 and include the four signature bytes; subcmd comes from
// bytes 10 and 11, high byte first.
pos += 10; //跳过moduleseriesnumber
subcmd = (short) (((data[pos++] & 0xFF) << 8) | (data[pos++]));
pos += 2;
} else if ((data[pos] == 0x58) && (data[pos + 1] == 0x54) && (data[pos + 2] == 0x53) && (data[pos + 3] == 0x4A)) {

// 心跳包
heartbeat = true;

} else {
// 原始连续读
istaginfo = true;
byte[] metabyte = new byte[2];
System.arraycopy(data, pos, metabyte, 0, 2);
slbmf = new SLBMetadataFlag(metabyte);

stag = new SLBTaginfo[1];
// Each raw frame yields exactly one tag, since stag is sized 1.
if (stag.length > 0) {
int EMDLENGTH;
int postion = 2;
for (int i = 0; i < stag.length; i++) {
EMDLENGTH = 0;
if (slbmf.emd) {
byte[] emdlength = new byte[2];
// The EMD length is the last two bytes of the fixed metadata and counts bits, so a value of 64
// adds 8 bytes to the block copied below.
System.arraycopy(data, (pos + postion + slbmf.metadatalength - 2), emdlength, 0, 2);
EMDLENGTH = ReverseToShort(emdlength);
}
byte[] metadata = new byte[slbmf.MetaDataLenth() + EMDLENGTH / 8];
System.arraycopy(data, pos + postion, metadata, 0, metadata.length);
postion += metadata.length;
// The length byte is signed, so 0x80 or above gives a negative size; that exception, like any
// index overrun on short input, lands in rex.
int epclength = data[pos + postion];
byte[] datatemp = new byte[epclength];
postion++;
System.arraycopy(data, pos + postion, datatemp, 0, datatemp.length);
postion += datatemp.length;
stag[i] = new SLBTaginfo(datatemp, datatemp.length, metadata, slbmf);
}
}
}

}catch(Exception
ex)
{

isex = true;

rex = ex;

}
}
//raw data, data length
private void CrcCheck(SerialReader.Message qm, int start, int datalen) throws Exception

{
// The CRC covers datalen + 4 bytes from start and is stored high byte first in the two bytes right
// after them.
int crc = calcCrc(qm.data, start, datalen + 4);
byte crcMsg = (byte) (qm.data[start + datalen + 4] & 0xFF);
byte crcMsg1 = (byte) (qm.data[start + datalen + 5] & 0xFF);
if ((crcMsg != (byte) ((crc >> 8) & 0xFF)) || (crcMsg1 != (byte) (crc & 0xFF))) {
// The dump starts one byte before start and spans datalen + 7 bytes: that byte, the checked bytes
// and both CRC bytes.
LogD.LOGD("crc failed pos :" + start + " len:" + (datalen + 7) + " check data:" + bytes_Hexstr(qm.data, start - 1, datalen + 7));
String s = String.format("failed crc check.  Message crc 0x%X%X data crc 0x%X%X", qm.data[start + datalen + 4], qm.data[start + datalen + 5], ((crc >> 8) & 0xFF), (crc) & 0xFF);
throw new ReaderCommException(s);
}

}
}
}
