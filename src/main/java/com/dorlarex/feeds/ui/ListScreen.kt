/*
 * Shows the articles of one scope as a paged list. load() asks host.store for the ordered ids and
 * fetches their rows into a map that the list's row factory reads when it builds each row. The
 * header actions depend on unreadOnly, so load() rebuilds them after every reload. Header and
 * long-press sheets change the store, then reload with or without keeping the current place. When
 * the setting is on, a forward page turn marks the page just left as read.
 */
package com.dorlarex.feeds.ui

import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import com.dorlarex.feeds.MainActivity
import com.dorlarex.feeds.Settings
import com.dorlarex.feeds.data.ArticleRow
import com.dorlarex.feeds.data.Scope
import com.dorlarex.feeds.data.Store
import com.dorlarex.ui.HeaderView
import com.dorlarex.ui.PagedListView
import com.dorlarex.ui.Palette
import com.dorlarex.ui.Sheet
import com.dorlarex.ui.Ui
import kotlin.math.max

// A paged list of the articles in one scope.
class ListScreen(
  host: MainActivity,
  private var title: String,
  private val scope: Scope,
) : Screen(host) {

  /**
   * Read once when the screen is built. It sets the row height, the text sizes and the order of
   * the title and source lines.
   */
  private val compact = Settings.layout(host) == "compact"
  /**
   * The unread-only setting applies only to the scopes not listed here. The listed scopes always
   * start with every article shown.
   */
  private var unreadOnly =
    Settings.unreadOnly(host) && scope !is Scope.Starred && scope !is Scope.Recent && scope !is Scope.Saved && scope !is Scope.InEdition

  /**
   * The store's ordering. Row indexes, open() and page marking all count positions in this list.
   */
  private var ids: List<Long> = emptyList()
  private var lastPage = 0
  /**
   * Replaced together with ids in load(), so the row factory always sees rows for the current ids.
   * An id with no row gets an empty View.
   */
  private var rows: Map<Long, ArticleRow> = emptyMap()

  private val header = HeaderView(host)
  /**
   * The row height is 84f in the compact layout and 168f otherwise. The factory receives each id
   * with its position in ids.
   */
  private val list = PagedListView<Long>(
    host, if (compact) 84f else 168f,
  ) { id, index -> row(id, index) }.apply {
    compactBar()
    setEmptyText("Nothing here.")
    setOnPageShown { pageShown(it) }
  }
  override val view: View = Ui.vertical(host).apply {
    addView(header.apply {
      setTitle(title)
      setNavigation { host.back() }
    })
    addView(Ui.hairline(host))
    addView(list, Ui.fill())
  }

  /**
   * Clears the header and adds the actions again, because the toggle's label follows unreadOnly.
   */
  private fun actions() {
    header.clearActions()
    if (scope !is Scope.Starred && scope !is Scope.Recent && scope !is Scope.InEdition) {
      header.addText(if (unreadOnly) "Show all" else "Unread only", false) {
        unreadOnly = !unreadOnly
        // The set of items changes, so the list goes back to the first place instead of keeping
        // the old one.
        load(keep = false)
      }
    }
    header.addText("Mark read") { markReadSheet() }
    if (scope is Scope.InFeed) {
      header.addText("Feed") { host.push(FeedScreen(host, scope.id)) }
    }
    if (scope is Scope.InFolder) {
      header.addText("Folder") { folderSheet(scope.id) }
    }
  }

  override fun onShow() {
    actions()
    // Keeps the place, so coming back from an article does not jump to the top.
    load(keep = true)
  }

  private fun load(keep: Boolean) {
    val now = System.currentTimeMillis()
    ids = host.store.ids(scope, unreadOnly, Settings.oldestFirst(host), now)
    rows = host.store.rows(ids).associateBy { it.id }
    list.setItems(ids, if (keep) PagedListView.Place.KEEP else PagedListView.Place.FIRST)
    actions()
  }

  private fun row(id: Long, index: Int): View {
    val r = rows[id] ?: return View(host)
    val now = System.currentTimeMillis()
    // Empty parts are dropped before joining. For example, an empty feed title and "2h" give just
    // "2h", with no separator.
    val meta = listOf(r.feedTitle, Format.ago(r.published, now))
      .filter { it.isNotEmpty() }.joinToString("  ·  ")
    val text = Ui.vertical(host).apply {
      layoutParams = Ui.weighted()
      // With no title, the first 90 characters of the summary are used. Unread rows are bold
      // (weight 700).
      val title = Ui.text(
        host,
        if (r.title.isNotEmpty()) r.title else r.summary.take(90),
        if (compact) 17f else 19f,
        if (r.read) 400 else 700,
      ).apply {
        maxLines = 2
        ellipsize = android.text.TextUtils.TruncateAt.END
      }
      val from = Ui.text(host, (if (r.starred) "Starred  ·  " else "") + meta, 15f).apply {
        maxLines = 1
        ellipsize = android.text.TextUtils.TruncateAt.END
      }
      // The compact layout puts the source line above the title.
      if (compact) {
        addView(from)
        title.setPadding(0, Ui.dp(host, 3f), 0, 0)
        addView(title)
      } else {
        addView(title)
        from.setPadding(0, Ui.dp(host, 4f), 0, 0)
        addView(from)
        if (r.summary.isNotEmpty()) {
          val body = Ui.text(host, r.summary, 15f).apply {
            maxLines = 3
            ellipsize = android.text.TextUtils.TruncateAt.END
          }
          body.setPadding(0, Ui.dp(host, 6f), 0, 0)
          addView(body)
        }
      }
    }

    val line = Ui.horizontal(host).apply {
      gravity = Gravity.TOP
      setPadding(
        Ui.dp(host, 20f), Ui.dp(host, 12f), Ui.dp(host, 20f), Ui.dp(host, 10f),
      )
      isClickable = true
      isFocusable = true
      // open() passes the whole ids list with this index, so the article screen gets the entire
      // list and the row's position in it.
      setOnClickListener { open(index) }
      setOnLongClickListener { rowSheet(r, index); true }
      contentDescription =
        (if (r.read) "" else "Unread. ") + r.title + ". " + meta
      addView(text)
    }
    // The thumbnail beside a row, only in the full layout and when pictures are on.
    if (!compact && r.imageUrl.isNotEmpty() && Settings.pictures(host)) {
      // If thumb returns null, no image is added and the row stays text only.
      host.pictures.thumb(r.imageUrl, Ui.dp(host, 104f))?.let { bitmap ->
        line.addView(
          ImageView(host).apply {
            setImageBitmap(bitmap)
            scaleType = ImageView.ScaleType.CENTER_CROP
            layoutParams = LinearLayout.LayoutParams(Ui.dp(host, 104f), Ui.dp(host, 104f)).apply {
              leftMargin = Ui.dp(host, 14f)
            }
            importantForAccessibility =
              android.view.View.IMPORTANT_FOR_ACCESSIBILITY_NO
          },
        )
      }
    }
    // Layer 1 is a separator drawn along the bottom, inset 20 dp on each side to match the row
    // padding, and at least 1 px high.
    line.background = LayerDrawable(
      arrayOf<Drawable>(
        ColorDrawable(Palette.PAPER),
        ColorDrawable(Palette.HAIRLINE),
      ),
    ).apply {
      setLayerInset(1, Ui.dp(host, 20f), 0, Ui.dp(host, 20f), 0)
      setLayerGravity(1, Gravity.BOTTOM)
      setLayerHeight(1, max(1, Ui.dp(host, 1f)))
    }
    return line
  }

  private fun open(index: Int) {
    host.push(ArticleScreen(host, ids, index))
  }

  // Per-article actions, behind a long press.
  private fun rowSheet(r: ArticleRow, index: Int) {
    val now = System.currentTimeMillis()
    val sheet = Sheet(host, r.title) { host.sheets.close() }
    // Each action closes the sheet, changes the store, then reloads while keeping the place.
    fun item(text: String, action: () -> Unit) =
      sheet.row(text) { host.sheets.close(); action(); load(keep = true) }

    item(if (r.starred) "Remove star" else "Star") {
      host.store.setStarred(r.id, !r.starred, now)
    }
    item(if (r.read) "Mark unread" else "Mark read") {
      host.store.setRead(listOf(r.id), !r.read, now)
    }
    // For the row at index 3, take(3) marks ids 0 to 2 and drop(4) marks everything after the row.
    // The row itself is left as it is.
    item("Mark everything above read") { host.store.setRead(ids.take(index), true, now) }
    item("Mark everything below read") { host.store.setRead(ids.drop(index + 1), true, now) }

    if (r.url.isNotEmpty()) {
      item("Share") { Share.link(host, r.title, r.url) }
      item("Open in browser") { Share.browser(host, r.url) }
    }
    host.sheets.open(sheet)
  }

  private fun folderSheet(id: Long) {
    val sheet = Sheet(host, title) { host.sheets.close() }
    sheet.row("Rename") {
      host.sheets.close()
      val input = Fields.field(host, "Folder name") { }
      input.setText(title)
      val rename = Sheet(host, "Rename") { host.sheets.close() }
      rename.body.addView(
        Ui.vertical(host).apply {
          setPadding(Ui.dp(host, 20f), 0, Ui.dp(host, 20f), Ui.dp(host, 12f))
          addView(input, Ui.matchWrap())
        },
      )
      rename.footer("Save") {
        val name = input.text.toString().trim()
        // A blank name closes the sheet and changes nothing.
        if (name.isNotEmpty()) host.store.renameFolder(id, name)
        host.sheets.close()
        if (name.isNotEmpty()) { title = name; header.setTitle(name) }
      }
      host.sheets.open(rename)
    }
    sheet.row("Delete folder", "Its feeds stay, in no folder") {
      host.sheets.close()
      host.store.deleteFolder(id)
      // Leaves this screen once its folder has been deleted.
      host.pop()
    }
    host.sheets.open(sheet)
  }

  private fun markReadSheet() {
    val now = System.currentTimeMillis()
    val sheet = Sheet(host, "Mark read") { host.sheets.close() }
    sheet.row("Everything in $title") {
      host.sheets.close()
      // A cutoff of Long.MAX_VALUE covers every article in the scope.
      host.store.markOlderRead(scope, Long.MAX_VALUE, now)
      load(keep = false)
    }
    listOf(
      "Older than 24 hours" to 1,
      "Older than 3 days" to 3,
      "Older than a week" to 7,
      "Older than 2 weeks" to 14,
      "Older than 30 days" to 30,
    ).forEach { (label, days) ->
      sheet.row(label) {
        host.sheets.close()
        // The cutoff is the current time minus the given number of Store.DAY units.
        host.store.markOlderRead(scope, now - days * Store.DAY, now)
        load(keep = false)
      }
    }
    host.sheets.open(sheet)
  }

  // When marking on page turn is on, every article on the page just turned
  // past is marked read.
  private fun pageShown(page: Int) {
    // The page is still recorded when marking is off, so turning marking on later does not mark an
    // old page.
    if (Settings.markOnTurn(host)) {
      // Forward only.
      if (shownPage >= 0 && page > shownPage) {
        val turned = list.paging().range(shownPage).mapNotNull { ids.getOrNull(it) }
        host.store.setRead(turned, true, System.currentTimeMillis())
      }
    }
    shownPage = page
    lastPage = page
  }

  private var shownPage = -1

  override fun onKey(keyCode: Int): Boolean = list.onPageKey(keyCode)
}
