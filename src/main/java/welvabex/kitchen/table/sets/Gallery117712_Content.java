/*
 * Shows a swipeable gallery of bundled image assets, one PhotoViewerFragment per entry in the
 * Gallery117712_photo_files array, and lets the user toggle captions, share the current photo or
 * set it as wallpaper. onCreate wires the pager, adapter, page-change callbacks and a
 * wallpaper-changed receiver. The captionsVisible flag is state shared by all pages and is pushed
 * into fragments through refreshFragment on every scroll, selection and caption toggle. Setting a
 * wallpaper goes through ensureStoragePermission, which calls setAsWallpaper at once or leaves it
 * to onRequestPermissionsResult with request code 2. setAsWallpaper either streams the asset into
 * WallpaperManager or exports it to the public Pictures folder and offers its MediaStore URI
 * through an ACTION_ATTACH_DATA chooser, with wallpaperPending linking the direct path to the
 * receiver's success toast.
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
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * The activity is its own ViewPager page-change listener, so every drag and page selection can
 * reapply the current caption state to the pages involved.
 */
public class Gallery117712_Content extends AndromoActivity
  implements ViewPager.OnPageChangeListener {
  // shared navigation helper
  private static AndromoActivity.NavigationHelper navigationHelper =
    new AndromoActivity.NavigationHelper();

  // setting a wallpaper is offered unless WallpaperSupport reports it as
  // restricted
  private boolean wallpaperSupported = !WallpaperSupport.isSetWallpaperDisabled();

  /**
   * Gates the share action item, the share context entry and createShareIntent; this class never
   * changes it, so sharing stays on.
   */
  private boolean shareEnabled = true;

  /**
   * Caption state used when there is no saved state; when it is false, onCreateOptionsMenu removes
   * the captions toggle from the menu.
   */
  private boolean captionsByDefault = true;

  // custom broadcast receiver that's notified when the device's wall-
  // paper changes
  private final BroadcastReceiver wallpaperReceiver =
    new WallpaperChangeReceiver();

  /**
   * Set to true just before WallpaperManager.setStream and cleared on IOException or by the
   * receiver, so the success toast appears only for wallpaper changes this screen started.
   */
  private boolean wallpaperPending = false;
  /**
   * Field initializers run in declaration order, so captionsByDefault is already set here;
   * onCreate and onRestoreInstanceState overwrite this from the "CaptionState" key.
   */
  private boolean captionsVisible = captionsByDefault;

  /**
   * Obtained once in onCreate and handed to every fragment by getItem, so all pages work with the
   * same cache object.
   */
  private ImageCache imageCache = null;

  int selectedPosition = -1;

  /**
   * Both are assigned in onCreate; the menu handlers, page callbacks and refreshFragment
   * dereference them, so they can run only after onCreate.
   */
  PhotoPagerAdapter pagerAdapter;
  PhotoViewPager pager;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setToolbarTitle(R.string.Gallery117712_activity_title);

    // restore caption state
    if (savedInstanceState != null)
      captionsVisible = savedInstanceState.getBoolean("CaptionState",
                                                      true);
    else
      captionsVisible = captionsByDefault;

    imageCache = ImageCache.getInstance(this);

    // register wallpaper receiver
    IntentFilter wallpaperFilter = new
      IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
    // Registered here and unregistered in onDestroy; the two calls must stay paired, because the
    // receiver writes this activity's wallpaperPending field.
    registerReceiver(wallpaperReceiver, wallpaperFilter);

    // set up ViewPager and pagination callbacks
    pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());

    // The cast requires the photo_main layout set in setContentView to hold a PhotoViewPager with
    // the id pager.
    pager = (PhotoViewPager) findViewById(R.id.pager);

    // specify gap between pages
    int pageMarginPx = (int) TypedValue.applyDimension(TypedValue.
                                                         COMPLEX_UNIT_DIP,
                                                         16,
                                                       getResources().
                                                         getDisplayMetrics());
    // Converts 16 dp to pixels using the screen density, for example 32 px at a density of 2.0;
    // the cast truncates the float result.
    pager.setPageMargin(pageMarginPx);

    pager.setAdapter(pagerAdapter);
    // The listener is registered before the intent jump below, so that jump also reaches
    // onPageSelected and applies the caption state to the starting page.
    pager.setOnPageChangeListener(this);

    // restoreIndexFromIntent is declared further down with an initializer of true; field
    // initializers run before onCreate, so it is already true here.
    if (restoreIndexFromIntent) {
      // get index passed in via intent (if any)
      int position = -1;
      Bundle extras = getIntent().getExtras();

      if (extras != null)
        position = extras.getInt("index_position", -1);

      // -1 is the default when the extra is absent; ViewPager clamps any other value into the
      // range 0 to getCount() - 1.
      if (position != -1)
        pager.setCurrentItem(position, false);
    }

    // ad banner integration
    AdLoader.loadAd(this,
                 (LinearLayout) findViewById(R.id.contentAdLayout),
                 AdConfig.AdUnitIds.CONTENT);
  }

  @Override
  protected boolean isParentReachable() {
    return navigationHelper.isParentReachable(this, "material");
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Gallery117712_activity_title);

  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Photo";
  }

  @Override
  protected boolean isDetailActivity() {
    return true;
  }

  @Override
  public void onBackPressed() {

    super.onBackPressed();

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
  public void onDestroy() {
    super.onDestroy();

    // Undoes the registerReceiver call in onCreate; unregistering a receiver that is not
    // registered throws IllegalArgumentException.
    unregisterReceiver(wallpaperReceiver);
  }

  /**
   * Runs after onStart and repeats the restore done in onCreate; a missing key gives true, not
   * captionsByDefault.
   */
  @Override protected void onRestoreInstanceState(Bundle state) {
    // restore caption state
    if (state != null)
      captionsVisible = state.getBoolean("CaptionState",
                                         true);

    super.onRestoreInstanceState(state);
  }

  @Override
  public void onSaveInstanceState(Bundle state) {
    // The key written here is read back by both onCreate and onRestoreInstanceState.
    super.onSaveInstanceState(state);

    // store current state (whether captions are visible or hidden)
    if (state != null)
      state.putBoolean("CaptionState", captionsVisible);
  }

  @Override
  protected boolean isToolbarEnabled() { return true; }

  @Override
  protected void setContentView() {
    setContentView(R.layout.photo_main);
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected void onStart() {
    super.onStart();

  }

  @Override
  protected int getDetailOverridesResId() {
    // Maps the unpinned detail theme variants to their pinned counterparts, so an UnpinnedNoImage
    // theme becomes PinnedNoImage; any other id is returned unchanged.
    int themeId = super.getDetailOverridesResId();

    // use the pinned variant of the detail theme
    if (themeId == R.style.DetailOverrides_UnpinnedWithBackgroundImage)
      themeId = R.style.DetailOverrides_PinnedWithBackgroundImage;
    else if (themeId == R.style.DetailOverrides_UnpinnedNoImage)
      themeId = R.style.DetailOverrides_PinnedNoImage;

    return themeId;
  }

  @Override
  protected void onStop() {
    super.onStop();

  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().
      getStringArray(R.array.activity_000_classes);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    // Inflation comes first because the removeItem calls below can only drop items the resource
    // has added.
    inflater.inflate(R.menu.photo_viewer_options_menu, menu);

    if (menu != null) {
      if (captionsByDefault == false)
        menu.removeItem(R.id.captions);

      if (wallpaperSupported == false)
        menu.removeItem(R.id.set_as_wallpaper);
    }

    // The share item is added in code with the id R.id.share, so the share case in
    // onOptionsItemSelected handles its clicks.
    if (shareEnabled) {
      MenuItem shareItem = menu.add(Menu.NONE, R.id.share, Menu.NONE,
                                    R.string.options_menu_share);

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
    // Starts as true; only the default branch asks the base class whether it handled the item.
    boolean handled = true;

    int current = pager.getCurrentItem();

    switch (item.getItemId()) {
      case R.id.captions:
        // The flag is flipped first so that both the animated refresh and the loop below read the
        // new state.
        captionsVisible = !captionsVisible;

        // update current (visible) fragment
        refreshFragment(current, captionsVisible, true);

        // update the other fragments still held by the adapter
        for (int i = 0; i < pagerAdapter.getCount(); i++) {
          // Positions that were never instantiated have no entry and give null; a present
          // reference may still be empty after destroyItem or garbage collection, hence the checks
          // below.
          WeakReference<Fragment> fragmentRef = pagerAdapter.fragmentRefs.
            get(i);

          PhotoViewerFragment fragment = null;
          if (fragmentRef != null)
            fragment = (PhotoViewerFragment) fragmentRef.get();

          // The current page was already updated above with animation, so it is skipped
          // here.
          if (i != current && fragment != null)
            fragment.setCaptionsVisible(captionsVisible, false);
        }

        break;

      case R.id.share:
        // Builds a chooser around the current page's asset, the same path the context menu's share
        // entry takes.
        startActivity(createShareIntent(pager.getCurrentItem()));
        break;

      case R.id.set_as_wallpaper:
        // Setting the wallpaper waits until the storage permission is granted, either at once or
        // through the permission callback.
        ensureStoragePermission();
        break;

      default:
        handled = super.onOptionsItemSelected(item);
    }

    return handled;
  }

  /**
   * As an inner class it reads and clears the enclosing activity's wallpaperPending; any wallpaper
   * change while that flag is set counts as success.
   */
  private final class WallpaperChangeReceiver extends BroadcastReceiver {
    @Override public final void onReceive(Context context, Intent intent) {
      /* if we were trying to set the wallpaper, assume that this
         broadcast means it completed successfully */
      if (wallpaperPending) {
        Toast.makeText(context,
                       R.string.wallpaper_set_successfully,
                       Toast.LENGTH_LONG).show();

        // clear pending state
        wallpaperPending = false;
      }
    }
  }

  @Override
  public final void onPageScrollStateChanged(int state) {
  }

  /**
   * While a drag is in progress both visible pages, position and position + 1, get the current
   * caption state without animation; refreshFragment drops position + 1 past the last page, for
   * example 5 on a five-photo gallery.
   */
  @Override
  public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    // refresh this page and the next one, if any
    refreshFragment(position, captionsVisible, false);
    refreshFragment(position + 1, captionsVisible, false);
  }

  @Override
  public final void onPageSelected(int position) {
    pager.pendingState = null;

    refreshFragment(position, captionsVisible, false);
  }

  /**
   * instantiateItem returns the fragment the adapter already holds for the position or has getItem
   * create one, and the override below also records it in fragmentRefs.
   */
  private void refreshFragment(int position,
                               boolean showCaption,
                               boolean animate) {
    // sanity check
    if (position < 0 || position >= pagerAdapter.getCount())
      return;

    // The cast holds because getItem only ever creates PhotoViewerFragment instances.
    PhotoViewerFragment fragment =
      (PhotoViewerFragment) pagerAdapter.instantiateItem(pager, position);

    if (fragment != null)
      fragment.setCaptionsVisible(showCaption, animate);
  }

  /**
   * Only read in onCreate and never changed here, so an index passed in the intent is always used.
   */
  private boolean restoreIndexFromIntent = true;

  private Uri exportPhotoToPictures(int position, boolean forWallpaper) {
    final String SUBDIRECTORY = android.os.
      Environment.DIRECTORY_PICTURES;
    final String SUBDIR_NAME = "Kitchen Table Sets";

    File destination = null;
    Uri destinationUri = null;
    String assetPath = getPhotoAssetPath(position);

    if (assetPath != "") {
      // get filename from asset URI
      Uri assetUri = Uri.parse(assetPath);

      if (assetUri != null) {
        String filename = assetUri.getLastPathSegment();
        // The extension keeps its dot, so "beach.jpg" gives ".jpg".
        String fileExtension =
          filename.substring(filename.lastIndexOf("."));

        // For a wallpaper export the base name becomes "wallpaper" and the original extension is
        // kept, giving wallpaper.jpg, then wallpaper1.jpg and so on.
        if (forWallpaper) {
          if (filename != null && !"".equals(filename)) {
            fileExtension =
              filename.substring(filename.lastIndexOf("."));
            filename = "wallpaper";
          } else {
            filename = "wallpaper";
            fileExtension = ".jpg";
          }
        } else {
          // Otherwise the asset's own file name is kept, and "image.jpg" is used only when the
          // last path segment is empty.
          if (filename == null || "".equals(filename)) {
            filename = "image";
            fileExtension = ".jpg";
          }
        }

        File destDir = null;

        // get a handle on the shared images directory
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
          // From API 8 the public Pictures directory is asked for directly; older builds compose
          // the same path by hand from the external storage root.
          destDir =  new File(android.os.Environment.getExternalStoragePublicDirectory
                            (SUBDIRECTORY), File.separator + SUBDIR_NAME);
        } else {
          final String dataDir = android.os.Environment.getExternalStorageDirectory()
            + File.separator
            + android.os.Environment.DIRECTORY_PICTURES
            + File.separator + SUBDIR_NAME;

          destDir =  new File(dataDir);
        }

        // mkdirs also creates any missing parent directories.
        if (!destDir.exists())
          destDir.mkdirs();

        // generate a unique filename in the destination directory
        String destinationUrl = destDir.getAbsolutePath();

        if (destinationUrl != null)
          destinationUrl = uniqueFileUrl(destinationUrl, filename,
                                         fileExtension);

        if (destinationUrl != null) {
          destinationUri = Uri.parse(destinationUrl);

          if (destinationUri != null)
            destination = new File(destinationUri.getPath());
        }

        if (destination != null) {
          // read the asset data and write it to file
          try {
            // openFd needs the asset to be stored uncompressed in the package; otherwise it throws
            // an IOException, which the catch below handles.
            copyAssetToFile(getResources().
                              getAssets().
                              openFd(assetPath),
                            destination);

            // notify the media scanner that we created a new file
            Intent mediaScannerIntent = new
              Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                     destinationUri);

            // The scan gets the new file into MediaStore, which setAsWallpaper then queries by
            // file path.
            sendBroadcast(mediaScannerIntent);
          } catch (IOException e) {
            e.printStackTrace();
            destination.delete();
            Toast.makeText(this,
              R.string.failed_to_set_wallpaper,
              Toast.LENGTH_LONG).
              show();
          }
        }

        return destinationUri;
      }
    }

    return null;
  }

  private static String uniqueFileUrl(String directory, String baseFilename,
                                      String extension) {
    // append a counter to the name until no such file exists
    String filename = baseFilename + extension;
    File f = new File(directory, filename);

    for (int i = 0; f.exists(); f = new File(directory, filename)) {
      i++;
      filename = baseFilename + i + extension;
    }

    return ("file://" + directory + File.separator + filename);
  }

  /**
   * Streams the asset through an 8 KiB buffer into the file and closes both streams in finally;
   * any IOException from copying or closing is printed and rethrown to the caller.
   */
  private static void copyAssetToFile(AssetFileDescriptor descriptor,
                                      File file) throws IOException {
    byte[] buffer = new byte[8192];
    BufferedInputStream input = null;
    BufferedOutputStream output = null;

    try {
      input = new BufferedInputStream(descriptor.createInputStream());
      output = new BufferedOutputStream(new FileOutputStream(file));

      int read;
      // read returns -1 at end of stream, and only the bytes actually read are written, because
      // the last chunk is usually shorter than the buffer.
      while ((read = input.read(buffer)) != -1)
        output.write(buffer, 0, read);
    } catch (IOException e) {
      e.printStackTrace();
      throw e;
    } finally {
      try {
        if (input != null)
          input.close();

        if (output != null)
          output.close();
      } catch (IOException e) {
        e.printStackTrace();
        throw e;
      }
    }
  }

  /**
   * The group id, not the item id, tells the entries apart: 1 is wallpaper and 3 is share,
   * matching the cases in onContextItemSelected, and every item id is Menu.NONE.
   */
  @Override public void onCreateContextMenu(ContextMenu menu, View v,
                                            ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, v, menuInfo);

    menu.setHeaderTitle(R.string.photo_context_menu_title);

    // add menu entry for setting photo as wallpaper
    if (wallpaperSupported)
      menu.add(1, Menu.NONE, Menu.NONE, R.string.photo_context_menu_wallpaper);

    if (shareEnabled)
      menu.add(3, Menu.NONE, Menu.NONE, R.string.photo_context_menu_share);
  }

  @Override public boolean onContextItemSelected(MenuItem item) {
    boolean handled = true;

    int position = pager.getCurrentItem();

    if (position != -1) {
      switch (item.getGroupId()) {
        case 1:
          // set as wallpaper
          if (wallpaperSupported)
            ensureStoragePermission();

          break;

        // Group 2 is accepted as handled but does nothing, since no entry with that group is
        // added.
        case 2:
          break;

        case 3:
          // share
          if (shareEnabled) {
            Intent shareIntent = createShareIntent(position);

            // createShareIntent gives null when sharing is disabled or the page has no asset, and
            // then nothing is started.
            if (shareIntent != null)
              startActivity(shareIntent);
          }

          break;

        default:
          handled = super.onContextItemSelected(item);
      }

    }
    else {
      handled = super.onContextItemSelected(item);
    }

    return handled;
  }

  /**
   * Stored so that the dialog's listener requests with the same code, 2, that the direct request
   * uses and onRequestPermissionsResult matches.
   */
  private int permissionRequestCode;

  /**
   * When the permission is already granted, the wallpaper is set at once. After an earlier denial,
   * a rationale dialog comes first and only its OK button requests the permission; otherwise the
   * request is made directly. In both request cases the outcome arrives later in
   * onRequestPermissionsResult.
   */
  private void ensureStoragePermission() {
    int requestCode = 2;
    permissionRequestCode = requestCode;

    if (ContextCompat.checkSelfPermission(this,
                                          Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

      if (ActivityCompat.
        shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        String message = getString(R.string.file_save_permission_request);

        DialogInterface.OnClickListener listener =
          new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
              // Cancel reaches the default case and does nothing, so the wallpaper is not set and
              // no request is made.
              switch(which) {
                case DialogInterface.BUTTON_POSITIVE:
                  ActivityCompat.
                    requestPermissions(Gallery117712_Content.this,
                                       new String[] {
                                         Manifest.permission.WRITE_EXTERNAL_STORAGE
                                       },
                                       permissionRequestCode);
                  break;
                default:
                  break;
              }
            }
          };

        new android.support.v7.app.AlertDialog.Builder(this).
          setMessage(message).
          setPositiveButton(android.R.string.ok, listener).
          setNegativeButton(android.R.string.cancel, listener).
          create().
          show();

      }
      else
        // No explanation needed, we can request the permission.
        ActivityCompat.
          requestPermissions(this,
                             new String[] {
                               Manifest.permission.WRITE_EXTERNAL_STORAGE
                             },
                             requestCode);
    }
    else
      setAsWallpaper(pager.getCurrentItem());
  }

  /**
   * Handles only request code 2; an empty grantResults means the request was cancelled. The page
   * used is the one current when the result arrives.
   */
  @Override public void onRequestPermissionsResult(int requestCode,
                                                   String permissions[], int[] grantResults) {
    switch (requestCode) {
      case 2: {
        /* If request is cancelled, the result arrays are empty. */
        if (grantResults.length > 0 &&
          grantResults[0] == PackageManager.PERMISSION_GRANTED) {

          int position = pager.getCurrentItem();
          if (requestCode == 2)
            setAsWallpaper(position);

        }

        return;
      }

    }

    // Any other request code goes to the base class.
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
  }

  /**
   * Wraps an ACTION_SEND intent of type image/jpeg in a chooser; EXTRA_STREAM is a content URI
   * made by appending the asset path to the app's provider authority. It returns null when sharing
   * is disabled or the page has no asset.
   */
  private Intent createShareIntent(int position) {
    Intent shareIntent = null;

    if (shareEnabled) {
      Intent sendIntent = null;
      if (shareEnabled) {
        sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("image/jpeg");

        // get handle to current image asset
        String assetPath = getPhotoAssetPath(position);

        if (assetPath != "") {
          Uri contentUri =
            Uri.parse("content://welvabex.kitchen.table.sets.provider.FileAssetProvider/" +
              assetPath);

          sendIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
        }
        else
          sendIntent = null;
      }
      else
        sendIntent = null;

      if (sendIntent != null) {
        String chooserTitle = getString(R.string.share_using);
        shareIntent = Intent.createChooser(sendIntent, chooserTitle);
      }
    }

    return shareIntent;
  }

  /**
   * Returns the gallery folder prefix plus the file name for a position, and "" for positions
   * outside the array or blank entries; getItem uses the same prefix, so the fragments, shares and
   * exports all refer to the same asset.
   */
  private String getPhotoAssetPath(int position) {
    Resources r = getResources();

    String[] filenames =
      r.getStringArray(R.array.Gallery117712_photo_files);

    String filePath = "";

    if (position >= 0 && position < filenames.length &&
      !filenames[position].isEmpty())
      filePath = "Gallery117712/gallery_407292_374273_117712/" +
        filenames[position];

    return filePath;
  }

  /**
   * Below API 9, when WallpaperHelper does not prefer a chooser, the asset goes straight into
   * WallpaperManager; otherwise it is exported, given a MediaStore URI and offered through an
   * ACTION_ATTACH_DATA chooser.
   */
  private void setAsWallpaper(int position) {
    Uri imageUri = null;

    if (wallpaperSupported) {
      // Below API 9, when WallpaperHelper does not prefer a chooser, the asset is streamed straight
      // into WallpaperManager. Otherwise the photo is exported and offered to other apps through
      // ACTION_ATTACH_DATA.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD &&
        !WallpaperHelper.prefersChooser()) {
        // set the wallpaper directly from the asset
        String assetPath = getPhotoAssetPath(position);

        if (assetPath != "") {
          try {
            // The flag is set before setStream so that the broadcast that setStream triggers finds
            // it set and shows the success toast.
            wallpaperPending = true;
            InputStream assetStream = getResources().getAssets().open(assetPath);
            WallpaperManager wpm = WallpaperManager.getInstance(this);
            wpm.setStream(assetStream);
            assetStream.close();
          } catch (IOException ioe) {
            // clear pending state
            wallpaperPending = false;
            // alert user that we failed
            Toast.makeText(this,
              R.string.failed_to_set_wallpaper,
              Toast.LENGTH_LONG).
              show();
          }
        }
      } else if (wallpaperSupported) {
        String assetPath = getPhotoAssetPath(position);

        if (assetPath != "") {
          // wallpaperSupported is true in this branch, so the export is named "wallpaper" plus the
          // asset's extension.
          Uri exportedUri = exportPhotoToPictures(position, wallpaperSupported);

          File imageFile = new File(exportedUri.getPath());

          String filePath = imageFile.getAbsolutePath();

          // Looks up the MediaStore row whose DATA column equals the exported file's absolute
          // path.
          Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                           new String[] {
                               MediaStore.Images.ImageColumns._ID
                           },
                           MediaStore.Images.ImageColumns.DATA + "=? ",
                           new String[] {
                               filePath
                           }, null);

          // try to get the content:// URI
          if (cursor != null && cursor.moveToFirst()) {
            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
            // Builds the content URI for the image from its row id, for example id 42 gives the
            // external images URI followed by /42.
            imageUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
          }
          // if we couldn't find it, try inserting it
          else if (imageFile.exists()) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DATA, filePath);

            // If the scan has not indexed the file yet, a row is inserted with just its path, and
            // the returned URI is used instead.
            imageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
          }
          if (cursor != null) {
            cursor.close();
          }

          if (imageUri != null) {
            Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
            intent.setDataAndType(imageUri, "image/*");
            intent.putExtra("mimeType", "image/*");

            String chooserTitle =
              getString(R.string.set_as_chooser_title);
            intent = Intent.createChooser(intent, chooserTitle);
            // NEW_TASK lets the chooser and the app the user picks start in their own task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            try {
              startActivity(intent);
            } catch (ActivityNotFoundException anfe) {
              // With no app able to take ACTION_ATTACH_DATA, WallpaperHelper's fallback is shown
              // if it has one; otherwise the asset is streamed into WallpaperManager as on the
              // direct path.
              if (WallpaperHelper.hasFallback())
                WallpaperHelper.showFallback(this);
              else {
                try {
                  if (assetPath != "") {
                    try {
                      wallpaperPending = true;
                      InputStream assetStream = getResources().getAssets().open(assetPath);
                      WallpaperManager wpm = WallpaperManager.getInstance(this);
                      wpm.setStream(assetStream);
                      assetStream.close();
                    } catch (IOException ioe) {
                      // clear pending state
                      wallpaperPending = false;
                      // alert user that we failed
                      Toast.makeText(this,
                        R.string.failed_to_set_wallpaper,
                        Toast.LENGTH_LONG).
                        show();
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

  /**
   * Builds one PhotoViewerFragment per photo file and keeps weak references to the instantiated
   * fragments, so that the activity can reach pages that already exist without holding on to them.
   */
  public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
    // weak references to the fragments instantiated for each position
    Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<>();

    public PhotoPagerAdapter(FragmentManager fm) {
      super(fm);
    }

    @Override
    public final void destroyItem(ViewGroup container, int position,
                                  Object object) {
      // Clears the reference but leaves the map entry, so a later get can return a reference whose
      // fragment is already gone.
      super.destroyItem(container, position, object);

      WeakReference<Fragment> fragmentRef = fragmentRefs.get(position);
      if (fragmentRef != null)
        fragmentRef.clear();
    }

    @Override
    public final int getCount() {
      // The count is read from the resource array on each call, so the pager always shows exactly
      // as many pages as there are entries.
      return Gallery117712_Content.this.getResources().
        getStringArray(R.array.Gallery117712_photo_files).length;
    }

    @Override
    public final Fragment getItem(int position) {
      // The titles and captions arrays are indexed at the same position, so they must be at least
      // as long as the photo files array.
      PhotoViewerFragment fragment = null;
      Resources res = Gallery117712_Content.this.getResources();

      if (res != null) {
        String[] filenames =
          res.getStringArray(R.array.Gallery117712_photo_files);
        String[] titles =
          res.getStringArray(R.array.Gallery117712_photo_titles);
        String[] captions =
          res.getStringArray(R.array.Gallery117712_photo_captions);

        if (filenames != null && titles != null && captions != null)
          fragment = PhotoViewerFragment.newInstance(
            "Gallery117712/gallery_407292_374273_117712/" + filenames[position],
            titles[position], captions[position],
            Gallery117712_Content.this.captionsVisible,
            Gallery117712_Content.this.imageCache);
      }

      return fragment;
    }

    @Override
    public final Object instantiateItem(ViewGroup container, int position) {
      // The superclass returns the fragment it already holds for the position or builds a new one
      // through getItem.
      Object item = super.instantiateItem(container, position);

      if (item != null) {
        PhotoViewerFragment fragment = (PhotoViewerFragment) item;

        // replace any stale reference for this position
        WeakReference<Fragment> fragmentRef = fragmentRefs.get(position);
        if (fragmentRef != null)
          fragmentRef.clear();

        // Replaces the entry for this position, so the map holds at most one reference per page.
        fragmentRefs.put(position, new WeakReference<Fragment>(fragment));
      }

      return item;
    }
  }

}
