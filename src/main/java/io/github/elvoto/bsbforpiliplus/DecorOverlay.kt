/*
 * Draws skip-segment marks over a video player by adding a thin custom view to each attached
 * activity's DecorView and refreshing it from a main-looper handler every 300 ms. attach adds the
 * strip and starts the loop. Each tick reads prefs and SkipEngine, shows or hides every strip,
 * positions it through place, and feeds it the segments, position and duration. Positioning
 * prefers progress-bar bounds found through an accessibility node tree, cached per decor and
 * re-queried at most every 500 ms. Otherwise it uses a per-layout bottom offset that nudge can
 * adjust during calibration. All state is shared in this singleton, and the loop stops itself once
 * no strips remain.
 */
package io.github.elvoto.bsbforpiliplus

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.FrameLayout
import android.widget.Toast

/**
 * Adds an [OverlayMarkersView] strip to the activity's window DecorView and
 * keeps it updated with the current segments.
 *
 * The strip is centred on the player's progress bar when that bar can be
 * found through the accessibility node tree. Otherwise, or while calibrating,
 * it sits at a configurable distance (in dp) above the bottom edge, plus the
 * navigation-bar inset unless the overlay mode is "bottom".
 */
@SuppressLint("StaticFieldLeak")
object DecorOverlay {

    /**
     * Used as the strip's view tag, so attach never adds a second strip to the same decor and
     * detach can find it again.
     */
    private const val TAG = "bsb_overlay"
    /**
     * Period of the refresh loop; each tick repositions and redraws every strip.
     */
    private const val REFRESH_MS = 300L
    /**
     * Minimum gap between accessibility lookups of the progress bar; in between, progressBarRect
     * returns the cached rect.
     */
    private const val SEEK_LOOKUP_MS = 500L

    private val handler = Handler(Looper.getMainLooper())
    /**
     * Strips currently attached; tick ends the loop once refresh has pruned this list to empty.
     */
    private val markers = mutableListOf<OverlayMarkersView>()
    /**
     * Guards startLoop so that only one tick chain is posted at a time.
     */
    private var looping = false

    /**
     * Time of the last nudge, or of calibration being first seen on (0 while it is off);
     * stopIdleCalibration sends its idle signal 120 s after it.
     */
    private var lastNudge = 0L
    /**
     * Makes the idle signal one-shot per idle stretch; nudge clears it again.
     */
    private var calibrationIdleReported = false
    /**
     * Set by the third forceSemantics call, after which that method does nothing.
     */
    private var semanticsForced = false
    private var lastSeekLookup = 0L
    /**
     * Last accepted progress-bar bounds in decor-local px, and the decor they belong to; a change
     * of decor discards them.
     */
    private var seekRect: Rect? = null
    private var seekDecor: ViewGroup? = null
    /**
     * Decor most recently positioned by place; nudge uses it to decide which layout key the offset
     * belongs to.
     */
    private var touchedDecor: ViewGroup? = null
    /**
     * Unsaved offset chosen by nudge; while non-null it overrides the stored offset and disables
     * progress-bar alignment.
     */
    private var calibrationDp: Int? = null
    /**
     * Last layout key and decor seen by syncLayout; a change in either drops calibrationDp.
     */
    private var lastLayoutKey: String? = null
    private var lastDecor: ViewGroup? = null
    /**
     * Makes the "aligned" log line appear only once.
     */
    private var reportedAlignment = false
    /**
     * Rate limit for diag: at most one message every 10 s.
     */
    private var lastDiag = 0L

