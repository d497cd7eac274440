package com.zenmelio;

import com.norrilin.Functional;
import com.tool.log.LogD;
import java.util.ArrayList;
import java.util.List;

/**
 * The Class SLBthReader.
 */
public class SLBthReader {

  /**
   * The Enum SLBSUBCmdCodeE.
   */
  public static enum SLBSUBCmdCodeE {

    OEM_FORMAT(0xAA2A),

    /**
     * write to area.
     */
    OEM_WRITE(0xAA02),
    /**
     * read from area.
     */
    OEM_READ(0xAA03),

    /** Quickly Read Command. */
    QuicklyRead(0xAA48),

    QuicklyStop(0xAA49),

    KUNRUI_ChangeAreaPwd(0xAAE8),
    KUNRUI_ChangeAreaLock(0xAAE9),
    KUNRUI_ChangeAreaLockwithoutPwd(0xAAEA);

    /**
     * Instantiates a new SLBSUBCmdCodeE.
     * 
     * @param v
     *          the v
     */
    SLBSUBCmdCodeE(int v) {
      this.p_v = v;
    }

    /**
     * Value.
     * 
     * @return the int
     */
    public int value() {
      return this.p_v;

    }

    /**
     * Value of.
     * 
     * @param value
     *          the value
     * @return the sub command code, or null if unknown
     */
    public static SLBSUBCmdCodeE valueOf(int value) {
      switch (value) {
      case 0xAA2A:
        return OEM_FORMAT;
      case 0xAA02:
        return OEM_WRITE;
      case 0xAA03:
        return OEM_READ;
      }
      return null;
    }

    /** The p_v. */
    int p_v;
  }
  
  public static enum SLBCmdCodeE {
	    /***************SLRMO**************/
		SLRMO_OP(0xAA),
		
		/***************UPGRADE**************/
		BOOTLOADER(0x09),
		WRITEFLASH(0x01),
		READFLASH(0x02),
		CarrytoProgram(0x04),
		CHECKFIRMWARE(0x08),
		BOOLOADORAPP(0x0c);
		
		
	    /**
	     * Instantiates a new SLBCmdCodeE.
	     * 
	     * @param v
	     *          the v
	     */
	    SLBCmdCodeE(int v) {
	      this.p_v = v;
	    }

	    /**
	     * Value.
	     * 
	     * @return the int
	     */
	    public int value() {
	      return this.p_v;

	    }

	    /**
	     * Value of.
	     * 
	     * @param value
	     *          the value
	     * @return the command code, or null if unknown
	     */
	    public static SLBCmdCodeE valueOf(int value) {
	      
	      switch (value) {
	      case 0xAA:
	        return SLRMO_OP;
	      }
	      return null;
	    }

	    /** The p_v. */
	    int p_v;
	  }

  /**
   * The Class RevdQuicklyInfo.
   */
  public class RevdQuicklyInfo {
    SLBMetadataFlag slbmf;
    boolean isex, heartbeat, istaginfo, isstarted, isstopped;
    Exception rex;
    SLBTaginfo[] stag;
    short subcmd;

