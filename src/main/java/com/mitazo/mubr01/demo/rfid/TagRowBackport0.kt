package com.mitazo.mubr01.demo.rfid

/** Empty holder class with no members. */
internal object TagRowBackport0
