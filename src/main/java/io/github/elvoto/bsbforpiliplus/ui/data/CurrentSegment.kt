package io.github.elvoto.bsbforpiliplus.ui.data

/** A segment of the current video. */
data class CurrentSegment(val category: String, val actionType: String, val startMs: Long, val endMs: Long, val uuid: String = "", val votes: Int = 0)
