/*
 * The host's part that Android plays on a device and Robolectric does not: RadioPlaybackService
 * bound as Android binds it for the app's MediaController, and the clock run forward while the
 * player's thread works. RadioStart and the tests share it.
 */
package com.privivel.radioperla

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.media3.session.MediaSessionService
import androidx.test.core.app.ApplicationProvider
import com.privivel.radioperla.playback.RadioPlaybackService
import java.time.Duration
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

class RadioHost : ExternalResource() {
    lateinit var service: ServiceController<RadioPlaybackService>

    public override fun before() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val component = ComponentName(app, RadioPlaybackService::class.java)
        val intent = Intent(MediaSessionService.SERVICE_INTERFACE).setComponent(component)
        service = Robolectric.buildService(RadioPlaybackService::class.java, intent).create()
        shadowOf(app).setComponentNameAndServiceForBindService(component, service.get().onBind(intent))
    }

    /** Session ids must be unique in a process, so each service goes with its test. */
    public override fun after() {
        service.destroy()
    }
}

/** Taps the button labelled [label], scrolled into view first. */
fun ComposeTestRule.tap(label: String) = onNodeWithText(label).performScrollTo().performClick()

/** Runs the main looper and the clock in 50 ms steps until [done] or [maxMs] of clock. */
fun ComposeTestRule.runClockUntil(maxMs: Long = 90_000, done: () -> Boolean): Boolean {
    repeat((maxMs / 50).toInt()) {
        waitForIdle()
        if (done()) return true
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(1)
    }
    waitForIdle()
    return done()
}
