/*
 * Stand-in for the device's audio output, which Robolectric lacks: its stock AudioTrack shadow
 * takes every written byte as played at once, so Media3's audio renderer never holds unplayed
 * data and the player stays BUFFERING. This one plays at the track's sample rate by SystemClock
 * while the track is PLAYING, and accepts writes only up to the buffer's free room.
 */
package com.privivel.radioperla.stubs

import android.media.AudioFormat
import android.media.AudioTrack
import android.os.SystemClock
import java.nio.ByteBuffer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioTrack

@Implements(AudioTrack::class)
class ShadowPlayingAudioTrack : ShadowAudioTrack() {
    @RealObject private lateinit var track: AudioTrack
    private var writtenFrames = 0L
    private var playedFrames = 0L
    private var clockMs = -1L

    private fun advance() {
        val now = SystemClock.uptimeMillis()
        if (clockMs >= 0 && track.playState == AudioTrack.PLAYSTATE_PLAYING) {
            playedFrames = minOf(writtenFrames, playedFrames + (now - clockMs) * track.sampleRate / 1000)
        }
        clockMs = now
    }

    private fun accept(size: Int): Int {
        advance()
        val bytesPerFrame = track.channelCount * when (track.audioFormat) {
            AudioFormat.ENCODING_PCM_8BIT -> 1
            AudioFormat.ENCODING_PCM_FLOAT -> 4
            else -> 2
        }
        val room = (track.bufferSizeInFrames - (writtenFrames - playedFrames)).coerceAtLeast(0)
        val frames = minOf(room, (size / bytesPerFrame).toLong())
        writtenFrames += frames
        return (frames * bytesPerFrame).toInt()
    }

    @Implementation
    override fun getPlaybackHeadPosition(): Int {
        advance()
        return playedFrames.toInt()
    }

    @Implementation
    override fun play() {
        advance()
        super.play()
    }

    @Implementation
    override fun flush() {
        super.flush()
        writtenFrames = 0
        playedFrames = 0
    }

    @Implementation
    override fun native_write_byte(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, format: Int, isBlocking: Boolean): Int =
        accept(sizeInBytes)

    @Implementation
    override fun native_write_native_bytes(audioData: ByteBuffer, positionInBytes: Int, sizeInBytes: Int, format: Int, blocking: Boolean): Int =
        accept(sizeInBytes)

    @Implementation
    override fun native_write_native_bytes(audioData: Any, positionInBytes: Int, sizeInBytes: Int, format: Int, blocking: Boolean): Int =
        accept(sizeInBytes)
}
