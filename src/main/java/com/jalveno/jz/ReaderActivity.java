/*
 * Displays one stored file, either an image or a PDF as chosen by the img extra, under a title and
 * status label and above a bar of zoom, page-jump and open-elsewhere chips. For images onCreate
 * decodes a downsampled bitmap into an ImageView and returns early; for PDFs it opens a
 * PdfRenderer and a ListView adapter renders each page into a new bitmap whenever a row is shown.
 * Both modes put the content in a HorizontalScrollView so content zoomed wider than the screen can
 * be panned. setZoom widens the content and, for PDFs, resets the adapter so pages re-render;
 * onDestroy closes the renderer and its descriptor.
 */
package com.jalveno.jz;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

public class ReaderActivity extends Activity {
    /**
     * fileName is resolved against FileShare.dir for reading and passed to FileShare.uri for
     * sharing; name is only displayed.
     */
    String fileName, name;
    /**
     * Selects image mode; in that mode listView, pdfRenderer and adapter stay null, while in PDF
     * mode imageView does.
     */
    boolean img;
    /**
     * Width multiplier for the content, kept between 1 and 3 by setZoom.
     */
    float zoom = 1f;
    TextView pageLabel;
    ListView listView;
    ImageView imageView;
    Bitmap bitmap;
    PdfRenderer pdfRenderer;
    ParcelFileDescriptor fileDescriptor;
    BaseAdapter adapter;
    int pageCount;
    int screenWidth;
    /**
     * Held while a page is opened, rendered and closed, since PdfRenderer allows only one open
     * page at a time.
     */
    final Object lock = new Object();
    /**
     * Stays null if the font asset cannot be loaded; every use checks for that and keeps the
     * default font.
     */
    Typeface typeface;

