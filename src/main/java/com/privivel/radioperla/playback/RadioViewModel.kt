/*
 * Connects a MediaController to RadioPlaybackService asynchronously and mirrors the player's state
 * into one StateFlow of RadioUiState. connect() starts the controller future; its main-thread
 * callback stores the controller, attaches the listener and runs any play request queued in
 * pendingPlay while no controller existed. After that, each player event calls refresh(), which
 * overwrites most UI fields from the player. Commands call the player directly or send custom
 * session commands. disconnect() clears the controller and the queued request and releases the
 * future, and onCleared() calls it.
 */
package com.privivel.radioperla.playback

import android.app.Application
import android.content.ComponentName
import android.os.Bundle
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionToken
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Thin presentation bridge only.
 *
 * This ViewModel never opens HTTP connections and never plays audio by itself. It connects a
 * [MediaController] to [RadioPlaybackService], issues playback commands, and renders the
 * player's state.
 */
class RadioViewModel(application: Application) : AndroidViewModel(application) {
    private val preferences = RadioPreferences(application)

    /**
     * The initial state takes the saved volume, so the UI shows it before any controller connects.
     */
    private val _state = MutableStateFlow(
        RadioUiState(volume = preferences.volume)
    )
    val state: StateFlow<RadioUiState> = _state.asStateFlow()

    private var controller: MediaController? = null
    /**
     * A non-null future means a connection is pending or live. connect() uses it as a guard, and
     * callbacks compare identity against it to drop stale results.
     */
    private var future: ListenableFuture<MediaController>? = null
    /**
     * Set when playback is requested with no controller. It is consumed once on connection and
     * cleared by disconnect(), stop() and a failed connection.
     */
    private var pendingPlay = false

    /**
     * onEvents fires once per batch of player events, so each batch causes a single refresh.
     */
    private val listener = object : Player.Listener {
        override fun onEvents(player: Player, events: Player.Events) {
            refresh(player)
        }
    }

    fun connect() {
        // A null future after disconnect() or a failed connection allows a fresh attempt.
        if (future != null) return
        _state.update { it.copy(connecting = true, error = null) }

        val app = getApplication<Application>()
        val token = SessionToken(app, ComponentName(app, RadioPlaybackService::class.java))
        val created = MediaController.Builder(app, token)
            .setListener(object : MediaController.Listener {
                override fun onDisconnected(controller: MediaController) {
                    // After disconnect() the field is already null, so a disconnect reported for a
                    // released controller is ignored here.
                    if (this@RadioViewModel.controller !== controller) return
                    this@RadioViewModel.controller = null
                    future = null
                    _state.update {
                        it.copy(
                            connected = false,
                            connecting = false,
                            isPlaying = false,
                            wantsPlayback = false,
                            error = "Se cerró el reproductor. Pulsa Reconectar para abrirlo de nuevo.",
                        )
                    }
                }
            })
            .buildAsync()
        future = created
        created.addListener(
            {
                // If disconnect() or a newer connect() replaced the future, this result belongs to
                // an abandoned attempt and is discarded.
                if (future !== created) return@addListener
                try {
                    val connected = created.get()
                    controller = connected
                    connected.addListener(listener)
                    refresh(connected)
                    // The flag is cleared before start() so the queued request runs only once.
                    val shouldPlay = pendingPlay
                    pendingPlay = false
                    if (shouldPlay) start(connected)
                } catch (_: CancellationException) {
                    // disconnect() already cleared the pending request and future.
                } catch (_: Exception) {
                    // Clearing the future lets the next connect(), togglePlayback() or reconnect()
                    // try again.
                    future = null
                    pendingPlay = false
                    _state.update {
                        it.copy(
                            connected = false,
                            connecting = false,
                            wantsPlayback = false,
                            error = "No se pudo abrir el reproductor. Pulsa Reconectar para intentarlo otra vez.",
                        )
                    }
                }
            },
            ContextCompat.getMainExecutor(app),
        )
    }

    /**
     * The listener is removed first so that releasing the controller cannot trigger a late
     * refresh() that marks the state connected again.
     */
    fun disconnect() {
        pendingPlay = false
        controller?.removeListener(listener)
        controller = null
        val oldFuture = future
        future = null
        if (oldFuture != null) MediaController.releaseFuture(oldFuture)
    }

