package com.quavatra.mkarmageddon;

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
 * Entrega o APK baixado para o instalador.
 */
public class UpdateProvider extends ContentProvider {

    static Uri uriFor(Context context, String name) {
        return Uri.parse("content://" + context.getPackageName() + ".updates/" + name);
    }

    /**
     * The path is fixed and never built from the URI. Any other last segment, such as "other.apk",
     * is rejected.
     */
    private File fileFor(Uri uri) throws FileNotFoundException {
        var name = uri.getLastPathSegment();
        if (!UpdateChecker.APK_NAME.equals(name)) {
            throw new FileNotFoundException(uri.toString());
        }
        var file = new File(new File(getContext().getExternalFilesDir(null), "updates"),
                UpdateChecker.APK_NAME);
        if (!file.isFile()) {
            throw new FileNotFoundException(uri.toString());
        }
        return file;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Opened read-only whatever mode the caller asks for.
        return ParcelFileDescriptor.open(fileFor(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        // Nome e tamanho do APK.
        var cursor = new MatrixCursor(new String[] {
                OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE });
        // A missing file gives an empty cursor instead of an exception.
        try {
            var file = fileFor(uri);
            cursor.addRow(new Object[] { file.getName(), file.length() });
        } catch (FileNotFoundException ignored) {
            // fica vazio: não existe
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // Returns the APK type for every URI, even ones fileFor would reject.
        return "application/vnd.android.package-archive";
    }

    @Override
    public boolean onCreate() {
        // No setup is needed. The context is read lazily in fileFor.
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
