package com.ralvotec.relio.tutorial

/**
 * Where to put the bubble + arrow for one step. All math is screen pixels, all
 * functions are pure and synchronous.
 */
object CoachPlacement {

    /** A rectangle on screen, in pixels. [l, r] x [t, b]. */
    data class Box(val l: Float, val t: Float, val r: Float, val b: Float) {
        val width get() = r - l
        val height get() = b - t
        val cx get() = (l + r) / 2
        val cy get() = (t + b) / 2

        fun intersects(o: Box): Boolean = l < o.r && o.l < r && t < o.b && o.t < b

        fun contains(o: Box): Boolean = l <= o.l && t <= o.t && r >= o.r && b >= o.b
    }

    enum class Edge { TOP, BOTTOM, LEFT, RIGHT }

    /** The coachmark triangle. [at] is the offset along the edge from the bubble's start, in pixels. */
    data class Arrow(val edge: Edge, val at: Float)

    /**
     * The answer. [frame] is the bubble, [picture] tells whether to show the
     * picture, [arrow] is null when nothing is pointed at.
     */
    data class Plan(val frame: Box, val picture: Boolean, val arrow: Arrow?)

    /**
     * Picks a side and makes the bubble fit on it.
     *
     * @param safe         the region the bubble must stay in.
     * @param target       the rect to point at, or null when there is none.
     * @param free         pin a target-less bubble to the bottom of [safe]; the picture is never used.
     * @param hasPicture   whether the bubble has a picture it may show.
     * @param unit         density factor, every dp offset below is times this.
     * @param maxWidth     the widest the bubble may be, in dp. The real width is
     *                     `min(maxWidth * unit, safe.width)`.
     * @param least        the smallest height the bubble can be squeezed to at a given width.
     * @param height       the bubble height at a width, with or without the picture.
     */
    fun make(
        safe: Box,
        target: Box?,
        free: Boolean,
        hasPicture: Boolean,
        unit: Float,
        maxWidth: Float = 340f,
        least: (Float) -> Float = { 0f },
        height: (w: Float, picture: Boolean) -> Float,
    ): Plan {
        val gap = 14 * unit
        val inset = 26 * unit // keeps the arrow away from the bubble's corners

        val w = minOf(maxWidth * unit, safe.width)

        // Nothing to point at: center the bubble, or pin it to the bottom when free.
        if (target == null) {
            val pic = hasPicture && !free && height(w, true) <= safe.height
            val h = minOf(
                height(w, pic),
                if (free) safe.height * 0.6f else safe.height, // a free card takes at most 60% of the height
            )
            val t = if (free) safe.b - h else safe.cy - h / 2
            return Plan(
                Box(safe.cx - w / 2, t, safe.cx + w / 2, t + h),
                pic,
                null,
            )
        }

        val below = safe.b - target.b - gap // room under the target
        val above = target.t - gap - safe.t // room over it

        // Left edge for the above/below sides: centered on the target, kept inside the safe area.
        val l = (target.cx - w / 2).coerceIn(safe.l, maxOf(safe.l, safe.r - w))
        // Arrow offset on the bubble, kept off the corners.
        val at = (target.cx - l).coerceIn(inset, w - inset)

        for (pic in (if (hasPicture && !free) listOf(true, false) else listOf(false))) {
            val h = height(w, pic)
            if (h <= below) return Plan(Box(l, target.b + gap, l + w, target.b + gap + h), pic, Arrow(Edge.TOP, at))
            if (h <= above) return Plan(Box(l, target.t - gap - h, l + w, target.t - gap), pic, Arrow(Edge.BOTTOM, at))
        }

        // Neither above nor below fits the whole bubble: try beside the target.
        val right = safe.r - target.r - gap
        val left = target.l - gap - safe.l

        val room = maxOf(right, left)
        if (room >= 220 * unit) {
            val ww = minOf(maxWidth * unit, room)
            val hh = minOf(height(ww, false), safe.height)
            val t = (target.cy - hh / 2).coerceIn(safe.t, maxOf(safe.t, safe.b - hh))
            val ty = (target.cy - t).coerceIn(minOf(inset, hh / 2), maxOf(hh - inset, hh / 2))
            return if (right >= left) {
                Plan(Box(target.r + gap, t, target.r + gap + ww, t + hh), false, Arrow(Edge.LEFT, ty))
            } else {
                Plan(Box(target.l - gap - ww, t, target.l - gap, t + hh), false, Arrow(Edge.RIGHT, ty))
            }
        }

        // No side room either: take the larger of below/above if it holds enough,
        // cutting the bubble to that room.
        val all = height(w, false)
        val fits = minOf(all, least(w))
        if (maxOf(below, above) >= maxOf(120 * unit, maxOf(all * 0.45f, fits))) {
            return if (below >= above) makeUnder(l, target, gap, w, at, below, pic = false)
            else makeOver(l, target, gap, w, at, above, pic = false)
        }
        // Last resort: a centered bubble without arrow, at the edge away from the target.
        val band = safe.height * 0.55f
        val hh = minOf(all, maxOf(band, minOf(fits, safe.height)))
        val t = if (target.cy > safe.cy) safe.t else safe.b - hh
        return Plan(Box(safe.cx - w / 2, t, safe.cx + w / 2, t + hh), false, null)
    }

    private fun makeUnder(l: Float, target: Box, gap: Float, w: Float, at: Float, h: Float, pic: Boolean) =
        Plan(Box(l, target.b + gap, l + w, target.b + gap + h), pic, Arrow(Edge.TOP, at))

    private fun makeOver(l: Float, target: Box, gap: Float, w: Float, at: Float, h: Float, pic: Boolean) =
        Plan(Box(l, target.t - gap - h, l + w, target.t - gap), pic, Arrow(Edge.BOTTOM, at))
}
