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

public class Gallery117707_Content extends AndromoActivity implements ViewPager.OnPageChangeListener
{
	/** The pager widget */
	PhotoViewPager pager;

	/** The pager adapter */
	PhotoPagerAdapter pagerAdapter;

	/** Photo pager adapter */
	public final class PhotoPagerAdapter extends FragmentStatePagerAdapter
	{
		/**
		 * Weak references keyed by page position, so fragments the pager has dropped can still be
		 * collected; the caption toggle walks this map to reach any live instances.
		 */
		Map<Integer, WeakReference<Fragment>> fragmentRefs = new HashMap<Integer, WeakReference<Fragment>>();

		public PhotoPagerAdapter(final FragmentManager manager)
		{
			super(manager);
		}

		@Override
		public void destroyItem(final ViewGroup container, final int position,
				final Object object)
		{
			super.destroyItem(container, position, object);
			// The entry is cleared, not removed, so a later lookup for this position finds a
			// reference whose get() returns null.
			final WeakReference<Fragment> ref = fragmentRefs.get(position);
			if (ref != null)
			{
				ref.clear();
			}
		}

		@Override
		public int getCount()
		{
			return (getResources().getStringArray(
					R.array.Gallery117707_photo_files)).length;
		}

		@Override
		public Fragment getItem(final int i)
		{
			PhotoViewerFragment fragment = null;

			final Resources res = getResources();
			if (res != null)
			{
				// Array of photo asset filenames; must match file names in assets directory
				final String[] photoFiles = res
						.getStringArray(R.array.Gallery117707_photo_files);
				// Array of photo titles
				final String[] photoTitles = res
						.getStringArray(R.array.Gallery117707_photo_titles);
				// Array of photo captions
				final String[] photoCaptions = res
						.getStringArray(R.array.Gallery117707_photo_captions);

				if (photoFiles != null && photoTitles != null
						&& photoCaptions != null)
				{
					// This folder prefix must match the one in getPhotoPath, or sharing and
					// exporting would point at a different asset than the one shown.
					final String photoAsset = "Gallery117707/gallery_407292_374273_117707/"
							+ photoFiles[i];
					// The titles and captions arrays are read at the same index as the files
					// array, and getCount uses the files array length, so both must be at least as
					// long as it.
					fragment = PhotoViewerFragment.newInstance(photoAsset,
							photoTitles[i], photoCaptions[i], captionsVisible,
							imageCache);
				}
			}

			// Stays null when resources or any of the three arrays are unavailable.
			return fragment;
		}

		@Override
		public Object instantiateItem(final ViewGroup container, final int position)
		{
			final Object object = super.instantiateItem(container, position);
			if (object != null)
			{
				// The cast holds because getItem only ever produces PhotoViewerFragment instances
				// or null.
				final PhotoViewerFragment viewerFragment = (PhotoViewerFragment) object;

				// The pager can create a new instance for a position it has seen before; the stale
				// reference is cleared before the new one replaces it.
				final WeakReference<Fragment> oldRef = fragmentRefs.get(position);
				if (oldRef != null)
				{
					oldRef.clear();
				}

				final WeakReference<Fragment> currentRef = new WeakReference<Fragment>(
						viewerFragment);
				fragmentRefs.put(position, currentRef);
			}
			return object;
		}
	}

	/** The last position that was set */
	int lastIndex = -1;
	
	/** Intent extra for viewing detail item */
	private static final String EXTRA_INDEX_POSITION = "index_position";

	/** Force the use of intent extra for specifying the starting position? */
	private boolean useIntentIndex = true;

	/** Is the option to set the current photo as wallpaper enabled? */
	private boolean wallpaperEnabled = !WallpaperSupport.isSetWallpaperDisabled();

	/** Is the option to share the current photo enabled? */
	private boolean shareEnabled = true;
	
	/** Is the option to enable the captions enabled? */
	private boolean captionsDefault = true;
	
	/** The permission request code for this activity's context menu */
	private int permissionRequestCode;

	/** Callback for when the page scroll state changes */
	@Override
	public void onPageScrollStateChanged(final int state)
	{
		// Nothing
	}

	/** Page has been scrolled event */
	@Override
	public void onPageScrolled(final int position, final float positionOffset, int positionOffsetPixels)
	{
		// Make sure we update the caption states of the photos on both sides of the scroll
		updateFragmentCaptions(position, captionsVisible, false);
		// During a scroll the page to the right is partly visible too; updateFragmentCaptions
		// ignores position + 1 when it is past the last page.
		updateFragmentCaptions(position + 1, captionsVisible, false);
	}

