/*
 * Formats stored millisecond times for display in US English month names and the device's default
 * time zone. A null time always gives an empty string.
 */
package com.dorlarex.feeds.ui

import com.dorlarex.feeds.data.Store
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/** Times as the lists and the reader show them. A missing time is an empty string. */
object Format {

    /** A short age: "just now", "5 min ago", "3 h ago", "2 d ago", then the date. */
    fun ago(time: Long?, now: Long): String {
        if (time == null) return ""
        // A time ahead of now (a clock off on either side) counts as just now.
        val min = (now - time) / Store.MINUTE
        return when {
            min < 1 -> "just now"
            min < 60 -> "$min min ago"
            min < 24 * 60 -> "${min / 60} h ago"
            min < 7 * 24 * 60 -> "${min / (24 * 60)} d ago"
            // From seven days on, a date in the current year omits the year, as in "Mar 4";
            // otherwise the year is added.
            year(time) == year(now) -> SimpleDateFormat("MMM d", Locale.US).format(Date(time))
            else -> SimpleDateFormat("MMM d, yyyy", Locale.US).format(Date(time))
        }
    }

    /** The full date and time, as "March 4, 2025, 6:30 AM". */
    fun long(time: Long?): String =
        if (time == null) "" else SimpleDateFormat("MMMM d, yyyy, h:mm a", Locale.US).format(Date(time))

    /**
     * The year is read in the default time zone, like the date formats above.
     */
    private fun year(time: Long): Int = Calendar.getInstance().apply { timeInMillis = time }.get(Calendar.YEAR)
}
