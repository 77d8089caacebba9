/*
 * Immutable snapshot of playback state that the label functions turn into text. The defaults
 * describe a stopped player with no error.
 */
package com.privivel.radioperla.playback

data class RadioUiState(
    val connected: Boolean = false,
    val connecting: Boolean = false,
    val isPlaying: Boolean = false,
    val wantsPlayback: Boolean = false,
    val buffering: Boolean = false,
    val stopped: Boolean = true,
    val volume: Float = 0.8f,
    val error: String? = null,
    val nowPlaying: String = "Onda Central FM",
)
