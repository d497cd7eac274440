package com.norrilin;

/** Byte, short, int and hex conversions; multi-byte values are big-endian, hex is upper case. */
public class Functional
{
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    public static short bytes_Short16(byte[] data, int pos)
    {
        return (short)(((data[pos] & 0xFF) << 8) | (data[pos + 1] & 0xFF));
    }

    public static byte[] short_To_bytes(short v)
    {
        return new byte[] { (byte)(v >> 8), (byte)v };
    }

    public static byte[] Int_To_bytes(int v)
    {
        return new byte[] { (byte)(v >> 24), (byte)(v >> 16), (byte)(v >> 8), (byte)v };
    }

    public static String byte_HexString(byte b)
    {
        return new String(new char[] { HEX[(b >> 4) & 0xF], HEX[b & 0xF] });
    }

    public static String bytes_Hexstr(byte[] data)
    {
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data)
            sb.append(HEX[(b >> 4) & 0xF]).append(HEX[b & 0xF]);
        return sb.toString();
    }

    public static String shorts_HexStr(short[] data)
    {
        StringBuilder sb = new StringBuilder(data.length * 4);
        for (short s : data)
            sb.append(byte_HexString((byte)(s >> 8))).append(byte_HexString((byte)s));
        return sb.toString();
    }

    private static int digit(String hex, int i)
    {
        int d = Character.digit(hex.charAt(i), 16);
        if (d < 0)
            throw new NumberFormatException("Not a hex digit in " + hex);
        return d;
    }

    /** An odd number of digits is completed with a trailing 0: "E20" gives E2 00. */
    public static byte[] hexstr_Bytes(String hex)
    {
        if (hex.length() % 2 != 0)
            hex = hex + "0";
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++)
            data[i] = (byte)((digit(hex, i * 2) << 4) | digit(hex, i * 2 + 1));
        return data;
    }

    /** Four hex digits per word: "ABCD1234" gives {0xABCD, 0x1234}. */
    public static short[] hexstr_Short16s(String hex)
    {
        if (hex.length() % 4 != 0)
            throw new NumberFormatException("Not whole 16-bit words: " + hex);
        short[] data = new short[hex.length() / 4];
        for (int i = 0; i < data.length; i++)
            data[i] = (short)((digit(hex, i * 4) << 12) | (digit(hex, i * 4 + 1) << 8)
                    | (digit(hex, i * 4 + 2) << 4) | digit(hex, i * 4 + 3));
        return data;
    }
}
