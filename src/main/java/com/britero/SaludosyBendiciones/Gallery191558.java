/*
 * Shows a fixed set of bundled asset photos as thumbnails in a RecyclerView grid or list. Tapping
 * a thumbnail opens a detail activity with that index, and a long press opens a context menu to
 * share the photo or set it as wallpaper. The wallpaper request first checks the external storage
 * write permission and keeps the chosen index in pendingPosition until the permission result
 * arrives. It then either streams the asset straight into WallpaperManager, or copies it into the
 * public Pictures folder, registers the copy in the media store and offers a "set as" chooser. A
 * receiver registered in onCreate and unregistered in onDestroy reads the shared wallpaperPending
 * flag to confirm a wallpaper write this activity started.
 */
package com.britero.SaludosyBendiciones;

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
import android.support.v7.app.AlertDialog;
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

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

/**
 * Activity that shows the gallery's photos as a list or grid of thumbnails
 *
 */
public class Gallery191558 extends AndromoActivity implements ItemClickListener {
    /**
     * Created in onCreate, and only when the layout contains the recycler view.
     */
    PhotoAdapter photoAdapter;
    protected RecyclerView recyclerView;
    protected RecyclerView.LayoutManager layoutManager;
    /**
     * Set to 2 before each permission request; onRequestPermissionsResult matches the literal 2,
     * so the two values must stay equal.
     */
    int permissionRequestCode;
    /**
     * The adapter position chosen from the context menu, kept so the asynchronous permission
     * callback knows which photo to use.
     */
    private int pendingPosition;
    /**
     * -1 means the theme id has not been read from preferences yet.
     */
    int themeId = -1;
    private int cachedLayoutType = -1;
    /**
     * Raised just before a direct WallpaperManager write and lowered on failure or by the receiver
     * after it shows its toast, so the success toast only follows a write this activity made.
     */
    private boolean wallpaperPending = false;

    /**
     * Static, so it is computed once per class load; it gates the wallpaper menu entry as well as
     * setAsWallpaper and setPhotoAs.
     */
    private static boolean canSetWallpaper = !BuildFlags.isWallpaperDisabled();
    /**
     * Also decides, together with canSetWallpaper, whether thumbnails get a context menu listener
     * at all.
     */
    private static boolean canShare = true;
    /**
     * Shared by all instances; used by isParentReachable.
     */
    private static AndromoActivity.ParentNavigationHelper parentChecker = new AndromoActivity.ParentNavigationHelper();

