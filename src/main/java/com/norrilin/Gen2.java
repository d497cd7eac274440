package com.norrilin;

/** Gen2 (ISO 18000-63) types. */
public class Gen2
{
    /** Ordinals are the Gen2 bank numbers. */
    public enum MemBankE
    {
        RESERVED,
        EPC,
        TID,
        USER
    }

    public enum Session
    {
        S0,
        S1,
        S2,
        S3
    }

    public enum Target
    {
        A,
        B,
        AB,
        BA
    }

    public static abstract class Q
    {
    }

    public static class DynamicQ extends Q
    {
    }

    public static class FixedQ extends Q
    {
        private final int qValue;

        public FixedQ(int qValue) { this.qValue = qValue; }

        public int getQValue() { return qValue; }
    }

    /** Matches tags whose bank holds mask in its bitLength bits from bitPointer. */
    public static class Gen2TagFilter implements TagFilter
    {
        public boolean invert;
        private final MemBankE bank;
        private final int bitPointer;
        private final byte[] mask;
        private final int bitLength;

        public Gen2TagFilter(MemBankE bank, int bitPointer, byte[] mask, int bitLength)
        {
            this.bank = bank;
            this.bitPointer = bitPointer;
            this.mask = mask;
            this.bitLength = bitLength;
        }

        public Object GetAttribe() { return bank; }

        public int Filteraddress() { return bitPointer; }

        public int Filterlength() { return bitLength; }

        public byte[] FilterData() { return mask; }
    }

    /**
     * The 10-bit mask and action fields of the Gen2 Lock command. Each memory field has a pair of
     * bits, pwd-write/read lock then permalock: kill 9-8, access 7-6, EPC 5-4, TID 3-2, user 1-0.
     */
    public static class Gen2LockAction implements TagLockAction
    {
        public static final Gen2LockAction KILL_LOCK = lock(8, 2);
        public static final Gen2LockAction KILL_UNLOCK = lock(8, 0);
        public static final Gen2LockAction KILL_PERMALOCK = lock(8, 3);
        public static final Gen2LockAction ACCESS_LOCK = lock(6, 2);
        public static final Gen2LockAction ACCESS_UNLOCK = lock(6, 0);
        public static final Gen2LockAction ACCESS_PERMALOCK = lock(6, 3);
        public static final Gen2LockAction EPC_LOCK = lock(4, 2);
        public static final Gen2LockAction EPC_UNLOCK = lock(4, 0);
        public static final Gen2LockAction EPC_PERMALOCK = lock(4, 3);
        public static final Gen2LockAction TID_LOCK = lock(2, 2);
        public static final Gen2LockAction TID_UNLOCK = lock(2, 0);
        public static final Gen2LockAction TID_PERMALOCK = lock(2, 3);
        public static final Gen2LockAction USER_LOCK = lock(0, 2);
        public static final Gen2LockAction USER_UNLOCK = lock(0, 0);
        public static final Gen2LockAction USER_PERMALOCK = lock(0, 3);

        int mask;
        int action;

        private static Gen2LockAction lock(int shift, int bits)
        {
            Gen2LockAction a = new Gen2LockAction();
            a.mask = 3 << shift;
            a.action = bits << shift;
            return a;
        }

        /** All the given actions in one command. */
        public Gen2LockAction(Gen2LockAction... actions)
        {
            for (Gen2LockAction a : actions)
            {
                mask |= a.mask;
                action |= a.action;
            }
        }
    }

    public static class Gen2Password
    {
        final int value;

        /** hex8 holds the 32-bit password as 8 hex digits. */
        public Gen2Password(String hex8) { value = Integer.parseUnsignedInt(hex8, 16); }
    }

    /** The powers of one antenna port, in centi-dBm. */
    public static class ReaderPortPower
    {
        final int port;
        private final int readPower;
        private final int writePower;

        public ReaderPortPower(int port, int readPower, int writePower)
        {
            this.port = port;
            this.readPower = readPower;
            this.writePower = writePower;
        }

        public int getReadPower() { return readPower; }

        public int getWritePower() { return writePower; }
    }
}
