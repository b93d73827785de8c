/*
 * Renders a view into an ARGB bitmap and writes it either as a PNG file or as a single-page PDF
 * sized to the bitmap. Both View-based savers call takeScreenshot first. The PDF paths draw the
 * bitmap at the page origin, write the document and close it in finally. saveToFile logs and
 * swallows a FileNotFoundException, while saveToPdf logs it and rethrows it.
 */
package de.meldalio.android.smartphonehilfe.utils.gui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.pdf.PdfDocument
import android.view.View

import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException

import timber.log.Timber

object ScreenShooter
{



    /**
     * Takes a screenshot of the specified view and writes it to a bitmap
     *
     * @param viewToScreenshot view
     * @return screenshot as bitmap
     */
    fun takeScreenshot(viewToScreenshot: View): Bitmap
    {
        // An attached view takes its bitmap width from its parent view; a detached or root view
        // uses its own width.
        val displayView: View = if (viewToScreenshot.parent !is View)
        {
            viewToScreenshot
        } else
        {
            viewToScreenshot.parent as View
        }

        // Height always comes from the view itself. createBitmap throws if either size is 0, for
        // example before the view has been laid out.
        val b = Bitmap.createBitmap(
            displayView.width,
            viewToScreenshot.height, Bitmap.Config.ARGB_8888)

        val c = Canvas(b)

        // With no background drawable, the whole bitmap is filled white before the view draws on
        // top, so it has no transparent area.
        viewToScreenshot.background?.draw(c) ?: c.drawColor(Color.WHITE)

        viewToScreenshot.draw(c)

        return b


    }



    // The caller gets no signal if the file cannot be opened. Other IOExceptions, such as from
    // close, still propagate.
    fun saveToFile(viewToScreenshot:View, pictureFilePath:File)
    {
        val bitmap:Bitmap = takeScreenshot(viewToScreenshot)

        try
        {
            FileOutputStream(pictureFilePath).use { out ->
                // PNG is a lossless format, the compression factor (100) is ignored
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
            }
        }

        catch (e: FileNotFoundException)
        {
            Timber.d("saveToFile", e)
        }
    }

    @Throws(IOException::class)
    fun saveToPdf(viewToScreenshot: View, pdfFilePath: File)
    {

        val bitmap:Bitmap = takeScreenshot(viewToScreenshot)

        val pdfDocument: PdfDocument =
            PdfDocument()

        // Page size in points equals the bitmap size in pixels, so a 1080×1920 bitmap yields a
        // 1080×1920 point page.
        val pageInfo: PdfDocument.PageInfo =
            PdfDocument.PageInfo.Builder(
                bitmap.width,
                bitmap.height,
                1
            ).create() // 1 = first page

        val pageToRender: PdfDocument.Page = pdfDocument.startPage(pageInfo)

        val canvas: Canvas = pageToRender.canvas

        canvas.drawBitmap(bitmap,
            0F,
            0F,
            /* paint = */ null)

        // The page must be finished before writeTo, which rejects a document with an open page.
        pdfDocument.finishPage(pageToRender)

        try
        {
            FileOutputStream(pdfFilePath).use { out ->
                pdfDocument.writeTo(out)
                out.flush()
            }
        }

        catch (e: FileNotFoundException)
        {
            Timber.d("saveToPdf", e)
            throw e
        }

        finally
        {
            // Closing in finally releases the document even when opening or writing the file
            // fails.
            pdfDocument.close()
        }

    }

    // Same output as the View overload, but the caller supplies the bitmap.
    @Throws(IOException::class)
    fun saveToPdf(bitmap: Bitmap, pdfFilePath: File)
    {
        val pdfDocument: PdfDocument =
            PdfDocument()

        // The page matches the bitmap size exactly, as in the View overload.
        val pageInfo: PdfDocument.PageInfo =
            PdfDocument.PageInfo.Builder(
                bitmap.width,
                bitmap.height,
                1
            ).create() // 1 = first page

        val pageToRender: PdfDocument.Page = pdfDocument.startPage(pageInfo)

        val canvas: Canvas = pageToRender.canvas

        canvas.drawBitmap(bitmap,
            0F,
            0F,
            /* paint = */ null)

        pdfDocument.finishPage(pageToRender)

        try
        {
            FileOutputStream(pdfFilePath).use { out ->
                pdfDocument.writeTo(out)
                out.flush()
            }
        }

        catch (e: FileNotFoundException)
        {
            Timber.d("saveToPdf", e)
            throw e
        }

        finally
        {
            pdfDocument.close()
        }

    }

}
