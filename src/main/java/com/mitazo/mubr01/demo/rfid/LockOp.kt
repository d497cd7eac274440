package com.mitazo.mubr01.demo.rfid

/** Lock action applied to a memory region. */
enum class LockOp { LOCK, UNLOCK, PERMALOCK }
