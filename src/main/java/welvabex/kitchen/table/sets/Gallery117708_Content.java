/*
 * Shows bundled photo assets one per page in a swipeable pager, with a caption toggle, sharing of
 * the current photo and setting it as wallpaper. Resource string arrays list the file names,
 * titles and captions; getPhotoPath and the adapter turn a page position into an asset path and a
 * fragment. Wallpaper requests go through requestWallpaperPermission, then
 * onRequestPermissionsResult, then setPhotoAsWallpaper, which either streams the asset straight to
 * WallpaperManager or uses exportPhoto, makeUniqueFileUri and copyAssetToFile to copy it into
 * Pictures and passes it to a "Set as" chooser. captionsVisible is shared by the menu, the page
 * listener and new fragments and is saved under "CaptionState". wallpaperPending is set before a
 * direct wallpaper write and cleared by a receiver that is registered in onCreate and unregistered
 * in onDestroy.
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
import android.support.v7.app.AlertDialog;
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
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * The activity is its own page-change listener (set in onCreate), so caption visibility is
 * reapplied to pages as they scroll into view or get selected.
 */
public class Gallery117708_Content extends AndromoActivity implements ViewPager.OnPageChangeListener {
    /**
     * Both are created in onCreate, and every menu, context-menu and permission handler reads the
     * current page from them.
     */
    PhotoPagerAdapter pagerAdapter;
    PhotoViewPager pager;
    int selectedIndex = -1;

    /**
     * When true, onCreate jumps to the page named by the launching intent's "index_position"
     * extra.
     */
    private boolean honorIntentIndex = true;
    /**
     * Read once when the instance is built; it decides whether the wallpaper menu entries exist
     * and whether setPhotoAsWallpaper does anything.
     */
    private boolean wallpaperEnabled = !WallpaperSupport.isSetWallpaperDisabled();
    private boolean shareEnabled = true;
    /**
     * Starting caption state when nothing was saved; when false, onCreateOptionsMenu also removes
     * the captions toggle.
     */
    private boolean captionsDefault = true;
    /**
     * Static, so one helper is shared by every instance of this activity.
     */
    private static AndromoActivity.NavigationHelper activityHelper = new AndromoActivity.NavigationHelper();
    private final BroadcastReceiver wallpaperChangeReceiver = new WallpaperChangeReceiver();
    /**
     * True only while a direct WallpaperManager write started here waits for its WALLPAPER_CHANGED
     * broadcast, so the success toast appears only for this activity's own change.
     */
    private boolean wallpaperPending = false;
    private boolean captionsVisible = captionsDefault;
    /**
     * Obtained in onCreate and handed to each page fragment the adapter creates.
     */
    private ImageCache imageCache = null;
    /**
     * Set to 2 before a rationale dialog asks for permission; onRequestPermissionsResult handles
     * that request under case 2.
     */
    private int permissionRequestCode;

