package com.ralvotec.relio.tutorial

import android.app.Activity
import android.os.Looper
import android.view.ViewGroup
import com.ralvotec.relio.settings.GuideStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class TutorialRunTest {
    private val tours get() = GuideStore.current(RuntimeEnvironment.getApplication())!!.tutorials!!

    @Test
    fun theGlanceTourRunsFromItsFirstStepToItsEnd() {
        val t = tours
        val facts = mapOf("tiles" to "true", "paired" to "true")
        val run = TutorialRun(t.item(TutorialOffer.GLANCE)!!, TutorialMakers.group(t), null)
        run.settle(facts)
        assertEquals("card" to (1 to 5), run.current.id to run.position(facts))
        assertFalse(run.hasBack(facts))
        val seen = mutableListOf(run.current.id)
        while (run.next(facts)) seen += run.current.id
        assertEquals(listOf("card", "tiles", "connection", "call-sound", "end"), seen)
        assertTrue(run.isLast(facts))
        assertNull(run.unfinished(facts))
        // Unpaired, the connection step is hidden and Back passes over it.
        val unpaired = facts + ("paired" to "false")
        assertTrue(run.back(unpaired))
        assertEquals("call-sound" to (3 to 4), run.current.id to run.position(unpaired))
        assertTrue(run.back(unpaired))
        assertEquals("tiles", run.current.id)
    }

    @Test
    fun metStepsArePassedAndTheRunFollowsTheFacts() {
        val tut = tours.item("android-setup")!!
        val facts = mapOf("dev" to "true", "adbWifi" to "false", "callSound" to "starting")
        val run = TutorialRun(tut, "aosp", null)
        run.settle(facts)
        assertEquals("wireless-debugging", run.current.id)
        assertEquals(run.current, TutorialRun.firstUnmet(tut, "aosp", facts))
        // Developer options are on, so there is nothing to go back to.
        assertFalse(run.hasBack(facts))
        assertFalse(run.follow(facts))
        val on = facts + ("adbWifi" to "true")
        assertTrue(run.follow(on))
        assertEquals("start", run.current.id)
        assertEquals(listOf("code"), TutorialRun.together(tut, run.current, "aosp", on).map { it.id })
        assertEquals("start", run.unfinished(on)?.id)
        assertNull(run.unfinished(on + ("callSound" to "ready")))
    }

    @Test
    fun theGuideNamesOnlyScreensAndFactsTheAppKnows() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(GuideStore.available(app))
        assertEquals("texts", GuideStore.current(app)!!.problem("texts-not-arriving")?.group)
        for (tut in tours.items) for (s in tut.steps) {
            s.targets["android"]?.let { assertTrue(it, it in TutorialTargets.ANDROID) }
            s.routes["android"]?.let { assertTrue(it, it in TutorialTargets.ROUTES) }
            s.opens?.let { assertTrue(it, it in TutorialTargets.OPENS) }
            listOfNotNull(s.whenExpr, s.doneExpr).forEach { Condition.parse(it) }
        }
        val (id, step) = TutorialRun.entryStep("fix:carrier-menus-off")!!
        assertTrue("fix:carrier-menus-off" in tours.item(id)!!.entries)
        assertNull(step)
    }

    @Test
    fun aTargetThatNeverShowsIsReportedMissingOnceWhenTheLayerIsSizedDuringTheSearch() {
        val a = Robolectric.buildActivity(Activity::class.java).setup().get()
        val layer = CoachMarkLayer(a)
        var missing = 0
        layer.onMissing = { missing++; false }
        // As TutorialRunner.attach does: added, then shown before its first layout.
        a.findViewById<ViewGroup>(android.R.id.content)!!.addView(layer)
        layer.show(CoachMarkLayer.Content("Tour", "1/1", 1, 1, "Step", "Text", null, null, null, null, false, null,
            "nowhere", "next", "Not here", { it }, null, null, null, "Next", false, {}, {}, {}))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals(1, missing)
    }
}
