/*
 * Collects the string keys under which settings, statistics, overlay state and the current-video
 * snapshot are stored in the shared-preferences file named by FILE.
 */
package io.github.elvoto.bsbforpiliplus.ui.data

/**
 * Shared preference keys.
 */
object Keys {
    const val FILE = "config"                 // shared-prefs file name
    const val ENABLE = "enable"
    /**
     * SkipMode.fromWire reads this value and treats a missing or unknown string as AUTO.
     */
    const val SKIP_MODE = "skip_mode"         // value is the wire string: auto | manual | off
    const val MIN_DURATION_MS = "min_duration_ms"
    const val MUTE_SEGMENTS = "mute_segments"
    const val SERVERS = "servers"
    const val BINDINGS = "bindings"
    const val FULL_VIDEO = "full_video"
    const val CATEGORY_OPTIONS = "cat_options"
    const val USER_ID = "user_id"
    const val WHITELIST = "whitelist"
    const val STAT_SKIP = "stat_skip"
    const val STAT_MUTE = "stat_mute"
    const val STAT_SAVED_MS = "stat_saved_ms"
    const val STAT_CONTRIBUTED = "stat_contributed"

    const val UPLOADER_RULES = "uploader_rules" // per-uploader rules

    // Skip-notice overlay.
    const val NOTICE_ENABLED = "notice_enabled"
    /**
     * NoticeStyle.fromWire reads this value and treats a missing or unknown string as FULL.
     */
    const val NOTICE_STYLE = "notice_style"   // value is the wire string: full | mini
    const val NOTICE_DURATION_MS = "notice_duration_ms"

    // Skip sound.
    const val SOUND_ENABLED = "sound_enabled"
    const val SOUND_VOLUME = "sound_volume"

    // Advance notice.
    const val ADVANCE_NOTICE_MS = "advance_notice_ms"

    // Debug logging switch.
    const val VERBOSE = "verbose"

    // In-app segment tracker.
    const val TRACK_VIEW = "track_view"

    const val MANUAL_SKIP_ON_FULL = "manual_skip_on_full"

    // Floating control-bar overlay.
    const val OVERLAY_ENABLED = "overlay_enabled"
    const val OVERLAY_PROFILES = "overlay_profiles"
    const val OVERLAY_MODE = "overlay_mode"
    const val OVERLAY_PLAYHEAD = "overlay_playhead"
    const val OVERLAY_OPACITY = "overlay_opacity"
    const val OVERLAY_BOTTOM_DP = "overlay_bottom_dp"
    const val OVERLAY_HEIGHT_DP = "overlay_height_dp"
    const val OVERLAY_CALIBRATING = "overlay_calibrating"

    // Current-video snapshot.
    const val CUR_CID = "cur_cid"
    const val CUR_BVID = "cur_bvid"
    const val CUR_TITLE = "cur_title"
    const val CUR_ARTIST = "cur_artist"
    const val CUR_DURATION_MS = "cur_duration_ms"
    const val CUR_POS_MS = "cur_pos_ms"
    const val CUR_SEGMENTS = "cur_segments"
    const val CUR_TS = "cur_ts"
    /**
     * The other CUR_* keys line up with CurrentVideo's cid, bvid, title, artist, durationMs,
     * positionMs, segments and ts fields. CUR_FG has no matching field there.
     */
    const val CUR_FG = "cur_fg"
}
