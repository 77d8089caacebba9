/*
 * Holds the station's fixed values: the name and slogan used when sharing, the stream address, the
 * web pages opened from the screen, and playback identifiers.
 */
package com.privivel.radioperla

object RadioConfig {
    const val STATION_NAME = "Emisora Ejemplo"
    const val SLOGAN = "Tu radio, tu voz, tu estilo"
    const val STREAM_URL = "https://one.cloudstreaming.eu/proxy/emisoraejemplo/stream"
    const val WEBSITE_URL = "https://emisora-ejemplo.example/"
    const val SCHEDULE_URL = "https://emisora-ejemplo.example/programacion.php"
    const val MEDIA_ID = "radio_perla_en_vivo"
    const val USER_AGENT = "EmisoraEjemplo/1.0 (Android; Media3)"
}
