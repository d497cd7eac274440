/* Stand-in for the MUBR01 device (not part of the app): a Gen2 tag in the simulated reader's field. */
package com.mitazo.mubr01.stub;

import com.zenmelio.SLBthReader.StatusE;

import java.util.Arrays;

/** One Gen2 tag: its memory banks in words, its lock bits, killed state and signal strength. */
public class Mubr01Tag
{
    public static final int RESERVED = 0, EPC = 1, TID = 2, USER = 3;

    /** A tag's refusal of an operation, with the module's status word for it. */
    static class Refusal extends RuntimeException
    {
        final int status;

        Refusal(StatusE status)
        {
            super(status.name());
            this.status = status.value();
        }
    }

    /** Memory by Gen2 bank number: reserved (kill, access password), EPC (CRC, PC, EPC), TID, user. */
    public final short[][] bank = new short[4][];
    /** The Lock command's action bits: kill 9-8, access 7-6, EPC 5-4, TID 3-2, user 1-0 (pwd lock, permalock). */
    public int locks = 0x0C;
    public boolean killed;
    public int rssi;

    public Mubr01Tag(String epcHex, String tidHex, int rssi)
    {
        short[] epc = words(epcHex);
        bank[RESERVED] = new short[4];
        bank[EPC] = new short[2 + 8];
        bank[EPC][1] = (short) (epc.length << 11);
        System.arraycopy(epc, 0, bank[EPC], 2, epc.length);
        bank[TID] = words(tidHex);
        bank[USER] = new short[32];
        this.rssi = rssi;
        storeCrc();
    }

    static short[] words(String hex)
    {
        short[] w = new short[hex.length() / 4];
        for (int i = 0; i < w.length; i++)
            w[i] = (short) Integer.parseInt(hex.substring(i * 4, i * 4 + 4), 16);
        return w;
    }

    public void setPasswords(int kill, int access)
    {
        bank[RESERVED] = new short[] { (short) (kill >>> 16), (short) kill, (short) (access >>> 16), (short) access };
    }

    private int password(int word)
    {
        return (bank[RESERVED][word] & 0xffff) << 16 | (bank[RESERVED][word + 1] & 0xffff);
    }

    public byte[] epc()
    {
        int n = (bank[EPC][1] >> 11) & 0x1f;
        byte[] b = new byte[n * 2];
        for (int i = 0; i < n; i++)
        {
            b[i * 2] = (byte) (bank[EPC][2 + i] >> 8);
            b[i * 2 + 1] = (byte) bank[EPC][2 + i];
        }
        return b;
    }

    /** The StoredCRC word: CRC-16 of PC and EPC, preset 0xFFFF, complemented. */
    private void storeCrc()
    {
        int crc = 0xffff;
        for (int i = 1; i < 2 + ((bank[EPC][1] >> 11) & 0x1f); i++)
            for (int k = 15; k >= 0; k--)
                crc = ((crc >> 15) ^ ((bank[EPC][i] >> k) & 1)) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
        bank[EPC][0] = (short) ~crc;
    }

    /** Whether bitLength bits of bank b from bitPointer equal mask. */
    boolean matches(int b, int bitPointer, int bitLength, byte[] mask)
    {
        for (int i = 0; i < bitLength; i++)
        {
            int p = bitPointer + i;
            if (p / 16 >= bank[b].length
                    || ((bank[b][p / 16] >> (15 - p % 16)) & 1) != ((mask[i / 8] >> (7 - i % 8)) & 1))
                return false;
        }
        return true;
    }

    /** Whether password puts the tag in the secured state; a zero access password always does. */
    boolean secured(int password)
    {
        int access = password(2);
        if (access == 0 || password == access)
            return true;
        if (password == 0)
            return false;
        throw new Refusal(StatusE.GEN2OTHER_ERR);
    }

    private void check(int b, int address, int count, boolean secured, boolean write)
    {
        if (address + count > bank[b].length)
            throw new Refusal(StatusE.MEMORY_OVERRUN_BAD_PC);
        for (int w = address; w < address + count; w++)
        {
            int shift = b == RESERVED ? (w < 2 ? 8 : 6) : b == EPC ? 4 : b == TID ? 2 : 0;
            boolean locked = ((locks >> shift) & 2) != 0, perma = ((locks >> shift) & 1) != 0;
            if ((write || b == RESERVED) && locked && (perma || !secured))
                throw new Refusal(StatusE.MEM_LOCKED);
        }
    }

    short[] read(int b, int address, int count, boolean secured)
    {
        check(b, address, count, secured, false);
        return Arrays.copyOfRange(bank[b], address, address + count);
    }

    void write(int b, int address, short[] data, boolean secured)
    {
        check(b, address, data.length, secured, true);
        System.arraycopy(data, 0, bank[b], address, data.length);
        if (b == EPC && address > 0)
            storeCrc();
    }

    void lock(int mask, int action, boolean secured)
    {
        boolean permalocked = false;
        for (int shift = 0; shift < 10; shift += 2)
            permalocked |= ((locks >> shift) & 1) != 0 && ((locks ^ action) & mask & (3 << shift)) != 0;
        if (!secured || permalocked)
            throw new Refusal(StatusE.MEM_LOCKED);
        locks = (locks & ~mask) | (action & mask);
    }

    void kill(int password)
    {
        if (password(0) == 0 || password != password(0))
            throw new Refusal(StatusE.INVAILDKILLPWD);
        killed = true;
    }
}
