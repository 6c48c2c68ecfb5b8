/*
 * Serves files from the app's asset folder to other apps through a content provider, mapping each
 * URI's path, minus its leading slash, to an asset name. onCreate caches the AssetManager that
 * openAssetFile, openTypedAssetFile and query read, so those calls depend on it having run.
 * Insert, update and delete change nothing, and every asset is reported as JPEG. query opens the
 * asset only to measure its length.
 */
package welvabex.kitchen.table.sets;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import java.io.FileNotFoundException;
import java.io.IOException;

public class FileAssetProvider extends ContentProvider {
    private AssetManager assets;

    /**
     * Formats the unable_to_open_file string resource with the URI and is used for every
     * FileNotFoundException thrown here.
     */
    private static String buildNotFoundMessage(Uri uri) {
        return AndromoApplication.getInstance().getString(R.string.unable_to_open_file,uri);
    }

    @Override
    public int delete(Uri uri, String selection,
                      String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        // Reports JPEG for any URI, whatever its extension.
        return "image/jpeg";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public boolean onCreate() {
        assets = getContext().getAssets();
        return true;
    }

    @Override
    public AssetFileDescriptor openAssetFile(Uri uri,
                                             String mode)
            throws FileNotFoundException {

        // substring(1) drops the leading slash, so "/photos/a.jpg" becomes the asset name
        // "photos/a.jpg".
        String assetPath = uri.getPath().substring(1);
        if (assetPath == null)
            throw new FileNotFoundException(buildNotFoundMessage(uri));

        try {
            // Any IOException from openFd, such as a missing asset, is rethrown as
            // FileNotFoundException, the only checked exception this method declares.
            return (assets.openFd(assetPath));
        } catch (IOException e) {
            throw new FileNotFoundException(buildNotFoundMessage(uri));
        }

    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) {
        return (null);
    }

    @Override
    public AssetFileDescriptor openTypedAssetFile(Uri uri,String mimeTypeFilter, Bundle opts) throws FileNotFoundException{
        // Same lookup as openAssetFile; mimeTypeFilter and opts are ignored.
        String assetPath = uri.getPath().substring(1);
        if (assetPath == null)
            throw new FileNotFoundException(buildNotFoundMessage(uri));

        try {
            return (assets.openFd(assetPath));
        } catch (IOException e) {
            throw new FileNotFoundException(buildNotFoundMessage(uri));
        }
    }
    @Override
    public Cursor query(Uri uri, String[] projection,
                        String selection, String[] selectionArgs, String sortOrder) {
        String assetPath = uri.getPath().substring(1);
        // len stays 0 when the asset cannot be opened, so a failed open and an empty asset produce
        // the same row.
        long len = 0;
        if (assetPath != null) {
            try {
                AssetFileDescriptor afd = assets.openFd(assetPath);
                if (afd != null) {
                    len = afd.getLength();
                    // The descriptor is needed only for its length, so it is closed right away.
                    afd.close();
                }
            } catch (IOException e) {
            }
        }
        // The size column is only reported when the asset length is known
        String[] cols;
        if (len == 0) {
            cols = new String[] { "_display_name", "mime_type", "_data" };

        } else {
            cols = new String[] { "_display_name", "_size", "mime_type", "_data" };

        }
        MatrixCursor cursor = new MatrixCursor(cols);
        if (len == 0) {
            // _data holds only the last path segment, e.g. "a.jpg" for "/photos/a.jpg", not a
            // filesystem path.
            cursor.addRow(new Object[] { uri.getLastPathSegment(), "image/jpeg", uri.getLastPathSegment() });

        } else {
            cursor.addRow(new Object[] { uri.getLastPathSegment(), len, "image/jpeg", uri.getLastPathSegment()});
        }
        return cursor;
    }

    @Override
    public int update(Uri uri,
                      ContentValues values, String selection,
                      String[] selectionArgs) {
        return (0);
    }

}