    @JvmStatic
    fun attach(activity: Activity) {
        // Stores the application context for SkipEngine and reloads prefs before the strip is
        // sized from them.
        SkipEngine.APP_CONTEXT = activity.applicationContext
        Prefs.get().reload()
        val decor = decorOf(activity) ?: return
        // The tag check makes attach idempotent: a repeated call for the same window only
        // (re)starts the loop.
        if (decor.findViewWithTag<View>(TAG) == null) {
            val marker = OverlayMarkersView(activity).apply { tag = TAG }
            // If addView throws, the strip is not put into markers, so refresh never handles it.
            try {
                decor.addView(marker, layoutParams(activity))
                markers.add(marker)
                XLog.i("overlay strip added to ${activity.javaClass.simpleName} decorView")
            } catch (t: Throwable) {
                XLog.e("overlay addView failed", t)
            }
        }
        // Called even when a strip already existed; startLoop ignores the call while the loop
        // runs.
        startLoop()
    }

    @JvmStatic
    fun detach(activity: Activity) {
        val decor = decorOf(activity) ?: return
        val marker = decor.findViewWithTag<View>(TAG) ?: return
        // Only this activity's strip is removed; the loop keeps running for the others and stops
        // by itself once the list is empty.
        if (marker is OverlayMarkersView) markers.remove(marker)
        try { decor.removeView(marker) } catch (_: Throwable) {}
    }

    /**
     * While calibration is on, moves the strip by [deltaDp] (clamped to
     * 0..600 dp from the bottom), shows the new offset in a toast and
     * broadcasts it together with the current layout key. Returns false when
     * calibration is off.
     */
    @JvmStatic
    fun nudge(deltaDp: Int): Boolean {
        val prefs = Prefs.get()
        if (!prefs.overlayCalibrating()) return false
        val decor = touchedDecor
        // Uses the key of the decor last positioned, falling back to the last synced key when no
        // decor has been positioned yet.
        val key = if (decor != null) layoutKey(decor, prefs) ?: lastLayoutKey else lastLayoutKey
        // Starts from the pending offset or the stored one for the key; e.g. a stored 48 dp with
        // deltaDp -10 gives 38, while 595 + 10 clamps to 600.
        val next = ((calibrationDp ?: prefs.overlayBottomDp(key)) + deltaDp).coerceIn(0, 600)
        calibrationDp = next
        // Resets the idle timer and re-arms the one-shot idle signal.
        lastNudge = SystemClock.elapsedRealtime()
        calibrationIdleReported = false
        // Without a current context, the new offset still applies on the next refresh but is
        // neither shown nor broadcast.
        val context = SkipEngine.currentContext() ?: return true
        Toast.makeText(context, "色带距底部 $next dp", Toast.LENGTH_SHORT).show()
        try {
            // Carries the offset and, if known, the layout key; a failed send is ignored, so the
            // local offset still takes effect.
            context.sendBroadcast(
                Intent("io.github.elvoto.bsbforpiliplus.CALIBRATE")
                    .setPackage("io.github.elvoto.bsbforpiliplus")
                    .putExtra("dp", next)
                    .apply { if (key != null) putExtra("layout", key) }
            )
        } catch (_: Throwable) {}
        XLog.i("calibration: offset $next dp on ${key ?: "unknown layout"}")
        return true
    }

    @JvmStatic
    fun detachAll() {
        // Iterates a copy, and removal failures are ignored so one bad parent cannot stop the
        // rest.
        markers.toList().forEach { marker ->
            try { (marker.parent as? ViewGroup)?.removeView(marker) } catch (_: Throwable) {}
        }
        markers.clear()
        // Cancels the pending tick and clears the progress-bar cache, so a later attach starts a
        // fresh loop and lookup.
        handler.removeCallbacks(tick)
        looping = false
        seekRect = null
        seekDecor = null
    }

    /** The activity's window DecorView, or null if it is unavailable. */
    private fun decorOf(activity: Activity): ViewGroup? {
        return try {
            activity.window?.decorView as? ViewGroup
        } catch (_: Throwable) {
            null
        }
    }

    private fun startLoop() {
        if (!looping) {
            looping = true
            handler.post(tick)
        }
    }

