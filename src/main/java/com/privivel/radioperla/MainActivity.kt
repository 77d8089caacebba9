/*
 * Hosts the radio screen: it renders the view model's state with Compose and sends each user
 * action back to the view model or out to another app through an intent. The view model is
 * connected in onStart and disconnected in onStop, and state is collected with lifecycle
 * awareness, so both run only while the activity is started. Opening a link or sharing shows a
 * long toast when no app can handle the intent.
 */
package com.privivel.radioperla

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.runtime.getValue
import androidx.compose.ui.graphics.toArgb
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.privivel.radioperla.playback.RadioViewModel
import com.privivel.radioperla.ui.PerlaBackground
import com.privivel.radioperla.ui.RadioScreen
import com.privivel.radioperla.ui.RadioTheme

class MainActivity : ComponentActivity() {
    /**
     * Scoped to the activity and kept across configuration changes, so a rotation reuses this
     * instance for the connect and disconnect calls.
     */
    private val radio: RadioViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A transparent dark status bar lets content draw behind it, while the navigation bar is
        // filled with the app background colour.
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(android.graphics.Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.dark(PerlaBackground.toArgb()),
        )
        setContent {
            RadioTheme {
                // Collection stops below STARTED, which matches the window between connect() and
                // disconnect().
                val state by radio.state.collectAsStateWithLifecycle()
                RadioScreen(
                    state = state,
                    onPlayPause = radio::togglePlayback,
                    onStop = radio::stop,
                    onReconnect = radio::reconnect,
                    onVolume = radio::setVolume,
                    onWebsite = { openLink(RadioConfig.WEBSITE_URL) },
                    onSchedule = { openLink(RadioConfig.SCHEDULE_URL) },
                    onShare = ::shareRadio,
                )
            }
        }
    }

    override fun onStart() {
        super.onStart()
        radio.connect()
    }

    override fun onStop() {
        // Every onStart call to connect() is matched here by one disconnect() call.
        radio.disconnect()
        super.onStop()
    }

    private fun openLink(url: String) {
        try {
            // A URL with no app that can handle it throws ActivityNotFoundException, which the
            // catch below turns into a toast.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(this, "No hay un navegador disponible.", Toast.LENGTH_LONG).show()
        }
    }

    private fun shareRadio() {
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(
                Intent.EXTRA_TEXT,
                "Escucha ${RadioConfig.STATION_NAME}. ${RadioConfig.SLOGAN}. ${RadioConfig.WEBSITE_URL}",
            )
        }
        try {
            // The chooser shows the app picker on every share instead of reusing a default app.
            startActivity(Intent.createChooser(intent, "Compartir Emisora Ejemplo"))
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(this, "No hay aplicaciones para compartir.", Toast.LENGTH_LONG).show()
        }
    }
}