    public RevdQuicklyInfo(SerialReader.Message qm) throws ReaderException {
      List<SLBTaginfo> liststaginfo = new ArrayList<SLBTaginfo>();
      int rdx = qm.readIndex;

      LogD.LOGD("readindex:" + qm.readIndex + "  writeIndex:" + qm.writeIndex);
      isex = false;
      heartbeat = false;
      istaginfo = false;
      try {
        // check values as long as we dont get error and we have data
        while (rdx < qm.writeIndex) {
          // Check if this is the packet start
          String mesd = "st pos:" + rdx;
          boolean isfindstart = false;
          if (((byte) (qm.data[rdx] & 0xff)) != -1) {
            int tmp = rdx + 1;
            while (tmp < qm.writeIndex) {
              if (qm.data[tmp] == -1) {
                qm.readIndex = tmp;
                rdx = tmp;
                isfindstart = true;
                LogD.LOGD("FF is not first,pos is " + rdx + " but at:" + tmp);
                break;
              }
              tmp++;
            }
          } else {
            isfindstart = true;
          }
          if (isfindstart == false) {
            if (qm.ErrisAllowdata_v == true) {
              if (!qm.ErrisOverAllow()) {
                qm.writeIndex = 0;
                qm.readIndex = 0;
                LogD.LOGD("errdata pass no sof found");
                return;
              }
              LogD.LOGD("errdata too many 1++++++++++++");
            }
            int al = 0;
            for (int k = 0; k < qm.writeIndex; k++) {
              al += qm.data[k] & 0xff;
            }
            String mesd1 = mesd + "=" + Functional.byte_HexString(qm.data[rdx]);
            LogD.LOGD(mesd1 + " sofFound not");
            // all received bytes are zero
            if (al == 0) {
              String s = String.format("blue set happend error\ufffd\ufffdreboot");
              throw new ReaderCommException(s);
            }
            String s = String.format("No FF Found");
            throw new ReaderCommException(s);
          }
          int len = 0;
          boolean outside = false;
          if (rdx < qm.writeIndex) {
            rdx++;
          } else {
            outside = true;
          }
          int tryi = 0;
          if (rdx < qm.writeIndex) {
            tryi = rdx;
            len = qm.data[rdx++] & 0xFF;
          } else {
            outside = true;
          }
          // The packet total length is at least 7,
          // includes first Reserved Byte and "checksum".
          if ((len + 7) > (qm.writeIndex - rdx + 2) || outside) {
            // There's not enough data to include the checksum
            if ((System.currentTimeMillis() - qm.start) > qm.timeout) {
              LogD.LOGD("length not enough and time out");
              throw new ReaderException("length not enough and time out");
            }
            if (istaginfo) {
              stag = new SLBTaginfo[liststaginfo.size()];
              liststaginfo.toArray(stag);
              LogD.LOGD("get tag:" + stag.length);
            }
            // keep the incomplete packet at the start of the buffer
            if (rdx > 2) {
              System.arraycopy(qm.data, rdx - 2, qm.data, 0,
                  qm.writeIndex - rdx + 2);
              qm.readIndex = 0;
              qm.writeIndex = qm.writeIndex - rdx + 2;
              LogD.LOGD("move rest bytes first rdx:" + qm.readIndex + "  wdx:"
                  + qm.writeIndex + " " + bytes_Hexstr(qm.data, 0, qm.writeIndex));
            }
            return;
          }
          // Stash the op code of this packet for a while...
          int opcode = qm.data[rdx++] & 0xff;

          if (qm.ErrisAllowdata_v == true) {
            boolean Errisexsff_v = false;
            boolean Errisexsop_v = false;
            int nextff = 0;
            // look for the start of another packet (FF ?? AA) inside this one
            int tmp = tryi + 1;
            while (tmp < len + 7 + tryi) {
              if ((qm.data[tmp] & 0xff) == 255 && tmp + 2 < len + 7 + tryi
                  && (qm.data[tmp + 2] & 0xff) == 170) {
                Errisexsff_v = true;
                nextff = tmp;
                Errisexsop_v = true;
                break;
              }
              tmp++;
            }
            try {
              CrcCheck(qm, tryi, len);
            } catch (Exception crcex) {
              if (qm.ErrisOverAllow()) {
                LogD.LOGD("errdata too many 2++++++++++++++");
                throw crcex;
              }
              if (Errisexsff_v && Errisexsop_v) {
                LogD.LOGD("pass the errdata1:"
                    + bytes_Hexstr(qm.data, tryi - 1, nextff - tryi + 1) + " and go on");
                rdx = nextff;
                continue;
              }
              rdx = len + 5 + rdx;
              LogD.LOGD("pass the errdata2:"
                  + bytes_Hexstr(qm.data, tryi - 1, rdx - tryi + 1) + " and go on");
              continue;
            }
          }

          int status = qm.getu16at(rdx);
          rdx += 2;
          if (opcode != SLBCmdCodeE.SLRMO_OP.value() && status != 0) {
            throw new ReaderCodeException(status);
          }
          if ((status & 0x7f00) == 0x7f00) {
            LogD.LOGD("7FXX 7FXX pos:" + (rdx - 2) + "=" + String.format("%x", status));
            String s = String.format("Reader assert 0x%x", status);
            throw new ReaderFatalException(s);
          }
          if (status != 0) {
            LogD.LOGD("!TM_SUCCESS pos:" + (rdx - 2) + "=" + String.format("%x", status));
            throw new ReaderCodeException(status);
          }
          // "Modu" reply carrying a sub command
          if (qm.data[rdx] == 'M' && qm.data[rdx + 1] == 'o'
              && qm.data[rdx + 2] == 'd' && qm.data[rdx + 3] == 'u') {
            rdx += 10;
            subcmd = (short) ((qm.data[rdx] & 0xff) << 8 | (qm.data[rdx + 1] & 0xff));
            rdx = rdx + 2 + 2;
            if (!qm.ErrisAllowdata_v) {
              CrcCheck(qm, tryi, len);
            }
            if ((subcmd & 0xffff) == SLBSUBCmdCodeE.QuicklyRead.p_v) {
              isstarted = true;
            } else if ((subcmd & 0xffff) == SLBSUBCmdCodeE.QuicklyStop.p_v) {
              isstopped = true;
            }
            continue;
          }
          // "XTSJ" heartbeat
          if (qm.data[rdx] == 'X' && qm.data[rdx + 1] == 'T'
              && qm.data[rdx + 2] == 'S' && qm.data[rdx + 3] == 'J') {
            heartbeat = true;
            rdx += 4;
            rdx += 2;
            if ((qm.data[rdx - 2] & 0x70) != 0) {
              rdx += 0;
            }
            rdx += 2;
            if (!qm.ErrisAllowdata_v) {
              CrcCheck(qm, tryi, len);
            }
            continue;
          }
          // tag data: metadata flags, metadata, epc length and epc
          byte[] metabyte = new byte[2];
          System.arraycopy(qm.data, rdx, metabyte, 0, 2);
          rdx += 2;
          this.slbmf = new SLBMetadataFlag(metabyte);
          int emdlen = 0;
          if (this.slbmf.emd) {
            byte[] emdlength = new byte[2];
            System.arraycopy(qm.data, this.slbmf.metadatalength + rdx - 2, emdlength, 0, 2);
            emdlen = ReverseToShort(emdlength);
          }
          byte[] metadata = new byte[this.slbmf.MetaDataLenth() + emdlen / 8];
          System.arraycopy(qm.data, rdx, metadata, 0, metadata.length);
          rdx = metadata.length + rdx;
          if (rdx >= qm.writeIndex) {
            break;
          }
          byte epclength = qm.data[rdx++];
          byte[] epc = new byte[epclength];
          System.arraycopy(qm.data, rdx, epc, 0, epc.length);
          SLBTaginfo stagtemp = new SLBTaginfo(epc, epc.length, metadata, this.slbmf);
          rdx = rdx + epc.length;
          if (rdx >= qm.writeIndex) {
            break;
          }
          rdx += 2;
          if (!qm.ErrisAllowdata_v) {
            CrcCheck(qm, tryi, len);
          }
          liststaginfo.add(stagtemp);
          istaginfo = true;
        }

        if (rdx >= qm.writeIndex) {
          qm.writeIndex = 0;
          qm.readIndex = 0;
        } else {
          qm.readIndex = rdx;
          qm.writeIndex -= qm.readIndex;
        }
        stag = new SLBTaginfo[liststaginfo.size()];
        liststaginfo.toArray(stag);
        LogD.LOGD("ok tag:" + stag.length);
      } catch (ReaderException ex) {
        LogD.LOGD("A1-- " + ex.getMessage());
        // if crc error, then recover the data position
        if (ex.getMessage().contains("failed crc check")) {
          qm.readIndex = rdx;
        }
        if (ex.getMessage().contains("length not enough")) {
          qm.writeIndex = 0;
          qm.readIndex = 0;
        }
        if (istaginfo) {
          stag = new SLBTaginfo[liststaginfo.size()];
          liststaginfo.toArray(stag);
        }
        LogD.LOGD_long("revd data:" + bytes_Hexstr(qm.data, 0, qm.writeIndex));
        isex = true;
        rex = ex;
      } catch (Exception ex) {
        StackTraceElement[] ste = ex.getStackTrace();
        String str = " ";
        for (int k = 0; k < ste.length; k++) {
          str = str + ste[k].toString() + "\r\n";
        }
        LogD.LOGD("A2-- " + ex.getMessage() + str);
        LogD.LOGD_long("revd data:" + bytes_Hexstr(qm.data, 0, qm.writeIndex));
        isex = true;
        rex = ex;
      }
    }
  }

}