    /**
     * Runs refresh, then reschedules itself every REFRESH_MS until refresh has removed all
     * detached strips.
     */
    private val tick = object : Runnable {
        override fun run() {
            refresh()
            if (markers.isEmpty()) {
                looping = false
                return
            }
            handler.postDelayed(this, REFRESH_MS)
        }
    }

    /**
     * While calibrating and after 120 s without a nudge (counted from when calibration is first
     * seen on), broadcasts a dp of -1 once as the idle signal.
     */
    private fun stopIdleCalibration(prefs: Prefs, now: Long) {
        if (!prefs.overlayCalibrating()) { lastNudge = 0L; calibrationIdleReported = false; return }
        if (lastNudge == 0L) lastNudge = now
        if (now - lastNudge < 120_000L || calibrationIdleReported) return
        calibrationIdleReported = true
        val context = SkipEngine.currentContext() ?: return
        try {
            context.sendBroadcast(
                Intent("io.github.elvoto.bsbforpiliplus.CALIBRATE")
                    .setPackage("io.github.elvoto.bsbforpiliplus")
                    .putExtra("dp", -1)
            )
        } catch (_: Throwable) {}
        XLog.i("calibration idle for 2 minutes, disarming")
    }

    /**
     * Marks are fetched only when the overlay is enabled. Strips are shown only with a positive
     * duration and at least one mark; otherwise each is set GONE but stays attached.
     */
    private fun refresh() {
        val prefs = Prefs.get()
        val engine = SkipEngine.get()
        val now = SystemClock.elapsedRealtime()
        stopIdleCalibration(prefs, now)
        val enabled = prefs.overlayEnabled()
        val marks = if (enabled) engine.overlaySegments() else emptyList()
        val durationMs = engine.overlayDurationMs()
        val positionMs = engine.overlayPositionMs()
        val visible = enabled && durationMs > 0 && marks.isNotEmpty()

        val iterator = markers.iterator()
        while (iterator.hasNext()) {
            val marker = iterator.next()
            val host = marker.parent as? ViewGroup
            // A strip with no parent is no longer in any window, so it is dropped from the list
            // here.
            if (host == null) {
                iterator.remove()
                continue
            }
            if (!visible) {
                marker.visibility = View.GONE
                continue
            }
            marker.visibility = View.VISIBLE
            // The opacity pref is a percentage; e.g. 70 becomes alpha 0.7.
            marker.alpha = prefs.overlayOpacity() / 100f
            place(host, marker, prefs)
            marker.setData(marks, positionMs, durationMs, prefs.overlayPlayhead())
        }
    }

    /**
     * Key of the layout the overlay offset is stored for: "bottom", "page" or
     * "full", followed by the decor size.
     */
    private fun layoutKey(decor: View, prefs: Prefs = Prefs.get()): String? {
        // Landscape means width strictly greater than height, so a square decor counts as
        // portrait. E.g. in auto mode a 2400x1080 decor gives "full|2400x1080", and a 1080x2400
        // decor with a visible status bar gives "page|1080x2400".
        val landscape = decor.width > decor.height
        return when (val mode = prefs.overlayMode()) {
            "bottom" -> "bottom|${decor.width}x${decor.height}"
            else -> {
                val page = when {
                    // Auto: portrait with a visible status bar is the page player.
                    mode == "auto" -> when {
                        landscape -> "full"
                        statusBarVisible(decor) -> "page"
                        else -> "full"
                    }
                    // In landscape, every mode other than bottom and auto maps to full; in
                    // portrait, any mode other than full maps to page.
                    landscape || mode == "full" ->
                        "full"
                    else -> "page"
                }
                "$page|${decor.width}x${decor.height}"
            }
        }
    }

    private fun statusBarVisible(decor: View): Boolean {
        // Below API level R, and when insets are missing or throw, the status bar counts as
        // visible, so auto mode then gives page in portrait.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return true
        return try {
            val insets = decor.rootWindowInsets ?: return true
            insets.isVisible(WindowInsets.Type.statusBars())
        } catch (_: Throwable) {
            true
        }
    }

