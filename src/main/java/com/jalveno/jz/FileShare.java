/*
 * Read-only content provider over the files in the app's files/contents folder. uri builds a link
 * from a file name, and openFile and query resolve that link back to a File through fileFor.
 * insert, delete and update change nothing.
 */
package com.jalveno.jz;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * مزوّد محتوى يقدّم ملفات "content://com.jalveno.jahez.files/<name>" من مجلد files/contents للقراءة فقط.
 */
public class FileShare extends ContentProvider {
    static final String AUTH = "com.jalveno.jahez.files";

    static File dir(Context c) {
        File d = new File(c.getFilesDir(), "contents");
        // The folder is created on every call, so callers don't need to create it first.
        d.mkdirs();
        return d;
    }

    /** رابط read-only لملف في مجلد المزوّد. */
    static Uri uri(String name) { return Uri.parse("content://" + AUTH + "/" + Uri.encode(name)); }

    File fileFor(Uri u) {
        String n = u.getLastPathSegment();
        // getLastPathSegment returns the decoded name, so a "/" that uri encoded is seen here and
        // yields null.
        if (n == null || n.contains("/") || n.contains("..")) return null;   // منع اجتياز المسارات
        return new File(dir(getContext()), n);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri u, String mode) throws FileNotFoundException {
        File f = fileFor(u);
        if (f == null || !f.exists()) throw new FileNotFoundException();
        // The requested mode is ignored, and the file is always opened read-only.
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri u, String[] proj, String sel, String[] sa, String sort) {
        File f = fileFor(u);
        MatrixCursor c = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
        if (f != null && f.exists()) {
            String n = f.getName();
            int i = n.indexOf('_');                 // الاسم المعروض هو ما بعد أول "_"
            // A stored name like "17_report.pdf" is shown as "report.pdf". A missing file gives an
            // empty cursor.
            c.addRow(new Object[]{i >= 0 ? n.substring(i + 1) : n, f.length()});
        }
        return c;
    }

    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri u) { return null; }
    @Override public Uri insert(Uri u, ContentValues v) { return null; }
    @Override public int delete(Uri u, String s, String[] sa) { return 0; }
    @Override public int update(Uri u, ContentValues v, String s, String[] sa) { return 0; }
}
