/*
 * Holds one segment with times converted to milliseconds. The constructor replaces a null uuid,
 * category or actionType with "", "sponsor" or "skip". The predicates classify a segment by
 * actionType, and label() maps known categories to display text.
 */
package io.github.elvoto.bsbforpiliplus;

/** Immutable view of one BSB segment, in milliseconds. */
public final class Segment {
    public final String uuid;
    public final String category;
    public final String actionType; // skip | mute | full | poi
    public final long startMs;
    public final long endMs;
    /**
     * 0 when the server response carries no videoDuration, as filled by SegmentRepository.parse.
     */
    public final long videoDurationMs;
    public final int votes;

    public Segment(String uuid, String category, String actionType,
            long startMs, long endMs, long videoDurationMs, int votes) {
        this.uuid = uuid == null ? "" : uuid;
        this.category = category == null ? "sponsor" : category;
        this.actionType = actionType == null ? "skip" : actionType;
        this.startMs = startMs;
        this.endMs = endMs;
        this.videoDurationMs = videoDurationMs;
        this.votes = votes;
    }

    /** True when the engine may act on this segment (seek/mute). */
    public boolean isSkippable(boolean muteAllowed) {
        // Empty or reversed ranges are rejected first. After that, "full" is never skippable,
        // "mute" depends on the caller, and "poi" or any unknown type returns false.
        if (endMs <= startMs) return false;
        if ("full".equals(actionType)) return false;
        if ("mute".equals(actionType)) return muteAllowed;
        return "skip".equals(actionType);
    }

    public boolean isMute() {
        return "mute".equals(actionType) && endMs > startMs;
    }

    public boolean isFullVideo() {
        return "full".equals(actionType);
    }

    public boolean isPoi() {
        return "poi".equals(actionType);
    }

    public long durationMs() {
        // Clamped, so a reversed range reports 0 rather than a negative length.
        return Math.max(0, endMs - startMs);
    }

    public String label() {
        switch (category) {
            case "sponsor":
                return "赞助";
            case "selfpromo":
                return "自我推广";
            case "exclusive_access":
                return "付费内容";
            case "interaction":
                return "三连/互动";
            case "poi_highlight":
                return "高能看点";
            case "intro":
                return "片头";
            case "outro":
                return "片尾";
            case "preview":
                return "预览";
            case "padding":
                return "凑数";
            case "filler":
                return "离题";
            case "music_offtopic":
                return "非音乐部分";
            case "jumpscare":
                return "惊吓";
            case "aigc":
                return "AIGC";
            default:
                // Unknown categories are shown by their raw name.
                return category;
        }
    }

    @Override
    public String toString() {
        // Times are printed in seconds, e.g. startMs 1500 prints as 1.5.
        return category + "/" + actionType + " [" + startMs / 1000.0
                + " -> " + endMs / 1000.0 + "]";
    }
}
