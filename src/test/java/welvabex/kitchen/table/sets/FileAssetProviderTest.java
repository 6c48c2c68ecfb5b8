/*
 * Checks the app's file-asset provider from the outside, the way another app would reach it: a
 * ContentResolver call on TestSupport.PROVIDER with an asset path appended. The first test
 * compares the type, both ways of opening, and the query row against the raw asset bytes. The
 * second test checks that a missing asset fails both opens with the app's own formatted message. A
 * query for that missing asset still returns a row with its name.
 */
package welvabex.kitchen.table.sets;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static welvabex.kitchen.table.sets.TestSupport.assetBytes;
import static welvabex.kitchen.table.sets.TestSupport.assetPath;

import android.content.ContentResolver;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.InputStream;

/** The provider as other apps use it, through the authority the manifest declares. */
@RunWith(RobolectricTestRunner.class)
public class FileAssetProviderTest {

    /**
     * Calls go through the resolver rather than the provider object, so each call tests the
     * manifest's authority registration as well as the provider code.
     */
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    /**
     * Reads the whole stream so the bytes can be compared with assetBytes. Try-with-resources
     * closes the stream even when an assertion fails later.
     */
    private static byte[] read(AssetFileDescriptor descriptor) throws Exception {
        try (InputStream in = descriptor.createInputStream()) {
            return in.readAllBytes();
        }
    }

    @Test
    public void servesAnAssetsBytesTypeNameAndSize() throws Exception {
        // assetPath("117713", 2) gives "Gallery117713/gallery_407292_374273_117713/photo_2.jpg",
        // so the display name expected below is the last segment, photo_2.jpg.
        String path = assetPath("117713", 2);
        Uri uri = Uri.parse(TestSupport.PROVIDER + path);
        byte[] bytes = assetBytes(path);

        assertEquals("image/jpeg", resolver.getType(uri));
        assertArrayEquals(bytes, read(resolver.openAssetFileDescriptor(uri, "r")));
        assertArrayEquals(bytes, read(resolver.openTypedAssetFileDescriptor(uri, "image/*", null)));
        try (Cursor row = resolver.query(uri, null, null, null, null)) {
            row.moveToFirst();
            assertEquals("photo_2.jpg", row.getString(row.getColumnIndex("_display_name")));
            // _size must equal the asset length in bytes, as read independently through
            // AssetManager.
            assertEquals(bytes.length, row.getLong(row.getColumnIndex("_size")));
        }
    }

    @Test
    public void aMissingAssetIsNotFoundWithTheAppsMessage() {
        Uri uri = Uri.parse(TestSupport.PROVIDER + "Gallery117713/missing.jpg");
        // The expected text is the unable_to_open_file string formatted with the Uri itself, so
        // both the wording and the argument are checked.
        String message = RuntimeEnvironment.getApplication().getString(R.string.unable_to_open_file, uri);
        try {
            resolver.openAssetFileDescriptor(uri, "r");
            fail();
        } catch (FileNotFoundException e) {
            assertEquals(message, e.getMessage());
        }
        try {
            resolver.openTypedAssetFileDescriptor(uri, "image/*", null);
            fail();
        } catch (FileNotFoundException e) {
            assertEquals(message, e.getMessage());
        }
        // its row still names it, without a size
        try (Cursor row = resolver.query(uri, null, null, null, null)) {
            row.moveToFirst();
            assertEquals("missing.jpg", row.getString(row.getColumnIndex("_display_name")));
            // getColumnIndex returns -1 for an absent column, so this asserts that the row carries
            // no _size column at all rather than a zero size.
            assertFalse(row.getColumnIndex("_size") >= 0);
        }
    }
}
