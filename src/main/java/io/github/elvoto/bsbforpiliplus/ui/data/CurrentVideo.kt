package io.github.elvoto.bsbforpiliplus.ui.data

/** The video (and its segments) the player is currently on. */
data class CurrentVideo(
    val cid: Long = 0, val bvid: String = "", val title: String = "", val artist: String = "", val durationMs: Long = 0,
    val positionMs: Long = 0, val segments: List<CurrentSegment> = emptyList(), val ts: Long = 0,
)
