/*
 * Shows a fixed set of bundled image assets as swipeable full-screen pages and lets the user share
 * the current image, set it as wallpaper, or toggle captions. The asset file names, titles and
 * captions come from three parallel string-array resources, and PhotoPagerAdapter turns each index
 * into a PhotoViewerFragment. Setting a wallpaper first passes through the write-storage
 * permission check. It then either exports the asset to public Pictures and hands a MediaStore URI
 * to an ACTION_ATTACH_DATA chooser, or streams the asset straight into WallpaperManager. The
 * captionsVisible flag is shared by the menu, the page-change callbacks and the adapter, and it
 * survives recreation under the "CaptionState" key.
 */
package welvabex.kitchen.table.sets;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * Listens to its own pager so that caption visibility on the pages entering view matches the
 * activity-wide flag.
 */
public class Gallery117714_Content extends AndromoActivity implements ViewPager.OnPageChangeListener {

    /**
     * Both the adapter and the pager are created in onCreate; every menu, permission and page
     * callback dereferences them and assumes onCreate has run.
     */
    PhotoPagerAdapter pagerAdapter;
    PhotoViewPager pager;

    int selectedIndex = -1;
    /**
     * When true, onCreate reads the "index_position" extra of the launching intent and opens the
     * pager on that page.
     */
    private boolean applyIntentIndex = true;
    /**
     * Evaluated once when the activity is constructed; it gates the wallpaper menu entries in both
     * menus and the whole body of setAsWallpaper.
     */
    private boolean wallpaperAllowed = !WallpaperSupport.isSetWallpaperDisabled();
    private boolean shareAllowed = true;
    private boolean captionsAllowed = true;

    /**
     * Registered in onCreate and unregistered in onDestroy; the two calls must stay paired, or
     * unregisterReceiver throws.
     */
    private final BroadcastReceiver wallpaperReceiver = new WallpaperChangeReceiver();

    /**
     * Raised only just before a direct WallpaperManager.setStream call and lowered on failure or
     * by WallpaperChangeReceiver, so the success toast appears only for a change this activity
     * started.
     */
    private boolean awaitingWallpaperResult = false;

    /**
     * Starting value only; onCreate replaces it from the saved state or from captionsAllowed
     * before the adapter builds any fragment.
     */
    private boolean captionsVisible = captionsAllowed;

    /**
     * Obtained in onCreate and passed to every PhotoViewerFragment that getItem creates.
     */
    private ImageCache imageCache = null;

    /**
     * Static, so one helper is shared by every instance of this activity; isParentReachable
     * queries it.
     */
    private static NavigationHelper parentChecker = new NavigationHelper();

    /**
     * Set to 2 before any request is made; the rationale dialog's OK button reuses it, and
     * onRequestPermissionsResult only acts on code 2.
     */
    private int permissionRequestCode;

