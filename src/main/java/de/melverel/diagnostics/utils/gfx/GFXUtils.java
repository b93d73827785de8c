package de.melverel.diagnostics.utils.gfx;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import java.util.List;

/**
 * Graphics helpers: display size, dp conversion, memory-saving image loading and camera sizes.
 */
public class GFXUtils {

    /**
     * Camera preview sizes whose aspect ratio differs from the wanted one by more than this are
     * only taken when no size is close enough.
     */
    private static final double ASPECT_TOLERANCE = 0.1;

    /**
     * Shows the icon in the image view unless the view has already been laid out smaller than
     * nMinSizeDp in width or height; then the view is hidden, as the icon would not be readable.
     * A view that has no size yet (not laid out) shows the icon.
     */
    public static void showCentralIconIfNotTooSmall(int nIconId, ImageView img, int nMinSizeDp) {
        if (img == null)
            return;
        int nMinSizePx = convertDpToPixels(nMinSizeDp, img.getContext());
        int w = img.getWidth();
        int h = img.getHeight();
        boolean bLaidOut = w > 0 && h > 0;
        if (bLaidOut && (w < nMinSizePx || h < nMinSizePx)) {
            img.setVisibility(View.GONE);
            return;
        }
        setImageResourceSaveMem(img, nIconId);
        img.setVisibility(View.VISIBLE);
    }

    /**
     * Sets the image resource, decoding bitmaps subsampled to about the size of the view (or of
     * the display, if the view has no size yet), so that large images do not use more memory than
     * they can show. Resources that are not bitmaps (XML drawables) are set as they are. 0 clears
     * the image.
     */
    public static void setImageResourceSaveMem(ImageView img, int nResId) {
        if (img == null)
            return;
        if (nResId == 0) {
            img.setImageDrawable(null);
            return;
        }
        Resources res = img.getResources();
        int nReqWidth = img.getWidth() > 0 ? img.getWidth() : getDisplayWidthPixels(img.getContext());
        int nReqHeight = img.getHeight() > 0 ? img.getHeight() : getDisplayHeightPixels(img.getContext());

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, nResId, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            // not a bitmap (e.g. a shape or vector drawable)
            img.setImageResource(nResId);
            return;
        }
        options.inSampleSize = calculateInSampleSize(options.outWidth, options.outHeight, nReqWidth, nReqHeight);
        options.inJustDecodeBounds = false;
        Bitmap bmp = BitmapFactory.decodeResource(res, nResId, options);
        if (bmp != null)
            img.setImageBitmap(bmp);
        else
            img.setImageResource(nResId);
    }

    /**
     * Width of the display in pixels. Without a context the system's display metrics are used.
     */
    public static int getDisplayWidthPixels(Context ctx) {
        return getDisplayMetrics(ctx).widthPixels;
    }

    /**
     * Height of the display in pixels. Without a context the system's display metrics are used.
     */
    public static int getDisplayHeightPixels(Context ctx) {
        return getDisplayMetrics(ctx).heightPixels;
    }

    private static DisplayMetrics getDisplayMetrics(Context ctx) {
        if (ctx == null)
            return Resources.getSystem().getDisplayMetrics();
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm != null ? wm.getDefaultDisplay() : null;
        if (display == null)
            return ctx.getResources().getDisplayMetrics();
        display.getMetrics(metrics);
        return metrics;
    }

    /**
     * Decodes an encoded image (e.g. the JPEG of a camera picture).
     *
     * @return the bitmap, or null if the data cannot be decoded
     */
    public static Bitmap getBitmapFromData(byte[] data) {
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    /**
     * Decodes an encoded image so that its longer side is at most nMaxSidePx pixels, keeping the
     * aspect ratio. Smaller images keep their size.
     *
     * @return the bitmap, or null if the data cannot be decoded
     */
    public static Bitmap getScaledBitmapFromData(byte[] data, int nMaxSidePx) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        if (options.outWidth > 0 && options.outHeight > 0)
            options.inSampleSize = calculateInSampleSize(options.outWidth, options.outHeight, nMaxSidePx, nMaxSidePx);
        options.inJustDecodeBounds = false;
        Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length, options);
        if (bmp == null)
            return null;

        int nLongSide = Math.max(bmp.getWidth(), bmp.getHeight());
        if (nLongSide <= nMaxSidePx)
            return bmp;
        float fScale = (float) nMaxSidePx / nLongSide;
        int w = Math.max(1, Math.round(bmp.getWidth() * fScale));
        int h = Math.max(1, Math.round(bmp.getHeight() * fScale));
        Bitmap scaled = Bitmap.createScaledBitmap(bmp, w, h, true);
        if (scaled != bmp)
            bmp.recycle();
        return scaled;
    }

    /**
     * Picks the camera preview size that fits the given area best: among the sizes with (about)
     * the same aspect ratio the one whose height is closest to the area's, otherwise the one with
     * the closest height overall. Orientation does not matter (camera sizes are landscape).
     *
     * @return the size, or null if the list is empty
     */
    public static Camera.Size getOptimalPreviewSize(List<Camera.Size> sizes, int w, int h) {
        if (sizes == null || sizes.isEmpty())
            return null;
        int nLong = Math.max(w, h);
        int nShort = Math.min(w, h);
        if (nShort <= 0)
            return sizes.get(0);
        double targetRatio = (double) nLong / nShort;

        Camera.Size optimalSize = null;
        double minDiff = Double.MAX_VALUE;
        for (Camera.Size size : sizes) {
            int sLong = Math.max(size.width, size.height);
            int sShort = Math.min(size.width, size.height);
            if (sShort <= 0)
                continue;
            double ratio = (double) sLong / sShort;
            if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE)
                continue;
            if (Math.abs(sShort - nShort) < minDiff) {
                optimalSize = size;
                minDiff = Math.abs(sShort - nShort);
            }
        }

        if (optimalSize == null) {
            minDiff = Double.MAX_VALUE;
            for (Camera.Size size : sizes) {
                int sShort = Math.min(size.width, size.height);
                if (Math.abs(sShort - nShort) < minDiff) {
                    optimalSize = size;
                    minDiff = Math.abs(sShort - nShort);
                }
            }
        }
        return optimalSize;
    }

    /**
     * Converts density-independent pixels to pixels of the context's display, rounded.
     * For example 120 dp at density 3 gives 360 px.
     */
    public static int convertDpToPixels(int dp, Context ctx) {
        DisplayMetrics metrics = ctx != null ? ctx.getResources().getDisplayMetrics() : Resources.getSystem().getDisplayMetrics();
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics));
    }

    /**
     * Largest power of two that keeps the decoded image at least as large as the requested size.
     */
    private static int calculateInSampleSize(int nWidth, int nHeight, int nReqWidth, int nReqHeight) {
        int inSampleSize = 1;
        if (nReqWidth <= 0 || nReqHeight <= 0)
            return inSampleSize;
        while ((nWidth / (inSampleSize * 2)) >= nReqWidth && (nHeight / (inSampleSize * 2)) >= nReqHeight)
            inSampleSize *= 2;
        return inSampleSize;
    }
}
