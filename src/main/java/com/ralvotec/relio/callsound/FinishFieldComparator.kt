/*
 * Sorts FieldTest results ascending by their order field via compareValues.
 */
package com.ralvotec.relio.callsound

class FinishFieldComparator : java.util.Comparator<FieldTest.Result> {
    override fun compare(a: FieldTest.Result, b: FieldTest.Result): Int = compareValues(a.order, b.order)
}
