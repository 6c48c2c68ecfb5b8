/*
 * Shows a grid of thumbnails for photos bundled as assets, opens a content activity for a tapped
 * photo, and offers a long-press menu to set a photo as wallpaper or share it. onCreate sizes the
 * thumbnails from the display and attaches IndexAdapter to the RecyclerView. Each context-menu
 * item carries the adapter position as its item id, and onContextItemSelected routes it by group
 * id. The wallpaper route checks storage permission, then calls setAsWallpaper, which uses
 * exportPhoto to copy the asset into the public Pictures folder, registers it with MediaStore and
 * offers a "set as" chooser, with a direct WallpaperManager fallback. The wallpaperPending flag is
 * shared with WallpaperReceiver, which onCreate registers and onDestroy unregisters.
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
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Photo index activity
 * (Grid of thumbnails; tapping one launches the content activity for that photo)
 */
public class Gallery117713 extends AndromoActivity {
	private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

	protected RecyclerView recycler;
	protected RecyclerView.LayoutManager layoutManager;
	IndexAdapter adapter;
	int themeResId = -1;
	private int selectedIndex = -1;

	/**
	 * Evaluated once, when the activity instance is created. It decides whether holders get a
	 * context menu and whether the wallpaper entry and actions are available.
	 */
	private boolean wallpaperSupported = !WallpaperSupport.isSetWallpaperDisabled();
	private boolean shareEnabled = true;

