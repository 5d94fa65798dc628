/*
 * Builds the settings screen as one scrolling list of rows. Tapping a row stores a value through
 * Settings, and where the code shows a dependency it then reschedules RefreshJob or EditionAlarm.
 * The header, hairline and scroll view are built once in init. build() empties body and refills
 * every section from the stored values, so each sheet's action ends with build() to show the new
 * state. Pickers, account forms, custom actions, key bindings and muted words each open a Sheet
 * through host.sheets and close it before running their action. While the screen is shown it
 * listens to RefreshState, and onHide and onDestroy remove that listener.
 */
package com.dorlarex.feeds.ui

import android.text.InputType
import android.view.KeyEvent
import android.view.View
import android.widget.ScrollView
import com.dorlarex.feeds.Actions
import com.dorlarex.feeds.Keys
import com.dorlarex.feeds.MainActivity
import com.dorlarex.feeds.Settings
import com.dorlarex.feeds.sync.Accounts
import com.dorlarex.feeds.sync.EditionAlarm
import com.dorlarex.feeds.sync.ReadLater
import com.dorlarex.feeds.sync.RefreshJob
import com.dorlarex.feeds.sync.RefreshState
import com.dorlarex.ui.HeaderView
import com.dorlarex.ui.Rows
import com.dorlarex.ui.Sheet
import com.dorlarex.ui.Ui

/** Settings screen. */
class SettingsScreen(host: MainActivity) : Screen(host) {
    override val view: View
    /**
     * The only container build() clears and refills; everything around it stays fixed for the
     * screen's life.
     */
    private val body = Ui.vertical(host)

    init {
        val root = Ui.vertical(host)
        val header = HeaderView(host); header.setTitle("Settings")
        header.setNavigation { host.back() }
        root.addView(header); root.addView(Ui.hairline(host))
        val scroll = ScrollView(host)
        scroll.isVerticalScrollBarEnabled = false
        scroll.addView(body)
        root.addView(scroll, Ui.fill())
        view = root
    }

    /** Rebuilt when an update ends, so that an account's row shows how its sync went. */
    private val refreshed: () -> Unit = { if (!RefreshState.running) build() }

    /**
     * The listener added here is removed in onHide and onDestroy. build() runs on every show, so
     * values changed elsewhere appear.
     */
    override fun onShow() {
        RefreshState.listen(refreshed)
        build()
    }

    override fun onHide() = RefreshState.unlisten(refreshed)

    override fun onDestroy() = RefreshState.unlisten(refreshed)

    private fun section(t: String) = body.addView(Ui.text(host, t, 15f, 700).apply {
        setPadding(Ui.dp(host, 20f), Ui.dp(host, 18f), Ui.dp(host, 20f), Ui.dp(host, 4f))
    })

    /**
     * The Toggle's shown state is flipped first and that new value is what gets stored under key.
     * The row is not rebuilt, so the toggle is the only visible change before after() runs.
     */
    private fun toggle(label: String, on: Boolean, key: String, after: () -> Unit = {}) {
        val t = Rows.Toggle(host, on, label)
        body.addView(Rows.row(host, label, trailing = t) {
            t.on = !t.on; Settings.put(host, key, t.on); after()
        })
    }

    /**
     * The option whose name equals the shown value gets a check mark. Picking an option closes the
     * sheet, runs its action, then rebuilds so the trailing value reflects the new setting.
     */
    private fun choice(label: String, value: String, options: List<Pair<String, () -> Unit>>) = body.addView(
        Rows.row(host, label, trailing = Ui.text(host, value, 17f, 700)) {
            val s = Sheet(host, label) { host.sheets.close() }
            options.forEach { (name, fn) ->
                s.row((if (name == value) "✓  " else "") + name) { host.sheets.close(); fn(); build() }
            }
            host.sheets.open(s)
        })

