/*
 * Builds a settings block of status tiles: callers create each one through add, then refresh it
 * through the Cell's update and visible. Whether group is null is fixed once, at construction.
 * When it is not null, every Cell becomes a row inside that shared group. When it is null, every
 * Cell becomes a standalone card, so Cell and layout both check group or row first. Cards stay in
 * tiles in the order they were added, and layout rebuilds the grid from the shown ones. The state
 * triple holds the wording, the dot, and whether a tap runs the action; the row and card click
 * handlers both read its third value.
 */
package com.ralvotec.relio.settings

import android.content.res.ColorStateList
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.text.Layout
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import app.tether.R

import com.ralvotec.relio.PhoneUi
import com.ralvotec.relio.SettingsUi

// Status tiles: rows of one settings group when the device asks for rows, otherwise a grid of
// cards, perLine to a line: icon and chevron on the top line, the name below, a coloured dot (or
// a spinner) and a wording beneath that.
internal class StatusTiles(private val ui: SettingsUi) {

    private val activity = ui.activity
    val view = PhoneUi.column(activity)
    private val rows = SettingsUi.tileRows(activity)
    /**
     * Four cards to a line when the screen is 600dp wide or more, two below that; this is read
     * only once, so a later change in width does not alter it.
     */
    private val perLine = if (activity.resources.configuration.screenWidthDp >= 600) 4 else 2
    /**
     * Not null only in row mode; it is added to view at once and stays view's only child, because
     * layout returns before clearing view in that mode.
     */
    private val group: LinearLayout? =
        if (rows) ui.group().also { view.addView(it, LinearLayout.LayoutParams(-1, -2)) } else null
    /**
     * Every added Cell in the order it was added, whether shown or hidden; layout filters this
     * list to build the grid.
     */
    private val tiles = ArrayList<Cell>()

    // either the group's own row, or a card that stands on its own
    inner class Cell(
        val symbol: String, val color: String, val name: String, val action: () -> Unit
    ) {
        private val box = LinearLayout(activity)
        private val dot = View(activity)
        private val dotShape = GradientDrawable().apply { shape = GradientDrawable.OVAL }
        private val spinner = ProgressBar(
            activity, null, android.R.attr.progressBarStyleSmall
        )
        private val words = PhoneUi.label(activity, "", 15f, false)
        private val chevron = ImageView(activity)
        private var row: SettingsUi.Row? = null
        // Holds the last values passed to update; it is null until the first update, so until then
        // taps do nothing and the spoken description is the name followed by ", " and nothing
        // else.
        var state: Triple<String, TileStates.Dot, Boolean>? = null
        // Starts as true, so a first visible(true) call returns early without running layout.
        var isShown = true
            private set

        val tile: View get() = box

        // Must run once before update or visible, which add ensures; in row mode it only creates
        // the row and returns, and box, dot, spinner and words stay unused.
        fun build() {
            group?.let {
                // The handler reads state when tapped, so it follows later updates without the row
                // being rebuilt.
                row = ui.subtitleRow(it, symbol, ui.tileColor(color), name, null) {
                    if (state?.third == true) action()
                }
                return
            }
            box.orientation = LinearLayout.VERTICAL
            box.minimumHeight = ui.dp(92f)
            box.setPaddingRelative(ui.dp(14f), ui.dp(14f), ui.dp(14f), ui.dp(14f))
            box.background = PhoneUi.shape(ui.surface, 22f, activity)
            box.clipToOutline = true
            box.addView(
                PhoneUi.row(activity).apply {
                    addView(
                        ui.tileIcon(symbol, ui.tileColor(color)),
                        LinearLayout.LayoutParams(ui.dp(28f), ui.dp(28f))
                    )
                    // This zero-width view with weight 1 takes up the free space and pushes the
                    // chevron to the end of the line.
                    addView(View(activity), LinearLayout.LayoutParams(0, 1, 1f))
                    chevron.setImageDrawable(ui.symbol("chevron", ui.tertiary))
                    addView(chevron, LinearLayout.LayoutParams(ui.dp(14f), ui.dp(18f)))
                },
                LinearLayout.LayoutParams(-1, -2)
            )
            box.addView(
                PhoneUi.label(activity, name, 17f, false).apply {
                    typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
                    setTextColor(ui.label)
                    maxLines = 2
                    ellipsize = TextUtils.TruncateAt.END
                    textAlignment = View.TEXT_ALIGNMENT_VIEW_START
                },
                LinearLayout.LayoutParams(-1, -2).apply { topMargin = ui.dp(10f) }
            )
            box.addView(
                PhoneUi.row(activity).apply {
                    gravity = Gravity.TOP
                    dot.background = dotShape
                    // The top margins are in sp so the 8dp dot and the 12dp spinner follow the
                    // first 20sp text line: at scale 1 the dot's centre sits at 6+4 and the
                    // spinner's at 4+6, both 10, the middle of that line.
                    addView(
                        dot,
                        LinearLayout.LayoutParams(ui.dp(8f), ui.dp(8f)).apply {
                            marginEnd = ui.dp(6f); topMargin = ui.sp(6f)
                        }
                    )
                    spinner.indeterminateTintList = ColorStateList.valueOf(ui.secondary)
                    addView(
                        spinner,
                        LinearLayout.LayoutParams(ui.dp(12f), ui.dp(12f)).apply {
                            marginEnd = ui.dp(6f); topMargin = ui.sp(4f)
                        }
                    )
                    words.setTextColor(ui.secondary)
                    words.maxLines = 4
                    words.ellipsize = TextUtils.TruncateAt.END
                    words.textAlignment = View.TEXT_ALIGNMENT_VIEW_START
                    words.setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_NORMAL)
                    words.setLineHeight(ui.sp(20f))
                    addView(words, LinearLayout.LayoutParams(0, -2, 1f))
                },
                LinearLayout.LayoutParams(-1, -2).apply { topMargin = ui.dp(3f) }
            )
            // the card is read as one node, described by the delegate below
            for (i in 0 until box.childCount)
                box.getChildAt(i).importantForAccessibility =
                    View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
            // The pressed overlay is drawn over the children; clipToOutline above keeps it inside
            // the background's outline.
            box.foreground = StateListDrawable().apply {
                addState(
                    intArrayOf(android.R.attr.state_pressed), ColorDrawable(ui.pressed)
                )
                setExitFadeDuration(100)
            }
            box.isFocusable = true
            box.isScreenReaderFocusable = true
            // setOnClickListener makes the box clickable; update then sets isClickable from opens,
            // and the state check covers taps made before the first update.
            box.setOnClickListener { if (state?.third == true) action() }
            box.accessibilityDelegate = object : View.AccessibilityDelegate() {
                override fun onInitializeAccessibilityNodeInfo(
                    host: View, info: AccessibilityNodeInfo
                ) {
                    super.onInitializeAccessibilityNodeInfo(host, info)
                    info.contentDescription = name + ", " + (state?.first ?: "")
                    // Announced as a button only while a tap opens something.
                    if (state?.third == true)
                        info.className = Button::class.java.name
                }
            }
        }

