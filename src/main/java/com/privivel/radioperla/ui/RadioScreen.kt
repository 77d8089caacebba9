/*
 * Draws the radio's only playback screen from a RadioUiState snapshot and hands every user action
 * to the callbacks it receives. Status text and the main button label come from the statusLabel
 * and primaryActionLabel extensions. The wantsPlayback, isPlaying, connected, error, nowPlaying
 * and volume fields pick icons, colors, visibility and whether the slider is enabled. The only
 * state held here is whether the help dialog is open. All content sits in one scrolling column, at
 * most 600 dp wide and centered, and the dialog is composed outside the Surface.
 */
package com.privivel.radioperla.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.privivel.radioperla.R
import com.privivel.radioperla.playback.RadioUiState
import com.privivel.radioperla.playback.primaryActionLabel
import com.privivel.radioperla.playback.statusLabel
import kotlin.math.roundToInt

/**
 * The slider displays state.volume rather than a local value, so its thumb stays where the user
 * drags it only once the caller passes back a state holding the value that onVolume received. The
 * other callbacks take no arguments and run exactly as given.
 */
@Composable
fun RadioScreen(
    state: RadioUiState,
    onPlayPause: () -> Unit,
    onStop: () -> Unit,
    onReconnect: () -> Unit,
    onVolume: (Float) -> Unit,
    onWebsite: () -> Unit,
    onSchedule: () -> Unit,
    onShare: () -> Unit
) {
    // remember keeps this flag across recompositions. It becomes true only through the help
    // button, and both ways of closing the dialog set it back to false.
    var help by remember { mutableStateOf(false) }
    // Both labels are derived from the current state on every recomposition, so they stay in step
    // with playback without any caching here.
    val status = state.statusLabel()
    val playLabel = state.primaryActionLabel()

    Surface(
        modifier = Modifier.fillMaxSize(),
        color = PerlaBackground
    ) {
        // The gradient ends on PerlaBackground, the same color as the Surface, so the lower edge
        // meets the Surface with no visible seam.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.verticalGradient(listOf(Color(0xFF2D1743), PerlaBackground))
                )
        ) {
            // safeDrawingPadding comes before fillMaxSize so the content avoids system bars and
            // display cutouts. verticalScroll lets short screens or large font scales reach every
            // control. The padding is applied after the scroll, so it belongs to the scrolled
            // content rather than to the viewport.
            Column(
                modifier = Modifier
                    .safeDrawingPadding()
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 20.dp, vertical = 24.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // widthIn(max = 600.dp) followed by fillMaxWidth fills narrow phones edge to edge
                // but caps the width on wide screens. The outer column then centers that capped
                // block horizontally.
                Column(
                    modifier = Modifier
                        .widthIn(max = 600.dp)
                        .fillMaxWidth(),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text("DESDE GUADALAJARA", color = PerlaGold, style = MaterialTheme.typography.labelLarge)
                    Spacer(Modifier.height(8.dp))
                    // Marking this text as a heading lets screen reader users jump to it with
                    // heading navigation. The same applies to the live-radio label inside the
                    // card.
                    Text(
                        "Radio Perla Guadalajara",
                        modifier = Modifier.semantics { heading() },
                        style = MaterialTheme.typography.headlineLarge,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center
                    )
                    Text(
                        "Tu radio, tu voz, tu estilo",
                        color = PerlaMuted,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.padding(top = 8.dp)
                    )

                    Spacer(Modifier.height(24.dp))
                    // Because of aspectRatio(1f) the logo is always square. If 280 dp of width is
                    // available it draws at 280 × 280 dp, and at any width above 320 dp it stops
                    // at 320 × 320. ContentScale.Fit scales the image to fit inside that square
                    // without cropping.
                    Image(
                        painter = painterResource(R.drawable.logo_radio),
                        contentDescription = "Logotipo de Radio Perla Guadalajara: Lucía Torres y Mateo Ferrer en la cabina",
                        modifier = Modifier
                            .widthIn(max = 320.dp)
                            .fillMaxWidth()
                            .aspectRatio(1f),
                        contentScale = ContentScale.Fit
                    )

                    Spacer(Modifier.height(24.dp))
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(24.dp),
                        colors = CardDefaults.cardColors(containerColor = PerlaSurface)
                    ) {
                        Column(Modifier.padding(20.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                            Text("RADIO EN VIVO", color = PerlaGold, fontWeight = FontWeight.Bold,
                                modifier = Modifier.semantics { heading() })
                            // The text takes the theme's error color whenever state.error is
                            // non-null and the muted color otherwise. The polite live region makes
                            // TalkBack read out status changes, such as connecting or failing,
                            // without interrupting what it is already saying.
                            Text(
                                status,
                                color = if (state.error != null) MaterialTheme.colorScheme.error else PerlaMuted,
                                textAlign = TextAlign.Center,
                                modifier = Modifier
                                    .padding(vertical = 16.dp)
                                    .semantics { liveRegion = LiveRegionMode.Polite }
                            )

                            // Only show the track title when it is more than the station name
                            if (state.isPlaying && state.nowPlaying != "Radio Perla Guadalajara") {
                                // This literal matches the screen heading text, so metadata that
                                // only repeats the station name is hidden. The title is also
                                // hidden whenever isPlaying is false, even if nowPlaying holds a
                                // value.
                                Text(
                                    state.nowPlaying,
                                    textAlign = TextAlign.Center,
                                    style = MaterialTheme.typography.titleMedium,
                                    modifier = Modifier.padding(bottom = 12.dp)
                                )
                            }

                            // The icon follows wantsPlayback, not isPlaying. So while the stream
                            // is still loading after a play request, the pause icon already shows.
                            // The 76 dp minimum height gives a large touch target.
                            Button(
                                onClick = onPlayPause,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .heightIn(min = 76.dp)
                            ) {
                                // contentDescription is null because the label next to it already
                                // names the action. Without the null, the screen reader would
                                // announce the action twice.
                                Icon(
                                    painter = painterResource(
                                        if (state.wantsPlayback) R.drawable.ic_pause else R.drawable.ic_play
                                    ),
                                    contentDescription = null,
                                    modifier = Modifier.size(28.dp)
                                )
                                Spacer(Modifier.width(12.dp))
                                Text(
                                    playLabel,
                                    textAlign = TextAlign.Center,
                                    style = MaterialTheme.typography.titleMedium
                                )
                            }

                            Spacer(Modifier.height(12.dp))
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.spacedBy(12.dp)
                            ) {
                                // Each button gets weight 1f, so the two split the row equally
                                // after the 12 dp gap. Their icons are likewise left without a
                                // description because the text labels them.
                                OutlinedButton(
                                    onClick = onStop,
                                    modifier = Modifier.weight(1f).heightIn(min = 60.dp)
                                ) {
                                    Icon(painterResource(R.drawable.ic_stop), null, Modifier.size(24.dp))
                                    Spacer(Modifier.width(8.dp))
                                    Text("Detener", textAlign = TextAlign.Center)
                                }
                                OutlinedButton(
                                    onClick = onReconnect,
                                    modifier = Modifier.weight(1f).heightIn(min = 60.dp)
                                ) {
                                    Icon(painterResource(R.drawable.ic_reconnect), null, Modifier.size(24.dp))
                                    Spacer(Modifier.width(8.dp))
                                    Text("Reconectar", textAlign = TextAlign.Center)
                                }
                            }

                            HorizontalDivider(modifier = Modifier.padding(vertical = 20.dp))
                            // The percentage is rounded to the nearest whole number, so a volume
                            // of 0.456 gives 45.6 and then 46. The same value feeds both the
                            // visible label and the slider's spoken state.
                            val percent = (state.volume * 100).roundToInt()
                            Text(
                                "Volumen de la radio: $percent %",
                                modifier = Modifier.align(Alignment.Start),
                                color = PerlaText
                            )
                            // With the slider's default 0 to 1 range, steps = 19 makes 21 stops,
                            // 0.05 apart, so the percentage shown moves in multiples of 5. The
                            // slider is disabled while state.connected is false. The semantics
                            // block replaces the default announcement with the label and a phrase
                            // ending in "por ciento".
                            Slider(
                                value = state.volume,
                                onValueChange = onVolume,
                                enabled = state.connected,
                                steps = 19,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .heightIn(min = 56.dp)
                                    .semantics {
                                        contentDescription = "Volumen de la radio"
                                        stateDescription = "$percent por ciento"
                                    }
                            )
                            // This note sits right under the slider so that screen reader users
                            // hear that the slider changes only the stream's volume, not the
                            // device's volume.
                            Text("Este control cambia solo la radio, no el volumen de TalkBack.",
                                color = PerlaMuted, style = MaterialTheme.typography.bodySmall)
                        }
                    }

                    Spacer(Modifier.height(20.dp))
                    Text(
                        "La radio sigue sonando al bloquear la pantalla o cambiar de aplicación. Usa Detener cuando quieras finalizar.",
                        textAlign = TextAlign.Center,
                        color = PerlaMuted
                    )

                    Spacer(Modifier.height(20.dp))
                    // These full-width buttons stack with no spacer between them, and each keeps a
                    // 56 dp minimum height. They only forward to the onSchedule, onWebsite and
                    // onShare callbacks.
                    OutlinedButton(onClick = onSchedule, modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp)) {
                        Icon(painterResource(R.drawable.ic_schedule), null, Modifier.size(24.dp))
                        Spacer(Modifier.width(8.dp)); Text("Ver horarios")
                    }
                    OutlinedButton(onClick = onWebsite, modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp)) {
                        Icon(painterResource(R.drawable.ic_website), null, Modifier.size(24.dp))
                        Spacer(Modifier.width(8.dp)); Text("Ir al sitio web")
                    }
                    OutlinedButton(onClick = onShare, modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp)) {
                        Icon(painterResource(R.drawable.ic_share), null, Modifier.size(24.dp))
                        Spacer(Modifier.width(8.dp)); Text("Compartir esta app")
                    }
                    // Unlike the other actions, this button does not call out to the caller. It
                    // flips the local help flag, and that opens the dialog below.
                    TextButton(onClick = { help = true }, modifier = Modifier.heightIn(min = 56.dp)) {
                        Icon(painterResource(R.drawable.ic_help), null, Modifier.size(24.dp))
                        Spacer(Modifier.width(8.dp)); Text("Ayuda rápida")
                    }
                    Text("Desarrollada por Mateo Ferrer", color = PerlaMuted, style = MaterialTheme.typography.bodySmall, textAlign = TextAlign.Center)
                }
            }
        }
    }

    // The dialog is composed after the Surface, as a sibling, and shows whenever help is true.
    // onDismissRequest, which handles back presses and taps outside, and the confirm button both
    // clear the flag.
    if (help) {
        AlertDialog(
            onDismissRequest = { help = false },
            confirmButton = { TextButton(onClick = { help = false }) { Text("Entendido") } },
            title = { Text("Ayuda rápida") },
            text = { Text("Presiona Reproducir para escuchar la radio. El volumen interno no cambia el volumen general del dispositivo. Para apagar, presiona Detener.") }
        )
    }
}