    private fun build() {
        body.removeAllViews()

        section("Updating")
        // Keys are minutes between updates, and 0 stands for updating by hand.
        val times = mapOf(30 to "Every 30 minutes", 60 to "Every hour",
            180 to "Every 3 hours", 0 to "By hand")
        // A stored interval that is not one of the keys is displayed as "Every hour".
        choice("Update", times[Settings.interval(host)] ?: "Every hour",
            times.map { (min, label) -> label to { Settings.put(host, "interval", min); RefreshJob.schedule(host) } })
        toggle("Only on Wi-Fi", Settings.wifiOnly(host), "wifi_only") { RefreshJob.schedule(host) }
        toggle("Download article text ahead", Settings.aheadTexts(host), "ahead")
        toggle("Pictures", Settings.pictures(host), "pictures")

        section("Edition")
        toggle("Daily edition", Settings.editionOn(host), "edition") { EditionAlarm.schedule(host) }
        // Options are minutes after midnight: 300 shows as 5:00 AM, 390 as 6:30 AM, and 17 * 60 =
        // 1020 as 5:00 PM.
        choice("Time", hm(Settings.editionTime(host)),
            listOf(300, 360, 390, 420, 480, 17 * 60, 18 * 60).map { m ->
                hm(m) to { Settings.put(host, "edition_time", m); EditionAlarm.schedule(host) }
            })

        section("Lists")
        // Any stored layout other than "compact" is shown as Expansive.
        choice("Layout", if (Settings.layout(host) == "compact") "Compact" else "Expansive",
            listOf("Compact" to { Settings.put(host, "layout", "compact") },
                "Expansive" to { Settings.put(host, "layout", "expansive") }))
        toggle("Unread only", Settings.unreadOnly(host), "unread_only")
        toggle("Oldest first", Settings.oldestFirst(host), "oldest_first")
        toggle("Mark read when the page turns", Settings.markOnTurn(host), "mark_on_turn")

        section("Reading")
        toggle("Volume keys turn pages", Settings.volumeTurns(host), "volume_turns")
        val muted = Settings.muted(host).joinToString(", ")
        // An empty muted list shows "None" as the subtitle.
        body.addView(Rows.row(host, "Muted words", subtitle = muted.ifEmpty { "None" }) { mutedSheet() })

        section("Accounts")
        // The subtitle is the blurb when signed out. When signed in, it is "Not syncing: …" if the
        // store holds an error for this account's kind, and otherwise the signed-in line.
        Accounts.ALL.forEach { s ->
            body.addView(Rows.row(host, s.title, subtitle = if (!s.isSignedIn(host)) s.blurb
                else Accounts.error(host.store, s.kind)?.let { "Not syncing: $it" } ?: "Signed in. Feeds sync with it.") {
                // Sign-in state is read again at tap time, so the sheet offers Sign out only if
                // the account is signed in then.
                serviceSheet(s.title, s.fields, s.isSignedIn(host), { s.save(host, it) }, { s.signOut(host) })
            })
        }

        section("Send to")
        ReadLater.ALL.forEach { s ->
            body.addView(Rows.row(host, s.title, subtitle =
                if (s in ReadLater.signedIn(host)) "Signed in" else "Not set up") {
                serviceSheet(s.title, s.fields, s in ReadLater.signedIn(host),
                    { s.save(host, it) }, { s.signOut(host) })
            })
        }

        section("Actions")
        // The list index is passed so actionSheet edits that entry in place.
        Actions.list(host).forEachIndexed { i, a ->
            body.addView(Rows.row(host, a.name, a.template) { actionSheet(i) })
        }
        // -1 never matches an entry (getOrNull returns null), so the sheet opens as a new action.
        body.addView(Rows.row(host, "Add an action", "Opens a web address or shares text made from the article") { actionSheet(-1) })

        section("Keyboard")
        Keys.ACTIONS.forEach { (id, a) ->
            val codes = Keys.codes(host, id).joinToString(", ") { Keys.label(it) }
            body.addView(Rows.row(host, a.first, trailing = Ui.text(host, codes, 17f, 700)) {
                keySheet(id, a.first)
            })
        }

        section("Subscriptions")
        body.addView(Rows.row(host, "Import an OPML file") { host.importOpml() })
        body.addView(Rows.row(host, "Export as OPML") { host.exportOpml() })

        section("About")
        // versionName is read on each build.
        val version = host.packageManager.getPackageInfo(host.packageName, 0).versionName
        body.addView(Rows.row(host, "Feeds $version",
            "An RSS reader for e-ink. Reads RSS, Atom and JSON Feed. Fonts under the " +
            "SIL Open Font License; webpage text by a port of Mozilla Readability " +
            "(Apache 2.0); jsoup (MIT)."))
    }

    /**
     * Hours wrap modulo 12 and 0 becomes 12. So 0 gives 12:00 AM, 720 gives 12:00 PM, and 1020
     * gives 17 % 12 = 5, shown as 5:00 PM; minutes below 720 are AM.
     */
    private fun hm(min: Int): String {
        val h = (min / 60) % 12; val h2 = if (h == 0) 12 else h
        return "%d:%02d %s".format(h2, min % 60, if (min < 720) "AM" else "PM")
    }

