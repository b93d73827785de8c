/*
 * Lists the history filter periods, each with a label string resource and a length in days. Months
 * count as 30 days, years as 360, and ALL carries 0.
 */
package de.meldalio.simpleactivation.sdk.repository

import androidx.annotation.StringRes
import de.meldalio.simpleactivation.sdk.R

enum class HistoryPeriod(@StringRes val labelRes: Int, val days: Int) {
    ALL(R.string.group_all, 0),
    LAST_2_YEARS(R.string.group_last_2_years, 2 * 360),
    LAST_12_MONTHS(R.string.group_last_12_months, 360),
    LAST_6_MONTHS(R.string.group_last_6_months, 180),
    LAST_3_MONTHS(R.string.group_last_3_months, 90),
    LAST_30_DAYS(R.string.group_last_30_days, 30)
}
