package com.ralvotec.relio.settings

/** Where a bubble sits inside the window, and where its arrow points. The bubble is
 *  centred on the mark (clamped to the window) and goes to the preferred side if it
 *  fits there, else to the side where it fits, else to the roomier side - [height] is
 *  what actually fits. */
data class BubblePlace(val x: Int, val y: Int, val height: Int, val arrowX: Int, val below: Boolean) {
    companion object {
        fun make(
            width: Int, height: Int, markX: Int, markY: Int,
            radius: Int, w: Int, h: Int, top: Int, bottom: Int, edge: Int, gap: Int,
            arrow: Int, below: Boolean,
        ): BubblePlace {
            // Distance from the mark to the bubble's near edge.
            val needed = radius + gap + arrow
            val aboveBottom = markY - needed
            // Both spaces are clamped at zero, so a mark near an edge gives 0 rather than a
            // negative size.
            val space = (aboveBottom - top - edge).coerceAtLeast(0)
            val spaceBelow = (h - bottom - edge - markY - needed).coerceAtLeast(0)
            // Order: the preferred side if it fits, else the other side, else the roomier one. A
            // tie goes below.
            val drawBelow = when {
                height <= (if (below) spaceBelow else space) -> below
                height <= (if (below) space else spaceBelow) -> !below
                else -> spaceBelow >= space
            }
            val fitted = minOf(height, if (drawBelow) spaceBelow else space)
            val half = width / 2
            // maxOf pins an over-wide bubble to the edge. Example: w=1000, edge=16, width=300,
            // markX=950 gives 800, clamped to 684.
            val centered = (markX - half).coerceIn(edge, maxOf(edge, w - edge - width))
            // Keep the arrow away from the bubble's corners.
            val overhang = minOf(half, arrow * 3)
            // Example: width 200, arrow 10 gives an overhang of 30, so the arrow stays within
            // 30..170.
            val arrowTouch = (markX - centered).coerceIn(overhang, maxOf(overhang, width - overhang))
            return BubblePlace(centered,
                if (drawBelow) markY + needed else aboveBottom - fitted,
                fitted, arrowTouch, drawBelow)
        }
    }
}
