/*
 * Drives MainActivity under Robolectric with RadioPlaybackService bound by RadioHost, checking the
 * first screen, the message after the service closes, the link and share intents and the help
 * dialog. Taps go through the Compose test rule, started intents are read back from Robolectric's
 * record of the activity, and toasts from ShadowToast. Rule order matters: RadioHost's before()
 * binds the service before the Compose rule launches the activity, so the activity's controller
 * can find it.
 */
package com.privivel.radioperla

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(AndroidJUnit4::class)
class MainActivityTest {
    @get:Rule(order = 0) val host = RadioHost()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Takes the next intent from Robolectric's queue of intents the activity started, so each call
     * checks the intent from the tap just before it.
     */
    private fun nextStarted(): Intent = shadowOf(compose.activity).nextStartedActivity

    private fun withoutApps(block: () -> Unit) {
        // With checkActivities on, Robolectric's startActivity throws ActivityNotFoundException
        // when nothing resolves the intent, and the app answers that with a toast. Nothing turns
        // it off again, so taps inside block come last in a test.
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).checkActivities(true)
        block()
    }

    @Test
    fun startShowsTheReadyScreenAndEnablesTheSliderOnceConnected() {
        listOf("Radio Perla Guadalajara", "RADIO EN VIVO", "Lista para escuchar", "Reproducir radio en vivo", "Detener",
            "Reconectar", "Volumen de la radio: 80 %", "Ver horarios", "Ir al sitio web", "Compartir esta app", "Ayuda rápida")
            .forEach { compose.onNodeWithText(it).assertExists() }
        // The slider stays disabled until the controller connects; assertIsEnabled throws, so
        // runCatching turns it into a predicate, and the assertion below reports a real failure
        // once 5 s of clock have run out.
        compose.runClockUntil(5_000) {
            runCatching { compose.onNodeWithContentDescription("Volumen de la radio").assertIsEnabled() }.isSuccess
        }
        compose.onNodeWithContentDescription("Volumen de la radio").assertIsEnabled()
    }

    @Test
    fun aClosedServiceShowsTheControllersMessage() {
        // A predicate of false never finishes, so this runs all 5 s of clock and gives the
        // controller time to connect before the service goes away.
        compose.runClockUntil(5_000) { false }
        // Destroying the service ends its session under the connected controller. before() then
        // builds and binds a fresh service, so the rule's own after() at the end destroys a live
        // service rather than this one twice.
        host.after()
        host.before()
        compose.runClockUntil(5_000) { false }
        compose.onNodeWithText("Se cerró el reproductor. Pulsa Reconectar para abrirlo de nuevo.").assertExists()
    }

    @Test
    fun scheduleAndWebsiteOpenTheirLinksOrToastWithoutBrowser() {
        compose.tap("Ver horarios")
        nextStarted().let {
            assertEquals(Intent.ACTION_VIEW, it.action)
            assertEquals(RadioConfig.SCHEDULE_URL, it.dataString)
        }
        compose.tap("Ir al sitio web")
        nextStarted().let {
            assertEquals(Intent.ACTION_VIEW, it.action)
            assertEquals(RadioConfig.WEBSITE_URL, it.dataString)
        }
        withoutApps {
            compose.tap("Ver horarios")
            assertEquals("No hay un navegador disponible.", ShadowToast.getTextOfLatestToast())
        }
    }

    @Test
    fun shareOpensTheChooserOrToastsWithoutApps() {
        compose.tap("Compartir esta app")
        // Sharing goes through a chooser that wraps the ACTION_SEND intent in EXTRA_INTENT.
        val chooser = nextStarted()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("Compartir Emisora Ejemplo", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE))
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("text/plain", send.type)
        assertEquals(
            "Escucha Emisora Ejemplo. Tu radio, tu voz, tu estilo. ${RadioConfig.WEBSITE_URL}",
            send.getStringExtra(Intent.EXTRA_TEXT),
        )
        withoutApps {
            compose.tap("Compartir esta app")
            assertEquals("No hay aplicaciones para compartir.", ShadowToast.getTextOfLatestToast())
        }
    }

    @Test
    fun quickHelpOpensAndClosesItsDialog() {
        compose.tap("Ayuda rápida")
        // The help text holds more than this phrase, hence substring; after Entendido the dialog
        // has left the tree.
        compose.onNodeWithText("Presiona Reproducir", substring = true).assertExists()
        compose.onNodeWithText("Entendido").performClick()
        compose.onNodeWithText("Presiona Reproducir", substring = true).assertDoesNotExist()
    }
}
