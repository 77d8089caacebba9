/*
 * Saves the player volume in private shared preferences. It is clamped to 0–1 on both read and
 * write and defaults to 0.8.
 */
package com.privivel.radioperla.playback

import android.content.Context

class RadioPreferences(context: Context) {
    private val prefs = context.applicationContext
        .getSharedPreferences("radio_perla", Context.MODE_PRIVATE)

    var volume: Float
        get() = prefs.getFloat("volume", 0.8f).coerceIn(0f, 1f)
        set(value) {
            prefs.edit().putFloat("volume", value.coerceIn(0f, 1f)).apply()
        }
}
