/*
 * Plays the live stream end to end: the app's player, in RadioPlaybackService bound by RadioHost,
 * reads audio from a local StationStream server while MainActivity shows the state. Each test taps
 * buttons through the Compose rule, then runs the clock until a status text or a player field
 * shows the result, reading the player straight from the service's session.
 * ShadowPlayingAudioTrack lets the player leave buffering and report playing. The stream URL
 * reaches the app through the radio.stream.url system property, set when the test class is built
 * and cleared after each test.
 */
package com.privivel.radioperla

import android.app.Application
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.os.Bundle
import android.os.SystemClock
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.lifecycle.Lifecycle
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionToken
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.privivel.radioperla.playback.RadioPlaybackService
import com.privivel.radioperla.stubs.ShadowPlayingAudioTrack
import com.privivel.radioperla.stubs.StationStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(shadows = [ShadowPlayingAudioTrack::class])
class PlaybackTest {
    /**
     * Field initializers run when JUnit builds the test instance, before the rules start the
     * service and the activity, so the app sees this URL from its start.
     */
    private val stream = StationStream().also { System.setProperty("radio.stream.url", it.url) }

    @get:Rule(order = 0) val host = RadioHost()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * single() throws unless the service holds exactly one session.
     */
    private val player: Player get() = host.service.get().sessions.single().player

    @After
    fun closeStream() {
        // Clearing the property keeps later test classes from reading the URL of a server that is
        // gone.
        stream.close()
        System.clearProperty("radio.stream.url")
    }

    /**
     * Unlike assertExists, this returns false instead of throwing, so it can serve as a
     * runClockUntil predicate.
     */
    private fun shows(text: String) = compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    private fun tapAndWaitFor(label: String, status: String) {
        compose.tap(label)
        // Runs up to the default 90 s of clock; the status text doubles as the failure message.
        assertTrue(status, compose.runClockUntil { shows(status) })
    }

    private fun playLive() = tapAndWaitFor("Reproducir radio en vivo", "Estás escuchando Onda Central en vivo")

    @Test
    fun playReachesTheLiveStreamAndASecondEarlyTapCancelsIt() {
        playLive()
        compose.onNodeWithText("Pausar radio").assertExists()
        compose.onNodeWithText("Onda Central FM").assertExists()
        // The first request that reached the server carried the app's User-Agent.
        assertEquals(RadioConfig.USER_AGENT, stream.userAgents.first())

        // Before the controller exists, taps queue a play and then cancel it.
        compose.tap("Detener")
        // The click action is captured while the activity is resumed, then called directly while
        // the activity is only CREATED, that is, stopped.
        val play = compose.onNodeWithText("Reproducir radio en vivo").fetchSemanticsNode().config[SemanticsActions.OnClick].action!!
        val scenario = compose.activityRule.scenario
        scenario.moveToState(Lifecycle.State.CREATED)
        // The second call undoes the first, so after resuming and 3 s of clock nothing plays: the
        // screen is back at ready and playWhenReady is false.
        play()
        play()
        scenario.moveToState(Lifecycle.State.RESUMED)
        compose.runClockUntil(3_000) { false }
        assertTrue(shows("Lista para escuchar"))
        assertFalse(player.playWhenReady)
    }

    @Test
    fun pauseAndResume() {
        playLive()
        tapAndWaitFor("Pausar radio", "Radio en pausa")
        assertFalse(player.isPlaying)
        playLive()
    }

    @Test
    fun stopStopsThePlayerAndTheService() {
        playLive()
        tapAndWaitFor("Detener", "Lista para escuchar")
        // Stop leaves the player IDLE rather than paused, and the service stops itself.
        assertEquals(Player.STATE_IDLE, player.playbackState)
        assertTrue(shadowOf(host.service.get()).isStoppedBySelf)
    }

    @Test
    fun reconnectPlaysOverANewConnection() {
        playLive()
        // Each new HTTP request adds a User-Agent, so a larger count after Reconectar proves a
        // fresh connection.
        val connections = stream.userAgents.size
        compose.tap("Reconectar")
        assertTrue(compose.runClockUntil { stream.userAgents.size > connections && player.isPlaying })
        assertTrue(shows("Estás escuchando Onda Central en vivo"))
    }

