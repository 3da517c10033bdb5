package com.britero.SaludosyBendiciones;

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

public class Gallery191557 extends AndromoActivity implements ItemClickListener {

    /**
     * These flags are static because the static ThumbnailViewHolder reads them to decide which
     * context menu entries exist.
     */
    private static boolean wallpaperEnabled = !BuildFlags.isWallpaperDisabled();
    private static boolean shareEnabled = true;
    private static ParentNavigationHelper parentChecker = new ParentNavigationHelper();
    protected RecyclerView recyclerView;
    protected RecyclerView.LayoutManager layoutManager;
    int themeId = -1;
    int permissionRequestCode;
    PhotoAdapter adapter;
    private int cachedIndex = -1;
    private boolean wallpaperPending = false;
    private final BroadcastReceiver wallpaperReceiver = new WallpaperChangedReceiver();
    private int columnWidth = 0;
    private int spanCount = 0;
    private int layoutType = 1;
    private int selectedPosition;

    /**
     * Saves the photo file at a given position in the photo grid to the public pictures directory on the external storage to make the
     * image readable by third party actions like "Set As" and returns a Uri for the saved file. Returns NULL if the photo has no path.
     *
     * @param position     position of photo file in grid
     * @param isWallpaper  should file names be adapted for wallpapers?
     * @return Uri of the saved file or NULL if the photo has no path.
     */
    private Uri saveImageForPosition(int position, boolean isWallpaper) {
        Uri fileUri = null;
        File imageFile = null;
        final String photoPath = getPhotoPath(position);
        if (photoPath != "") {
            Uri photoUri = Uri.parse(photoPath);
            if (photoUri != null) {
                String fileName;
                String fileExt;
                String lastPathSegment = photoUri.getLastPathSegment();
                fileName = lastPathSegment;
                // The extension keeps the dot. For example, "rose.png" yields ".png", which
                // uniqueFileUrl appends after the base name.
                fileExt = lastPathSegment != null && lastPathSegment.contains(".") ? lastPathSegment.substring(lastPathSegment.lastIndexOf(".")) : "";
                if (isWallpaper) {
                    // For wallpapers the base name is fixed to "wallpaper", so repeated saves
                    // produce wallpaper.jpg, wallpaper1.jpg and so on instead of copies of the
                    // asset names.
                    if (lastPathSegment != null && !"".equals(lastPathSegment)) {
                        fileName = "wallpaper";
                        fileExt = lastPathSegment.contains(".") ? lastPathSegment.substring(lastPathSegment.lastIndexOf(".")) : "";
                    } else {
                        fileName = "wallpaper";
                        fileExt = ".jpg";
                    }
                } else if (lastPathSegment == null || "".equals(lastPathSegment)) {
                    fileName = "image";
                    fileExt = ".jpg";
                }

                // Decide on parent folder
                File pictureFolder;
                // From Froyo on, the platform public Pictures directory is used. Older versions
                // build the same Pictures path by hand under the storage root. Both paths end in
                // the app's own subfolder.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    pictureFolder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                            File.separator + "Saludos y Bendiciones");
                } else {
                    // Image saving procedure for older API versions
                    pictureFolder = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Saludos y Bendiciones");
                }

                // Create folder if not exists
                if (!pictureFolder.exists()) {
                    // mkdirs creates any missing parent directories as well, so a missing Pictures
                    // directory is also created.
                    pictureFolder.mkdirs();
                }

                // Get File Url
                String fileUrl = pictureFolder.getAbsolutePath();
                if (fileUrl != null) {
                    fileUrl = uniqueFileUrl(fileUrl, fileName, fileExt);

                    if (fileUrl != null) {
                        // Uri points now to an unoccupied photo file name
                        fileUri = Uri.parse(fileUrl);
                        if (fileUri != null)
                            imageFile = new File(fileUri.getPath());
                    }
                }

                if (imageFile != null) {
                    try {
                        // Copy the asset into the external file and let the media scanner know about it
                        copyAssetToFile(getResources().getAssets().openFd(photoPath), imageFile);
                        // The scan broadcast makes the new file visible to the gallery and media
                        // database, which findOrInsertMediaUri then queries.
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, fileUri));
                    } catch (IOException e) {
                        e.printStackTrace();
                        imageFile.delete();
                    }
                }
            }
        }

        return fileUri;
    }

    /**
     * Queries database for the media URI of the specified file. If no media Uri exists, it will be inserted it into the gallery database.
     *
     * @param file File to query or add
     * @return Uri of the specified the file, or NULL if the file does not exist or insertion failed
     */
    private static Uri findOrInsertMediaUri(Context context, File file) {
        Uri mediaUri;
        String filePath = file.getAbsolutePath();
        // The media database is looked up by absolute file path in the DATA column. Only the row
        // id is fetched.
        Cursor c = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.Media._ID},
                MediaStore.Images.Media.DATA + "=? ", new String[]{filePath}, null);
        if (c != null && c.moveToFirst()) {
            int imageId = c.getInt(c.getColumnIndex(MediaStore.Images.Media._ID));
            Uri baseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            // The content Uri is the images base Uri plus the row id. For example, id 42 gives
            // .../images/media/42.
            mediaUri = Uri.withAppendedPath(baseUri, "" + imageId);
        } else if (file.exists()) {
            // File exists but Android does not know this file. We add it manually.
            ContentValues values = new ContentValues();
            // Only the path is inserted. The media provider fills in the other columns when it
            // reads the file.
            values.put(MediaStore.Images.Media.DATA, filePath);
            mediaUri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        } else {
            mediaUri = null;
        }
        if (c != null)
            c.close();
        return mediaUri;
    }

    /**
     * Checks if the given file name (fileName + fileExtension) is occupied in the given folder. If so, a file url with a unoccupied file name will
     * be returned.
     *
     * @param folder        Directory that should be checked for file name availability.
     * @param fileName      Internal file name without file extension
     * @param fileExtension Extension of the file including the dot ("image.jpg" would be "image" for fileName and ".jpg" for fileExtension)
     * @return File URL ("file://" scheme)
     */
    private static String uniqueFileUrl(String folder, String fileName, String fileExtension) {
        String fileNameWithExt = fileName + fileExtension;
        File file = new File(folder, fileNameWithExt);
        int alternativeNumber = 0;
        // This only checks existence at this moment. The file is created later by the copy, not
        // here.
        while (file.exists()) {
            alternativeNumber++;
            fileNameWithExt = fileName + alternativeNumber + fileExtension;
            file = new File(folder, fileNameWithExt);
        }
        return "file://" + folder + File.separator + fileNameWithExt;
    }

    private static void copyAssetToFile(AssetFileDescriptor assetFileDescriptor, File outputFile) throws IOException {
        InputStream in = null;
        OutputStream out = null;
        try {
            int size;
            // The copy goes in 8 KB chunks until read returns -1 at the end of the asset.
            byte[] buffer = new byte[8192];
            in = (new BufferedInputStream(assetFileDescriptor.createInputStream()));
            out = new BufferedOutputStream(new FileOutputStream(outputFile));

            while ((size = in.read(buffer)) != -1) {
                out.write(buffer, 0, size);
            }
        } catch (IOException e) {
            e.printStackTrace();
            // The exception is rethrown after logging, so saveImageForPosition skips the scanner
            // broadcast when the copy fails.
            throw e;
        } finally {

            try {
                // The input is closed before the output. The buffered output stream flushes its
                // remaining bytes to the file when closed.
                if (in != null)
                    in.close();
                if (out != null)
                    out.close();
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    /**
     * Retrieves the photo file path for the photo specified at the given position of the photo grid.
     *
     * @param position position of the photo in the grid
     * @return path of the photo file.
     */
    private String getPhotoPath(int position) {
        final Resources res = getResources();
        String[] fileList = res.getStringArray(R.array.Gallery191557_photo_files);
        // The grid positions come from the adapter, which counts
        // R.array.Gallery191557_photo_index_files. This lookup indexes
        // R.array.Gallery191557_photo_files, so that array needs an entry for every grid position.
        String photoUrl = fileList[position];

        if (!"".equals(photoUrl)) {
            // Photo names in the resource array are relative to this asset folder. The same prefix
            // is used by PhotoAdapter when loading thumbnails.
            String startPoint = "Gallery191557/gallery_8/";
            photoUrl = startPoint + photoUrl;
        }

        return photoUrl;
    }

    /**
     * Sets the image file at the given position as wallpaper. Depending on the Android API version, the appropriate API for setting the
     * wallpaper is called.
     *
     * @param position position of the photo grid item that was long-tapped
     */
    private void setAsWallpaper(int position) {

        if (wallpaperEnabled) {
            // Direct setStream is only used before Gingerbread, and only when WallpaperHelper
            // reports the wallpaper manager unmodified. Every other case goes through the "Set
            // picture as" chooser.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !WallpaperHelper.useSetAsChooser()) {
                String photoPath = getPhotoPath(position);
                if (photoPath != "") {
                    final Resources res = getResources();
                    InputStream imageStream = null;
                    try {
                        // Set waiting for response flag before firing the asynchronous intent
                        wallpaperPending = true;
                        imageStream = res.getAssets().open(photoPath);
                        try {
                            WallpaperManager.getInstance(this).setStream(imageStream);
                        } finally {
                            imageStream.close();
                        }
                        // Show success or failure message when the broadcast intent from the wallpaper service arrives
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Photo", "Set as wallpaper", photoPath);
                    } catch (IOException e) {
                        // Reset waiting for response flag
                        wallpaperPending = false;
                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }

            } else {
                // Otherwise use the "Set picture as" chooser
                setAsPicture(position);
            }
        }
    }

    /**
     * Saves the image at the given gallery position as image file on the local storage. The picture dialog intent will be called. If no
     * app can be found for the intent, the wallpaper picker is opened when the wallpaper fix applies, otherwise we try to set the
     * wallpaper directly.
     *
     * @param position index of the large image in the file array
     */
    private void setAsPicture(int position) {
        if (wallpaperEnabled) {
            final String photoUrl = getPhotoPath(position);
            if (photoUrl != "") {
                // wallpaperEnabled is always true inside this block, so the saved copy is always
                // named as a wallpaper.
                final Uri photoUri = saveImageForPosition(position, wallpaperEnabled);
                Uri mediaUri = findOrInsertMediaUri(this, new File(photoUri.getPath()));

                if (mediaUri != null) {
                    Intent wallpaperIntent = new Intent(Intent.ACTION_ATTACH_DATA);
                    wallpaperIntent.setDataAndType(mediaUri, "image/*");
                    wallpaperIntent.putExtra("mimeType", "image/*");
                    // The read and write grants let the app chosen from the chooser open the media
                    // Uri, which belongs to the media provider rather than to that app.
                    wallpaperIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    Intent chooserIntent = Intent.createChooser(wallpaperIntent, getString(R.string.set_as_chooser_title));
                    // NEW_TASK lets the chooser target start in its own task.
                    chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Photo", "Set picture as", photoUrl);
                    try {
                        startActivity(chooserIntent);
                    } catch (ActivityNotFoundException e) {
                        // No picture selector dialog could be displayed
                        if (WallpaperHelper.hasWallpaperPicker()) {
                            // Wallpaper fix is applied. Open wallpaper picker (will open selector dialog)
                            WallpaperHelper.openWallpaperPicker(this);
                        } else {
                            // Try to set wallpaper directly as last resort
                            try {
                                if (photoUrl != "") {
                                    try {
                                        wallpaperPending = true;
                                        InputStream imageStream = getResources().getAssets().open(photoUrl);
                                        try {
                                            WallpaperManager.getInstance(this).setStream(imageStream);
                                        } finally {
                                            imageStream.close();
                                        }
                                        getActivityTitleForAnalytics();
                                        Analytics.trackEvent("Photo", "Set as wallpaper", photoUrl);
                                    } catch (IOException e1) {
                                        wallpaperPending = false;
                                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                    }
                                }
                            } catch (NullPointerException ignored) {
                            }
                        }

                    }
                }
            }
        }
    }

    /**
     * Handles requests to open content
     */
    @Override
    public final void onItemClick(int position) {
        try {
            // The content activity is resolved by name at runtime. If that class is absent, taps
            // on thumbnails do nothing.
            final Class<?> contentClass = Class.forName("com.britero.SaludosyBendiciones.Gallery191557_Content");
            final Intent intent = new Intent(this, contentClass);
            // This ensures that we won't create multiple new instances
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // The tapped grid position is passed under "index_position".
            intent.putExtra("index_position", position);
            Navigator.startActivity(this, intent);
        } catch (final ClassNotFoundException ex) {
            //Activity was not found, do nothing
        }
    }

    // Get activity title for analytics
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery191557_activity_title);
    }

    // Activity type for analytics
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
        final Resources res = getResources();
        return res.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        // Go to previous activity
        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {

        // The item id holds the position of the photo in the grid
        final int position = menuItem.getItemId();
        if (position != -1) {
            switch (menuItem.getGroupId()) {
                case 1://Set as wallpaper
                    if (wallpaperEnabled) {

                        //Handle WRITE permissions
                        permissionRequestCode = 2; //Using 2 for "Set wallpaper" request
                        // The position is kept in a field because the wallpaper is set later, in
                        // onRequestPermissionsResult, once the user has answered the permission
                        // prompt.
                        selectedPosition = position; //Save position for wallpaper to be set after permissions are granted
                        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                                PackageManager.PERMISSION_GRANTED) {

                            // Should we show an explanation?
                            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                                // Show an explanation to the user; the permission is requested
                                // again when the user confirms the dialog.
                                final String permissionRequest = getString(R.string.file_save_permission_request);
                                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        switch (which) {
                                            // Only the positive button requests the permission.
                                            // Cancel just closes the dialog, and the wallpaper is
                                            // not set.
                                            case DialogInterface.BUTTON_POSITIVE:
                                                ActivityCompat.requestPermissions(Gallery191557.this,
                                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                        permissionRequestCode);
                                                break;
                                        }
                                    }
                                };

                                AlertDialog.Builder builder = new AlertDialog.Builder(Gallery191557.this);
                                builder.setMessage(permissionRequest).setPositiveButton(android.R.string.ok, dialogClickListener)
                                        .setNegativeButton(android.R.string.cancel, dialogClickListener).create().show();

                            } else {
                                // No explanation needed, we can request the permission.
                                ActivityCompat.requestPermissions(Gallery191557.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        2);
                            }
                        } else {
                            // When the permission is already held, the wallpaper is set right away
                            // without a round trip through the permission callback.
                            setAsWallpaper(selectedPosition);
                        }
                    }
                    break;
                case 2:
                    break;
                case 3://"Share"
                    if (shareEnabled) {
                        String shareUri = null;
                        Intent chooserIntent = null;

                        if (shareEnabled) {
                            final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                            // The type is declared as JPEG whatever the asset's extension.
                            shareIntent.setType("image/jpeg");
                            String photoPath = getPhotoPath(position);
                            if (photoPath != "") {
                                // The share Uri is the FileAssetProvider authority followed by the
                                // asset path. This lets the receiving app read the asset straight
                                // from the APK without it first being copied to storage.
                                final String uriNativePart = "content://com.britero.SaludosyBendiciones.provider.FileAssetProvider/";
                                shareUri = uriNativePart + photoPath;

                                shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(shareUri));
                                chooserIntent = Intent.createChooser(shareIntent, getString(R.string.share_using));

                            }
                        }

                        if (chooserIntent != null) {
                            startActivity(chooserIntent);
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(menuItem);
            }
            return true;
        }

        return super.onContextItemSelected(menuItem);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        // The receiver is registered in onCreate and unregistered in onDestroy. The two calls must
        // stay paired to avoid leaking it or unregistering a receiver that was never registered.
        registerReceiver(wallpaperReceiver, filter);

        // The theme id is read only once.
        if (themeId == -1)
            themeId = PreferenceHelper.getThemeId(this);

        // Get views to display thumbnails
        setToolbarTitle(R.string.Gallery191557_activity_title);
        // Find a RecyclerView

        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        if (recyclerView != null) {

            // Determine how many items should be loaded into a row so that
            // an image is about a third of the smaller display dimension wide
            Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
            // Thumbnails are sized from the smaller screen side, so rotating the device does not
            // make cells huge. For example, on a 1080x1920 display, min(360, 640) gives a 360
            // pixel width.
            columnWidth = Math.min(display.getWidth() / 3, display.getHeight() / 3);
            // This is integer division. With 1080 / 360 the span is exactly 3. With a 1000 pixel
            // width the width is 333 and 1000 / 333 truncates to 3.
            spanCount = display.getWidth() / columnWidth;

            // The span is rounded up when division left a remainder. For example, 3 < 1000 / 333.0
            // ≈ 3.003, so the span becomes 4, and no strip of the row is left unfilled.
            if ((double) spanCount < (double) display.getWidth() / (double) columnWidth) {
                spanCount++;
            }

            // Adjust column width so that the full display width is used
            columnWidth = display.getWidth() / spanCount;

            // Assign the LayoutManager that will be used
            // to organize the thumbnail views
            recyclerView.setHasFixedSize(true);

            // layoutType 1 gives the grid. Any other value falls back to a single-column list.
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

            // Specify an adapter for providing
            // data points to views of RecyclerView
            adapter = new PhotoAdapter(this, columnWidth, this);

            //ItemDecoration sets a margin between pictures of ~4dp
            if (layoutType == 1)
                recyclerView.addItemDecoration(new GridSpacingDecoration(this, 4.0F));

            // And finally assign that adapter to
            // the specified RecyclerView instance
            recyclerView.setAdapter(adapter);
        }

        // Request a banner ad
        final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

        AdBannerHelper.loadBanner(this, adLayout);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdBannerHelper.loadBanner(this, adLayout);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(wallpaperReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 2: // Image saving permission
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    //Permissions were granted, so store the image
                    setAsWallpaper(selectedPosition);
                }
                break;

            // Other request codes belong to the base activity and are passed through unchanged.
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                return;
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

    @Override
    protected void setContentView() {
        setContentView(R.layout.photo_index_main);
    }

    /**
     * BroadcastReceiver for events related to the system wallpaper to display success messages.
     */
    private final class WallpaperChangedReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            // A wallpaper change action is received.
            // If there is no pending wallpaper change, ignore this intent
            if (wallpaperPending) {
                // There is no separate success action, so a success message is displayed
                Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();

                // Reset pending flag
                wallpaperPending = false;
            }

        }
    }

    /**
     * Adapter for an RecyclerView that displays thumbnails of images.
     */
    public static final class PhotoAdapter extends RecyclerView.Adapter {
        private ImageCache imageCache = null;
        private final LayoutInflater inflater;
        Resources resources;
        String[] photoIndexFiles;
        /**
         * The thumbnails come from a separate index array. Its length sets how many cells the grid
         * has.
         */
        int photoIndexArrayId = R.array.Gallery191557_photo_index_files;
        private int itemSize;
        private ItemClickListener clickListener;

        public PhotoAdapter(Context context, int itemSize, ItemClickListener clickListener) {
            inflater = LayoutInflater.from(context);
            this.imageCache = ImageCache.getInstance(context);
            resources = context.getResources();
            photoIndexFiles = resources.getStringArray(photoIndexArrayId);
            this.itemSize = itemSize;
            this.clickListener = clickListener;
        }

        @Override
        public final int getItemCount() {
            return photoIndexFiles.length;
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            ThumbnailViewHolder itemHolder = (ThumbnailViewHolder) holder;

            if (itemHolder != null && itemHolder.thumbnail != null) {

                // Prepare image loading task of image with given file name
                String asset = "Gallery191557/gallery_8/" + photoIndexFiles[position];
                final ImageLoadTask imageLoadTask = new ImageLoadTask(itemHolder.thumbnail, asset);

                // Make thumbnail view the source for the correct image loading
                itemHolder.thumbnail.setTag(asset);

                // Add bitmap to thumbnail view if it is already loaded, otherwise start the task for asynchronous image loading
                final BitmapDrawable bitmap = imageCache.loadDrawable(asset, imageLoadTask);
                if (bitmap != null) {
                    itemHolder.thumbnail.setImageDrawable(bitmap);
                    itemHolder.thumbnail.setTag(null);
                }
            }
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // create a new view
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            final View layout = inflater.inflate(R.layout.index_grid_entry, parent, false);
            return new ThumbnailViewHolder(layout, itemSize, clickListener);
        }

        public static final class ThumbnailViewHolder extends RecyclerView.ViewHolder implements
                View.OnClickListener, View.OnCreateContextMenuListener {
            ImageView thumbnail = null;
            private ItemClickListener clickListener;

            public ThumbnailViewHolder(View itemView, int itemSize, ItemClickListener clickListener) {
                super(itemView);
                this.clickListener = clickListener;
                itemView.setOnClickListener(this);
                // A context menu listener is only attached when at least one of its actions is
                // enabled, so a long press on a thumbnail does nothing when both wallpaper and
                // share are disabled.
                if (wallpaperEnabled || shareEnabled)
                    itemView.setOnCreateContextMenuListener(this);

                thumbnail = (ImageView) itemView.findViewById(R.id.thumbnail);
                if (thumbnail != null) {
                    // Each thumbnail is a square of the computed column width.
                    thumbnail.setLayoutParams(new LinearLayout.LayoutParams(itemSize, itemSize));
                }
            }

            @Override
            public final void onClick(View v) {
                if (clickListener != null) {
                    final int position = this.getAdapterPosition();
                    clickListener.onItemClick(position);
                }
            }

            @Override
            public final void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                // Create context menu for thumbnail
                final int position = this.getAdapterPosition();
                menu.setHeaderTitle(R.string.photo_context_menu_title);
                // The group ids 1 and 3 here are what onContextItemSelected switches on. Changing
                // them requires changing both places.
                if (wallpaperEnabled)
                    menu.add(1, position, 0, R.string.photo_context_menu_wallpaper);
                if (shareEnabled)
                    menu.add(3, position, 0, R.string.photo_context_menu_share);
            }
        }
    }
}
