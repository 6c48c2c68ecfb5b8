/*
 * Shows a grid of photo thumbnails read from app assets, opens a detail screen when one is tapped,
 * and offers a long-press menu to share a photo or set it as wallpaper. onCreate sizes the
 * thumbnails from the display and attaches PhotoAdapter to the RecyclerView. Each view holder adds
 * menu items whose item id is the adapter position and whose group id picks the action;
 * onContextItemSelected routes them. For wallpaper it stores selectedIndex, requests storage write
 * permission if needed, and then calls setAsWallpaper either directly or from
 * onRequestPermissionsResult. wallpaperPending links the direct-set paths to the receiver
 * registered in onCreate and unregistered in onDestroy.
 */
package welvabex.kitchen.table.sets;

import android.app.Dialog;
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
import android.support.v4.content.ContextCompat;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Gallery117709 extends AndromoActivity {

    /**
     * Holds -1 until onCreate resolves a theme through ThemeHelper; any other value set beforehand
     * is kept.
     */
    int themeResId;

    // Permissions
    int permissionRequestCode;

    /**
     * Position picked from the wallpaper menu item, kept here so it survives the asynchronous
     * permission request and onRequestPermissionsResult can use it.
     */
    private int selectedIndex;
    private int lastIndex;

    /**
     * Fixed in the constructor; it decides both whether the wallpaper item is added to the menu
     * and whether selecting it does anything.
     */
    private boolean canSetWallpaper;
    private boolean canShare;
    /**
     * True from the moment a direct WallpaperManager set starts until the wallpaper-changed
     * broadcast arrives or reading the asset fails.
     */
    private boolean wallpaperPending;

    // Receivers
    private final BroadcastReceiver wallpaperReceiver = new WallpaperChangeReceiver();

    PhotoAdapter adapter;
    /**
     * Side length in pixels of every square thumbnail; onCreate computes it before creating the
     * adapter, because view holders read it when they are built.
     */
    private int thumbnailSize;
    /**
     * Number of grid columns, derived together with thumbnailSize in onCreate so the columns span
     * the full display width.
     */
    private int spanCount;
    protected RecyclerView recyclerView;
    protected RecyclerView.LayoutManager layoutManager;
    /**
     * 1 selects a grid and any other value a vertical list; the grid mode also adds the spacing
     * decoration.
     */
    private int layoutMode;

    /**
     * Binds each file name from the index array to a thumbnail, showing a cached drawable at once
     * when the image cache returns one, otherwise leaving the load task to fill the view.
     */
    public final class PhotoAdapter extends RecyclerView.Adapter {

        private final LayoutInflater inflater;
        private ImageCache imageLoader = null;
        int photoFilesArrayId = R.array.Gallery117709_photo_index_files;
        Resources resources = getResources();
        /**
         * Item positions index this array, while export and share look up the same position in the
         * separate photo_files array, so both arrays must list the photos in the same order.
         */
        String[] photoFiles = resources.getStringArray(photoFilesArrayId);
        private Context context;

        public PhotoAdapter (Context context) {
            this.context = context;
            this.inflater = LayoutInflater.from(context);

            this.imageLoader = ImageCache.getInstance(context);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The cast holds because onCreateViewHolder only ever creates PhotoViewHolder
            // instances.
            final PhotoViewHolder photoHolder = (PhotoViewHolder)holder;

            if (photoHolder != null && photoHolder.thumbnail != null) {
                final String assetPath = "Gallery117709/gallery_407292_374273_117709/" + photoFiles[position];

                final ImageLoadTask loadImageTask = new ImageLoadTask(photoHolder.thumbnail, assetPath);
                // The tag is set to the awaited path before the cache lookup and cleared when a
                // drawable is already there, so a non-null tag marks a view still waiting for its
                // image.
                photoHolder.thumbnail.setTag(assetPath);
                final BitmapDrawable cachedBitmap = imageLoader.getDrawable(assetPath, loadImageTask);
                if (cachedBitmap != null) {
                    // Drawable available right away, show it directly
                    photoHolder.thumbnail.setImageDrawable(cachedBitmap);
                    photoHolder.thumbnail.setTag(null);
                }

            }

        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // attachToRoot is false because the RecyclerView attaches the item view itself.
            View layoutView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.index_grid_entry, parent, false);

            return new PhotoViewHolder(layoutView);
        }

        public final class PhotoViewHolder extends RecyclerView.ViewHolder
                implements View.OnClickListener, View.OnCreateContextMenuListener {

            ImageView thumbnail = null;

            public PhotoViewHolder(View layoutView) {
                super(layoutView);

                layoutView.setOnClickListener(this);
                // The context menu listener is attached only when at least one action is enabled,
                // so a long press never opens a menu with nothing but its title.
                if (canSetWallpaper || canShare) {
                    layoutView.setOnCreateContextMenuListener(this);
                }
                thumbnail = (ImageView) layoutView.findViewById(R.id.thumbnail);
                if (thumbnail != null) {
                    // Forces each thumbnail into a thumbnailSize square so the columns exactly
                    // fill the display width.
                    thumbnail.setLayoutParams(new LinearLayout.LayoutParams(thumbnailSize, thumbnailSize));
                }
            }

            @Override
            public void onClick(View view) {
                // getAdapterPosition returns RecyclerView.NO_POSITION (-1) if the item is no
                // longer bound; the value is passed on unchecked as the detail index.
                int position = getAdapterPosition();

                final Class<?> targetActivity;
                try {
                    // The detail activity is resolved by name at run time; if the class cannot be
                    // loaded the tap silently does nothing.
                    targetActivity = Class.forName("welvabex.kitchen.table.sets.Gallery117709_Content");
                    final Intent intent = new Intent(Gallery117709.this, targetActivity);
                    // CLEAR_TOP reuses an existing detail activity in the back stack instead of
                    // stacking another copy.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("index_position", position);
                    ActivityLauncher.launch(Gallery117709.this, intent);
                } catch (ClassNotFoundException e) {
                    // NOP
                }
            }

            @Override
            public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
                int position = getAdapterPosition();
                // Group 1 means wallpaper and group 3 means share; the item id carries the
                // position, and onContextItemSelected reads both back.
                menu.setHeaderTitle(R.string.photo_context_menu_title);
                if (canSetWallpaper) {
                    menu.add(1, position, Menu.NONE, R.string.photo_context_menu_wallpaper);
                }

                if (canShare) {
                    menu.add(3, position, Menu.NONE, R.string.photo_context_menu_share);
                }
            }
        }

        @Override
        public int getItemCount() {
            return photoFiles.length;
        }
    }


    /**
     * Sets defaults before onCreate runs: no theme yet, grid layout, and sizes of zero until the
     * display is measured.
     */
    public Gallery117709() {

        themeResId = -1;
        lastIndex = -1;

        canSetWallpaper = !WallpaperSupport.isSetWallpaperDisabled();
        canShare = true;
        wallpaperPending = false;

        thumbnailSize = 0;
        spanCount = 0;
        layoutMode = 1;
    }

    /**
     * One static helper shared by all instances, used only to decide whether the parent screen can
     * be reached.
     */
    private static AndromoActivity.NavigationHelper activityHelper = new AndromoActivity.NavigationHelper();

    /**
     * Copies the photo asset into the public Pictures folder under a name no existing file uses,
     * then asks the media scanner to index it. Returns null only when the asset path is empty.
     * After a failed copy it deletes the partial file and still returns the planned file URI.
     */
    private Uri exportPhotoToPictures(int position, boolean asWallpaper) {
        // An empty string here means the photo_files entry for this position is empty, and the
        // method then returns null.
        String assetPath = getPhotoAssetPath(position);
        // Copy the file
        if (assetPath != "") {

            Uri internalUri = Uri.parse(assetPath);

            if (internalUri != null) {
                String fileName = internalUri.getLastPathSegment();
                // The extension keeps its dot: for "chair.jpg" this yields ".jpg".
                String fileExtension = fileName.substring(fileName.lastIndexOf("."));
                // As wallpaper the base name is replaced but the extension kept, so "chair.png" is
                // saved as "wallpaper.png", then "wallpaper1.png" on the next export.
                if (asWallpaper) {
                    if (fileName == null || "".equals(fileName)) {
                        fileName = "wallpaper";
                        fileExtension = ".jpg";
                    } else {
                        fileExtension =  fileName.substring(fileName.lastIndexOf("."));
                        fileName = "wallpaper";
                    }
                } else {
                    if (fileName == null || "".equals(fileName)) {
                        fileName = "image";
                        fileExtension = ".jpg";
                    }
                }

                File pictureDir;
                // From API 8 the public Pictures directory comes from the platform; before that it
                // is built by hand under the external storage root.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    pictureDir = new File(Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_PICTURES),
                            File.separator + "Kitchen Table Sets");
                } else {
                    pictureDir = new File(Environment.getExternalStorageDirectory() + File.separator +
                            "Pictures" + File.separator + "Kitchen Table Sets");
                }

                // The mkdirs result is ignored; if the folder cannot be created, opening the
                // output file throws an IOException that the catch below handles.
                if (! pictureDir.exists()) {
                    //noinspection ResultOfMethodCallIgnored
                    pictureDir.mkdirs();
                }

                String pictureUri = pictureDir.getAbsolutePath();
                if (pictureUri != null) {
                    pictureUri = findUniqueFileUri(pictureUri, fileName, fileExtension);
                }

                Uri fileUri = null;
                File saveFile = null;
                if (pictureUri != null) {
                    fileUri = Uri.parse(pictureUri);
                    if (fileUri != null) {
                        // getPath on the file URI gives back the absolute path that the asset is
                        // copied to.
                        saveFile = new File(fileUri.getPath());
                    }
                }

                if (saveFile != null) {
                    try {
                        // openFd throws an IOException for an asset it cannot open as a file
                        // descriptor; that case lands in the catch, which removes the partial
                        // file.
                        AssetFileDescriptor afd = getResources().getAssets().openFd(assetPath);
                        copyAssetToFile(afd, saveFile);
                        // The scan broadcast lets the media store index the new file, which the
                        // MediaStore lookup in setAsWallpaper relies on.
                        Intent rescanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, fileUri);
                        sendBroadcast(rescanIntent);
                        return fileUri;
                    } catch (IOException e) {
                        e.printStackTrace();
                        saveFile.delete();
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
                return fileUri;
            }
        }

        return null;
    }

    private String getPhotoAssetPath(int position) {
        // Reads photo_files, not the index array the adapter uses; an empty entry yields "" so
        // callers can skip that photo.
        String[] mPhotoFileList = getResources().getStringArray(R.array.Gallery117709_photo_files);

        if (!mPhotoFileList[position].isEmpty()) {
            return "Gallery117709" + "/" +
                    "gallery_407292_374273_117709" + "/" +
                    mPhotoFileList[position];
        }
        return "";
    }

    /**
     * Probes names in order, e.g. for "wallpaper" and ".jpg": wallpaper.jpg, then wallpaper1.jpg,
     * wallpaper2.jpg, stopping at the first that does not exist.
     */
    private static String findUniqueFileUri(String path, String fileName, String fileExtension) {
        String candidateName = fileName + fileExtension;
        File probe = new File(path, candidateName);
        int counter = 0;

        while (probe.exists()) {
            ++counter;
            candidateName = fileName + counter + fileExtension;
            probe = new File(path, candidateName);
        }

        return "file://" + path + File.separator + candidateName;
    }

    /**
     * Streams the asset into the file through an 8 KB buffer and rethrows any IOException so the
     * caller can delete the partial file.
     */
    private static void copyAssetToFile(AssetFileDescriptor from, File to) throws IOException {
        InputStream inputStream = null;
        BufferedOutputStream out = null;

        try {
            byte[] fillData = new byte[8192];
            int read;

            inputStream = new BufferedInputStream(from.createInputStream());
            out = new BufferedOutputStream(new FileOutputStream(to));

            // read returns -1 at end of stream; each chunk is written with its actual length, so a
            // short final read writes no stale bytes.
            while ((read = inputStream.read(fillData)) != -1) {
                out.write(fillData, 0, read);
            }

        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            // The buffered output is flushed only by close, so the copy is complete on disk only
            // once out.close() returns.
            try {
                if (inputStream != null) {
                    inputStream.close();
                }

                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }

        }
    }

    /**
     * These lifecycle and menu overrides only defer to the superclass and add no behaviour of
     * their own.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * On API 9 and later, or when WallpaperHelper prefers a chooser, the photo is exported and
     * offered to other apps through a chooser; otherwise the asset is written straight to
     * WallpaperManager.
     */
    private void setAsWallpaper(int position) {
        if (canSetWallpaper) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD ||
                    WallpaperHelper.prefersChooser()) {
                if (canSetWallpaper) {
                    String assetPath = getPhotoAssetPath(position);
                    if (assetPath != "") {
                        // canSetWallpaper is true on this path, so the export is always named
                        // "wallpaper" plus the original extension.
                        Uri exportedUri = exportPhotoToPictures(position, canSetWallpaper);
                        Uri wallpaperUri = null;
                        File jpgFile = new File(exportedUri.getPath());
                        String imageAbsolutePath = jpgFile.getAbsolutePath();

                        // Looks for an existing media store row whose file path equals the
                        // exported file, so its content URI can be reused.
                        Cursor imageCursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Images.Media._ID },
                                MediaStore.Images.Media.DATA + "=? ",
                                new String[] { imageAbsolutePath }, null);
                        if (imageCursor != null && imageCursor.moveToFirst()) {
                            int id = imageCursor.getInt(imageCursor.getColumnIndex(MediaStore.Images.Media._ID));
                            wallpaperUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
                        } else if (jpgFile.exists()) {
                            ContentValues values = new ContentValues();
                            values.put(MediaStore.Images.Media.DATA, imageAbsolutePath);
                            wallpaperUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                        }
                        if (imageCursor != null) {
                            imageCursor.close();
                        }

                        if (wallpaperUri != null) {
                            // ACTION_ATTACH_DATA with an image type lets the user pick any app
                            // that accepts an image, such as a wallpaper or contact-photo setter.
                            Intent wallpaperIntent = new Intent(Intent.ACTION_ATTACH_DATA);
                            wallpaperIntent.setDataAndType(wallpaperUri, "image/*");
                            wallpaperIntent.putExtra("mimeType", "image/*");

                            Intent chooserIntent = Intent.createChooser(wallpaperIntent, getString(R.string.set_as_chooser_title));
                            // NEW_TASK lets the chooser start as its own task.
                            chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                            try {
                                startActivity(chooserIntent);
                            } catch (ActivityNotFoundException e) {
                                // When no app accepts the chooser intent, WallpaperHelper's
                                // fallback is shown if there is one; otherwise the asset is set
                                // directly.
                                if (WallpaperHelper.hasFallback()) {
                                    WallpaperHelper.showFallback(this);
                                } else {
                                    try {
                                        if (assetPath != "") {
                                            try {
                                                InputStream inStream;

                                                // The flag is raised before setStream so the
                                                // wallpaper-changed broadcast caused by that call
                                                // produces the success toast.
                                                wallpaperPending = true;
                                                inStream = getResources().getAssets().open(assetPath);
                                                WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
                                                wallpaperManager.setStream(inStream);
                                                inStream.close();
                                            } catch (IOException e1) {
                                                wallpaperPending = false;
                                                Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    } catch (NullPointerException e1) {
                                    }
                                }
                            }
                        }

                    } // end assetPath valid
                }
            } else {
                // Direct path for older platforms that do not prefer a chooser; needs no export
                // and no media store entry.
                String assetPath = getPhotoAssetPath(position);
                if (assetPath != "") {
                    try {
                        InputStream inStream;
                        wallpaperPending = true;
                        inStream = getResources().getAssets().open(assetPath);
                        WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
                        wallpaperManager.setStream(inStream);
                        inStream.close();
                    } catch (IOException e) {
                        wallpaperPending = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
            }

        }
    }

    /**
     * The item id is the adapter position stored when the menu was built; -1 is not treated as a
     * position and goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        boolean handled;
        final int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                case 3: // share
                    handled = true;
                    if (canShare) {

                        Intent shareIntent = null;

                        if (canShare) {
                            // Share the photo as a jpg through the asset provider
                            Intent sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);

                            sendIntent.setType("image/jpeg");
                            String assetPath = getPhotoAssetPath(index);
                            if (assetPath != "") {
                                // The URI points at the asset through the app's FileAssetProvider
                                // authority, so sharing needs no copy on external storage and no
                                // write permission.
                                Uri fileUri = Uri.parse("content://welvabex.kitchen.table.sets.provider.FileAssetProvider/" + assetPath);
                                sendIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
                                shareIntent = Intent.createChooser(sendIntent, getString(R.string.share_using));
                            }
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }

                    }
                    break;
                case 1:
                    handled = true;
                    if (canSetWallpaper) {
                        // Code 2 is the case onRequestPermissionsResult handles, and selectedIndex
                        // must be stored before the request so the result can reach the right
                        // photo.
                        permissionRequestCode = 2;
                        selectedIndex = index;

                        if (ContextCompat.checkSelfPermission(this,
                                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            // When a rationale is due, a dialog explains it first; OK then
                            // requests the permission and Cancel drops the action.
                            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                final String message = getString(R.string.file_save_permission_request);

                                DialogInterface.OnClickListener confirmWriteFileListener = new DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialog, int which) {
                                        switch (which) {
                                            case Dialog.BUTTON_NEGATIVE:
                                                break;
                                            case Dialog.BUTTON_POSITIVE:
                                                ActivityCompat.requestPermissions(Gallery117709.this,
                                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                        permissionRequestCode);
                                                break;
                                        }
                                    }
                                };

                                new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, confirmWriteFileListener)
                                        .setNegativeButton(android.R.string.cancel, confirmWriteFileListener).create().show();
                            } else {
                                ActivityCompat.requestPermissions(this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                            }
                        } else {
                            // Permission available, set the wallpaper right away.
                            setAsWallpaper(selectedIndex);
                        }

                    }
                    break;
                // The view holder never adds group 2 items, so this case only consumes such an
                // item.
                case 2:
                    // No supported options in this case
                    handled = true;
                    break;
                default:
                    handled = super.onContextItemSelected(item);
                    break;
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Registered here and unregistered in onDestroy; the two calls must stay paired or the
        // receiver leaks or unregistering throws.
        IntentFilter wallpaperFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        registerReceiver(wallpaperReceiver, wallpaperFilter);

        if (this.themeResId == -1) {
            this.themeResId = ThemeHelper.resolveThemeResId(this);
        }

        setToolbarTitle(R.string.Gallery117709_activity_title);

        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);

        if (this.recyclerView != null) {

            Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                    .getDefaultDisplay();

            // For a 1000×1920 display: min(333, 640) = 333, 1000/333 = 3 columns, 3 < 3.003 so 4
            // columns, then thumbnailSize = 1000/4 = 250.
            this.thumbnailSize = Math.min(display.getWidth()/3, display.getHeight()/3);
            this.spanCount = display.getWidth()/thumbnailSize;
            // Rounding the column count up and then dividing the width by it keeps the thumbnails
            // at or below the first size while filling the width.
            if (spanCount < ((double)display.getWidth())/thumbnailSize) {
                ++spanCount;
            }

            this.thumbnailSize = display.getWidth()/spanCount;

            // Item size never depends on the adapter contents, so the RecyclerView may skip
            // re-measuring itself when they change.
            this.recyclerView.setHasFixedSize(true);
            switch(layoutMode) {
                case 1:
                    this.layoutManager = new GridLayoutManager(this, spanCount);
                    break;
                case 0:
                    this.layoutManager = new LinearLayoutManager(this);
                    break;
                default:
                    this.layoutManager = new LinearLayoutManager(this);
                    break;
            }
            this.recyclerView.setLayoutManager(layoutManager);

            this.adapter = new PhotoAdapter(this);
            // Spacing is added only for the grid layout.
            if (layoutMode == 1) {
                this.recyclerView.addItemDecoration(new GridSpacingDecoration(this));
            }
            this.recyclerView.setAdapter(adapter);
        }

        // Passes the ad container found in photo_index_main to AdLoader.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Matches the registration in onCreate.
        unregisterReceiver(wallpaperReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(
            final int requestCode,
            final String permissions[],
            final int[] grantResults) {
        switch (requestCode) {
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Uses the position saved before the request; a denial or cancelled request
                    // leaves the wallpaper unchanged.
                    setAsWallpaper(selectedIndex);
                }
                return;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        } // end switch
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
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery117709_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // Fixed type label reported to analytics for this screen.
        return "Photo Index";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared helper with the "material" style name.
        return activityHelper.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Names of activities treated as this screen's parents, read from resources.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()  {
        return false;
    }

    @Override
    protected void setContentView() {
        // photo_index_main must supply the recycler view onCreate looks up; without it the grid is
        // not set up.
        setContentView(R.layout.photo_index_main);
    }

    /**
     * ACTION_WALLPAPER_CHANGED fires for any wallpaper change; wallpaperPending limits the success
     * toast to changes this screen started directly.
     */
    private final class WallpaperChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully,
                        Toast.LENGTH_LONG).show();
                wallpaperPending = false;
            }
        }

    }


}
