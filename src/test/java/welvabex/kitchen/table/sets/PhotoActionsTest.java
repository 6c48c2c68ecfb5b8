/*
 * Exercises sharing and set-as-wallpaper from grid context menus, the viewer toolbar, and viewer
 * page context menus. A share must reach a chooser wrapping ACTION_SEND with the provider URI of
 * the exact asset. Set-as-wallpaper first requests WRITE_EXTERNAL_STORAGE with request code 2,
 * after a rationale dialog when one is due. Once granted, the asset is copied under Pictures,
 * registered in the media provider that TestSupport sets up, and offered through an
 * ACTION_ATTACH_DATA chooser. WallpaperManager or a SET_WALLPAPER picker takes over when the
 * chooser cannot start. A device that forbids setting wallpaper drops the option from every menu.
 */
package welvabex.kitchen.table.sets;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static welvabex.kitchen.table.sets.TestSupport.assetBytes;
import static welvabex.kitchen.table.sets.TestSupport.assetPath;
import static welvabex.kitchen.table.sets.TestSupport.nextStarted;
import static welvabex.kitchen.table.sets.TestSupport.page;
import static welvabex.kitchen.table.sets.TestSupport.pickFromContextMenu;
import static welvabex.kitchen.table.sets.TestSupport.start;
import static welvabex.kitchen.table.sets.TestSupport.viewerIntent;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PhotoActionsTest {

    /**
     * Assigned only after setUpHost, so resolver queries below reach the registered media
     * provider.
     */
    private Application app;

    @Before
    public void setUp() {
        TestSupport.setUpHost();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Pops the next start and requires a chooser around ACTION_SEND. It returns the inner intent's
     * EXTRA_STREAM URI, and throws a NullPointerException if nothing was started.
     */
    private static Uri sharedStream() {
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getParcelableExtra(Intent.EXTRA_STREAM);
    }

    /**
     * Each export takes the next free name in this folder, so files written earlier in the same
     * test decide the name that follows.
     */
    private static File exported(String name) {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "Kitchen Table Sets/" + name);
    }

    @Test
    public void shareFromTheGridMenuTheViewerToolbarAndTheViewerMenu() throws Exception {
        Activity grid = start(Gallery117712.class);
        RecyclerView recycler = grid.findViewById(R.id.recycler);
        // Cell 1 shows photo_2, so the shared stream must be that asset's provider URI.
        pickFromContextMenu(grid, recycler.getChildAt(1), R.string.photo_context_menu_share);
        Uri stream = sharedStream();
        assertEquals(Uri.parse(TestSupport.PROVIDER + assetPath("117712", 2)), stream);
        // Reading back through the resolver proves the shared URI serves exactly the asset's
        // bytes.
        assertArrayEquals(assetBytes(assetPath("117712", 2)), app.getContentResolver().openInputStream(stream).readAllBytes());

        // The viewer opens at index 2, so the toolbar share must target photo_3 of 117714.
        Activity viewer = start(Gallery117714_Content.class, viewerIntent(Gallery117714_Content.class, 2));
        shadowOf(viewer).clickMenuItem(R.id.share);
        assertEquals(Uri.parse(TestSupport.PROVIDER + assetPath("117714", 3)), sharedStream());

        // The context menu of the page's photo must share the same photo_3 URI as the toolbar did.
        pickFromContextMenu(viewer, page(viewer, 2).findViewById(R.id.photo), R.string.photo_context_menu_share);
        assertEquals(Uri.parse(TestSupport.PROVIDER + assetPath("117714", 3)), sharedStream());
    }

    @Test
    public void setAsWallpaperAsksForStoragePermissionFirst() {
        Activity viewer = start(Gallery117708_Content.class, viewerIntent(Gallery117708_Content.class, 0));
        shadowOf(viewer).clickMenuItem(R.id.set_as_wallpaper);
        ShadowActivity.PermissionsRequest request = shadowOf(viewer).getLastRequestedPermission();
        // Request code 2 is the code later fed back to onRequestPermissionsResult in the following
        // test.
        assertEquals(2, request.requestCode);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);

        // when a rationale is due, the dialog explains first and its OK button asks
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        // The rationale flag is set before this grid starts, so its wallpaper pick shows the
        // dialog instead of requesting at once.
        Activity grid = start(Gallery117713.class);
        pickFromContextMenu(grid, ((RecyclerView) grid.findViewById(R.id.recycler)).getChildAt(0), R.string.photo_context_menu_wallpaper);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Null here proves that no permission request went out before the dialog's positive
        // button.
        assertNull(shadowOf(grid).getLastRequestedPermission());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The main looper is drained after the click so the posted work runs before the request is
        // checked.
        TestSupport.idle();
        assertEquals(2, shadowOf(grid).getLastRequestedPermission().requestCode);
    }

    @Test
    public void onceGrantedThePhotoIsExportedRegisteredAndOfferedToTheSetAsChooser() throws Exception {
        Activity viewer = start(Gallery117710_Content.class, viewerIntent(Gallery117710_Content.class, 1));
        shadowOf(viewer).clickMenuItem(R.id.set_as_wallpaper);
        // The permission is granted before the callback, and a result of 0 equals
        // PERMISSION_GRANTED, so the handler proceeds to export.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        viewer.onRequestPermissionsResult(2, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {0});

        File file = exported("wallpaper.jpg");
        // Index 1 is photo_2 of 117710. As the first export in an empty folder, it is named
        // wallpaper.jpg.
        assertArrayEquals(assetBytes(assetPath("117710", 2)), Files.readAllBytes(file.toPath()));
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent attach = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_ATTACH_DATA, attach.getAction());
        assertEquals("image/*", attach.getType());
        // The attach data is a media store URI. Selecting by _data equal to the exported path must
        // match exactly one row, which shows the file was registered.
        try (Cursor row = app.getContentResolver().query(attach.getData(), null, "_data=?", new String[] {file.getAbsolutePath()}, null)) {
            assertEquals(1, row.getCount());
        }

        // a second time, and from a grid, the name takes the next free number
        shadowOf(viewer).clickMenuItem(R.id.set_as_wallpaper);
        // The permission is already granted in this test, so the second click exports directly,
        // taking the next free name, wallpaper1.jpg.
        assertTrue(exported("wallpaper1.jpg").exists());
        Activity grid = start(Gallery117708.class);
        // Cell 2 is photo_3 of 117708. Two earlier exports exist, so it lands in wallpaper2.jpg.
        pickFromContextMenu(grid, ((RecyclerView) grid.findViewById(R.id.recycler)).getChildAt(2), R.string.photo_context_menu_wallpaper);
        assertArrayEquals(assetBytes(assetPath("117708", 3)), Files.readAllBytes(exported("wallpaper2.jpg").toPath()));
    }

    @Test
    public void withNoAppForTheChooserTheFallbackRunsOrWallpaperManagerGetsThePhoto() throws Exception {
        // Granting up front skips the request. Start checking makes the ATTACH_DATA chooser fail
        // because no app resolves it.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(app).checkActivities(true);
        Activity viewer = start(Gallery117715_Content.class, viewerIntent(Gallery117715_Content.class, 0));

        shadowOf(viewer).clickMenuItem(R.id.set_as_wallpaper);
        // With no chooser target, the photo goes to the system wallpaper through WallpaperManager.
        assertNotNull(shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_SYSTEM));
        // The broadcast is sent by hand and the looper drained; the success toast is expected only
        // after ACTION_WALLPAPER_CHANGED arrives.
        app.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        TestSupport.idle();
        assertEquals(app.getString(R.string.wallpaper_set_successfully), ShadowToast.getTextOfLatestToast());

        ComponentName picker = new ComponentName("android", "WallpaperPicker");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(picker);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SET_WALLPAPER);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(picker, filter);
        // With a SET_WALLPAPER handler registered, the same click starts that picker instead of
        // setting the bitmap directly.
        shadowOf(viewer).clickMenuItem(R.id.set_as_wallpaper);
        assertEquals(Intent.ACTION_SET_WALLPAPER, nextStarted().getAction());
    }

    @Test
    public void aDeviceThatMayNotSetTheWallpaperHidesTheOptionEverywhere() throws Exception {
        shadowOf(WallpaperManager.getInstance(app)).setIsSetWallpaperAllowed(false);
        String wallpaper = app.getString(R.string.photo_context_menu_wallpaper);
        // Grid context menus keep exactly one item, and that item must not be the wallpaper one.
        for (String id : GridTest.IDS) {
            Activity grid = start(GridTest.screen("Gallery" + id));
            ContextMenuBuilder menu = new ContextMenuBuilder(grid);
            ((RecyclerView) grid.findViewById(R.id.recycler)).getChildAt(0).createContextMenu(menu);
            assertEquals(id, 1, menu.size());
            assertFalse(id, wallpaper.contentEquals(menu.getItem(0).getTitle()));
        }
        for (String id : ViewerTest.IDS) {
            Activity viewer = start(ViewerTest.viewer(id), viewerIntent(ViewerTest.viewer(id), 0));
            // Viewers lose the toolbar item, and each page's context menu is left with a single
            // item.
            assertNull(id, shadowOf(viewer).getOptionsMenu().findItem(R.id.set_as_wallpaper));
            ContextMenuBuilder menu = new ContextMenuBuilder(viewer);
            page(viewer, 0).findViewById(R.id.photo).createContextMenu(menu);
            assertEquals(id, 1, menu.size());
        }
    }
}
