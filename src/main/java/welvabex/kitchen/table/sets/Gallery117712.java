/*
 * Shows a grid of bundled asset photos and lets the user open, share or set one as wallpaper.
 * PhotoAdapter binds thumbnails from one string array, while getAssetPath resolves full-size
 * assets from a second array indexed by the same adapter position, which also travels as the
 * context-menu item id. The wallpaper path runs from onContextItemSelected through the storage
 * permission check or onRequestPermissionsResult into setWallpaper. That path either writes the
 * asset stream directly or copies it to Pictures and hands it to an ATTACH_DATA chooser. The
 * wallpaperPending flag is shared with a receiver registered in onCreate and unregistered in
 * onDestroy.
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
import android.provider.MediaStore.Images;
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

public class Gallery117712 extends AndromoActivity {
	
	/**
	 * Static, so one helper is shared by every instance of this activity.
	 */
	private static AndromoActivity.NavigationHelper parentHelper = new AndromoActivity.NavigationHelper();	
	protected RecyclerView.LayoutManager layoutManager;
	PhotoAdapter adapter;
	protected RecyclerView recyclerView;
	/**
	 * Package-private so the anonymous permission-dialog listener can read it when it requests the
	 * permission.
	 */
	int pendingRequestCode;
	/**
	 * Holds the adapter position chosen in the context menu, so setWallpaper can still run after
	 * the asynchronous permission result arrives.
	 */
	private int pendingItemId;
	/**
	 * Stays 0 until onCreate measures the display; view holders size their thumbnails from it, so
	 * the adapter must only be attached after it is set.
	 */
	private int thumbnailSize = 0;
	private int columnCount = 0;
	/**
	 * 1 selects the grid layout and spacing decoration in onCreate; 0 or any other value gives a
	 * single-column list.
	 */
	private int layoutType = 1;
	
	/**
	 * -1 is the "not yet resolved" sentinel checked in onCreate.
	 */
	int themeResId = -1;
	private int lastSelected = -1;
	private boolean wallpaperEnabled = !WallpaperSupport.isSetWallpaperDisabled();
	private boolean shareEnabled = true;
	
	/**
	 * Raised only on the paths that call WallpaperManager.setStream directly, so the receiver
	 * shows its success toast only for wallpapers this screen set itself.
	 */
	private boolean wallpaperPending = false;
	private final BroadcastReceiver wallpaperReceiver = new WallpaperChangeReceiver();
	

	// Copies the asset into the public Pictures folder and returns its file URI.
	private Uri copyAssetToPictures(int id, boolean isWallpaper) {
		String assetString = this.getAssetPath(id);
		if (assetString != "") {
			Uri assetUri = Uri.parse(assetString);
			if (assetUri != null) {
				String fileName = assetUri.getLastPathSegment();
				// The extension keeps its leading dot, so a segment "photo.png" yields ".png".
				String fileExtension = fileName.substring(fileName.lastIndexOf("."));

				// A wallpaper copy keeps the asset's extension but always uses the base name
				// "wallpaper", e.g. "photo.png" becomes "wallpaper.png", then "wallpaper1.png"
				// once that exists.
				if (isWallpaper) {
					if (fileName != null && !"".equals(fileName)) {
						fileExtension = fileName.substring(fileName.lastIndexOf("."));
						fileName = "wallpaper";
					} else {
						fileName = "wallpaper";
						fileExtension = ".jpg";
					}
				} else {
					if (fileName == null || "".equals(fileName)) {
						fileName = "image";
						fileExtension = ".jpg";
					}
				}

				File directory;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
					directory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Kitchen Table Sets");
				} else {
					directory = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Kitchen Table Sets");
				}

				if (!directory.exists()) {
					directory.mkdirs();
				}

				String outDirectoryPath = directory.getAbsolutePath();
				String outPath = null;
				if (outDirectoryPath != null) {
					outPath = uniqueFileUri(outDirectoryPath, fileName, fileExtension);
				}
				
				Uri outUri = null;
				File outFile = null;
				if (outPath != null) {
					outUri = Uri.parse(outPath);
					if (outUri != null) {
						outFile = new File(outUri.getPath());						
					}
				}
			
				if (outFile != null) {					
					try {
						copyStream(getResources().getAssets().openFd(assetString), outFile);
						// Asks the media scanner to index the new file so gallery apps and the
						// media store can see it.
						sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, outUri));
						return outUri;
					} catch (IOException e) {
						e.printStackTrace();
						// Removes the partially written file so a broken image is not left in
						// Pictures.
						outFile.delete();
						Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
					}
				}
				return outUri;
			}
		}
		return null;	
	}

	private String getAssetPath(int id) {
		String result = "";
		String[] photoArray = getResources().getStringArray(R.array.Gallery117712_photo_files);		
		// An empty entry in the array yields "", which every caller checks before opening the
		// asset.
		if (!photoArray[id].isEmpty()) {
			result = "Gallery117712/gallery_407292_374273_117712/" + photoArray[id];
		}
		return result;
	}
	
	// Appends a counter starting at 1 until the file name is not taken yet.
	private static String uniqueFileUri(String androidFileDirectory, String fileBaseName, String extension) {
		String fileName = fileBaseName + extension;
		File file = new File(androidFileDirectory, fileName);
		for (int i = 1; file.exists(); i++) {
			fileName = fileBaseName + i + extension;
			file = new File(androidFileDirectory, fileName);
		}

		return "file://" + androidFileDirectory + File.separator + fileName;
	}

	private static void copyStream(AssetFileDescriptor inputFd, File outputFile) throws IOException	{

		BufferedInputStream in = null;
		BufferedOutputStream out = null;

		try {
			// Copies in 8 KB chunks; read returns -1 only at end of stream, and only the len bytes
			// actually read are written.
			byte[] buffer = new byte[8192];
			in = new BufferedInputStream(inputFd.createInputStream());
			out = new BufferedOutputStream(new FileOutputStream(outputFile));

			int len = 0;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} finally {
			// Both streams are closed in finally whether or not the copy failed, and a close
			// failure is rethrown to the caller.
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

	private void setWallpaper(int id) {
		if (wallpaperEnabled) {
			// Below Gingerbread, unless WallpaperHelper.prefersChooser() returns true, the asset
			// stream is written straight to WallpaperManager without copying it anywhere.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !WallpaperHelper.prefersChooser()) {
				String assetString = this.getAssetPath(id);
				if (assetString != "") {
					try {
						// Set before setStream so the ACTION_WALLPAPER_CHANGED broadcast triggered
						// by the call finds the flag raised; an IOException clears it again.
						wallpaperPending = true;
						InputStream bitmapStream = getResources().getAssets().open(assetString);
						WallpaperManager wm = WallpaperManager.getInstance(this);
						wm.setStream(bitmapStream);
						bitmapStream.close();
					} catch (IOException e) {
						wallpaperPending = false;
						Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
					}
				}
			} else {
				
				if (wallpaperEnabled) {
					
					Uri pictureUri = null;
					
					String assetString = this.getAssetPath(id);
					if (assetString != "") {						
						// wallpaperEnabled is true on this path, so the copy is always named
						// "wallpaper" plus the asset's extension.
						Uri copiedUri = this.copyAssetToPictures(id, wallpaperEnabled);
					
						File pictureFile = new File(copiedUri.getPath());

						// Look up the copied picture in the media store, or register it there
						String filePath = pictureFile.getAbsolutePath();
						Cursor cursor = getContentResolver().query(Images.Media.EXTERNAL_CONTENT_URI, new String[] { Images.Media._ID }, Images.Media.DATA + "=? ", new String[] { filePath }, null);
						if (cursor != null && cursor.moveToFirst()) {
							int imageId = cursor.getInt(cursor.getColumnIndex(Images.Media._ID));
							// An existing media-store row for the same path is reused by its _ID,
							// so repeated copies are not inserted twice.
							pictureUri = Uri.withAppendedPath(Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(imageId));
						} else if (pictureFile.exists()) {
							ContentValues values = new ContentValues();
							values.put(Images.Media.DATA, filePath);
							// Only a file that really exists on disk is registered with a new
							// media-store row.
							pictureUri = getContentResolver().insert(Images.Media.EXTERNAL_CONTENT_URI, values);
						}
						if (cursor != null) {
							cursor.close();
						}
						
						if (pictureUri != null) {
							// ACTION_ATTACH_DATA with an image URI lets other apps offer "set as"
							// actions; the extra "mimeType" repeats the type for receivers that
							// read it from extras.
							Intent attachIntent = new Intent(Intent.ACTION_ATTACH_DATA);
							attachIntent.setDataAndType(pictureUri, "image/*");
							attachIntent.putExtra("mimeType", "image/*");
		
							Intent actionIntent = Intent.createChooser(attachIntent, getString(R.string.set_as_chooser_title));
							// NEW_TASK lets the chooser start outside this activity's task.
							actionIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							
							try {
								startActivity(actionIntent);
							} catch (ActivityNotFoundException e) {
								// No app took the chooser. WallpaperHelper.showFallback starts the
								// system wallpaper picker if available; otherwise the stream is set
								// directly.
								if (WallpaperHelper.hasFallback()) {
									WallpaperHelper.showFallback(this);
								} else {

									try {
										if (assetString != "") {
											try {
												wallpaperPending = true;
												InputStream bitmapStream = getResources().getAssets().open(assetString);
												WallpaperManager wm = WallpaperManager.getInstance(this);
												wm.setStream(bitmapStream);
												bitmapStream.close();
											} catch (IOException e2) {
												wallpaperPending = false;
												Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
											}
										}
									} catch (NullPointerException npe) {
									}
								}
							}
						}
					}
				}				
			}
		}
	}

	/**
	 * Ignores wallpaper changes made while wallpaperPending is false, and clears the flag so one
	 * set produces one toast.
	 */
	private final class WallpaperChangeReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			if (wallpaperPending) {
				Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
				wallpaperPending = false;
			}
		}
	}	
	
	public final class PhotoAdapter extends RecyclerView.Adapter {
		
		private ImageCache bitmapCache = null;
		private final LayoutInflater inflater;
		int photoArrayId = R.array.Gallery117712_photo_index_files;
		Resources resources = Gallery117712.this.getResources();		
		/**
		 * Thumbnails come from the index array, while actions use getAssetPath's array at the same
		 * position, so the code relies on the two arrays listing photos in the same order.
		 */
		private String[] photoFiles = resources.getStringArray(photoArrayId);
		private Context context;
		
		public PhotoAdapter(Context c) {
			context = c;
			inflater = LayoutInflater.from(context);
			bitmapCache = ImageCache.getInstance(context);
		}
		
		public final class PhotoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener  {
			ImageView thumbnail = null;			
			
			public PhotoViewHolder(View itemView) {
				super(itemView);
				itemView.setOnClickListener(this);
				// The long-press menu is attached only when at least one of its entries would be
				// shown.
				if (wallpaperEnabled || shareEnabled) {
					itemView.setOnCreateContextMenuListener(this);
				}
				thumbnail = (ImageView)itemView.findViewById(R.id.thumbnail);
				if (thumbnail != null) {
					// Square thumbnails, thumbnailSize pixels on each side.
					thumbnail.setLayoutParams(new LinearLayout.LayoutParams(thumbnailSize, thumbnailSize));
				}				
			}
			
			@Override
			public void onClick(View v) {
				int position = this.getAdapterPosition();
				try {
					// The detail activity is looked up by class name; if it cannot be found the
					// tap is silently ignored.
					Intent detailIntent = new Intent(Gallery117712.this, Class.forName("welvabex.kitchen.table.sets.Gallery117712_Content"));
					detailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					// The detail screen receives the tapped adapter position under
					// "index_position".
					detailIntent.putExtra("index_position", position);
					ActivityLauncher.launch(Gallery117712.this, detailIntent);
				} catch (ClassNotFoundException e1) {
				}
			}
			
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				int position = this.getAdapterPosition();
				menu.setHeaderTitle(R.string.photo_context_menu_title);
				if (wallpaperEnabled) {
					// The item id carries the adapter position and the group id picks the action
					// (1 wallpaper, 3 share) in onContextItemSelected.
					menu.add(1, position, Menu.NONE, R.string.photo_context_menu_wallpaper);
				}
				if (shareEnabled) {
					menu.add(3, position, Menu.NONE, R.string.photo_context_menu_share);
				}
			}			
		}
		
		@Override
		public final int getItemCount() {
			return photoFiles.length;
		}

		@Override
		public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			PhotoViewHolder viewHolder = (PhotoViewHolder)holder;
			if (viewHolder != null && viewHolder.thumbnail != null) {
				String assetString = "Gallery117712/gallery_407292_374273_117712/" + photoFiles[position];
				ImageLoadTask bitmapLoadTask = new ImageLoadTask(viewHolder.thumbnail, assetString);
				// The tag is set to the asset path before the cache lookup and cleared only when
				// getDrawable returns a drawable at once, so a remaining tag marks a thumbnail
				// whose image was not returned synchronously.
				viewHolder.thumbnail.setTag(assetString);
				BitmapDrawable bitmapReference = bitmapCache.getDrawable(assetString, bitmapLoadTask);
				if (bitmapReference != null) {
					viewHolder.thumbnail.setImageDrawable(bitmapReference);				
					viewHolder.thumbnail.setTag(null);
				}
			}
		}
		
		@Override
		public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
			View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.index_grid_entry, viewGroup, false);
			return new PhotoViewHolder(view);
		}
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Gallery117712_activity_title);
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
		// Delegates to the shared helper with the fixed style key "material".
		return parentHelper.isParentReachable(this, "material");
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
		boolean consumed = false;
		int itemId = item.getItemId();
		// An item id of -1, RecyclerView.NO_POSITION when the holder had no adapter position,
		// skips the gallery actions and goes to the base class.
		if (itemId != -1) {
			switch (item.getGroupId()) {
				case 1:
					if (wallpaperEnabled) {
						// Request code 2 is the only one onRequestPermissionsResult handles
						// itself; all other codes are passed to the base class.
						pendingRequestCode = 2; 
						pendingItemId = itemId;
						if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
							// When the user already declined once, an explanation dialog comes
							// first; only its OK button requests the permission, and Cancel leaves
							// the action unperformed.
							if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
							String permissionMessage = getString(R.string.file_save_permission_request);
								DialogInterface.OnClickListener permissionListener = new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										switch (which) {
										case DialogInterface.BUTTON_POSITIVE:
											ActivityCompat.requestPermissions(Gallery117712.this, new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
											break;
										}
									}
								};								
								new android.support.v7.app.AlertDialog.Builder(Gallery117712.this).setMessage(permissionMessage).setPositiveButton(android.R.string.ok, permissionListener).setNegativeButton(android.R.string.cancel, permissionListener).create().show();
							} else {
								ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, 2);
							}
						} else {
							// With the permission already granted the wallpaper is set
							// immediately, without a round trip through
							// onRequestPermissionsResult.
							setWallpaper(pendingItemId);
						}
					}					
					consumed = true;
					break;
				// Group 2 is consumed without any action; onCreateContextMenu never adds items to
				// it.
				case 2:
					consumed = true;
					break;
				case 3:
					if (shareEnabled) {
						Intent intent = null;
						if (shareEnabled) {
							Intent shareIntent = new Intent(Intent.ACTION_SEND);
							// The share type is fixed to JPEG whatever the asset's extension.
							String shareType = "image/jpeg";
							shareIntent.setType(shareType);
							String assetString = this.getAssetPath(itemId);
							if (assetString != "") {
								// The stream is a content URI under this app's FileAssetProvider
								// authority followed by the asset path, so the receiving app reads
								// the asset without a copy in external storage.
								shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://welvabex.kitchen.table.sets.provider.FileAssetProvider/" + assetString));
								intent = Intent.createChooser(shareIntent, getString(R.string.share_using));
							}
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					consumed = true;
					break;
				default:
					consumed = super.onContextItemSelected(item);
					break;
			}
		} else {
			consumed = super.onContextItemSelected(item);
		}
		return consumed;
	}	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered before any wallpaper action can run so the success toast is not missed;
		// onDestroy unregisters it to pair with this call.
		IntentFilter wallpaperFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
		this.registerReceiver(wallpaperReceiver, wallpaperFilter);
		
		// The theme resource id is resolved only once per instance.
		if (themeResId == -1) {
			themeResId = ThemeHelper.resolveThemeResId(this);
		}
		setToolbarTitle(R.string.Gallery117712_activity_title);
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		if (recyclerView != null) {
			// Fit at least three thumbnails across the shorter screen side
			Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			// Example: on a 1080x1920 screen minDim = min(360, 640) = 360, columnCount = 1080 /
			// 360 = 3 and thumbnailSize = 360.
			int minDim = Math.min(display.getWidth() / 3, display.getHeight() / 3);
			columnCount = display.getWidth() / minDim;
			double screenWidth = display.getWidth();
			double exactColumns = screenWidth / minDim;
			// Rounds the column count up when the width is not an exact multiple; on 1920x1080,
			// minDim = 360 gives 1920 / 360 = 5 but 5.33 exact, so 6 columns of 320 pixels.
			if (columnCount < exactColumns) {
				columnCount++;
			}
			thumbnailSize = display.getWidth() / columnCount;			
			recyclerView.setHasFixedSize(true);			
			switch (layoutType) {
				case 0:
					layoutManager = new LinearLayoutManager(this);
					break;			
				case 1:
					layoutManager = new GridLayoutManager(this, columnCount);
					break;				
				default:
					layoutManager = new LinearLayoutManager(this);
					break;
			}
			recyclerView.setLayoutManager(layoutManager);
			adapter = new PhotoAdapter(this);
			// Spacing decoration is added only to the grid layout.
			if (layoutType == 1) {				
				recyclerView.addItemDecoration(new GridSpacingDecoration(this));
			}
			recyclerView.setAdapter(adapter);
		}			
		
		LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadAd(this, adContainer);	
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		this.unregisterReceiver(wallpaperReceiver);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {		
		return super.onOptionsItemSelected(menuItem);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}	
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 2: 
				// An empty grantResults array, as when the request is interrupted, is treated like
				// a denial and nothing happens.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setWallpaper(pendingItemId);				
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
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
		// Supplies the screen layout; onCreate looks up R.id.recycler and R.id.contentAdLayout in
		// it, and a missing recycler skips the whole grid setup.
		setContentView(R.layout.photo_index_main);
	}
}
