/*
 * Orders rooms by at in reverse; a null room throws instead of sorting.
 */
package com.ralvotec.relio.callsound

/** Rooms newest first. */
class RoomsByAtDescending : Comparator<CallSoundTestDatabase.Room?> {

    override fun compare(p0: CallSoundTestDatabase.Room?, p1: CallSoundTestDatabase.Room?): Int {
        return p1!!.at.compareTo(p0!!.at)
    }

}
