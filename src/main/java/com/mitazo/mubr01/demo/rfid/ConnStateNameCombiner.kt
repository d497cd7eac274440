package com.mitazo.mubr01.demo.rfid


/** Combines the current `conn` flow and device names into [Pair]. */
private object ConnStateNameCombiner {
    /**
     * Pairs the values unchanged; a null name passes through as is.
     */
    @Suppress("unused")
    operator fun invoke(conn: ConnState, name: String?): Pair<ConnState, String?> = conn to name
}