    @Test
    fun volumeIsSetSavedAndRestoredOnTheNextStart() {
        compose.runClockUntil(5_000) { false }
        // Moves the slider to 0.3 through its semantics action, as a drag would; the label then
        // reads 30 %.
        compose.onNodeWithContentDescription("Volumen de la radio").performSemanticsAction(SemanticsActions.SetProgress) { it(0.3f) }
        assertTrue(compose.runClockUntil(5_000) { player.volume == 0.3f })
        compose.onNodeWithText("Volumen de la radio: 30 %").assertExists()
        // The default of 0f makes a missing saved value fail.
        assertEquals(0.3f, app.getSharedPreferences("radio_perla", Context.MODE_PRIVATE).getFloat("volume", 0f))

        // The first activity is closed and the service rebuilt, so a volume of 0.3 read back
        // afterwards can only come from the saved preference, not the old player.
        compose.activityRule.scenario.close()
        host.after()
        host.before()
        ActivityScenario.launch(MainActivity::class.java).use {
            // player reads the new service's session, so this waits until that session exists.
            assertTrue(compose.runClockUntil(5_000) { host.service.get().sessions.isNotEmpty() })
            compose.onNodeWithText("Volumen de la radio: 30 %").assertExists()
            assertEquals(0.3f, player.volume)
        }
    }

    @Test
    fun unreachableStreamShowsItsErrorAfterTheRetries() {
        // With the server stopped, every connection attempt fails.
        stream.close()
        val start = SystemClock.uptimeMillis()
        compose.tap("Reproducir radio en vivo")
        assertTrue(compose.runClockUntil { shows("Reintentar radio") })
        // More than 30 s of clock must have passed, so the error shows only after the retries and
        // their waits, not on the first failure.
        assertTrue(SystemClock.uptimeMillis() - start > 30_000)
        assertTrue(shows("No se pudo conectar con la radio. Revisa tu conexión a internet y pulsa Reconectar."))
    }

    @Test
    fun badStatusShowsTheServersErrorAndRetryPlaysOnceTheStreamIsBack() {
        // Every request now gets 503 and no audio.
        stream.status = 503
        tapAndWaitFor("Reproducir radio en vivo", "Reintentar radio")
        assertTrue(shows("El servidor de la emisora no está disponible en este momento. Inténtalo de nuevo con Reconectar."))
        // Nine requests in all reached the server before the error showed.
        assertEquals(9, stream.userAgents.size)
        // Once the server answers 200 again, the Reintentar button must lead to live playback.
        stream.status = 200
        tapAndWaitFor("Reintentar radio", "Estás escuchando Onda Central en vivo")
    }

    @Test
    fun sessionPostsTheNotificationAndServesOtherControllersTheStationOnly() {
        playLive()
        // The foreground notification's channel carries the app's channel name string.
        val notification = shadowOf(host.service.get()).lastForegroundNotification!!
        val channel = app.getSystemService(NotificationManager::class.java)!!.getNotificationChannel(notification.channelId)
        assertEquals(app.getString(R.string.notification_channel_name), channel.name)

        // A second controller connects through a SessionToken, as another app would.
        val token = SessionToken(app, ComponentName(app, RadioPlaybackService::class.java))
        val future = MediaController.Builder(app, token).buildAsync()
        assertTrue(compose.runClockUntil(5_000) { future.isDone })
        val other = future.get()
        // It is offered the custom reconnect and stop commands, but not skipping to the next or
        // previous item.
        assertTrue(other.isSessionCommandAvailable(SessionCommand(RadioPlaybackService.ACTION_RECONNECT, Bundle.EMPTY)))
        assertTrue(other.isSessionCommandAvailable(SessionCommand(RadioPlaybackService.ACTION_STOP, Bundle.EMPTY)))
        assertFalse(other.isCommandAvailable(Player.COMMAND_SEEK_TO_NEXT))
        assertFalse(other.isCommandAvailable(Player.COMMAND_SEEK_TO_PREVIOUS))
        // Setting another item from outside must leave the session with the station's item alone
        // and its stream URL, as the wait and the URI check below confirm.
        other.setMediaItem(MediaItem.fromUri("http://127.0.0.1:9/other"))
        assertTrue(compose.runClockUntil(5_000) { player.currentMediaItem?.mediaId == RadioConfig.MEDIA_ID && player.mediaItemCount == 1 })
        assertEquals(stream.url, player.currentMediaItem!!.localConfiguration!!.uri.toString())
        other.release()
    }
}
