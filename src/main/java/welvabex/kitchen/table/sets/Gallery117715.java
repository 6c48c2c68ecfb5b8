/*
 * Shows the gallery's bundled photos as a scrolling grid of square thumbnails and lets the user
 * open a photo's detail screen, share it, or set it as wallpaper. Thumbnail names come from one
 * string array and action targets from another, both indexed by the same adapter position, which
 * is also carried as the context menu item id. The wallpaper action first checks storage
 * permission, parking the position in pendingItemId until a grant arrives. It then copies the
 * asset into public Pictures storage, indexes it in MediaStore and offers an attach chooser, or
 * streams the asset straight to WallpaperManager. The wallpaperPending flag links that direct
 * write to the broadcast receiver registered in onCreate and unregistered in onDestroy.
 */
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
import java.io.OutputStream;

public class Gallery117715 extends AndromoActivity

{
    /**
     * Static, so one instance is shared by every instance of this activity; only isParentReachable
     * uses it.
     */
    private static AndromoActivity.NavigationHelper helper = new AndromoActivity.NavigationHelper();
    PhotoAdapter adapter;
    /**
     * -1 means the theme has not been resolved yet, so onCreate looks it up only on the first
     * pass.
     */
    int themeResId = -1;
    /**
     * Set to 2 before a wallpaper permission request; the rationale dialog's listener reads it
     * later, and onRequestPermissionsResult matches the same value.
     */
    int permissionRequestCode;
    protected RecyclerView recyclerView;
    protected RecyclerView.LayoutManager layoutManager;

    /**
     * Adapter position of the photo whose wallpaper command is waiting for the storage permission
     * result.
     */
    private int pendingItemId;
    private int selectedPosition = -1;

    /**
     * Fixed when the activity is constructed; it gates the wallpaper menu entry and both checks in
     * setAsWallpaper, and it is passed on as the export's forWallpaper flag.
     */
    private boolean canSetWallpaper = !WallpaperSupport.isSetWallpaperDisabled();
    private boolean canShare = true;
    /**
     * True only between a direct WallpaperManager write and the next wallpaper-changed broadcast,
     * or until that write fails.
     */
    private boolean wallpaperPending = false;

