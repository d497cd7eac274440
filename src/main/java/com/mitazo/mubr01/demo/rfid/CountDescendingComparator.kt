package com.mitazo.mubr01.demo.rfid

/** Comparator that sorts [TagRow] by **descending** hit count. */
private class CountDescendingComparator : Comparator<TagRow> {
    /**
     * Operands are swapped to reverse order: count 5 sorts before 2.
     */
    override fun compare(a: TagRow, b: TagRow): Int = b.count.compareTo(a.count)
}