    /**
     * Tracks the current layout key and decor; when either changes, the
     * unsaved calibration offset is dropped.
     */
    private fun syncLayout(decor: ViewGroup, prefs: Prefs) {
        val key = layoutKey(decor, prefs)
        // Compares the decor by identity, so a new window of the same size still counts as a
        // layout change.
        if (key == lastLayoutKey && lastDecor === decor) return
        val calibrated = calibrationDp
        // An unsaved calibration is therefore lost whenever the layout changes, e.g. on rotation.
        calibrationDp = null
        lastLayoutKey = key
        lastDecor = decor
        XLog.i("layout is now $key${if (calibrated != null) " (calibrated offset $calibrated dp)" else ""}")
    }

    /**
     * Positions the strip: centred on the progress bar when it was found,
     * otherwise at the configured or calibrated distance from the bottom.
     */
    private fun place(decor: ViewGroup, marker: OverlayMarkersView, prefs: Prefs) {
        syncLayout(decor, prefs)
        // Recorded for nudge, which needs a decor to pick the layout key.
        touchedDecor = decor
        val heightPx = dp(marker.context, prefs.overlayHeightDp())
        val manual = calibrationDp
        val bottomMode = prefs.overlayMode() == "bottom"
        // The bar is only looked up when not calibrating and not in bottom mode, so calibration
        // always uses the offset path.
        val seekRect = if (manual == null && !bottomMode) progressBarRect(decor) else null
        if (!reportedAlignment && seekRect != null) {
            reportedAlignment = true
            XLog.i("aligned to the progress bar at $seekRect")
        }
        val lp = marker.layoutParams as? FrameLayout.LayoutParams
        val topMargin = if (seekRect != null && seekRect.height() > 0) {
            // Centres the strip on the bar; e.g. a bar centre at y 1500 px with a 12 px strip
            // gives topMargin 1494.
            seekRect.centerY() - heightPx / 2
        } else {
            // No progress bar: keep the offset from the bottom edge, above the
            // navigation bar unless in "bottom" mode.
            val bottomMarginPx = dp(marker.context, manual ?: prefs.overlayBottomDp(layoutKey(decor, prefs))) +
                if (bottomMode) 0 else navigationBarHeight(marker)
            // E.g. a 2400 px decor, 48 dp at density 3 (144 px) plus a 63 px navigation bar, and a
            // 12 px strip give topMargin 2400 - 207 - 12 = 2181.
            decor.height - bottomMarginPx - heightPx
        }
        // Params are reassigned only on change, so an unchanged strip is not relaid every tick;
        // gravity TOP makes topMargin count from the decor top.
        if (lp != null && (lp.height != heightPx || lp.topMargin != topMargin)) {
            lp.gravity = Gravity.TOP
            lp.height = heightPx
            lp.topMargin = topMargin
            marker.layoutParams = lp
        }
    }