    fun togglePlayback() {
        val player = controller
        if (player == null) {
            // With no controller, the first tap queues playback and connects. A second tap before
            // the connection finishes cancels the queued play, but the connection itself
            // continues.
            pendingPlay = if (pendingPlay) {
                _state.update { it.copy(wantsPlayback = false) }
                false
            } else {
                _state.update { it.copy(wantsPlayback = true) }
                true
            }
            if (pendingPlay) connect()
            return
        }

        // A failed or paused player is restarted. Only a player that is healthy and set to play
        // gets paused.
        if (player.playerError != null || !player.playWhenReady) {
            start(player)
        } else {
            player.pause()
        }
    }

    private fun start(player: MediaController) {
        _state.update { it.copy(wantsPlayback = true, stopped = false, error = null) }
        // A player that is already ready or buffering is not prepared again, which avoids
        // restarting the stream.
        val shouldPrepare = player.playbackState == Player.STATE_IDLE ||
            player.playbackState == Player.STATE_ENDED ||
            player.playerError != null
        if (shouldPrepare) {
            // Only idle, ended or failed players need a fresh prepare.
            player.prepare()
        }
        player.play()
    }

    fun reconnect() {
        val player = controller
        // Without a controller, the play request is queued. If a connection is already pending,
        // connect() returns at once and the queued play still runs when that connection completes.
        if (player == null) {
            pendingPlay = true
            connect()
            return
        }
        // Buffering is shown right away until the next refresh() replaces it with the player's
        // real state.
        _state.update { it.copy(wantsPlayback = true, stopped = false, buffering = true, error = null) }
        // Ask the service to reconnect the stream.
        player.sendCustomCommand(
            SessionCommand(RadioPlaybackService.ACTION_RECONNECT, Bundle.EMPTY),
            Bundle.EMPTY,
        )
    }

    fun stop() {
        pendingPlay = false
        controller?.run {
            sendCustomCommand(SessionCommand(RadioPlaybackService.ACTION_STOP, Bundle.EMPTY), Bundle.EMPTY)
        }
        // The state is updated locally even with no controller. A later refresh() can overwrite it
        // from the player.
        _state.update {
            it.copy(
                isPlaying = false,
                wantsPlayback = false,
                buffering = false,
                stopped = true,
                error = null,
            )
        }
    }

    fun setVolume(value: Float) {
        // For example, 1.4 becomes 1.0 and -0.2 becomes 0.0 before the value is saved and applied.
        val volume = value.coerceIn(0f, 1f)
        preferences.volume = volume
        controller?.volume = volume
        _state.update { it.copy(volume = volume) }
    }

    /**
     * stopped is true only when the player is idle and not set to play. A missing or blank title
     * falls back to the fixed station name.
     */
    private fun refresh(player: Player) {
        _state.update {
            it.copy(
                connected = true,
                connecting = false,
                isPlaying = player.isPlaying,
                wantsPlayback = player.playWhenReady,
                buffering = player.playbackState == Player.STATE_BUFFERING,
                stopped = player.playbackState == Player.STATE_IDLE && !player.playWhenReady,
                volume = player.volume,
                error = player.playerError?.describeError(),
                nowPlaying = player.mediaMetadata.title?.toString()?.takeIf { title -> title.isNotBlank() }
                    ?: "Radio Perla Guadalajara",
            )
        }
    }

    /**
     * Connection failures and timeouts share one message, a bad HTTP status gets another, and
     * every other code gets the generic interruption text.
     */
    private fun PlaybackException.describeError(): String = when (errorCode) {
        PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED,
        PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT ->
            "No se pudo conectar con la radio. Revisa tu conexión a internet y pulsa Reconectar."
        PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS ->
            "El servidor de la emisora no está disponible en este momento. Inténtalo de nuevo con Reconectar."
        else ->
            "La transmisión se interrumpió. Pulsa Reconectar para volver a escuchar."
    }

    override fun onCleared() {
        disconnect()
        super.onCleared()
    }
}
