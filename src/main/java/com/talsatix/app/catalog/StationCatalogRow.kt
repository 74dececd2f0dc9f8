/*
 * Renders a station-catalog status block driven entirely by the controller. On entering
 * composition it asks the controller to refresh, then reads its ui state to build a summary line,
 * an optional download button and an optional error line, all with localized strings.
 */
package com.talsatix.app.catalog

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.talsatix.ui.platform.LocalOcFileSize
import com.talsatix.ui.platform.ocDateMonthYear
import com.talsatix.ui.strings.OcStr
import com.talsatix.ui.strings.ocString

/**
 * Summary of the station-catalog snapshot plus the "download now" action, shown only while a
 * snapshot is due, and a failure message when the last attempt failed.
 */
@Composable
fun StationCatalogRow(controller: StationCatalogController, modifier: Modifier = Modifier) {
    // Keyed on the controller, so refresh runs once per controller instance; recompositions with
    // the same controller don't repeat it.
    LaunchedEffect(controller) { controller.refresh() }
    val ui = controller.ui
    val status = ui.status
    val fileSize = LocalOcFileSize.current
    val colors = MaterialTheme.colorScheme
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = ocString(OcStr.station_catalog_title),
            style = MaterialTheme.typography.bodyLarge,
            color = colors.onSurfaceVariant,
        )
        // Disabled takes priority; a zero station count shows the "never" text even if a sync time
        // exists.
        val summary = when {
            status.disabled -> ocString(OcStr.station_catalog_off)
            status.stations == 0 -> ocString(OcStr.station_catalog_never)
            else -> {
                // A null sync time or a size of zero or less is dropped from the summary. For
                // example, 120 stations with no sync time and size 0 give only the count part,
                // while with both present the three parts are joined by " - ".
                val updated = status.lastSyncMs?.let {
                    ocString(OcStr.station_catalog_updated, ocDateMonthYear(it))
                }
                val size = status.sizeBytes.takeIf { it > 0 }?.let {
                    ocString(OcStr.station_catalog_size, fileSize.format(it))
                }
                listOfNotNull(
                    ocString(OcStr.station_catalog_count, status.stations.toString()),
                    updated,
                    size,
                ).joinToString(" - ")
            }
        }
        Text(
            text = summary,
            style = MaterialTheme.typography.bodyMedium,
            color = colors.onSurfaceVariant,
        )
        // Shown only for an enabled catalog whose snapshot is due.
        if (!status.disabled && status.snapshotDue) {
            // While busy the button stays visible but disabled, with the downloading label, so a
            // second download can't start.
            TextButton(
                onClick = controller::downloadNow,
                enabled = !ui.busy,
            ) {
                Text(
                    if (ui.busy) ocString(OcStr.station_catalog_downloading)
                    else ocString(OcStr.station_catalog_download),
                )
            }
        }
        // Independent of the disabled check: shown whenever the controller reports a failure.
        if (ui.failed) {
            Text(
                text = ocString(OcStr.station_catalog_failed),
                style = MaterialTheme.typography.bodyMedium,
                color = colors.error,
            )
        }
    }
}
