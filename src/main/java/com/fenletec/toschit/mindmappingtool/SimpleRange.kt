/*
 * Holds a start index, a child count and an inclusive end, unchecked against each other.
 */
package com.fenletec.toschit.mindmappingtool

class SimpleRange(val start: Int, val childCount: Int, val inclusiveEnd: Int)
