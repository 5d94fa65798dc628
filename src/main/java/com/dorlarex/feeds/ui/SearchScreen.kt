/*
 * Collects search words and opens a ListScreen over a Search scope, titled with the quoted words.
 * Both the field's action and the Find button call go(). onShow() focuses the field and asks for
 * the keyboard.
 */
package com.dorlarex.feeds.ui

import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import com.dorlarex.feeds.MainActivity
import com.dorlarex.feeds.data.Scope
import com.dorlarex.ui.HeaderView
import com.dorlarex.ui.Ui

// Search; the result is a list screen.
class SearchScreen(host: MainActivity) : Screen(host) {

  private val field: EditText = Fields.field(host, "Words to find") { go() }

  private fun go() {
    val words = field.text.toString().trim()
    // Blank input does nothing and keeps the keyboard open.
    if (words.isEmpty()) return
    // The keyboard is hidden before the push so it does not stay over the result list.
    host.getSystemService(InputMethodManager::class.java)
      ?.hideSoftInputFromWindow(field.windowToken, 0)
    host.push(ListScreen(host, "“$words”", Scope.Search(words)))
  }

  override val view: View = Ui.vertical(host).apply {
    addView(HeaderView(host).apply {
      setTitle("Search")
      setNavigation { host.back() }
      addText("Find", primary = true) { go() }
    })
    addView(Ui.vertical(host).apply {
      setPadding(Ui.dp(host, 20f), Ui.dp(host, 12f), Ui.dp(host, 20f), 0)
      addView(field, Ui.matchWrap())
    })
  }

  override fun onShow() {
    field.requestFocus()
    host.getSystemService(InputMethodManager::class.java)
      ?.showSoftInput(field, 0)
  }
}
