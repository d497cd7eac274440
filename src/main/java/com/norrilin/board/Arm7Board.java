package com.norrilin.board;

import com.norrilin.ReaderException;

/** Operations of a reader on an ARM7 main board. */
public interface Arm7Board
{
    void ResetModule_arm7b() throws ReaderException;
}