    /**
     * Bounds of the progress bar in decor-local px, looked up through the
     * first accessibility node provider under [decor] at most every
     * [SEEK_LOOKUP_MS]; otherwise the cached result.
     */
    private fun progressBarRect(decor: ViewGroup): Rect? {
        val now = SystemClock.elapsedRealtime()
        // A different decor invalidates the cache and forces an immediate lookup.
        if (seekDecor !== decor) {
            seekDecor = decor
            seekRect = null
            lastSeekLookup = 0L
        }
        // Within 500 ms of the last lookup the cached value is returned, even when it is null.
        if (now - lastSeekLookup < SEEK_LOOKUP_MS) return seekRect
        // Stamped before the lookup, so a failing lookup is also retried only after 500 ms.
        lastSeekLookup = now

        // Each early return keeps the last known rect rather than clearing it.
        val target = findSemanticsView(decor)
            ?: return seekRect.also { diag("no view with an AccessibilityNodeProvider under ${decor.javaClass.simpleName}") }
        val provider = try {
            target.accessibilityNodeProvider
        } catch (_: Throwable) {
            null
        } ?: return seekRect.also { diag("provider null on ${target.javaClass.name}") }

        // Virtual view 0 first, then the host view (-1).
        for (rootId in listOf(0, -1)) {
            // If either root cannot be built, that is logged and the next id is tried.
            val root = try {
                provider.createAccessibilityNodeInfo(rootId)
            } catch (_: Throwable) {
                null
            }
            if (root == null) {
                diag("root node $rootId is null")
                continue
            }

            // Primary: a live tree already contains the seek bar.
            findSeekBar(root, 0)?.let { return remember(it, decor) }
            diag("root node $rootId has ${root.childCount} children, no slider")
            // Log a few known player labels to see whether the tree is searchable at all.
            if (rootId == 0) {
                // Probe hits are only logged and never used for placement.
                for (query in listOf("返回", "发弹幕", "播放")) {
                    val hits = try {
                        provider.findAccessibilityNodeInfosByText(query, 0)?.toList() ?: emptyList()
                    } catch (_: Throwable) {
                        emptyList<AccessibilityNodeInfo>()
                    }
                    XLog.i("probe \"$query\" -> ${hits.size}: " +
                        hits.take(3).joinToString { "${it.className}/${it.text}/${it.contentDescription}" })
                }
            }
            // When no slider is found under this root, listeners are asked to build the tree so
            // that a later lookup can succeed.
            forceSemantics()
            // Opt-in tree dump, for fixing the matcher against a new build.
            if (System.getenv("BSB_DUMP") != null || dumpBudget > 0) {
                dumpBudget--
                dumpTree(root, 0, StringBuilder())
            }
        }

        // Fallback: text search for a SeekBar node.
        for (query in listOf("进度条", "进度", "%")) {
            val nodes = try {
                provider.findAccessibilityNodeInfosByText(query, 0)?.toList() ?: emptyList()
            } catch (_: Throwable) {
                emptyList<AccessibilityNodeInfo>()
            }
            // Only nodes reported as SeekBar count, and the first one wins.
            nodes.firstOrNull { it.className?.toString() == "android.widget.SeekBar" }
                ?.let { return remember(it, decor) }
            diag("findByText(\"$query\") -> ${nodes.size} hits")
        }

        // When nothing matches, the previous rect stays in use.
        return seekRect
    }

    /**
     * Converts screen bounds to decor-local px by subtracting the decor's screen origin; e.g. a
     * bar top at screen y 1560 in a decor at y 60 gives 1500. Empty rects, or rects above the
     * decor, are ignored, and the earlier rect is returned.
     */
    private fun remember(node: AccessibilityNodeInfo, decor: ViewGroup): Rect? {
        val rect = Rect()
        node.getBoundsInScreen(rect)
        val origin = IntArray(2)
        decor.getLocationOnScreen(origin)
        rect.offset(-origin[0], -origin[1])
        if (rect.height() > 0 && rect.width() > 0 && rect.top >= 0) {
            if (rect != seekRect) XLog.i("progress bar rect $rect (${node.className} \"${node.contentDescription}\")")
            seekRect = Rect(rect)
        }
        return seekRect
    }

    /**
     * Counts forceSemantics calls; dumpBudget is decremented on each tree dump.
     */
    private var forceAttempts = 0
    private var dumpBudget = 0

