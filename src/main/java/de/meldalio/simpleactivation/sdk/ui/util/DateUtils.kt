package de.meldalio.simpleactivation.sdk.ui.util

import java.util.Calendar

class DateUtils {
    companion object {
        /**
         * Checks if a given time lies within the given number of past days
         *
         * @param millis timestamp in millis
         * @param days days
         * @return true when the timestamp is after the point in time the given days ago
         */
        fun isOlderThanDays(millis: Long, days: Int): Boolean {
            val calendar = Calendar.getInstance()
            // Moves the current time back by the given days. The result is true for any millis
            // after that point, e.g. days 7 accepts anything within the last week and any future
            // time.
            calendar.add(Calendar.DAY_OF_YEAR, -days)
            val past = calendar.timeInMillis
            return past < millis
        }
    }
}