	/**
	 * Set only by portableSetWallpaper just before it writes the wallpaper. WallpaperReceiver
	 * clears it when the change broadcast arrives, and a failed write clears it too, so the
	 * success toast shows only for changes this activity made directly.
	 */
	private boolean wallpaperPending = false;
	private final BroadcastReceiver wallpaperReceiver = new WallpaperReceiver();
	/**
	 * Both values stay 0 until onCreate computes them. ThumbnailHolder reads thumbnailSize for its
	 * layout params, so holders must be created after that point.
	 */
	private int thumbnailSize = 0;
	private int spanCount = 0;
	// 0 = list, 1 = grid
	private int layoutType = 1;

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Gallery117713_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Photo Index";
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return navigationHelper.isParentReachable(this, "material");
	}

	public final class IndexAdapter extends RecyclerView.Adapter {
		private final LayoutInflater inflater;
		private Context context;
		private ImageCache imageLoader = null;
		/**
		 * Photo names are read once, when the adapter is constructed, and their count is the
		 * number of grid cells. The position is later reused as an index into the separate
		 * photo_files array for export and share, so that array must be in the same order.
		 */
		int arrayResId = R.array.Gallery117713_photo_index_files;
		Resources resources = getResources();
		String[] photoNames = resources.getStringArray(arrayResId);

		public final class ThumbnailHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
			ImageView thumbnail = null;

			public ThumbnailHolder(View view) {
				super(view);
				view.setOnClickListener(this);
				// The context menu is registered only when at least one entry (wallpaper or share)
				// would be added to it.
				if (wallpaperSupported || shareEnabled) {
					view.setOnCreateContextMenuListener(this);
				}
				thumbnail = (ImageView) view.findViewById(R.id.thumbnail);
				if (thumbnail != null) {
					thumbnail.setLayoutParams(new LinearLayout.LayoutParams(thumbnailSize, thumbnailSize));
				}
			}

			@Override
			public final void onClick(View view) {
				int position = getAdapterPosition();
				try {
					// The content activity is resolved by name at tap time. If the class is
					// missing, the exception is swallowed and the tap does nothing.
					Class<?> contentClass = Class.forName("welvabex.kitchen.table.sets.Gallery117713_Content");
					Intent intent = new Intent(Gallery117713.this, contentClass);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					// The content activity receives the tapped adapter position under
					// "index_position".
					intent.putExtra("index_position", position);
					ActivityLauncher.launch(Gallery117713.this, intent);
				} catch (ClassNotFoundException e) {
				}
			}

			@Override
			public final void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
				// The position is stored as each menu item's id. onContextItemSelected treats an
				// id of -1, which an unbound holder reports, as not belonging to this menu.
				final int position = getAdapterPosition();

				contextMenu.setHeaderTitle(R.string.photo_context_menu_title);
				// Group 1: set as wallpaper
				if (wallpaperSupported) {
					contextMenu.add(1, position, Menu.NONE, R.string.photo_context_menu_wallpaper);
				}
				// Group 3: share
				if (shareEnabled) {
					contextMenu.add(3, position, Menu.NONE, R.string.photo_context_menu_share);
				}
			}
		}

		public IndexAdapter(Context context) {
			this.context = context;
			this.inflater = LayoutInflater.from(context);
			this.imageLoader = ImageCache.getInstance(context);
		}

		@Override
		public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.index_grid_entry, parent, false);
			return new ThumbnailHolder(view);
		}

		@Override
		public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
			ThumbnailHolder holder = (ThumbnailHolder) viewHolder;
			if (holder != null) {
				if (holder.thumbnail != null) {
					// Thumbnails and exported photos share this asset folder prefix, followed by
					// the array entry, e.g. "Gallery117713/gallery_407292_374273_117713/" plus the
					// name.
					String resourcePath = "Gallery117713/gallery_407292_374273_117713/" + photoNames[position];
					ImageLoadTask task = new ImageLoadTask(holder.thumbnail, resourcePath);
					// The tag records which asset path the view is waiting for. It is cleared when
					// the cache hands back a drawable right away, so the view holds no pending
					// path.
					holder.thumbnail.setTag(resourcePath);
					BitmapDrawable drawable = imageLoader.getDrawable(resourcePath, task);
					if (drawable != null) {
						holder.thumbnail.setImageDrawable(drawable);
						holder.thumbnail.setTag(null);
					}
				}
			}
		}

		@Override
		public final int getItemCount() {
			return photoNames.length;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(android.view.Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.photo_index_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Register for wallpaper changed notifications
		final IntentFilter wallpaperFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
		this.registerReceiver(wallpaperReceiver, wallpaperFilter);
		// The theme resource id is resolved only once, while it still holds its initial -1.
		if (themeResId == -1) {
			themeResId = ThemeHelper.resolveThemeResId(this);
		}

		setToolbarTitle(R.string.Gallery117713_activity_title);

		recycler = (RecyclerView) findViewById(R.id.recycler);
		if (recycler != null) {
			final WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
			final Display display = wm.getDefaultDisplay();

			// Take a third of the shorter side, then round the column count up so the columns
			// exactly span the width. For 1080x1920: min(360, 640)=360, and 1080/360=3 is exact,
			// so 3 columns of 360. For 1920x1080: 360, 1920/360=5 < 5.33 so 6 columns, and
			// 1920/6=320.
			thumbnailSize = Math.min(display.getWidth() / 3, display.getHeight() / 3);
			spanCount = display.getWidth() / thumbnailSize;
			if (spanCount < (double) display.getWidth() / thumbnailSize) {
				spanCount++;
			}
			thumbnailSize = display.getWidth() / spanCount;

			recycler.setHasFixedSize(true);
			// layoutType is fixed at 1 here, so the grid branch with spanCount columns is the one
			// taken. The other values fall back to a vertical list.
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
			recycler.setLayoutManager(layoutManager);
			adapter = new IndexAdapter(this);
			// Spacing is added only in grid mode, matching the layout manager chosen above.
			if (layoutType == 1) {
				recycler.addItemDecoration(new GridSpacingDecoration(this));
			}
			recycler.setAdapter(adapter);
		}

		// Look up ad view in activity layout and add ad content
		AdLoader.loadAd(this, (android.widget.LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unregistering pairs with the registration in onCreate. A receiver that stayed registered
		// would outlive the destroyed activity.
		unregisterReceiver(wallpaperReceiver);
	}

	@Override
	protected void onPause() {
		super.onPause();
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

	private Uri exportPhoto(int photoIndex, boolean forWallpaper) {
		Uri outUri = null;
		String assetPath = getPhotoAssetPath(photoIndex);
		if (!assetPath.isEmpty()) {
			// Extract filename from asset path
			Uri uri = Uri.parse(assetPath);
			if (uri != null) {
				File dstFile = null;
				String imageBaseName = null;
				String imageNameExt = null;
				String imageName = uri.getLastPathSegment();
				// The extension keeps its dot: "photo.png" gives ".png".
				String imageExt = imageName.substring(imageName.lastIndexOf("."));

				if (forWallpaper) {
					// Wallpaper copies are named "wallpaper" plus the source extension, so repeats
					// become wallpaper.png, wallpaper1.png and so on via uniqueFileUri.
					imageBaseName = "wallpaper";
					if ((imageName != null) && !"".equals(imageName)) {
						imageNameExt = imageName.substring(imageName.lastIndexOf("."));
					} else {
						imageNameExt = ".jpg";
					}
				} else {
					// The full file name, extension included, becomes the base, so "photo.png" is
					// followed by ".png" and written as "photo.png.png".
					imageBaseName = (imageName != null) && !"".equals(imageName) ? imageName : "image";
					imageNameExt = (imageExt != null) && !"".equals(imageExt) ? imageExt : ".jpg";
				}

				// Get path to Pictures directory on SD card
				File dstDir = null;
				// On API 8 and later the public Pictures directory comes from the platform. Older
				// versions build the same folder by hand under external storage.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
					dstDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Kitchen Table Sets");
				} else {
					dstDir = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Kitchen Table Sets");
				}

				// Create the output directory if it doesn't exist
				if (dstDir.exists() != true) {
					dstDir.mkdirs();
				}
				
				// Generate unique file path
				String dst = dstDir.getAbsolutePath();
				if (dst != null) {
					dst = uniqueFileUri(dst, imageBaseName, imageNameExt);
				}

				if (dst != null) {
					outUri = Uri.parse(dst);
					if (outUri != null) {
						dstFile = new File(outUri.getPath());
					}
				}

				if (dstFile != null) {
					try {
						AssetFileDescriptor src = getResources().getAssets().openFd(assetPath);
						copyStream(src, dstFile);
						// The scan broadcast lets the new file show up in media queries such as
						// the MediaStore lookup in setAsWallpaper.
						sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, outUri));
					} catch (java.io.IOException e) {
						e.printStackTrace();
						dstFile.delete();
						Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
		return outUri;
	}

	private String getPhotoAssetPath(int photoIndex) {
		String[] photoFiles = getResources().getStringArray(R.array.Gallery117713_photo_files);
		// Get name of specified photo
		String assetPath = photoFiles[photoIndex];
		if (!assetPath.isEmpty()) {
			// Generate full path to asset
			assetPath = "Gallery117713/gallery_407292_374273_117713/" + assetPath;
		}
		return assetPath;
	}

	private static String uniqueFileUri(String folder, String imageBaseName, String imageExt) {
		String imageName = imageBaseName + imageExt;
		File dstFile = new File(folder, imageName);

		int i = 0;
		while (dstFile.exists() == true) {
			imageName = imageBaseName + ++i + imageExt;
			dstFile = new File(folder, imageName);
		};
		return "file://" + folder + File.separator + imageName;
	}

	/**
	 * Streams the asset into dst through 8192-byte buffers until read returns -1. Both streams are
	 * closed in finally whether or not the copy succeeded, and any IOException is printed and
	 * rethrown to exportPhoto.
	 */
	private static void copyStream(AssetFileDescriptor src, File dst) throws java.io.IOException {
		InputStream in = null;
		OutputStream out = null;
		try {
			byte[] buf = new byte[8192];
			in = new BufferedInputStream(src.createInputStream());
			out = new BufferedOutputStream(new FileOutputStream(dst));

			while (true) {
				int len = in.read(buf);
				if (len == -1) {
					break;
				}
				out.write(buf, 0, len);
			}
		} catch (java.io.IOException e) {
			e.printStackTrace();
			throw e;
		} finally {
			try {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
			} catch (java.io.IOException e) {
				e.printStackTrace();
				throw e;
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request code 2 is the one the wallpaper menu action uses. Its grant resumes the
		// wallpaper action for the photo position saved in pendingItemId.
		switch (requestCode) {
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsWallpaper(pendingItemId);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
	}
	
	int requestCode;
	/**
	 * Holds the photo position across the asynchronous permission request, so
	 * onRequestPermissionsResult can finish the wallpaper action.
	 */
	private int pendingItemId;
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result = true;
		final int id = item.getItemId();
		if (id != -1) {
			switch (item.getGroupId()) {
				case 1:
					if (wallpaperSupported == true) {
						// The code is stored in a field so the rationale dialog's click handler,
						// which runs later, requests permission with the same code.
						requestCode = 2;
						pendingItemId = id;
						// Check that we have permission to write to external storage 
						boolean permissionGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
						if (!permissionGranted) {
							// When the platform asks for a rationale, a dialog explains why the
							// permission is needed, and only its OK button sends the request.
							// Otherwise the request is made at once.
							if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
								String message = getString(R.string.file_save_permission_request);
								DialogInterface.OnClickListener handler = new DialogInterface.OnClickListener() {
									@Override
									public final void onClick(DialogInterface dialog, int which) {
										switch (which) {
											case DialogInterface.BUTTON_POSITIVE:
												ActivityCompat.requestPermissions(Gallery117713.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
												break;
											default:
												break;
										}
									}
								};
								new android.support.v7.app.AlertDialog.Builder(Gallery117713.this).setMessage(message).setPositiveButton(android.R.string.ok, handler).setNegativeButton(android.R.string.cancel, handler).create().show();
							} else {
								ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
							}
						} else {
							setAsWallpaper(pendingItemId);
						}
					}
					break;
				// This activity adds no items in group 2, so such a selection is consumed without
				// action.
				case 2:
					break;
				case 3:
					if (shareEnabled == true) {
						Intent shareIntent = createShareIntent(id);
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;
				default:
					result = super.onContextItemSelected(item);
					break;
			}
		} else {
			result = super.onContextItemSelected(item);
		}
		return result;
	}

	/**
	 * Builds an ACTION_SEND chooser whose stream is a content Uri made from the provider authority
	 * plus the asset path. No file is copied first. It returns null when sharing is off or the
	 * photo has no asset name.
	 */
	private Intent createShareIntent(int photoIndex) {
		Intent shareIntent = null;
		if (shareEnabled == true) {
			// Create the Intent ChooserDialog, share image Intent
			shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("image/jpeg");
			// Generate full asset path to photo
			String assetPath = getPhotoAssetPath(photoIndex);
			if (!assetPath.isEmpty()) {
				shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://welvabex.kitchen.table.sets.provider.FileAssetProvider/" + assetPath));
				shareIntent = Intent.createChooser(shareIntent, getString(R.string.share_using));
			} else {
				shareIntent = null;
			}
		}
		return shareIntent;
	}

	private void setAsWallpaper(int photoIndex) {
		if (wallpaperSupported) {
			// From API 9, or when WallpaperHelper prefers it, the photo is exported and offered
			// through a "set as" chooser. Otherwise it is written straight to WallpaperManager.
			if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) || WallpaperHelper.prefersChooser() == true) {
				if (wallpaperSupported == true) {
					String assetPath = getPhotoAssetPath(photoIndex);
					if (!assetPath.isEmpty()) {
						// wallpaperSupported is true on this branch, so the export uses the
						// "wallpaper" base name.
						Uri outUri = exportPhoto(photoIndex, wallpaperSupported);
						File dst =  new File(outUri.getPath());
												
						Uri media = null;
						String absolutePath = dst.getAbsolutePath();
						// Finds an existing MediaStore row whose _data equals the exported path
						// and reuses its id. If there is none but the file exists, a new row is
						// inserted, so the chooser gets a content Uri instead of a file path.
						Cursor cur = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.Media._ID}, "_data=? ", new String[]{absolutePath}, null);
						if ((cur != null) && cur.moveToFirst()) {
							int id = cur.getInt(cur.getColumnIndex(MediaStore.Images.Media._ID));
							media = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
						} else if (dst.exists()) {
							ContentValues values = new ContentValues();
							values.put(MediaStore.Images.Media.DATA, absolutePath);
							media = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
						}
						if (cur != null) {
							cur.close();
						}
												
						if (media != null) {
							Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
							intent.setDataAndType(media, "image/*");
							intent.putExtra("mimeType", "image/*");
							final Intent chooser = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
							// NEW_TASK lets the chosen "set as" handler start in its own task.
							chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							// Start activity
							try {
								startActivity(chooser);
							} catch (ActivityNotFoundException e) {
								/* Fall back to the system wallpaper picker */
								if (WallpaperHelper.hasFallback() == true) {
									WallpaperHelper.showFallback(Gallery117713.this);
								} else {
									try {
										portableSetWallpaper(assetPath);
									} catch (NullPointerException e2) {
									}
								}
							}
						}
					}
				}
			} else {
				portableSetWallpaper(getPhotoAssetPath(photoIndex));
			}
		}
	}

	/**
	 * Sets the wallpaper directly from an asset; the wallpaper receiver reports when it has been set.
	 */
	private void portableSetWallpaper(String assetPath) {
		if (!assetPath.isEmpty()) {
			try {
				// The flag is raised before setStream, so the wallpaper-changed broadcast that
				// setStream triggers finds it set.
				wallpaperPending = true;
				InputStream is = getResources().getAssets().open(assetPath);
				WallpaperManager wm = WallpaperManager.getInstance(this);
				wm.setStream(is);
				is.close();
			} catch (java.io.IOException e) {
				wallpaperPending = false;
				Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
			}
		}
	}

	private final class WallpaperReceiver extends BroadcastReceiver {
		private WallpaperReceiver() {
		}

		@Override
		public final void onReceive(Context context, Intent intent) {
			// Changes made by other apps or by the chooser route leave the flag false, so no toast
			// appears for them.
			if (wallpaperPending == true) {
				Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
				wallpaperPending = false;
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() { return false; }

}
