package com.mitazo.mubr01.demo.rfid

/** Gen2 memory banks. */
enum class MemBank { RESERVED, EPC, TID, USER }
