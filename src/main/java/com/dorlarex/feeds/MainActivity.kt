package com.dorlarex.feeds

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.dorlarex.feeds.core.OpmlFeed
import com.dorlarex.feeds.core.extract.Extract
import com.dorlarex.feeds.core.opml.Opml
import com.dorlarex.feeds.data.Db
import com.dorlarex.feeds.data.Pictures
import com.dorlarex.feeds.data.Store
import com.dorlarex.feeds.sync.EditionAlarm
import com.dorlarex.feeds.sync.Net
import com.dorlarex.feeds.sync.RefreshJob
import com.dorlarex.feeds.sync.RefreshState
import com.dorlarex.feeds.sync.Refresher
import com.dorlarex.feeds.sync.SignIns
import com.dorlarex.feeds.ui.AddScreen
import com.dorlarex.feeds.ui.HomeScreen
import com.dorlarex.feeds.ui.ListScreen
import com.dorlarex.feeds.ui.Screen
import com.dorlarex.ui.Palette
import com.dorlarex.ui.Sheet
import com.dorlarex.ui.SheetHost
import com.dorlarex.ui.Ui

/**
 * The host: a stack of screens with the sheets above them. Back and key presses are routed
 * first to the open sheet, then to the top screen; past the last screen the activity finishes.
 */
class MainActivity : Activity() {

    lateinit var store: Store
        private set
    lateinit var pictures: Pictures
        private set
    lateinit var sheets: SheetHost
        private set

    private val stack = ArrayList<Screen>()
    private lateinit var frame: FrameLayout

    val top: Screen? get() = stack.lastOrNull()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        Palette.apply(this)
        Fonts.install(this)

        store = Store(Db.get(this).writableDatabase)

        Net.cookies = SignIns.cookieSource(this)

        pictures = Pictures(this, store, Net)

        frame = FrameLayout(this).apply {
            // Takes keyboard focus itself so key presses land here before any child.
            isFocusable = true
            isFocusableInTouchMode = true
            descendantFocusability = ViewGroup.FOCUS_BEFORE_DESCENDANTS
        }
        sheets = SheetHost(this).also { it.setContent(frame) }
        setContentView(sheets)
        Ui.insetForSystemBars(sheets)

        onBackInvokedDispatcher.registerOnBackInvokedCallback(0) { back() }

        RefreshJob.schedule(this)
        EditionAlarm.schedule(this)
        // Started in the background: make the edition off the main thread.
        if (backgroundAtStart) {
            Thread { EditionAlarm.make(this) }.start()
        }

        push(HomeScreen(this))
        handle(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handle(intent)
    }

    /** A widget's list opens that list above home; a shared page is saved, or offered
     *  for subscription when shared to the subscribe entry. */
    private fun handle(intent: Intent?) {
        val list = intent?.getStringExtra(EXTRA_LIST)
        if (list != null) {
            // Removed so that handling the same intent again, from onCreate after a re-creation or
            // a later onNewIntent, does not reopen the list.
            intent.removeExtra(EXTRA_LIST)
            // Drops everything above home, so the list always sits directly above home.
            while (stack.size > 1) pop()
            push(ListScreen(this, Widgets.name(store, list), Widgets.parse(list)))
            return
        }

        if (intent?.action == Intent.ACTION_SEND) {
            val raw = intent.getCharSequenceExtra(Intent.EXTRA_TEXT)?.toString() ?: return
            // Takes the first http or https link in the shared text. Trailing punctuation from the
            // surrounding sentence is trimmed, so a link followed by ")." keeps neither character.
            val url = Regex("https?://\\S+").find(raw)?.value?.trimEnd('.', ',', ')', '"', '\'')
                ?: return
            val title = intent.getStringExtra(Intent.EXTRA_SUBJECT).orEmpty()
            // Cleared so the same share is not saved a second time if this intent is handled
            // again.
            intent.action = null
            // Shares sent to the subscribe entry arrive at a component whose class name ends in
            // SubscribeInFeeds.
            if (intent.component?.className?.endsWith("SubscribeInFeeds") == true) {
                push(AddScreen(this, url)); return
            }
            // An empty subject falls back to the URL as the title.
            val bookmark = store.save(url, title.ifEmpty { url }, System.currentTimeMillis())
            toast("Saved. Its text is being fetched for reading offline.")
            // The bookmark is stored before the fetch. If the fetch or extraction fails, it keeps
            // the shared title and has no text.
            Thread {
                try {
                    val got = Net.get(url, "", "")
                    val body = Extract.webpageText(Refresher.text(got), got.url)
                    store.putText(bookmark, body.html, body.usable, body.leadImageUrl,
                        System.currentTimeMillis())
                    store.setTitle(bookmark, body.title, body.byline)
                } catch (_: Exception) {}
                // Runs on success and on failure, so the top screen redraws with whatever was
                // stored.
                runOnUiThread { top?.onShow() }
            }.start()
        }
    }

    override fun onResume() {
        super.onResume()
        top?.onShow()
    }

    // Widgets are refreshed off the main thread whenever the app leaves the foreground.
    override fun onPause() {
        super.onPause()
        Thread {
            try { Widgets.updateAll(this) } catch (_: Exception) {}
        }.start()
    }

    fun push(s: Screen) {
        // Hide the current screen before stacking the new one, as replace does.
        top?.onHide()
        stack.add(s)
        // The frame takes focus again so key presses keep reaching dispatchKeyEvent.
        frame.removeAllViews(); frame.addView(s.view); frame.requestFocus()
        s.onShow()
    }

