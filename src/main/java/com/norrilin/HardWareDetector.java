/*
 * Identifies the main board and radio module behind a communication link by sending a version
 * query through a SerialReader layered on an SLBthReader, then turning the two numbers it reports
 * into enum constants. Those numbers are used directly as ordinals, so the declaration order of
 * the MaindBoard_Type and Module_Type constants is part of the decoding. Inserting or reordering
 * constants changes which hardware a reported number means.
 */
package com.norrilin;

import com.communication.inf.Communication;
import com.zenmelio.SLBthReader;
import com.zenmelio.SerialReader;

public class HardWareDetector
{
    public enum MaindBoard_Type
    {
        MAINBOARD_SERIAL,
        MAINBOARD_ARM7,
        MAINBOARD_WIFI
    }

    public enum Module_Type
    {
        MODOULE_M5E,
        MODOULE_M5E_C,
        MODOULE_M6E,
        MODOULE_R902_M1S,
        MODOULE_R902_M2S,
        MODOULE_SLR1100,
        MODOULE_SLR1200,
        MODOULE_SLR3000,
        MODOULE_SLR3100,
        MODOULE_SLR3200,
        MODOULE_SLR5100,
        MODOULE_SLR5200,
        MODOULE_SLR5300,
        MODOULE_SIM3100,
        MODOULE_SIM3500,
        MODOULE_SIM3600,
        MODOULE_SIM5100,
        MODOULE_SIM5500,
        MODOULE_SIM5600,
        MODOULE_SIM7100,
        MODOULE_SIM7500,
        MODOULE_SIM7600
    }

    /**
     * GetHwVer fills only board and module, so logictype stays null, isGpioCants false and
     * GpioCants 0.
     */
    public static class HardwareDetails
    {
        public MaindBoard_Type board;
        public ReaderType.ReaderTypeE logictype;
        public Module_Type module;
        public boolean isGpioCants;
        public int GpioCants;
    }

    /** Asks the module on comm what board and module it is. */
    public static HardwareDetails GetHwVer(Communication comm) throws ReaderException
    {
        SerialReader.Version v = new SerialReader(new SLBthReader(comm)).GetVersion();
        // Indices at or past the enum length are rejected with an OpFailedException. For example,
        // MaindBoard_Type has three constants, so a reported board of 3 fails while board 1 yields
        // MAINBOARD_ARM7.
        if (v.board >= MaindBoard_Type.values().length || v.module >= Module_Type.values().length)
            throw new OpFailedException(ReaderException.ERROR.UNDEFINE_EORROR, "NO the module");
        HardwareDetails details = new HardwareDetails();
        details.board = MaindBoard_Type.values()[v.board];
        details.module = Module_Type.values()[v.module];
        return details;
    }

    /** The same question in Update mode, when the module may be in its bootloader. */
    public static HardwareDetails GetHwVer2(Communication comm) throws ReaderException
    {
        // Sends exactly the query GetHwVer sends, with no separate handling for the bootloader
        // state.
        return GetHwVer(comm);
    }
}
