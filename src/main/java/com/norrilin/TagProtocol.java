/*
 * Tag air protocols; ZenmeLioReader reports the module's supported ones as an array of these.
 */
package com.norrilin;

public enum TagProtocol
{
    GEN2,
    ISO180006B,
    IPX64,
    IPX256
}
