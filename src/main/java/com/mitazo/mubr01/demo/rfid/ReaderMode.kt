package com.mitazo.mubr01.demo.rfid

/** Active/Passive operating modes with their SDK values. */
enum class ReaderMode(val sdkValue: Int) {
    /**
     * sdkValue, not ordinal, is the SDK number, so reordering entries keeps it.
     */
    PASSIVE(0),
    ACTIVE(1),
}
