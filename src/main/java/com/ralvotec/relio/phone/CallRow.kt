package com.ralvotec.relio.phone

// One rendered row standing for one or more calls; [count] is how many.
data class CallRow(val calls: List<CallItem>) {
    /**
     * A row needs at least one call, since `first` throws on an empty list.
     */
    val count: Int get() = calls.size

    // Lead call of this row.
    val first: CallItem get() = calls.first()
}
