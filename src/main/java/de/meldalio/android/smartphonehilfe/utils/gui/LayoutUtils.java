/*
 * Caps a shown popup's height to the screen once it has been laid out. scheduleWrapContent polls
 * the root layout on a Handler until it reports a height or a time budget runs out. It then sets a
 * height of at most the screen height minus fixed margins, and equal margins on all four sides.
 */
package de.meldalio.android.smartphonehilfe.utils.gui;

import android.content.Context;
import android.os.Handler;
import android.view.Display;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import de.meldalio.android.smartphonehilfe.engine.App;
import de.melverel.diagnostics.utils.gfx.GFXUtils;
import de.melverel.diagnostics.utils.io.Logger;

abstract class LayoutUtils {

    /**
     * Checks run every 20 ms until 200 ms have been counted, so at most 10 checks. msWaited is
     * static and reset by every schedule call, so overlapping calls share one count.
     */
    private static int maxCheckInterval=200;
    private static int msWaited=0;
    private static int msCheckInterval = 20;
    private static String TAG="LayoutTools";

    private static void setDialogHeightAndMargins(LinearLayout dialogRootLayout) {
        Logger.verb(TAG, "setDialogHeightAndMargins");

        int dialogWidthMargin = 12;
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) dialogRootLayout.getLayoutParams();
        // The vertical margin is 25 dp rounded up to pixels; for example, density 2.75 gives
        // ceil(68.75) = 69 px.
        int dialogHeightMargin = (int) Math.ceil(App.get().getResources().getDisplayMetrics().density * 25);
        int dialogWidthMarginPix = GFXUtils.convertDpToPixels(dialogWidthMargin, App.get());
        int dialogRequiredHeight = dialogRootLayout.getHeight();

        WindowManager wm = (WindowManager) (App.get().getSystemService(Context.WINDOW_SERVICE));

        Display display = null;
        if (wm != null) {
            display = wm.getDefaultDisplay();

            int screenHeight=0;

                screenHeight = display.getHeight();
            // Example: screen 1920 px, height margin 50 px and a side margin converted to 24 px
            // give a cap of 1920 - 50 - 48 = 1822 px.
            int adjustedMaxHeigt = screenHeight - dialogHeightMargin - (dialogWidthMarginPix * 2);
            // A short dialog keeps its measured height, and a taller one is cut to the cap; the
            // ScrollView inside is what lets cut content still be reached.
            layoutParams.height = Math.min(dialogRequiredHeight, adjustedMaxHeigt);
            layoutParams.setMargins(dialogWidthMarginPix, dialogWidthMarginPix, dialogWidthMarginPix, dialogWidthMarginPix);

        }
    }

    /**
     * new Handler() binds to the calling thread's Looper, so this must be called from a thread
     * that has one, such as the main thread where the popup is shown.
     */
    static void scheduleWrapContent(final LinearLayout rootLayout, final ScrollView contentLayT, final LinearLayout  contentLayL) {
        msWaited=0;
        final Handler handler = new Handler();
        final Runnable checkHeightEveryXMilliSec =
                new Runnable() {

                    @Override
                    public void run() {
                        // Trace: the first run raises msWaited from 0 to 20, and the tenth from
                        // 180 to 200; an eleventh run sees 200, not below 200, and returns without
                        // checking.
                        if (msWaited<maxCheckInterval){
                            msWaited+=msCheckInterval;
                        }else{
                            return;
                        }

                        // A height of 0 means the layout pass has not happened yet, so the check
                        // is posted again; a positive height ends the polling with one resize.
                        if (rootLayout.getHeight() <= 0) {
                            handler.postDelayed(this, msCheckInterval);
                        } else {
                            setDialogHeightAndMargins(rootLayout);
                        }
                    }
                };

        handler.postDelayed(checkHeightEveryXMilliSec, msCheckInterval);
    }
}