    /**
     * Calls `onAccessibilityStateChanged(true)` on every recorded
     * accessibility state listener so the app builds its semantics tree.
     * Tried at most three times.
     */
    private fun forceSemantics() {
        // After three calls this returns at once; the third call sets semanticsForced.
        if (semanticsForced || forceAttempts >= 3) return
        forceAttempts++
        if (forceAttempts >= 3) semanticsForced = true
        var informed = 0
        // Iterates a copy of the listeners. The first public method with that name is found by
        // reflection and called with true, and a failing call is only logged.
        MainHook.A11Y_LISTENERS.toList().forEach { listener ->
            val notify = try {
                listener.javaClass.methods
                    .firstOrNull { it.name == "onAccessibilityStateChanged" }
            } catch (_: Throwable) {
                null
            }
            if (notify != null) {
                try {
                    notify.invoke(listener, true)
                    informed++
                    XLog.i("accessibility listener ${listener.javaClass.name} -> true")
                } catch (t: Throwable) {
                    XLog.e("accessibility listener call failed", t)
                }
            }
        }
        XLog.i("signalled $informed accessibility listener(s) to build semantics")
    }

    private fun diag(message: String) {
        val now = SystemClock.elapsedRealtime()
        // Messages within 10 s of the last logged one are dropped, not queued, and all lookup
        // paths share this single limit.
        if (now - lastDiag < 10_000) return
        lastDiag = now
        XLog.i("progress bar lookup: $message")
    }

    /**
     * Depth-first search for a SeekBar or ProgressBar node whose content
     * description contains "进度" or "%".
     */
    private fun findSeekBar(node: AccessibilityNodeInfo?, depth: Int): AccessibilityNodeInfo? {
        // Depth is capped at 24 to bound recursion; null children end their branch.
        if (node == null || depth > 24) return null
        val className = node.className?.toString()
        if (className == "android.widget.SeekBar" || className == "android.widget.ProgressBar") {
            val label = node.contentDescription?.toString().orEmpty()
            // A bar without a matching label is not returned, but its children are still searched.
            if (label.contains("进度") || label.contains("%")) return node
        }
        for (i in 0 until node.childCount) {
            val child = try {
                node.getChild(i)
            } catch (_: Throwable) {
                null
            }
            findSeekBar(child, depth + 1)?.let { return it }
        }
        return null
    }

    /** Depth-first search for the first view that exposes an AccessibilityNodeProvider. */
    private fun findSemanticsView(root: View): View? {
        // An exception while reading the provider counts as none. The search is pre-order, so an
        // ancestor with a provider wins over its children.
        val hasProvider = try {
            root.accessibilityNodeProvider != null
        } catch (_: Throwable) {
            false
        }
        if (hasProvider) return root
        if (root is ViewGroup) {
            for (i in 0 until root.childCount) {
                findSemanticsView(root.getChildAt(i))?.let { return it }
            }
        }
        return null
    }

    /** Logs the node tree, up to depth 8. */
    private fun dumpTree(node: AccessibilityNodeInfo, depth: Int, out: StringBuilder) {
        if (depth > 8) return
        val rect = Rect()
        node.getBoundsInScreen(rect)
        val indent = "  ".repeat(depth)
        // Bounds here are logged in screen coordinates, unlike the decor-local rects kept by
        // remember.
        XLog.i("sem $indent${node.className} desc=\"${node.contentDescription}\" text=\"${node.text}\" $rect")
        for (i in 0 until node.childCount) {
            val child = try {
                node.getChild(i)
            } catch (_: Throwable) {
                null
            } ?: continue
            dumpTree(child, depth + 1, out)
        }
    }

