package com.zenmelio;

public class SLBthReader {

    public class RevdQuicklyInfo {

        private Exception ReaderException(String string) {
            return null;
        }
    }

    // SLB模块读取标签信息类
    public class SLBTagsInvenInfo {

        boolean sendlast;
        SLBMetadataFlag slbmf;
        int readoption;
        SLBTaginfo[] stag;
        int readaddress;
        int readlen;
        byte[] readpc;
        byte[] readepc;
        byte[] readdata;

        public int ReadOption() {
            return readoption;
        }

        public byte[] ReadPc() {
            return readpc;
        }

        public byte[] ReadEpc() {
            return readepc;
        }

        public byte[] ReadData() {
            return readdata;
        }

        public int Count() {
            return stag.length;
        }

        /**
         * An index at or past the end gives null, but a negative index throws
         * ArrayIndexOutOfBoundsException.
         */
        public SLBTaginfo getTag(int index) {
            if (index >= stag.length) {
                return null;
            } else {
                return stag[index];
            }
        }

        /**
         * Layout when the read option is 0: flags(2), option(1), tag count(1), then per tag a
         * metadata block, EPC length(2) and the EPC buffer. A short array makes arraycopy throw
         * IndexOutOfBoundsException.
         */
        public SLBTagsInvenInfo(byte[] data) throws Exception {
            try {
                byte[] metabyte = new byte[2];
                System.arraycopy(data, 0, metabyte, 0, 2);
                this.slbmf = new SLBMetadataFlag(metabyte);
                this.readoption = (int) data[2];
                if (readoption == 0) {
                    this.stag = new SLBTaginfo[(int) data[3]];
                    if (this.stag.length > 0) {
                        int postion = 4;
                        for (int i = 0; i < this.stag.length; i++) {
                            int emdlen = 0;
                            if (slbmf.emd) {
                                byte[] emdlength = new byte[2];
                                // EMD is the last field in SLB metadata order, so its 2-byte
                                // length sits in the final two bytes of the fixed metadata block.
                                // That is why it is read from postion + metadatalength - 2, before
                                // the block is copied.
                                System.arraycopy(data, slbmf.metadatalength + postion - 2, emdlength, 0, 2);
                                emdlen = ReverseToShort(emdlength);
                            }
                            // The EMD length is in bits, so the metadata block grows by emdlen / 8
                            // bytes. For example, 64 bits add 8 bytes after the fixed part, and
                            // SLBTaginfo reads that tail as the EMD.
                            byte[] metadata = new byte[slbmf.MetaDataLenth() + emdlen / 8];
                            System.arraycopy(data, postion, metadata, 0, metadata.length);
                            postion += metadata.length;
                            byte epclength[] = new byte[2];
                            System.arraycopy(data, postion, epclength, 0, 2);
                            postion += 2;
                            // The SLB EPC length field is in bits and covers PC + EPC + CRC. For
                            // example, 128 bits gives (128 - 32) / 8 + 4 = 16 bytes: 2 PC, 12 EPC
                            // and 2 CRC.
                            byte[] epc = new byte[(ReverseToShort(epclength) - 32) / 8 + 4];
                            System.arraycopy(data, postion, epc, 0, epc.length);
                            this.stag[i] = new SLBTaginfo(epc, epc.length, metadata, slbmf);
                            postion += epc.length;
                        }
                    }
                } else {
                    // Layout when the read option is nonzero: flags(2), option(1), address(4),
                    // word count(1), tag count(1), one metadata block with no EMD tail, EPC
                    // length(1), PC(2), EPC, then data.
                    int datapos = 3;
                    this.readaddress = BytesToInt(data, datapos);
                    datapos += 4;
                    this.readlen = (int) data[datapos++];
                    this.stag = new SLBTaginfo[(int) data[datapos++]];
                    // Only one tag's PC, EPC and data are parsed here, whatever the count says.
                    // The stag entries stay null, so getTag returns null for them.
                    if (this.stag.length > 0) {
                        int postion = datapos;
                        byte[] metadata = new byte[slbmf.MetaDataLenth()];
                        System.arraycopy(data, postion, metadata, 0, metadata.length);
                        postion += metadata.length;
                        byte epclength = data[postion++];
                        this.readpc = new byte[2];
                        // The one-byte EPC length includes the 2 PC bytes, so the EPC alone is
                        // epclength - 2. For example, 14 gives a 12-byte EPC.
                        this.readepc = new byte[epclength - 2];
                        System.arraycopy(data, postion, this.readpc, 0, 2);
                        postion += 2;
                        System.arraycopy(data, postion, this.readepc, 0, this.readepc.length);
                        postion += this.readepc.length;
                        // readlen counts 16-bit words, so 4 words means 8 data bytes.
                        this.readdata = new byte[this.readlen * 2];
                        System.arraycopy(data, postion, this.readdata, 0, this.readlen * 2);

                    }
                }
            } catch (Exception ex) {
                throw ex;
            }
        }
    }