        // Does nothing when the value is unchanged; otherwise it runs layout for the whole block,
        // so hiding one card reflows the grid or tidies the group's dividers.
        fun visible(on: Boolean) {
            if (isShown == on) return
            isShown = on
            row?.visible(on)
            box.visibility = if (on) View.VISIBLE else View.GONE
            layout()
        }

        fun update(text: String, d: TileStates.Dot, opens: Boolean) {
            val next = Triple(text, d, opens)
            // Triple compares by its components, so an identical call returns before touching any
            // view and can be made on every refresh.
            if (next == state) return
            state = next
            // In row mode only the wording and opens reach the row; the dot value is not used
            // there.
            row?.let { it.subtitle(text).opens(opens); return }
            words.text = text
            // SPINNER swaps the dot for the spinner; the colour is still set below, and any value
            // other than GREEN, ORANGE or RED, SPINNER included, gets grey.
            val loading = d == TileStates.Dot.SPINNER
            spinner.visibility = if (loading) View.VISIBLE else View.GONE
            dot.visibility = if (loading) View.GONE else View.VISIBLE
            dotShape.setColor(
                activity.getColor(
                    when (d) {
                        TileStates.Dot.GREEN -> R.color.relio_green
                        TileStates.Dot.ORANGE -> R.color.relio_orange
                        TileStates.Dot.RED -> R.color.relio_red
                        else -> R.color.relio_gray
                    }
                )
            )
            // INVISIBLE keeps the chevron's 14 by 18dp slot in the top line, whereas GONE would
            // drop it.
            chevron.visibility = if (opens) View.VISIBLE else View.INVISIBLE
            box.isClickable = opens
        }
    }

    /**
     * Builds and records the cell but does not call layout, so in grid mode the card is not
     * attached to view until layout runs, directly or through a visibility change.
     */
    fun add(symbol: String, color: String, name: String, action: () -> Unit): Cell =
        Cell(symbol, color, name, action).also {
            it.build(); tiles.add(it)
        }

    /**
     * Can be called again and again: each pass takes every card out of its old line and builds the
     * lines afresh.
     */
    fun layout() {
        group?.let { ui.tidyDividers(it); return }
        // pull out the cells and line up the shown ones, perLine to a row
        tiles.forEach { (it.tile.parent as? LinearLayout)?.removeView(it.tile) }
        view.removeAllViews()
        val shown = tiles.filter { it.isShown }
        // With perLine at 2 and five shown cards, chunked gives lines of 2, 2 and 1.
        shown.chunked(perLine).forEachIndexed { i, line ->
            view.addView(
                LinearLayout(
                    activity
                ).apply {
                    // Width 0 with weight 1 makes the cards in a line share its width equally, and
                    // MATCH_PARENT height stretches each card to the tallest card in the line.
                    line.forEachIndexed { j, cell ->
                        addView(
                            cell.tile,
                            LinearLayout.LayoutParams(
                                0, LinearLayout.LayoutParams.MATCH_PARENT, 1f
                            ).apply {
                                if (j > 0) marginStart = ui.dp(12f)
                            }
                        )
                    }
                    // a short last row lines up with the ones above
                    if (line.size < perLine && shown.size > perLine)
                        repeat(perLine - line.size) {
                            addView(
                                View(activity),
                                LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f).apply {
                                    marginStart = ui.dp(12f)
                                }
                            )
                        }
                },
                LinearLayout.LayoutParams(-1, -2).apply {
                    if (i > 0) topMargin = ui.dp(12f)
                }
            )
        }
    }

    companion object {
        // the sending state carries a count, written in the page's locale
        fun text(p: SettingsPage, t: TileStates.Tile, count: Int = 0): String =
            if (t.text == R.string.rd_sending)
                p.s(R.string.rd_sending, String.format(HealthText.locale(p.activity), "%d", count))
            else p.s(t.text)

        /**
         * True when any code is exactly "permissions"; an empty list gives false.
         */
        fun needs(codes: List<String>): Boolean = codes.any { it == "permissions" }
    }
}
