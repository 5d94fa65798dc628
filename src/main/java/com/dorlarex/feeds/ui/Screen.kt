package com.dorlarex.feeds.ui

import android.view.View
import com.dorlarex.feeds.MainActivity

// One screen on the host's stack: a view and its lifecycle hooks.
abstract class Screen(val host: MainActivity) {

  abstract val view: View

  open fun onShow() {}

  open fun onHide() {}

  /**
   * SignInScreen destroys its web view here; screens holding such resources release them in this
   * hook.
   */
  open fun onDestroy() {}

  // Returns true when the screen used the key itself.
  open fun onKey(keyCode: Int): Boolean = false

  // True when the screen handled the back key itself (a web page going back).
  open fun onBack(): Boolean = false
}
