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
import android.content.res.AssetManager;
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

public class Gallery117708 extends AndromoActivity {
  int themeResId = -1;
  private int selectedPosition = -1;
  /**
   * Evaluated once, when the activity is constructed; it is not rechecked later.
   */
  private boolean canSetWallpaper = !WallpaperSupport.isSetWallpaperDisabled();
  private boolean canShare = true;
  private boolean wallpaperSetPending = false;
  private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();
  private final BroadcastReceiver wallpaperReceiver = new WallpaperChangeReceiver();
  private int thumbnailSize = 0;
  private int spanCount = 0;
  private int layoutType = 1;

  /**
   * Export the image to the app's folder in the pictures directory and make it visible to other apps
   *
   * @param position The position of the image to export
   * @param asWallpaper If true, the exported file is named "wallpaper"
   * @return the resulting URI pointing to the exported image (null if no export path could be built)
   */
  private Uri exportImage(int position, boolean asWallpaper) {
    String myImage = getImagePath(position);
    Uri newUri = null;
    if (myImage != "") {
      Uri imageUri = Uri.parse(myImage);
      if (imageUri != null) {
        String baseName = imageUri.getLastPathSegment();
        // Keeps the dot, so "dish.png" gives ".png".
        String extension = baseName.substring(baseName.lastIndexOf("."));
        // The wallpaper export replaces the base name and keeps the extension. Repeated exports
        // become "wallpaper1", "wallpaper2" and so on through uniqueFileUri.
        if (asWallpaper) {
          if (baseName != null && !"".equals(baseName)) {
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
        String uniqueFileUri = null;

        File directory;
        // getExternalStoragePublicDirectory exists from API 8. Older builds build the same
        // Pictures path by hand.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
          directory = new File(Environment.getExternalStoragePublicDirectory(
              Environment.DIRECTORY_PICTURES) + File.separator + "Kitchen Table Sets");
        } else {
          directory = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures"
              + File.separator + "Kitchen Table Sets");
        }
        if (!directory.exists()) {
          directory.mkdirs();
        }
        String exportBasePath = directory.getAbsolutePath();
        if (exportBasePath != null) {
          uniqueFileUri = Gallery117708.uniqueFileUri(exportBasePath, baseName, extension);
        }
        File file = null;
        if (uniqueFileUri != null) {
          newUri = Uri.parse(uniqueFileUri);
          if (newUri != null) {
            file = new File(newUri.getPath());
          }
        }
        if (file != null) {
          AssetManager assetManager = this.getResources().getAssets();
          AssetFileDescriptor fd;
          try {
            // openFd works only for assets stored uncompressed in the package. A compressed asset
            // throws here, and no file is written.
            fd = assetManager.openFd(myImage);
            Gallery117708.copyAsset(fd, file);
            // Asks the media scanner to index the new file, so gallery apps and the MediaStore
            // lookup in setAsWallpaper can see it.
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, newUri);
            sendBroadcast(intent);
          } catch (IOException e) {
            e.printStackTrace();
            file.delete();
            Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
          }

        }
      }
    }
    // newUri is set before the copy, so it is returned even when the copy threw; the partial file
    // is deleted then, so setAsWallpaper registers nothing.
    return newUri;
  }

  /**
   * Builds the asset path under the gallery folder for the entry at position in the photo_files
   * array. It returns "" when that entry is empty. position must be within the array.
   */
  private String getImagePath(int position) {
    String imageAsset = "";
    Resources resources = this.getResources();
    String[] photoImagesFiles = resources.getStringArray(R.array.Gallery117708_photo_files);
    imageAsset = !photoImagesFiles[position].isEmpty() ? "Gallery117708" +
        "/gallery_407292_374273_117708" + "/" + photoImagesFiles[position] : "";
    return imageAsset;
  }

  /**
   * A unique File URI is only unique at one point in time.
   *
   * @param directory The directory under which a file is to be exported
   * @param baseName The beginning of the new filename
   * @param extension The dot plus extension of the existing filename
   * @return a file URI that does not already refer to an existing file.
   */
  private static String uniqueFileUri(String directory, String baseName, String extension) {
    String newFileName = baseName + extension;
    /*
     * If a file with the given base filename and extension already exists, update the
     * file base name by appending the lowest available trailing number
     */
    int i = 0;
    // Probes "name.ext", then "name1.ext", "name2.ext" and so on, keeping the first name that does
    // not exist. If "wallpaper.png" and "wallpaper1.png" exist, the result is "wallpaper2.png".
    // Nothing reserves the name, so a file created after the check can still collide.
    for (File newFile = new File(directory, newFileName); newFile.exists(); newFile = new File(directory, newFileName)) {
      i++;
      newFileName = baseName + i + extension;
    }
    return "file://" + directory + File.separator + newFileName;
  }

  /**
   * Copy the asset of the specified file descriptor
   * to a new file on the SD card.
   *
   * @param assetFileDescriptor The asset file descriptor of the asset to copy
   * @param newFile The file at which to store the resulting asset
   * @throws IOException if reading, writing or closing fails
   */
  private static void copyAsset(AssetFileDescriptor assetFileDescriptor, File newFile) throws IOException {
    InputStream in = null;
    OutputStream out = null;
    try {
      // Copies in 8 KB chunks until read() returns -1 at end of stream.
      byte[] buff = new byte[8192];
      in = new BufferedInputStream(assetFileDescriptor.createInputStream());
      out = new BufferedOutputStream(new FileOutputStream(newFile));
      int read = 0;
      while ((read = in.read(buff)) != -1) {
        out.write(buff, 0, read);
      }
    } catch (IOException e) {
      e.printStackTrace();
      // Logged and rethrown, so exportImage's catch sees the failure.
      throw(e);
    } finally {
      try {
        if (in != null ) in.close();
        if (out != null) out.close();
      } catch (IOException e) {
        e.printStackTrace();
        throw(e);
      }
    }
  }

  /**
   * Set the photo at the selected position to the wallpaper.
   *
   * @param position The position of the item whose wallpaper we want to set
   */
  private void setAsWallpaper(int position) {
    if (canSetWallpaper) {
      // On API 9 and later, or when the helper reports chooser support, the user picks an app.
      // Otherwise the asset stream is written to the wallpaper directly.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD || WallpaperHelper.prefersChooser()) {
        if (canSetWallpaper) {
          String myImage = getImagePath(position);
          if (myImage != "") {
            // canSetWallpaper is true here, so the export is named "wallpaper" with the asset's
            // extension.
            Uri exportUri = exportImage(position, canSetWallpaper);
            Uri contentUri = null;
            File file = new File(exportUri.getPath());
            String imagePath = file.getAbsolutePath();

            /* Get Uri from Media Store */
            Cursor cursor = this.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.Media._ID},
                MediaStore.Images.Media.DATA + "=? ",
                new String[] {imagePath}, null);
            if (cursor != null && cursor.moveToFirst()) {
              int id = cursor.getInt(cursor
                  .getColumnIndex(MediaStore.MediaColumns._ID));
              contentUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
            } else {
              // No row was found, so one is inserted for the file directly. This only happens if
              // the copy produced a file.
              if (file.exists()) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DATA, imagePath);
                contentUri = this.getContentResolver().insert(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
              }
            }
            if (cursor != null) {
              cursor.close();
            }
            if (contentUri != null) {
              // ACTION_ATTACH_DATA with an image type lets the user pick which app applies the
              // image. The "mimeType" extra repeats the type for receivers that read it from
              // extras.
              final Intent attachIntent = new Intent(Intent.ACTION_ATTACH_DATA);
              attachIntent.setDataAndType(contentUri, "image/*");
              attachIntent.putExtra("mimeType", "image/*");
              Intent chooserIntent = Intent.createChooser(attachIntent, getString(R.string.set_as_chooser_title));
              chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
              try {
                startActivity(chooserIntent);
              } catch (ActivityNotFoundException ex) {
                // No activity handles the chooser, so the helper's fallback runs. If there is
                // none, the image is streamed straight to WallpaperManager.
                if (WallpaperHelper.hasFallback()) {
                  WallpaperHelper.showFallback(this);
                } else {
                  try {
                    setAsWallpaperFallback(position);
                  } catch (java.lang.NullPointerException ex2) {
                  }
                }
              }
            }
          }
        }
      } else {
        setAsWallpaperFallback(position);
      }
    }

  }

  /**
   * Set the wallpaper directly from the asset stream.
   *
   * @param position The position of the item whose wallpaper we want to set
   */
  private void setAsWallpaperFallback(int position) {
    String myImage = getImagePath(position);
    if (myImage != "") {
      // Set before setStream so that the WALLPAPER_CHANGED broadcast caught by wallpaperReceiver
      // shows the success toast. It is cleared again when the asset cannot be opened or set.
      wallpaperSetPending = true;
      InputStream inputStream = null;
      Resources resources = this.getResources();
      AssetManager assetsManager = resources.getAssets();
      try {
        inputStream = assetsManager.open(myImage);
        WallpaperManager manager = WallpaperManager.getInstance(this);
        manager.setStream(inputStream);
        inputStream.close();
      } catch (IOException e) {
        wallpaperSetPending = false;
        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
      }
    }
  }
  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Gallery117708_activity_title);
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
    boolean menuItemHandled = true;
    int groupId = item.getGroupId();
    int itemId = item.getItemId();
    // The item id carries the adapter position set in onCreateContextMenu. A value of -1 means the
    // holder had no position, so the item is passed to the superclass.
    if (itemId != -1) {
      // Group ids match those used in onCreateContextMenu: 1 is wallpaper and 3 is share. Group 2
      // is consumed with no action.
      switch (groupId) {
        case 1: /* Wallpaper */
          if (canSetWallpaper) {
            /* Check file storage permission. */
            pendingRequestCode = Gallery117708.SET_AS_WALLPAPER_REQUEST_CODE;
            pendingItemId = itemId;
            if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
              boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this,
                  Manifest.permission.WRITE_EXTERNAL_STORAGE);
              if (showRationale) {
                // The one listener serves both buttons. It only requests the permission on
                // BUTTON_POSITIVE; any other button leaves the pending item unused.
                String rationalePrompt = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener permissionRequestListener =
                    new DialogInterface.OnClickListener() {
                      @Override
                      public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                          case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Gallery117708.this,
                                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                pendingRequestCode);
                            break;
                          case DialogInterface.BUTTON_NEGATIVE:
                          default:
                            break;
                        }
                      }
                    };

                android.support.v7.app.AlertDialog alertDialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setMessage(rationalePrompt)
                    .setPositiveButton(android.R.string.ok, permissionRequestListener)
                    .setNegativeButton(android.R.string.cancel, permissionRequestListener)
                    .create();
                alertDialog.show();
              } else {
                ActivityCompat.requestPermissions(this,
                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    Gallery117708.SET_AS_WALLPAPER_REQUEST_CODE);
              }
            } else {
              setAsWallpaper(pendingItemId);
            }

          }
          break;
        case 2:
          break;
        case 3: /* Share */
          if (canShare) {
            /* Launch chooser */
            Intent shareIntent = null;
            if (canShare) {
              shareIntent = new Intent(Intent.ACTION_SEND);
              shareIntent.setType("image/jpeg");
              String myImage = getImagePath(itemId);
              if (myImage != "") {
                // Shares through a content URI made from the provider authority and the asset
                // path, so no copy on external storage is needed.
                shareIntent.putExtra(Intent.EXTRA_STREAM,
                    Uri.parse("content://welvabex.kitchen.table.sets.provider.FileAssetProvider" +
                        "/" + myImage));
                shareIntent = Intent.createChooser(shareIntent,
                    getString(R.string.share_using));

              }
              else {
                shareIntent = null;
              }
            }
            if (shareIntent != null) {
              startActivity(shareIntent);
            }
          }
          break;
        default:
          menuItemHandled = super.onContextItemSelected(item);
          break;
      }
    } else {
      menuItemHandled = super.onContextItemSelected(item);
    }
    return menuItemHandled;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Registered here and unregistered in onDestroy. The two calls must stay paired: a missing
    // unregister leaks the receiver, and a second one throws.
    IntentFilter intentFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
    registerReceiver(wallpaperReceiver, intentFilter);

    // -1 marks the theme as unresolved, so it is looked up only once.
    if (themeResId == -1) themeResId = ThemeHelper.resolveThemeResId(this);
    setToolbarTitle(R.string.Gallery117708_activity_title);
    recyclerView = (RecyclerView) findViewById(R.id.recycler);

    if (recyclerView != null) {

      Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      // One third of the shorter side. On 1080x1920, min(360, 640) = 360 and spanCount = 1080 /
      // 360 = 3.
      thumbnailSize = Math.min(display.getWidth() / 3, display.getHeight() / 3);
      spanCount = display.getWidth() / thumbnailSize;
      // Rounds the column count up when the width is not a whole multiple. On 1920x1080 the size
      // is 360, and 1920 / 360 = 5 with a remainder, so there are 6 columns.
      if (spanCount < ((double) display.getWidth()) / thumbnailSize) ++spanCount;
      /* Standardize the size of the divisions of the screen, so the view looks the same
       * regardless of the screen size.
       */
      thumbnailSize = display.getWidth() / spanCount;


      // The item count comes from a fixed resource array and never changes while the activity
      // runs.
      recyclerView.setHasFixedSize(true);

      switch (layoutType) {
        case 0:
          layoutManager = new LinearLayoutManager(this);
          break;
        case 1:
          layoutManager = new GridLayoutManager(this, spanCount);
          break;
        default:
          layoutManager = new LinearLayoutManager(this);
          break;
      }

      recyclerView.setLayoutManager(layoutManager);

      photoAdapter = new PhotoAdapter(this);

      // Spacing is added only for the grid layout.
      if (layoutType == 1) {
        recyclerView.addItemDecoration(new GridSpacingDecoration(this));
      }

      recyclerView.setAdapter(photoAdapter);

    }

    LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

    AdLoader.loadAd(this, adLayout);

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
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    switch (requestCode) {
      case Gallery117708.SET_AS_WALLPAPER_REQUEST_CODE: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsWallpaper(pendingItemId);
        }
        break;
      }
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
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

  protected RecyclerView recyclerView ;
  protected RecyclerView.LayoutManager layoutManager ;
  PhotoAdapter photoAdapter;

  /**
   * The adapter which manages the actual elements in the list (layouts).
   */
  public final class PhotoAdapter extends RecyclerView.Adapter {
    private Context context = null;
    private final LayoutInflater inflater;
    private ImageCache imageLoader = null;

    /**
     * The thumbnails come from photo_index_files, while export and share use photo_files at the
     * same position. Both arrays must have the same length and order.
     */
    int arrayResId = R.array.Gallery117708_photo_index_files;
    String[] photoNames = null;

    /**
     * The adapter, which maintains the list view.
     *
     * @param context the context
     */
    public PhotoAdapter(final Context context) {
      this.context = context;
      Resources resources = getResources();
      photoNames = resources.getStringArray(arrayResId);
      inflater = LayoutInflater.from(context);
      imageLoader = ImageCache.getInstance(context);
    }

    /*
     * The getItemCount method returns the number of items in the data set
     * held by the adapter.
     */
    @Override
    public final int getItemCount() {
      return photoNames.length;
    }

    /*
     * Called by RecyclerView to display the data at the specified
     * position. This method should update the contents of the
     * itemView to reflect the item at the given position.
     */
    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
      ThumbnailHolder viewHolder = (ThumbnailHolder) holder;
      if (viewHolder != null) {
        ImageView thumbnail = viewHolder.thumbnail;
        if (thumbnail != null) {
          String imageAssetPath = "Gallery117708" +
              "/gallery_407292_374273_117708" + "/" + photoNames[position];
          ImageLoadTask task = new ImageLoadTask(thumbnail, imageAssetPath);
          // The tag records which asset this view is waiting for. It is cleared when the cache
          // returns the drawable immediately.
          thumbnail.setTag(imageAssetPath);
          BitmapDrawable image = imageLoader.getDrawable(imageAssetPath, task);
          if (image != null) {
            thumbnail.setImageDrawable(image);
            thumbnail.setTag(null);
          }
        }
      }
    }

    /*
     * Called by RecyclerView when it needs a new view to represent an
     * item. This new ViewHolder is constructed with a new View that
     * can represent the items of a given type.
     */
    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
      View entryView = LayoutInflater.from(viewGroup.getContext())
          .inflate(R.layout.index_grid_entry, viewGroup, false);
      return new ThumbnailHolder(entryView);
    }

    /**
     * The class which represents the individual list data objects in the list.
     *
     * <p>
     *   The ViewHolder contains a reference to a layout defined
     *   in XML, which will be used to display the individual list
     *   elements in the list.
     * </p>
     * <p>
     *   Since the holder itself implements OnClickListener,
     *   the item can pass itself as the click listener.
     * </p>
     */
    public final class ThumbnailHolder extends RecyclerView.ViewHolder
        implements View.OnClickListener
      , View.OnCreateContextMenuListener
    {
      ImageView thumbnail = null;

      /**
       * This holder view implements both click and context menu listeners.
       *
       * @param itemView The view which is managed by the ViewHolder
       */
      public ThumbnailHolder(View itemView) {
        super(itemView);
        itemView.setOnClickListener(this);
        // The context menu is attached only when at least one of its actions is enabled.
        if (canSetWallpaper || canShare) {
          itemView.setOnCreateContextMenuListener(this);
        }
        thumbnail = (ImageView) itemView.findViewById(R.id.thumbnail);
        if (thumbnail != null) {
          // Every thumbnail is a square of the size computed in onCreate.
          thumbnail.setLayoutParams(new LinearLayout.LayoutParams(
              thumbnailSize, thumbnailSize));
        }
      }

    /**
     * The ViewHolder implements onClick and therefore implements this method.
     *
     * <p>
     * Opens the detail activity for the clicked photo.
     * </p>
     *
     * @param view the view (list item row) which was clicked
     */
      @Override
      public void onClick(View view) {
        // The position is sent as "index_position". It can be -1 if the holder is no longer bound.
        int adapterPosition = getAdapterPosition();
        Intent detailIntent = null;
        try {
          /* The detail activity is looked up by name */
          Class classDefinition = Class.forName("welvabex.kitchen.table.sets.Gallery117708_Content");
          detailIntent = new Intent(Gallery117708.this, classDefinition);
          detailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
          detailIntent.putExtra("index_position", adapterPosition);
          ActivityLauncher.launch(Gallery117708.this, detailIntent);
        } catch (ClassNotFoundException e) {

        }
      }

      /* (non-Javadoc)
       * @see android.view.View.OnCreateContextMenuListener#onCreateContextMenu(
       *   android.view.ContextMenu, android.view.View,
       *   android.view.ContextMenu.ContextMenuInfo)
       */
      @Override
      public void onCreateContextMenu(ContextMenu menu, View view,
          ContextMenu.ContextMenuInfo menuInfo) {
        int adapterPosition = getAdapterPosition();
        menu.setHeaderTitle(R.string.photo_context_menu_title);
        if (canSetWallpaper) {
          // The item id carries the adapter position, which onContextItemSelected reads back as
          // itemId.
          menu.add(1, adapterPosition, Menu.NONE, R.string.photo_context_menu_wallpaper);
        }
        if (canShare) {
          menu.add(3, adapterPosition, Menu.NONE, R.string.photo_context_menu_share);
        }
      }
  }
}

  /**
   * Identifies the wallpaper permission request when its result comes back.
   */
  private static final int SET_AS_WALLPAPER_REQUEST_CODE = 2;
  int pendingRequestCode;
  private int pendingItemId;

  private final class WallpaperChangeReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
      // Only a change this activity started shows the toast. Changes made elsewhere leave the flag
      // false and are ignored.
      if (wallpaperSetPending) {
        Toast.makeText(context, R.string.wallpaper_set_successfully,
            Toast.LENGTH_LONG).show();
        wallpaperSetPending = false;
      }
    }

  }
}