	/** Page has been selected event */
	@Override
	public void onPageSelected(final int position)
	{
		pager.pendingState = null;
		updateFragmentCaptions(position, captionsVisible, false);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Gallery117707_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Photo";
	}

	/** Special overrides for photo detail activities */
	@Override
	protected int getDetailOverridesResId()
	{
		int style = super.getDetailOverridesResId();
		// Photo pages use the pinned form of an unpinned detail style; other styles pass through
		// unchanged.
		if (style == R.style.DetailOverrides_UnpinnedWithBackgroundImage)
		{
			// Use the pinned counterpart of the unpinned style
			style = R.style.DetailOverrides_PinnedWithBackgroundImage;
		}
		else if (style == R.style.DetailOverrides_UnpinnedNoImage)
		{
			// Use the pinned counterpart of the unpinned style
			style = R.style.DetailOverrides_PinnedNoImage;
		}
		return style;
	}

	/** Does this activity need to handle the custom window color? */
	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

    /** Get parent classes array for navigation */
    @Override
	public String[] getParentClassNamesArray()
    {
    	return (getResources().getStringArray(R.array.activity_000_classes));
    }

	/** Is this a detail activity */
	@Override
	protected boolean isDetailActivity()
	{
		return (true);
	}

	/** Is the parent data set reachable from this activity (Photo is a detail activity) */
	private static AndromoActivity.NavigationHelper parentChecker = new AndromoActivity.NavigationHelper();
	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isParentReachable(this, "material");
	}

	/** Is the toolbar enabled? */
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/** The intent receiver for wallpaper change notifications */
	private final BroadcastReceiver wallpaperReceiver = new WallpaperSetReceiver();
	
	private boolean wallpaperPending = false;

	/** Broadcast receiver for getting wallpaper set notification */
	private final class WallpaperSetReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			// Only a change this activity started shows the toast, and only once per request.
			if (wallpaperPending)
			{
				Toast.makeText(context, R.string.wallpaper_set_successfully,
						Toast.LENGTH_LONG).show();
				wallpaperPending = false;
			}
		}
	}
	
	/** Handle item selection from the context menu */
	@Override
	public boolean onContextItemSelected(final MenuItem item)
	{
		boolean handled = true;
		final int index = pager.getCurrentItem();
		if (index != -1)
		{
			switch (item.getGroupId())
			{
			// Group ids 1 and 3 match those added in onCreateContextMenu. Wallpaper goes through
			// the permission check, which calls setAsWallpaper once storage access is granted.
			case 1:
				// Set as wallpaper
				if (wallpaperEnabled)
				{
					ensureStoragePermission();
				}
				break;
			case 2:
				break;
			case 3:
				// Share
				if (shareEnabled)
				{
					final Intent intent = createShareIntent(index);
					if (intent != null)
					{
						startActivity(intent);
					}
				}
				break;
			default:
				handled = super.onContextItemSelected(item);
				break;
			}
		}
		else
		{
			handled = super.onContextItemSelected(item);
		}
		return (handled);
	}

	/** Saved instance state key for caption visibility state */
	private static final String captionVisibilityKey = "CaptionState";
	/** Is the caption visible (regardless of whether caption is present)? */
	private boolean captionsVisible = captionsDefault;
	
	/** Image cache handed to the photo fragments */
	private ImageCache imageCache = null;
	
	/** Called when the activity is created */
	@Override
	public void onCreate(final Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Gallery117707_activity_title);

		// Initialize captions state, using saved-instance state if possible
		if (savedInstanceState != null)
		{
			// A missing key defaults to visible.
			captionsVisible = savedInstanceState.getBoolean(captionVisibilityKey, true);
		}
		else
		{
			captionsVisible = captionsDefault;
		}

		// Get the image cache singleton
		imageCache = ImageCache.getInstance(this);

		IntentFilter filter = new IntentFilter();
		// Registered here and unregistered in onDestroy; the two calls must stay paired.
		filter.addAction(Intent.ACTION_WALLPAPER_CHANGED);

		// Register the receiver to get back the wallpaper change broadcast
		registerReceiver(wallpaperReceiver, filter);

		pagerAdapter = new PhotoPagerAdapter(getSupportFragmentManager());

		pager = (PhotoViewPager) findViewById(R.id.pager);

		final Resources r = getResources();
		// 16 dp converted to pixels for the current density, e.g. 32 px at density 2.0.
		final float pageMargin = TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 16, r.getDisplayMetrics());
		pager.setPageMargin((int) pageMargin);

		pager.setAdapter(pagerAdapter);

		pager.setOnPageChangeListener(this);

		// An index of -1 means the extra was absent, so the pager stays on its default page; a
		// given index is shown without a scroll animation.
		if (useIntentIndex)	{
			int index = -1;

			final Bundle extras = getIntent().getExtras();
			if (extras != null)	{
				index = extras.getInt(EXTRA_INDEX_POSITION, -1);
			}

			if (index != -1) {
				pager.setCurrentItem(index, false);
			}
		}
    	// Show the ad banner
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdConfig.AdUnitIds.CONTENT);
	}

	/** Creates the context menu for the current photo */
	@Override
	public void onCreateContextMenu(final ContextMenu menu, final View v,
			final ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle(R.string.photo_context_menu_title);

		if (wallpaperEnabled)
		{
			menu.add(1, Menu.NONE, Menu.NONE, R.string.photo_context_menu_wallpaper);
		}

		if (shareEnabled)
		{
			menu.add(3, Menu.NONE, Menu.NONE, R.string.photo_context_menu_share);
		}
	}

	/** Creates an "overflow" on the app-bar */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu)
	{
		getMenuInflater().inflate(R.menu.photo_viewer_options_menu, menu);
		if (menu != null)
		{
			if (!captionsDefault)
			{
				menu.removeItem(R.id.captions);
			}
			if (!wallpaperEnabled)
			{
				menu.removeItem(R.id.set_as_wallpaper);
			}
		}
		// Uses R.id.share so onOptionsItemSelected handles it like the context menu share.
		if (shareEnabled)
		{
			// Add the share action to the app-bar
			final MenuItem miShare = menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.options_menu_share);
			if (miShare != null)
			{
				miShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (miShare != null)
				{
					miShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					miShare.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		return super.onCreateOptionsMenu(menu);
	}
	/** Remove the receiver */
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		unregisterReceiver(wallpaperReceiver);
	}
    
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) 
	{
		boolean result = true;
		
		switch (item.getItemId())
		{

		case R.id.share:
			// Share
			startActivity(createShareIntent(pager.getCurrentItem()));
			break;
		// The current page is updated with animation; the other live pages are updated without it.
		// Pages not alive now get the new state when getItem next creates them.
		case R.id.captions:
			// Handle showing/hiding the captions	
			captionsVisible = !captionsVisible;
			final int currentPosition = pager.getCurrentItem();
			updateFragmentCaptions(currentPosition, captionsVisible, true);

			// Make sure we also update the other cached instances as well
			for (int i = 0; i < pagerAdapter.getCount(); i++)
			{
				PhotoViewerFragment fragment = null;
				final WeakReference<Fragment> ref = pagerAdapter.fragmentRefs
						.get(i);

				// Only use the weak reference if it is not null
				if (ref != null)
				{
					fragment = (PhotoViewerFragment) ref.get();
				}

				// Make sure this isn't the currently-displayed
				// instance; it has already been handled
				// via updateFragmentCaptions!
				if ((i != currentPosition) && (fragment != null))
				{
					fragment.setCaptionsVisible(captionsVisible, false);
				}
			}
			break;
		case R.id.set_as_wallpaper:
			// Set as wallpaper
			ensureStoragePermission();
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
			final int[] grantResults)
	{
		switch (requestCode)
		{
		case 2:
			// Storage permission request
			if ((grantResults.length > 0) && 
					(grantResults[0] == PackageManager.PERMISSION_GRANTED))
			{
				setAsWallpaper(pager.getCurrentItem());
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
	}

	/** Restore state from Bundle */
	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState)
	{
		if (savedInstanceState != null)
		{
			// Same default as in onCreate, so a missing key means visible.
			captionsVisible = savedInstanceState.getBoolean(captionVisibilityKey, true);
		}
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/** Save caption visible state */
	@Override
	public void onSaveInstanceState(final Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (outState != null)
		{
			outState.putBoolean(captionVisibilityKey, captionsVisible);
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.photo_main);
	}
	
	/** Update caption visibility state for a fragment, if present */
	private void updateFragmentCaptions(final int index, final boolean visible,
			final boolean animated)
	{
		// Out-of-range indexes, such as -1 or one past the last page, are ignored.
		if ((index >= 0) && (index < pagerAdapter.getCount()))
		{
    		// instantiateItem returns the existing fragment for this position if there is one,
    		// otherwise it creates it; either way the override records it in fragmentRefs.
    		PhotoViewerFragment fragment = (PhotoViewerFragment) pagerAdapter
    				.instantiateItem(pager, index);
			if (fragment != null)
			{
				fragment.setCaptionsVisible(visible, animated);
			}
		}
	}
	
	/** Copy photo for saving */
	private static void copyAssetToFile(final AssetFileDescriptor afd, final File destFile)
			throws IOException
	{
		BufferedInputStream in = null;
		BufferedOutputStream out = null;

		IOException e = null;
		byte[] data;
		int cnt;

		try
		{
			// Copies in 8 KB chunks until the end of the asset stream.
			data = new byte[8192];
			in = new BufferedInputStream(afd.createInputStream());
			out = new BufferedOutputStream(new FileOutputStream(destFile));

			while ((cnt = in.read(data)) != -1)
			{
				out.write(data, 0, cnt);
			}
		}
		catch (final IOException ex)
		{
			ex.printStackTrace();
			// The error is kept so both streams are closed before it is rethrown; an error while
			// closing is thrown from the finally block instead.
			e = ex;
		}
		finally
		{
			try
			{
				if (in != null)
				{
					in.close();
				}
				if (out != null)
				{
					out.close();
				}
			}
			catch (final IOException ex)
			{
				ex.printStackTrace();
				throw ex;
			}
		}

		if (e != null)
		{
			throw e;
		}
	}

	private Intent createShareIntent(final int index)
	{
		// Prepare a chooser for sharing the photo
		Intent sharingChooser = null;

		if (shareEnabled)
		{
			Intent sharingIntent = null;

			if (shareEnabled)
			{
				sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
				sharingIntent.setType("image/jpeg");

				final String assetPath = getPhotoPath(index);
				// Detects the "" literal that getPhotoPath returns for an invalid index.
				if (assetPath != "")
				{
					// The asset path is appended to the provider authority, e.g.
					// ".../FileAssetProvider/Gallery117707/.../a.jpg", so the provider must
					// resolve that same relative path inside assets.
					final String contentProvider = "content://welvabex.kitchen.table.sets.provider.FileAssetProvider/";
					final Uri providerData = Uri.parse(contentProvider
							+ assetPath);
					sharingIntent.putExtra(Intent.EXTRA_STREAM, providerData);
				}
				else
				{
					// Invalidate sharing intent
					sharingIntent = null;
				}
			}

			if (sharingIntent != null)
			{
				sharingChooser = Intent.createChooser(sharingIntent,
						getString(R.string.share_using));
			}
		}

		return sharingChooser;
	}
	/**
	 * Returns the "" literal when the index is outside the files array, e.g. -1 or getCount().
	 */
	private String getPhotoPath(final int index)
	{
		final Resources r = getResources();
		final String[] assetPaths = r
				.getStringArray(R.array.Gallery117707_photo_files);
		String assetPath = "";
		if ((index >= 0) && (index < assetPaths.length)
				&& !assetPaths[index].isEmpty())
		{
			assetPath = "Gallery117707/gallery_407292_374273_117707/"
					+ assetPaths[index];
		}
		return assetPath;
	}

	private Uri exportPhotoToPictures(final int index, final boolean useWallpaperName)
	{
		final String assetPath = getPhotoPath(index);

		if (assetPath != "")
		{
			// Get the photo's name
			final Uri uri = Uri.parse(assetPath);

			File wallpaperFile = null;
			Uri wallpaperUri = null;
			if (uri != null)
			{
				final String photoName = uri.getLastPathSegment();
				String photoExtension = photoName.substring(photoName
						.lastIndexOf("."));
				String baseName = photoName;
				if (useWallpaperName)
				{
					if ((baseName == null) || ("".equals(baseName)))
					{
						baseName = "wallpaper";
						photoExtension = ".jpg";
					}
					else
					{
						// The extension keeps its dot, so for the wallpaper name "a.png" becomes
						// "wallpaper.png".
						photoExtension = baseName.substring(baseName
								.lastIndexOf("."));
						baseName = "wallpaper";
					}
				}
				else
				{
					if ((baseName == null) || ("".equals(baseName)))
					{
						baseName = "image";
						photoExtension = ".jpg";
					}
				}

				File picturesFolder;

				// The public Pictures directory API needs SDK 8; older builds assemble the same
				// Pictures subfolder by hand.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
				{
					picturesFolder = new File(Environment
							.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
							File.separator + "Kitchen Table Sets");
				}
				else
				{
					picturesFolder = new File(Environment
							.getExternalStorageDirectory()
							+ File.separator + "Pictures" + File.separator
									+ "Kitchen Table Sets");
				}

				if (!picturesFolder.exists())
				{
					// Creates missing parent folders too.
					picturesFolder.mkdirs();
				}

				final String directoryPath = picturesFolder.getAbsolutePath();
				String fileUri = null;

				if (directoryPath != null)
				{
					fileUri = uniqueFileUri(directoryPath, baseName,
							photoExtension);
				}

				if (fileUri != null)
				{
					wallpaperUri = Uri.parse(fileUri);

					if (wallpaperUri != null)
					{
						wallpaperFile = new File(wallpaperUri.getPath());
					}
				}
			}
			if (wallpaperFile != null)
			{
				try
				{
					final AssetFileDescriptor afd = getResources().getAssets()
							.openFd(assetPath);
					copyAssetToFile(afd, wallpaperFile);
					// Let the media scanner pick up the new file
					final Intent mediaScanIntent = new Intent(
							Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
							wallpaperUri);
					// Scanning makes the new file visible in the gallery and in MediaStore.
					sendBroadcast(mediaScanIntent);

				}
				catch (final IOException e)
				{
					e.printStackTrace();
					wallpaperFile.delete();
					Toast.makeText(this, R.string.failed_to_set_wallpaper,
							Toast.LENGTH_LONG).show();
				}
			}
			// The URI is returned even if the copy failed; the partial file is deleted then, and
			// setAsWallpaper checks that the file exists before inserting it into MediaStore.
			return wallpaperUri;
		}
		return null;
	}

	/** Find a variant of base name, file name, extension that isn't taken */
	private static String uniqueFileUri(final String directoryPath,
			final String baseFileName, final String baseFileExtension)
	{
		// Tries base + extension, then base1, base2, and so on; e.g. if "wallpaper.jpg" and
		// "wallpaper1.jpg" exist, "wallpaper2.jpg" is chosen. The name is only known to be free at
		// the moment of the check.
		final StringBuilder fileNameBuilder = new StringBuilder();
		String fileName;
		int count;

		fileNameBuilder.append(baseFileName);
		fileNameBuilder.append(baseFileExtension);

		fileName = fileNameBuilder.toString();

		File tempFile = new File(directoryPath, fileName);
		count = 0;
		while (tempFile.exists())
		{
			fileNameBuilder.setLength(0);

			count++;

			fileNameBuilder.append(baseFileName);
			fileNameBuilder.append(count);
			fileNameBuilder.append(baseFileExtension);

			fileName = fileNameBuilder.toString();

			tempFile = new File(directoryPath, fileName);
		}

		// Build the "unique" uri
		final StringBuilder fileUriBuilder = new StringBuilder();
		fileUriBuilder.append("file://");
		fileUriBuilder.append(directoryPath);
		fileUriBuilder.append(File.separator);
		fileUriBuilder.append(fileName);

		return fileUriBuilder.toString();
	}

	/** Set the current photo index as the system wallpaper */
	private void setAsWallpaper(final int index)
	{
		if (wallpaperEnabled)
		{
			// Below Gingerbread, unless WallpaperHelper prefers the chooser, WallpaperManager is fed
			// the asset directly; otherwise the photo is exported to Pictures and handed to an
			// ATTACH_DATA chooser, with WallpaperManager as a fallback if no app handles it.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD
					&& !WallpaperHelper.prefersChooser())
			{
				// Set the wallpaper straight from the asset
				// through the WallpaperManager
				final String assetPath = getPhotoPath(index);

				if (assetPath != "")
				{
					try
					{
						// Set before setStream so the WALLPAPER_CHANGED broadcast shows the
						// success toast; reset on failure so a later unrelated change shows
						// nothing.
						wallpaperPending = true;
						final InputStream is = getResources().getAssets()
								.open(assetPath);
						WallpaperManager.getInstance(this).setStream(is);
						is.close();
					}
					catch (final IOException e)
					{
						wallpaperPending = false;
						Toast.makeText(this,
								R.string.failed_to_set_wallpaper,
								Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (wallpaperEnabled)
			{
				// Save the file to external storage
				final String assetPath = getPhotoPath(index);

				if (assetPath != "")
				{
					Uri wallpaperUri = exportPhotoToPictures(index, wallpaperEnabled);

					File wallpaperFile = new File(wallpaperUri.getPath());

					Uri extStorageWallpaperUri = null;

					final String exportedPath = wallpaperFile.getAbsolutePath();
					// ATTACH_DATA needs a content URI, so the exported file's MediaStore row is
					// looked up by its path, and a row is inserted only when none exists and the
					// file is on disk.
					final Cursor cursor = getContentResolver().query(
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
							new String[]
							{ MediaStore.Images.Media._ID },
							MediaStore.Images.Media.DATA + "=? ",
							new String[]
							{ exportedPath }, null);
					if (cursor != null && cursor.moveToFirst())
					{
						final int id = cursor.getInt(cursor
								.getColumnIndex(MediaStore.MediaColumns._ID));
						extStorageWallpaperUri = Uri
								.withAppendedPath(
										MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
										String.valueOf(id));
					}
					else if (wallpaperFile.exists())
					{
						final ContentValues values = new ContentValues();
						values.put(MediaStore.Images.Media.DATA, exportedPath);
						extStorageWallpaperUri = getContentResolver()
								.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
										values);
					}
					if (cursor != null)
					{
						cursor.close();
					}
					if (extStorageWallpaperUri != null)
					{
						// Start intent to set wallpaper
						Intent setIntent = new Intent(Intent.ACTION_ATTACH_DATA);
						setIntent.setDataAndType(extStorageWallpaperUri,
								"image/*");
						setIntent.putExtra("mimeType", "image/*");
						setIntent = Intent
								.createChooser(
										setIntent,
										getString(R.string.set_as_chooser_title));
						// NEW_TASK is added to the chooser intent, not to the inner ATTACH_DATA
						// intent.
						setIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						try
						{
							startActivity(setIntent);
						}
						catch (final ActivityNotFoundException e)
						{
							// Fallback when no activity can handle the chooser.
							if (WallpaperHelper.hasFallback())
							{
								// Jump to wallpaper settings
								WallpaperHelper
										.showFallback(this);
							}
							else
							{
								// Use WallpaperManager
								try
								{
									if (assetPath != "")
									{
										try
										{
											wallpaperPending = true;
											final InputStream is = getResources()
													.getAssets()
													.open(assetPath);
											WallpaperManager.getInstance(
													this).setStream(is);
											is.close();
										}
										catch (final IOException e1)
										{
											wallpaperPending = false;
											Toast.makeText(
													this,
													R.string.failed_to_set_wallpaper,
													Toast.LENGTH_LONG)
													.show();
										}
									}
								}
								catch (final NullPointerException ex)
								{
									// Ignored
								}
							}
						}
					}
				}
			}
		}
	}

	private void ensureStoragePermission() {
		// The request code must match the case 2 handled in onRequestPermissionsResult; the direct
		// request below passes the literal 2, so both must change together.
		permissionRequestCode = 2;
		// If the permission is already granted, setAsWallpaper runs at once; otherwise it runs
		// from onRequestPermissionsResult after a grant.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED)
		{
			// Need to request the permission
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				final String rationaleMessage = getString(R.string.file_save_permission_request);
				final DialogInterface.OnClickListener rationaleListener
				= new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(final DialogInterface dialog, final int which)
					{
						switch (which)
						{
						case DialogInterface.BUTTON_POSITIVE:
							// Let the Framework fetch the permissions
							// (results passed to the Framework callback)
							ActivityCompat.requestPermissions(Gallery117707_Content.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									permissionRequestCode);
							break;

						default:
							break;
						}
					}
				};

				// Show the explanation before asking again
				new android.support.v7.app.AlertDialog.Builder(this).setMessage(rationaleMessage).setPositiveButton(android.R.string.ok, rationaleListener).setNegativeButton(android.R.string.cancel, rationaleListener).create()
						.show();
			} else {
				// Explanation not needed. Ask for the permission directly.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						2);
			}
		} else {
			// No need to request permission. We already have it.
			// Perform the task we want that needs this permission.
			setAsWallpaper(pager.getCurrentItem());
		}
	}
}
