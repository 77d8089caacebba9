/*
 * Runs the live radio stream as a background media service. onCreate builds one ExoPlayer with a
 * retrying HTTP source and small buffers, restores the saved volume and loads the single station
 * item. It then wraps the player in a MediaSession, which controllers reach through onGetSession.
 * RadioSessionCallback decides which controllers may connect, replaces every added item with the
 * station, and handles two custom commands for reconnecting and stopping. The player, preferences
 * and session are shared by the callback and the lifecycle methods, so onCreate must run before
 * any controller call, and onDestroy releases them together.
 */
package com.privivel.radioperla.playback

import android.app.PendingIntent
import android.content.Intent
import android.os.Bundle
import androidx.annotation.OptIn
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy
import androidx.media3.session.DefaultMediaNotificationProvider
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionError
import androidx.media3.session.SessionResult
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.privivel.radioperla.MainActivity
import com.privivel.radioperla.R
import com.privivel.radioperla.RadioConfig

class RadioPlaybackService : MediaSessionService() {
    companion object {
        /**
         * Controllers must send exactly these action strings; onConnectAsync grants them and
         * onCustomCommand matches them.
         */
        const val ACTION_RECONNECT = "com.example.ondacentral.RECONNECT"
        const val ACTION_STOP = "com.example.ondacentral.STOP"
    }

    /**
     * Assigned in onCreate; because it is lateinit, reading it before then throws.
     */
    private lateinit var player: ExoPlayer
    private lateinit var preferences: RadioPreferences
    /**
     * Null until onCreate and again after onDestroy, so onGetSession returns null outside that
     * window.
     */
    private var mediaSession: MediaSession? = null

    @OptIn(UnstableApi::class)
    override fun onCreate() {
        super.onCreate()
        preferences = RadioPreferences(this)

        // A connection attempt may wait up to 12 s and a read up to 15 s before it fails and goes
        // to RadioRetryPolicy. Redirects that switch between http and https are refused.
        val httpDataSourceFactory = DefaultHttpDataSource.Factory()
            .setUserAgent(RadioConfig.USER_AGENT)
            .setConnectTimeoutMs(12_000)
            .setReadTimeoutMs(15_000)
            .setAllowCrossProtocolRedirects(false)
        val dataSourceFactory = DefaultDataSource.Factory(this, httpDataSourceFactory)
        val mediaSourceFactory = DefaultMediaSourceFactory(dataSourceFactory)
            .setLoadErrorHandlingPolicy(RadioRetryPolicy())
        // Playback starts once 1.5 s of audio is buffered, or 3 s after a rebuffer. The buffer is
        // kept between 15 s and 45 s.
        val loadControl = DefaultLoadControl.Builder()
            .setBufferDurationsMs(15_000, 45_000, 1_500, 3_000)
            .build()

        // The true flag makes the player manage audio focus. Noisy handling pauses playback when
        // the audio output becomes noisy, and the network wake mode keeps the CPU and Wi-Fi awake
        // while streaming.
        player = ExoPlayer.Builder(this)
            .setMediaSourceFactory(mediaSourceFactory)
            .setLoadControl(loadControl)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(C.USAGE_MEDIA)
                    .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                    .build(),
                true,
            )
            .setHandleAudioBecomingNoisy(true)
            .setWakeMode(C.WAKE_MODE_NETWORK)
            .build()
        // The volume is restored before the listener is added, so this restore is not written back
        // to preferences. Every later change is saved.
        player.volume = preferences.volume
        player.addListener(
            object : Player.Listener {
                override fun onVolumeChanged(volume: Float) {
                    preferences.volume = volume
                }
            },
        )
        player.setMediaItem(stationItem())

        // Tapping the session or notification opens MainActivity, reusing it if it is already on
        // top.
        val sessionActivity = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        mediaSession = MediaSession.Builder(this, player)
            .setSessionActivity(sessionActivity)
            .setCallback(RadioSessionCallback())
            .build()

        val notificationProvider = DefaultMediaNotificationProvider.Builder(this)
            .setChannelName(R.string.notification_channel_name)
            .build()
        notificationProvider.setSmallIcon(R.drawable.ic_notification)
        setMediaNotificationProvider(notificationProvider)
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? = mediaSession

    override fun onDestroy() {
        mediaSession?.run {
            // Releases the player before the session that wraps it. The field is then cleared so
            // onGetSession never hands out a released session.
            player.release()
            release()
        }
        mediaSession = null
        super.onDestroy()
    }