    private Uri copyToPictures(int index, boolean isWallpaper) {
        String assetPath = getPhotoPath(index);
        File dstFile = null;
        Uri dstUri = null;
        boolean success = false;

        String fileName, extension, dirFragment, dirPath;

        if (assetPath != "") {
            Uri assetUri = Uri.parse(assetPath);
            if (assetUri != null) {
                // For an asset path like "Gallery117714/…/a.jpg", the last segment is "a.jpg".
                String fileNameWithExtension = assetUri.getLastPathSegment();

                // The extension keeps its dot, so "a.jpg" gives ".jpg".
                int dotIndex = fileNameWithExtension.lastIndexOf(".");
                extension = fileNameWithExtension.substring(dotIndex);

                // Wallpaper exports all share the base name "wallpaper" with the asset's
                // extension, and uniqueFileUri numbers them so that earlier exports are not
                // overwritten.
                if (isWallpaper) {
                    dirFragment = "Kitchen Table Sets";
                    if ((fileNameWithExtension == null) || ("".equals(fileNameWithExtension))) {
                        fileName = "wallpaper";
                        extension = ".jpg";
                    } else {
                        dotIndex = fileNameWithExtension.lastIndexOf(".");
                        extension = fileNameWithExtension.substring(dotIndex);
                        fileName = "wallpaper";
                    }
                } else {
                    dirFragment = "Kitchen Table Sets";
                    if ((fileNameWithExtension == null) || ("".equals(fileNameWithExtension))) {
                        fileName = "image";
                        extension = ".jpg";
                    } else {
                        fileName = fileNameWithExtension;
                    }
                }

                File picturesDir;
                // From Froyo on, the public Pictures directory API is used; older builds build the
                // same "Pictures/<folder>" path under the external storage root by hand.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    // A File built from a parent and a child string joins the two even when the
                    // child begins with a separator, so the result is a subfolder of Pictures.
                    File appsSubdirectories = new File(File.separator + dirFragment);
                    picturesDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), appsSubdirectories.toString());
                } else {
                    File appsSubdirectories = new File("Pictures" + File.separator + dirFragment);
                    picturesDir = new File(Environment.getExternalStorageDirectory() + File.separator + appsSubdirectories.toString());
                }
                // The result of mkdirs is not checked; if the folder cannot be made, the
                // FileOutputStream in copyAssetToFile throws, and that IOException is handled
                // below.
                if (!picturesDir.exists()) {
                    picturesDir.mkdirs();
                }
                dirPath = picturesDir.getAbsolutePath();

                if (dirPath != null) {
                    dirPath = uniqueFileUri(dirPath, fileName, extension);
                }

                if (dirPath != null) {
                    dstUri = Uri.parse(dirPath);
                    if (dstUri != null) {
                        dstFile = new File(dstUri.getPath());
                    }
                }