    // Copies the photo asset into the public pictures folder and returns its file URI.
    private Uri exportPhoto(int position, boolean isWallpaper) {
        File outputFile = null;

        // getPhotoPath gives an empty string for an out-of-range position or a blank entry; that
        // case skips everything and returns null.
        String assetUriPath = getPhotoPath(position);
        if (assetUriPath != "") {
            Uri assetUri = Uri.parse(assetUriPath);
            if (assetUri != null) {
                String extension;
                String baseName;
                String assetUriLastSegment = assetUri.getLastPathSegment();
                // The extension keeps its dot, so a last segment of "beach.png" gives ".png".
                extension = assetUriLastSegment.substring(assetUriLastSegment.lastIndexOf("."));
                // A wallpaper export is always named "wallpaper" plus the extension, so
                // "beach.png" becomes "wallpaper.png", or "wallpaper1.png" if that name is taken;
                // other exports use the full last segment as the base name.
                if (isWallpaper) {
                    if (assetUriLastSegment != null && !"".equals(assetUriLastSegment)) {
                        extension = assetUriLastSegment.substring(assetUriLastSegment.lastIndexOf("."));
                        baseName = "wallpaper";
                    } else {
                        extension = ".jpg";
                        baseName = "wallpaper";
                    }
                } else {
                    if (assetUriLastSegment == null || "".equals(assetUriLastSegment)) {
                        extension = ".jpg";
                        baseName = "image";
                    } else {
                        baseName = assetUriLastSegment;
                    }
                }
                File picsDir;
                // Both branches point at a "Kitchen Table Sets" folder under the pictures area:
                // the public Pictures directory from FROYO on, and a path built by hand under the
                // external storage root on older builds.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
                    picsDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Kitchen Table Sets");
                else
                    picsDir = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Kitchen Table Sets");

                // The folder and any missing parents are created so that FileOutputStream can open
                // the target file in copyAssetToFile.
                if (!picsDir.exists())
                    picsDir.mkdirs();

                String absolutePath = picsDir.getAbsolutePath();
                if (absolutePath != null)
                    absolutePath = makeUniqueFileUri(absolutePath, baseName, extension);
                Uri fileUri;
                if (absolutePath != null) {
                    fileUri = Uri.parse(absolutePath);
                    if (fileUri != null)
                        outputFile = new File(fileUri.getPath());
                } else {
                    fileUri = null;
                }

                if (outputFile != null) {
                    try {
                        // AssetManager.openFd works only for assets stored uncompressed in the
                        // package; for a compressed one it throws an IOException, which lands in
                        // the catch below.
                        copyAssetToFile(getResources().getAssets().openFd(assetUriPath), outputFile);
                        // Asks the media scanner to index the new file so gallery apps see it;
                        // setPhotoAsWallpaper still inserts its own MediaStore row if the query
                        // there finds none.
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, fileUri));
                    } catch (IOException e) {
                        e.printStackTrace();
                        outputFile.delete();
                        // The same wallpaper-failure message is shown whether or not the export
                        // was for a wallpaper.
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
                // The URI is returned even when the copy throws; the partial file is deleted then.
                return fileUri;
            }
        }
        return null;
    }

    // Appends a counter to the base name until no file with that name exists in the folder.
    private static String makeUniqueFileUri(String downloadDir, String baseName, String extension) {
        // The counter goes between the base name and the extension: if "wallpaper.jpg" exists it
        // tries "wallpaper1.jpg", then "wallpaper2.jpg", until a name is free.
        String resultPath = baseName + extension;
        File outputFile = new File(downloadDir, resultPath);
        int candidateIndex = 0;

        for (; outputFile.exists(); outputFile = new File(downloadDir, resultPath)) {
            candidateIndex++;
            resultPath = baseName + candidateIndex + extension;
        }

        return "file://" + downloadDir + File.separator + resultPath;
    }

