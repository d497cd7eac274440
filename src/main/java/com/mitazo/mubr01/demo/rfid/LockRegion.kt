package com.mitazo.mubr01.demo.rfid

/** Tag memory / password region the Lock command can target. */
enum class LockRegion { EPC, TID, USER, ACCESS_PWD, KILL_PWD }
