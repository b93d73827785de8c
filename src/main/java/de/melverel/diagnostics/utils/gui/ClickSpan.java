/*
 * Makes a substring of a TextView's text clickable. clickify finds the text and attaches a
 * ClickSpan that forwards taps to a no-argument OnClickListener. It then makes sure the view uses
 * LinkMovementMethod so the span receives touches.
 */
package de.melverel.diagnostics.utils.gui;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

public class ClickSpan extends ClickableSpan {

    private final OnClickListener mListener;

    public ClickSpan(OnClickListener listener) {
        mListener = listener;
    }

    @Override
    public void onClick(View widget) {
        // A null listener is allowed; the span is still attached, but a tap then does nothing.
        if (mListener != null) mListener.onClick();
    }

    /**
     * Makes the first occurrence of clickableText in the view's text clickable.
     */
    public static void clickify(TextView view, final String clickableText,
                                final OnClickListener listener) {
        CharSequence text = view.getText();
        String string = text.toString();
        ClickSpan span = new ClickSpan(listener);

        // 33 = Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        int start = string.indexOf(clickableText);
        int end = start + clickableText.length();
        // If the text is not found, the view is left unchanged.
        if (start == -1) return;

        // Text that is already Spannable is marked in place. Otherwise a SpannableString copy
        // carries the span and has to be set back on the view, because plain text cannot hold
        // spans.
        if (text instanceof Spannable) {
            ((Spannable) text).setSpan(span, start, end, 33);
        } else {
            SpannableString s = SpannableString.valueOf(text);
            s.setSpan(span, start, end, 33);
            view.setText(s);
        }

        MovementMethod m = view.getMovementMethod();
        // Without LinkMovementMethod, taps never reach ClickableSpan.onClick. An existing
        // LinkMovementMethod is kept as it is.
        if ((m == null) || !(m instanceof LinkMovementMethod)) {
            view.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    public interface OnClickListener {
        void onClick();
    }

}
