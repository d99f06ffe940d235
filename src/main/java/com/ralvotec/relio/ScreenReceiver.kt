package com.ralvotec.relio

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import app.tether.TetherApp

/** Steps pairing on screen changes; an unlock resumes looking when the record asks for it. */
internal class ScreenReceiver(private val a: TetherApp) : BroadcastReceiver() {
    override fun onReceive(c: Context, i: Intent) {
        // Handled on the pairing thread; an unlock extends looking only when the record resumes.
        PairWatch.handler.post {
            if (i.action == Intent.ACTION_USER_PRESENT &&
                PairWatch.record(a).resumes(PairWatch.wall())) PairWatch.look()
            PairWatch.step()
        }
    }
}
