/*
 * Stand-in for Android's PdfRenderer, which Robolectric cannot run: a Robolectric shadow of
 * PdfRenderer and PdfRenderer.Page with only the members ReaderActivity calls, handing on to
 * Apache PDFBox for the page count, page sizes and rendering. Registered in robolectric.properties.
 */
package com.jalveno.stubs;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.IOException;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;

@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {
    @RealObject PdfRenderer real;
    PDDocument doc;
    /** Android keeps one page open at a time. */
    PdfRenderer.Page open;

    @Implementation
    protected void __constructor__(ParcelFileDescriptor in) throws IOException {
        // The descriptor stays the caller's to close.
        doc = Loader.loadPDF(new FileInputStream(in.getFileDescriptor()).readAllBytes());
    }

    @Implementation
    protected int getPageCount() { return doc.getNumberOfPages(); }

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        if (index < 0 || index >= doc.getNumberOfPages()) throw new IllegalArgumentException("no page " + index);
        if (open != null) throw new IllegalStateException("Current page not closed");
        return open = Shadow.newInstance(PdfRenderer.Page.class, new Class<?>[]{PdfRenderer.class, int.class}, new Object[]{real, index});
    }

    @Implementation
    protected void close() throws IOException { doc.close(); }

    @Implements(PdfRenderer.Page.class)
    public static class ShadowPage {
        ShadowPdfRenderer owner;
        int index;

        @Implementation
        protected void __constructor__(PdfRenderer r, int index) {
            owner = Shadow.extract(r);
            this.index = index;
        }

        PDRectangle box() { return owner.doc.getPage(index).getMediaBox(); }

        /** In points (1/72 inch), as Android gives them. */
        @Implementation
        protected int getWidth() { return (int) box().getWidth(); }

        @Implementation
        protected int getHeight() { return (int) box().getHeight(); }

        /** Draws the page over the bitmap's pixels, scaled to the whole bitmap. */
        @Implementation
        protected void render(Bitmap dest, Rect clip, Matrix transform, int mode) throws IOException {
            int w = dest.getWidth(), h = dest.getHeight();
            int[] px = new int[w * h];
            dest.getPixels(px, 0, w, 0, 0, w, h);
            BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            BufferedImage drawn = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            img.setRGB(0, 0, w, h, px, 0, w);
            Graphics2D g = drawn.createGraphics();
            // PDFBox first clears the page with this background: clear it to nothing.
            g.setBackground(new Color(0, true));
            g.scale(w / box().getWidth(), h / box().getHeight());
            new PDFRenderer(owner.doc).renderPageToGraphics(index, g);
            g.dispose();
            g = img.createGraphics();
            g.drawImage(drawn, 0, 0, null);
            g.dispose();
            img.getRGB(0, 0, w, h, px, 0, w);
            dest.setPixels(px, 0, w, 0, 0, w, h);
        }

        @Implementation
        protected void close() { owner.open = null; }
    }
}
