/*
 * Holds the string keys that identify communication and reader parameters. Each value equals its
 * constant's name, and the string itself is what identifies the parameter, so changing a value
 * changes the key every caller must pass. ZenmeLioReader registers every Reader_* key below with a
 * type and a way to get or set it.
 */
package com.norrilin;

/** Keys of Communication.Comm_SetParam/Comm_GetParam and Reader.paramSet/paramGet. */
public class ParamNames
{
    public static final String Communication_mode = "Communication_mode";
    public static final String Communication_module = "Communication_module";
    public static final String Communication_isGpioCtrant = "Communication_isGpioCtrant";
    public static final String Communication_Gpioctrants = "Communication_Gpioctrants";
    public static final String Communication_Hardware = "Communication_Hardware";
    /**
     * Reader_Read_Plan, Reader_Tagop_Antenna and Reader_Gen2_AccessPassword are kept by the reader
     * object itself in ZenmeLioReader. The other non-Perma keys there are fetched from the module
     * on each get.
     */
    public static final String Reader_Read_Plan = "Reader_Read_Plan";
    public static final String Reader_Radio_PortPowerList = "Reader_Radio_PortPowerList";
    public static final String Reader_Radio_PortReadPowerList = "Reader_Radio_PortReadPowerList";
    public static final String Reader_Radio_PortWritePowerList = "Reader_Radio_PortWritePowerList";
    public static final String Reader_Region_Id = "Reader_Region_Id";
    public static final String Reader_Region_SupportedRegions = "Reader_Region_SupportedRegions";
    public static final String Reader_Gen2_Session = "Reader_Gen2_Session";
    public static final String Reader_Gen2_Target = "Reader_Gen2_Target";
    public static final String Reader_Gen2_Q = "Reader_Gen2_Q";
    public static final String Reader_Gen2_FixedQ = "Reader_Gen2_FixedQ";
    public static final String Reader_Gen2_AccessPassword = "Reader_Gen2_AccessPassword";
    public static final String Reader_Tagop_Antenna = "Reader_Tagop_Antenna";
    public static final String Reader_Version_Software = "Reader_Version_Software";
    public static final String Reader_Version_Hardware = "Reader_Version_Hardware";
    public static final String Reader_Radio_Temperature = "Reader_Radio_Temperature";
    public static final String Reader_Version_SupportedProtocols = "Reader_Version_SupportedProtocols";
    public static final String Reader_DeviceName = "Reader_DeviceName";
    /**
     * In ZenmeLioReader the Perma keys, like Reader_DeviceName, read and write the board's stored
     * power-on registers instead of the module's live settings.
     */
    public static final String Reader_Perma_Region_Id = "Reader_Perma_Region_Id";
    public static final String Reader_Perma_Radio_PortPowerList = "Reader_Perma_Radio_PortPowerList";
    public static final String Reader_Perma_Gen2_Session = "Reader_Perma_Gen2_Session";
    public static final String Reader_Perma_Gen2_Target = "Reader_Perma_Gen2_Target";
    public static final String Reader_Perma_Gen2_Q = "Reader_Perma_Gen2_Q";
}