    private fun stationItem(): MediaItem {
        // The artwork bytes are read from the raw resource on every call, so each reconnect and
        // each add request rebuilds the full item.
        val artworkData = resources.openRawResource(R.raw.notification_artwork)
            .use { input -> input.readBytes() }
        return MediaItem.Builder()
            .setMediaId(RadioConfig.MEDIA_ID)
            .setUri(System.getProperty("radio.stream.url", RadioConfig.STREAM_URL))
            .setMediaMetadata(
                MediaMetadata.Builder()
                    .setTitle("Onda Central FM")
                    .setArtist("Tu radio, tu voz, tu estilo")
                    .setIsPlayable(true)
                    .setArtworkData(
                        artworkData,
                        MediaMetadata.PICTURE_TYPE_FRONT_COVER,
                    )
                    .build(),
            )
            .build()
    }

    @OptIn(UnstableApi::class)
    private class RadioRetryPolicy : DefaultLoadErrorHandlingPolicy(8) {
        // Linear backoff of 1.5 s per repeated failure, capped at 15 s.
        override fun getRetryDelayMsFor(loadErrorInfo: LoadErrorHandlingPolicy.LoadErrorInfo): Long {
            // The 8 passed to the parent sets its minimum retry count, and the parent's result
            // decides whether a retry happens at all.
            val defaultDelay = super.getRetryDelayMsFor(loadErrorInfo)
            // When the default policy treats the error as fatal, no retry is scheduled and the
            // error reaches the player.
            if (defaultDelay == C.TIME_UNSET) return C.TIME_UNSET
            // Example: the first failure retries at once, the third after 3,000 ms, and the
            // eleventh or any later one after 15,000 ms.
            return minOf((loadErrorInfo.errorCount - 1).coerceAtLeast(0) * 1_500L, 15_000L)
        }
    }

    @OptIn(UnstableApi::class)
    private inner class RadioSessionCallback : MediaSession.Callback {
        override fun onConnectAsync(
            session: MediaSession,
            controller: MediaSession.ControllerInfo,
        ): ListenableFuture<MediaSession.ConnectionResult> {
            // Only this app's own controllers, controllers the system marks as trusted, and the
            // session's notification controller may connect. All others are rejected.
            val isAllowedController = controller.packageName == packageName ||
                controller.isTrusted ||
                session.isMediaNotificationController(controller)
            if (!isAllowedController) {
                return Futures.immediateFuture(MediaSession.ConnectionResult.reject())
            }

            val sessionCommands = MediaSession.ConnectionResult.DEFAULT_SESSION_COMMANDS
                .buildUpon()
                .add(SessionCommand(ACTION_RECONNECT, Bundle.EMPTY))
                .add(SessionCommand(ACTION_STOP, Bundle.EMPTY))
                .build()
            // Next and previous seeks are removed because the player only ever holds the single
            // station item.
            val playerCommands = MediaSession.ConnectionResult.DEFAULT_PLAYER_COMMANDS
                .buildUpon()
                .remove(Player.COMMAND_SEEK_TO_NEXT)
                .remove(Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM)
                .remove(Player.COMMAND_SEEK_TO_PREVIOUS)
                .remove(Player.COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM)
                .build()
            return Futures.immediateFuture(
                MediaSession.ConnectionResult.AcceptedResultBuilder(session, controller)
                    .setAvailableSessionCommands(sessionCommands)
                    .setAvailablePlayerCommands(playerCommands)
                    .build(),
            )
        }

        /**
         * The requested items are ignored and replaced with the station item, so a controller
         * cannot make the player load any other URI.
         */
        override fun onAddMediaItems(
            session: MediaSession,
            controller: MediaSession.ControllerInfo,
            mediaItems: MutableList<MediaItem>,
        ): ListenableFuture<MutableList<MediaItem>> = Futures.immediateFuture(mutableListOf(stationItem()))

        /**
         * Only the two actions granted in onConnectAsync succeed; any other action returns
         * ERROR_NOT_SUPPORTED.
         */
        override fun onCustomCommand(
            session: MediaSession,
            controller: MediaSession.ControllerInfo,
            customCommand: SessionCommand,
            args: Bundle,
        ): ListenableFuture<SessionResult> = when (customCommand.customAction) {
            ACTION_RECONNECT -> {
                // Setting the item again and preparing restarts the stream from the live source
                // after an error or a stop.
                player.setMediaItem(stationItem())
                player.prepare()
                player.play()
                Futures.immediateFuture(SessionResult(SessionResult.RESULT_SUCCESS))
            }
            ACTION_STOP -> {
                player.pause()
                // stop releases the loaded media. pauseAllPlayersAndStopSelf then ends the service
                // so it no longer runs in the foreground.
                player.stop()
                pauseAllPlayersAndStopSelf()
                Futures.immediateFuture(SessionResult(SessionResult.RESULT_SUCCESS))
            }
            else -> Futures.immediateFuture(
                SessionResult(SessionError.ERROR_NOT_SUPPORTED),
            )
        }
    }
}
