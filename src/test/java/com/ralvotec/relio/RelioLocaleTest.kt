package com.ralvotec.relio

import android.app.LocaleManager
import app.tether.R
import com.ralvotec.relio.settings.GuideStore
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RelioLocaleTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun eachOfferedLanguageShowsItsOwnStringsAndGuide() {
        for (tag in RelioLocale.supported(app)) {
            RelioLocale.choose(app, tag)
            // Android applies the app's locale to its resources; Robolectric's LocaleManager only keeps it.
            val chosen = app.getSystemService(LocaleManager::class.java)!!.applicationLocales[0]
            RuntimeEnvironment.setQualifiers("+b+" + chosen.toLanguageTag().replace('-', '+'))
            assertEquals(tag, app.getString(R.string.gd_lang))
            assertEquals(tag, GuideStore.current(app)?.language)
        }
    }
}