    /**
     * Entry point for every wallpaper action; when write access to external storage is already
     * granted it sets the current page as wallpaper at once, otherwise the request's answer
     * arrives in onRequestPermissionsResult.
     */
    private void requestWallpaperPermission() {
        permissionRequestCode = 2;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Android reports that a rationale should be shown, so the request is made only after
            // the user accepts the explanation dialog.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String rationale = this.getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Only the positive button goes on to request the permission; any other
                        // choice closes the dialog without asking.
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Gallery117708_Content.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                            break;
                        default:
                        }
                    }
                };
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(rationale).setPositiveButton(android.R.string.ok, onClick).setNegativeButton(android.R.string.cancel, onClick);
                builder.create().show();
            } else {
                // Uses the literal code 2, the same value permissionRequestCode holds, so both
                // request paths reach the same case in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
            }
        } else {
            setPhotoAsWallpaper(pager.getCurrentItem());
        }
    }

    private void updateFragmentCaptions(int position, boolean visible, boolean shouldAnimate) {
        // The bounds check lets callers pass position + 1 past the last page, or -1, without
        // effect.
        if (position >= 0 && position < pagerAdapter.getCount()) {
            // instantiateItem returns the fragment already in place for that position or builds
            // one through getItem, and records it in fragmentRefs either way.
            PhotoViewerFragment photoFragment = (PhotoViewerFragment) pagerAdapter.instantiateItem(pager, position);
            if (photoFragment != null) {
                photoFragment.setCaptionsVisible(visible, shouldAnimate);
            }
        }
    }

    /**
     * Copies in 8 KB chunks until read returns -1; any IOException is logged and rethrown, so
     * exportPhoto can delete the partial file and show its toast.
     */
    private static void copyAssetToFile(AssetFileDescriptor assetFD, File copyTo) throws IOException {
        BufferedInputStream in = null;
        BufferedOutputStream out = null;
        try {
            byte[] buffer = new byte[8192];
            in = new BufferedInputStream(assetFD.createInputStream());
            out = new BufferedOutputStream(new FileOutputStream(copyTo));
            while (true) {
                int bytes = in.read(buffer);
                if (bytes == -1)
                    break;
                out.write(buffer, 0, bytes);
            }

            // Closing here flushes the output buffer inside the try, so a failed final write is
            // rethrown too; the second close in finally has no further effect on already closed
            // streams.
            in.close();
            out.close();
        } catch (IOException e1) {
            e1.printStackTrace();
            throw e1;
        } finally {
            try {
                if (in != null) {
                    in.close();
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

    @Override
    public final void onPageSelected(int position) {
        // Clears the pager's pendingState and applies the current caption setting to the newly
        // selected page without animation.
        pager.pendingState = null;
        updateFragmentCaptions(position, this.captionsVisible, false);
    }

    @Override
    public final void onPageScrollStateChanged(int state) {}

    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // During a swipe both the page at position and the page coming in at position + 1 get the
        // current caption state, so a page revealed mid-swipe already matches the toggle.
        updateFragmentCaptions(position, captionsVisible, false);
        updateFragmentCaptions(position + 1, captionsVisible, false);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Gallery117708_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected int getDetailOverridesResId() {
        // Only the two unpinned styles change, each to its pinned counterpart; any other style id
        // from the superclass is returned unchanged.
        int result = super.getDetailOverridesResId();

        if (result == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            result = R.style.DetailOverrides_PinnedWithBackgroundImage;
        } else if (result == R.style.DetailOverrides_UnpinnedNoImage) {
            result = R.style.DetailOverrides_PinnedNoImage;
        }

        return result;
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static helper with the "material" key.
        return activityHelper.isParentReachable(this, "material");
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
        boolean result;

        // Group ids match the ones added in onCreateContextMenu: 1 is wallpaper and 3 is share;
        // group 2 is handled by doing nothing.
        int currentItem = pager.getCurrentItem();
        if (currentItem != -1) {
            switch(item.getGroupId()) {
            case 1:
                if (wallpaperEnabled) {
                    requestWallpaperPermission();
                }
                break;
            case 2:
                break;
            case 3:
                if (shareEnabled) {
                    Intent shareIntent = createShareIntent(currentItem);
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            default:
                // Unknown groups return the superclass result at once, skipping the result = true
                // below.
                return super.onContextItemSelected(item);
            }
            result = true;
        } else {
            result = super.onContextItemSelected(item);
        }

        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Gallery117708_activity_title);

        // A saved caption state wins over the default; a saved bundle without the key reads as
        // visible.
        if (savedInstanceState != null) {
            captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
        } else {
            captionsVisible = captionsDefault;
        }

        imageCache = ImageCache.getInstance(this);

        // Registered here and unregistered in onDestroy; the two calls must stay paired, or the
        // receiver leaks or unregistering throws.
        IntentFilter wallpaperFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        registerReceiver(wallpaperChangeReceiver, wallpaperFilter);

        pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
        pager = (PhotoViewPager) findViewById(R.id.pager);
        // Converts 16 dp to pixels for the gap between pages; at a display density of 2.0 this
        // gives 32 px.
        pager.setPageMargin((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16.0f, getResources().getDisplayMetrics()));

        pager.setAdapter(pagerAdapter);
        // The adapter is set before the listener and before the jump below, so setCurrentItem has
        // pages to move to.
        pager.setOnPageChangeListener(this);

        if (this.honorIntentIndex) {
            Bundle intentExtras = getIntent().getExtras();
            int intentIndexPosition = -1;
            if (intentExtras != null) {
                intentIndexPosition = intentExtras.getInt("index_position", -1);
            }

            // A missing extra or -1 leaves the pager on its first page; the jump runs without
            // smooth scrolling.
            if (intentIndexPosition != -1) {
                pager.setCurrentItem(intentIndexPosition, false);
            }
        }

        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdUnitIds.CONTENT);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        menu.setHeaderTitle(R.string.photo_context_menu_title);
        // Group ids 1 and 3 used here are what onContextItemSelected switches on, so changing one
        // means changing the other.
        if (wallpaperEnabled) {
            menu.add(1, Menu.NONE, Menu.NONE, R.string.photo_context_menu_wallpaper);
        }
        if (shareEnabled) {
            menu.add(3, Menu.NONE, Menu.NONE, R.string.photo_context_menu_share);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);

        if (menu != null) {
            if (!captionsDefault) {
                menu.removeItem(R.id.captions);
            }

            if (!wallpaperEnabled) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }

        // The share item is added in code with id R.id.share, so onOptionsItemSelected handles it
        // like an inflated item, shown always in the bar with the share icon.
        if (shareEnabled) {
            MenuItem shareMenuItem = menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.options_menu_share);

            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        unregisterReceiver(wallpaperChangeReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        switch (item.getItemId()) {
        case R.id.share: {
        	startActivity(createShareIntent(pager.getCurrentItem()));
            result = true;
            break;
        }
        case R.id.captions: {
            // Flips the shared flag and animates the change on the visible page; the loop then
            // updates other live fragments without animation, skipping positions whose weak
            // reference is missing or cleared.
            captionsVisible = !captionsVisible;

            int viewPosition = pager.getCurrentItem();
            updateFragmentCaptions(viewPosition, captionsVisible, true);

            for (int i = 0; i < pagerAdapter.getCount(); i++) {
                WeakReference<Fragment> ref = pagerAdapter.fragmentRefs.get(i);
                PhotoViewerFragment fragment = (PhotoViewerFragment) (ref != null ? ref.get() : null);

                if (i != viewPosition && fragment != null) {
                    fragment.setCaptionsVisible(captionsVisible, false);
                }
            }

            result = true;
            break;
        }
        case R.id.set_as_wallpaper: {
            requestWallpaperPermission();
            result = true;
            break;
        }
        default: {
            result = super.onOptionsItemSelected(item);
        }
        }

        return result;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 2:
                // An empty result array, as when the request is interrupted, or a denial returns
                // without setting anything.
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {return;}
                setPhotoAsWallpaper(pager.getCurrentItem());
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Restores the saved caption state; a missing key reads as visible.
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
            // The same "CaptionState" key is read back in onCreate and onRestoreInstanceState.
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

    private Intent createShareIntent(int position) {
        Intent shareIntent = null;

        if (shareEnabled) {
            if (shareEnabled) {
                // Builds an ACTION_SEND with type "image/jpeg" whatever the file extension,
                // pointing at a content URI under the app's provider authority followed by the
                // asset path.
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("image/jpeg");

                String uriPath = getPhotoPath(position);
                if (uriPath != "") {
                    Uri uri = Uri.parse("content://welvabex.kitchen.table.sets.provider.FileAssetProvider/" + uriPath);
                    shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                } else {
                    // An empty asset path yields no intent, so callers get null both here and when
                    // sharing is disabled.
                    shareIntent = null;
                }
            }

            if (shareIntent != null) {
                // Wraps the send intent in a chooser titled with share_using, so the user picks
                // the target app each time.
                shareIntent = Intent.createChooser(shareIntent, getString(R.string.share_using));
            }
        }

        return shareIntent;
    }

    private String getPhotoPath(int position) {
        String[] photoFiles = getResources().getStringArray(R.array.Gallery117708_photo_files);
        // For position 0 with entry "beach.png" this returns
        // "Gallery117708/gallery_407292_374273_117708/beach.png"; a negative or too-large
        // position, or an empty entry, gives "".
        return (position >= 0 && position < photoFiles.length) && !photoFiles[position].isEmpty() ? "Gallery117708/gallery_407292_374273_117708/" + photoFiles[position] : "";
    }

    private void setPhotoAsWallpaper(int position) {
        if (wallpaperEnabled) {
            Uri localUri;
            // Before GINGERBREAD, and only when WallpaperHelper does not prefer a chooser, the
            // asset stream is written straight to WallpaperManager; wallpaperPending is set first
            // so the change broadcast produces the success toast, and a failure resets it and
            // shows the failure toast.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !WallpaperHelper.prefersChooser()) {
                String uriPath = getPhotoPath(position);
                if (uriPath != "") {
                    try {
                        wallpaperPending = true;

                        InputStream stream = getResources().getAssets().open(uriPath);
                        WallpaperManager.getInstance(this).setStream(stream);
                        stream.close();
                    } catch (IOException e) {
                        wallpaperPending = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (wallpaperEnabled) {
                String uriPath = getPhotoPath(position);
                if (uriPath != "") {
                    localUri = null;
                    // wallpaperEnabled is true inside this branch, so the export is named as a
                    // wallpaper file.
                    Uri wallpaperUri = exportPhoto(position, wallpaperEnabled);
                    File imageFile = new File(wallpaperUri.getPath());
                    String wpImagePath = imageFile.getAbsolutePath();

                    ContentResolver resolver = getContentResolver();
                    
                    // Reuse the media store entry for the exported file, or register it if missing.
                    Cursor cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.Media._ID}, "_data=? ", new String[]{wpImagePath}, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        // Builds the image's MediaStore URI by appending its _ID to the external
                        // images collection.
                        int imageId = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
                        localUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(imageId));
                    } else if (imageFile.exists()) {
                        ContentValues values = new ContentValues();
                        values.put(MediaStore.MediaColumns.DATA, wpImagePath);
                        localUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    }
                    if (cursor != null) {
                        cursor.close();
                    }

                    if (localUri != null) {
                        Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                        intent.setDataAndType(localUri, "image/*");
                        intent.putExtra("mimeType", "image/*");

                        Intent chooserIntent = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
                        // NEW_TASK lets the receiving app start in its own task.
                        chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        try {
                            startActivity(chooserIntent);
                        } catch (ActivityNotFoundException e) {
                            // When no app can handle the chooser, WallpaperHelper's fallback is
                            // shown if it has one; otherwise the asset is written directly to
                            // WallpaperManager, as on the older path.
                            if (WallpaperHelper.hasFallback()) {
                                WallpaperHelper.showFallback(this);
                            } else {
                                try {
                                    if (uriPath != "") {
                                        try {
                                            wallpaperPending = true;

                                            InputStream stream = getResources().getAssets().open(uriPath);
                                            WallpaperManager.getInstance(this).setStream(stream);
                                            stream.close();
                                        } catch (IOException ex) {
                                            wallpaperPending = false;
                                            Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                } catch (NullPointerException npe) { /* Swallow this exception, nothing to do here. */ }
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.photo_main);
    }

    /**
     * A state adapter destroys off-screen fragments and saves their state; fragmentRefs maps each
     * position to a weak reference of its live fragment, so the caption toggle can reach pages
     * without keeping them alive.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
        Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<>();

        public PhotoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public final void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);

            // The reference is cleared but the map entry stays, which is why the caption loop
            // checks ref.get() for null.
            WeakReference<Fragment> ref = this.fragmentRefs.get(position);
            if (ref != null) {
                ref.clear();
            }
        }

        @Override
        public final int getCount() {
            // The page count comes from the files array alone; getItem indexes the titles and
            // captions arrays by the same position, so they must be at least as long.
            return getResources().getStringArray(R.array.Gallery117708_photo_files).length;
        }

        @Override
        public final Fragment getItem(int position) {
            PhotoViewerFragment fragment = null;
            Resources resources = getResources();

            if (resources != null) {
                String[] photoFiles = resources.getStringArray(R.array.Gallery117708_photo_files);
                String[] photoTitles = resources.getStringArray(R.array.Gallery117708_photo_titles);
                String[] photoCaptions = resources.getStringArray(R.array.Gallery117708_photo_captions);

                if (photoFiles != null && photoTitles != null && photoCaptions != null) {
                    // Each fragment starts with the current captionsVisible, so pages built after
                    // a toggle already show the new state.
                    fragment = PhotoViewerFragment.newInstance("Gallery117708/gallery_407292_374273_117708/" + photoFiles[position], photoTitles[position], photoCaptions[position], captionsVisible,imageCache);
                }
            }

            return fragment;
        }

        @Override
        public final Object instantiateItem(ViewGroup container, int position) {
            // The superclass returns the restored or existing fragment, or one built by getItem;
            // any older reference for the position is cleared and replaced, so the map holds the
            // newest instance.
            Object item = super.instantiateItem(container, position);

            if (item != null) {
                PhotoViewerFragment fragment = (PhotoViewerFragment) item;

                WeakReference<Fragment> ref = this.fragmentRefs.get(position);
                if (ref != null) {
                    ref.clear();
                }

                this.fragmentRefs.put(position, new WeakReference<>(fragment));
            }

            return item;
        }
    }

    private final class WallpaperChangeReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            // Every wallpaper change arrives here, including ones made by other apps; only a write
            // started by this activity gets the toast, and the flag is reset so later changes stay
            // silent.
            if (wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperPending = false;
            }
        }
    }
}