    // R902读取标签信息类
    public class R902TagsInvenInfo {

        R902MetadataFlag r902mf;
        boolean sendlast;
        R902Taginfo[] stag;

        /**
         * An index at or past the end gives null, but a negative index throws
         * ArrayIndexOutOfBoundsException.
         */
        public R902Taginfo getTag(int index) {
            if (index >= stag.length) {
                return null;
            } else {
                return stag[index];
            }
        }

        public int Count() {
            return stag.length;
        }

        public boolean SendLast() {
            return sendlast;
        }

        /**
         * Layout: flags(2), send-last byte(1), tag count(1), then per tag a metadata block, EPC
         * length(2) and the EPC buffer. A count of 0 leaves an empty array.
         */
        public R902TagsInvenInfo(byte[] data) throws Exception {
            try {
                byte[] metabyte = new byte[2];
                System.arraycopy(data, 0, metabyte, 0, 2);
                this.r902mf = new R902MetadataFlag(metabyte);
                // Any nonzero byte here counts as true.
                if (data[2] == (byte) 0x00) {
                    this.sendlast = false;
                } else {
                    this.sendlast = true;
                }
                this.stag = new R902Taginfo[(int) data[3]];
                if (this.stag.length > 0) {
                    int postion = 4;
                    for (int i = 0; i < this.stag.length; i++) {
                        byte[] metadata = new byte[r902mf.MetaDataLenth()];
                        System.arraycopy(data, postion, metadata, 0, metadata.length);
                        postion += metadata.length;
                        byte epclength[] = new byte[2];
                        System.arraycopy(data, postion, epclength, 0, 2);
                        postion += 2;
                        // Unlike the SLB format, the R902 EPC length field is already a byte count
                        // covering PC + EPC + CRC.
                        byte[] epc = new byte[ReverseToShort(epclength)];
                        System.arraycopy(data, postion, epc, 0, epc.length);
                        this.stag[i] = new R902Taginfo(epc, epc.length, metadata, r902mf);
                        postion += epc.length;
                    }
                }
            } catch (Exception ex) {
                throw ex;
            }
        }

    }

    // r902Metadata结构类
    public class R902MetadataFlag {

        int metadataflag;
        int metadatalength;
        boolean tagreadcount;
        boolean rssi;
        boolean antenaid;
        boolean frequency;

        public int MetaDataLenth() {
            return metadatalength;
        }
        public boolean TagReadDataCount() {
            return tagreadcount;
        }
        public boolean Rssi() {
            return rssi;
        }
        public boolean AntennaID() {
            return antenaid;
        }
        public boolean Frequency() {
            return frequency;
        }

