/*
 * Robolectric tests of ReaderActivity and FileShare, using files written into FileShare's folder.
 * pdf builds real PDFs with PDFBox, each page half blank and half blue so that rendered pixels can
 * be checked. open starts the reader with the stored file name and the img flag, as MainActivity
 * passes them, and goTo drives the go-to-page dialog. The last test reads through the content
 * resolver, as another app would, to check which names FileShare serves.
 */
package com.jalveno.jz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.EditText;
import android.widget.ImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The reader (job 19) and FileShare (job 20). */
@RunWith(RobolectricTestRunner.class)
public class ReaderTest {
    /**
     * The toast expected whenever a file cannot be shown.
     */
    static final String CANT = "مش قادر أفتح الملف ده هنا. جرّب «فتح بتطبيق تاني».";

    static File file(String name) { return new File(FileShare.dir(Fx.app()), name); }

    static File pdf(String name, int pages) throws Exception {
        try (PDDocument doc = new PDDocument()) {
            for (int i = 0; i < pages; i++) {
                PDPage p = new PDPage(PDRectangle.A4);
                doc.addPage(p);
                // A blue block over the page's lower half; the upper half is left blank.
                try (PDPageContentStream s = new PDPageContentStream(doc, p)) {
                    s.setNonStrokingColor(0f, 0f, 1f);
                    // PDF coordinates start at the bottom left, so heights 0 to 420 on an
                    // 841-point page cover its lower half.
                    s.addRect(0, 0, 595, 420);
                    s.fill();
                }
            }
            // Saved under name in FileShare's folder, and that same File is returned.
            doc.save(file(name));
        }
        return file(name);
    }

    static ReaderActivity open(String f, boolean img) {
        ReaderActivity r = Robolectric.buildActivity(ReaderActivity.class, new Intent(Fx.app(), ReaderActivity.class)
                .putExtra("f", f).putExtra("name", "notes").putExtra("img", img)).setup().get();
        Fx.idle();
        return r;
    }

    static void goTo(ReaderActivity r, String page) {
        Fx.click(r.getWindow().getDecorView(), "اذهب لصفحة");
        // The go-to dialog is the latest one shown: its first EditText takes the page number, and
        // the positive button applies it.
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        Fx.all(d.getWindow().getDecorView(), EditText.class).get(0).setText(page);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Fx.idle();
    }

    @Test
    public void readsAPdfPageByPage() throws Exception {
        pdf("1_notes.pdf", 3);
        ReaderActivity r = open("1_notes.pdf", false);
        // The label counts pages from 1 and names the file type.
        assertEquals("الصفحة 1 / 3 • PDF", r.pageLabel.getText().toString());
        ImageView row = (ImageView) r.adapter.getView(0, null, r.listView);
        Bitmap page = ((BitmapDrawable) row.getDrawable()).getBitmap();
        // A page is rendered at screen width, and its height is scaled in proportion.
        assertEquals(r.screenWidth, page.getWidth());
        // An A4 page is 595 × 841 points.
        assertEquals((int) ((float) r.screenWidth * 841 / 595), page.getHeight());
        // Near the top left lies the blank upper half; three quarters of the way down lies inside
        // the blue block.
        assertEquals(Color.WHITE, page.getPixel(5, 5));
        assertEquals(Color.BLUE, page.getPixel(page.getWidth() / 2, page.getHeight() * 3 / 4));
        // Five presses are more than the range needs, so zoom stops at 3 and the list widens to
        // three screen widths; five presses back stop at 1.
        for (int i = 0; i < 5; i++) Fx.click(r.getWindow().getDecorView(), "+");
        assertEquals(3f, r.zoom, 0);
        assertEquals(r.screenWidth * 3, r.listView.getLayoutParams().width);
        for (int i = 0; i < 5; i++) Fx.click(r.getWindow().getDecorView(), "\u2212");
        assertEquals(1f, r.zoom, 0);

        goTo(r, "2");
        // Page 2 selects position 1, because positions start at 0.
        assertEquals(1, r.listView.getSelectedItemPosition());
        int toasts = ShadowToast.shownToastCount();
        // Non-numeric input is ignored without a toast, while a page past the last one gives a
        // toast.
        goTo(r, "x");
        assertEquals(toasts, ShadowToast.shownToastCount());
        goTo(r, "9");
        assertEquals("رقم الصفحة غير موجود", ShadowToast.getTextOfLatestToast());

        Fx.click(r.getWindow().getDecorView(), "فتح بتطبيق تاني");
        // The started intent wraps the view intent as EXTRA_INTENT, which carries FileShare's URI,
        // the PDF type and a read grant.
        Intent view = shadowOf(r).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(FileShare.uri("1_notes.pdf"), view.getData());
        assertEquals("application/pdf", view.getType());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void showsAnImage() throws Exception {
        // A 40 × 30 PNG, written with the JVM's ImageIO.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(40, 30, java.awt.image.BufferedImage.TYPE_INT_RGB),
                "png", file("2_board.png"));
        ReaderActivity r = open("2_board.png", true);
        assertEquals("صورة", r.pageLabel.getText().toString());
        assertNotNull(r.imageView.getDrawable());
        Fx.click(r.getWindow().getDecorView(), "+");
        // One press of + scales the image to 1.5 screen widths.
        assertEquals((int) (r.screenWidth * 1.5f), r.imageView.getLayoutParams().width);
    }

