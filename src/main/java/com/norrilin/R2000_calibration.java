package com.norrilin;

/** R2000 chip commands (tag LED). */
public class R2000_calibration
{
    public enum R2000cmd
    {
        Tagled
    }

    public class TagLED_DATA
    {
        byte[] data;
        int len;
        HardWareDetector.Module_Type module;

        public TagLED_DATA(byte[] data, int len, HardWareDetector.Module_Type module)
        {
            this.data = data;
            this.len = len;
            this.module = module;
        }
    }

    /** The frame for cmd around data. The chip's command codes are not known to this SDK. */
    public byte[] GetSendCmd(R2000cmd cmd, byte[] data)
    {
        throw new UnsupportedOperationException("GetSendCmd " + cmd);
    }

    public static void Copyto(TagLED_DATA from, TagLED_DATA to)
    {
        to.data = from.data;
        to.len = from.len;
        to.module = from.module;
    }
}