    /**
     * Copies the full resolution image into the public pictures folder
     * @param index The index of the photo to save
     * @param isWallpaper If true, save filename is wallpaper. Otherwise it is the original name
     * @return The Uri of the saved image, null if there is no photo path
     */
    private Uri saveImage(int index, boolean isWallpaper) {
        // Empty when the photo's array entry is empty; otherwise an asset-relative path that ends
        // in the photo's file name.
        String file = getPhotoPath(index);
        if (file != "") {
            Uri photoUri = Uri.parse(file);
            if (photoUri != null) {
                String filename = photoUri.getLastPathSegment();
                // The extension keeps its dot and comes from the last dot, so "a.b.png" gives
                // ".png" and a name with no dot gives an empty extension.
                String filetype = filename != null && filename.contains(".") ? filename.substring(filename.lastIndexOf(".")) : "";
                // Wallpaper copies drop the original base name but keep its extension, so
                // "sunset.png" is saved as "wallpaper.png"; with no usable name the copy becomes
                // "wallpaper.jpg".
                if(isWallpaper) {
                    if (filename != null && !"".equals(filename)) {
                        filetype = filename.contains(".") ? filename.substring(filename.lastIndexOf(".")) : "";
                        filename = "wallpaper";
                    }
                    else {
                        filename = "wallpaper";
                        filetype = ".jpg";
                    }
                } else {
                    // Ordinary saves keep the original name and fall back to "image.jpg" only when
                    // no name can be read from the path.
                    if (filename == null || "".equals(filename)) {
                        filename = "image";
                        filetype = ".jpg";
                    }
                }

                File targetDirectory = null;
                // getExternalStoragePublicDirectory exists only from API 8, so older builds
                // compose the same Pictures subfolder path by hand.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    targetDirectory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Saludos y Bendiciones");
                }
                else {
                    targetDirectory = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Saludos y Bendiciones");
                }
                if (!targetDirectory.exists()) {
                    // The result of mkdirs is not checked; if the folder cannot be made, opening
                    // the output file later throws an IOException, which the catch below handles.
                    targetDirectory.mkdirs();
                }
                String dstFile = targetDirectory.getAbsolutePath();

                if (dstFile != null) {
                    // Adds a numeric suffix when needed so an earlier saved copy is never
                    // overwritten.
                    dstFile = buildUniqueUri(dstFile, filename, filetype);
                }

                Uri uri = null;
                File destFile = null;
                if (dstFile != null) {
                    uri = Uri.parse(dstFile);
                    if (uri != null) {
                        destFile = new File(uri.getPath());
                    }
                }
                if (destFile != null) {
                    try {
                        // openFd works only for assets stored uncompressed in the package; a
                        // compressed asset makes it throw, and that exception is handled like any
                        // other copy failure.
                        copyAssetToFile(this.getResources().getAssets().openFd(file), destFile);

                        // Asks the media scanner to index the new file so gallery apps and the
                        // media store can see it.
                        final Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
                        sendBroadcast(intent);
                    } catch (IOException e) {
                        e.printStackTrace();
                        // Removes the partly written copy so no truncated image stays in the
                        // Pictures folder.
                        destFile.delete();
                    }
                }
                // The URI is returned even if the copy failed with an IOException; the failed copy
                // is deleted, so a caller then gets a URI for a file that is missing.
                return uri;
            }
        }
        return null;
    }

    /**
     * Finds the media uri for the given file
     * <br>
     * If the file is not already in the media store, it is added first.
     * If the file does not exist, this method returns null
     *
     * @param context The context
     * @param mediaFile The file
     * @return the Uri for the given file
     */
    private static Uri findMediaUri(final Context context, final File mediaFile) {
        // The media store is searched by its DATA column, which holds the absolute file path.
        final String path = mediaFile.getAbsolutePath();
        final Cursor mediaCursor = context.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] { MediaStore.Images.Media._ID },
                MediaStore.Images.Media.DATA + "=? ", new String[]{path}, null);
        // The first matching row's _ID is appended to the images content URI; an id of 42 gives
        // that URI followed by "/42".
        if (mediaCursor != null && mediaCursor.moveToFirst()) {
            final int id = mediaCursor.getInt(mediaCursor.getColumnIndex(MediaStore.Images.Media._ID));
            mediaCursor.close();
            return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
        }
        // The cursor is closed on the no-match path as well as the match path.
        if (mediaCursor != null) {
            mediaCursor.close();
        }
        // A file the media store does not know yet gets a new row holding only its path, and
        // insert returns that row's content URI; a missing file gives null.
        if (mediaFile.exists()) {
            final ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DATA, path);
            return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        }

        return null;
    }

    /**
     * If the given Uri string represents a unique filename, then it is built and returned
     * <br>
     * If not, a new filename is produced by appending an increasing integer until
     * no file with that name exists
     *
     * @param path the directory to write to, not including the filename
     * @param name the file name to write to, not including the directory or the trailing .XXX extension
     * @param extension The trailing .XXX extension of the filename, for example, ".png" or ".jpg"
     * @return a unique file URI
     */
    private static String buildUniqueUri(final String path, final String name, final String extension) {
        // The counter goes directly between the name and the extension with no separator: if
        // "wallpaper.jpg" and "wallpaper1.jpg" exist, the loop stops at "wallpaper2.jpg".
        int count = 0;
        String filename = name + extension;
        File file = new File(path, filename);

        while (file.exists()) {
            count++;
            filename = name + count + extension;

            file = new File(path, filename);
        }
        return "file://" + path + File.separator + filename;
    }

    /**
     * Copies the asset file to a new location.
     */
    private static void copyAssetToFile(AssetFileDescriptor descriptor, File file) throws IOException {
        // Copies in 8 KB chunks; read returns -1 at the end of the asset, and a short final chunk
        // writes only the bytes it read.
        byte[] buffer = new byte[8192];
        InputStream in = null;
        OutputStream out = null;

        try {
            in = new BufferedInputStream(descriptor.createInputStream());
            out = new BufferedOutputStream(
                    new FileOutputStream(file));

            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            // Logged and then rethrown so saveImage can delete the partial file.
            e.printStackTrace();
            throw e;
        } finally {
            // Closing the buffered output stream flushes its last buffered bytes to disk, so the
            // copy is complete only after this close.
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

    /**
     * Gets a path to the photo for the given index
     *
     * @param index the index of the photo to get
     * @return The path to the photo
     */
    private String getPhotoPath(int index) {
        // Holds the full-size photo names, while the adapter reads thumbnails from a separate
        // array; both are indexed by the same adapter position, so they must list the photos in
        // the same order. An index outside this array throws ArrayIndexOutOfBoundsException.
        String[] files = getResources().getStringArray(R.array.Gallery191558_photo_files);
        String file = "";
        if (!"".equals(files[index])) {
            file = "Gallery191558" + "/" + "gallery_10" + "/" + files[index];
        }
        return file;
    }

    /**
     * Shows a confirmation once a wallpaper set by this activity has been applied
     */
    final class WallpaperChangedReceiver extends BroadcastReceiver {
        /**
         * Called for every wallpaper change on the device. As an inner class it reads the
         * activity's flag and clears it, so each write this activity starts gets at most one
         * toast.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (wallpaperPending) {
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
                wallpaperPending = false;
            }
        }
    }

    /**
     * Sets the wallpaper
     * @param index the index of the photo to set as wallpaper
     */
    private void setAsWallpaper(final int index) {
        // Below Gingerbread, unless the helper asks for the chooser, the asset is streamed
        // straight into WallpaperManager; in every other case the work goes to setPhotoAs.
        if (canSetWallpaper) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !WallpaperHelper.useSetAsChooser()) {
                String file = getPhotoPath(index);
                if (file != "") {
                    try {
                        // The flag is raised before setStream so it is already set when the
                        // resulting change broadcast reaches the receiver.
                        wallpaperPending = true;
                        InputStream photoStream = this.getResources().getAssets().open(file);
                        final WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
                        try {
                            wallpaperManager.setStream(photoStream);
                        } finally {
                            // The asset stream is closed even when setStream throws.
                            photoStream.close();
                        }

                        this.getActivityTitleForAnalytics();
                        Analytics.trackEvent("Photo", "Set as wallpaper", file);
                    } catch (IOException e) {
                        // Lowered again so a later, unrelated wallpaper change does not show the
                        // success toast.
                        wallpaperPending = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else {
                setPhotoAs(index);
            }
        }
    }

    /**
     * Sets the wallpaper using 'Set Picture As'
     * @param index the index of the photo to set as wallpaper
     */
    private void setPhotoAs(final int index) {
        if (canSetWallpaper) {
            final String file = getPhotoPath(index);
            if (file != "") {
                // canSetWallpaper is true inside this branch, so the copy is always saved under
                // the "wallpaper" name with any counter suffix.
                Uri fileUri = saveImage(index, canSetWallpaper);
                // The saved copy is turned into a media store content URI, which is what the "set
                // as" targets receive together with the grant flags below.
                Uri mediaUri = findMediaUri(this, new File(fileUri.getPath()));
                if (mediaUri != null) {
                    final Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
                    intent.setDataAndType(mediaUri, "image/*");
                    intent.putExtra("mimeType", "image/*");

                    /**
                     * Add FLAG_GRANT_READ_URI_PERMISSION and FLAG_GRANT_WRITE_URI_PERMISSION flags so receiver can have read/write permissions on the dataUri
                     */
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    // The chooser lets the user pick which installed app applies the image.
                    final Intent chooser = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));

                    // Starts the chosen activity in a new task.
                    chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    this.getActivityTitleForAnalytics();
                    Analytics.trackEvent("Photo", "Set picture as", file);
                    try {
                        startActivity(chooser);
                    } catch (ActivityNotFoundException e) {
                        // With no "set as" handler installed, the fallback is first the system
                        // wallpaper picker and then a direct stream into WallpaperManager, as in
                        // setAsWallpaper.
                        if (WallpaperHelper.hasWallpaperPicker()) {
                            WallpaperHelper.openWallpaperPicker(this);
                        } else {
                            // Try for a plain wallpaper
                            try {
                                try {
                                    wallpaperPending = true;
                                    InputStream photoStream = this.getResources().getAssets().open(file);
                                    try {
                                        WallpaperManager.getInstance(this).setStream(photoStream);
                                    } finally {
                                        photoStream.close();
                                    }
                                    this.getActivityTitleForAnalytics();
                                    Analytics.trackEvent("Photo", "Set as wallpaper", file);
                                } catch (IOException e1) {
                                    wallpaperPending = false;
                                    Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                }
                            } catch (NullPointerException e1) {
                                // Give up silently
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onItemClick(int index) {
        // Start an activity to display the selected photo in detail
        Class detailClass;
        try {
            // The detail activity is looked up by name at run time; if it cannot be found the
            // click is ignored. It receives the tapped position under "index_position", and
            // CLEAR_TOP removes any activities above an existing instance of it.
            detailClass = Class.forName("com.britero.SaludosyBendiciones.Gallery191558_Content");
            Intent intent = new Intent(this, detailClass);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("index_position", index);
            Navigator.startActivity(this, intent);
        } catch (ClassNotFoundException e) {
            // For some reason, class not found. Act like if we never
            // received a click event
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        // Also called by the wallpaper and share paths before their analytics events.
        return getString(R.string.Gallery191558_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Photo Index";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Lists the class names that may act as this activity's parent for up navigation.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean isParentReachable() {
        // Asks the shared helper whether a parent screen can be reached, using the "material"
        // style key.
        return parentChecker.isReachable(this, "material");
    }

    /**
     * {@inheritDoc}
     */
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
        // The item id carries the adapter position and the group id carries the action, as set in
        // PhotoViewHolder.onCreateContextMenu; an id of -1 goes to the superclass.
        int index = item.getItemId();
        final int wallpaperGroup = 1;
        final int shareGroup = 3;

        if (index == -1) {
            return super.onContextItemSelected(item);
        } else {
            // Use group ID to determine action
            switch (item.getGroupId()) {
                // The share group and the wallpaper group constants must match the ones used when
                // the menu is built.
                case shareGroup:
                    if (canShare) {
                        // Share
                        Intent intent = null;
                        if (canShare) {
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("image/jpeg");

                            String file = getPhotoPath(index);
                            if (file != "") {
                                // Shares a content URI made of the app's asset provider authority
                                // and the asset path, so the receiving app reads the image through
                                // that provider; the type is always image/jpeg whatever the file
                                // extension.
                                intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.britero.SaludosyBendiciones.provider.FileAssetProvider/" + file));
                                intent = Intent.createChooser(intent, getString(R.string.share_using));
                            } else {
                                intent = null;
                            }
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // Group 2 is never added by this class's menu, and it is treated as already
                // handled.
                case 2:
                    // Handled, nothing to do
                    break;
                case wallpaperGroup:
                    if (canSetWallpaper) {
                        // Sets device wallpaper
                        pendingPosition = index;
                        permissionRequestCode = 2;

                        // Write access is needed because the "set as" path copies the photo into
                        // the public Pictures folder.
                        if (ContextCompat.checkSelfPermission(this, WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

                            // When a rationale should be shown, a dialog explains it first; only
                            // OK goes on to request the permission, and Cancel leaves the
                            // wallpaper unchanged.
                            if (ActivityCompat.shouldShowRequestPermissionRationale(this, WRITE_EXTERNAL_STORAGE)) {
                                String message = getString(R.string.file_save_permission_request);
                                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (which == DialogInterface.BUTTON_POSITIVE) {
                                            ActivityCompat.requestPermissions(Gallery191558.this, new String[]{WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                        }
                                    }
                                };

                                AlertDialog.Builder dlg = new AlertDialog.Builder(this)
                                        .setMessage(message)
                                        .setPositiveButton(android.R.string.ok, clickListener)
                                        .setNegativeButton(android.R.string.cancel, clickListener);
                                AlertDialog d = dlg.create();
                                d.show();
                            } else {
                                ActivityCompat.requestPermissions(this, new String[]{WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                            }
                        } else {
                            // Permission is already held, so the wallpaper is set at once.
                            setAsWallpaper(pendingPosition);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
        }
        // Returning true marks the share and wallpaper items as consumed.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final IntentFilter intentFilter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // Must stay paired with unregisterReceiver in onDestroy, or the receiver outlives the
        // activity.
        registerReceiver(wallpaperReceiver, intentFilter);

        // The theme id is fetched only while it still has its initial value of -1.
        if (themeId == -1) {
            // Only the first call loads the theme; once set, the id is kept.
            themeId = PreferenceHelper.getThemeId(this);
        }

        setToolbarTitle(R.string.Gallery191558_activity_title);

        recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        if (recyclerView != null) {
            // Size the thumbnails so that about three fit across the shorter screen side
            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            // Worked example for a 1080x1920 display: min(360, 640) is 360, 1080 / 360 gives 3
            // columns, and the width stays 360. For 1920x1080: the width is 360, 1920 / 360 gives
            // 5 while the exact ratio is 5.33, so the count rises to 6 and the width becomes 1920
            // / 6 = 320.
            columnWidth = Math.min(display.getWidth() / 3, display.getHeight() / 3);
            columnCount = display.getWidth() / columnWidth;
            // Rounding the column count up makes the columns slightly narrower instead of leaving
            // an unfilled strip at the edge.
            if (columnCount < ((double) display.getWidth() / (double) columnWidth)) {
                ++columnCount;
            }
            // Recomputed so the columns split the display width evenly; any remainder pixels are
            // dropped by integer division.
            columnWidth = display.getWidth() / columnCount;

            // improve performance if you know that changes in content
            // do not change the layout size of the RecyclerView
            recyclerView.setHasFixedSize(true);

            // Use a grid or linear layout manager
            switch (layoutType) {
                case 0:
                    layoutManager = new LinearLayoutManager(this);
                    break;
                case 1:
                    // layoutType starts as 1, so the grid with the computed column count is used.
                    layoutManager = new GridLayoutManager(this, columnCount);
                    break;
                default:
                    layoutManager = new LinearLayoutManager(this);
                    break;
            }
            recyclerView.setLayoutManager(layoutManager);

            photoAdapter = new PhotoAdapter(
                    this,
                    columnWidth,
                    this);

            if (layoutType == 1) {
                // Spacing is added only between grid cells; the list layout gets no decoration.
                recyclerView.addItemDecoration(new GridSpacingDecoration(this, 4.0f));
            }

            recyclerView.setAdapter(photoAdapter);
        }

        // The banner is loaded here and again in onDelayedAdLoad.
        AdBannerHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdBannerHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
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
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty grantResults array, as when the request is interrupted, or a denial leaves the
        // wallpaper unchanged.
        if (requestCode == 2) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Uses the position saved when the menu item was chosen, since this callback
                // carries no photo index.
                setAsWallpaper(pendingPosition);
            }
        }
        else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void setContentView() {
        // The inflated layout must contain the recycler view and the ad container that onCreate
        // looks up.
        setContentView(R.layout.photo_index_main);
    }

    /**
     * The RecyclerView Adapter class that provides access to the photos in this index
     *
     */
    public static final class PhotoAdapter extends RecyclerView.Adapter<PhotoAdapter.PhotoViewHolder> {
        private final LayoutInflater inflater;

        private ImageCache imageCache = null;

        Resources resources;
        /**
         * Thumbnails come from this index array, while full-size paths come from the photo files
         * array read in getPhotoPath.
         */
        int photoIndexArrayId = R.array.Gallery191558_photo_index_files;
        String[] photoFiles;
        private int thumbnailSize;
        private ItemClickListener clickListener;

        public PhotoAdapter(Context context, int thumbnailSize, ItemClickListener clickListener) {
            this.inflater = LayoutInflater.from(context);
            imageCache = ImageCache.getInstance(context);
            this.resources = context.getResources();
            this.photoFiles = this.resources.getStringArray(photoIndexArrayId);
            this.thumbnailSize = thumbnailSize;
            // The listener is passed on to each view holder it creates, so taps reach the
            // activity's onItemClick.
            this.clickListener = clickListener;
        }

        @Override
        public int getItemCount() {
            // One item per entry in the thumbnail array.
            return photoFiles.length;
        }

        @Override
        public void onBindViewHolder(PhotoViewHolder photoViewHolder, int position) {
            if (photoViewHolder != null && photoViewHolder.thumbnail != null) {
                // Thumbnails are read from the same asset folder as the full-size photos.
                String asset = "Gallery191558/gallery_10/" + photoFiles[position];
                ImageLoadTask task = new ImageLoadTask(photoViewHolder.thumbnail, asset);
                // The view is tagged with the asset path before the cache lookup; when the cache
                // already holds the drawable, it is shown at once and the tag is cleared.
                photoViewHolder.thumbnail.setTag(asset);
                BitmapDrawable cachedBitmap = imageCache.loadDrawable(asset, task);
                if (cachedBitmap != null) {
                    photoViewHolder.thumbnail.setImageDrawable(cachedBitmap);
                    photoViewHolder.thumbnail.setTag(null);
                }
            }
        }

        @Override
        public PhotoViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View photoEntry = LayoutInflater.from(viewGroup
                    .getContext()).inflate(R.layout.index_grid_entry,
                    viewGroup, false);
            // Each holder is given the square thumbnail size worked out in onCreate.
            return new PhotoViewHolder(photoEntry, thumbnailSize, clickListener);
        }

        /**
         * The ViewHolder class to encapsulate the View components
         */
        public static final class PhotoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener , View.OnCreateContextMenuListener {
            private ItemClickListener clickListener;
            ImageView thumbnail = null;

            public PhotoViewHolder(View photoEntry, int dimension, ItemClickListener clickListener) {
                super(photoEntry);
                this.clickListener = clickListener;
                photoEntry.setOnClickListener(this);
                // The context menu listener is attached only when at least one menu action is
                // enabled, so a long press never opens an empty menu.
                if (canSetWallpaper || canShare) {
                    photoEntry.setOnCreateContextMenuListener(this);
                }
                this.thumbnail = (ImageView) photoEntry
                        .findViewById(R.id.thumbnail);
                if (this.thumbnail != null) {
                    // Makes the thumbnail a square of the given size; the LinearLayout parameters
                    // assume its parent in the entry layout is a LinearLayout.
                    LinearLayout.LayoutParams imageLayoutParams = new LinearLayout.LayoutParams(dimension, dimension);
                    this.thumbnail.setLayoutParams(imageLayoutParams);
                }
            }

            @Override
            public void onClick(View v) {
                if (this.clickListener != null) {
                    // getAdapterPosition can return -1 when the item is no longer bound, and that
                    // value is passed on unchanged.
                    int position = getAdapterPosition();
                    this.clickListener.onItemClick(position);
                }
            }

            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                // The position goes into each item's id and the action into its group, which
                // onContextItemSelected decodes; the group numbers must match the constants there.
                int index = getAdapterPosition();
                final int wallpaperGroup = 1;
                final int shareGroup = 3;

                menu.setHeaderTitle(R.string.photo_context_menu_title);
                if (canSetWallpaper) {
                    menu.add(wallpaperGroup, index, 0, R.string.photo_context_menu_wallpaper);
                }
                if (canShare) {
                    menu.add(shareGroup, index, 0, R.string.photo_context_menu_share);
                }
            }
        }
    }

    /**
     * Though they are declared after the methods, these fields are set by instance initializers
     * during construction, before onCreate reads them.
     */
    private int columnWidth = 0;
    private int columnCount = 0;
    /**
     * 1 selects the grid layout and 0 the list.
     */
    private int layoutType = 1;
    /**
     * A single instance, so the object unregistered in onDestroy is the same one registered in
     * onCreate.
     */
    private final BroadcastReceiver wallpaperReceiver = new WallpaperChangedReceiver();
}
