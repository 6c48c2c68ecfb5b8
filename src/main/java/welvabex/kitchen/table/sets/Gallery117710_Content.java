/*
 * Shows a swipeable gallery of bundled asset photos, one fragment per page, and lets the user
 * toggle captions, share the current photo or use it as wallpaper. Each page position indexes
 * three parallel string arrays of file names, titles and captions, with a fixed asset folder
 * prefixed to the file name. Caption visibility is activity state that survives recreation under
 * the "CaptionState" key and is pushed to live fragments through the adapter's map of weak
 * references. Setting a wallpaper first checks the storage permission, then either streams the
 * asset straight to WallpaperManager or exports it to Pictures, registers it with MediaStore and
 * opens an ATTACH_DATA chooser. A receiver registered in onCreate and unregistered in onDestroy
 * shows a success toast only while awaitingWallpaperSet is true.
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
import android.view.MenuInflater;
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

public class Gallery117710_Content extends AndromoActivity implements ViewPager.OnPageChangeListener {
  PhotoPagerAdapter pagerAdapter;
  PhotoViewPager pager;
  int selectedIndex = -1;
  /**
   * When true, onCreate opens the pager at the "index_position" extra of the launching intent, if
   * that extra is present.
   */
  private boolean useIntentIndex = true;
  /**
   * Computed once when the activity is constructed; it hides the wallpaper entries in both menus
   * and makes applyPhotoAsWallpaper return at once.
   */
  private boolean canSetWallpaper = !WallpaperSupport.isSetWallpaperDisabled();
  private boolean canShare = true;
  private boolean captionsEnabledDefault = true;
  /**
   * The same instance must be passed to registerReceiver and unregisterReceiver, so it is created
   * once and kept final.
   */
  private final BroadcastReceiver wallpaperReceiver = new WallpaperChangedReceiver();

  /**
   * Set just before a direct WallpaperManager.setStream call and cleared on failure or by the
   * receiver, so the success toast appears only for changes this activity started.
   */
  private boolean awaitingWallpaperSet = false;
  /**
   * Only an initial value; onCreate and onRestoreInstanceState overwrite it from the saved bundle
   * or the default.
   */
  private boolean captionsVisible = captionsEnabledDefault;

  /**
   * Obtained in onCreate and handed to every fragment built by the adapter, so all pages share one
   * cache.
   */
  private ImageCache imageCache = null;

  /**
   * Static, so every instance of this activity shares one helper.
   */
  private static AndromoActivity.NavigationHelper parentChecker =
      new AndromoActivity.NavigationHelper();

  @Override
  public String[] getParentClassNamesArray() {
    return this.getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isParentReachable() {
    return parentChecker.isParentReachable(this, "material");
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return this.getString(R.string.Gallery117710_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Photo";
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.photo_main);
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
  protected boolean isDetailActivity() {
    return true;
  }

  @Override
  protected int getDetailOverridesResId() {
    // Unpinned detail styles are swapped for their pinned counterparts and any other style passes
    // through; for example, DetailOverrides_UnpinnedNoImage becomes DetailOverrides_PinnedNoImage.
    int resId = super.getDetailOverridesResId();
    if (resId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
      return R.style.DetailOverrides_PinnedWithBackgroundImage;
    } else if (resId == R.style.DetailOverrides_UnpinnedNoImage) {
      return R.style.DetailOverrides_PinnedNoImage;
    }
    return resId;
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setToolbarTitle(R.string.Gallery117710_activity_title);

    if (savedInstanceState != null) {
      // A bundle without the key falls back to true, whatever the default field says.
      captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
    } else {
      captionsVisible = captionsEnabledDefault;
    }

    imageCache = ImageCache.getInstance(this);

    IntentFilter wallpaperFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
    // Paired with unregisterReceiver in onDestroy; removing either one leaves the two calls
    // unbalanced.
    registerReceiver(wallpaperReceiver, wallpaperFilter);

    pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());
    pager = (PhotoViewPager) findViewById(R.id.pager);

    // Set gutter margin
    int pageMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16.0f, this.getResources().getDisplayMetrics());
    pager.setPageMargin(pageMargin);

    // The adapter is attached before setCurrentItem below, because the pager needs a page count to
    // move to an index.
    pager.setAdapter(pagerAdapter);
    pager.setOnPageChangeListener(this);

    if (useIntentIndex) {
      Bundle extras = getIntent().getExtras();
      int index = -1;
      if (extras != null) {
        // -1 marks a missing extra, and in that case the pager stays on its first page.
        index = extras.getInt("index_position", -1);
      }
      if (index != -1) {
        pager.setCurrentItem(index, false);
      }
    }

    LinearLayout adContentLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdLoader.loadAd(this, adContentLayout, AdConfig.AdUnitIds.CONTENT);
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, v, menuInfo);
    menu.setHeaderTitle(R.string.photo_context_menu_title);
    if (canSetWallpaper) {
      // The action is carried in the group id and the item id is Menu.NONE, which is why
      // onContextItemSelected switches on getGroupId: group 1 is wallpaper and group 3 is share.
      menu.add(1, Menu.NONE, Menu.NONE, R.string.photo_context_menu_wallpaper);
    }
    if (canShare) {
      menu.add(3, Menu.NONE, Menu.NONE, R.string.photo_context_menu_share);
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    boolean isHandled = true;
    int currentIndex = pager.getCurrentItem();
    if (currentIndex != -1) {
      switch (item.getGroupId()) {
        case 1:
          // Apply the photo as the wallpaper
          if (canSetWallpaper) {
            checkPermissionThenSetWallpaper();
          }
          break;

        // No item in group 2 is added by onCreateContextMenu, so this case only reports the item
        // as handled.
        case 2:
          break;

        case 3:
          // Launch share intent
          if (canShare) {
            Intent shareIntent = createShareIntent(currentIndex);
            // createShareIntent returns null when sharing is off or the position has no asset
            // path, and then nothing is launched.
            if (shareIntent != null) {
              startActivity(shareIntent);
            }
          }
          break;

        default:
          isHandled = super.onContextItemSelected(item);
          break;
      }
    } else {
      isHandled = super.onContextItemSelected(item);
    }
    return isHandled;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.photo_viewer_options_menu, menu);

    if (menu != null) {
      // Items from the inflated menu resource are removed when their feature is off, so the menu
      // only offers actions that can run.
      if (!captionsEnabledDefault) {
        menu.removeItem(R.id.captions);
      }
      if (!canSetWallpaper) {
        menu.removeItem(R.id.set_as_wallpaper);
      }
    }

    if (canShare) {
      // The share item is added in code under R.id.share rather than coming from the menu
      // resource, and onOptionsItemSelected dispatches on that id.
      MenuItem shareItem = menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.options_menu_share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }

    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean isHandled = true;
    switch (item.getItemId()) {
      case R.id.captions:
        // Flip the caption display state
        captionsVisible = !captionsVisible;

        // Update the current fragment immediately.
        int currentIndex = pager.getCurrentItem();
        // Only the page on screen animates its caption change.
        refreshFragment(currentIndex, captionsVisible, true);

        // Update the other live fragments too, without animation.

        int fragmentCount = pagerAdapter.getCount();
        for (int i = 0; i < fragmentCount; i++) {
          // A position that was never instantiated has no map entry, and a destroyed one holds a
          // cleared reference; both give a null fragment and are skipped.
          WeakReference<Fragment> fragmentRef = pagerAdapter.fragmentsByPosition.get(i);
          PhotoViewerFragment fragment = (PhotoViewerFragment) (fragmentRef != null ? fragmentRef.get() : null);
          if (i == currentIndex) {
            continue; // already updated
          }
          if (fragment != null) {
            fragment.setCaptionsVisible(captionsVisible, false);
          }
        }
        break;

      case R.id.set_as_wallpaper:
        checkPermissionThenSetWallpaper();
        break;

      case R.id.share:
        Intent shareIntent = createShareIntent(pager.getCurrentItem());
        startActivity(shareIntent);
        break;

      default:
        isHandled = super.onOptionsItemSelected(item);
        break;
    }
    return isHandled;
  }

  // Override RequestPermissionsResult to handle callback from requestPermissions
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                         int[] grantResults) {
    switch (requestCode) {
      case 2: {
        // Only one permission is requested, so only the first result is checked. The wallpaper
        // comes from whichever page is current when the result arrives.
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          applyPhotoAsWallpaper(pager.getCurrentItem());
        }
        break;
      }
      default: {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }
    }
  }

  private void checkPermissionThenSetWallpaper() {
    // Kept in a field so the dialog listener below requests with the same code that
    // onRequestPermissionsResult matches.
    permissionRequestCode = 2;

    // Check if the WRITE_EXTERNAL_STORAGE permission is granted
    if (ContextCompat.checkSelfPermission(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED) {

      // Check if a rationale should be shown to the user
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

        // Produce a dialog to get user's consent
        String message = this.getString(R.string.file_save_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int which) {
            switch (which) {
              // Declining sends no permission request.
              case DialogInterface.BUTTON_POSITIVE:
                ActivityCompat.requestPermissions(Gallery117710_Content.this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    permissionRequestCode);
                break;

              case DialogInterface.BUTTON_NEGATIVE:
                break;
            }
          }
        };
        // Both buttons share one listener, which tells them apart by the which argument.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).create().show();

      } else {
        // Request permission to write to external storage
        ActivityCompat.requestPermissions(this,
            new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
            2);
      }
    } else {
      // Permission has already been granted, do the work!
      applyPhotoAsWallpaper(pager.getCurrentItem());
    }
  }

  /**
   * instantiateItem returns the fragment already held for that position or builds one through
   * getItem, and it records it in the weak map. The range check ignores positions outside
   * 0..count-1, such as position + 1 on the last page.
   */
  private void refreshFragment(int position, boolean showCaption, boolean animate) {
    int count = pagerAdapter.getCount();
    if (position >= 0 && position < count) {
      PhotoViewerFragment fragment = (PhotoViewerFragment) pagerAdapter.instantiateItem(pager, position);
      if (fragment != null) {
        fragment.setCaptionsVisible(showCaption, animate);
      }
    }
  }

  private Uri exportPhotoToPictures(int position, boolean defaultNameIsWallpaper) {
    File exportedFile = null;
    Uri exportedUri = null;
    String assetName = getPhotoAssetPath(position);
    if (assetName != "") {
      Uri assetUri = Uri.parse(assetName);
      if (assetUri != null) {
        // Find a file in the media directory to contain this file.
        String baseName = assetUri.getLastPathSegment();
        // The extension keeps its dot: "photo.jpg" gives ".jpg". With defaultNameIsWallpaper the
        // file becomes "wallpaper" plus the asset's own extension; uniqueFileUrl adds a counter
        // if that name is taken.
        String extension = baseName.substring(baseName.lastIndexOf("."));
        // With defaultNameIsWallpaper the exported copy is named wallpaper.jpg for a JPEG asset,
        // or wallpaper1.jpg if that name is already taken.
        if (defaultNameIsWallpaper) {
          if (baseName != null && !"".equals(baseName)) {
            extension = baseName.substring(baseName.lastIndexOf("."));
            baseName = "wallpaper";
          } else {
            baseName = "wallpaper";
            extension = ".jpg";
          }
        } else {
          if (baseName == null || "".equals(baseName)) {
            baseName = "image";
            extension = ".jpg";
          }
        }

        File mediaFolder;

        // From FROYO on, the platform's public Pictures directory is used; before that, the same
        // layout is built by hand under the external storage root.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
          mediaFolder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Kitchen Table Sets");
        } else {
          mediaFolder = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Kitchen Table Sets");
        }

        if (!mediaFolder.exists()) {
          // Creates the whole folder chain on the first export.
          mediaFolder.mkdirs();
        }

        String exportUriString = mediaFolder.getAbsolutePath();
        if (exportUriString != null) {
          exportUriString = uniqueFileUrl(exportUriString, baseName, extension);
        }

        if (exportUriString != null) {
          exportedUri = Uri.parse(exportUriString);
          if (exportedUri != null) {
            exportedFile = new File(exportedUri.getPath());
          }
        }

        // Now, copy the data to the external file.
        if (exportedFile != null) {
          try {
            // AssetManager.openFd throws FileNotFoundException, an IOException, for assets stored
            // compressed, which lands in the catch below.
            AssetFileDescriptor afd = getResources().getAssets().openFd(assetName);
            copyAssetToFile(afd, exportedFile);

            // File has been created. Ask the media scanner to index it (so it shows up in the
            // Android Gallery).
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, exportedUri));
          }
          catch (IOException ioe) {
            ioe.printStackTrace();
            // The partial file is deleted so that a failed export leaves no broken image behind.
            exportedFile.delete();
            Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
          }
        }
      }
    }

    return exportedUri;
  }

  private static String uniqueFileUrl(String folderPath, String baseName, String extension) {
    // Tries the plain name first, then appends a counter starting at 1: with "wallpaper" and
    // ".jpg" the names tried are wallpaper.jpg, wallpaper1.jpg, wallpaper2.jpg and so on, until
    // one does not exist.
    String fileName = baseName + extension;
    File file = new File(folderPath, fileName);

    int i = 0;
    while (file.exists()) {
      i++;
      fileName = baseName + i + extension;
      file = new File(folderPath, fileName);
    }

    return "file://" + folderPath + File.separator + fileName;
  }

  private static void copyAssetToFile(AssetFileDescriptor src, File dst) throws IOException {
    InputStream is = null;
    OutputStream os = null;
    try {
      // Copies in 8 KB chunks until read returns -1 at end of stream.
      byte[] buffer = new byte[8192];
      is = new BufferedInputStream(src.createInputStream());
      os = new BufferedOutputStream(new FileOutputStream(dst));
      int n;
      while ((n = is.read(buffer)) != -1) {
        os.write(buffer, 0, n);
      }
    } catch (IOException e) {
      e.printStackTrace();
      // Rethrown after logging so that exportPhotoToPictures can delete the file and show its
      // toast.
      throw e;
    } finally {
      try {
        if (is != null) is.close();
        if (os != null) os.close();
      } catch (IOException e) {
        e.printStackTrace();
        throw e;
      }
    }
  }

  /**
   * Returns a chooser around an ACTION_SEND intent whose stream is a content URI made from this
   * app's provider authority plus the asset path, with the type fixed to image/jpeg. It returns
   * null when sharing is off or the position has no photo.
   */
  private Intent createShareIntent(int position) {
    Intent intent = null;

    if (canShare) {
      Intent shareIntent = null;
      if (canShare) {
        shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("image/jpeg");
        String assetPath = getPhotoAssetPath(position);
        if (assetPath != "") {
          shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://welvabex.kitchen.table.sets.provider.FileAssetProvider/" + assetPath));
        } else {
          shareIntent = null;
        }
      }
      if (shareIntent != null) {
        intent = Intent.createChooser(shareIntent, getString(R.string.share_using));
      }
    }
    return intent;
  }

  private String getPhotoAssetPath(int position) {
    // The empty string is the not-found result that callers test before using the path.
    String fileName = "";
    String[] fileNames = this.getResources().getStringArray(R.array.Gallery117710_photo_files);
    // An out-of-range position or an empty array entry both give "". For example, position 0 with
    // a first entry of "a.jpg" gives the asset folder path followed by "/a.jpg".
    if (position >= 0 && position < fileNames.length && !fileNames[position].isEmpty()) {
      fileName = "Gallery117710/gallery_407292_374273_117710/" + fileNames[position];
    }
    return fileName;
  }

  private void applyPhotoAsWallpaper(int position) {
    // Don't expose the wallpaper setter if the target is not supported
    if (!canSetWallpaper) {
      return;
    }

    // Only before GINGERBREAD, and only when the helper does not prefer a chooser, is the
    // wallpaper written directly; every other case exports the photo and opens a "set as" chooser.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !WallpaperHelper.prefersChooser()) {
      // Set the wallpaper directly from the asset stream.
      if (canSetWallpaper) {
        String assetName = getPhotoAssetPath(position);
        if (assetName != "") {
          try {
            // The flag is raised before setStream so that the wallpaper-changed broadcast it
            // causes is reported as a success.
            awaitingWallpaperSet = true;
            InputStream is = getResources().getAssets().open(assetName);
            WallpaperManager wm = WallpaperManager.getInstance(this);

            wm.setStream(is);
            is.close();
          } catch (IOException ioe) {
            awaitingWallpaperSet = false;
            Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
          }
        }
      }
    } else {
      // Export the photo and offer it through a "set as" chooser
      if (canSetWallpaper) {
        String assetName = getPhotoAssetPath(position);
        if (assetName != "") {
          Uri imageUri = null;

          // canSetWallpaper is true at this point because of the early return above, so the export
          // is always given the "wallpaper" base name.
          Uri exportedImageUri = exportPhotoToPictures(position, canSetWallpaper);
          File imageFile = new File(exportedImageUri.getPath());
          String exportedImagePath = imageFile.getAbsolutePath();

          // Looks up an existing MediaStore row by file path, since the scan broadcast may already
          // have indexed the export; otherwise a row is inserted below, but only if the file
          // really exists.
          Cursor cursor = getContentResolver()
              .query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                  new String[] { MediaStore.Images.ImageColumns._ID }, MediaStore.Images.Media.DATA + "=? ",
                  new String[] { exportedImagePath }, null);

          if (cursor != null && cursor.moveToFirst()) {
            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID));
            // Builds a content URI of the form EXTERNAL_CONTENT_URI/<id> for the found row.
            imageUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
          } else {
            if (imageFile.exists()) {
              ContentValues values = new ContentValues();
              values.put(MediaStore.Images.Media.DATA, exportedImagePath);
              imageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            }
          }
          if (cursor != null) {
            cursor.close();
          }

          if (imageUri != null) {
            Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
            intent.setDataAndType(imageUri, "image/*");
            intent.putExtra("mimeType", "image/*");
            Intent chooser = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
            // NEW_TASK starts the chooser in its own task.
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            try {
              startActivity(chooser);
            }
            catch (ActivityNotFoundException anfe) {
              // No activity could be found to handle the Intent. Fall back to another approach.
              if (WallpaperHelper.hasFallback()) {
                WallpaperHelper.showFallback(this);
              } else {
                // Set the wallpaper directly from the source image
                try {
                  if (assetName != "") {
                    try {
                      awaitingWallpaperSet = true;
                      InputStream is = getResources().getAssets().open(assetName);
                      WallpaperManager wm = WallpaperManager.getInstance(this);

                      wm.setStream(is);
                      is.close();
                    } catch (IOException ioe) {
                      awaitingWallpaperSet = false;
                      Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                  }
                } catch (NullPointerException npe) {
                  // ignored
                }
              }
            }
          }
        }
      }
    }
  }

  // Receiver to listen for the wallpaper change intent
  private final class WallpaperChangedReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
      // Wallpaper changes made elsewhere arrive while the flag is false and produce no toast; the
      // flag is reset so only one toast is shown per request.
      if (awaitingWallpaperSet) {
        // Appears to have been set
        Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
        awaitingWallpaperSet = false;
      }
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (outState != null) {
      // Written under the same "CaptionState" key that onCreate and onRestoreInstanceState read.
      outState.putBoolean("CaptionState", captionsVisible);
    }

  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    if (savedInstanceState != null) {
      // Restoring runs after onCreate, so it reads the same saved value again before the base
      // class restores view state.
      captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
    }
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onStart() {
    super.onStart();
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  protected void onPause() {
    super.onPause();
  }

  @Override
  protected void onStop() {
    super.onStop();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Balances the registerReceiver call made in onCreate.
    unregisterReceiver(wallpaperReceiver);
  }

  /**
   * Holds the request code shared between checkPermissionThenSetWallpaper, its dialog listener and
   * onRequestPermissionsResult.
   */
  private int permissionRequestCode;

  @Override
  public final void onPageScrollStateChanged(int state) {
  }

  @Override
  public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    // A swipe can show the current page and its right neighbour together, so both are kept in step
    // with the caption state without animation.
    refreshFragment(position, captionsVisible, false);
    refreshFragment(position + 1, captionsVisible, false);
  }

  @Override
  public final void onPageSelected(int position) {
    pager.pendingState = null;
    // The newly selected page is brought in line with the current caption state without animation.
    refreshFragment(position, captionsVisible, false);
  }

  /**
   * Holds one page per entry in the photo file array and records each instantiated fragment by
   * position for the caption updates.
   */
  public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
    /**
     * Weak references let the activity reach live fragments without keeping destroyed ones in
     * memory; entries are cleared but never removed.
     */
    Map<Integer, WeakReference<Fragment>> fragmentsByPosition = new HashMap<Integer, WeakReference<Fragment>>();

    public PhotoPagerAdapter(FragmentManager fm) {
      super(fm);
    }

    @Override
    public final Fragment getItem(int position) {
      Resources res = getResources();
      Fragment fragment = null;
      if (res != null) {
        String[] fileNames = res.getStringArray(R.array.Gallery117710_photo_files);
        String[] titles = res.getStringArray(R.array.Gallery117710_photo_titles);
        String[] captions = res.getStringArray(R.array.Gallery117710_photo_captions);
        if (fileNames != null && titles != null && captions != null) {
          // All three arrays are indexed by the same position, while getCount uses only the
          // file-name array, so the titles and captions arrays must be at least as long.
          String assetName = "Gallery117710/gallery_407292_374273_117710/" + fileNames[position];
          String title = titles[position];
          String caption = captions[position];
          // New pages are built with the current caption state, so pages created after a toggle
          // match the pages already on screen.
          fragment = PhotoViewerFragment.newInstance(assetName, title, caption, captionsVisible, imageCache);
        }
      }
      return fragment;
    }

    @Override
    public final Object instantiateItem(ViewGroup container, int position) {
      Object object = super.instantiateItem(container, position);
      if (object != null) {
        PhotoViewerFragment fragment = (PhotoViewerFragment) object;
        WeakReference<Fragment> fragmentRef = fragmentsByPosition.get(position);
        if (fragmentRef != null) {
          // The previous reference for this position is cleared before it is replaced, so stale
          // readers see null.
          fragmentRef.clear();
        }
        fragmentsByPosition.put(position, new WeakReference<Fragment>(fragment));
      }
      return object;
    }

    @Override
    public final void destroyItem(ViewGroup container, int position, Object object) {
      super.destroyItem(container, position, object);
      // Only the reference is cleared and the key stays in the map, so the options-menu loop reads
      // a null fragment for this position.
      WeakReference<Fragment> fragmentRef = fragmentsByPosition.get(position);
      if (fragmentRef != null) {
        fragmentRef.clear();
      }
    }

    @Override
    public final int getCount() {
      // The count is read again from resources on every call rather than cached.
      return getResources().getStringArray(R.array.Gallery117710_photo_files).length;
    }
  }
}