        /**
         * R902 flag bits give: 0x08 frequency 4 bytes, 0x04 antenna 1, 0x02 RSSI 1, 0x01 read
         * count 2. For example, 0x0F gives 8 bytes and 0x06 gives 2. R902Taginfo reads them from
         * the lowest bit first.
         */
        private void Sign_MetaH() {
            int hbit = 0x08;
            int bit = 0, sign = 0;
            this.metadatalength = 0;
            for (int i = 0; i < 4; i++) {
                bit = hbit >> i;
                sign = metadataflag & bit;
                switch (i) {
                    case 0:
                        if (sign > 0) {
                            this.frequency = true;
                            this.metadatalength += 4;
                        } else {
                            this.frequency = false;
                        }
                        break;
                    case 1:
                        if (sign > 0) {
                            this.antenaid = true;
                            this.metadatalength++;
                        } else {
                            this.antenaid = false;
                        }
                        break;
                    case 2:
                        if (sign > 0) {
                            this.rssi = true;
                            this.metadatalength++;
                        } else {
                            this.rssi = false;
                        }
                        break;
                    case 3:
                        if (sign > 0) {
                            this.tagreadcount = true;
                            this.metadatalength += 2;
                        } else {
                            this.tagreadcount = false;
                        }
                        break;
                }
            }
        }

        /**
         * Flags are decoded once here, so metadatalength and the booleans match the given value.
         */
        public R902MetadataFlag(int mflag) {
            this.metadataflag = mflag;
            Sign_MetaH();
        }

        public R902MetadataFlag(byte[] mflagbyte) throws Exception {
            this.metadataflag = ReverseToShort(mflagbyte);
            Sign_MetaH();
        }

        /**
         * This writes only the low 16 bits, high byte first. For example, 0x0083 becomes {0x00,
         * 0x83}.
         */
        public byte[] To_CmdData() {
            byte[] mflagcmdata = new byte[2];
            mflagcmdata[1] = (byte) (metadataflag & 0x00ff);
            mflagcmdata[0] = (byte) ((metadataflag & 0xff00) >> 8);
            return mflagcmdata;
        }

        /**
         * These are boxed copies of To_CmdData, in the same order.
         */
        public Byte[] To_CmdData_Byte() {
            byte[] tempb = To_CmdData();
            Byte[] backb = new Byte[tempb.length];
            for (int i = 0; i < tempb.length; i++) {
                backb[i] = tempb[i];
            }
            return backb;
        }
    }

    public class R902Taginfo {

        R902TagMeta r902tm;
        int tagidlength;
        byte[] pcbyte;
        byte[] tagidbyte;
        byte[] tagcrcbyte;
        int tagreadcount;
        int frequcency;

        public short CRC() {
            // The masks stop sign extension before the bytes are combined high byte first. For
            // example, {0x30, 0x00} gives 0x3000. Values of 0x8000 and above come out negative as
            // a short.
            int crc = (tagcrcbyte[0] & 0x000000ff) << 8 | (tagcrcbyte[1] & 0x000000ff);
            return (short)crc;
        }
        public short PC() {
            int pc = (pcbyte[0] & 0x000000ff) << 8 | (pcbyte[1] & 0x000000ff);
            return (short)pc;
        }
        public int Frequency() {
            return frequcency;
        }
        public int AntennaId() {
            return r902tm.antennaid;
        }
        public int Rssi() {
            return r902tm.rssi;
        }
        public int EPCLength() {
            return tagidlength;
        }
        public byte[] EPC() {
            return tagidbyte;
        }
        public int TagReadCount() {
            return tagreadcount;
        }
        /**
         * The buffer is PC(2) + EPC + CRC(2), so pepclength must be at least 4. With no metadata,
         * the read count, RSSI, antenna and frequency stay zero.
         */
        public R902Taginfo(byte[] epc, int pepclength) {
            this.r902tm = new R902TagMeta();
            this.tagidlength = pepclength - 4;
            this.pcbyte = new byte[2];
            System.arraycopy(epc, 0, this.pcbyte, 0, 2);
            this.tagidbyte = new byte[this.tagidlength];
            System.arraycopy(epc, 2, this.tagidbyte, 0, this.tagidlength);
            this.tagcrcbyte = new byte[2];
            System.arraycopy(epc, this.tagidlength + 2, this.tagcrcbyte, 0, 2);
        }

