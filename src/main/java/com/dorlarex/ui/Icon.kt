package com.dorlarex.ui

/** The glyphs the toolkit's views draw, each one solid shape (see [IconDrawable]). */
enum class Icon { BACK, CLOSE, PREVIOUS, NEXT }
