package welvabex.kitchen.table.sets;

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

/** Activity that shows the Gallery117715 photos in a pager. */
public class Gallery117715_Content extends AndromoActivity
    implements ViewPager.OnPageChangeListener {
  /** This is our PagerAdapter class, which holds references to our fragments. */
  public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
    // Maps each position to its loaded fragment, so that caption display
    // changes can be applied to all of the loaded fragments.
    Map<Integer, WeakReference<Fragment>> fragmentRefs =
        new HashMap<>();

    /**
     * Constructs a new PhotoPagerAdapter instance.
     *
     * @param fm    the {@link FragmentManager} to delegate into for fragment
     *              management.
     */
    public PhotoPagerAdapter(final FragmentManager fm) {
      super(fm);
    }

    @Override
    public final void destroyItem(final ViewGroup container, final int position,
                                  final Object object) {
      // Only the weak reference is cleared. The map entry for the position stays, so later lookups
      // can find a reference whose get() returns null.
      super.destroyItem(container, position, object);
      // clear our weak reference; there's no need to hang on to the fragment
      // data structure in this case.
      WeakReference<Fragment> ref = fragmentRefs.get(position);
      if (ref != null) {
        ref.clear();
      }
    }

    /**
     * The count comes from the file array alone. getItem indexes the title and caption arrays with
     * the same position, so both must be at least this long.
     */
    @Override
    public final int getCount() {
      // use the number of photo file paths to figure out how many are defined
      // in the dataset
      return getResources()
          .getStringArray(R.array.Gallery117715_photo_files).length;
    }

    @Override
    public final Fragment getItem(final int position) {

      // default return value (assume failure)
      Fragment resultFragment = null;

      Resources res = getResources();

      // validate that our resources are accessible before using them
      if (res != null) {

        // gather all of our string data from resources
        String[] filePaths = res
            .getStringArray(R.array.Gallery117715_photo_files);
        String[] titleStrings = res
            .getStringArray(R.array.Gallery117715_photo_titles);
        String[] captionStrings = res
            .getStringArray(R.array.Gallery117715_photo_captions);

        // validate that we have some fields defined before constructing the
        // new fragment instance
        if (filePaths != null && titleStrings != null && captionStrings != null) {
          // The asset path is the fixed gallery folder plus the file entry, e.g. entry "a.jpg"
          // gives Gallery117715/gallery_407292_374273_117715/a.jpg. captionsVisible is read at
          // creation, so fragments built later pick up the current toggle.
          resultFragment =
              PhotoViewerFragment.newInstance
                  (
                      "Gallery117715/gallery_407292_374273_117715/" + filePaths[position],
                      titleStrings[position],
                      captionStrings[position],
                      captionsVisible,
                      photoCache
                  );
        }
      }

      // return the constructed fragment instance
      return resultFragment;
    }

    /**
     * Called by the pager and by applyCaptionsAt. For a position that is already loaded, the super
     * method returns the existing fragment, and the map entry is replaced each time.
     */
    @Override
    public final Object instantiateItem(final ViewGroup container,
                                        final int position) {
      // delegate into the super method to create or retrieve the relevant
      // fragment instance
      Object item = super.instantiateItem(container, position);

      // cast to our fragment type so we can save weakrefs to it
      if (item != null) {
        PhotoViewerFragment fragment = (PhotoViewerFragment) item;
        WeakReference<Fragment> ref = fragmentRefs.get(position);
        if (ref != null) {
          ref.clear();
        }

        // save a reference to the fragment
        fragmentRefs.put(position,
            new WeakReference<Fragment>(fragment));

      }

      // return the fragment obtained
      return item;
    }
  }

  /** The image cache handed to the photo fragments. */
  private ImageCache photoCache = null;

  /** The PagerAdapter instance. */
  PhotoPagerAdapter adapter;
  /** The ViewPager instance. */
  PhotoViewPager pager;
  /** The start index position, -1 if none. */
  int startIndex = -1;
  /**
   * If true, use the index defined in the launching Intent's "index_position"
   * extra to determine which fragment to load initially.
   */
  private boolean useIntentIndex = true;
  /** If true, enable wallpaper menu option. */
  private boolean wallpaperEnabled = !WallpaperSupport.isSetWallpaperDisabled();
  /** If true, enable share menu option. */
  private boolean shareEnabled = true;
  /** If true, show the captions by default. */
  private boolean captionsDefault = true;

  /** This receiver watches for wallpaper set messages */
  private final BroadcastReceiver wallpaperReceiver =
      new WallpaperChangeReceiver();
  /** Indicates whether we are awaiting a post-wallpaper callback. */
  private boolean wallpaperPending = false;

  /** Indicates whether the captions are being displayed currently. */
  private boolean captionsVisible = captionsDefault;

  /**
   * Copies a given photo asset to external storage, so it can be used outside
   * the app. Optionally renames the output file image.
   */
  private Uri copyPhotoToPictures(int index, boolean renameToWallpaper) {

    String baseFileName = "image";
    String fileExtension = ".jpg";

    // acquire a photo asset file Uri
    String assetFileName = getPhotoAssetPath(index);
    Uri assetFileUri = null;
    File outputFile = null;

    if (assetFileName != "") {
      assetFileUri = Uri.parse(assetFileName);
    }

    // ensure we have the asset's location
    if (assetFileUri != null) {

      // grab file name and extension
      String assetFileNameArg = assetFileUri.getLastPathSegment();
      // Takes everything from the last dot on, dot included, e.g. "photo.png" gives ".png".
      String assetFileExt =
          assetFileNameArg.substring(assetFileNameArg.lastIndexOf("."));

      // optionally, rename for wallpaper
      if (renameToWallpaper) {
        // When renaming, the base becomes "wallpaper" but the asset's extension is kept.
        // "photo.png" is written as wallpaper.png, or as wallpaper1.png if that file already
        // exists.
        if (assetFileNameArg != null && !"".equals(assetFileNameArg)) {
          baseFileName = "wallpaper";
          fileExtension =
              assetFileNameArg.substring(assetFileNameArg.lastIndexOf("."));
        } else {
          baseFileName = "wallpaper";
          fileExtension = ".jpg";
        }
      }

      // otherwise, keep the asset's own file name
      else {
        if (assetFileNameArg == null || "".equals(assetFileNameArg)) {
          baseFileName = "image";
          fileExtension = ".jpg";
        } else {
          baseFileName = assetFileNameArg;
          fileExtension = assetFileExt;
        }
      }

      // create output directory
      File outputDirectory;

      // Below API 8 the Pictures folder is built by hand under the external storage root.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
        outputDirectory = new File(
            Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES),
            File.separator + "Kitchen Table Sets");
      } else {
        outputDirectory = new File(Environment.getExternalStorageDirectory() +
            File.separator + "Pictures" + File
            .separator + "Kitchen Table Sets");
      }

      if (!outputDirectory.exists()) {
        // If the directory cannot be created, opening the output file throws IOException, which is
        // caught below and only printed.
        outputDirectory.mkdirs();
      }

      // map our asset path into the filesystem, optionally renaming
      String outputFilePath = null;
      String filePathNew = outputDirectory.getAbsolutePath();

      // output file name for minimal collision
      if (filePathNew != null) {
        outputFilePath = uniqueFileUri(filePathNew, baseFileName, fileExtension);
      }

      // create our output file and copy the content data
      // be sure to notify the system about the new file afterwards
      if (outputFilePath != null) {

        // From here assetFileUri holds the output file's URI. That is what the media scanner is
        // told about and what the method returns.
        assetFileUri = Uri.parse(outputFilePath);

        if (assetFileUri != null) {
          outputFile = new File(assetFileUri.getPath());
        }
      } else {
        assetFileUri = null;
      }

      // were we successful in obtaining a file path?
      if (outputFile != null) {

        // using input stream, write the contents of the asset into the
        // new file
        try {
          // openFd works only for assets stored uncompressed in the package; a compressed asset
          // makes it throw IOException.
          AssetFileDescriptor assetFd =
              getResources().getAssets().openFd(assetFileName);
          copyStream(assetFd, outputFile);

          // Once done, we notify the media scanner
          Intent mediaScanIntent =
              new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, assetFileUri);
          // The scan puts the copy into MediaStore, where setAsWallpaper looks it up by path.
          sendBroadcast(mediaScanIntent);

        } catch (IOException e) {
          // After a failed copy the output URI is still returned; the partial file is deleted
          // and the user is told.
          e.printStackTrace();
          outputFile.delete();
          Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
        }
      }

    }

    // This is null only when the asset path was empty or no output path could be built.
    return assetFileUri;
  }

  /** Returns a file:// URI for the first unused file name in the given folder. */
  private static String uniqueFileUri(String dirName, String baseFileName,
      String extension) {

    String fileName = baseFileName + extension;

    int i = 0;

    File outputFile = new File(dirName, fileName);

    // Probes numbered names until one is free: image.jpg, image1.jpg, image2.jpg, and so on.
    while (outputFile.exists()) {
      ++i;
      fileName = baseFileName + i + extension;
      outputFile = new File(dirName, fileName);
    }

    return "file://" + dirName + File.separator + fileName;
  }

  /**
   * Always 2 when a request is made. onRequestPermissionsResult acts only on code 2, so the dialog
   * path and the direct request must use the same value.
   */
  private int permissionRequestCode;

  /** Requests write permission when necessary, and sets the current photo as wallpaper. */
  private void savePhotoWithPermission() {

    // We need to request permission to write to external storage before copying the photo there.
    permissionRequestCode = 2;
    // Only with the permission already granted is the wallpaper set here. Otherwise it is set in
    // onRequestPermissionsResult once the user grants it.
    if (ContextCompat.checkSelfPermission(this,
        android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
        PackageManager.PERMISSION_GRANTED) {
      // Permission is not granted
      // Should we show an explanation?

      if (android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(this,
          android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        // Show an explanation to the user; the permission is requested
        // once the user accepts it.

        String permissionNeededMsg = getString(R.string.file_save_permission_request);

        DialogInterface.OnClickListener requestStoragePermission =
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                // The request is deferred until the user accepts the rationale. Any other button
                // leaves without asking.
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                    android.support.v4.app.ActivityCompat.requestPermissions(Gallery117715_Content.this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionRequestCode);
                    break;

                  case DialogInterface.BUTTON_NEGATIVE:
                    break;
                }
              }
            };
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(permissionNeededMsg)
                .setPositiveButton(android.R.string.ok, requestStoragePermission).
                setNegativeButton(android.R.string.cancel, requestStoragePermission)
                .create()
                .show();
      } else {

        // No explanation needed, we can request the permission.

        android.support.v4.app.ActivityCompat.requestPermissions(this,
            new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
            2);
      }
    } else {
      // Permission has already been granted
      setAsWallpaper(pager.getCurrentItem());
    }
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {

    final int MY_GROUP_ID = 1;

    boolean result = false;
    int position = pager.getCurrentItem();
    if (position != -1) {
      // Group ids match those added in onCreateContextMenu: 1 for wallpaper, 3 for share.
      switch (item.getGroupId()) {

        case MY_GROUP_ID:
          if (wallpaperEnabled) {
            savePhotoWithPermission();
          }
          // The item counts as handled even when the wallpaper feature is disabled.
          result = true;
          break;

        case 2:
          // reserved
          result = true;
          break;

        case 3:
          if (shareEnabled) {
            Intent intent = createShareIntent(position);
            if (intent != null) {
              startActivity(intent);
            }
          }
          result = true;
          break;

        default:
          result = super.onContextItemSelected(item);
      }
    } else {
      result = super.onContextItemSelected(item);
    }
    return result;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setToolbarTitle(R.string.Gallery117715_activity_title);

    // check for saved instance state information
    if (savedInstanceState != null) {
      // When the key is absent, captions default to shown.
      captionsVisible =
          savedInstanceState.getBoolean("CaptionState",
              true);
    } else {
      // no saved instance state
      captionsVisible = captionsDefault;
    }

    // create a new image cache instance
    photoCache = ImageCache.getInstance(this);

    // wire up our wallpaper receiver
    IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
    // Registered here and unregistered in onDestroy, so a wallpaper change can still be reported
    // while the activity is stopped.
    registerReceiver(wallpaperReceiver, filter);

    adapter = new PhotoPagerAdapter(getSupportFragmentManager());
    pager = (PhotoViewPager) findViewById(R.id.pager);

    // Set a 16dp margin between pages.
    float pageMarginPx = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, 16,
        getResources().getDisplayMetrics());

    // 16dp is converted for the screen density and the cast truncates it, e.g. density 1.5 gives
    // 24px and density 2.625 gives 42px.
    pager.setPageMargin((int) pageMarginPx);
    pager.setAdapter(adapter);
    pager.setOnPageChangeListener(this);

    // load, if requested
    if (useIntentIndex) {
      Bundle extras = getIntent().getExtras();
      int indexPosition = -1;

      if (extras != null) {
        indexPosition = extras.getInt("index_position", -1);
      }

      // -1 means the extra was absent. Any other value goes to the pager unchecked, without a
      // smooth scroll.
      if (indexPosition != -1) {
        pager.setCurrentItem(indexPosition, false);
      }
    }

    AdLoader.loadAd(this,
        (LinearLayout) findViewById(R.id.contentAdLayout),
        AdConfig.AdUnitIds.CONTENT
    );
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View v,
                                  ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, v, menuInfo);
    menu.setHeaderTitle(R.string.photo_context_menu_title);
    if (wallpaperEnabled) {
      // These group ids are what onContextItemSelected switches on.
      menu.add(1, Menu.NONE, Menu.NONE, R.string.photo_context_menu_wallpaper);
    }
    if (shareEnabled) {
      menu.add(3, Menu.NONE, Menu.NONE, R.string.photo_context_menu_share);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(final Menu menu) {

    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.photo_viewer_options_menu, menu);

    if (menu != null) {
      // When captions are off by default, the toggle item is removed, so captions stay hidden.
      if (!captionsDefault) {
        menu.removeItem(R.id.captions);
      }

      if (!wallpaperEnabled) {
        menu.removeItem(R.id.set_as_wallpaper);
      }

    }

    // The share item is added in code with R.id.share, so onOptionsItemSelected handles it like an
    // inflated item.
    if (shareEnabled) {
      // add the share item
      MenuItem shareItem =
          menu.add(Menu.NONE, R.id.share, Menu.NONE,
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
  public void onDestroy() {
    super.onDestroy();
    // This pairs with the registration in onCreate. Unregistering a receiver that is not
    // registered throws IllegalArgumentException.
    unregisterReceiver(wallpaperReceiver);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {

    boolean result = false;
    int id = item.getItemId();

    switch (id) {
      case R.id.captions: {

        // toggle captions preference
        captionsVisible = !captionsVisible;

        // apply new display setting for current view pager position
        int position = pager.getCurrentItem();

        // apply the change immediately with animation
        applyCaptionsAt(position, captionsVisible, true);

        // update all other fragments without animation
        for (int i = 0; i < adapter.getCount(); i++) {
          // Only fragments still held are updated here. The rest read captionsVisible when getItem
          // creates them again.
          WeakReference<Fragment> ref = adapter.fragmentRefs.get(i);
          PhotoViewerFragment fragment =
              (ref != null) ? (PhotoViewerFragment) ref.get() : null;

          if (i != position && fragment != null) {
            fragment.setCaptionsVisible(captionsVisible, false);
          }
        }

        result = true;
        break;
      }
      case R.id.share: {
        // show the chooser for sharing the image asset
        startActivity(createShareIntent(pager.getCurrentItem()));
        result = true;
        break;
      }
      case R.id.set_as_wallpaper: {
        savePhotoWithPermission();
        result = true;
        break;
      }
      default: {
        // allow parent to process options item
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
  public void onRequestPermissionsResult(int requestCode,
                                         String permissions[], int[] grantResults) {
    switch (requestCode) {
      case 2:
        // An empty result means the request was interrupted, and nothing is set then.
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

          // This uses the page shown when the result arrives, which may differ from the page shown
          // when the request started.
          setAsWallpaper(pager.getCurrentItem());
        }
        break;

      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    if (savedInstanceState != null) {
      // This runs after onStart and reads the same key as onCreate. The value written in
      // onSaveInstanceState must use this key too.
      captionsVisible =
          savedInstanceState.getBoolean("CaptionState",
              true);
    }
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  public void onSaveInstanceState(final Bundle outState) {
    super.onSaveInstanceState(outState);

    if (outState != null) {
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
    setContentView(R.layout.photo_main);
  }

  /** Shows or hides the captions of the fragment at the given position. */
  private void applyCaptionsAt(int position, boolean show, boolean animate) {
    // Out-of-range positions are ignored, e.g. page + 1 past the last page.
    if (position >= 0 && position < adapter.getCount()) {
      PhotoViewerFragment fragment =
          (PhotoViewerFragment) adapter.instantiateItem(pager, position);
      if (fragment != null) {
        fragment.setCaptionsVisible(show, animate);
      }
    }
  }

  /**
   * Internal utility function for copying the content of a given
   * AssetFileDescriptor into a local filesystem output file.
   */
  private static void copyStream(AssetFileDescriptor fd, File outputFile)
      throws IOException {

    final int FILE_BUFFER = 8192;
    InputStream is = null;
    OutputStream os = null;

    try {
      byte[] data = new byte[FILE_BUFFER];
      int length = -1;

      is = new BufferedInputStream(fd.createInputStream());
      os = new BufferedOutputStream(new FileOutputStream(outputFile));

      // Each read fills up to 8192 bytes, e.g. a 20000-byte asset takes at least three reads:
      // 8192, 8192 and 3616.
      while ((length = is.read(data)) != -1) {
        os.write(data, 0, length);
      }

      // These streams are closed again in finally. A second close on these buffered streams has no
      // effect.
      is.close();
      os.close();
    } catch (IOException e) {
      e.printStackTrace();
      throw e;
    }
    // clean up and close all streams
    finally {
      try {
        if (is != null) {
          is.close();
        }

        if (os != null) {
          os.close();
        }
      } catch (IOException e) {
        e.printStackTrace();
        throw e;
      }
    }
  }

  /**
   * Creates a share intent using the current photo asset, wrapped in a
   * chooser dialog.
   */
  private Intent createShareIntent(int position) {

    Intent intent = null;
    Intent shareIntent = null;

    if (shareEnabled) {
      shareIntent = new Intent(Intent.ACTION_SEND);

      if (shareEnabled) {
        shareIntent.setType("image/jpeg");
        String photoPath = getPhotoAssetPath(position);
        // The stream is addressed through the FileAssetProvider authority with the asset path
        // appended, so the receiving app reads it from that provider.
        if (photoPath != "") {
          shareIntent.putExtra(Intent.EXTRA_STREAM,
              Uri.parse(
                  "content://welvabex.kitchen.table.sets.provider.FileAssetProvider/"
                  + photoPath));
        } else {
          shareIntent = null;
        }
      } else {
        shareIntent = null;
      }

      if (shareIntent != null) {
        intent = Intent.createChooser(shareIntent,
            getString(R.string.share_using));
      }
    }
    return intent;
  }

  /**
   * Utility method for checking asset string array for a file path. If missing
   * or invalid, returns the empty string.
   */
  private String getPhotoAssetPath(int position) {

    // grab all of our asset path strings from resources
    String[] assetPaths =
        getResources().getStringArray(R.array.Gallery117715_photo_files);

    // ensure the given asset index is valid
    String assetPath = "";
    // Out-of-range positions, -1 included, yield the empty string.
    if (position >= 0 && position < assetPaths.length) {
      // validate path string data
      if (!assetPaths[position].isEmpty()) {
        assetPath =
            "Gallery117715" + "/" +
            "gallery_407292_374273_117715" + "/" +
            assetPaths[position];
      }
    }
    return assetPath;
  }

  /**
   * Utility method for setting a given photo asset at the specified position
   * as the wallpaper. If wallpapers are disabled, this method does nothing.
   */
  private void setAsWallpaper(int position) {

    Cursor c;
    int idx = 0;
    int imgId = -1;
    Uri imgUri = null;

    // use the system's "set as" chooser unless the wallpaper can be set
    // directly on older platforms
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD || WallpaperHelper.prefersChooser()) {
      if (wallpaperEnabled) {
        // acquire a photo asset file Uri
        String assetPath = getPhotoAssetPath(position);

        // ensure we have a path before proceeding
        if (assetPath != "") {

          // copy photo to external storage
          Uri photoUri =
              copyPhotoToPictures(position, wallpaperEnabled);

          // process the file Uri to determine the path
          File photoFile = new File(photoUri.getPath());
          String photoPath = photoFile.getAbsolutePath();

          // query for the photo Uri
          c = getContentResolver().query(
              MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
              new String[]{MediaStore.Images.Media._ID},
              MediaStore.Images.Media.DATA + "=? ",
              new String[]{photoPath}, null);

          if (c != null && c.moveToFirst()) {
            idx = c.getColumnIndex(MediaStore.Images.Media._ID);
            imgId = c.getInt(idx);
            imgUri =
                Uri.withAppendedPath(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    String.valueOf(imgId));
          }

          // add photo to the media store
          else {
            // A row is inserted only for a file that exists. Otherwise imgUri stays null and
            // nothing is launched.
            if (photoFile.exists()) {
              ContentValues values = new ContentValues();
              values.put(MediaStore.Images.Media.DATA, photoPath);
              imgUri = getContentResolver().insert(
                  MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            }
          }
          if (c != null) {
            c.close();
          }

          // set photo as wallpaper using the system's photo launcher
          if (imgUri != null) {
            Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
            intent.setDataAndType(imgUri, "image/*");
            intent.putExtra("mimeType", "image/*");
            Intent chooser = Intent.createChooser(intent, getString(
                R.string.set_as_chooser_title));
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            try {
              // If no activity handles the chooser, the system wallpaper picker is tried, and
              // failing that the wallpaper is set from the asset stream.
              startActivity(chooser);
            } catch (ActivityNotFoundException e) {
              // no chooser target; try the system wallpaper picker, else set the wallpaper directly

              if (WallpaperHelper.hasFallback()) {
                WallpaperHelper.showFallback(this);
              } else {

                try {
                  if (assetPath != "") {

                    try {
                      // flag that a wallpaper change broadcast is expected
                      wallpaperPending = true;

                      // load the photo asset input stream
                      InputStream inputStream =
                          getResources().getAssets().open(assetPath);

                      // use the system wallpaper manager to set the photo
                      // as wallpaper
                      WallpaperManager wpm =
                          WallpaperManager.getInstance(Gallery117715_Content.this);
                      wpm.setStream(inputStream);
                      inputStream.close();

                    } catch (IOException ioe) {
                      // clear the pending flag
                      wallpaperPending = false;

                      // show a generic error message
                      Toast.makeText(Gallery117715_Content.this,
                          R.string.failed_to_set_wallpaper,
                          Toast.LENGTH_LONG).show();
                    }
                  }

                } catch (NullPointerException ne) {
                  // ignored
                }
              }
            }
          }
        }
      }
    } else {
      // validate that the wallpaper feature is enabled
      if (wallpaperEnabled) {
        // acquire a photo asset file Uri
        String assetPath = getPhotoAssetPath(position);

        // ensure we have a path before proceeding
        if (assetPath != "") {

          try {
            // flag that a wallpaper change broadcast is expected
            wallpaperPending = true;

            // load the photo asset input stream
            InputStream inputStream =
                getResources().getAssets().open(assetPath);

            // use the system wallpaper manager to set the photo
            // as wallpaper
            WallpaperManager wpm =
                WallpaperManager.getInstance(Gallery117715_Content.this);
            wpm.setStream(inputStream);
            inputStream.close();

          } catch (IOException e) {
            // clear the pending flag
            wallpaperPending = false;

            // show a generic error message
            Toast.makeText(Gallery117715_Content.this,
                R.string.failed_to_set_wallpaper,
                Toast.LENGTH_LONG).show();
          }
        }
      }
    }
  }

  /** This receiver class helps us notify the user, post-wallpaper set. */
  private final class WallpaperChangeReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(final Context context, final Intent intent) {
      // verify that we received the message in response to a set operation
      // by checking the pending flag before removing it
      if (wallpaperPending) {
        Toast.makeText(context, R.string.wallpaper_set_successfully,
            Toast.LENGTH_LONG).show();

        wallpaperPending = false;
      }
    }
  }

  @Override public final void onPageScrollStateChanged(final int state) {
  }

  @Override
  public final void onPageScrolled(final int page, final float offset, int positionOffsetPixels) {
    // The current caption state is applied to this page and the next one, both without animation,
    // so a page sliding into view already matches.
    applyCaptionsAt(page, captionsVisible, false);
    applyCaptionsAt(page + 1, captionsVisible, false);
  }

  @Override
  public final void onPageSelected(final int position) {
    pager.pendingState = null;
    applyCaptionsAt(position, captionsVisible, false);
  }

  @Override protected String getActivityTitleForAnalytics() {
    return getString(R.string.Gallery117715_activity_title);
  }

  @Override protected String getActivityTypeForAnalytics() {
    return "Photo";
  }

  /** Returns the pinned variant of the configured detail overrides style. */
  @Override protected int getDetailOverridesResId() {
    int styleId = super.getDetailOverridesResId();

    // Unpinned styles map to their pinned counterparts. Any other style id is returned unchanged.
    if (styleId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
      styleId = R.style.DetailOverrides_PinnedWithBackgroundImage;
    } else if (styleId == R.style.DetailOverrides_UnpinnedNoImage) {
      styleId = R.style.DetailOverrides_PinnedNoImage;
    }

    return styleId;
  }

  @Override protected boolean getHandleCustomWindowColor() {
    return false;
  }

  /** Returns the parent activity class names from resources. */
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
    return navigationHelper.isParentReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();
}
