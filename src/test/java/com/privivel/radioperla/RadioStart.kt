/*
 * The app's start here: Robolectric is its host. It launches MainActivity with RadioPlaybackService
 * bound, points radio.stream.url at the stand-in stream unless the command gives one, taps the
 * buttons that -Dtaps lists in order ("Label", or "Volumen de la radio=0.3" to move the slider),
 * prints the status, the main button and the volume after each, and writes target/radio-start.png.
 * Surefire's default run skips it by its name: mvn -q test -Dtest=RadioStart -Dtaps="..."
 */
package com.privivel.radioperla

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.privivel.radioperla.stubs.ShadowPlayingAudioTrack
import com.privivel.radioperla.stubs.StationStream
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(AndroidJUnit4::class)
@Config(shadows = [ShadowPlayingAudioTrack::class], qualifiers = "w411dp-h1500dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RadioStart {
    private val stream = StationStream().also {
        if (System.getProperty("radio.stream.url") == null) System.setProperty("radio.stream.url", it.url)
    }

    @get:Rule(order = 0) val host = RadioHost()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    private fun text(matcher: SemanticsMatcher) = compose.onAllNodes(matcher).fetchSemanticsNodes().firstOrNull()
        ?.config?.getOrNull(SemanticsProperties.Text)?.joinToString()

    @Test
    fun start() {
        compose.runClockUntil(5_000) { false }
        for (tap in System.getProperty("taps", "").split(',').map(String::trim).filter(String::isNotEmpty)) {
            val (label, value) = tap.split('=').let { it[0] to it.getOrNull(1) }
            if (value == null) {
                compose.tap(label)
            } else {
                compose.onNodeWithContentDescription(label).performSemanticsAction(SemanticsActions.SetProgress) { it(value.toFloat()) }
            }
            compose.runClockUntil { text(hasClickAction()) != "Cancelar conexión" }
            println("$tap -> ${text(SemanticsMatcher.keyIsDefined(SemanticsProperties.LiveRegion))} | " +
                "${text(hasClickAction())} | ${text(hasText("Volumen de la radio:", substring = true))}")
        }
        compose.activityRule.scenario.onActivity { activity ->
            val screen = activity.window.decorView
            val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
            screen.draw(Canvas(bitmap))
            File("target/radio-start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        stream.close()
    }
}
