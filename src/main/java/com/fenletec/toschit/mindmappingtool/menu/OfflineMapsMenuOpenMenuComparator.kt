/*
 * Orders map item bindings by the number in each item's lastChangeAsInt text, largest first.
 */
package com.fenletec.toschit.mindmappingtool.menu

import com.fenletec.toschit.mindmappingtool.databinding.MapItemBinding

import java.util.Comparator

import kotlin.comparisons.compareValues

class OfflineMapsMenuOpenMenuComparator<T : MapItemBinding> : Comparator<T> {

    /*Sort the items after there date
     *newest first*/
    override fun compare(o1: T, o2: T): Int {

        // Passing o2 before o1 reverses the ascending order; text that is not a valid long makes
        // parseLong throw NumberFormatException.
        return compareValues(
                java.lang.Long.parseLong((o2.lastChangeAsInt.text).toString())
                , java.lang.Long.parseLong((o1.lastChangeAsInt.text).toString())
        )
    }
}
