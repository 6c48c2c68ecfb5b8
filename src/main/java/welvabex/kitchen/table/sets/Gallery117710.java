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

/**
 * Activity displaying a grid of photo thumbnails stored in the assets.
 */
public class Gallery117710 extends AndromoActivity {

	int pendingRequestCode;

	private int pendingItemId;

	private static AndromoActivity.NavigationHelper parentHelper = new AndromoActivity.NavigationHelper();

	public final class PhotoAdapter extends RecyclerView.Adapter {

		private ImageCache imageCache = null;

		int fileArrayId = R.array.Gallery117710_photo_index_files;

		Resources resources = getResources();

		String fileNames[] = resources.getStringArray(fileArrayId);

		private final LayoutInflater inflater;

		private Context context;

		public PhotoAdapter(Context context) {
			this.context = context;
			inflater = LayoutInflater.from(context);

			imageCache = ImageCache.getInstance(context);
		}

		@Override
		public final int getItemCount() {
			return fileNames.length;
		}

		@Override
		public final void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
			ThumbnailHolder thumbnailHolder = (ThumbnailHolder) holder;
			if (thumbnailHolder != null && thumbnailHolder.thumbnail != null) {
				String path = Gallery117710.FILENAME_PREFIX + fileNames[position];
				ImageLoadTask task = new ImageLoadTask(thumbnailHolder.thumbnail, path);
				// The path is tagged on the view before the cache lookup. On a cache hit the
				// drawable is set at once and the tag cleared, so a tag remains only when no
				// cached drawable was returned.
				thumbnailHolder.thumbnail.setTag(path);
				BitmapDrawable drawable = imageCache.getDrawable(path, task);
				if (drawable != null) {
					thumbnailHolder.thumbnail.setImageDrawable(drawable);
					thumbnailHolder.thumbnail.setTag(null);
				}
			}
		}

