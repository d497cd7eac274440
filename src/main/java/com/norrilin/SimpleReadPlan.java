package com.norrilin;

/** Reads on the given antenna ports. */
public class SimpleReadPlan
{
    final int[] ants;

    public SimpleReadPlan(int[] ants) { this.ants = ants; }
}