    /**
     * Initial params are full width, the pref height and top gravity; place sets the real
     * topMargin on the first visible tick.
     */
    private fun layoutParams(activity: Activity): FrameLayout.LayoutParams {
        val prefs = Prefs.get()
        return FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            dp(activity, prefs.overlayHeightDp()),
            Gravity.TOP
        )
    }

    private fun navigationBarHeight(view: View): Int {
        // Below API level R, or without insets, the inset is 0, so the strip sits at the plain
        // bottom offset.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return 0
        val insets = try {
            view.rootWindowInsets
        } catch (_: Throwable) {
            null
        } ?: return 0
        return insets.getInsets(WindowInsets.Type.navigationBars()).bottom
    }

    /**
     * Truncates toward zero; e.g. 5 dp at density 2.625 is 13.125 and gives 13 px.
     */
    private fun dp(context: Context, value: Int): Int =
        TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            value.toFloat(),
            context.resources.displayMetrics
        ).toInt()

    /** Draws segment marks and the playhead. Not clickable, focusable or exposed to accessibility. */
    private class OverlayMarkersView(context: Context) : View(context) {
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        private val rect = RectF()
        private var marks: List<Segment> = emptyList()
        private var positionMs = 0L
        private var durationMs = 0L
        private var playhead = true

        init {
            isClickable = false
            isFocusable = false
            isFocusableInTouchMode = false
            isSoundEffectsEnabled = false
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            setWillNotDraw(false)
        }

        // Called each tick while visible, so the view is invalidated at least every 300 ms.
        fun setData(marks: List<Segment>, positionMs: Long, durationMs: Long, playhead: Boolean) {
            this.marks = marks
            this.positionMs = positionMs
            this.durationMs = durationMs
            this.playhead = playhead
            invalidate()
        }

        override fun onDraw(canvas: Canvas) {
            // Nothing is drawn with a non-positive duration or before the view has a size.
            if (durationMs <= 0L) return
            val w = width.toFloat()
            val h = height.toFloat()
            if (w <= 0f || h <= 0f) return
            val radius = h / 2f

            for (segment in marks) {
                // Empty or inverted segments are skipped.
                if (segment.endMs <= segment.startMs) continue
                // Positions scale linearly; e.g. a 30 000 to 60 000 ms segment in a 600 000 ms
                // video on a 1000 px strip spans 50 to 100 px.
                val left = segment.startMs / durationMs.toFloat() * w
                val zoneWidth = ((segment.endMs / durationMs.toFloat()) * w - left)
                    .coerceAtLeast(h * 0.8f)
                rect.set(left, 0f, (left + zoneWidth).coerceAtMost(w), h)
                paint.color = colorFor(segment.category)
                // Segments with action type "full" are drawn as an outline with stroke 0.35 ×
                // height; all others are filled.
                paint.style = if (segment.actionType == "full") Paint.Style.STROKE else Paint.Style.FILL
                paint.strokeWidth = if (segment.actionType == "full") h * 0.35f else 0f
                canvas.drawRoundRect(rect, radius, radius, paint)
            }

            if (playhead) {
                // The playhead is a white pill 0.7 × height wide, centred on the position
                // fraction, which is clamped to 0..1.
                val x = (positionMs.toFloat() / durationMs).coerceIn(0f, 1f) * w
                paint.style = Paint.Style.FILL
                paint.color = 0xFFFFFFFF.toInt()
                val head = h * 0.35f
                canvas.drawRoundRect(RectF(x - head, 0f, x + head, h), radius, radius, paint)
            }
        }

        // Any category not listed falls back to grey.
        private fun colorFor(category: String): Int = when (category) {
            "sponsor" -> 0xFF00C853.toInt()
            "selfpromo" -> 0xFFFFC107.toInt()
            "interaction" -> 0xFF03A9F4.toInt()
            "outro" -> 0xFF78909C.toInt()
            "intro" -> 0xFF78909C.toInt()
            "padding" -> 0xFF795548.toInt()
            "exclusive_access" -> 0xFF9C27B0.toInt()
            "aigc" -> 0xFFE91E63.toInt()
            "music_offtopic" -> 0xFF8BC34A.toInt()
            "preview" -> 0xFF78909C.toInt()
            "jumpscare" -> 0xFFF44336.toInt()
            "poi_highlight" -> 0xFFFF5722.toInt()
            else -> 0xFF9E9E9E.toInt()
        }
    }
}
