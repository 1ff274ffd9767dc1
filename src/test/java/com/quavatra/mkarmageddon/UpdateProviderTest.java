/*
 * Reaches UpdateProvider through the app's ContentResolver, the way the installer does, with the
 * APK at the path the download writes to. One test writes that file, then reads its bytes, its
 * OpenableColumns row and its MIME type. The other checks that a missing file, or any other name,
 * gives FileNotFoundException and a cursor with no rows.
 */
package com.quavatra.mkarmageddon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** O provider como o instalador o alcança: pelo ContentResolver do app. */
@RunWith(RobolectricTestRunner.class)
public class UpdateProviderTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = context.getContentResolver();
    /**
     * Must match where the provider looks: external files dir, then updates/update.apk.
     */
    private final File apk = new File(new File(context.getExternalFilesDir(null), "updates"), "update.apk");

    @Test
    public void servesTheDownloadedApkWithNameSizeAndType() throws Exception {
        byte[] bytes = "apk de teste".getBytes();
        apk.getParentFile().mkdirs();
        Files.write(apk.toPath(), bytes);
        // APK_NAME gives the same "update.apk" name as the file written above.
        var uri = UpdateProvider.uriFor(context, UpdateChecker.APK_NAME);

        try (var in = resolver.openInputStream(uri)) {
            assertArrayEquals(bytes, in.readAllBytes());
        }
        try (var cursor = resolver.query(uri, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("update.apk", cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            // SIZE is the file's byte count, 12 for "apk de teste".
            assertEquals(bytes.length, cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
        }
        assertEquals("application/vnd.android.package-archive", resolver.getType(uri));
    }

    @Test
    public void anotherNameOrNoFileYetIsNotFound() throws Exception {
        // No file has been written yet in this test.
        var missing = UpdateProvider.uriFor(context, UpdateChecker.APK_NAME);
        assertThrows(FileNotFoundException.class, () -> resolver.openInputStream(missing));
        assertEmpty(missing);

        apk.getParentFile().mkdirs();
        Files.write(apk.toPath(), new byte[] {1});
        // The file now exists, yet a different name still finds nothing.
        var other = UpdateProvider.uriFor(context, "other.apk");
        assertThrows(FileNotFoundException.class, () -> resolver.openInputStream(other));
        assertEmpty(other);
    }

    private void assertEmpty(android.net.Uri uri) {
        try (var cursor = resolver.query(uri, null, null, null, null)) {
            // The query must return an empty cursor rather than null; a null cursor would fail
            // here with a NullPointerException.
            assertFalse(cursor.moveToFirst());
        }
    }
}
