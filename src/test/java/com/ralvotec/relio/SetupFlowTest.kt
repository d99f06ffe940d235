package com.ralvotec.relio

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class SetupFlowTest {
    @Test
    fun theLanguageIsAskedOnlyInAFirstRunWithoutOneOrWhenAskedFor() {
        assertTrue(SetupFlow.showsLanguage(false, false, null))
        assertFalse(SetupFlow.showsLanguage(false, false, "fa"))
        assertFalse(SetupFlow.showsLanguage(false, true, null))
        assertTrue(SetupFlow.showsLanguage(true, true, "en"))
    }

    @Test
    fun theSystemLanguageMatchesByTagThenByLanguageAndComesFirst() {
        val shipped = listOf("en", "pt-BR", "fa", "zh-Hans")
        assertEquals("pt-BR", SetupFlow.systemMatch(shipped, "PT-br"))
        assertEquals("pt-BR", SetupFlow.systemMatch(shipped, "pt_PT"))
        assertEquals("en", SetupFlow.systemMatch(shipped, "ja-JP"))
        assertEquals(listOf("fa", "en", "pt-BR", "zh-Hans"), SetupFlow.languageOrder(shipped, "fa-IR"))
        assertEquals(listOf("de", "fr"), SetupFlow.languageOrder(listOf("de", "fr"), "ja"))
    }

    @Test
    fun theAndroidStartShowsOnlyWhereThisPhoneHasSomethingToDo() {
        assertTrue(SetupFlow.androidStartShown(PairLogic.PAIR))
        assertTrue(SetupFlow.androidStartShown(PairLogic.IN_CALL))
        assertFalse(SetupFlow.androidStartShown(PairLogic.CONNECTING))
        assertFalse(SetupFlow.androidStartShown(PairLogic.NUMBER))
    }

    @Test
    fun anInstallPairedBeforeTheFirstRunFlagIsAnUpgrade() {
        assertTrue(SetupFlow.isUpgrade(false, false, paired = false, centrals = 0, adbPaired = true))
        assertFalse(SetupFlow.isUpgrade(false, true, paired = true, centrals = 1, adbPaired = true))
        assertFalse(SetupFlow.isUpgrade(false, false, paired = false, centrals = 0, adbPaired = false))
    }

    @Test
    fun theTermsSheetIsDueOnceForAnExistingInstallOnly() {
        val existing = TermsRules.state(accepted = false, firstRunNeeded = false)
        assertTrue(TermsRules.sheetDue(existing, false, false, false, true, false))
        assertFalse(TermsRules.sheetDue(existing, false, false, false, true, shown = true))
        assertFalse(TermsRules.sheetDue(TermsRules.state(true, false), false, false, false, true, false))
        assertFalse(TermsRules.sheetDue(TermsRules.state(false, true), false, false, false, true, false))
    }
}