                if (dstFile != null) {
                    try {
                        // AssetFileDescriptor access through openFd needs an uncompressed asset; a
                        // compressed one raises an IOException and takes the failure branch.
                        copyAssetToFile(getResources().getAssets().openFd(assetPath), dstFile);
                        success = true;
                    } catch (IOException ioError) {
                        ioError.printStackTrace();
                        // The partly written file is removed so that no truncated image stays in
                        // Pictures.
                        dstFile.delete();
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                    if (success) {
                        // The scan broadcast lets MediaStore index the new file; setAsWallpaper
                        // then looks the file up there by its path.
                        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, dstUri);
                        sendBroadcast(mediaScanIntent);
                        return dstUri;
                    }
                }
            }
        }

        return dstUri;
    }

    private static String uniqueFileUri(String dirPath, String fileName, String extension) {
        String theFileName = fileName + extension;
        File fileTest = new File(dirPath, theFileName);
        int counter = 0;
        while (fileTest.exists()) {
            counter++;
            theFileName = fileName + counter + extension;
            fileTest = new File(dirPath, theFileName);
        }

        return "file://" + dirPath + File.separator + theFileName;
    }

    /**
     * Shared entry point for both wallpaper menu actions. If the permission is already granted, it
     * sets the current page as wallpaper at once. Otherwise it requests the permission, and the
     * grant arrives in onRequestPermissionsResult, which calls setAsWallpaper.
     */
    private void checkWritePermission() {
        permissionRequestCode = 2;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // If Android wants a rationale shown, a dialog explains it first. OK starts the
            // request; Cancel ends the flow with nothing done.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Gallery117714_Content.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode
                                );
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                break;
                        }
                    }
                };

                new android.support.v7.app.AlertDialog.Builder(Gallery117714_Content.this).setMessage(message).setPositiveButton(android.R.string.ok, dialogClickListener)
                        .setNegativeButton(android.R.string.cancel, dialogClickListener).create().show();
            } else {
                // The literal 2 must match permissionRequestCode and the case in
                // onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        2
                );
            }
        } else {
            setAsWallpaper(pager.getCurrentItem());
        }
    }

    /**
     * The range check is needed because onPageScrolled passes position + 1, which equals
     * getCount() on the last page. instantiateItem returns the existing fragment for that position
     * or creates one, and it records the weak reference.
     */
    private void setCaptionsState(int position, boolean visible, boolean animate) {
        if ((position >= 0) && (position < pagerAdapter.getCount())) {
            PhotoViewerFragment fragment = (PhotoViewerFragment) pagerAdapter.instantiateItem(pager, position);
            if (fragment != null) {
                fragment.setCaptionsVisible(visible, animate);
            }
        }
    }

    /**
     * Streams the asset into destFile through an 8 KB buffer. Errors are logged and rethrown so
     * that copyToPictures can delete the file and report the failure.
     */
    private static void copyAssetToFile(AssetFileDescriptor assetFd, File destFile) throws IOException {
        InputStream is = null;
        OutputStream os = null;

        try {
            byte[] buffer = new byte[8192];
            is = new BufferedInputStream(assetFd.createInputStream());
            os = new BufferedOutputStream(new FileOutputStream(destFile));
            int read;
            while ((read = is.read(buffer)) != -1) {
                os.write(buffer, 0, read);
            }
        } catch (IOException ioError) {
            ioError.printStackTrace();
            throw ioError;
        } finally {
            try {
                if (is != null) is.close();
                if (os != null) os.close();
            } catch (IOException closeError) {
                closeError.printStackTrace();
                throw closeError;
            }
        }
    }

    /**
     * Returns null when sharing is off or the index has no asset. Otherwise it returns a chooser
     * around ACTION_SEND whose stream is a content URI on the FileAssetProvider authority,
     * followed by the full asset path. The MIME type is always image/jpeg.
     */
    private Intent createShareIntent(int index) {
        Intent shareIntent = null;
        if (shareAllowed) {
            shareIntent = null;
            if (shareAllowed) {
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("image/jpeg");
                String assetPath = getPhotoPath(index);
                if (assetPath != "") {
                    Uri assetUri = Uri.parse("content://welvabex.kitchen.table.sets.provider.FileAssetProvider/" + assetPath);
                    shareIntent.putExtra(Intent.EXTRA_STREAM, assetUri);
                } else {
                    shareIntent = null;
                }
            }
            if (shareIntent != null) {
                shareIntent = Intent.createChooser(shareIntent, getString(R.string.share_using));
            }
        }
        return shareIntent;
    }

    /**
     * Maps a page index to its asset path under the gallery folder, or "" when the index is out of
     * range or its array entry is empty. For example, with three entries, index 5 gives "".
     */
    private String getPhotoPath(int index) {
        String path = "";
        String[] photoFileNames = getResources().getStringArray(R.array.Gallery117714_photo_files);
        if ((index >= 0) && (index < photoFileNames.length) && !photoFileNames[index].isEmpty()) {
            path = "Gallery117714/gallery_407292_374273_117714/" + photoFileNames[index];
        }

        return path;
    }

    /**
     * Two routes exist. On API 9+, or when WallpaperHelper.prefersChooser() is true, the image is
     * copied to Pictures and registered in MediaStore, then handed to an ACTION_ATTACH_DATA
     * chooser. If no activity accepts that, the WallpaperHelper fallback is used, or else the
     * asset is set directly. Older devices always set the asset directly through WallpaperManager.
     */
    private void setAsWallpaper(int index) {
        Intent attachIntent;
        Intent chooser;

        if (wallpaperAllowed) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD || WallpaperHelper.prefersChooser()) {
                if (wallpaperAllowed) {
                    Uri dstUri = null;
                    String assetPath = getPhotoPath(index);
                    if (assetPath != "") {

                        // wallpaperAllowed is true here, so the exported copy is named "wallpaper"
                        // plus the extension.
                        Uri destination = copyToPictures(index, wallpaperAllowed);
                        File exportedFile = new File(destination.getPath());
                        String path = exportedFile.getAbsolutePath();
                        ContentResolver cResolver = getContentResolver();
                        String[] columns = {MediaStore.Images.ImageColumns._ID};
                        // Looks for an existing MediaStore row whose DATA column equals the
                        // exported file's absolute path, in case the scan broadcast has already
                        // indexed it. If it finds id 42, the URI becomes EXTERNAL_CONTENT_URI/42.
                        Cursor cursor =
                                cResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                        columns,
                                        MediaStore.Images.ImageColumns.DATA + "=? ",
                                        new String[]{path},
                                        null);
                        if (cursor != null && cursor.moveToFirst()){
                            int columnIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID);
                            int dstId = cursor.getInt(columnIndex);
                            dstUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(dstId));
                        } else {
                            // If the scanner has not indexed the file yet, a row holding just its
                            // path is inserted so that a content URI can be handed to other apps.
                            if (exportedFile.exists()) {
                                ContentValues values = new ContentValues();
                                values.put(MediaStore.Images.ImageColumns.DATA, path);
                                dstUri = cResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                            }
                        }
                        if (cursor != null) {
                            cursor.close();
                        }
                        // When no URI could be found or inserted, the method ends without any
                        // message to the user.
                        if (dstUri != null) {
                            attachIntent = new Intent(Intent.ACTION_ATTACH_DATA);
                            attachIntent.setDataAndType(dstUri, "image/*");
                            // The "mimeType" extra repeats the intent type for receivers that read
                            // that extra instead of the type.
                            attachIntent.putExtra("mimeType", "image/*");
                            chooser = Intent.createChooser(
                                    attachIntent,
                                    getString(R.string.set_as_chooser_title)
                            );
                            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            try {
                                startActivity(chooser);
                            } catch (ActivityNotFoundException e) {
                                // When no activity handles ACTION_ATTACH_DATA, WallpaperHelper's
                                // fallback runs if one exists; otherwise the asset is streamed
                                // straight into WallpaperManager.
                                if (WallpaperHelper.hasFallback()) {
                                    WallpaperHelper.showFallback(this);
                                } else {
                                    try {
                                        if (assetPath != "") {
                                            try {
                                                // The flag is raised before setStream so that the
                                                // ACTION_WALLPAPER_CHANGED broadcast that setStream
                                                // causes finds it set and shows the success toast.
                                                awaitingWallpaperResult = true;
                                                InputStream is = getResources().getAssets().open(assetPath);
                                                WallpaperManager.getInstance(this).setStream(is);
                                                is.close();
                                            } catch (IOException e2) {
                                                awaitingWallpaperResult = false;
                                                Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    }
                                    catch (NullPointerException exc) {
                                        // ignored
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                // Pre-Gingerbread path without a chooser preference: the asset is applied
                // directly, and WallpaperChangeReceiver reports success.
                String assetPath = getPhotoPath(index);
                if (assetPath != "") {
                    try {
                        awaitingWallpaperResult = true;
                        InputStream is = getResources().getAssets().open(assetPath);
                        WallpaperManager.getInstance(this).setStream(is);
                        is.close();
                    } catch (IOException e) {
                        awaitingWallpaperResult = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Do nothing
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // During a drag, both the page being left and the one coming in are visible, so both get
        // the current caption state without animation. Out-of-range neighbours are ignored by
        // setCaptionsState.
        setCaptionsState(position, captionsVisible, false);
        setCaptionsState(position + 1, captionsVisible, false);
    }

    @Override
    public void onPageSelected(int position) {
        pager.pendingState = null;
        // A page selected after a caption toggle may be a fresh fragment, so it is synced again
        // here.
        setCaptionsState(position, captionsVisible, false);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery117714_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    @Override
    protected int getDetailOverridesResId() {
        // Swaps each unpinned detail style for its pinned twin; any other style id passes through
        // unchanged.
        int result = super.getDetailOverridesResId();
        if (result == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            result = R.style.DetailOverrides_PinnedWithBackgroundImage;
        } else if (result == R.style.DetailOverrides_UnpinnedNoImage) {
            result = R.style.DetailOverrides_PinnedNoImage;
        }

        return result;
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
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static helper with the "material" key.
        return parentChecker.isParentReachable(this, "material");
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
    public boolean onContextItemSelected(MenuItem menuItem) {
        // Group ids match those added in onCreateContextMenu: 1 sets the wallpaper and 3 shares.
        // Group 2 is consumed without action, and any other group goes to the superclass.
        int index = pager.getCurrentItem();
        Intent intent = null;
        if (index == -1) {
            return super.onContextItemSelected(menuItem);
        } else {
            switch (menuItem.getGroupId()) {
                case 1:
                    if (wallpaperAllowed) {
                        // Wallpaper setting goes through the permission check, which runs
                        // setAsWallpaper now or after the user grants access.
                        checkWritePermission();
                    }
                    break;

                case 2:
                    break;

                case 3:
                    if (shareAllowed) {
                        intent = createShareIntent(index);
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(menuItem);
            }

            return true;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // captionsVisible must be final before the adapter is attached, because getItem reads it
        // for each new fragment.
        super.onCreate(savedInstanceState);

        super.setToolbarTitle(R.string.Gallery117714_activity_title);

        if (savedInstanceState != null) {
            // If the key is missing from the saved state, captions default to visible.
            captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
        } else {
            captionsVisible = captionsAllowed;
        }
        imageCache = ImageCache.getInstance(this);

        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        registerReceiver(wallpaperReceiver, intentFilter);

        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());

        //  Set up the ViewPager, attaching the adapter and a page change listener
        pager = (PhotoViewPager) findViewById(R.id.pager);
        // A 16 dp gap between pages, converted to pixels; on a density-2.0 screen, for example, it
        // is 32 px.
        pager.setPageMargin((int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics()));
        pager.setAdapter(pagerAdapter);
        pager.setOnPageChangeListener(this);

        // Opens on the page the caller asked for without a scroll animation; a missing extra
        // leaves the pager on page 0.
        if (applyIntentIndex) {
            final Intent intent = getIntent();
            final Bundle bundle = intent.getExtras();
            int indexPosition = -1;
            if (bundle != null) {
                indexPosition = bundle.getInt("index_position", -1);
            }
            if (indexPosition != -1) {
                pager.setCurrentItem(indexPosition, false);
            }
        }

        final LinearLayout adContainerView = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The ad is loaded into the contentAdLayout container from the layout that setContentView
        // supplies.
        AdLoader.loadAd(this, adContainerView, AdConfig.AdUnitIds.CONTENT);

    }

    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
        super.onCreateContextMenu(contextMenu, view, contextMenuInfo);
        contextMenu.setHeaderTitle(R.string.photo_context_menu_title);
        // The group ids used here (1 and 3) are what onContextItemSelected switches on; both
        // entries appear only when their feature flag allows it.
        if (wallpaperAllowed) {
            contextMenu.add(1, Menu.NONE, Menu.NONE, R.string.photo_context_menu_wallpaper);
        }
        if (shareAllowed) {
            contextMenu.add(3, Menu.NONE, Menu.NONE, R.string.photo_context_menu_share);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem item;
        // Disabled features have their inflated items removed. Share is added in code as an
        // always-visible action with its own icon.
        getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);
        if (menu != null) {
            if (!captionsAllowed) {
                menu.removeItem(R.id.captions);
            }
            if (!wallpaperAllowed) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }
        if (shareAllowed) {
            item = menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.options_menu_share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registerReceiver call in onCreate.
        unregisterReceiver(wallpaperReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        int index;
        switch (item.getItemId()) {

            case R.id.share:
                intent = createShareIntent(pager.getCurrentItem());
                // createShareIntent already wraps the send intent in a chooser titled with
                // share_using.
                startActivity(intent);
                break;

            case R.id.set_as_wallpaper:
                // Same permission-gated route as the context menu's wallpaper entry.
                checkWritePermission();
                break;

            case R.id.captions:
                // Flips the shared flag, animates the change on the current page, and then updates
                // every other live fragment through its weak reference without animation.
                // Fragments created later pick up the flag in getItem.
                captionsVisible = !captionsVisible;
                index = pager.getCurrentItem();
                setCaptionsState(index, captionsVisible, true);
                PhotoViewerFragment fragment = null;
                WeakReference<Fragment> fragmentRef = null;
                for (int i = 0; i < pagerAdapter.getCount(); ++i) {
                    fragmentRef = pagerAdapter.fragmentRefs.get(i);
                    fragment = (fragmentRef != null ? (PhotoViewerFragment) fragmentRef.get() : null);
                    if ((i != index) && (fragment != null)) {
                        fragment.setCaptionsVisible(captionsVisible, false);
                    }
                }
                break;

            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 2: {
                // Only a grant for request code 2 triggers setAsWallpaper for the current page; a
                // denial ends the flow with no message.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsWallpaper(pager.getCurrentItem());
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // The flag is restored before super so that fragments restored during super's work can see
        // it; it defaults to visible when the key is missing.
        if (savedInstanceState != null) {
            captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null) {
            // Stores the caption flag under the same "CaptionState" key that onCreate and
            // onRestoreInstanceState read.
            outState.putBoolean("CaptionState", captionsVisible);
        }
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
        // The photo_main layout must contain the R.id.pager and R.id.contentAdLayout views that
        // onCreate looks up.
        setContentView(R.layout.photo_main);
    }

    /**
     * A {@link android.support.v4.app.FragmentStatePagerAdapter} implementation that manages a collection of
     * {@link PhotoViewerFragment} views as pages to swipe through.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {

        //  Weak references to the fragments returned by instantiateItem, keyed by position
        Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<>();

        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Clears the weak reference but leaves its map entry, so the options-menu loop sees
            // null for destroyed pages.
            super.destroyItem(container, position, object);
            WeakReference<Fragment> fragmentRef = fragmentRefs.get(position);
            if (fragmentRef != null) {
                fragmentRef.clear();
            }
        }

        @Override
        public int getCount() {
            // The page count is the length of the file-name array, reread from resources on every
            // call.
            return getResources().getStringArray(R.array.Gallery117714_photo_files).length;
        }

        @Override
        public Fragment getItem(int i) {
            PhotoViewerFragment fragment = null;

            Resources resources = getResources();
            if (resources != null) {
                // The three arrays are indexed in parallel by i, so the titles and captions arrays
                // must be at least as long as the file names, or getItem throws
                // ArrayIndexOutOfBoundsException. Each fragment starts with the captionsVisible
                // value current at the moment it is created.
                String[] photoFileNames = resources.getStringArray(R.array.Gallery117714_photo_files);
                String[] photoTitles = resources.getStringArray(R.array.Gallery117714_photo_titles);
                String[] photoDescriptions = resources.getStringArray(R.array.Gallery117714_photo_captions);
                if (photoFileNames != null && photoTitles != null && photoDescriptions != null) {
                    fragment = PhotoViewerFragment.newInstance(
                            "Gallery117714/gallery_407292_374273_117714/" + photoFileNames[i], photoTitles[i], photoDescriptions[i], captionsVisible, imageCache
                    );
                }
            }

            return fragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The superclass either returns the fragment already held for this position or builds
            // one through getItem. Any older reference is cleared and replaced so that the map
            // always points at the live instance.
            PhotoViewerFragment fragment = (PhotoViewerFragment) super.instantiateItem(container, position);
            if (fragment != null) {
                WeakReference<Fragment> fragmentRef = fragmentRefs.get(position);
                if (fragmentRef != null) {
                    fragmentRef.clear();
                }
                fragmentRefs.put(position, new WeakReference<Fragment>(fragment));
            }

            return fragment;
        }
    }

    /**
     * ACTION_WALLPAPER_CHANGED arrives for any wallpaper change, but the toast appears only while
     * awaitingWallpaperResult is set. Lowering the flag afterwards limits it to one toast per
     * direct set. The chooser route never raises the flag, so it shows no toast.
     */
    private final class WallpaperChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (awaitingWallpaperResult) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                awaitingWallpaperResult = false;
            }
        }
    }

}
