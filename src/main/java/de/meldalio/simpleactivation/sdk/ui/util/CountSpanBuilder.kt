/*
 * Builds a "count/total" label with an optional trailing text, where only the count is bold and
 * shown in the primary colour.
 */
package de.meldalio.simpleactivation.sdk.ui.util

import android.content.Context
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan

import androidx.core.content.ContextCompat

import de.meldalio.simpleactivation.sdk.R

class CountSpanBuilder {
    companion object {

        fun formatCountLabel(context: Context, count: Int, total: Int, text: String? = null): Spannable {
            val span = SpannableStringBuilder()
            span.append("$count")
            // The spans cover only the count, because span.length is read before "/total" is
            // appended. With SPAN_EXCLUSIVE_EXCLUSIVE, text appended later stays unstyled, so
            // count 3, total 10 and "files" give "3/10 files" with only "3" styled.
            ContextCompat.getColor(context, R.color.colorPrimary).let { color: Int ->
                span.setSpan(ForegroundColorSpan(color), 0, span.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            span.setSpan(StyleSpan(Typeface.BOLD), 0, span.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            span.append("/$total")
            // When text is null, no separating space is added.
            if (text != null) {
                span.append(" ")
                span.append(text)
            }
            return span
        }
    }
}