		@Override
		public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.index_grid_entry, parent, false);
			return new ThumbnailHolder(view);
		}
		/**
		 * ViewHolder for a single thumbnail of the gallery
		 */
		public final class ThumbnailHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
			ImageView thumbnail = null;

			public ThumbnailHolder(View itemView) {
				super(itemView);
				itemView.setOnClickListener(this);

				// The context menu listener is attached only when at least one menu entry would be
				// offered. Otherwise a long press shows no empty menu.
				if (canSetWallpaper || canShare) {
					itemView.setOnCreateContextMenuListener(this);
				}

				thumbnail = (ImageView) itemView.findViewById(R.id.thumbnail);
				if (thumbnail != null) {
					thumbnail.setLayoutParams(new LinearLayout.LayoutParams(thumbnailSize, thumbnailSize));
				}
			}

			@Override
			public final void onClick(View v) {
				final int itemNumber = getAdapterPosition();
				try {
					// The detail class is resolved by name; if it cannot be found, the click does
					// nothing.
					Class<?> clickableDetailClass = Class.forName("welvabex.kitchen.table.sets"
							+ ".Gallery117710_Content");
					Intent intent = new Intent(Gallery117710.this, clickableDetailClass);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					// The detail screen receives the adapter position. CLEAR_TOP brings back an
					// existing detail instance instead of stacking another.
					intent.putExtra("index_position", itemNumber);

					ActivityLauncher.launch(Gallery117710.this, intent);
				}
				catch (ClassNotFoundException ex) {
				}
			}

			@Override
			public final void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				int menuItemNumber = getAdapterPosition();
				menu.setHeaderTitle(R.string.photo_context_menu_title);
				if (canSetWallpaper) {
					menu.add(1, menuItemNumber, Menu.NONE, R.string.photo_context_menu_wallpaper);
				}
				if (canShare) {
					menu.add(3, menuItemNumber, Menu.NONE, R.string.photo_context_menu_share);
				}
			}
		}
	}

	/**
	 * Path to the gallery folder inside the assets.
	 */
	 private static final String FILENAME_PREFIX = "Gallery117710/gallery_407292_374273_117710/";

	 protected RecyclerView recycler;

	protected RecyclerView.LayoutManager layoutManager;

	PhotoAdapter adapter;

	/**
	 * Receiver listening for {@link Intent#ACTION_WALLPAPER_CHANGED} broadcasts.
	 */
	private final BroadcastReceiver wallpaperReceiver = new WallpaperChangeReceiver();

	/**
	 * BroadcastReceiver notifying the user after the wallpaper has been changed
	 */
	private final class WallpaperChangeReceiver extends BroadcastReceiver {
		/**
		 * Display a "Wallpaper set successfully" Toast if {@link #wallpaperSet} is <code>true</code>
		 */
		@Override
		public final void onReceive(Context context, Intent intent) {
			// Only wallpaper changes started here raise the flag. Resetting it keeps later changes
			// from other apps from showing the toast.
			if (wallpaperSet) {
				Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
				// Wallpaper has been set, reset flag
				wallpaperSet = false;
			}
		}
	}

	private int lastSelection = -1;
	/**
	 * Boolean flag signaling whether setting the wallpaper from the context menu is offered.
	 */
	private boolean canSetWallpaper = !WallpaperSupport.isSetWallpaperDisabled();
	/**
	 * Boolean flag signaling whether sharing a photo from the context menu is offered.
	 */
	private boolean canShare = true;
	/**
	 * Boolean flag signaling whether a wallpaper has been set, used to display a Toast in {@link #wallpaperReceiver}
	 */
	private boolean wallpaperSet = false;
	/**
	 * Resource identifier of the current theme, resolved once in {@link #onCreate(Bundle)}.
	 */
	int themeResId = -1;
	/**
	 * Thumbnail size in pixels, determined in {@link #onCreate(Bundle)} from the screen size.
	 */
	private int thumbnailSize = 0;
	/**
	 * Number of columns in the thumbnail grid, determined in {@link #onCreate(Bundle)}.
	 */
	private int columnCount = 0;
	/**
	 * Layout mode of the RecyclerView: 0 for a list, 1 for a grid.
	 */
	private int layoutMode = 1;



	/**
	 * Determine and set thumbnail size, column count, RecyclerView adapter and layoutManager
	 *
	 * @param savedInstanceState Saved instance state bundle
	 */
	 @Override
	public void onCreate(Bundle savedInstanceState) {
		 super.onCreate(savedInstanceState);

			// Register wallpaper change receiver
			IntentFilter wallpaperFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
			// Registered in onCreate and unregistered in onDestroy; the two calls must stay paired
			// over the same lifecycle.
			registerReceiver(wallpaperReceiver, wallpaperFilter);

		/** Resolve the theme only once */
		if (themeResId == -1) {
			// A theme id of -1 means "not resolved yet"; it is looked up only on the first pass.
			themeResId = ThemeHelper.resolveThemeResId(this);
		}
		/** Display the activity title in the toolbar */
		setToolbarTitle(R.string.Gallery117710_activity_title);

		recycler = (RecyclerView) findViewById(R.id.recycler);

		if (recycler != null) {
			// Determine column number and thumbnail size based on screen size
			final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

			// Thumbnails start at a third of the shorter screen side. The column count is then
			// rounded up and the size recomputed, so the columns fill the width exactly. For
			// 1080x1920: min(360, 640) = 360, 1080/360 = 3 columns, size stays 360. For 1000x1800:
			// min(333, 600) = 333, 1000/333 = 3, which is below 3.003, so 4 columns of 250.
			thumbnailSize = Math.min(display.getWidth() / 3, display.getHeight() / 3);
			columnCount = display.getWidth() / thumbnailSize;
			if (columnCount < ((double) display.getWidth() / thumbnailSize))
				columnCount++;
			thumbnailSize = display.getWidth() / columnCount;

			recycler.setHasFixedSize(true);

			/** Build recycler layout manager depending on layout mode */
			switch (layoutMode) {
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

			recycler.setLayoutManager(layoutManager);
			adapter = new PhotoAdapter(this);
			// Spacing decoration is added only in grid mode (1); list mode uses no spacing.
			if (layoutMode == 1) {
				recycler.addItemDecoration(new GridSpacingDecoration(this));
			}
			recycler.setAdapter(adapter);
		}

        final LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, contentAdLayout);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return parentHelper.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

		@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Photo Index";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Gallery117710_activity_title);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.photo_index_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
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
		unregisterReceiver(wallpaperReceiver);
	}

	// Context menu callbacks

	@Override
	@SuppressWarnings("NullableProblems")

	public boolean onContextItemSelected(final MenuItem item) {
		boolean handled = true;
		// The item id carries the adapter position of the long-pressed thumbnail, set in
		// onCreateContextMenu. When it is -1, the item is passed on to the superclass.
		final int contextItemPosition = item.getItemId();
		if (contextItemPosition != -1) {
			// Group ids 1 (wallpaper) and 3 (share) must match the groups used when the context
			// menu is built.
			switch (item.getGroupId()) {
				case 1:
					/** On wallpaper setting request */
					if (canSetWallpaper) {
						/** Cache pending request code in {@link #pendingRequestCode}
						 * and the related item ID in {@link #pendingItemId} */
						pendingRequestCode = 2;
						// The position is kept in a field because it must survive the permission
						// dialog. onRequestPermissionsResult reads it again once the grant
						// arrives.
						pendingItemId = contextItemPosition;

						/** Check for write permission to external storage on attempted wallpaper setting */
						int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this,
								Manifest.permission.WRITE_EXTERNAL_STORAGE);
						if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
							if (ActivityCompat.shouldShowRequestPermissionRationale(this,
									Manifest.permission.WRITE_EXTERNAL_STORAGE))
							{
								/** Explain required permission before requesting it */
								String message = getString(R.string.file_save_permission_request);
								final DialogInterface.OnClickListener permissionDialogListener = new DialogInterface.OnClickListener() {
									public final void onClick(DialogInterface dialog, int which) {
										switch (which) {
											case DialogInterface.BUTTON_POSITIVE:
												ActivityCompat.requestPermissions(Gallery117710.this,
														new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
														pendingRequestCode);
												break;
											default:
												break;
										}
									}
								};
								new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, permissionDialogListener)
										.setNegativeButton(android.R.string.cancel, permissionDialogListener).create().show();
								// Leaves without applying the wallpaper. It is applied later from
								// onRequestPermissionsResult, only if the user accepts the dialog
								// and grants the permission.
								break;
							}
							/** If no need to explain, request required permission without further ado */
							ActivityCompat.requestPermissions(this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									2);
							break;
						}
						/** Set wallpaper once the permission is granted */
						applyWallpaper(pendingItemId);
					}
					break;
				case 2:
					break;
				case 3:
					/** On sharing request, share the file at the position given by context item position */
					if (canShare) {
						Intent shareIntent = null;
						if (canShare) {
							Intent sendIntent = new Intent(Intent.ACTION_SEND);
							// Shares are always typed as JPEG, whatever the asset's extension.
							sendIntent.setType("image/jpeg");
							String assetPath = getAssetPath(contextItemPosition);
							// An empty asset path leaves shareIntent null, so nothing is started.
							// Otherwise the stream URI is the asset provider authority followed by
							// the asset path.
							if (assetPath != "") {
								sendIntent.putExtra(Intent.EXTRA_STREAM,
										Uri.parse("content://welvabex.kitchen.table.sets.provider.FileAssetProvider/" + assetPath));
								shareIntent = Intent.createChooser(sendIntent, getString(R.string.share_using));
							}
						}
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;
				default:
					handled = super.onContextItemSelected(item);
					break;
			}
		} else
			handled = super.onContextItemSelected(item);
		return handled;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		switch (requestCode) {
			// Request code 2 is the wallpaper permission request issued from
			// onContextItemSelected.
			case 2: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Set wallpaper after permission has been granted
					applyWallpaper(pendingItemId);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
	}

	/**
	 * Copy the photo at the given position from the assets into the public pictures folder.
	 *
	 * @return the file URI of the copy, or null if there is no photo at the position
	 */
	private Uri saveImageToPictures(int position, boolean asWallpaper) {
		File file = null;
		String assetPath = getAssetPath(position);
		if (assetPath != "") {
			Uri assetUri = Uri.parse(assetPath);
			if (assetUri != null) {
				String fileName = assetUri.getLastPathSegment();
				// The extension keeps its dot: "photo.jpg" gives ".jpg".
				String extension = fileName.substring(fileName.lastIndexOf("."));
				if (asWallpaper) {
					if (fileName != null && !"".equals(fileName)) {
						extension = fileName.substring(fileName.lastIndexOf("."));
						// Wallpaper copies always use the base name "wallpaper" with the photo's
						// own extension. getUniqueFileUri adds a counter when that file already
						// exists.
						fileName = "wallpaper";
					} else {
						fileName = "wallpaper";
						extension = ".jpg";
					}
				} else if (fileName == null || "".equals(fileName)) {
					fileName = "image";
					extension = ".jpg";
				}
				File directory;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
					directory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
							File.separator + "Kitchen Table Sets");
				} else {
					directory = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures"
							+ File.separator + "Kitchen Table Sets");
				}
				if (!directory.exists()) {
					directory.mkdirs();
				}
				String targetPath = directory.getAbsolutePath();
				if (targetPath != null) {
					targetPath = getUniqueFileUri(targetPath, fileName, extension);
				}
				Uri targetUri;
				if (targetPath != null) {
					targetUri = Uri.parse(targetPath);
					if (targetUri != null) {
						file = new File(targetUri.getPath());
					}
				} else {
					targetUri = null;
				}
				if (file != null) {
					try {
						copyAsset(getResources().getAssets().openFd(assetPath), file);
						// Let the media scanner pick up the new file
						sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, targetUri));
						return targetUri;
					} catch (IOException e) {
						e.printStackTrace();
						file.delete();
						Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
						return targetUri;
					}
				}
				return targetUri;
			}
		}
		return null;
	}

	/**
	 * @return the asset path of the photo at the given position, or an empty string
	 */
	private String getAssetPath(int position) {
		String[] photoFiles = getResources().getStringArray(R.array.Gallery117710_photo_files);
		// Positions come from the adapter, which counts the photo_index_files array. This
		// photo_files array must hold the same number of entries in the same order, or sharing and
		// wallpaper act on a different photo.
		return !photoFiles[position].isEmpty() ? FILENAME_PREFIX + photoFiles[position] : "";
	}

	/**
	 * Build a file URI in the given directory whose file does not exist yet, appending a counter to the
	 * base name if needed.
	 */
	private static String getUniqueFileUri(String directory, String baseName, String extension) {
		String fileName = baseName + extension;
		File file = new File(directory, fileName);
		int counter = 0;
		for (; file.exists(); file = new File(directory, fileName)) {
			counter++;
			fileName = baseName + counter + extension;
		}
		return "file://" + directory + File.separator + fileName;
	}

	/**
	 * Copies in 8192-byte chunks until read returns -1. Streams are closed in finally whether the
	 * copy succeeds or not, and an I/O error is logged and rethrown to the caller.
	 */
	private static void copyAsset(AssetFileDescriptor descriptor, File file) throws IOException {
		BufferedInputStream input = null;
		BufferedOutputStream output = null;
		try {
			byte[] buffer = new byte[8192];
			input = new BufferedInputStream(descriptor.createInputStream());
			output = new BufferedOutputStream(new FileOutputStream(file));
			int read;
			while ((read = input.read(buffer)) != -1) {
				output.write(buffer, 0, read);
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} finally {
			try {
				if (input != null) {
					input.close();
				}
				if (output != null) {
					output.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
				throw e;
			}
		}
	}

	/**
	 * Set the photo at the given position as wallpaper, either directly or through a "Set as" chooser.
	 */
	private void applyWallpaper(int position) {
		Uri imageUri = null;
		if (canSetWallpaper) {
			// Sets the stream directly only below Gingerbread when no chooser is preferred.
			// Otherwise the photo goes through a saved copy and a "Set as" chooser.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !WallpaperHelper.prefersChooser()) {
				String assetPath = getAssetPath(position);
				if (assetPath != "") {
					try {
						// The flag is raised before setStream, so the ACTION_WALLPAPER_CHANGED
						// broadcast that follows shows the success toast. It is cleared again if
						// opening the asset or setting the stream fails.
						wallpaperSet = true;
						InputStream stream = getResources().getAssets().open(assetPath);
						WallpaperManager.getInstance(this).setStream(stream);
						stream.close();
					} catch (IOException e) {
						wallpaperSet = false;
						Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
					}
				}
			} else if (canSetWallpaper) {
				String assetPath = getAssetPath(position);
				if (assetPath != "") {
					// Here canSetWallpaper is always true, so the copy is saved under the
					// "wallpaper" base name.
					Uri savedUri = saveImageToPictures(position, canSetWallpaper);
					File file = new File(savedUri.getPath());
					String absolutePath = file.getAbsolutePath();
					// Look up the saved file in the media store, adding it if missing
					Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
							new String[]{MediaStore.Images.Media._ID}, MediaStore.Images.Media.DATA + "=? ",
							new String[]{absolutePath}, null);
					// When the lookup finds no row and the file does not exist, imageUri stays
					// null and no chooser is started.
					if (cursor != null && cursor.moveToFirst()) {
						int imageId = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media._ID));
						imageUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(imageId));
					} else if (file.exists()) {
						ContentValues values = new ContentValues();
						values.put(MediaStore.Images.Media.DATA, absolutePath);
						imageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
					}
					if (cursor != null) {
						cursor.close();
					}
					if (imageUri != null) {
						Intent attachIntent = new Intent(Intent.ACTION_ATTACH_DATA);
						attachIntent.setDataAndType(imageUri, "image/*");
						attachIntent.putExtra("mimeType", "image/*");
						Intent chooserIntent = Intent.createChooser(attachIntent, getString(R.string.set_as_chooser_title));
						// NEW_TASK lets the chosen app start in its own task.
						chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						try {
							startActivity(chooserIntent);
						} catch (ActivityNotFoundException e) {
							// Fallback order when no app handles the chooser: the helper's
							// alternative if it has one, otherwise setting the stream directly, as
							// on old devices.
							if (WallpaperHelper.hasFallback()) {
								WallpaperHelper.showFallback(this);
							} else {
								try {
									if (assetPath != "") {
										try {
											wallpaperSet = true;
											InputStream stream = getResources().getAssets().open(assetPath);
											WallpaperManager.getInstance(this).setStream(stream);
											stream.close();
										} catch (IOException ex) {
											wallpaperSet = false;
											Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
										}
									}
								} catch (NullPointerException ex) {
								}
							}
						}
					}
				}
			}
		}
	}

}
