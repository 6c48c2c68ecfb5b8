package welvabex.kitchen.table.sets;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Gallery117714 extends AndromoActivity {

    // Navigation helper instance
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

    /*
     * Request code passed along when the storage permission is requested
     * from the rationale dialog
     */
    int pendingRequestCode;

    /**
     * Perform a first level export of the specified image
     * to public storage area
     *
     * @param position    the index of the photo to export
     * @param isWallpaper whether the export is used to set a wallpaper
     * @return the planned file URI, even if the copy failed, or null if no export path could be built
     */
    private Uri exportImageUri(int position, boolean isWallpaper) {
        File file = null;
        String asset = getAssetPath(position);
        if (asset != "") {
            Uri uri = Uri.parse(asset);
            if (uri != null) {
                String filename = uri.getLastPathSegment();
                // The extension keeps its leading dot. For example, "photo.png" gives ".png".
                String extension = filename.substring(filename.lastIndexOf("."));
                if (isWallpaper) {
                    if ((filename != null) && !"".equals(filename)) {
                        extension = filename.substring(filename.lastIndexOf("."));
                        // Wallpaper exports keep the asset's extension but always use the base
                        // name "wallpaper". Repeated exports therefore become wallpaper1,
                        // wallpaper2 and so on through uniqueFileUri.
                        filename = "wallpaper";
                    } else {
                        filename = "wallpaper";
                        extension = ".jpg";
                    }
                } else {
                    if ((filename == null) || "".equals(filename)) {
                        filename = "image";
                        extension = ".jpg";
                    }
                }
                File sdPicturesDir = null;
                // Both branches resolve to the same folder under the public Pictures directory.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO) {
                    sdPicturesDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Kitchen Table Sets");
                } else {
                    sdPicturesDir = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Kitchen Table Sets");
                }
                if (!sdPicturesDir.exists()) {
                    sdPicturesDir.mkdirs();
                }
                String absoluteDir = sdPicturesDir.getAbsolutePath();
                String exportUri = null;
                if (absoluteDir != null) {
                    exportUri = uniqueFileUri(absoluteDir, filename, extension);
                }

                Uri newUri = null;
                if (exportUri != null) {
                    newUri = Uri.parse(exportUri);
                    if (newUri != null) {
                        file = new File(newUri.getPath());
                    }
                }
                if (file != null) {
                    AssetFileDescriptor descriptor = null;
                    try {
                        // openFd throws an IOException for assets stored compressed in the
                        // package. That exception, like a failed copy, deletes the partial file and
                        // shows the failure toast. The returned URI does not by itself confirm that
                        // the file was written.
                        descriptor = getResources().getAssets().openFd(asset);
                        copyAssetToFile(descriptor, file);
                        // Ask the media scanner to scan the new file to make it appear in the gallery
                        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, newUri);
                        sendBroadcast(intent);
                    } catch (IOException e) {
                        e.printStackTrace();
                        file.delete();
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
                return newUri;
            }
        }
        return null;
    }

    private String getAssetPath(int position) {
        String[] photoFiles =
                getResources().getStringArray(R.array.Gallery117714_photo_files);
        // An empty array entry yields "", which every caller treats as having no asset. A position
        // outside the array throws ArrayIndexOutOfBoundsException.
        return !photoFiles[position].isEmpty() ?
                ("Gallery117714/gallery_407292_374273_117714/" + photoFiles[position])
                : "";
    }

    /**
     * Provide a unique file name given the desired path
     *
     * @param absoluteDir the desired absolute path
     * @return a full URI that is guaranteed not to collide with existing files
     */
    private static String uniqueFileUri(String absoluteDir, String filename, String extension) {
        String newName = filename + extension;
        File file = new File(absoluteDir, newName);
        // The suffix counts up from 1 until a free name is found. For example, if "image.jpg" and
        // "image1.jpg" exist, the result ends in "image2.jpg".
        int i = 0;
        while (file.exists()) {
            i += 1;
            newName = filename + i + extension;
            file = new File(absoluteDir, newName);
        }
        return "file://" + absoluteDir + File.separator + newName;
    }

    /**
     * Perform the actual byte-level copy of a specified asset into the specified file
     *
     * @param asset the asset to be copied
     * @param file  the file to hold the copied contents
     * @throws IOException if reading the asset, writing the file or closing either fails
     */
    private static void copyAssetToFile(AssetFileDescriptor asset, File file) throws IOException {
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            // The copy buffer is 8 KiB.
            byte[] buffer = new byte[8 * 1024];
            inputStream = new BufferedInputStream(asset.createInputStream());
            outputStream = new BufferedOutputStream(new FileOutputStream(file));
            int size;
            // read returns -1 only at end of stream. Only `size` bytes are written, because the
            // last read usually fills just part of the buffer.
            while ((size = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, size);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            // The exception is rethrown after logging so the caller's catch still runs.
            throw ex;
        } finally {
            try {
                if (inputStream != null) inputStream.close();
                if (outputStream != null) outputStream.close();
            } catch (IOException ex) {
                ex.printStackTrace();
                throw ex;
            }
        }
    }

    /**
     * Set the indicated image as the device's wallpaper.
     *
     * @param position the current photo to be set as wallpaper
     */
    private void setImageAsWallpaper(int position) {

        if (canSetWallpaper) {

            // On API 9 and up, or when the helper forces it, the image is offered through an
            // ACTION_ATTACH_DATA chooser. Older devices write the asset straight to
            // WallpaperManager.
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) || WallpaperHelper.prefersChooser()) {
                // Use approved Android 2.3 and up methodology
                if (canSetWallpaper) {
                    String asset = getAssetPath(position);
                    if (asset != "") {
                        Uri uri = null;
                        // canSetWallpaper is always true inside this branch, so the export is
                        // named "wallpaper".
                        Uri exportedUri = exportImageUri(position, canSetWallpaper);
                        File file = new File(exportedUri.getPath());
                        String path = file.getAbsolutePath();
                        String[] projection = {MediaStore.Images.Media._ID};
                        // The exported file is looked up in MediaStore by its absolute path, so a
                        // row that already exists is reused instead of being duplicated.
                        Cursor cursor = getContentResolver().query(
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                projection,
                                MediaStore.Images.Media.DATA + "=? ",
                                new String[]{path}, null);
                        // If found, the file's full path should be a unique identifier
                        if (cursor != null && cursor.moveToFirst()) {
                            int imageId = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
                            uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(imageId));
                        } else if (file.exists()) {
                            // If we have no content for this image, add it
                            ContentValues cv = new ContentValues();
                            // The scan broadcast sent during export is asynchronous and may not
                            // have indexed the file yet. In that case a row holding only the path
                            // is inserted so the chooser gets a content URI.
                            cv.put(MediaStore.MediaColumns.DATA, path);
                            uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
                        }
                        if (cursor != null) {
                            cursor.close();
                        }
                        if (uri != null) {
                            Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                            intent.setDataAndType(uri, "image/*");
                            intent.putExtra("mimeType", "image/*");
                            Intent chooser = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
                            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            try {
                                startActivity(chooser);
                            } catch (ActivityNotFoundException e) {
                                // Fall back to the system wallpaper picker or to the WallpaperManager API
                                if (WallpaperHelper.hasFallback()) {
                                    WallpaperHelper.showFallback(this);
                                } else {
                                    try {
                                        try {
                                            if (asset != "") {
                                                // The flag is raised before setStream so that the
                                                // ACTION_WALLPAPER_CHANGED broadcast this call
                                                // causes finds it set and shows the success toast.
                                                // It is cleared again when opening the asset fails.
                                                wallpaperChangePending = true;
                                                InputStream inputStream = getResources().getAssets().open(asset);
                                                WallpaperManager.getInstance(this).setStream(inputStream);
                                                inputStream.close();
                                            }
                                        } catch (IOException exc) {
                                            wallpaperChangePending = false;
                                            Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                        }
                                    } catch (NullPointerException npe) {
                                        // Ignored
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                // Go the deprecated Android 1.5/1.6 and up methodology
                String asset = getAssetPath(position);
                try {
                    if (asset != "") {
                        wallpaperChangePending = true;
                        InputStream inputStream = getResources().getAssets().open(asset);
                        WallpaperManager.getInstance(this).setStream(inputStream);
                        inputStream.close();
                    }
                } catch (IOException e) {
                    wallpaperChangePending = false;
                    Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    // Context menu groups
    private final static int GROUP_WALLPAPER = 0x01;
    /**
     * These group ids must match those checked in onContextItemSelected. Group 2 is not added by
     * this menu.
     */
    private final static int GROUP_SHARE = 0x03;
    int themeResId = -1;
    /**
     * A field that keeps track of an item selected from the context menu
     * prior to permission being granted to perform the desired action.
     * Needed so that the original item id is acted on rather than the id that
     * is currently in focus after the permission dialog is dismissed
     */
    private int pendingItemId;
    ThumbnailAdapter adapter;
    private int lastPosition = -1;
    protected RecyclerView recyclerView;
    /**
     * This value is computed once when the activity object is created. A later change in wallpaper
     * support is not seen by this instance.
     */
    private boolean canSetWallpaper = !WallpaperSupport.isSetWallpaperDisabled();
    /**
     * Tag indicating that share is available for use
     */
    private boolean canShare = true;
    protected RecyclerView.LayoutManager layoutManager;
    /**
     * State variable that determines if wallpaper set operations should be tracked
     * for the purpose of announcing the wallpaper change happened
     */
    private boolean wallpaperChangePending = false;
    /**
     * Receiver used in conjunction with wallpaper change callbacks
     */
    private final BroadcastReceiver wallpaperReceiver = new WallpaperChangeReceiver();
    private int thumbnailSize = 0;
    private int columnCount = 0;
    /**
     * Layout type indicator
     */
    private int layoutType = 1;

    /**
     * Analytics implementation
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery117714_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo Index";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = true;
        /**
         * The positional value of the list item that was originally selected
         */
        int gridItemPosition = item.getItemId();
        // Both AdapterView.INVALID_POSITION and RecyclerView.NO_POSITION are -1, so a menu built
        // while the holder had no position falls through to the superclass.
        if (gridItemPosition != AdapterView.INVALID_POSITION) {
            switch (item.getGroupId()) {
                case GROUP_WALLPAPER:
                    if (canSetWallpaper) {
                        // The request code 2 must match case 2 in onRequestPermissionsResult. The
                        // position is kept so that the permission callback acts on this photo
                        // rather than whatever has focus after the dialog closes.
                        pendingRequestCode = 2;
                        pendingItemId = gridItemPosition;
                        // Verify that we have permission to write to disk
                        int permissionResult = android.support.v4.content.ContextCompat.checkSelfPermission(this,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        if (permissionResult != PackageManager.PERMISSION_GRANTED) {
                            // Check if we should explain why the permission is requested
                            if (ActivityCompat.shouldShowRequestPermissionRationale(
                                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                String message = getString(R.string.file_save_permission_request);
                                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        switch (which) {
                                            case DialogInterface.BUTTON_POSITIVE:
                                                // pendingRequestCode is read when the button is
                                                // clicked, not when the dialog is built.
                                                ActivityCompat.requestPermissions(Gallery117714.this,
                                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                        pendingRequestCode);
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                };
                                new android.support.v7.app.AlertDialog.Builder(this)
                                        .setMessage(message)
                                        .setPositiveButton(android.R.string.ok, listener)
                                        .setNegativeButton(android.R.string.cancel, listener)
                                        .create().show();
                                // Display the rationale first. Permission is requested only if OK is pressed
                            } else {
                                // No explanation needed, request the permission right away
                                ActivityCompat.requestPermissions(this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        2);
                            }
                        } else {
                            // Permission is granted, do what needs to be done
                            setImageAsWallpaper(pendingItemId);
                        }
                    }
                    break;
                case 2:
                    // No action for this group
                    break;
                case GROUP_SHARE:
                    if (canShare) {
                        Intent shareIntent = null;
                        if (canShare) {
                            Intent intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("image/jpeg");
                            String asset = getAssetPath(gridItemPosition);
                            if (asset != "") {
                                // Sharing passes a content URI built on the asset path instead of
                                // exporting a file. For that reason this branch neither copies the
                                // file nor checks storage permission.
                                intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://welvabex.kitchen.table.sets.provider.FileAssetProvider/" + asset));
                                shareIntent = Intent.createChooser(intent, getString(R.string.share_using));
                            }
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                default:
                    result = super.onContextItemSelected(item);
                    break;
            }
        } else {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Register wallpaper change intent
        IntentFilter wallpaperFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // The receiver is registered in onCreate and unregistered in onDestroy. Both calls must
        // stay paired with these lifecycle methods.
        registerReceiver(wallpaperReceiver, wallpaperFilter);
        if (themeResId == -1) {
            // -1 means the theme resource id has not been resolved yet, so it is read from ThemeHelper once.
            themeResId = ThemeHelper.resolveThemeResId(this);
        }
        setToolbarTitle(R.string.Gallery117714_activity_title);
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		if (recyclerView != null) {
            Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            // Thumbnails aim for a third of the shorter screen side, and the column count is then
            // rounded up so the cells fill the width exactly. On a 1920x1080 landscape screen the
            // first size is min(640, 360) = 360, giving 1920 / 360 = 5 columns with 1920 / 360.0 =
            // 5.33 left over, so 6 columns and a final size of 1920 / 6 = 320. On a 1080x1920
            // portrait screen the result stays at 3 columns of 360.
            thumbnailSize = Math.min(display.getWidth() / 3, display.getHeight() / 3);
            columnCount = display.getWidth() / thumbnailSize;
            double columnTest = (double)display.getWidth() / thumbnailSize;
            if (columnCount < columnTest) columnCount++;
            thumbnailSize = display.getWidth() / columnCount;
            recyclerView.setHasFixedSize(true);
            //Specify layout manager and configuration depending on layout type
            switch(layoutType) {
                // Any unknown layoutType falls through to the linear layout. Only the value 1
                // gives a grid.
                default:
                case 0: {
                    layoutManager = new LinearLayoutManager(this);
                } break;
                case 1: {
                    layoutManager = new GridLayoutManager(this, columnCount);
                } break;
            }
			recyclerView.setLayoutManager(layoutManager);
            adapter = new ThumbnailAdapter(this);
            // The spacing decoration applies only to the grid layout.
            if (layoutType == 1) {
                recyclerView.addItemDecoration(new GridSpacingDecoration(this));
            }
            recyclerView.setAdapter(adapter);
		}
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(wallpaperReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Storage permission requested for setting a wallpaper
            case 2: {
                // grantResults is empty when the request was cancelled, so length is checked
                // before indexing.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted
                    setImageAsWallpaper(pendingItemId);
                }
            } break;
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.photo_index_main);
    }

    /**
     * Receiver responsible for user notification on completion of setting wallpaper
     */
    private final class WallpaperChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // This receiver hears every wallpaper change, including those made by other apps. The
            // flag limits the toast to changes started here. Resetting it means one request
            // produces at most one toast.
            if (wallpaperChangePending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperChangePending = false;
            }
        }
    }

    public final class ThumbnailAdapter extends RecyclerView.Adapter {
        private Context context;
        // Cache used to load the thumbnails
        private ImageCache loader = null;
        private final LayoutInflater inflater;
        int photoArrayId = R.array.Gallery117714_photo_index_files;
        Resources resources = getResources();
        /**
         * Positions in this list are also passed to getAssetPath, which indexes
         * R.array.Gallery117714_photo_files. Both arrays must keep the same order and length.
         */
        String[] photoFiles = resources.getStringArray(photoArrayId);

        public ThumbnailAdapter(Context context) {
            this.context = context;
            this.inflater = LayoutInflater.from(context);
            this.loader = ImageCache.getInstance(context);
        }

        public final  class ThumbnailViewHolder extends RecyclerView.ViewHolder
                implements View.OnClickListener, View.OnCreateContextMenuListener {
            ImageView thumbnail = null;

            public ThumbnailViewHolder(View view) {
                super(view);
                view.setOnClickListener(this);
                // The long-press menu is attached only when it would offer at least one entry.
                if (canSetWallpaper ||
                        canShare) {
                    view.setOnCreateContextMenuListener(this);
                }
                thumbnail = (ImageView) view.findViewById(R.id.thumbnail);
                if (thumbnail != null) {
                    thumbnail.setLayoutParams(
                            new LinearLayout.LayoutParams(
                                    thumbnailSize,
                                    thumbnailSize));
                }
            }

            /**
             * Transition to the desired page following a photo click
             *
             * @param v the view clicked
             */
            @Override
            public final void onClick(View v) {
                int pos = getAdapterPosition();
                try {
                    // If this class cannot be found, the click does nothing.
                    Class<?> cls = Class.forName("welvabex.kitchen.table.sets.Gallery117714_Content");
                    Intent intent = new Intent(Gallery117714.this, cls);
                    // CLEAR_TOP returns to an existing instance of the content screen instead of
                    // stacking another one.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("index_position", pos);
                    ActivityLauncher.launch(Gallery117714.this, intent);
                } catch (ClassNotFoundException e) {
                }
            }

            /**
             * Construct a context menu for the image
             * Offer selections for:
             * Set Image as Wallpaper
             * Share Image
             *
             * @param menu     the context menu being constructed
             * @param view     the image view the context menu is for
             * @param menuInfo auxiliary information required for building the context menu
             */
            @Override
            public final void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
                // Identify the current thumbnail
                int pos = getAdapterPosition();
                menu.setHeaderTitle(R.string.photo_context_menu_title);
                // Set as wallpaper
                if (canSetWallpaper) {
                    // The adapter position goes in as the item id so that onContextItemSelected
                    // can recover which photo was chosen.
                    menu.add(GROUP_WALLPAPER, pos, Menu.NONE, R.string.photo_context_menu_wallpaper);
                }
                if (canShare) {
                    menu.add(GROUP_SHARE, pos, Menu.NONE, R.string.photo_context_menu_share);
                }
            }
        }

        @Override
        public final int getItemCount() {
            return photoFiles.length;
        }

        @Override
        public final void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
            ThumbnailViewHolder thumbHolder = (ThumbnailViewHolder) holder;
            if ((thumbHolder != null) &&
                    (thumbHolder.thumbnail != null)) {
                String imageFile = "Gallery117714/gallery_407292_374273_117714/" + photoFiles[position];
                ImageLoadTask loadTask = new ImageLoadTask(thumbHolder.thumbnail, imageFile);
                // The tag marks the image still awaited for this recycled view. It is cleared when
                // the cache returns the drawable at once.
                thumbHolder.thumbnail.setTag(imageFile);
                BitmapDrawable drawable = loader.getDrawable(imageFile, loadTask);
                if (drawable != null) {
                    thumbHolder.thumbnail.setImageDrawable(drawable);
                    thumbHolder.thumbnail.setTag(null);
                }
            }
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
            View itemView = LayoutInflater.
                    from(parent.getContext()).
                    inflate(R.layout.index_grid_entry, parent, false);
            return new ThumbnailViewHolder(itemView);
        }
    }
}
