package de.melverel.diagnostics.utils.gfx;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * A WebView that tells the width of its content, which WebView itself only gives to subclasses
 * (the horizontal scroll range). Used to size the page of the PDF report.
 */
public class WebViewWithWidth extends WebView {

    public WebViewWithWidth(Context context) {
        super(context);
    }

    public WebViewWithWidth(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WebViewWithWidth(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * @return the width of the rendered content in pixels
     */
    public int getContentWidth() {
        return computeHorizontalScrollRange();
    }
}
