/*
 * Walks a view tree depth-first and sets a typeface on each TextView from the shared Diagnostics
 * instance. Views whose tag reads "header" get fontHeader and all others get fontCommon. Both
 * public entry points feed the same recursive walk; one of them starts at the activity's content
 * view.
 */
package de.melverel.diagnostics.utils.gui;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.melverel.diagnostics.engine.Diagnostics;

import timber.log.Timber;

public class FontUtils {

    public static void applyFontsToActivity(Activity activity) {
        View content = activity.findViewById(android.R.id.content);
        applyFonts(content);
    }

    public static void applyFontsToViewHierarchy(View rootComponent) {
        applyFonts(rootComponent);
    }

    private static void applyFonts(View v) {
        try {
            if (v instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) v;
                // Each child goes through its own applyFonts call with its own try block. An
                // exception in one branch is therefore logged there, and the loop goes on with the
                // remaining siblings.
                for (int i = 0; i < vg.getChildCount(); i++) {
                    View child = vg.getChildAt(i);
                    if (child == null) {
                        continue;
                    }
                    applyFonts(child);
                }
            } else if (v instanceof TextView) {
                // Diagnostic
                Diagnostics diagnostics = Diagnostics.get();
                // When Diagnostics is not set up, only this leaf is skipped; the parent's loop
                // still visits the other views.
                if (diagnostics == null) return;
                // Wenn Type Header
                if ("header".equals(getViewTag(v))) {
                    // A null font leaves the view's current typeface untouched. The tag is
                    // compared through toString, so any tag object printing as "header" counts.
                    if (diagnostics.fontHeader != null)
                        ((TextView) v).setTypeface(diagnostics.fontHeader);
                } else {
                    if (diagnostics.fontCommon != null)
                        ((TextView) v).setTypeface(diagnostics.fontCommon);
                }

                v.forceLayout();
            }
        } catch (Exception e) {
            Timber.e(e, "Error occurred when trying to apply font for %s view", v);
        }
    }

    private static String getViewTag(View v) {
        Object tag = v.getTag();
        return tag == null ? null : tag.toString();
    }

}
