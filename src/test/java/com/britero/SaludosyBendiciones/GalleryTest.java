/*
 * Checks each gallery activity listed in galleries(). For each one it covers the thumbnail grid,
 * the photo screen, the long-press wallpaper and share actions, and the storage permission flow,
 * always entering through the Dashboard list. Each parameter pair gives the activity's class name
 * and its asset subfolder. Resource ids are looked up by name from that class name, so every
 * gallery needs _photo_files, _photo_index_files and _activity_title resources. Images are
 * compared by their centre pixel, decoded from the asset and taken from the displayed drawable.
 * Native graphics mode makes those decodes yield real pixels. AsyncTasks run inline, and the main
 * looper is drained after each user action.
 */
package com.britero.SaludosyBendiciones;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toolbar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What every gallery does, each reached from the home screen. */
@RunWith(ParameterizedRobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryTest {
    private static final String WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    /**
     * Positions in the long-press context menu: 0 sets as wallpaper, 1 shares.
     */
    private static final int WALLPAPER = 0, SHARE = 1;

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> galleries() {
        // Each row is {activity class simple name, asset subfolder}; the first value also names
        // the test case through "{0}".
        return Arrays.asList(new Object[][] {{"Gallery191556", "gallery_7"}, {"Gallery191557", "gallery_8"},
                {"Gallery191558", "gallery_10"}, {"Gallery191559", "gallery_11"}, {"Gallery191561", "gallery_13"},
                {"Gallery208690", "gallery_14"}, {"Gallery220063", "gallery_16"}, {"Gallery227904", "gallery_5"}});
    }

    private final String gallery;
    private final String folder;
    private Application app;
    private String[] files;

    public GalleryTest(String gallery, String folder) {
        this.gallery = gallery;
        // Asset path prefix such as "Gallery191556/gallery_7/", to which a name from the
        // _photo_files array is appended.
        this.folder = gallery + "/" + folder + "/";
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The name-based lookup returns 0 for a missing array, and getStringArray(0) then throws
        // Resources.NotFoundException, failing setUp.
        files = app.getResources().getStringArray(id(gallery + "_photo_files", "array"));
        // Runs each AsyncTask body immediately on the calling thread, so thumbnail loads and file
        // copies are done once the looper is idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // This app targets API 28, where MediaStore rows may carry a file path (_data); Robolectric's
        // fake media provider refuses that, so media store calls are only recorded.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, null);
    }

    /** The gallery opens with its title and its grid shows every thumbnail. */
    @Test
    public void opensWithTitleAndAllThumbnails() throws IOException {
        Activity activity = open();
        // The toolbar title must equal the gallery's own _activity_title string.
        assertEquals(app.getString(id(gallery + "_activity_title", "string")), toolbar(activity).getTitle());
        List<ImageView> thumbnails = thumbnails(activity);
        // The thumbnail count must equal the length of _photo_index_files. Each thumbnail is then
        // compared with the full photo at the same position in _photo_files, so the two arrays
        // must list photos in the same order.
        assertEquals(app.getResources().getStringArray(id(gallery + "_photo_index_files", "array")).length, thumbnails.size());
        for (int i = 0; i < thumbnails.size(); i++) {
            assertEquals(centre(folder + files[i]), centre(thumbnails.get(i).getDrawable()));
        }
    }

    /** A tap opens the photo screen with that photo, with no Up arrow; Back goes back to the gallery. */
    @Test
    public void tapOpensPhotoScreen() throws Exception {
        Activity activity = open();
        ((View) thumbnails(activity).get(1).getParent()).performClick();
        // The tap above goes to the cell, the thumbnail's parent. The started intent must target
        // <package>.<gallery>_Content and carry the tapped position 1 as index_position.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(app.getPackageName() + "." + gallery + "_Content", intent.getComponent().getClassName());
        assertEquals(1, intent.getIntExtra("index_position", -1));
        // Robolectric only records startActivity, so the photo screen is built from the captured
        // intent by hand.
        Activity content = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup().get();
        idle();
        // The photo screen shows the same title as its gallery.
        assertEquals(toolbar(activity).getTitle(), toolbar(content).getTitle());
        assertEquals(centre(folder + files[1]), centre(((ImageView) content.findViewById(R.id.photo)).getDrawable()));
        assertNull(toolbar(content).getNavigationIcon());
        content.onBackPressed();
        // Back is expected to finish the photo screen, returning to the gallery beneath it.
        assertTrue(content.isFinishing());
    }

    /** Set as wallpaper asks for storage, copies under unique names, opens "Set as". */
    @Test
    public void setAsWallpaperCopiesAndOpensSetAs() throws IOException {
        Activity activity = open();
        // Without the permission, the first wallpaper pick only requests storage access and copies
        // nothing yet.
        longPress(activity, 0, WALLPAPER);
        assertPermissionRequested(activity);

        // Both steps are needed: grantPermissions makes later permission checks pass, and
        // grantResult delivers the callback the activity waits for.
        shadowOf(app).grantPermissions(WRITE);
        grantResult(activity, PackageManager.PERMISSION_GRANTED);
        // Copies are expected under the public Pictures directory, in "Saludos y Bendiciones".
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Saludos y Bendiciones");
        File copy = new File(dir, "wallpaper.jpg");
        assertArrayEquals(asset(folder + files[0]), Files.readAllBytes(copy.toPath()));
        // The first recorded media store insert must carry the copy's absolute path in the _data
        // column.
        assertEquals(copy.getAbsolutePath(), shadowOf(activity.getContentResolver()).getInsertStatements().get(0)
                .getContentValues().getAsString(MediaStore.Images.Media.DATA));
        // The chooser wraps an ATTACH_DATA intent whose data is a content URI under the external
        // images collection.
        Intent attach = chosen(activity, Intent.ACTION_ATTACH_DATA);
        assertTrue(attach.getData().toString().startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString()));

        // With the permission already held, no request comes first. Because wallpaper.jpg exists,
        // the second copy is expected as wallpaper1.jpg.
        longPress(activity, 1, WALLPAPER);
        assertArrayEquals(asset(folder + files[1]), Files.readAllBytes(new File(dir, "wallpaper1.jpg").toPath()));
        chosen(activity, Intent.ACTION_ATTACH_DATA);
    }

    /** A refused permission, after the rationale dialog, saves nothing and opens nothing. */
    @Test
    public void refusedPermissionSavesNothing() {
        Activity activity = open();
        // Makes the activity show its rationale dialog before requesting the permission.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE, true);
        longPress(activity, 0, WALLPAPER);
        AlertDialog rationale = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.file_save_permission_request), shadowOf(rationale).getMessage());
        // The positive button proceeds to the actual permission request.
        rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertPermissionRequested(activity);

        // After a denial, the first copy name must not exist and nothing may be started. The
        // earlier request intent was already consumed by assertPermissionRequested.
        grantResult(activity, PackageManager.PERMISSION_DENIED);
        assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "Saludos y Bendiciones/wallpaper.jpg").exists());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /** Share sends the asset's provider URI, which reads back as the photo. */
    @Test
    public void shareSendsReadableProviderUri() throws IOException {
        Activity activity = open();
        longPress(activity, 1, SHARE);
        Uri uri = chosen(activity, Intent.ACTION_SEND).getParcelableExtra(Intent.EXTRA_STREAM);
        // The URI is the FileAssetProvider authority followed by the asset path, e.g.
        // ".../FileAssetProvider/Gallery191556/gallery_7/" plus the file name.
        assertEquals("content://com.britero.SaludosyBendiciones.provider.FileAssetProvider/" + folder + files[1], uri.toString());

        ContentResolver resolver = app.getContentResolver();
        byte[] bytes = asset(folder + files[1]);
        // Reading through the resolver must yield exactly the asset's bytes.
        try (InputStream in = resolver.openInputStream(uri)) {
            assertArrayEquals(bytes, in.readAllBytes());
        }
        assertEquals("image/jpeg", resolver.getType(uri));
        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            // The query must return a row whose display name is the bare file name and whose size
            // is the asset's byte count.
            assertEquals(files[1], cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(bytes.length, cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
        }
    }

    private Activity open() {
        // Every gallery is reached through the home screen, as a user would reach it.
        Activity home = Robolectric.buildActivity(Dashboard.class).setup().get();
        ListView sections = home.findViewById(R.id.sections);
        // The gallery's row is at the same position as its class name in activity_000_classes;
        // that position is passed as both position and id.
        int i = Arrays.asList(app.getResources().getStringArray(R.array.activity_000_classes)).indexOf(gallery);
        sections.performItemClick(null, i, i);
        Intent intent = shadowOf(home).getNextStartedActivity();
        try {
            // setup() runs create, start and resume on the activity the dashboard asked for.
            Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class), intent).setup().get();
            idle();
            return activity;
        } catch (ClassNotFoundException e) {
            // A class that does not exist fails the test as an assertion rather than a checked
            // exception.
            throw new AssertionError(e);
        }
    }

    /** Long-presses a cell and picks an entry of its context menu. */
    private void longPress(Activity activity, int position, int entry) {
        ((View) thumbnails(activity).get(position).getParent()).performLongClick();
        // The context menu is the latest dialog, an AlertDialog list, and the entry is picked by
        // its position.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(entry);
        idle();
    }

    private static void assertPermissionRequested(Activity activity) {
        // The shadow records the request both as the last requested permission and as a started
        // activity with ACTION_REQUEST_PERMISSIONS. getNextStartedActivity consumes entries, so
        // the null that follows proves nothing else was started yet.
        assertEquals(WRITE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).getNextStartedActivity().getAction());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    private void grantResult(Activity activity, int result) {
        // Replies with the request code the activity itself used, so its callback recognises the
        // result.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[] {WRITE}, new int[] {result});
        idle();
    }

    private Intent chosen(Activity activity, String action) {
        // Consumes the next started intent; it must be a chooser whose EXTRA_INTENT has the given
        // action, and that inner intent is returned.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent target = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(action, target.getAction());
        return target;
    }

    private List<ImageView> thumbnails(Activity activity) {
        List<ImageView> found = new ArrayList<>();
        // Walks the whole recycler subtree depth first, so thumbnails come back in child order.
        collect(activity.findViewById(R.id.recycler), found);
        return found;
    }

    private static void collect(View view, List<ImageView> found) {
        // A matching view's own children are not searched; other non-group views are ignored.
        if (view.getId() == R.id.thumbnail) {
            found.add((ImageView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), found);
            }
        }
    }

    private static Toolbar toolbar(Activity activity) {
        return activity.findViewById(R.id.toolbar);
    }

    private int id(String name, String type) {
        // Returns 0 when no resource of that name and type exists.
        return app.getResources().getIdentifier(name, type, app.getPackageName());
    }

    private byte[] asset(String path) throws IOException {
        try (InputStream in = app.getAssets().open(path)) {
            return in.readAllBytes();
        }
    }

    private int centre(String path) throws IOException {
        // Samples the pixel at (width/2, height/2); for a 640x480 image that is (320, 240).
        Bitmap bitmap = BitmapFactory.decodeByteArray(asset(path), 0, asset(path).length);
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    private static int centre(Drawable drawable) {
        // Assumes the drawable is a BitmapDrawable; any other kind throws ClassCastException.
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    private static void idle() {
        // Runs the tasks already due on the main looper without advancing the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
