/*
 * Checks statusLabel and primaryActionLabel on one state per branch, so the order of the when
 * branches is tested too.
 */
package com.privivel.radioperla

import com.privivel.radioperla.playback.RadioUiState
import com.privivel.radioperla.playback.primaryActionLabel
import com.privivel.radioperla.playback.statusLabel
import org.junit.Assert.assertEquals
import org.junit.Test

class RadioUiStateTest {
    @Test
    fun eachStateGivesItsStatusAndButtonTheErrorFirst() {
        // The default state lands on the stopped branch, so it needs error null, connecting,
        // isPlaying and wantsPlayback false, and stopped true. The buffering case also sets
        // isPlaying: its status stops at the buffering branch, while the button shows Pausar
        // because wantsPlayback && !isPlaying is false.
        val cases = listOf(
            RadioUiState() to ("Lista para escuchar" to "Reproducir radio en vivo"),
            RadioUiState(error = "Falló", connecting = true, isPlaying = true, wantsPlayback = true) to ("Falló" to "Reintentar radio"),
            RadioUiState(connecting = true, wantsPlayback = true) to ("Preparando el reproductor…" to "Cancelar conexión"),
            RadioUiState(connecting = true) to ("Abriendo el reproductor…" to "Reproducir radio en vivo"),
            RadioUiState(buffering = true, wantsPlayback = true, isPlaying = true) to ("Conectando con la señal…" to "Pausar radio"),
            RadioUiState(isPlaying = true, wantsPlayback = true) to ("Estás escuchando Onda Central en vivo" to "Pausar radio"),
            RadioUiState(wantsPlayback = true, stopped = false) to ("Esperando la señal de la emisora…" to "Cancelar conexión"),
            RadioUiState(stopped = false) to ("Radio en pausa" to "Reproducir radio en vivo"),
        )
        for ((state, labels) in cases) {
            // The state's toString is the failure message, naming the case that broke.
            assertEquals(state.toString(), labels, state.statusLabel() to state.primaryActionLabel())
        }
    }
}
