package de.meldalio.android.smartphonehilfe.diagnostics;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stand-in for the platform's PDF writer, whose native part Robolectric lacks: pages are drawn on
 * bitmaps of the page size and written as a PDF of pages of those sizes (without their drawing).
 */
@Implements(PdfDocument.class)
public class ShadowPdfDocument {

    private final List<PdfDocument.PageInfo> pages = new ArrayList<>();
    private PdfDocument.Page current;
    private boolean closed;

    @Implementation
    protected void __constructor__() {
    }

    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo pageInfo) {
        if (closed) {
            throw new IllegalStateException("document is closed!");
        }
        if (current != null) {
            throw new IllegalStateException("current page not finished!");
        }
        Canvas canvas = new Canvas(Bitmap.createBitmap(pageInfo.getPageWidth(), pageInfo.getPageHeight(), Bitmap.Config.ARGB_8888));
        current = ReflectionHelpers.callConstructor(PdfDocument.Page.class,
                ClassParameter.from(Canvas.class, canvas), ClassParameter.from(PdfDocument.PageInfo.class, pageInfo));
        return current;
    }

    @Implementation
    protected void finishPage(PdfDocument.Page page) {
        if (page != current) {
            throw new IllegalStateException("invalid page");
        }
        pages.add(page.getInfo());
        current = null;
    }

    @Implementation
    protected List<PdfDocument.PageInfo> getPages() {
        return Collections.unmodifiableList(pages);
    }

    @Implementation
    protected void writeTo(OutputStream out) throws IOException {
        if (closed) {
            throw new IllegalStateException("document is closed!");
        }
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        List<Integer> offsets = new ArrayList<>();
        write(pdf, "%PDF-1.4\n");
        offsets.add(pdf.size());
        write(pdf, "1 0 obj << /Type /Catalog /Pages 2 0 R >> endobj\n");
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < pages.size(); i++) {
            kids.append(i + 3).append(" 0 R ");
        }
        offsets.add(pdf.size());
        write(pdf, "2 0 obj << /Type /Pages /Kids [" + kids + "] /Count " + pages.size() + " >> endobj\n");
        for (int i = 0; i < pages.size(); i++) {
            offsets.add(pdf.size());
            write(pdf, (i + 3) + " 0 obj << /Type /Page /Parent 2 0 R /MediaBox [0 0 "
                    + pages.get(i).getPageWidth() + " " + pages.get(i).getPageHeight() + "] >> endobj\n");
        }
        int xref = pdf.size();
        write(pdf, "xref\n0 " + (offsets.size() + 1) + "\n0000000000 65535 f \n");
        for (int offset : offsets) {
            write(pdf, String.format("%010d 00000 n \n", offset));
        }
        write(pdf, "trailer << /Size " + (offsets.size() + 1) + " /Root 1 0 R >>\nstartxref\n" + xref + "\n%%EOF\n");
        pdf.writeTo(out);
    }

    @Implementation
    protected void close() {
        closed = true;
    }

    private static void write(ByteArrayOutputStream pdf, String text) {
        pdf.writeBytes(text.getBytes(StandardCharsets.US_ASCII));
    }
}
