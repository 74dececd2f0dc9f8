package com.talsatix.app.player

import com.talsatix.app.rating.SongRatingUi
import com.talsatix.app.rating.asSongRef
import com.talsatix.shared.station.TrackRow

/** Prepares the rating controller with the on-air track (if any) followed by the recent rows. */
internal suspend fun prepareRatingQueue(
    rating: SongRatingUi?,
    onAirTrack: TrackRow?,
    recentRows: List<TrackRow>,
) {
    // Without a rating UI or controller this is a no-op.
    rating?.controller?.let { controller ->
        val rows = listOfNotNull(onAirTrack) + recentRows
        // Order is kept: on-air first.
        controller.prepare(rows.map { it.asSongRef() })
    }
}