    @Test
    public void aMissingOrBrokenPdfGivesTheToast() throws Exception {
        ReaderActivity r = open("none.pdf", false);
        assertEquals(CANT, ShadowToast.getTextOfLatestToast());
        // A missing file also leaves the page label empty.
        assertEquals("", r.pageLabel.getText().toString());
        Files.write(file("3_bad.pdf").toPath(), "not a pdf".getBytes());
        // Reset, so the next check cannot pass on the toast left from the missing file.
        ShadowToast.reset();
        open("3_bad.pdf", false);
        assertEquals(CANT, ShadowToast.getTextOfLatestToast());
        // A 2000 × 3 pt strip renders 0 px high and fails; the page after it still renders.
        try (PDDocument doc = new PDDocument()) {
            doc.addPage(new PDPage(new PDRectangle(2000, 3)));
            doc.addPage(new PDPage(PDRectangle.A4));
            doc.save(file("4_strip.pdf"));
        }
        r = open("4_strip.pdf", false);
        // Page 0 gets no drawable, while page 1 does.
        assertNull(((ImageView) r.adapter.getView(0, null, r.listView)).getDrawable());
        assertNotNull(((ImageView) r.adapter.getView(1, null, r.listView)).getDrawable());
    }

    @Test
    public void fileShareServesFilesReadOnlyByName() throws Exception {
        // The file is stored under a numeric prefix, and FileShare reports it without that prefix.
        Files.write(file("12_notes.pdf").toPath(), "abc".getBytes());
        ContentResolver cr = Fx.app().getContentResolver();
        try (InputStream in = cr.openInputStream(FileShare.uri("12_notes.pdf"))) {
            assertEquals("abc", new String(in.readAllBytes()));
        }
        try (Cursor c = cr.query(FileShare.uri("12_notes.pdf"), null, null, null, null)) {
            assertTrue(c.moveToFirst());
            // Column 0 holds the shown name and column 1 the size, 3 bytes for "abc".
            assertEquals("notes.pdf", c.getString(0));
            assertEquals(3, c.getLong(1));
        }
        // A parent-relative path, a subfolder path and a missing name must each fail to open and
        // give an empty cursor.
        for (String bad : new String[]{"../12_notes.pdf", "x/12_notes.pdf", "none.pdf"}) {
            try {
                cr.openInputStream(FileShare.uri(bad)).close();
                // Reached only if opening succeeded; AssertionError is not a
                // FileNotFoundException, so it escapes the catch and fails the test.
                throw new AssertionError(bad);
            } catch (FileNotFoundException expected) {
            }
            try (Cursor c = cr.query(FileShare.uri(bad), null, null, null, null)) {
                assertEquals(0, c.getCount());
            }
        }
    }
}
