/*
 * Runs on Robolectric and passes fixed arguments to the imported helpers. It then asserts that the
 * results hold the same channel id, name and importance, intent action, shortcut id and cutout
 * mode. noOp is only called, so the test runs it without checking anything.
 */
package com.example.minmin

import android.app.NotificationManager
import android.content.Intent
import android.view.WindowManager
import androidx.core.graphics.m
import androidx.core.graphics.noOp
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ExternalSyntheticApiModelOutline0Test {
    // The ProgressStyle and AconfigStorageReadException helpers need API 36; the tests run on 35.
    @Test
    fun outlineHelpersCallThePlatform() {
        val activity = Host().activity
        val channel = m("updates", "Updates", NotificationManager.IMPORTANCE_LOW)
        assertEquals(listOf("updates", "Updates", NotificationManager.IMPORTANCE_LOW), listOf(channel.id, channel.name, channel.importance))
        assertEquals("work", m(Intent("work")).intent.action)
        assertEquals("s1", m(activity, "s1").setShortLabel("label").build().id)
        val params = WindowManager.LayoutParams()
        m(params, WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES)
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES, params.layoutInDisplayCutoutMode)
        noOp()
    }
}