        /**
         * The buffer is PC(2) + EPC + CRC(2), so pepclength must be at least 4. For example, 16
         * gives a 12-byte EPC and the CRC at offsets 14 and 15.
         */
        public R902Taginfo(byte[] epc, int pepclength, byte[] metadata, R902MetadataFlag metasign) throws Exception {
            this.r902tm = new R902TagMeta();
            this.tagidlength = pepclength - 4;
            this.pcbyte = new byte[2];
            System.arraycopy(epc, 0, this.pcbyte, 0, 2);
            this.tagidbyte = new byte[this.tagidlength];
            System.arraycopy(epc, 2, this.tagidbyte, 0, this.tagidlength);
            this.tagcrcbyte = new byte[2];
            System.arraycopy(epc, this.tagidlength + 2, this.tagcrcbyte, 0, 2);
            int posion = 0;
            if (metasign.TagReadDataCount()) {
                this.r902tm.tagreadcountbyte = new byte[2];
                System.arraycopy(metadata, posion, this.r902tm.tagreadcountbyte, 0, 2);
                this.tagreadcount = ReverseToShort(this.r902tm.tagreadcountbyte);
                posion += 2;
            }
            if (metasign.Rssi()) {
                this.r902tm.rssi = metadata[posion];
                posion++;
            }
            if (metasign.AntennaID()) {
                this.r902tm.antennaid = metadata[posion];
                posion++;
            }
            if (metasign.Frequency()) {
                this.r902tm.frequencybyte = new byte[4];
                System.arraycopy(metadata, posion, this.r902tm.frequencybyte, 0, 4);
                this.frequcency = ReverseToInt(this.r902tm.frequencybyte);
                posion += 4;
            }
        }
    }

    public class R902TagMeta {

        public byte[] frequencybyte;
        public byte[] tagreadcountbyte;
        public byte rssi;
        public byte antennaid;

        public R902TagMeta(byte[] fre, byte[] tag, byte rsi, byte ant) {
            this.frequencybyte = fre;
            this.tagreadcountbyte = tag;
            this.rssi = rsi;
            this.antennaid = ant;
        }

        public R902TagMeta() {
        }
    }

    // SLB结构类
    private class SLBMetadataFlag {

        int metadataflag;
        int metadatalength;
        boolean tagreadcount;
        boolean rssi;
        boolean antenaid;
        boolean frequency;
        boolean time;
        boolean rfu;
        boolean pro;
        boolean emd;

        public int MetaDataLenth() {
            return metadatalength;
        }

        public boolean TagReadDataCount() {
            return tagreadcount;
        }

        public boolean Rssi() {
            return rssi;
        }

        public boolean AntennaID() {
            return antenaid;
        }

        public boolean Frequency() {
            return frequency;
        }

        public boolean Time() {
            return time;
        }

        public boolean RFU() {
            return rfu;
        }

        public boolean PRO() {
            return pro;
        }

        public boolean EMD() {
            return emd;
        }

        /**
         * SLB flag bits are tested from bit 0 upward, and SLBTaginfo reads the fields in the same
         * order. Sizes are: read count 1, RSSI 1, antenna 1, frequency 3, time 4, RFU 2, PRO 1 and
         * EMD length 2. For example, flag 0x83 gives 1 + 1 + 2 = 4 bytes.
         */
        private void Sign_MetaH() {
            int hbit = 0x01;
            int bit = 0, sign = 0;
            this.metadatalength = 0;
            for (int i = 0; i < 8; i++) {
                bit = hbit << i;
                sign = metadataflag & bit;
                switch (i) {
                    case 0:
                        if (sign > 0) {
                            this.tagreadcount = true;
                            this.metadatalength++;

                        } else {
                            this.tagreadcount = false;
                        }
                        break;
                    case 1:
                        if (sign > 0) {
                            this.rssi = true;
                            this.metadatalength++;
                        } else {
                            this.rssi = false;
                        }
                        break;
                    case 2:
                        if (sign > 0) {
                            this.antenaid = true;
                            this.metadatalength++;
                        } else {
                            this.antenaid = false;
                        }
                        break;
                    case 3:
                        if (sign > 0) {
                            this.frequency = true;
                            this.metadatalength += 3;
                        } else {
                            this.frequency = false;
                        }
                        break;
                    case 4:
                        if (sign > 0) {
                            this.time = true;
                            this.metadatalength += 4;
                        } else {
                            this.time = false;
                        }
                        break;
                    case 5:
                        if (sign > 0) {
                            this.rfu = true;
                            this.metadatalength += 2;
                        } else {
                            this.rfu = false;
                        }
                        break;
                    case 6:
                        if (sign > 0) {
                            this.pro = true;
                            this.metadatalength++;
                        } else {
                            this.pro = false;
                        }
                        break;
                    case 7:
                        if (sign > 0) {
                            this.emd = true;
                            this.metadatalength += 2;
                        } else {
                            this.emd = false;
                        }
                        break;
                }
            }
        }