    private final BroadcastReceiver wallpaperReceiver = new WallpaperChangeReceiver();
    /**
     * Both stay 0 until onCreate measures the display; view holders read thumbnailSize when they
     * are built.
     */
    private int thumbnailSize = 0;
    private int columnCount = 0;
    /**
     * 1 selects a grid with spacing decoration, 0 a plain list; any other value also falls back to
     * a list.
     */
    private int layoutType = 1;
    /**
     * Copies a photo asset into the public Pictures folder under a name no existing file uses,
     * asks the media scanner to index it, and returns its file Uri. It returns null when the photo
     * has no asset path. When the copy fails, the partly written file is deleted and a toast is
     * shown, but the Uri is still returned.
     */
    private Uri exportPhotoToStorage(int item, boolean forWallpaper)
    {
        File file;
        Uri fileUri = null;
        String basePath = "";
        String assetPath = getPhotoAssetPath(item);

        if (assetPath != "")
        {
            basePath = "Kitchen Table Sets";

            Uri assetUri = Uri.parse(assetPath);
            if (assetUri != null)
            {
                String lastSegment = assetUri.getLastPathSegment();
                String displayNamePrefix = lastSegment;
                // Keeps everything from the last dot onward, so "beach.jpg" gives ".jpg".
                String fileExt = lastSegment.substring(lastSegment.lastIndexOf("."));

                // A wallpaper export always uses the name "wallpaper" with the asset's own
                // extension, so repeated exports become wallpaper.jpg, wallpaper1.jpg and so on.
                if (forWallpaper)
                {
                    displayNamePrefix = "wallpaper";
                    if (lastSegment != null && !"".equals(lastSegment))
                    {
                        fileExt = lastSegment.substring(lastSegment.lastIndexOf("."));
                    }
                    else
                    {
                        fileExt = ".jpg";
                    }
                }
                else if (lastSegment == null || "".equals(lastSegment))
                {
                    displayNamePrefix = "image";
                    fileExt = ".jpg";
                }

                String extPublicDir;
                // The public pictures directory call exists from API 8; older builds join the
                // storage root and the pictures folder name by hand.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
                {
                    extPublicDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) +
                                        File.separator + basePath;

                }
                else
                {
                    // Older devices: build the pictures path by hand
                    extPublicDir = Environment.getExternalStorageDirectory() +
                                    File.separator + Environment.DIRECTORY_PICTURES +
                                    File.separator + basePath;
                }

                file = new File(extPublicDir);
                if (file != null)
                {
                    // The result of mkdirs is ignored; if the folder cannot be made, opening the
                    // output stream fails and the IOException branch below handles it.
                    if (!file.exists())
                    {
                        // Create the directory
                        file.mkdirs();
                    }

                    // Save the file under a unique name in the pictures directory
                    if (file != null)
                    {
                        String targetUri = file.getAbsolutePath();
                        if (targetUri != null)
                        {
                            targetUri = buildUniqueFileUri(targetUri, displayNamePrefix, fileExt);
                        }

                        if (targetUri != null)
                        {
                            fileUri = Uri.parse(targetUri);
                            if (fileUri != null)
                            {
                                file = new File(fileUri.getPath());
                            }
                        }

                        if (file != null)
                        {
                            try
                            {
                                // openFd only works on assets stored uncompressed; a compressed
                                // asset throws here and ends in the catch block.
                                AssetFileDescriptor fd = getResources().getAssets().openFd(assetPath);
                                copyStream(fd, file);

                                // Notify the media scanner
                                Intent mediaUpdateIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, fileUri);
                                // Scanning runs in the background, so the file may not be indexed
                                // yet when setAsWallpaper queries MediaStore right after this
                                // returns.
                                sendBroadcast(mediaUpdateIntent);
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                                // Removing the partial copy keeps a truncated image out of the
                                // pictures folder and makes the caller's exists check fail.
                                file.delete();
                                Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
            }
        }

        return fileUri;
    }

    /**
     * Maps an adapter position to a path inside the app's assets, using the full-size photo array.
     * An empty entry gives "", which every caller treats as "no photo". A position outside the
     * array throws ArrayIndexOutOfBoundsException.
     */
    private String getPhotoAssetPath(int position)
    {
        String assetPath = "";

        String[] photoNames = getResources().getStringArray(R.array.Gallery117715_photo_files);
        if (!photoNames[position].isEmpty())
        {
            // Return the path to the file in the assets folder
            assetPath = "Gallery117715" + "/gallery_407292_374273_117715/" + photoNames[position];
        }

        return assetPath;
    }

    // Appends a counter to the name until no file with that name exists
    private static String buildUniqueFileUri(String parent, String nameNoExt, String ext)
    {
        String name = nameNoExt + ext;
        File file = new File(parent, name);
        for (int n = 1; file.exists(); n++)
        {
            name = nameNoExt + n + ext;
            file = new File(parent, name);
        }

        return "file://" + parent + File.separator + name;
    }

    /**
     * Copies the whole asset in 8 KB chunks until read returns -1. Any IOException is logged and
     * rethrown so that exportPhotoToStorage can delete the target.
     */
    private static void copyStream(AssetFileDescriptor fd, File targetFile) throws IOException
    {
        InputStream inputStream = null;
        OutputStream outputStream = null;

        try
        {
            byte[] buffer = new byte[8192];

            // Open the input and output streams
            inputStream = new BufferedInputStream(fd.createInputStream());
            outputStream = new BufferedOutputStream(new FileOutputStream(targetFile));

            // Read the input stream data and write it to the local file.
            for (int len = inputStream.read(buffer); len != -1; len = inputStream.read(buffer))
            {
                outputStream.write(buffer, 0, len);
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
            throw e;
        }
        finally
        {
            try
            {
                if (inputStream != null) inputStream.close();
                // Closing the buffered output stream writes out its last partial buffer, so an
                // error at this point still means an incomplete file and is rethrown.
                if (outputStream != null) outputStream.close();

            }
            catch (IOException e)
            {
                e.printStackTrace();
                throw e;
            }
        }
    }

    /**
     * Applies a photo as wallpaper by one of two routes. From API 9, or when the chooser is
     * preferred, it exports the photo, finds or creates its MediaStore row and offers an "attach
     * data" chooser; if nothing can handle that, it shows a fallback or writes the wallpaper
     * directly. On older builds it writes the asset straight to WallpaperManager. Nothing happens
     * when wallpaper setting is disabled or the photo has no asset path.
     */
    private void setAsWallpaper(int position)
    {
        if (canSetWallpaper)
        {
            // Decide whether or not to use the WallpaperManager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD || WallpaperHelper.prefersChooser())
            {
                if (canSetWallpaper)
                {
                    String assetPath = getPhotoAssetPath(position);
                    if (assetPath != "")
                    {
                        Uri fileUri = exportPhotoToStorage(position, canSetWallpaper);
                        // If the copy failed, the file was deleted, so the exists check below
                        // stops a MediaStore row from being added for it.
                        File file = new File(fileUri.getPath());

                        // Check if the file exists in the MediaStore before inserting it
                        Uri mediaUri = null;
                        String filePath = file.getAbsolutePath();
                        // Looks up the image row by its absolute path in the DATA column, so a
                        // photo exported earlier reuses its existing row instead of getting a
                        // duplicate.
                        Cursor c = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                                                new String[]{MediaStore.Images.ImageColumns._ID},
                                                                MediaStore.Images.ImageColumns.DATA + "=? ",
                                                                new String[]{filePath},
                                                                null);
                        if (c != null && c.moveToFirst())
                        {
                            // The file is already there
                            int idx = c.getColumnIndex(MediaStore.Images.ImageColumns._ID);
                            int id = c.getInt(idx);
                            // Builds the row's content Uri as the external images Uri followed by
                            // the _ID, for example ".../images/media/42".
                            mediaUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
                        }
                        else if (file.exists())
                        {
                            // Add the file to the media index
                            ContentValues values = new ContentValues();
                            values.put(MediaStore.Images.ImageColumns.DATA, filePath);
                            // Registers the file with only its path; if the insert returns null,
                            // no chooser is started.
                            mediaUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                        }
                        if (c != null)
                        {
                            c.close();
                        }

                        if (mediaUri != null)
                        {
                            // Let the user choose an app to use the image with
                            Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);

                            // Uri: The data uri of the item.
                            // MIME Type: The MIME type of the item.
                            intent.setDataAndType(mediaUri, "image/*");
                            intent.putExtra("mimeType", "image/*");

                            // Create the chooser for the intent
                            intent = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                            try
                            {
                                startActivity(intent);
                            }
                            catch (ActivityNotFoundException e)
                            {
                                // Reached when no activity can handle the chooser intent.
                                if (WallpaperHelper.hasFallback())
                                {
                                    WallpaperHelper.showFallback(this);
                                }
                                else
                                {
                                    try
                                    {
                                        // Fall back to setting the wallpaper
                                        if (assetPath != "")
                                        {
                                            try
                                            {
                                                // Set the flag to indicate that one was set and display a message.
                                                wallpaperPending = true;

                                                // Open the asset as a stream
                                                InputStream wallpaperStream = getResources().getAssets().open(assetPath);
                                                WallpaperManager.getInstance(this).setStream(wallpaperStream);
                                                // The stream is closed only when setStream succeeds.
                                                wallpaperStream.close();
                                            }
                                            catch (IOException ex)
                                            {
                                                // Clear the flag
                                                wallpaperPending = false;

                                                // Handle the exception
                                                Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                            }
                                        }

                                    }
                                    catch (NullPointerException e2)
                                    {
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else
            {
                // Older route without the chooser: nothing is copied to storage, and the asset is
                // streamed directly into the wallpaper.
                String assetPath = getPhotoAssetPath(position);
                if (assetPath != "")
                {
                    try
                    {
                        wallpaperPending = true;

                        // Open the asset as a stream
                        InputStream wallpaperStream = getResources().getAssets().open(assetPath);
                        WallpaperManager.getInstance(this).setStream(wallpaperStream);
                        wallpaperStream.close();

                    }
                    catch (IOException e)
                    {
                        // Clear the flag
                        wallpaperPending = false;

                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        // Supplies the title string that the base activity reports for analytics.
        return getString(R.string.Gallery117715_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        // Fixed label identifying this screen type for analytics.
        return "Photo Index";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Names of the parent activities come from a resource array, not from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared helper with the "material" style key.
        return helper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }


    @Override
    public void onBackPressed()
    {
        super.onBackPressed();

    }

    /**
     * The group id picks the action (1 wallpaper, 2 ignored, 3 share), and the item id is the
     * adapter position that onCreateContextMenu stored. An item id of -1 or any other group goes
     * to the base class. It returns true for the three handled groups whether or not an action
     * ran.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean result = true;

        int groupId = item.getGroupId();
        int itemId = item.getItemId();

        if (itemId != -1)
        {
            switch (groupId)
            {
                case 1:
                    // Set as wallpaper
                    if (canSetWallpaper)
                    {
                        // Save the item id associated with the command
                        pendingItemId = itemId;

                        // Check current permission
                        permissionRequestCode = 2;
                        // The storage permission is needed because the wallpaper route writes a
                        // copy into the public Pictures folder.
                        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                        if (permissionCheck == PackageManager.PERMISSION_GRANTED)
                        {
                            setAsWallpaper(pendingItemId);
                        }
                        else
                        {
                            // When a rationale is due, a dialog is shown first; only OK sends the
                            // request, so Cancel drops the pending wallpaper command.
                            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
                            {
                                // Show an explanation to the user and request the permission once they accept it.
                                String permissionRequestMessage = getString(R.string.file_save_permission_request);
                                DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        switch (which)
                                        {
                                            case DialogInterface.BUTTON_POSITIVE:
                                                // Uses the field value (2) so the result is routed
                                                // back to case 2 of onRequestPermissionsResult.
                                                ActivityCompat.requestPermissions(Gallery117715.this,
                                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                        permissionRequestCode);
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                };

                                new android.support.v7.app.AlertDialog.Builder(this).setMessage(permissionRequestMessage)
                                        .setPositiveButton(android.R.string.ok, onClick)
                                        .setNegativeButton(android.R.string.cancel, onClick)
                                        .create()
                                        .show();
                            }
                            else
                            {
                                // No explanation is needed, we can request the permission.
                                ActivityCompat.requestPermissions(this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        2);
                            }
                        }
                    }
                    break;

                case 2: // Open in external application is not offered
                    break;

                case 3: // Share
                    if (canShare)
                    {
                        Intent resultIntent = null;

                        if (canShare)
                        {
                            // The MIME type is always image/jpeg, whatever the photo's extension.
                            Intent shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("image/jpeg");

                            String assetPath = getPhotoAssetPath(itemId);
                            if (assetPath != "")
                            {
                                String providerUriPrefix = "content://welvabex.kitchen.table.sets.provider.FileAssetProvider";
                                // The stream Uri is the app's content provider authority followed
                                // by the asset path, so sharing reads from the assets without
                                // copying to storage and without a permission check.
                                shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(providerUriPrefix + "/" + assetPath));


                                // Create the chooser for the intent
                                resultIntent = Intent.createChooser(shareIntent, getString(R.string.share_using));
                            }
                        }

                        // Start the requested activity
                        if (resultIntent != null)
                        {
                            startActivity(resultIntent);
                        }
                    }

                    break;

                default:
                    // Any group other than 1, 2 and 3 falls through to the base class's handling.
                    result = super.onContextItemSelected(item);

                    break;
            }
        }
        else
        {
            result = super.onContextItemSelected(item);
        }

        return result;
    }

    /**
     * Registers the wallpaper receiver, measures the display to size square thumbnails and pick a
     * column count, then wires the recycler's layout manager, decoration and adapter, and loads an
     * ad. The receiver registration is paired with the unregister call in onDestroy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Register the wallpaper receiver
        IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        registerReceiver(wallpaperReceiver, filter);

        // Look up the screen's theme resource id
        if (themeResId == -1)
        {
            themeResId = ThemeHelper.resolveThemeResId(this);
        }

        // Set the toolbar title
        setToolbarTitle(R.string.Gallery117715_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        if (recyclerView != null)
        {
            Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

            // Take the smaller of a third of the width and a third of the height
            thumbnailSize = Math.min(display.getWidth() / 3, display.getHeight() / 3);
            
            // Calculate the number of columns
            columnCount = display.getWidth() / thumbnailSize;
            // Continuing the example: 1000 / 333 = 3, but 3 < 3.003, so the count is rounded up to
            // 4, and the resize below then sets thumbnails to 1000 / 4 = 250 pixels. On a 1080 px
            // wide display the size is 360, the division is exact and the count stays at 3.
            if (columnCount < ((double) display.getWidth() / thumbnailSize))
            {
                columnCount++;
            }
            
            // Adjust the column size to eliminate leftover padding to the right of the grid
            thumbnailSize = display.getWidth() / columnCount;

            // Set to fixed size
            recyclerView.setHasFixedSize(true);

            // Create the layout manager
            switch (layoutType)
            {
                case 0:
                    // Create a linear layout manager
                    layoutManager = new LinearLayoutManager(this);
                    break;
                case 1:
                    // Create a grid layout manager
                    layoutManager = new GridLayoutManager(this, columnCount);
                    break;
                default:
                    // Use linear layout for safety
                    layoutManager = new LinearLayoutManager(this);
                    break;
            }
            recyclerView.setLayoutManager(layoutManager);

            adapter = new PhotoAdapter(this);

            // Add a decoration for the recycler
            if (layoutType == 1)
            {
                // Spacing decoration is added only for the grid layout.
                recyclerView.addItemDecoration(new GridSpacingDecoration(this));
            }
            // Set the adapter
            recyclerView.setAdapter(adapter);
        }

        // Display an ad in the content ad layout
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The ad goes into the contentAdLayout view from the photo index layout.
        AdLoader.loadAd(this, contentAdLayout);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Matches the registration in onCreate, so the receiver is released when the activity is
        // destroyed.
        unregisterReceiver(wallpaperReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    /**
     * Code 2 resumes the wallpaper command for pendingItemId once the grant arrives; an empty
     * result array, as from an interrupted request, counts as denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsWallpaper(pendingItemId);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    @Override
    protected void setContentView()
    {
        // Provides the photo index layout whose recycler and contentAdLayout views onCreate looks
        // up.
        setContentView(R.layout.photo_index_main);
    }

    /**
     * Binds one thumbnail per entry of the index-files array. Click and context menu actions use
     * the same position against the full-size array, so both arrays must list the photos in the
     * same order.
     */
    public final class PhotoAdapter extends RecyclerView.Adapter
    {
        private Context context;
        private ImageCache imageLoader = null;
        private final LayoutInflater inflater;

        int photoArrayId = R.array.Gallery117715_photo_index_files;
        /**
         * These initializers call the activity's getResources, so the adapter can be built only
         * once the activity has resources, as it is in onCreate.
         */
        Resources resources = getResources();
        String[] photoNames = resources.getStringArray(photoArrayId);

        public PhotoAdapter(Context ctx)
        {
            context = ctx;
            inflater = LayoutInflater.from(context);

            imageLoader = ImageCache.getInstance(context);
        }

        @Override
        public final int getItemCount()
        {
            return photoNames.length;
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position)
        {
            // The thumbnail path is stored as the view's tag before the cache lookup. When a
            // drawable comes back at once it is shown and the tag is cleared; otherwise the tag
            // and the load task are left in place for that path.
            PhotoViewHolder holder = (PhotoViewHolder) viewHolder;
            if (holder != null)
            {
                if (holder.thumbnail != null)
                {
                    String photoPath = "Gallery117715" + "/gallery_407292_374273_117715/" + photoNames[position];
                    ImageLoadTask task = new ImageLoadTask(holder.thumbnail, photoPath);

                    holder.thumbnail.setTag(photoPath);
                    BitmapDrawable img = imageLoader.getDrawable(photoPath, task);
                    if (img != null)
                    {
                        holder.thumbnail.setImageDrawable(img);

                        // Clear the image view's tag
                        holder.thumbnail.setTag(null);
                    }
                }
            }
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            // Inflated without attaching to the parent, because RecyclerView attaches item views
            // itself.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.index_grid_entry, parent, false);
            return new PhotoViewHolder(view);
        }



        public final class PhotoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener
        {

            ImageView thumbnail = null;

            /**
             * Every item is clickable. A context menu listener is added only when at least one
             * menu action is enabled. The thumbnail is forced to a square of the size computed in
             * onCreate.
             */
            public PhotoViewHolder(View itemView)
            {
                super(itemView);

                itemView.setOnClickListener(this);

                if (canSetWallpaper || canShare)
                {
                    itemView.setOnCreateContextMenuListener(this);
                }

                thumbnail = (ImageView) itemView.findViewById(R.id.thumbnail);
                if (thumbnail != null)
                {
                    thumbnail.setLayoutParams(new LinearLayout.LayoutParams(thumbnailSize, thumbnailSize));
                }
            }

            /**
             * Opens the detail activity, found by its class name at run time, with the clicked
             * position in the "index_position" extra and CLEAR_TOP set. The click is ignored if
             * that class does not exist.
             */
            @Override
            public final void onClick(View view)
            {
                // Make a note of the selected index
                int selectedIndex = getAdapterPosition();

                try
                {
                    Class detailsClass = Class.forName("welvabex.kitchen.table.sets." + "Gallery117715" + "_Content");
                    Intent detailsIntent = new Intent(Gallery117715.this, detailsClass);
                    detailsIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    detailsIntent.putExtra("index_position", selectedIndex);

                    ActivityLauncher.launch(Gallery117715.this, detailsIntent);
                }
                catch (ClassNotFoundException e)
                {
                    // The details activity is not available
                }
            }

            /**
             * Builds the long-press menu. Group ids 1 and 3 are the ones onContextItemSelected
             * switches on, and the item id carries the adapter position. A position of -1 makes
             * that handler pass the item to the base class.
             */
            @Override
            public final void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
            {
                // Make a note of the adapter position
                int adapterIdx = getAdapterPosition();

                menu.setHeaderTitle(R.string.photo_context_menu_title);

                // Set as wallpaper
                if (canSetWallpaper)
                {
                    menu.add(1, adapterIdx, Menu.NONE, R.string.photo_context_menu_wallpaper);
                }

                // Share
                if (canShare)
                {
                    menu.add(3, adapterIdx, Menu.NONE, R.string.photo_context_menu_share);
                }
            }
        }
    }

    /**
     * Handles wallpaper-changed broadcasts, which can come from any wallpaper change. It shows the
     * success toast only when wallpaperPending is set, which happens only on the direct
     * WallpaperManager routes.
     */
    private final class WallpaperChangeReceiver extends BroadcastReceiver
    {
        private WallpaperChangeReceiver()
        {
        }

        @Override
        public final void onReceive(Context context, Intent intent)
        {
            // Check the flag
            if (wallpaperPending)
            {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();

                // Clear the flag
                wallpaperPending = false;
            }
        }
    }
}
