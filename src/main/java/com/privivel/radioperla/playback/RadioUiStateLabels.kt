/*
 * Turns a RadioUiState into the status text and the main button text. In each when, the first true
 * condition wins, so an error always overrides every other state.
 */
package com.privivel.radioperla.playback

fun RadioUiState.statusLabel(): String = when {
    error != null -> error
    connecting && wantsPlayback -> "Preparando el reproductor…"
    connecting -> "Abriendo el reproductor…"
    buffering && wantsPlayback -> "Conectando con la señal…"
    isPlaying -> "Estás escuchando Onda Central en vivo"
    wantsPlayback -> "Esperando la señal de la emisora…"
    stopped -> "Lista para escuchar"
    else -> "Radio en pausa"
}

fun RadioUiState.primaryActionLabel(): String = when {
    error != null -> "Reintentar radio"
    // Shown while playback has been requested but is not yet audible, for example during
    // buffering.
    wantsPlayback && !isPlaying -> "Cancelar conexión"
    isPlaying -> "Pausar radio"
    else -> "Reproducir radio en vivo"
}
