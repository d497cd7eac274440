/*
 * Region choices that ZenmeLioReader passes to and from the module's region parameters.
 */
package com.norrilin;

public class Region
{
    public enum RegionE
    {
        NA,
        China,
        China2,
        Europe1,
        Europe3,
        Korea,
        IN,
        OPEN,
        Unknown
    }
}
