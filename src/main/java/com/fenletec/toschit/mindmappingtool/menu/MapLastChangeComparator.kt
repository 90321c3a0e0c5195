package com.fenletec.toschit.mindmappingtool.menu

import com.fenletec.toschit.mindmappingtool.databinding.MapItemBinding

/** Sortiert Karteneinträge absteigend nach der letzten Änderungszeit (Zahl im Text ab Index 6). */
class MapLastChangeComparator<T> : Comparator<T> {
    /**
     * The arguments are swapped so that newer entries come first. The first six characters are
     * skipped, so a six-character prefix followed by "1700" yields 1700. Shorter or non-numeric
     * text, or a non-MapItemBinding item, throws.
     */
    override fun compare(p0: T, p1: T): Int =
        compareValues(
            (p1 as MapItemBinding).lastChangeAsInt.text.subSequence(
                6,
                p1.lastChangeAsInt.text.length
            ).toString().toLong(),
            (p0 as MapItemBinding).lastChangeAsInt.text.subSequence(
                6,
                p0.lastChangeAsInt.text.length
            ).toString().toLong()
        )
}
