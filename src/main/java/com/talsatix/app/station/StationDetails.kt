package com.talsatix.app.station

import com.talsatix.shared.station.StationProfileView
import com.talsatix.shared.station.StationRecord
import com.talsatix.shared.station.StationSocial
import com.talsatix.shared.taste.genreSlugs

// Pure derivation of what the detail sheet shows beyond the logo/name/caption: an
// ordered detail chip row (language, location where known, frequency + call sign,
// stream spec), the station's top genres as chips, and external links. Each
// derivation only emits what is present, never a placeholder for something we lack.

private const val DETAIL_SEP = " · "

/** How many station genres the detail sheet surfaces as chips. */
const val MAX_DETAIL_GENRES = 4

/**
 * The ordered detail row for a station: language → location → frequency + call sign →
 * codec/bitrate. Each segment is emitted only when its field is present, so a station
 * with nothing known yields an empty list. Location prefers the resolved profile label
 * and falls back to the directory record's place label.
 */
internal fun stationDetailRows(record: StationRecord, profile: StationProfileView?): List<DetailRow> = buildList {
    record.language?.takeIf { it.isNotBlank() }?.let { add(DetailRow(DetailKind.LANGUAGE, it)) }
    // A blank language is skipped the same as a missing one.
    val location = profile?.locationLabel ?: record.placeLabel
    location?.takeIf { it.isNotBlank() }?.let { add(DetailRow(DetailKind.LOCATION, it)) }
    // Frequency "98.1" with no call sign yields "98.1"; both null joins to "", which becomes null
    // so no row is added.
    val frequency = listOfNotNull(record.frequency, record.callSign)
        .joinToString(DETAIL_SEP).ifEmpty { null }
    frequency?.let { add(DetailRow(DetailKind.FREQUENCY, it)) }
    // Codec "MP3" with bitrate 128 yields "MP3 · 128 kbps"; either part alone still forms a row.
    val stream = listOfNotNull(record.station.codec, record.bitrate?.let { "$it kbps" })
        .joinToString(DETAIL_SEP).ifEmpty { null }
    stream?.let { add(DetailRow(DetailKind.STREAM, it)) }
}

/**
 * The station's top genres for chips: the resolved profile's genres when present,
 * otherwise the directory station's single `genre`, blank names dropped and capped
 * at [MAX_DETAIL_GENRES].
 */
fun stationGenreNames(profile: StationProfileView?, record: StationRecord): List<String> =
    (profile?.genres?.takeIf { it.isNotEmpty() } ?: listOfNotNull(record.station.genre))
        .filter { it.isNotBlank() }
        .take(MAX_DETAIL_GENRES)

/**
 * The genre URL slug for a chip: the first candidate from the shared taxonomy's
 * resolver, or null when it yields none.
 */
fun genreChipSlug(name: String): String? = genreSlugs(name).firstOrNull()

/** The station's external links, website first. Empty when none. */
fun stationLinks(record: StationRecord): List<StationSocial> =
    listOfNotNull(record.website?.let { StationSocial("website", null, it) }) + record.socials