        /**
         * Flags are decoded once here. Bits above 7 are kept for To_CmdData but add no metadata
         * length.
         */
        public SLBMetadataFlag(int mflag) {
            this.metadataflag = mflag;
            Sign_MetaH();
        }

        public SLBMetadataFlag(byte[] mflagbyte) throws Exception {
            this.metadataflag = ReverseToShort(mflagbyte);
            Sign_MetaH();
        }

        /**
         * This writes only the low 16 bits, high byte first. For example, 0x0083 becomes {0x00,
         * 0x83}.
         */
        public byte[] To_CmdData() {
            byte[] mflagcmdata = new byte[2];
            mflagcmdata[1] = (byte) (metadataflag & 0x00ff);
            mflagcmdata[0] = (byte) ((metadataflag & 0xff00) >> 8);
            return mflagcmdata;
        }

        /**
         * These are boxed copies of To_CmdData, in the same order.
         */
        public Byte[] To_CmdData_Byte() {
            byte[] tempb = To_CmdData();
            Byte[] backb = new Byte[tempb.length];
            for (int i = 0; i < tempb.length; i++) {
                backb[i] = tempb[i];
            }
            return backb;
        }
    }

    public class SLBTaginfo {

        SLBTagMeta slbtm;
        int tagidlength;
        byte[] pcbyte;
        byte[] tagidbyte;
        byte[] tagcrcbyte;


        public byte[] EMD() {
            if (slbtm.emdbyte != null) {
                return slbtm.emdbyte;
            } else {
                return new byte[0];
            }
        }
        public short CRC() {
            if (tagcrcbyte != null) {
                // The masks stop sign extension, and the high byte comes first. For example,
                // {0xAB, 0xCD} gives 0xABCD, which is negative as a short.
                int crc = (tagcrcbyte[0] & 0x000000ff) << 8 | (tagcrcbyte[1] & 0x000000ff);
                return (short)crc;
            } else {
                return 0;
            }
        }
        public short PC() {
            if (pcbyte != null) {
                int pc = (pcbyte[0] & 0x000000ff) << 8 | (pcbyte[1] & 0x000000ff);
                return (short)pc;
            } else {
                return 0;
            }
        }
        public byte[] PCb() {
            return pcbyte;
        }
        public byte[] CRCb() {
            return tagcrcbyte;
        }
        public int Frequency() throws Exception {
            if (slbtm.frequencybyte != null) {
                return ReverseToInt(slbtm.frequencybyte);
            } else {
                return 0;
            }
        }
        public int AntennaId() {
            return slbtm.antennaid;
        }
        public int Rssi() {
            return slbtm.rssi;
        }
        public int EPCLength() {
            return tagidlength;
        }
        public byte[] EPC() {
            return tagidbyte;
        }
        public int TagReadCount() {
            if (slbtm.tagreadcountbyte != null) {
                return slbtm.tagreadcountbyte[0];
            } else {
                return 0;
            }
        }
        public int Timestamp() throws Exception {
            if (slbtm.timebyte != null) {
                return ReverseToInt(slbtm.timebyte);
            } else {
                return 0;
            }
        }
        /**
         * The buffer is PC(2) + EPC + CRC(2), so pepclength must be at least 4. All metadata
         * fields stay null or zero.
         */
        public SLBTaginfo(byte[] epc, int pepclength) {
            this.slbtm = new SLBTagMeta();
            this.tagidlength = pepclength - 4;
            this.pcbyte = new byte[2];
            System.arraycopy(epc, 0, this.pcbyte, 0, 2);
            this.tagidbyte = new byte[this.tagidlength];
            System.arraycopy(epc, 2, this.tagidbyte, 0, this.tagidlength);
            this.tagcrcbyte = new byte[2];
            System.arraycopy(epc, this.tagidlength + 2, this.tagcrcbyte, 0, 2);
        }

