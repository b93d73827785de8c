/*
 * Stand-in for the SimpleText library (com.jaychang:simpletext), which no registry here serves. It
 * has only the members the app calls: select parts of a text, style them and make them clickable.
 */
package com.jaychang.st;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * A text whose selected ranges carry styles. first() selects; underline(), textColor() and
 * onClick() style the ranges selected last. Colours are given as resource ids, which need a
 * context, so they are resolved in onClick() with the context of the text view.
 */
public class SimpleText extends SpannableString {

    private final List<Range> selectedRanges = new ArrayList<>();
    private final List<PendingColor> pendingColors = new ArrayList<>();

    private SimpleText(CharSequence text) {
        super(text);
    }

    public static SimpleText from(CharSequence text) {
        return new SimpleText(text);
    }

    /**
     * Selects the first occurrence of target, or nothing if the text does not contain it.
     */
    public SimpleText first(String target) {
        selectedRanges.clear();
        int start = toString().indexOf(target);
        if (start >= 0 && !target.isEmpty()) {
            selectedRanges.add(new Range(start, start + target.length()));
        }
        return this;
    }

    public SimpleText underline() {
        for (Range range : selectedRanges) {
            setSpan(new UnderlineSpan(), range.from, range.to, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return this;
    }

    /**
     * @param colorRes a colour resource id
     */
    public SimpleText textColor(int colorRes) {
        for (Range range : selectedRanges) {
            pendingColors.add(new PendingColor(range, colorRes));
        }
        return this;
    }

    /**
     * Makes the selected ranges clickable in textView. The caller still sets this text on the view.
     */
    public SimpleText onClick(TextView textView, OnTextClickListener listener) {
        for (PendingColor pending : pendingColors) {
            setSpan(new ForegroundColorSpan(ContextCompat.getColor(textView.getContext(), pending.colorRes)),
                    pending.range.from, pending.range.to, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        pendingColors.clear();
        for (int i = 0; i < selectedRanges.size(); i++) {
            final Range range = selectedRanges.get(i);
            final int position = i;
            setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    listener.onClicked(SimpleText.this.subSequence(range.from, range.to), range, position);
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    // The look comes from underline() and textColor() alone, not from the link
                    // defaults.
                }
            }, range.from, range.to, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        return this;
    }

    public interface OnTextClickListener {
        /**
         * @param text     the clicked part of the text
         * @param range    where that part lies in the whole text
         * @param position the index of the range among those selected
         */
        void onClicked(CharSequence text, Range range, int position);
    }

    public static final class Range {
        public final int from;
        public final int to;

        Range(int from, int to) {
            this.from = from;
            this.to = to;
        }
    }

    private static final class PendingColor {
        final Range range;
        final int colorRes;

        PendingColor(Range range, int colorRes) {
            this.range = range;
            this.colorRes = colorRes;
        }
    }
}
