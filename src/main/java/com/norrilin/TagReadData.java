/*
 * Holds one tag seen by an inventory together with its read metadata. The constructor stores the
 * array and Date references it receives as they are. Getters expose the EPC as hex text and the
 * RSSI, read count, antenna and frequency. The crc, pc, time and phase fields are reachable only
 * from within the package.
 */
package com.norrilin;

import java.util.Date;

/** One tag seen by an inventory, with its read metadata. */
public class TagReadData
{
    byte[] epc;
    byte[] crc;
    byte[] pc;
    int antenna;
    int readCount;
    int rssi;
    int frequency;
    Date time;
    /**
     * ZenmeLioReader's quick-read loop fills phase with 0 and time with the moment the frame was
     * parsed on the host.
     */
    int phase;

    public TagReadData(byte[] epc, byte[] crc, byte[] pc, int antenna, int readCount, int rssi,
                       int frequency, Date time, int phase)
    {
        this.epc = epc;
        this.crc = crc;
        this.pc = pc;
        this.antenna = antenna;
        this.readCount = readCount;
        this.rssi = rssi;
        this.frequency = frequency;
        this.time = time;
        this.phase = phase;
    }

    /**
     * The hex text comes from Functional.bytes_Hexstr applied to the stored EPC bytes.
     */
    public String EPCHexstr() { return Functional.bytes_Hexstr(epc); }

    public int RSSI() { return rssi; }

    public int ReadCount() { return readCount; }

    public int Antenna() { return antenna; }

    public int Frequency() { return frequency; }
}
