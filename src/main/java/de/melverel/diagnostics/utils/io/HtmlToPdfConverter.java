/*
 * Renders the whole content of a WebView into a one-page PDF and saves it in the app's private
 * files directory. The page is sized to the scaled content width and height rather than to a paper
 * size, so a long page becomes one tall PDF page. The content is drawn onto the page canvas, the
 * page is finished, and the document is then written to a file and closed. IO failures during the
 * write reach the caller as a RuntimeException.
 */
package de.melverel.diagnostics.utils.io;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument.Page;
import android.graphics.pdf.PdfDocument.PageInfo;
import android.print.PrintAttributes;
import android.print.PrintAttributes.Resolution;
import android.print.pdf.PrintedPdfDocument;
import android.view.ViewGroup;
import android.webkit.WebView;

import de.melverel.diagnostics.utils.gfx.WebViewWithWidth;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class HtmlToPdfConverter {

    private static final String	PRINT_SERVICE	= "print";

    /**
     * Saves the page as PDF into the app's files directory, named like fName with ".html" replaced by ".pdf".
     *
     * @param context
     *            Context used to create the document and locate the files directory
     * @param source
     *            The view.
     * @param fName
     *            The report file name.
     */

    @TargetApi(19)
    public static void generatePdf(Context context, ViewGroup source, String fName) {

        // The cast expects source to be a WebViewWithWidth; any other ViewGroup throws
        // ClassCastException here.
        WebViewWithWidth wv = (WebViewWithWidth) source;
        wv.invalidate();

        float webViewScale = wv.getScale();
        // The content height is multiplied by the zoom scale and rounded to the nearest int by
        // adding 0.5 before truncating. For example, 801 at scale 1.5 gives 1201.5 + 0.5 = 1202.
        double webViewContent = wv.getContentHeight() * webViewScale;
        int webViewContentInt = (int) (webViewContent + 0.5);

        int width = wv.getContentWidth();
        // If no content height has been measured yet, twice the view's on-screen height is used
        // instead.
        int webViewHeight = webViewContentInt > 0 ? webViewContentInt : 2 * wv.getHeight();

        // build page info
        Resolution resolution = new Resolution("zooey", PRINT_SERVICE, width, webViewHeight);
        final PrintAttributes attributes = new PrintAttributes.Builder().setColorMode(PrintAttributes.COLOR_MODE_COLOR).setMediaSize(PrintAttributes.MediaSize.ISO_A4).setResolution(
                resolution).setMinMargins(
                PrintAttributes.Margins.NO_MARGINS).build();

        PrintedPdfDocument document = new PrintedPdfDocument(context, attributes);
        // A single page, number 1, with the same width and height as the bitmap below.
        PageInfo pageInfo = new PageInfo.Builder(width, webViewHeight, 1).create();

        Page page = document.startPage(pageInfo);
        Canvas canvas = page.getCanvas();

        // A failure while building or drawing the bitmap is only printed. The page is still
        // finished and the file still written.
        try {
            Bitmap b = Bitmap.createBitmap(width, webViewHeight, Config.ARGB_8888);
            Canvas c = new Canvas(b);
            c.setBitmap(b);

            ((WebView) source).capturePicture().draw(c);
            b.prepareToDraw();

            Paint mPaint = new Paint();
            canvas.drawBitmap(b, 0, 0, mPaint);

        } catch (Exception e) {
            e.printStackTrace();
        }

        ((WebView) source).capturePicture().draw(canvas);

        document.finishPage(page);

        // Now write the PDF document to a file. Saving kind of error management..
        OutputStream os = null;
        IOException resultException = null;

        try {
            // Every ".html" in fName is replaced by ".pdf". A name without ".html" is used
            // unchanged.
            File file = new File(context.getFilesDir().getAbsolutePath() + File.separator + fName.replace(".html", ".pdf"));
            os = new FileOutputStream(file);
            document.writeTo(os);
            document.close();
            os.close();
        } catch (IOException e) {
            // The IOException is kept so the stream can be closed in finally first. Only then is
            // it rethrown, wrapped in a RuntimeException.
            resultException = e;
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (resultException != null)
            throw new RuntimeException("Error generating report .pdf file", resultException);
    }
}
