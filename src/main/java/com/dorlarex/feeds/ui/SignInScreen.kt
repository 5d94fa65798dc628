package com.dorlarex.feeds.ui

import android.view.View
import android.webkit.CookieManager
import android.webkit.WebView
import android.webkit.WebViewClient
import com.dorlarex.feeds.MainActivity
import com.dorlarex.feeds.sync.Net
import com.dorlarex.feeds.sync.SignIns
import com.dorlarex.ui.HeaderView
import com.dorlarex.ui.Ui

// Sign in to a site in a web view; Done keeps its cookies for later fetches.
class SignInScreen(host: MainActivity, private val url: String) : Screen(host) {

  private val web = WebView(host).apply {
    settings.javaScriptEnabled = true
    settings.domStorageEnabled = true
    // Keep the site's own pages and redirects inside this view.
    webViewClient = WebViewClient()
    // The cookie manager is shared by the whole app, so the sign-in session reaches other web
    // views too.
    CookieManager.getInstance().setAcceptCookie(true)
  }

  override val view: View = Ui.vertical(host).apply {
    addView(
      HeaderView(host).apply {
        setTitle(ArticleScreen.hostOf(url))
        setNavigation { host.back() }
        addText("Done", primary = true) {
          // Write the cookies out and remember the site.
          CookieManager.getInstance().flush()
          val site = ArticleScreen.hostOf(url)
          SignIns.add(host, site)
          // Texts saved from this site while signed out may be unusable; forget them.
          host.store.forgetUnusableTexts(site)
          // Hand the new cookies to the network layer now.
          Net.cookies = SignIns.cookieSource(host)
          host.back()
        }
      },
    )
    addView(Ui.hairline(host))
    addView(web, Ui.fill())
  }

  override fun onShow() {
    // Load only the first time; returning keeps whatever page is open.
    if (web.url == null) web.loadUrl(url)
  }

  override fun onBack(): Boolean {
    // Back steps through the web history before it leaves the screen.
    if (web.canGoBack()) {
      web.goBack()
      return true
    }
    // Leaving without Done still writes out the cookies.
    CookieManager.getInstance().flush()
    return false
  }

  override fun onDestroy() {
    // The web view must not be used after destroy.
    web.destroy()
  }
}
