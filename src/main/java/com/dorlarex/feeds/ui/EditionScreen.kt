/*
 * Renders one edition as a newspaper front page, with a dated masthead, a lead story and the
 * remaining titles flowed into two columns. Every tap goes through open, which saves the reading
 * place and pushes an ArticleScreen. The ArticleScreen is given the flattened order and reports
 * position changes back into the saved place. build reruns on each onShow, and its final step
 * waits for layout so the columns have a real height before blocks are placed.
 */
package com.dorlarex.feeds.ui

import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import com.dorlarex.feeds.MainActivity
import com.dorlarex.feeds.data.Edition
import com.dorlarex.feeds.data.Editions
import com.dorlarex.feeds.data.Scope
import com.dorlarex.feeds.data.Store
import com.dorlarex.ui.HeaderView
import com.dorlarex.ui.Palette
import com.dorlarex.ui.Ui
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class EditionScreen(host: MainActivity, private val edition: Edition) : Screen(host) {

    private val editions = Editions(host.store)
    /**
     * Flattens each section's id list into one reading sequence. Indexes into it are what open,
     * the saved place and ArticleScreen all use.
     */
    private val order: List<Long> = editions.sections(edition.id).flatMap { it.second }
    private val body = Ui.vertical(host)

    /**
     * True on short screens or with large text, for example screenHeightDp 640 or fontScale 1.3.
     * It drops the lead image and shortens the lead title and summary.
     */
    private val tight: Boolean
        get() = host.resources.configuration.screenHeightDp < 700 ||
            host.resources.configuration.fontScale > 1.15f

    override val view: View = Ui.vertical(host).apply {
        addView(HeaderView(host).apply {
            setTitle("Edition")
            setNavigation { host.back() }
            addText("Contents") { host.push(ListScreen(host, "Contents", Scope.InEdition(edition.id))) }
            addText("Read", true) {
                // The saved place is clamped into range. When order is empty, the upper bound is
                // coerced to 0 so coerceIn gets a valid range, and open then returns without
                // navigating.
                open(editions.place(edition.id).coerceIn(0, (order.size - 1).coerceAtLeast(0)))
            }
        })
        addView(Ui.hairline(host))
        addView(body, Ui.fill())
    }

    /**
     * Rebuilding on each show refreshes counts and the read or unread weights after returning from
     * an article.
     */
    override fun onShow() = build()

    private fun open(index: Int) {
        if (order.isEmpty()) return
        // The place is stored before the push, and the callback keeps it current as the reader
        // moves between articles.
        editions.setPlace(edition.id, index)
        host.push(ArticleScreen(host, order, index) { editions.setPlace(edition.id, it) })
    }

    // --- typography ---
    private val serifs = HashMap<Boolean, Typeface>()

    /**
     * The cache key is only the weight, so the size argument does not change the result. A missing
     * font file falls back to the system serif.
     */
    private fun serif(size: Float, bold: Boolean): Typeface = serifs.getOrPut(bold) {
        val file = fontFile("Literata", bold)
        val loaded = if (file != null) Typeface.createFromFile(file) else null
        Typeface.create(loaded ?: Typeface.SERIF, if (bold) Typeface.BOLD else Typeface.NORMAL)
    }

    /**
     * Looks for files such as fonts/Literata-Bold.ttf under filesDir and gives null when the file
     * is absent.
     */
    private fun fontFile(base: String, bold: Boolean): File? {
        val name = "$base-${if (bold) "Bold" else "Regular"}.ttf"
        val file = File(host.filesDir, "fonts/$name")
        return file.takeIf { it.exists() }
    }

    private fun build() {
        // Cleared first because build runs again on every show.
        body.removeAllViews()
        val pad = Ui.dp(host, 20f)

        // --- hero: the newspaper masthead ---
        val date = SimpleDateFormat("EEEE, MMMM d, yyyy", Locale.US).format(Date(edition.target))
        body.addView(Ui.text(host, date, 30f, 700).apply {
            typeface = serif(30f, true)
            gravity = Gravity.CENTER
            setPadding(pad, Ui.dp(host, 14f), pad, 0)
        })
        val hm = SimpleDateFormat("h:mm a", Locale.US)
        // An edition counts as late when it was made more than 15 minutes after its target. For
        // example, a 7:00 target made at 7:20 adds ", made 7:20 AM".
        val late = edition.made - edition.target > 15 * Store.MINUTE
        body.addView(Ui.text(host, buildString {
            append("Edition for ${hm.format(Date(edition.target))}")
            if (late) append(", made ${hm.format(Date(edition.made))}")
            append("  ·  ${edition.count} articles, ${edition.unread} unread")
        }, 15f).apply {
            gravity = Gravity.CENTER
            setPadding(pad, Ui.dp(host, 4f), pad, Ui.dp(host, 10f))
        })
        body.addView(rule(2f))

        // With no articles, only the masthead and rule are shown.
        if (order.isEmpty()) return
        val rows = host.store.rows(order).associateBy { it.id }

        // --- hero: the lead story ---
        val leadId = order.firstOrNull { id ->
            rows[id]?.imageUrl?.isNotEmpty() == true && host.pictures.cached(rows[id]!!.imageUrl) != null
        } ?: order.first()
        val lead = rows[leadId]
        if (lead != null) {
            body.addView(Ui.vertical(host).apply {
                setPadding(pad, Ui.dp(host, 14f), pad, Ui.dp(host, 12f))
                isClickable = true
                setOnClickListener { open(order.indexOf(leadId)) }
                contentDescription = "Lead story. ${lead.title}"
                (if (tight) null else host.pictures.thumb(lead.imageUrl, Ui.dp(host, 200f)))?.let { bmp ->
                    addView(ImageView(host).apply {
                        setImageBitmap(bmp)
                        scaleType = ImageView.ScaleType.CENTER_CROP
                        adjustViewBounds = false
                        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                    }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Ui.dp(host, 200f)).apply {
                        bottomMargin = Ui.dp(host, 10f)
                    })
                }
                addView(Ui.text(host, lead.title, if (tight) 22f else 26f, 700).apply {
                    typeface = serif(26f, true)
                    maxLines = if (tight) 2 else 3
                    ellipsize = android.text.TextUtils.TruncateAt.END
                })
                addView(Ui.text(
                    host,
                    lead.feedTitle + if (lead.author.isNotEmpty()) "  ·  ${lead.author}" else "",
                    15f
                ).apply {
                    setPadding(0, Ui.dp(host, 4f), 0, 0)
                })
                if (lead.summary.isNotEmpty()) addView(
                    Ui.text(host, lead.summary, 17f).apply {
                        typeface = serif(17f, false)
                        maxLines = if (tight) 2 else 4
                        ellipsize = android.text.TextUtils.TruncateAt.END
                        setPadding(0, Ui.dp(host, 6f), 0, 0)
                    }
                )
            })
        }
        body.addView(rule(1f))

        // The rest of the edition flows in two newspaper columns. The fill
        // pass below fills the left column first and continues in the right.
        val columns = Ui.horizontal(host).apply {
            gravity = Gravity.TOP
            setPadding(pad, Ui.dp(host, 10f), pad, 0)
        }
        val left = Ui.vertical(host)
        val right = Ui.vertical(host)
        columns.addView(left, Ui.weighted())
        columns.addView(View(host).apply {
            setBackgroundColor(Palette.INK)
        }, LinearLayout.LayoutParams(1.coerceAtLeast(Ui.dp(host, 1f)), ViewGroup.LayoutParams.MATCH_PARENT).apply {
            leftMargin = Ui.dp(host, 12f)
            rightMargin = Ui.dp(host, 12f)
        })
        columns.addView(right, Ui.weighted())
        body.addView(columns, Ui.fill())

        val blocks = ArrayList<View>()
        // Each section contributes its title block followed by one block per article. The lead
        // story and ids without a row are skipped. Section titles are tagged so the fill pass can
        // recognise them.
        editions.sections(edition.id).forEach { (name, ids) ->
            blocks.add(Ui.text(host, name.uppercase(Locale.ROOT), 13f, 700).apply {
                setPadding(0, Ui.dp(host, 6f), 0, Ui.dp(host, 4f))
                letterSpacing = 0.08f
                tag = SECTION
            })
            for (id in ids) {
                if (id == leadId) continue
                val row = rows[id] ?: continue
                // Read articles are shown in regular weight and unread ones in bold.
                blocks.add(Ui.text(host, row.title, 17f, if (row.read) 400 else 700).apply {
                    typeface = serif(17f, !row.read)
                    maxLines = 3
                    ellipsize = android.text.TextUtils.TruncateAt.END
                    setPadding(0, Ui.dp(host, 4f), 0, Ui.dp(host, 8f))
                    minHeight = Ui.dp(host, 48f)
                    isClickable = true
                    setOnClickListener { open(order.indexOf(id)) }
                })
            }
        }

        // --- fill pass: in order, left column first, then the right one ---
        columns.post {
            val capacity = (columns.height - columns.paddingTop)
            var target: LinearLayout = left
            var used = 0
            // The section title placed just before the current block, if any.
            var header: View? = null
            for (view in blocks) {
                // Each block is measured at the left column's width with unbounded height, giving
                // the height it will take in either column.
                view.measure(
                    View.MeasureSpec.makeMeasureSpec(left.width.coerceAtLeast(1), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.UNSPECIFIED
                )
                // Moves to the right column on overflow. For example, with capacity 1000 and 950
                // used, an 80-pixel title starts the right column.
                if (view.measuredHeight + used > capacity) {
                    // Blocks that do not fit after the right column is full are not shown.
                    if (target === right) {
                        // Both columns are full: drop a section title left without items.
                        if (header != null) right.removeView(header)
                        return@post
                    }
                    // A section title follows its first item into the right column.
                    if (header != null) {
                        left.removeView(header)
                        right.addView(header)
                        // The right column's used height starts with the moved title's height, so
                        // that height counts against the right column's capacity.
                        used = header.measuredHeight
                    } else used = 0
                    target = right
                }
                target.addView(view)
                used += view.measuredHeight
                // Remembers the block only when it is a section title, so a title is only ever
                // carried over as the last thing placed.
                header = if (view.tag == SECTION) view else null
            }
        }
    }

    private companion object {
        const val SECTION = "section"
    }

    /**
     * Draws a horizontal line at least one pixel thick, inset 20dp on each side to match the page
     * padding.
     */
    private fun rule(dp: Float): View = View(host).apply {
        setBackgroundColor(Palette.INK)
        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, maxOf(1, Ui.dp(host, dp))).apply {
            leftMargin = Ui.dp(host, 20f)
            rightMargin = Ui.dp(host, 20f)
        }
    }
}