        /**
         * The metadata layout must match metasign's bit order, because posion advances only for
         * flags that are set. Fields whose flag is clear stay null or zero.
         */
        public SLBTaginfo(byte[] epc, int pepclength, byte[] metadata, SLBMetadataFlag metasign) throws Exception {
            this.slbtm = new SLBTagMeta();
            this.tagidlength = pepclength - 4;
            this.pcbyte = new byte[2];
            System.arraycopy(epc, 0, this.pcbyte, 0, 2);
            this.tagidbyte = new byte[this.tagidlength];
            System.arraycopy(epc, 2, this.tagidbyte, 0, this.tagidlength);
            this.tagcrcbyte = new byte[2];
            System.arraycopy(epc, this.tagidlength + 2, this.tagcrcbyte, 0, 2);
            int posion = 0;
            if (metasign.TagReadDataCount()) {
                this.slbtm.tagreadcountbyte = new byte[1];
                System.arraycopy(metadata, posion, this.slbtm.tagreadcountbyte, 0, 1);
                posion++;
            }
            if (metasign.Rssi()) {
                this.slbtm.rssi = metadata[posion];
                posion++;
            }
            if (metasign.AntennaID()) {
                // Only the low 4 bits of the antenna byte are kept. For example, 0x21 gives
                // antenna 1.
                this.slbtm.antennaid = (byte)(metadata[posion] & 0x0f);
                posion++;
            }
            if (metasign.Frequency()) {
                // SLB frequency takes 3 bytes here, while R902 frequency takes 4.
                this.slbtm.frequencybyte = new byte[3];
                System.arraycopy(metadata, posion, this.slbtm.frequencybyte, 0, 3);
                posion += 3;
            }
            if (metasign.Time()) {
                this.slbtm.timebyte = new byte[4];
                System.arraycopy(metadata, posion, this.slbtm.timebyte, 0, 4);
                posion += 4;
            }
            if (metasign.RFU()) {
                this.slbtm.rfubyte = new byte[2];
                System.arraycopy(metadata, posion, this.slbtm.rfubyte, 0, 2);
                posion += 2;
            }
            if (metasign.PRO()) {
                this.slbtm.probyte = new byte[1];
                this.slbtm.probyte[0] = metadata[posion];
                posion++;
            }
            // The metadata array must already include the EMD bytes after the fixed block, as
            // SLBTagsInvenInfo sizes it.
            if (metasign.EMD()) {
                byte[] emlb = new byte[2];
                System.arraycopy(metadata, posion, emlb, 0, 2);
                // EMD length is given in bits
                int l = ReverseToShort(emlb) / 8;
                posion += 2;
                // A zero-length EMD leaves emdbyte null, so EMD() returns an empty array.
                if (l > 0) {
                    this.slbtm.emdbyte = new byte[l];
                    System.arraycopy(metadata, posion, this.slbtm.emdbyte, 0, l);
                }
            }
        }
    }

    private class SLBTagMeta {

        public byte[] emdbyte;
        public byte[] probyte;
        public byte[] rfubyte;

        public byte[] timebyte;
        public byte[] frequencybyte;
        public byte[] tagreadcountbyte;
        public byte rssi;
        public byte antennaid;

        public SLBTagMeta(byte[] fre, byte[] tag, byte rsi, byte ant) {
            this.frequencybyte = fre;
            this.tagreadcountbyte = tag;
            this.rssi = rsi;
            this.antennaid = ant;
        }

        public SLBTagMeta() {
        }
    }
}