    /**
     * Builds one rounded white bar button and sets its layout params here, so callers add it with
     * a plain addView.
     */
    TextView makeChip(String label, View.OnClickListener click) {
        TextView chip = new TextView(this);
        chip.setText(label);
        chip.setTextColor(0xFF1F3A5F);
        chip.setTextSize(15);
        chip.setGravity(Gravity.CENTER);
        chip.setPadding(30, 20, 30, 20);
        if (typeface != null) chip.setTypeface(typeface, Typeface.BOLD);
        GradientDrawable g = new GradientDrawable();
        g.setColor(Color.WHITE);
        g.setCornerRadius(40);
        chip.setBackground(g);
        chip.setOnClickListener(click);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        p.setMargins(8, 0, 8, 0);
        chip.setLayoutParams(p);
        return chip;
    }

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        fileName = getIntent().getStringExtra("f");
        name = getIntent().getStringExtra("name");
        img = getIntent().getBooleanExtra("img", false);
        try {
            typeface = Typeface.createFromAsset(getAssets(), "Cairo.ttf");
        } catch (Exception e) {
        }
        screenWidth = getResources().getDisplayMetrics().widthPixels;
        LinearLayout main = new LinearLayout(this);
        main.setOrientation(LinearLayout.VERTICAL);
        main.setBackgroundColor(0xFFE8EEF8);
        main.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        LinearLayout header = new LinearLayout(this);
        header.setOrientation(LinearLayout.VERTICAL);
        header.setBackgroundColor(0xFFF4F6FA);
        header.setPadding(28, 28, 28, 16);
        TextView title = new TextView(this);
        title.setText(name == null ? "" : name);
        title.setTextColor(0xFF1F3A5F);
        title.setTextSize(18);
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        if (typeface != null) title.setTypeface(typeface, Typeface.BOLD);
        header.addView(title);
        pageLabel = new TextView(this);
        pageLabel.setTextColor(0xFF667791);
        pageLabel.setTextSize(14);
        if (typeface != null) pageLabel.setTypeface(typeface);
        header.addView(pageLabel);
        main.addView(header);
        HorizontalScrollView body = new HorizontalScrollView(this);
        LinearLayout bar = new LinearLayout(this);
        bar.setBackgroundColor(0xFFF4F6FA);
        bar.setGravity(Gravity.CENTER);
        bar.setPadding(8, 16, 8, 24);
        // Each press moves zoom by 0.5; setZoom clamps, so a press past 1 or 3 does nothing.
        bar.addView(makeChip("\u2212", new View.OnClickListener() {
            public void onClick(View v) {
                setZoom(zoom - 0.5f);
            }
        }));
        bar.addView(makeChip("+", new View.OnClickListener() {
            public void onClick(View v) {
                setZoom(zoom + 0.5f);
            }
        }));
        // The page-jump chip exists only for PDFs, which keeps goTo from touching listView in
        // image mode.
        if (!img)
            bar.addView(makeChip("اذهب لصفحة", new View.OnClickListener() {
                public void onClick(View v) {
                    goTo();
                }
            }));
        bar.addView(makeChip("فتح بتطبيق تاني", new View.OnClickListener() {
            public void onClick(View v) {
                external();
            }
        }));
        if (img) {
            try {
                File f = new File(FileShare.dir(this), fileName);
                BitmapFactory.Options o = new BitmapFactory.Options();
                o.inJustDecodeBounds = true;
                // With inJustDecodeBounds only the image size is read into o, without allocating
                // pixels.
                BitmapFactory.decodeFile(f.getPath(), o);
                // halve the decode size until the width is at most three screens
                int s = 1;
                while (o.outWidth / s > screenWidth * 3) s *= 2;
                BitmapFactory.Options o2 = new BitmapFactory.Options();
                // For a 4000 px wide image on a 1080 px screen the limit is 3240, so s becomes 2
                // and the image decodes 2000 px wide.
                o2.inSampleSize = s;
                bitmap = BitmapFactory.decodeFile(f.getPath(), o2);
            } catch (Throwable t) {
                // Any failed decode, including running out of memory, leaves no bitmap; the view
                // is still built so the bar keeps working.
                bitmap = null;
            }
            imageView = new ImageView(this);
            imageView.setAdjustViewBounds(true);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            if (bitmap != null) imageView.setImageBitmap(bitmap);
            ScrollView sv = new ScrollView(this);
            // The image and its scroll container start at one screen width; setZoom later widens
            // the ImageView.
            sv.addView(imageView, new ViewGroup.LayoutParams(screenWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
            body.addView(sv, new ViewGroup.LayoutParams(screenWidth, ViewGroup.LayoutParams.MATCH_PARENT));
            pageLabel.setText("صورة");
            if (bitmap == null)
                Toast.makeText(this, "مش قادر أفتح الصورة هنا. جرّب «فتح بتطبيق تاني».", Toast.LENGTH_LONG).show();
            main.addView(body, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
            main.addView(bar);
            setContentView(main);
            // Image mode ends here, so nothing below runs for images.
            return;
        }
        listView = new ListView(this);
        listView.setDivider(null);
        listView.setBackgroundColor(0xFFDDE5F0);
        listView.setPadding(0, 12, 0, 12);
        listView.setClipToPadding(false);
        body.addView(listView, new ViewGroup.LayoutParams(screenWidth, ViewGroup.LayoutParams.MATCH_PARENT));
        main.addView(body, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        main.addView(bar);
        setContentView(main);
        try {
            File f = new File(FileShare.dir(this), fileName);
            fileDescriptor = ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
            pdfRenderer = new PdfRenderer(fileDescriptor);
            pageCount = pdfRenderer.getPageCount();
        } catch (Exception e) {
            Toast.makeText(this, "مش قادر أفتح الملف ده هنا. جرّب «فتح بتطبيق تاني».", Toast.LENGTH_LONG).show();
            // With zero pages the adapter reports no rows, so getView never reaches the null
            // renderer and the label stays empty.
            pageCount = 0;
        }
        adapter = new BaseAdapter() {
            @Override public int getCount() { return pageCount; }
            @Override public Object getItem(int position) { return null; }
            @Override public long getItemId(int position) { return position; }
            // Renders the page at position into a new bitmap sized by the current zoom each time a
            // row is shown; no bitmap is cached.
            @Override public View getView(int position, View convertView, ViewGroup parent) {
                ImageView pageView;
                // Reuses a recycled row when the list offers one.
                if (convertView instanceof ImageView) pageView = (ImageView) convertView;
                else pageView = new ImageView(ReaderActivity.this);
                pageView.setBackgroundColor(Color.WHITE);
                pageView.setAdjustViewBounds(true);
                pageView.setScaleType(ImageView.ScaleType.FIT_XY);
                try {
                    synchronized (lock) {
                        PdfRenderer.Page page = pdfRenderer.openPage(position);
                        // The page is closed even when rendering fails, so later pages can open.
                        try {
                            int width = (int) (screenWidth * zoom);
                            // Height keeps the page's aspect ratio: at zoom 1.5 on a 1080 px
                            // screen the width is 1620, and a 612 by 792 page gives 1620 * 792 /
                            // 612 = 2096.
                            int height = (int) ((float) width * page.getHeight() / page.getWidth());
                            Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                            // Fills the bitmap with white first, so areas the page does not paint
                            // are white rather than transparent.
                            bmp.eraseColor(Color.WHITE);
                            page.render(bmp, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                            pageView.setImageBitmap(bmp);
                        } finally {
                            page.close();
                        }
                    }
                } catch (Throwable t) {
                    // Any failure, such as running out of memory at high zoom, leaves a blank row
                    // and clears whatever image a recycled view held.
                    pageView.setImageDrawable(null);
                }
                // The row width matches the rendered bitmap width, so the list widens together
                // with the zoom.
                pageView.setLayoutParams(new AbsListView.LayoutParams((int) (screenWidth * zoom), AbsListView.LayoutParams.WRAP_CONTENT));
                return pageView;
            }
        };
        listView.setAdapter(adapter);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView v, int s) {
            }

            public void onScroll(AbsListView v, int first, int visible, int total) {
                // The first visible row, turned 1-based, is reported as the current page.
                updatePageLabel(first + 1);
            }
        });
        updatePageLabel(1);
    }

    void updatePageLabel(int page) {
        // Left empty when no PDF pages are available.
        pageLabel.setText(pageCount == 0 ? "" : "الصفحة " + page + " / " + pageCount + " \u2022 PDF");
    }

    void setZoom(float z) {
        // Clamped to 1..3; for example 3 + 0.5 becomes 3, equal to zoom, so the method returns
        // without any re-layout.
        z = Math.max(1f, Math.min(3f, z));
        if (z == zoom) return;
        zoom = z;
        if (img) {
            ViewGroup.LayoutParams p = imageView.getLayoutParams();
            p.width = (int) (screenWidth * zoom);
            imageView.setLayoutParams(p);
        } else {
            ViewGroup.LayoutParams p = listView.getLayoutParams();
            p.width = (int) (screenWidth * zoom);
            listView.setLayoutParams(p);
            // The first visible position is saved before the adapter is set again, then restored
            // so the reader stays on the same page.
            int f = listView.getFirstVisiblePosition();
            // Setting the same adapter again drops recycled rows, so every visible page re-renders
            // at the new width.
            listView.setAdapter(adapter);
            listView.setSelection(f);
        }
    }

    void goTo() {
        final EditText in = new EditText(this);
        in.setInputType(InputType.TYPE_CLASS_NUMBER);
        in.setHint("رقم الصفحة (1 إلى " + pageCount + ")");
        new AlertDialog.Builder(this)
                .setTitle("اذهب لصفحة")
                .setView(in)
                .setPositiveButton("اذهب", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) {
                        try {
                            // The typed number is 1-based and maps to list position p - 1; empty
                            // or non-numeric text throws and the dialog just closes.
                            int p = Integer.parseInt(in.getText().toString().trim());
                            if (p >= 1 && p <= pageCount)
                                listView.setSelection(p - 1);
                            else
                                Toast.makeText(ReaderActivity.this, "رقم الصفحة غير موجود", Toast.LENGTH_SHORT).show();
                        } catch (Exception e) {
                        }
                    }
                })
                .setNegativeButton("إلغاء", null)
                .show();
    }

    void external() {
        try {
            // The read-permission flag lets the chosen app open the URI from FileShare.uri; the
            // MIME type follows img.
            startActivity(Intent.createChooser(
                    new Intent(Intent.ACTION_VIEW).setDataAndType(FileShare.uri(fileName), img ? "image/*" : "application/pdf")
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), "فتح بـ"));
        } catch (Exception e) {
            // Shown when starting the chooser throws.
            Toast.makeText(this, "مفيش تطبيق يفتح الملف ده", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // The renderer is closed before the descriptor it reads from; either may be null in
            // image mode or when opening failed.
            if (pdfRenderer != null) pdfRenderer.close();
            if (fileDescriptor != null) fileDescriptor.close();
        } catch (Exception e) {
        }
    }
}