    /**
     * Each (key, hint) pair becomes an empty input. The "server" field is multi-line, and keys
     * naming a password, secret or token are masked. Save passes every field's text by key,
     * including empty ones, then closes and rebuilds.
     */
    private fun serviceSheet(title: String, fields: List<Pair<String, String>>, signedIn: Boolean,
                             save: (Map<String, String>) -> Unit, signOut: () -> Unit) {
        val s = Sheet(host, title) { host.sheets.close() }
        val inputs = fields.map { (key, hint) ->
            val f = Fields.field(host, hint, multi = key == "server") {}
            if (key.contains("password") || key.contains("secret") || key == "token") {
                // Changing the input type resets the typeface, so keep the current one
                val typeface = f.typeface
                f.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                f.typeface = typeface
            }
            s.body.addView(Ui.vertical(host).apply {
                setPadding(Ui.dp(host, 20f), 0, Ui.dp(host, 20f), Ui.dp(host, 10f))
                addView(f, Ui.matchWrap())
            })
            // Keeping the key with its field lets Save build the map without relying on list
            // order.
            key to f
        }
        // signedIn is the state captured when the sheet opened. After sign-out the rebuild
        // refreshes the row subtitles.
        if (signedIn) s.row("Sign out") { signOut(); host.sheets.close(); build() }
        s.footer("Save") {
            save(inputs.associate { (k, f) -> k to f.text.toString() })
            host.sheets.close(); build()
        }
        host.sheets.open(s)
    }

    /**
     * The list is copied from Actions.list, edited, and saved back whole. An index with no entry
     * leaves a null, which makes this a new action with no Delete row.
     */
    private fun actionSheet(index: Int) {
        val all = Actions.list(host).toMutableList()
        val a = all.getOrNull(index)
        val s = Sheet(host, a?.name ?: "New action") { host.sheets.close() }
        val name = Fields.field(host, "Name") {}; name.setText(a?.name ?: "")
        val tpl = Fields.field(host, "https://example.com/save?u={url}", multi = true) {}
        tpl.setText(a?.template ?: "")
        listOf(name, tpl).forEach { f ->
            s.body.addView(Ui.vertical(host).apply {
                setPadding(Ui.dp(host, 20f), 0, Ui.dp(host, 20f), Ui.dp(host, 10f))
                addView(f, Ui.matchWrap())
            })
        }
        s.body.addView(Ui.text(host, "Fields: " + Actions.FIELDS.joinToString("  "), 15f).apply {
            setPadding(Ui.dp(host, 20f), 0, Ui.dp(host, 20f), Ui.dp(host, 6f))
        })
        // A new action defaults to opening as a web address.
        val t = Rows.Toggle(host, a?.open ?: true, "Open as a web address")
        s.body.addView(Rows.row(host, "Open as a web address", trailing = t) { t.on = !t.on })
        if (a != null) s.row("Delete") { all.removeAt(index); Actions.save(host, all); host.sheets.close(); build() }
        s.footer("Save") {
            val n = name.text.toString().trim(); val v = tpl.text.toString().trim()
            // If the name or template is blank after trimming, nothing is saved, but the sheet
            // still closes and the screen rebuilds.
            if (n.isNotEmpty() && v.isNotEmpty()) {
                val item = Actions.Action(n, v, t.on)
                // New actions are appended at the end; existing ones are replaced at their index.
                if (a == null) all += item else all[index] = item
                Actions.save(host, all)
            }
            host.sheets.close(); build()
        }
        host.sheets.open(s)
    }

    /**
     * The text box must be focusable to receive key events. Its first key-down other than Back is
     * stored as the binding, then the sheet closes and the screen rebuilds. Back returns false and
     * is left to other handlers.
     */
    private fun keySheet(id: String, label: String) {
        val s = Sheet(host, label) { host.sheets.close() }
        val box = Ui.text(host, "Press the key to use for $label", 17f).apply {
            setPadding(Ui.dp(host, 20f), Ui.dp(host, 12f), Ui.dp(host, 20f), Ui.dp(host, 20f))
            isFocusable = true; isFocusableInTouchMode = true
            setOnKeyListener { _, kc, e ->
                if (e.action == KeyEvent.ACTION_DOWN && kc != KeyEvent.KEYCODE_BACK) {
                    Keys.set(host, id, kc); host.sheets.close(); build(); true
                } else false
            }
        }
        s.body.addView(box)
        host.sheets.open(s)
        // Focus is requested after the sheet is open so the box, not another view, gets the next
        // key press.
        box.requestFocus()
    }

    private fun mutedSheet() {
        val f = Fields.field(host, "Words, separated by commas") {}
        f.setText(Settings.muted(host).joinToString(", "))
        val s = Sheet(host, "Muted words") { host.sheets.close() }
        s.body.addView(Ui.vertical(host).apply {
            setPadding(Ui.dp(host, 20f), 0, Ui.dp(host, 20f), Ui.dp(host, 12f))
            addView(f, Ui.matchWrap())
        })
        s.footer("Save") {
            // The raw comma text is stored, then read back through Settings.muted, so the store is
            // given the same parsed list the screen displays.
            Settings.put(host, "muted", f.text.toString())
            host.store.applyMuted(Settings.muted(host))
            host.sheets.close(); build()
        }
        host.sheets.open(s)
    }
}
