package com.welvitro.zebrabridge

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun ersterStartOeffnetEinstellungenMitPflichtMandant() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(activity.mainLooper).idleFor(java.time.Duration.ofSeconds(1))
        val start = shadowOf(activity).nextStartedActivity
        assertEquals(SettingsActivity::class.java.name, start.component?.className)
        assertTrue(start.getBooleanExtra("requires_mandant", false))
    }
}
