/*
 * Shows the gallery's bundled photo assets in a swipeable pager and lets the user toggle captions,
 * share the current photo, or make it the wallpaper. onCreate builds a PhotoPagerAdapter, which
 * creates one PhotoViewerFragment per entry of parallel resource arrays of file names, titles and
 * captions, passing each the shared image cache and the current caption flag. Caption visibility
 * lives in one activity field that is saved across restarts and pushed to live fragments through
 * the adapter's weak-reference map. The wallpaper action passes through checkStoragePermission,
 * then exports the asset to the public Pictures folder, registers it with the MediaStore and opens
 * a "set as" chooser, or in some cases writes the asset stream straight to WallpaperManager. A
 * receiver registered in onCreate and unregistered in onDestroy shows a success toast when a
 * wallpaper change arrives while such a direct write is pending.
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

public class Gallery117713_Content extends AndromoActivity implements ViewPager.OnPageChangeListener {
   
   /**
    * Static, so every instance shares it; in this class it is used by isParentReachable.
    */
   private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();
   
   PhotoPagerAdapter adapter;
   
   PhotoViewPager pager;
   
   int pendingIndex = -1;
   
   /**
    * Stays true here, so onCreate always honours the "index_position" extra when one is present.
    */
   private boolean useIntentIndex = true;
   
   protected String getActivityTitleForAnalytics() {
      return this.getString(R.string.Gallery117713_activity_title);
   }
   
   @Override
   protected String getActivityTypeForAnalytics() {
      return "Photo";
   }
   
   @Override
   protected int getDetailOverridesResId() {
      // Swaps each of the two unpinned detail styles for its pinned counterpart, so
      // UnpinnedNoImage becomes PinnedNoImage; any other style id is returned unchanged.
      int overridesResId = super.getDetailOverridesResId();
      if (overridesResId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
         overridesResId = R.style.DetailOverrides_PinnedWithBackgroundImage;
      } else if (overridesResId == R.style.DetailOverrides_UnpinnedNoImage) {
         overridesResId = R.style.DetailOverrides_PinnedNoImage;
      }
      return overridesResId;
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
   
   /**
    * Acts on the group id assigned in onCreateContextMenu rather than the item id, since those
    * entries are added with Menu.NONE as their id. Group 2 is consumed without doing anything, and
    * anything not consumed here goes to the superclass.
    */
   public boolean onContextItemSelected(MenuItem item) {
      boolean handled = false;
      
      int selectedItem = this.pager.getCurrentItem();
      if (selectedItem != -1) {
         Intent intent;
         switch (item.getGroupId()) {
         
         case 1:
            // Goes through the permission check because setting the wallpaper exports the photo to
            // external storage first.
            if (wallpaperEnabled) {
               this.checkStoragePermission();
            }
            handled = true;
            break;
         
         case 2:
            handled = true;
            break;
         
         case 3:
            if (shareEnabled) {
               intent = createShareIntent(selectedItem);
               // createShareIntent returns null when the page has no photo path, so nothing is
               // started in that case.
               if (intent != null) {
                  startActivity(intent);
               }
            }
            handled = true;
            break;
         }
      }
      
      if (!handled) {
         handled = super.onContextItemSelected(item);
      }
      return handled;
   }
   
   /**
    * Decides both the initial caption state and, in onCreateOptionsMenu, whether the captions menu
    * item is kept.
    */
   private boolean captionsEnabledByDefault = true;
   
   /**
    * Evaluated once when the activity object is created; it gates both menus and
    * setWallpaperFromPhoto.
    */
   private boolean wallpaperEnabled = !WallpaperSupport.isSetWallpaperDisabled();
   
   private boolean shareEnabled = true;
   
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.setToolbarTitle(R.string.Gallery117713_activity_title);
      
      // A saved caption state wins over the default; if the key is missing it falls back to
      // visible.
      if (savedInstanceState != null) {
         this.captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
      } else {
         this.captionsVisible = this.captionsEnabledByDefault;
      }
      
      // This must be assigned before the pager builds any page, because getItem passes
      // imageCache into every fragment it builds.
      this.imageCache = ImageCache.getInstance(this);
      
      // Must stay paired with the unregisterReceiver call in onDestroy, since unregistering a
      // receiver that was never registered throws.
      IntentFilter wallpaperFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
      registerReceiver(wallpaperReceiver, wallpaperFilter);
      
      this.adapter = new PhotoPagerAdapter(getSupportFragmentManager());
      
      this.pager = (PhotoViewPager) this.findViewById(R.id.pager);
      // Converts a 16dp gap between pages into pixels for the screen density, e.g. 32px at a
      // density of 2.0.
      this.pager.setPageMargin((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, this
            .getResources().getDisplayMetrics()));
      this.pager.setAdapter(adapter);
      this.pager.setOnPageChangeListener(this);
      if (this.useIntentIndex) {
         Bundle extras = this.getIntent().getExtras();
         
         int index = -1;
         if (extras != null) {
            index = extras.getInt("index_position", -1);
         }
         
         // -1 means no index was passed, so the pager stays on its first page; false jumps there
         // without a scroll animation.
         if (index != -1) {
            this.pager.setCurrentItem(index, false);
         }
      }
      
      AdLoader.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout),
            AdConfig.AdUnitIds.CONTENT);
   }
   
   public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
      super.onCreateContextMenu(menu, v, menuInfo);
      
      // The group ids used here (1 for wallpaper, 3 for share) are the values
      // onContextItemSelected switches on.
      menu.setHeaderTitle(R.string.photo_context_menu_title);
      if (wallpaperEnabled) {
         menu.add(1, Menu.NONE, Menu.NONE,
               R.string.photo_context_menu_wallpaper);
      }
      if (shareEnabled) {
         menu.add(3, Menu.NONE, Menu.NONE,
               R.string.photo_context_menu_share);
      }
   }
   
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater menuInflater = getMenuInflater();
      menuInflater.inflate(R.menu.photo_viewer_options_menu, menu);
      
      // Removes the inflated captions and wallpaper items when those features are off, so they
      // never appear.
      if (menu != null) {
         if (!captionsEnabledByDefault) {
            menu.removeItem(R.id.captions);
         }
         if (!wallpaperEnabled) {
            menu.removeItem(R.id.set_as_wallpaper);
         }
      }
      
      if (shareEnabled) {
         // The share item is added in code under R.id.share so onOptionsItemSelected can match it
         // like an inflated item.
         MenuItem item = menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.options_menu_share);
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
      unregisterReceiver(wallpaperReceiver);
   }
   
   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      boolean handled = true;
      
      switch (item.getItemId()) {
      case R.id.captions:
         // The current page animates its caption change, while every other live fragment switches
         // instantly. Pages with no live fragment pick up the new flag later, because getItem
         // reads captionsVisible when it builds them.
         this.captionsVisible = !this.captionsVisible;
         
         int selectedItem = this.pager.getCurrentItem();
         
         this.updateFragmentCaptions(selectedItem, this.captionsVisible, true);
         for (int i = 0; i < this.adapter.getCount(); i++) {
            WeakReference<Fragment> fragWeakRef = this.adapter.fragmentReferences.get(i);
            // Positions never instantiated have no entry, and destroyed or collected fragments
            // give a null referent; both are skipped.
            PhotoViewerFragment fragment = (PhotoViewerFragment) (fragWeakRef != null ? fragWeakRef.get() : null);
            if (i != selectedItem && fragment != null) {
               fragment.setCaptionsVisible(this.captionsVisible, false);
            }
         }
         break;
      
      case R.id.set_as_wallpaper:
         this.checkStoragePermission();
         break;
      
      case R.id.share:
         int selected = this.pager.getCurrentItem();
         Intent shareIntent = createShareIntent(selected);
         startActivity(shareIntent);
         break;
      
      default:
         handled = super.onOptionsItemSelected(item);
         break;
      }
      
      return handled;
   }
   
   @Override
   public final void onPageScrollStateChanged(int state) {
      // nothing
   }
   
   @Override
   public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
      // While a drag is in progress both the page being left and the one to its right are on
      // screen, so both receive the current caption state. On the last page position + 1 equals
      // getCount() and updateFragmentCaptions ignores it.
      this.updateFragmentCaptions(position, this.captionsVisible, false);
      this.updateFragmentCaptions(position + 1, this.captionsVisible, false);
   }
   
   @Override
   public final void onPageSelected(int position) {
      // Resets the pager's pendingState on every page selection before refreshing the selected
      // page's captions.
      this.pager.pendingState = null;
      this.updateFragmentCaptions(position, this.captionsVisible, false);
   }
   
   @Override
   protected void onPause() {
      super.onPause();
   }
   
   @Override
   public final void onRequestPermissionsResult(int requestCode, String[] permissions,
         int[] grantResults) {
      switch (requestCode) {
      // 2 is the code checkStoragePermission requests with; an empty grantResults array, or a
      // denial, leaves the wallpaper unchanged.
      case 2:
         if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
            // Uses whichever page is showing when the result arrives, not necessarily the page
            // that was showing when the request was made.
            this.setWallpaperFromPhoto(this.pager.getCurrentItem());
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
         // Same key and default as in onCreate, so both restore paths agree.
         this.captionsVisible = savedInstanceState.getBoolean("CaptionState", true);
      }
      super.onRestoreInstanceState(savedInstanceState);
   }
   
   @Override
   protected void onResume() {
      super.onResume();
   }
   
   @Override
   public void onSaveInstanceState(Bundle savedInstanceState) {
      super.onSaveInstanceState(savedInstanceState);
      if (savedInstanceState != null) {
         // Read back under the same key by onCreate and onRestoreInstanceState.
         savedInstanceState.putBoolean("CaptionState", this.captionsVisible);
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
      this.setContentView(R.layout.photo_main);
   }
   
   private Uri exportPhotoUri(int index, boolean isWallpaper) {
      Uri uri = null;
      File outFile = null;
      String assetPath = getPhotoPath(index);
      if (assetPath != "") {
         uri = Uri.parse(assetPath);
      }
      if (uri != null) {
         String filename = uri.getLastPathSegment();
         String filetype = filename.substring(filename.lastIndexOf("."));
         // Wallpaper exports keep the asset's extension but take the base name "wallpaper", so
         // "beach.png" is written as "wallpaper.png", or "wallpaper1.png" if that name is taken.
         if (isWallpaper) {
            if ((filename != null) && (!"".equals(filename))) {
               filetype = filename.substring(filename.lastIndexOf("."));
               filename = "wallpaper";
            } else {
               filename = "wallpaper";
               filetype = ".jpg";
            }
         } else {
            if ((filename == null) || ("".equals(filename))) {
               filename = "image";
               filetype = ".jpg";
            }
         }
         File pictureDir;
         // From Froyo on, the platform call locates the public Pictures directory; on older builds
         // the same path is built by hand under the external storage root.
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            pictureDir = new File(
                  Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                  File.separator + "Kitchen Table Sets");
         } else {
            pictureDir = new File(Environment.getExternalStorageDirectory() + File.separator
                  + "Pictures" + File.separator + "Kitchen Table Sets");
         }
         // The folder is created on first export so uniqueFileUri and the copy have a directory to
         // work in.
         if (!pictureDir.exists()) {
            pictureDir.mkdirs();
         }
         String fileUri = pictureDir.getAbsolutePath();
         if (fileUri != null) {
            fileUri = uniqueFileUri(fileUri, filename, filetype);
         }
         if (fileUri != null) {
            uri = Uri.parse(fileUri);
            if (uri != null) {
               outFile = new File(uri.getPath());
            }
         } else {
            uri = null;
         }
         if (outFile != null) {
            try {
               // AssetManager.openFd works only for assets stored uncompressed in the package; for
               // any other asset it throws, which lands in the catch below.
               copyAssetToFile(getResources().getAssets().openFd(assetPath),
                     outFile);
               // Lets the media scanner index the new file so gallery apps and the MediaStore
               // lookup in setWallpaperFromPhoto can find it.
               sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
            } catch (IOException ex) {
               ex.printStackTrace();
               outFile.delete();
               Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
            }
         }
      }
      return uri;
   }
   
   /**
    * Positions outside 0..getCount()-1 are ignored. instantiateItem returns the fragment already
    * held for that position or has getItem build one, and it also refreshes the adapter's weak
    * reference.
    */
   private void updateFragmentCaptions(int position, boolean visible, boolean animate) {
      if (position >= 0 && position < this.adapter.getCount()) {
         PhotoViewerFragment fragment = (PhotoViewerFragment) this.adapter.instantiateItem(
               this.pager, position);
         if (fragment != null) {
            fragment.setCaptionsVisible(visible, animate);
         }
      }
   }
   
   private static String uniqueFileUri(String directoryPath, String filenameBase,
         String filenameSuffix) {
      String filename = filenameBase + filenameSuffix;
      File file = new File(directoryPath, filename);
      int i = 0;
      while (file.exists()) {
         i++;
         filename = filenameBase + i + filenameSuffix;
         file = new File(directoryPath, filename);
      }
      return "file://" + directoryPath + File.separator + filename;
   }
   
   /**
    * Streams the asset into the file in 8 KB chunks. Both streams are closed in the finally block,
    * and any IOException is printed and rethrown to the caller.
    */
   private static void copyAssetToFile(AssetFileDescriptor sourceFD, File destinationFile)
         throws IOException {
      BufferedInputStream inputStream = null;
      BufferedOutputStream outputStream = null;
      
      try {
         byte[] buffer = new byte[1024 * 8];
         int count;
         inputStream = new BufferedInputStream(sourceFD.createInputStream());
         outputStream = new BufferedOutputStream(new FileOutputStream(destinationFile));
         
         while ((count = inputStream.read(buffer)) != -1) {
            outputStream.write(buffer, 0, count);
         }
      } catch (IOException ex) {
         ex.printStackTrace();
         throw ex;
      } finally {
         try {
            if (inputStream != null) {
               inputStream.close();
            }
            if (outputStream != null) {
               outputStream.close();
            }
         } catch (IOException ex) {
            ex.printStackTrace();
            throw ex;
         }
      }
   }
   
   /**
    * Set by checkStoragePermission and read later by the rationale dialog's listener when it
    * issues the request.
    */
   private int permissionRequestCode;
   
   /**
    * Builds an ACTION_SEND for image/jpeg whose stream is a content URI on the app's file asset
    * provider, with the asset path appended, e.g.
    * ".../FileAssetProvider/Gallery117713/gallery_407292_374273_117713/a.jpg", and wraps it in a
    * chooser. It returns null when sharing is off or the page has no photo path.
    */
   private Intent createShareIntent(int selectedItem) {
      Intent intent = null;
      if (shareEnabled) {
         if (shareEnabled) {
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("image/jpeg");
            
            String assetPath = getPhotoPath(selectedItem);
            if (assetPath != "") {
               
               Uri uri = Uri.parse("content://welvabex.kitchen.table.sets.provider.FileAssetProvider/"
                     + assetPath);
               
               intent.putExtra(Intent.EXTRA_STREAM, uri);
            } else {
               intent = null;
            }
         }
         
         if (intent != null) {
            intent = Intent.createChooser(intent,
                  this.getString(R.string.share_using));
         }
      }
      
      return intent;
   }
   
   /**
    * Maps a page index to its path under the gallery's asset folder, giving "" for an index
    * outside the array or an empty entry; callers test for "" before using the result.
    */
   private String getPhotoPath(int selectedItem) {
      String path = "";
      Resources r = getResources();
      String[] filenames = r.getStringArray(R.array.Gallery117713_photo_files);
      if ((selectedItem >= 0) && (selectedItem < filenames.length)) {
         String photo = filenames[selectedItem];
         if (!photo.isEmpty()) {
            path = "Gallery117713/gallery_407292_374273_117713/" + photo;
         }
      }
      
      return path;
   }
   
   /**
    * Held in a field so onDestroy unregisters the same instance that onCreate registered.
    */
   private final BroadcastReceiver wallpaperReceiver = new WallpaperReceiver();
   
   /**
    * Set true only around direct WallpaperManager writes, so the receiver toasts for those and not
    * for the chooser route or wallpaper changes made elsewhere.
    */
   private boolean wallpaperSetPending = false;
   
   /**
    * With the permission already granted, the wallpaper is set right away. Otherwise the request
    * is made either straight away or, when the system advises a rationale, after the user confirms
    * a dialog, and the answer arrives in onRequestPermissionsResult. Choosing cancel in the dialog
    * does nothing.
    */
   private void checkStoragePermission() {
      this.permissionRequestCode = 2;
      
      if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
         if (ActivityCompat.shouldShowRequestPermissionRationale(this,
               Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            String message = this.getString(R.string.file_save_permission_request);
            DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
               public final void onClick(DialogInterface dialog, int id) {
                  switch (id) {
                  case DialogInterface.BUTTON_POSITIVE:
                     ActivityCompat.requestPermissions(Gallery117713_Content.this,
                           new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                           permissionRequestCode);
                     break;
                  default:
                     // ignore
                  }
               }
            };
            new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener)
                  .create().show();
         } else {
            ActivityCompat.requestPermissions(this,
                  new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                  2);
         }
      } else {
         this.setWallpaperFromPhoto(this.pager.getCurrentItem());
      }
   }
   
   /**
    * Only a starting value; onCreate always overwrites it from saved state or the default.
    */
   private boolean captionsVisible = this.captionsEnabledByDefault;
   
   private ImageCache imageCache = null;
   
   /**
    * On Gingerbread and later, or when the helper prefers a chooser, the photo is exported and
    * offered to other apps through ACTION_ATTACH_DATA. Older platforms read the asset and write it
    * to WallpaperManager directly.
    */
   private void setWallpaperFromPhoto(int selectedItem) {
      if (wallpaperEnabled) {
         Uri wallpaperUri = null;
         // Before Gingerbread the wallpaper is set directly unless the "set as" chooser is to be used
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD
               || WallpaperHelper.prefersChooser()) {
            if (wallpaperEnabled) {
               String path = getPhotoPath(selectedItem);
               if (path != "") {
                  Uri exportedUri = exportPhotoUri(selectedItem, wallpaperEnabled);
                  File exportedFile = new File(exportedUri.getPath());
                  String exportedPath = exportedFile.getAbsolutePath();
                  // The scan broadcast works asynchronously, so the exported file may not be
                  // indexed yet; it is looked up by its data path, and a row is inserted when none
                  // exists but the file does.
                  Cursor cursor = getContentResolver().query(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { "_id" },
                        "_data=? ", new String[] { exportedPath }, null);
                  if (cursor != null && cursor.moveToFirst()) {
                     final int idIndex = cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID);
                     final int id = cursor.getInt(idIndex);
                     wallpaperUri = Uri.withAppendedPath(
                           MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
                  } else if (exportedFile.exists()) {
                     final ContentValues values = new ContentValues();
                     values.put(MediaStore.Images.Media.DATA, exportedPath);
                     wallpaperUri = getContentResolver().insert(
                           MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                  }
                  if (cursor != null) {
                     cursor.close();
                  }
                  if (wallpaperUri != null) {
                     Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                     intent.setDataAndType(wallpaperUri, "image/*");
                     intent.putExtra("mimeType", "image/*");
                     
                     String title = this
                           .getString(R.string.set_as_chooser_title);
                     final Intent chooser = Intent.createChooser(intent, title);
                     // NEW_TASK starts the chooser in its own task.
                     chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                     try {
                        this.startActivity(chooser);
                     } catch (ActivityNotFoundException e) {
                        // Reached when no app accepts the attach intent: the helper's fallback is
                        // shown if it has one, otherwise the asset is written directly.
                        if (WallpaperHelper.hasFallback()) {
                           WallpaperHelper.showFallback(this);
                        } else {
                           try {
                              if (path != "") {
                                 try {
                                    // Set before setStream so the wallpaper-changed broadcast
                                    // caused by this write finds it true; it is reset if the write
                                    // fails.
                                    this.wallpaperSetPending = true;
                                    InputStream in = this.getResources().getAssets().open(path);
                                    WallpaperManager.getInstance(this).setStream(in);
                                    in.close();
                                 } catch (IOException ex) {
                                    this.wallpaperSetPending = false;
                                    Toast.makeText(this, R.string.failed_to_set_wallpaper,
                                          Toast.LENGTH_LONG).show();
                                 }
                              }
                           } catch (NullPointerException ex) {
                           }
                        }
                     }
                  }
               }
            }
         } else {
            // Direct path for platforms older than Gingerbread that do not prefer the chooser.
            String path = getPhotoPath(selectedItem);
            if (path != "") {
               try {
                  this.wallpaperSetPending = true;
                  InputStream in = this.getResources().getAssets().open(path);
                  WallpaperManager.getInstance(this).setStream(in);
                  in.close();
               } catch (IOException ex) {
                  this.wallpaperSetPending = false;
                  Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
               }
            }
         }
      }
   }
   
   /**
    * FragmentStatePagerAdapter destroys off-screen fragments and saves their state, so this map
    * keeps weak references by position. The activity can then reach live pages to push caption
    * changes without keeping destroyed fragments in memory.
    */
   public final class PhotoPagerAdapter extends FragmentStatePagerAdapter {
      
      Map<Integer, WeakReference<Fragment>> fragmentReferences = new HashMap<Integer, WeakReference<Fragment>>();
      
      public PhotoPagerAdapter(FragmentManager fm) {
         super(fm);
      }
      
      @Override
      public void destroyItem(ViewGroup container, int position, Object object) {
         super.destroyItem(container, position, object);
         // The entry stays in the map with a cleared referent, so later lookups get null from it
         // until instantiateItem replaces it.
         WeakReference<Fragment> fragWeakRef = fragmentReferences.get(position);
         if (fragWeakRef != null) {
            fragWeakRef.clear();
         }
      }
      
      public int getCount() {
         // Re-read from resources on each call; it always equals the number of photo file entries.
         return getResources().getStringArray(R.array.Gallery117713_photo_files).length;
      }
      
      /**
       * Builds the page from the same index in three parallel arrays, so the title and caption
       * arrays need at least as many entries as the file array. It passes the activity's current
       * caption flag so rebuilt pages match the latest toggle.
       */
      public Fragment getItem(int position) {
         PhotoViewerFragment fragment = null;
         Resources resources = getResources();
         if (resources != null) {
            String[] assets = resources.getStringArray(R.array.Gallery117713_photo_files);
            String[] titles = resources.getStringArray(R.array.Gallery117713_photo_titles);
            String[] captions = resources.getStringArray(R.array.Gallery117713_photo_captions);
            if (assets != null && titles != null && captions != null) {
               fragment = PhotoViewerFragment.newInstance(
                     "Gallery117713/gallery_407292_374273_117713/" + assets[position],
                     titles[position], captions[position],
                     Gallery117713_Content.this.captionsVisible, imageCache);
            }
         }
         return fragment;
      }
      
      @Override
      public Object instantiateItem(ViewGroup container, int position) {
         // The superclass returns the fragment already attached for this position or one newly
         // built by getItem; in both cases the old reference is cleared and replaced.
         Object item = super.instantiateItem(container, position);
         if (item != null) {
            PhotoViewerFragment fragment = (PhotoViewerFragment) item;
            WeakReference<Fragment> fragWeakRef = fragmentReferences.get(position);
            if (fragWeakRef != null) {
               fragWeakRef.clear();
            }
            fragmentReferences.put(position, new WeakReference<Fragment>(fragment));
         }
         return item;
      }
   }
   
   /**
    * Receives every wallpaper change but shows a toast, and clears the flag, only while a direct
    * set from this activity is pending.
    */
   private final class WallpaperReceiver extends BroadcastReceiver {
      
      @Override
      public final void onReceive(Context context, Intent intent) {
         if (Gallery117713_Content.this.wallpaperSetPending) {
            Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
            Gallery117713_Content.this.wallpaperSetPending = false;
         }
      }
   }
   
}
