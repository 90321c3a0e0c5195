/*
 * Orders map item bindings newest first, by the number after the first six characters of their
 * last-change text.
 */
package com.fenletec.toschit.mindmappingtool.menu

import com.fenletec.toschit.mindmappingtool.databinding.MapItemBinding

/** Sortiert Karteneinträge absteigend nach der letzten Änderungszeit (Zahl im Text ab Index 6). */
class MapLastChangeComparator<T> : Comparator<T> {
    /**
     * Comparing o2's value against o1's reverses the natural order, so values 100 and 200 sort 200
     * first. Any item that is not a MapItemBinding, or whose text after index 6 is not a number,
     * throws.
     */
    override fun compare(o1: T, o2: T): Int =
        compareValues(
            (o2 as MapItemBinding).lastChangeAsInt.text.subSequence(
                6,
                o2.lastChangeAsInt.text.length
            ).toString().toLong(),
            (o1 as MapItemBinding).lastChangeAsInt.text.subSequence(
                6,
                o1.lastChangeAsInt.text.length
            ).toString().toLong()
        )
}