    fun pop() {
        // Popping the last screen finishes the activity, so the stack is never left empty.
        if (stack.size <= 1) { finish(); return }
        val going = stack.removeAt(stack.lastIndex)
        going.onHide(); going.onDestroy()
        frame.removeAllViews()
        top?.let { frame.addView(it.view); frame.requestFocus(); it.onShow() }
    }

    fun replace(s: Screen) {
        // Needs a non-empty stack, since removeAt throws on an empty list.
        val going = stack.removeAt(stack.lastIndex)
        going.onHide(); going.onDestroy()
        stack.add(s)
        frame.removeAllViews(); frame.addView(s.view); frame.requestFocus()
        s.onShow()
    }

    /** Back's single path. A sheet closes before a screen pops, because the sheet is the
     * newer decision. */
    fun back() {
        if (sheets.onBack()) return
        if (top?.onBack() == true) return
        pop()
    }

    private fun typing(): Boolean = currentFocus is EditText || currentFocus is WebView

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Screens see keys only when no sheet is open and nothing is being typed, so text fields
        // and web views keep their own keys.
        if (event.action == KeyEvent.ACTION_DOWN && !sheets.isOpen && !typing()) {
            if (event.keyCode == KeyEvent.KEYCODE_ESCAPE) { back(); return true }
            if (top?.onKey(event.keyCode) == true) return true
        }
        // The releases of page keys are swallowed so they do not act a second time.
        if (event.action == KeyEvent.ACTION_UP && !sheets.isOpen && !typing()
            && event.keyCode in PAGE_KEYS) return true
        return super.dispatchKeyEvent(event)
    }

    // OPML import and export go through the Storage Access Framework, on a file the user picks.
    fun importOpml() {
        startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = "*/*"
            putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("text/x-opml", "text/xml",
                "application/xml", "text/plain", "application/octet-stream"))
        }, OPEN_OPML)
    }

    fun exportOpml() {
        startActivityForResult(Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = "text/x-opml"
            putExtra(Intent.EXTRA_TITLE, "Feeds.opml")
        }, SAVE_OPML)
    }

    // The platform's own result call; there is no AndroidX here.
    @Suppress("DEPRECATION")
    override fun onActivityResult(request: Int, result: Int, data: Intent?) {
        super.onActivityResult(request, result, data)
        // A cancelled picker returns no data, and nothing happens.
        val uri = data?.data ?: return
        if (result != RESULT_OK) return
        try {
            when (request) {
                OPEN_OPML -> {
                    // The whole file is read into memory before parsing.
                    val feeds = contentResolver.openInputStream(uri)!!.use { Opml.read(it.readBytes()) }
                    val now = System.currentTimeMillis()
                    // One transaction rather than one per feed.
                    store.db.beginTransaction()
                    try {
                        for (f in feeds) store.addFeed(f.xmlUrl, f.title, f.htmlUrl,
                            f.folders.lastOrNull()?.let(store::folderId), now)
                        // If any insert throws, the transaction is not marked successful, so none
                        // of the feeds are kept.
                        store.db.setTransactionSuccessful()
                    } finally {
                        store.db.endTransaction()
                    }
                    toast("${feeds.size} feeds imported. Updating them now.")
                    RefreshState.now(this)
                }
                SAVE_OPML -> {
                    val folderNames = store.folders().associate { it.id to it.name }
                    val opml = Opml.write(store.feeds().map { f ->
                        OpmlFeed(f.url, f.title, f.siteUrl,
                            listOfNotNull(f.folderId?.let(folderNames::get)))
                    }, "Feeds")
                    // The "wt" mode truncates, so a shorter export leaves no tail of the old file.
                    contentResolver.openOutputStream(uri, "wt")!!.use { it.write(opml.toByteArray()) }
                    toast("${store.feeds().size} feeds exported.")
                }
            }
        } catch (e: Exception) {
            toast("That file could not be read: ${e.message ?: "unknown error"}")
        }
        // Runs even after a failure or an export, so the top screen reflects the store as it is
        // now.
        top?.onShow()
    }

    /** Shows a message in a sheet with an OK button that closes it. */
    fun toast(msg: String) {
        val sheet = Sheet(this, "Feeds", close = { sheets.close() })
        sheet.body.addView(Ui.text(this, msg).apply {
            setPadding(Ui.dp(this@MainActivity, 20f), 0, Ui.dp(this@MainActivity, 20f),
                Ui.dp(this@MainActivity, 12f))
        })
        sheet.body.addView(Ui.button(this, "OK", filled = true) { sheets.close() }.apply {
            (layoutParams as? LinearLayout.LayoutParams)?.apply {
                val m = Ui.dp(this@MainActivity, 20f); leftMargin = m; rightMargin = m
            }
        })
        sheets.open(sheet)
    }

    override fun onDestroy() {
        // Only the top screen is showing. Screens below it were hidden when the next one was
        // pushed.
        top?.onHide()
        for (s in stack) s.onDestroy()
        super.onDestroy()
    }

    companion object {
        const val EXTRA_LIST = "com.dorlarex.feeds.LIST"
        /**
         * The request codes tell onActivityResult which picker answered.
         */
        private const val OPEN_OPML = 11
        private const val SAVE_OPML = 12

        /** The keys the document is paged with: PageUp and PageDown on keyboards and
         * Volume on devices. */
        private val PAGE_KEYS = setOf(
            KeyEvent.KEYCODE_PAGE_UP, KeyEvent.KEYCODE_PAGE_DOWN,
            KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_VOLUME_DOWN,
        )

        /** Whether the app was started in the background; onCreate then makes the edition. */
        @Volatile var backgroundAtStart = true

    }
}
